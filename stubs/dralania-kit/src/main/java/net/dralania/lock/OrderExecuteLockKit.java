/*
 * A one-permit semaphore, so lock blocks until some thread calls unlock.
 */
package net.dralania.lock;

import java.util.concurrent.Semaphore;

/*
 * 描述： 按序执行锁 —— 厂商工具库 net.dralania 的替身（stand-in）
 * 一个线程获取，另一个线程（事件消费者）在工作结束后释放；未释放前再次获取会等待，
 * 因此同一线程发布的事件按发布顺序逐个执行。
 */

public class OrderExecuteLockKit {

    private final Semaphore semaphore = new Semaphore(1);

    public void lock() {
        semaphore.acquireUninterruptibly();
    }

    public void unlock() {
        semaphore.release();
    }
}
