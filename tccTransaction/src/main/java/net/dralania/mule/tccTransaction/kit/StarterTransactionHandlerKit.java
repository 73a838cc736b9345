/*
 * Lets the transaction starter end its request by publishing a CONFIRM or CANCEL event that
 * carries the current thread's transaction log and its order-execution lock.
 */
package net.dralania.mule.tccTransaction.kit;

import net.dralania.lock.OrderExecuteLockKit;
import net.dralania.mule.tccTransaction.eventExecutor.disruptor.EventTypeEnum;
import net.dralania.mule.tccTransaction.service.TransactionExecutorEventService;

/**
 * @类名称: StarterTransactionHandlerKit 事务发起者在请求结束时确认或取消当前线程的事务
 **/
public class StarterTransactionHandlerKit {

    public static void exeConfirm(TransactionExecutorEventService transactionExecutorEventService) {
        publish(transactionExecutorEventService, EventTypeEnum.CONFIRM);
    }

    public static void exeCancel(TransactionExecutorEventService transactionExecutorEventService) {
        publish(transactionExecutorEventService, EventTypeEnum.CANCEL);
    }

    /**
     * 执行者为空表示本次请求没有发起事务
     */
    private static void publish(TransactionExecutorEventService transactionExecutorEventService, EventTypeEnum eventType) {
        if (transactionExecutorEventService == null) {
            return;
        }
        // The lock is taken here and travels with the event; the coordinator method that handles
        // the event releases it when its work ends, so events sharing this lock run one after
        // another.
        OrderExecuteLockKit lock = OrderExecuteLockThreadLocalKit.get();
        lock.lock();
        transactionExecutorEventService.publish(eventType, TransactionLogLocalKit.get(), lock);
    }
}
