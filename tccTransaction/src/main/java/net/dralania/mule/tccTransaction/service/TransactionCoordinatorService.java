/*
 * Coordinator operations on transactions and compensation records; each takes an order-execution
 * lock that the implementation releases when the method ends, so an asynchronous consumer can run
 * one request's steps in order.
 */
package net.dralania.mule.tccTransaction.service;

import java.util.List;

import net.dralania.lock.OrderExecuteLockKit;
import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.model.MuleTransactionCompensations;
import net.dralania.mule.tccTransaction.model.TransactionContext;

/**
 * 事务协调服务；每个方法的最后一个参数为按序执行锁，方法结束时释放（同步调用传null）
 */
public interface TransactionCoordinatorService {

    void initialization(MuleTccConfig config);

    void save(MuleTransaction transaction, OrderExecuteLockKit lock);

    void delete(MuleTransaction transaction, OrderExecuteLockKit lock);

    void updateParticipant(MuleTransaction transaction, OrderExecuteLockKit lock);

    void updateStatus(MuleTransaction transaction, OrderExecuteLockKit lock);

    /**
     * In the default implementation, confirm and cancel first record the intended outcome and then
     * run participants' confirm or cancel methods.
     */
    void confirm(MuleTransaction transaction, OrderExecuteLockKit lock);

    void cancel(MuleTransaction transaction, OrderExecuteLockKit lock);

    void deleteByContext(TransactionContext context, OrderExecuteLockKit lock);

    /**
     * The RPC forms look the transaction up by the context's id first; in the default
     * implementation nothing runs when no record is stored.
     */
    void rpcConfirm(TransactionContext context, OrderExecuteLockKit lock);

    void rpcCancel(TransactionContext context, OrderExecuteLockKit lock);

    List<MuleTransaction> getAllMuleTransaction(OrderExecuteLockKit lock);

    boolean deleteExcessCompensationRecord(int initialDelay, OrderExecuteLockKit lock);

    /**
     * With the database repository, false means the version has moved on or the record changed too
     * recently.
     */
    boolean getOptimisticLocks(MuleTransaction transaction, int recoverTimeInterval, OrderExecuteLockKit lock);

    MuleTransactionCompensations getMuleTransactionCompensationsLog(MuleTransaction transaction, OrderExecuteLockKit lock);

    boolean deleteTransactionCompensationsLog(MuleTransactionCompensations transactionCompensations, OrderExecuteLockKit lock);
}
