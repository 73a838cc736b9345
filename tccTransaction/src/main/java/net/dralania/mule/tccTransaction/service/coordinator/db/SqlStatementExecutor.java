/*
 * Base class that gives the DB coordinator repository its JDBC plumbing. initCoordinatorRepository
 * configures the data source, derives appName from the application name and runs the create-table
 * statements for the configured driver. executeUpdate and the query methods each open their own
 * connection and statement, bind parameters by position and close both when done. Each executed
 * statement is logged at debug level with its parameters and a row count. Query rows are mapped by
 * QueryResultSetKit using the shared serializer, then narrowed to one object or widened to a list.
 */
package net.dralania.mule.tccTransaction.service.coordinator.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.dralania.ObjectKit.CollectionKit;
import net.dralania.ObjectKit.LogKit;
import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.enums.RepositorySupportEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;
import net.dralania.mule.tccTransaction.exception.RepositoryMapperException;
import net.dralania.mule.tccTransaction.kit.QueryResultSetKit;
import net.dralania.mule.tccTransaction.kit.RepositoryPathKit;
import net.dralania.mule.tccTransaction.kit.TableSqlKit;
import net.dralania.mule.tccTransaction.serializer.ObjectSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlStatementExecutor extends DataSourceManage {
    private static final Logger log = LoggerFactory.getLogger(SqlStatementExecutor.class);
    // 序列化
    private ObjectSerializer serializer;

    /**
     * Base table name for this application; null until initCoordinatorRepository runs, and
     * subclasses build every table name from it.
     */
    protected String appName;

    /**
     * 初始化相关数据库表
     */
    public void initCoordinatorRepository(MuleTccConfig config) {
        // The supplier defers the componentName call until debug logging is actually enabled.
        LogKit.debug(log, "事务协调储存库【{}】开始初始化...", () -> new Object[]{componentName()});
        try {
            MuleTccConfig.DbConfig dbConfig = config.getDbConfig();
            // The data source must be set first, because each executeUpdate below takes its
            // connection from it.
            this.setDataSource(dbConfig);

            this.appName = RepositoryPathKit.getAppDbTableName(config.getApplicationName());

            // 初始化应用程序事务储存表
            String[] tableSqlArray = TableSqlKit.getCreateTableSql(dbConfig.getDriverClassName(), appName);
            LogKit.debug(log, "创建应用程序事务储存表...");
            // Statements run one by one, each on its own connection; the first failure stops the
            // loop and is rethrown as MuleTccException.
            for (String tableSql : tableSqlArray) {
                this.executeUpdate(tableSql);
            }

        } catch (Exception e) {
            throw new MuleTccException("初始化协调员储存库发生例外:", e);
        }
    }

    // 执行修改语句
    public int executeUpdate(String sql, Object... params) throws SQLException {
        // Wraps the varargs into a list so both overloads share one execution and logging path.
        return this.executeUpdate(sql, CollectionKit.wrap(params));
    }

    // 执行修改语句
    public int executeUpdate(String sql, List<Object> params) throws SQLException {
        // Stays null if preparing or executing fails, so the finally block logs an empty row count
        // for a failed statement.
        Integer row = null;
        try (Connection connection = this.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql);) {
            statementReplacement(ps, params);
            row = ps.executeUpdate();
            return row;
        } finally {
            // Runs on success and on failure alike, so every attempted update is logged before any
            // exception propagates.
            sqlLog(sql, row, params);
        }
    }


    /**
     * 查询语句
     * @param resultClass 数据封装类
     * @param sql         sql
     * @param params      条件
     * @return 数据封装集合||封装类
     * @throws Exception
     */
    private Object executeQuery(Class<?> resultClass, String sql, Object... params) throws Exception {
        return this.executeQuery(resultClass, sql, CollectionKit.wrap(params));
    }

    /**
     * 查询语句
     * @param resultClass 数据封装类
     * @param sql         sql
     * @param params      条件
     * @return 数据封装集合||封装类
     * @throws Exception
     */
    private Object executeQuery(Class<?> resultClass, String sql, List<Object> params) throws Exception {
        // Connection and statement close at the end of this block, so the result set must be fully
        // mapped inside it.
        try (Connection connection = this.getConnection();
             PreparedStatement ps = connection.prepareStatement(sql);) {
            statementReplacement(ps, params);
            try (ResultSet resultSet = ps.executeQuery()) {
                Object result = QueryResultSetKit.putResultSet(this.serializer, resultSet, resultClass);
                sqlLog(sql, result, params);
                return result;
            } catch (Exception e) {
                // A mapping or query failure is logged with zero rows, then the original exception
                // is rethrown unchanged.
                sqlLog(sql, null, params);
                throw e;
            }
        }
    }

    /**
     * 查询数据库
     * @param resultClass 返回数据类型
     * @param sql         sql
     * @param params      条件
     * @param <T>
     * @return 查询结果: 空 || 单个对象
     * @throws Exception
     */
    public <T> T executeQueryOne(Class<T> resultClass, String sql, Object... params) throws Exception {
        Object result = this.executeQuery(resultClass, sql, params);
        // Collections are narrowed: size 0 gives null, size 1 gives its element, and size 2 or
        // more throws RepositoryMapperException; a non-collection result is returned as is.
        if (result instanceof Collection) {
            Collection collection = (Collection) result;
            int size = collection.size();
            if(size == 0) return null;
            if(size == 1) return (T)collection.iterator().next();
            throw new RepositoryMapperException("查询结果为多个无法封装至单个对象【{}】中...", resultClass);
        } else {
            return (T) result;
        }
    }

    /**
     * 查询数据库
     * @param resultClass 返回数据类型
     * @param sql         sql
     * @param params      条件
     * @param <T>
     * @return 结果集合
     * @throws Exception
     */
    public <T> List<T> executeQueryList(Class<T> resultClass, String sql, Object... params) throws Exception {
        Object result = this.executeQuery(resultClass, sql, params);
        if (result instanceof Collection) {
            // The unchecked cast assumes any collection the mapper returns is a List.
            return (List<T>) result;
        } else if(result == null){
            return new ArrayList<>();
        } else {
            return new ArrayList<>(Collections.singletonList((T) result));
        }
    }


    private void sqlLog(String sql, Object result, List<Object> params) {
        // Row count for logging: null gives 0, a single object gives 1, and a collection gives its
        // size.
        int row = 0;
        if(result != null)
            row = 1;
        if(result instanceof Collection)
            row = ((Collection) result).size();
        this.sqlLog(sql, row, params);
    }

    private void sqlLog(String sql, Integer row, List<Object> params) {
        // Returns early so the parameter string is built only when debug output will be written.
        if(!log.isDebugEnabled()) return;

        StringBuilder builder = new StringBuilder();
        for (Object param : params) {
            boolean isNull = param == null;
            // A null parameter prints as an empty value tagged NULL, so ["a", null] logs as
            // "a(String), (NULL)".
            Object value = isNull ? "" : param;
            String simpleName = isNull ? "NULL" : param.getClass().getSimpleName();
            builder.append(", ").append(value).append("(").append(simpleName).append(")");
        }

        // Strips the leading ", " separator; with no parameters the builder is empty and this does
        // nothing.
        builder.delete(0, 2);
        LogKit.debug(log, "Statement ==> : {}", () -> new Object[]{beautifySQL(sql)});
        LogKit.debug(log, "Params    ==> : {}", () -> new Object[]{builder.toString()});
        LogKit.debug(log, "Rows      ==> : {}", () -> new Object[]{row == null ? "" : row});
    }

    private String beautifySQL(String sql) {
        // Collapses each run of whitespace, including newlines, into a single space so multi-line
        // templates log on one line.
        return sql.replaceAll("[\\s\n ]+", " ");
    }

    private void statementReplacement(PreparedStatement ps, List<Object> params) throws SQLException {
        // A null list binds nothing, leaving the statement's placeholders unset.
        if (params == null)
            return;
        int len = params.size();
        for (int i = 0; i < len; i++) {
            // JDBC parameter indexes start at 1, hence i + 1.
            ps.setObject(i + 1, this.convertDataTypeToDB(params.get(i)));
        }
    }

    private Object convertDataTypeToDB(Object param) {
        // Returns every value unchanged, leaving type conversion to the JDBC driver's setObject.
        return param;
    }

    /**
     * 设置序列化对象
     */
    public void setSerializer(ObjectSerializer serializer) {
        this.serializer = serializer;
    }

    public ObjectSerializer getSerializer() {
        return this.serializer;
    }

    /**
     * 获取存储库类型
     * @return
     */
    public RepositorySupportEnum getScheme() {
        // Always reports the database scheme for this repository type.
        return RepositorySupportEnum.DB;
    }

    /**
     * 序列化对象
     * @param obj
     * @return
     */
    public byte[] serialize(Object obj) {
        // Delegates to the configured serializer, so setSerializer must have been called first.
        return this.getSerializer().serialize(obj);
    }

    @Override
    public String componentName() {
        // Name shown in the initialization log message.
        return "DB事务协调储存库";
    }

}
