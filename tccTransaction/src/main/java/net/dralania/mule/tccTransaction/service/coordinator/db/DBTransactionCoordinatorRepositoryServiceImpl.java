/*
 * Stores TCC transaction records and their compensation records in a relational database. Each
 * method fills in a SQL template with a table name and runs it through the inherited executor. The
 * transaction table is named by appName, and the compensation table is appName plus
 * COMPENSATIONS_SUFFIX. Both appName and the serializer come from the superclass, so
 * initCoordinatorRepository and setSerializer must run before any method here. Write methods
 * report success as a nonzero affected-row count and turn SQL errors into a logged false. Reads
 * and the optimistic lock wrap errors in RepositoryMapperException instead.
 */
package net.dralania.mule.tccTransaction.service.coordinator.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dralania.ObjectKit.LogKit;
import net.dralania.dateTime.DateTimeKit;
import net.dralania.mule.tccTransaction.constant.MuleConstant;
import net.dralania.mule.tccTransaction.exception.RepositoryMapperException;
import net.dralania.mule.tccTransaction.kit.TransactionLogTemplateKit;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.model.MuleTransactionCompensations;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorRepositoryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBTransactionCoordinatorRepositoryServiceImpl extends SqlStatementExecutor implements TransactionCoordinatorRepositoryService {
    private static final Logger log = LoggerFactory.getLogger(DBTransactionCoordinatorRepositoryServiceImpl.class);

    @Override
    public boolean saveTransactionLog(MuleTransaction muleTransaction) {
        LogKit.debug(log, "保存事务信息:{}", muleTransaction);
        try {
            // insertSqlTemplate appends the bound values into this list in the same order as the
            // placeholders it generates, so the list must start empty and be passed unchanged to
            // executeUpdate.
            List<Object> fieldValues = new ArrayList<>();
            // 获取插入语句模板
            String sqlTemplate = TransactionLogTemplateKit.insertSqlTemplate(appName, muleTransaction, fieldValues,this.getSerializer());
            int row = executeUpdate(sqlTemplate, fieldValues);
            // True when at least one row was inserted; a failed insert surfaces as SQLException
            // and ends as false below.
            return row != 0;
        } catch (IllegalAccessException e) {
            LogKit.error(log, "生成数据库插入语句时发生错误", e);
        } catch (SQLException e) {
            LogKit.error(log, "保存事务记录至数据库时发生错误", e);
        }
        // Reached only after one of the exceptions above was caught and logged.
        return false;
    }

    @Override
    public boolean updateMuleTransactionLogStatus(MuleTransaction muleTransaction) {
        LogKit.debug(log, "修改事务信息状态:{}", muleTransaction);
        String sqlTemplate = TransactionLogTemplateKit.UPDATE_STATUS_TEMPLATE.accept(appName);
        // The update time is bound as a text timestamp with millisecond precision, not as a date
        // object.
        String updateTime = DateTimeKit.date().toString("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            // Values are bound positionally, so their order (status, update time, transId) must
            // match the placeholder order of UPDATE_STATUS_TEMPLATE.
            int row = executeUpdate(sqlTemplate, muleTransaction.getStatus(), updateTime, muleTransaction.getTransId());
            return row != 0;
        } catch (SQLException e) {
            LogKit.error(log, "修改事务信息状态至数据库时发生错误", e);
        }
        return false;
    }

    @Override
    public boolean updateParticipant(MuleTransaction muleTransaction) {
        LogKit.debug(log, "修改事务参与者信息:{}", muleTransaction);
        String sqlTemplate = TransactionLogTemplateKit.UPDATE_PARTICIPANT_TEMPLATE.accept(appName);
        String updateTime = DateTimeKit.date().toString("yyyy-MM-dd HH:mm:ss.SSS");
        // Participants are stored as bytes from the configured serializer; this call sits outside
        // the try, so anything it throws is not turned into false.
        byte[] serialize = this.getSerializer().serialize(muleTransaction.getParticipants());
        try {
            int row = executeUpdate(sqlTemplate, serialize, updateTime, muleTransaction.getTransId());
            return row != 0;
        } catch (SQLException e) {
            LogKit.error(log, "修改事务参与者信息至数据库时发生错误", e);
        }
        return false;
    }

    @Override
    public MuleTransaction getMuleTransactionById(String transId) {
        LogKit.debug(log, "根据事务id【{}】获取事务记录", transId);
        String sqlTemplate = TransactionLogTemplateKit.SELECT_TRANSACTION_BY_TRANS_ID_TEMPLATE.accept(appName);
        try {
            // Returns null when no row matches and throws when more than one does, since
            // executeQueryOne allows at most one result.
            return executeQueryOne(MuleTransaction.class, sqlTemplate, transId);
        } catch (Exception e) {
            throw new RepositoryMapperException("根据事务id获取事务记录时发生错误", e);
        }
    }

    @Override
    public boolean delete(String transId) {
        LogKit.debug(log, "根据事务id【{}】删除事务信息...", transId);
        String sqlTemplate = TransactionLogTemplateKit.DELETE_TRANSACTION_BY_TRANS_ID_TEMPLATE.accept(appName);
        try {
            int row = executeUpdate(sqlTemplate, transId);
            return row != 0;
        } catch (SQLException e) {
            LogKit.error(log, "删除事务信息时发生错误", e);
        }
        return false;
    }

    @Override
    public List<MuleTransaction> getAllMuleTransaction() {
        LogKit.debug(log, "获取所有事务记录...");
        try {
            String sqlTemplate = TransactionLogTemplateKit.SELECT_ALL_TRANSACTION_LOG.accept(appName);
            // An empty table yields an empty list rather than null, because executeQueryList maps
            // a null result to a new list.
            return executeQueryList(MuleTransaction.class, sqlTemplate);
        } catch (Exception e) {
            throw new RepositoryMapperException("获取所有事务记录时发生错误", e);
        }
    }

    @Override
    public boolean getOptimisticLocks(MuleTransaction transaction, Integer recoverTimeInterval) {
        String sqlTemplate = TransactionLogTemplateKit.TRANSACTION_OPTIMISTIC_LOCK_TEMPLATE.accept(appName);
        String updateTime = DateTimeKit.date().toString("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            // The lock is held only if this conditional update touches a row; the values are bound
            // in order update time, transId, the caller's version and recoverTimeInterval,
            // matching the template's placeholders.
            int row = executeUpdate(sqlTemplate, updateTime, transaction.getTransId(), transaction.getVersion(), recoverTimeInterval);
            return row != 0;
        } catch (SQLException e) {
            // Unlike the other writes this throws, so a database error is distinguishable from a
            // lock that simply was not obtained (false).
            throw new RepositoryMapperException("获取事务乐观锁时发生错误", e);
        }
    }

    @Override
    public boolean saveCompensationsLog(MuleTransactionCompensations transactionCompensations) {
        LogKit.debug(log, "保存事务补偿记录", transactionCompensations);
        // Compensation records live in a separate table derived from the same application table
        // name.
        String tableName = appName + MuleConstant.COMPENSATIONS_SUFFIX;
        List<Object> fieldValues = new ArrayList<>();
        try {
            String sqlTemplate = TransactionLogTemplateKit.insertSqlTemplate(tableName, transactionCompensations, fieldValues, this.getSerializer());
            int row = executeUpdate(sqlTemplate, fieldValues);
            return row != 0;
        } catch (IllegalAccessException e) {
            LogKit.error(log, "生成数据库插入语句时发生错误", e);
        } catch (SQLException e) {
            LogKit.error(log, "保存事务记录至数据库时发生错误", e);
        }
        return false;
    }

    @Override
    public MuleTransactionCompensations getMuleTransactionCompensationsLog(MuleTransaction transaction) {
        LogKit.debug(log, "根据事务记录获取事务补偿记录", transaction);
        String tableName = appName + MuleConstant.COMPENSATIONS_SUFFIX;
        String sqlTemplate = TransactionLogTemplateKit.SELECT_TRANSACTION_COMPENSATIONS_LOG_BY_TRANS_ID_TEMPLATE.accept(tableName);
        try {
            // Looks up the compensation record by the parent transaction's id; null means none
            // exists.
            return executeQueryOne(MuleTransactionCompensations.class, sqlTemplate, transaction.getTransId());
        } catch (Exception e) {
            throw new RepositoryMapperException("根据事务id获取事务记录时发生错误", e);
        }
    }

    @Override
    public boolean deleteTransactionCompensationsLog(MuleTransactionCompensations transactionCompensations) {
        LogKit.debug(log, "删除事务补偿信息:{}", transactionCompensations);
        String tableName = appName + MuleConstant.COMPENSATIONS_SUFFIX;
        String sqlTemplate = TransactionLogTemplateKit.DELETE_TRANSACTION_COMPENSATIONS_LOG_BY_TRANS_ID_TEMPLATE.accept(tableName);
        try {
            // Deletes by transId, so every compensation row sharing that id is removed, not just
            // the given object.
            int row = executeUpdate(sqlTemplate, transactionCompensations.getTransId());
            return row != 0;
        } catch (SQLException e) {
            LogKit.error(log, "删除事务补偿信息时发生错误", e);
        }
        return false;
    }

    @Override
    public boolean deleteExcessCompensationRecord(int initialDelay) {
        LogKit.debug(log, "删除多余事务补偿记录...");
        String compensationsTableName = appName + MuleConstant.COMPENSATIONS_SUFFIX;
        // This template is filled with both table names, compensations first; initialDelay is its
        // only bound parameter.
        String sqlTemplate = TransactionLogTemplateKit.DELETE_EXCESS_COMPENSATION_RECORD.accept(compensationsTableName, appName);
        try {
            // Returns false both when nothing was deleted and when the statement failed.
            return executeUpdate(sqlTemplate, initialDelay) != 0;
        } catch (SQLException e) {
            LogKit.error(log, "删除多余事务补偿记录时发生错误", e);
        }
        return false;
    }
}
