package net.dralania.mule.tccTransaction.service;

import net.dralania.mule.tccTransaction.eventExecutor.disruptor.EventTypeEnum;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryService;

/**
 * 事务执行者；异步执行事务处理器发布的事件
 */
public interface TransactionExecutorEventService extends TransactionFactoryService<TransactionHandlerService> {

    /**
     * 发布事件
     *
     * @param eventType 事件类型，对应事务协调服务的方法
     * @param args      方法参数
     */
    void publish(EventTypeEnum eventType, Object... args);
}
