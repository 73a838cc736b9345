/*
 * Keeps the current thread's MuleTransaction log in the shared ConcurrentThreadLocalKit under the
 * key from ThreadLocalEnum.TRANSACTION_LOG, using the same static set, get and clear pattern.
 */
package net.dralania.mule.tccTransaction.kit;

import net.dralania.ObjectKit.ConcurrentThreadLocalKit;
import net.dralania.mule.tccTransaction.enums.ThreadLocalEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;
import net.dralania.mule.tccTransaction.model.MuleTransaction;

public class TransactionLogLocalKit {
    private static final ConcurrentThreadLocalKit threadLocal = ConcurrentThreadLocalKit.getInstance();
    private static final String key = ThreadLocalEnum.TRANSACTION_LOG.getDescription();

    private TransactionLogLocalKit() {
        if (threadLocal.containsKey(key))
            throw new MuleTccException("当前线程副本中已经存在指定名称【{}】的数据副本", key);
    }

    public static void set(MuleTransaction muleTransaction) {
        threadLocal.set(key, muleTransaction);
    }

    public static MuleTransaction get() {
        return (MuleTransaction) threadLocal.get(key);
    }

    public static void clear() {
        // Removes this thread's entry, so a later get on the same thread does not return a
        // finished transaction's log.
        threadLocal.clear(key);
    }

}
