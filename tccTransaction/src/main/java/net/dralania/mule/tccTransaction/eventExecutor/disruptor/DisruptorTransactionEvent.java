/*
 * Carries one coordinator call through the ring buffer: the event type naming the method, plus its
 * arguments. clear() nulls both between uses.
 */
package net.dralania.mule.tccTransaction.eventExecutor.disruptor;

import lombok.Data;

import net.dralania.disruptorKit.EventEndClear;

/**
 * @类名称: DisruptorTransactionEvent
 **/
@Data
public class DisruptorTransactionEvent implements EventEndClear {
    private EventTypeEnum eventType;
    private Object[] args;

    @Override
    public void clear() {
        eventType = null;
        args = null;
    }
}
