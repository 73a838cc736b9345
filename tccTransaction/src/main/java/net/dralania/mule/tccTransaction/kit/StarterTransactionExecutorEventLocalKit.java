/*
 * Holds the TransactionExecutorEventService for the current thread under the
 * STARTER_TRANSACTION_EXECUTOR key in the shared ConcurrentThreadLocalKit. set overwrites the
 * value, get casts it and clear removes that single key.
 */
package net.dralania.mule.tccTransaction.kit;

import net.dralania.ObjectKit.ConcurrentThreadLocalKit;
import net.dralania.mule.tccTransaction.enums.ThreadLocalEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;
import net.dralania.mule.tccTransaction.service.TransactionExecutorEventService;

/**
 * @类名称: StarterTransactionExecutorEventLocalKit
 **/
public class StarterTransactionExecutorEventLocalKit {
    private static final ConcurrentThreadLocalKit threadLocal = ConcurrentThreadLocalKit.getInstance();


    private static final String key = ThreadLocalEnum.STARTER_TRANSACTION_EXECUTOR.getDescription();

    /**
     * Private, so the class is used only through its static methods; the key check would reject
     * construction on a thread already holding a value.
     */
    private StarterTransactionExecutorEventLocalKit() {
        if (threadLocal.containsKey(key)) {
            throw new MuleTccException("当前线程副本中已经存在指定名称【{}】的数据副本", key);
        }
    }

    public static void set(TransactionExecutorEventService transactionExecutorEventService) {
        threadLocal.set(key, transactionExecutorEventService);
    }

    public static TransactionExecutorEventService get() {
        return (TransactionExecutorEventService) threadLocal.get(key);
    }

    /**
     * Removes only this key; entries stored by the other kits in the same store remain.
     */
    public static void clear() {
        threadLocal.clear(key);
    }
}
