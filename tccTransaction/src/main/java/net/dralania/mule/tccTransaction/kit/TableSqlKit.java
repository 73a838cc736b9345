/*
 * Builds the CREATE TABLE statements for a service's transaction tables, chosen by database type.
 * A driver class name is first mapped to a DbTypeEnum, and the type then picks the statement
 * generators. For MySQL there are two statements: the log table is named by tableName, and the
 * compensation table by tableName plus MuleConstant.COMPENSATIONS_SUFFIX. Both use IF NOT EXISTS,
 * so running them again leaves existing tables alone.
 */
package net.dralania.mule.tccTransaction.kit;

import java.util.Arrays;

import net.dralania.mule.tccTransaction.constant.MuleConstant;
import net.dralania.mule.tccTransaction.enums.DbTypeEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;

public class TableSqlKit {

    public static String[] getCreateTableSql(String driverClassName, String tableName) {
        return getCreateTableSql(DbTypeEnum.getDbTypeByDriverClassName(driverClassName), tableName);
    }


    /**
     * Returns the log-table statement at index 0 and the compensation statement at index 1. Any
     * type other than MYSQL ends in a MuleTccException that lists every DbTypeEnum value.
     */
    public static String[] getCreateTableSql(DbTypeEnum dbTypeEnum, String tableName) {
        if (dbTypeEnum.equals(DbTypeEnum.MYSQL)) {
            return new String[]{transactionLogMysql(tableName), transactionCompensationsMysql(tableName)};
        }
        throw new MuleTccException("不支持的DB类型，目前只支持{}", Arrays.asList(DbTypeEnum.values()));
    }

    /** Mysql Begin **/
    private static String transactionLogMysql(String tableName) {
        // The column names match the @DbField names on MuleTransaction. participants is a longblob
        // because that field is marked for serialization. Times are stored as varchar text rather
        // than a date type.
        return "CREATE TABLE IF NOT EXISTS `" + tableName + "` " +
                "(" +
                "  `trans_id` varchar(64) NOT NULL COMMENT '事务id'," +
                "  `status` tinyint NOT NULL COMMENT '事务执行状态'," +
                "  `role` tinyint NOT NULL COMMENT '事务执行角色'," +
                "  `target_class` varchar(256) COMMENT '执行目标全类名'," +
                "  `target_method` varchar(128) COMMENT '执行目标方法名称'," +
                "  `participants` longblob COMMENT '事务参与者'," +
                "  `version` tinyint NOT NULL COMMENT '事务补偿时使用的乐观锁版本号'," +
                "  `create_time` varchar(64) NOT NULL COMMENT '事务记录创建时间 yyyy-MM-dd HH:mm:ss.SSS'," +
                "  `last_time` varchar(64) NOT NULL COMMENT '事务记录最后修改时间 yyyy-MM-dd HH:mm:ss.SSS'," +
                "  PRIMARY KEY (`trans_id`)" +
                ") COMMENT = '服务【" + tableName + "】的事务记录表'";
    }

    private static String transactionCompensationsMysql(String tableName) {
        // Keyed by trans_id like the log table, so each compensation row pairs with its log row by
        // transaction id.
        return "CREATE TABLE IF NOT EXISTS `" + tableName + MuleConstant.COMPENSATIONS_SUFFIX + "`" +
                "( " +
                " `trans_id` varchar(64)  NOT NULL COMMENT '事务id'," +
                "  `status` tinyint(4) NOT NULL COMMENT '事务补偿状态'," +
                "  `create_time` varchar(64) NOT NULL COMMENT '事务补偿记录创建时间 yyyy-MM-dd HH:mm:ss.SSS'," +
                "  PRIMARY KEY (`trans_id`)" +
                ") COMMENT = '服务【" + tableName + "】的事务补偿记录表'";
    }
    /** Mysql End **/
}
