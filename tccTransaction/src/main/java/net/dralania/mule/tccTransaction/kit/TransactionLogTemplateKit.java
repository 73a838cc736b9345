/*
 * Holds the SQL used by the database repository: fixed templates whose table names are filled
 * through format placeholders, and a builder for INSERT statements from DbField-annotated
 * entities. Callers bind values to the ? parameters in the order noted on each template.
 */
package net.dralania.mule.tccTransaction.kit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dralania.mule.tccTransaction.annotation.DbField;
import net.dralania.mule.tccTransaction.serializer.ObjectSerializer;

/**
 * 事务记录SQL模板；只有表名拼入SQL，值都以 ? 参数绑定。
 * 时间为 'yyyy-MM-dd HH:mm:ss.SSS' 格式的字符串，按字符串比较先后。
 */
public class TransactionLogTemplateKit {

    /**
     * Yields the time a bound number of seconds before now, formatted like the stored time strings
     * so text comparison orders them; each %% becomes a single % after String.format. With 30
     * bound, a row qualifies only if its time is more than 30 seconds old.
     */
    private static final String BEFORE_SECONDS = "DATE_FORMAT(NOW(3) - INTERVAL ? SECOND, '%%Y-%%m-%%d %%H:%%i:%%s.%%f')";

    // 参数：status, last_time, trans_id
    public static final SqlTemplate UPDATE_STATUS_TEMPLATE =
            new SqlTemplate("UPDATE `%1$s` SET `status` = ?, `last_time` = ? WHERE `trans_id` = ?");

    // 参数：participants, last_time, trans_id
    public static final SqlTemplate UPDATE_PARTICIPANT_TEMPLATE =
            new SqlTemplate("UPDATE `%1$s` SET `participants` = ?, `last_time` = ? WHERE `trans_id` = ?");

    // 参数：trans_id
    public static final SqlTemplate SELECT_TRANSACTION_BY_TRANS_ID_TEMPLATE =
            new SqlTemplate("SELECT * FROM `%1$s` WHERE `trans_id` = ?");

    // 参数：trans_id
    public static final SqlTemplate DELETE_TRANSACTION_BY_TRANS_ID_TEMPLATE =
            new SqlTemplate("DELETE FROM `%1$s` WHERE `trans_id` = ?");

    /**
     * Takes no parameters and reads every row of the table.
     */
    public static final SqlTemplate SELECT_ALL_TRANSACTION_LOG =
            new SqlTemplate("SELECT * FROM `%1$s`");

    // 参数：last_time, trans_id, version, recoverTimeInterval（秒）；版本一致且最后修改时间早于该间隔时才能获取
    // version 列为 tinyint，版本号在 1 ~ 127 之间循环
    public static final SqlTemplate TRANSACTION_OPTIMISTIC_LOCK_TEMPLATE =
            new SqlTemplate("UPDATE `%1$s` SET `version` = MOD(`version`, 127) + 1, `last_time` = ? " +
                    "WHERE `trans_id` = ? AND `version` = ? AND `last_time` < " + BEFORE_SECONDS);

    // 参数：trans_id
    public static final SqlTemplate SELECT_TRANSACTION_COMPENSATIONS_LOG_BY_TRANS_ID_TEMPLATE =
            new SqlTemplate("SELECT * FROM `%1$s` WHERE `trans_id` = ?");

    // 参数：trans_id
    public static final SqlTemplate DELETE_TRANSACTION_COMPENSATIONS_LOG_BY_TRANS_ID_TEMPLATE =
            new SqlTemplate("DELETE FROM `%1$s` WHERE `trans_id` = ?");

    // 表名：补偿记录表，事务记录表；参数：initialDelay（秒）
    public static final SqlTemplate DELETE_EXCESS_COMPENSATION_RECORD =
            new SqlTemplate("DELETE FROM `%1$s` WHERE `create_time` < " + BEFORE_SECONDS +
                    " AND NOT EXISTS (SELECT 1 FROM `%2$s` t WHERE t.`trans_id` = `%1$s`.`trans_id`)");

    /**
     * 生成实体 @DbField 字段的插入语句，并按占位符顺序放入字段值（serializer = true 的字段先序列化）
     */
    public static String insertSqlTemplate(String tableName, Object entity, List<Object> values, ObjectSerializer serializer)
            throws IllegalAccessException {
        // Columns and values are collected in the same loop, so the n-th ? always lines up with
        // the n-th value appended to values.
        List<String> columns = new ArrayList<>();
        for (Field field : entity.getClass().getDeclaredFields()) {
            DbField dbField = field.getAnnotation(DbField.class);
            if (dbField == null) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(entity);
            columns.add("`" + dbField.value() + "`");
            // A null field is bound as null even when serializer is true; it is never passed to
            // the serializer.
            values.add(dbField.serializer() && value != null ? serializer.serialize(value) : value);
        }
        // Two annotated fields trans_id and status give INSERT INTO `t` (`trans_id`, `status`)
        // VALUES (?, ?); an entity with no DbField fields gives an empty column list.
        return "INSERT INTO `" + tableName + "` (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
    }

    /**
     * SQL模板，按顺序填入表名
     */
    public static class SqlTemplate {
        /**
         * Format string whose %1$s and %2$s positions are replaced by table names.
         */
        private final String template;

        SqlTemplate(String template) {
            this.template = template;
        }

        /**
         * Table names fill the positions in argument order; templates with %2$s need two names,
         * such as compensation table then transaction table, and a missing name makes
         * String.format throw.
         */
        public String accept(String... tableNames) {
            return String.format(template, (Object[]) tableNames);
        }
    }
}
