/*
 * Consumes transaction events from a Disruptor work queue and passes each one to the coordinator
 * service by reflection. The event's type supplies the method name, and its stored arguments
 * become the call's arguments.
 */
package net.dralania.mule.tccTransaction.eventExecutor.disruptor;

import com.lmax.disruptor.WorkHandler;

import lombok.extern.slf4j.Slf4j;

import net.dralania.ObjectKit.MethodKit;
import net.dralania.ObjectKit.ThreadLocalKit;
import net.dralania.disruptorKit.Event;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorService;

/**
 * @类名称: DisruptorEventConsumer
 **/
@Slf4j
public class DisruptorEventConsumer implements WorkHandler<Event<DisruptorTransactionEvent>> {

    private final TransactionCoordinatorService transactionCoordinatorService;

    public DisruptorEventConsumer(TransactionCoordinatorService transactionCoordinatorService) {
        this.transactionCoordinatorService = transactionCoordinatorService;
    }

    @Override
    public void onEvent(Event<DisruptorTransactionEvent> event) {
        try {
            DisruptorTransactionEvent element = event.getElement();
            EventTypeEnum eventType = element.getEventType();
            Object[] args = element.getArgs();
            MethodKit.invokeExactMethodNotException(transactionCoordinatorService, eventType.getMethodName(), args);

        } finally {
            // The finally block runs even when dispatch fails. So the slot handed back to the ring
            // is always emptied, and the worker thread carries no thread-local state into its next
            // event.
            event.clear();
            // 清除当前线程的所有线程副本
            ThreadLocalKit.clearAll();
        }
    }
}
