package net.dralania.mule.tccTransaction.service.factory;

import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;
import net.dralania.mule.tccTransaction.model.TransactionContext;
import net.dralania.mule.tccTransaction.service.TransactionExecutorEventService;
import net.dralania.mule.tccTransaction.service.TransactionHandlerService;

/**
 * 事务组件之工厂服务；主要是用来选举事务执行者、事务处理器
 *
 */
public interface TransactionComponentFactoryService {
    /**
     * 根据事务上下文选举对应的事务处理器
     *
     * @param context 事务上下文
     **/
    TransactionHandlerService electionTransactionHandler(TransactionContext context) throws NotFindSuitableObjectException;

    /**
     * 根据事务处理器选举执行者
     *
     * @param handlerService 事务处理器
     **/
    TransactionExecutorEventService electionTransactionExecutor(TransactionHandlerService handlerService) throws NotFindSuitableObjectException;
}
