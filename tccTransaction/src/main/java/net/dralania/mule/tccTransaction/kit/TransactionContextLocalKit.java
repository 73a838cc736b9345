/*
 * Keeps the current thread's TransactionContext in the shared ConcurrentThreadLocalKit under a
 * fixed key taken from ThreadLocalEnum.TRANSACTION_CONTEXT. Callers use the static set, get and
 * clear methods.
 */
package net.dralania.mule.tccTransaction.kit;

import net.dralania.ObjectKit.ConcurrentThreadLocalKit;
import net.dralania.mule.tccTransaction.enums.ThreadLocalEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;
import net.dralania.mule.tccTransaction.model.TransactionContext;

public class TransactionContextLocalKit {
    private static final ConcurrentThreadLocalKit threadLocal = ConcurrentThreadLocalKit.getInstance();

    private static final String key = ThreadLocalEnum.TRANSACTION_CONTEXT.getDescription();

    /**
     * Private, so it runs only from inside this class, and the static methods never call it. It
     * would reject an entry already stored under key.
     */
    private TransactionContextLocalKit() {
        if (threadLocal.containsKey(key))
            throw new MuleTccException("当前线程副本中已经存在指定名称【{}】的数据副本", key);
    }

    public static void set(TransactionContext transactionContext) {
        threadLocal.set(key, transactionContext);
    }

    public static TransactionContext get() {
        // Whatever is stored under key is cast to TransactionContext, so an object of another type
        // under that key throws ClassCastException here.
        return (TransactionContext) threadLocal.get(key);
    }

    public static void clear() {
        threadLocal.clear(key);
    }

}
