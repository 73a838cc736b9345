/*
 * Keeps one OrderExecuteLockKit per thread under the ORDER_EXECUTE_LOCK key in the shared
 * ConcurrentThreadLocalKit. set creates it only when absent, so repeated calls keep the same lock;
 * get returns it and clear removes it.
 */
package net.dralania.mule.tccTransaction.kit;

import net.dralania.ObjectKit.ConcurrentThreadLocalKit;
import net.dralania.lock.OrderExecuteLockKit;
import net.dralania.mule.tccTransaction.enums.ThreadLocalEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;

/**
 * @类名称: OrderExecuteLockThreadLocalKit 顺序执行锁本地线程类
 **/
public class OrderExecuteLockThreadLocalKit {

    private static final ConcurrentThreadLocalKit threadLocal = ConcurrentThreadLocalKit.getInstance();


    /**
     * All these kits share one store, so this key must differ from theirs or entries would
     * overwrite each other.
     */
    private static final String key = ThreadLocalEnum.ORDER_EXECUTE_LOCK.getDescription();

    private OrderExecuteLockThreadLocalKit() {
        if (threadLocal.containsKey(key)) {
            throw new MuleTccException("当前线程副本中已经存在指定名称【{}】的数据副本", key);
        }
    }

    public static void set() {
        if (!threadLocal.containsKey(key)) {
            threadLocal.set(key, new OrderExecuteLockKit());
        }
    }

    public static OrderExecuteLockKit get() {
        return (OrderExecuteLockKit) threadLocal.get(key);
    }

    public static void clear() {
        threadLocal.clear(key);
    }
}
