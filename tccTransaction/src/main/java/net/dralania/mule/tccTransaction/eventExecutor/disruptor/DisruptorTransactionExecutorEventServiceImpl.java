/*
 * Runs coordinator work asynchronously: afterInitialization builds and starts a Disruptor ring
 * buffer and registers the executor for shutdown. In that ring buffer a worker pool hands each
 * event to a consumer holding the transaction coordinator. publish can be called from any thread
 * and copies an event type and its arguments into a preallocated slot. afterInitialization must
 * run before publish or shutdown, since both use the disruptor field it sets.
 */
package net.dralania.mule.tccTransaction.eventExecutor.disruptor;

import java.util.Arrays;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import net.dralania.disruptorKit.Event;
import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.MuleTccShutdownManage;
import net.dralania.mule.tccTransaction.kit.ObjectContextHolder;
import net.dralania.mule.tccTransaction.service.MuleTccShutdownService;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorService;
import net.dralania.mule.tccTransaction.service.TransactionExecutorEventService;
import net.dralania.mule.tccTransaction.service.TransactionHandlerService;

/**
 * @类名称: DisruptorTransactionExecutorEventServiceImpl 基于disruptor环形队列的事务执行者
 **/
public class DisruptorTransactionExecutorEventServiceImpl implements TransactionExecutorEventService, MuleTccShutdownService {

    private Disruptor<Event<DisruptorTransactionEvent>> disruptor;

    @Override
    public boolean support(TransactionHandlerService handlerService) {
        // Accepts every handler, so this executor is eligible whichever handler is in use.
        return true;
    }

    @Override
    public void afterInitialization() {
        ObjectContextHolder holder = ObjectContextHolder.getInstance();
        TransactionCoordinatorService coordinator = holder.getBean(TransactionCoordinatorService.class);
        MuleTccConfig config = holder.getBean(MuleTccConfig.class);
        // Counter shared by the thread factory so worker threads get numbered names, 1, 2 and so
        // on, in creation order.
        AtomicInteger atomic = new AtomicInteger();
        // MULTI producer type because many request threads may publish at the same time, and the
        // Disruptor requires bufferSize to be a power of two. The blocking wait strategy parks
        // idle consumers instead of spinning.
        disruptor = new Disruptor<>(() -> new Event<>(new DisruptorTransactionEvent()), config.getBufferSize(),
                (ThreadFactory) r -> new Thread(r, "Mule事务执行者-" + atomic.incrementAndGet()), ProducerType.MULTI, new BlockingWaitStrategy());
        DisruptorEventConsumer[] consumers = new DisruptorEventConsumer[config.getConsumerThreadNum()];
        // Arrays.fill stores one DisruptorEventConsumer in every slot, so all consumerThreadNum
        // workers share that instance and any state it keeps.
        Arrays.fill(consumers, new DisruptorEventConsumer(coordinator));
        // A worker pool gives each event to exactly one worker, not to every handler.
        disruptor.handleEventsWithWorkerPool(consumers);
        disruptor.start();
        MuleTccShutdownManage.getInstance().addComponents(this);
    }

    @Override
    public void publish(EventTypeEnum eventType, Object... args) {
        // publishEvent claims the next sequence, waiting while the ring is full, fills the slot
        // through the translator and then makes it visible to the workers.
        disruptor.getRingBuffer().publishEvent((event, sequence) -> {
            event.getElement().setEventType(eventType);
            event.getElement().setArgs(args);
        });
    }

    /**
     * 处理完队列中已有的事件后关闭
     */
    @Override
    public void shutdown() {
        disruptor.shutdown();
    }

    @Override
    public int order() {
        // Shutdown position 2 among ordered components; lower values close earlier.
        return 2;
    }

    @Override
    public String componentName() {
        return "Disruptor事务执行者";
    }
}
