/*
 * Picks the component that fits a given input. Each method fetches the components registered for
 * one interface from TransactionFactoryComponent, walks them in the collection's iteration order
 * and returns the first whose support accepts the argument. It throws
 * NotFindSuitableObjectException when none does. The collection's order therefore decides the
 * winner when several components would accept.
 */
package net.dralania.mule.tccTransaction.service.impl;

import java.util.Collection;

import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;
import net.dralania.mule.tccTransaction.model.TransactionContext;
import net.dralania.mule.tccTransaction.service.TransactionExecutorEventService;
import net.dralania.mule.tccTransaction.service.TransactionHandlerService;
import net.dralania.mule.tccTransaction.service.factory.TransactionComponentFactoryService;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryComponent;

/**
 * 默认事务工厂服务实现类
 *
 */
public class DefaultTransactionComponentFactoryManage implements TransactionComponentFactoryService {

    /**
     * 根据事务上下文选举事务处理器
     *
     * @param context 事务上下文
     **/
    @Override
    public TransactionHandlerService electionTransactionHandler(TransactionContext context) throws NotFindSuitableObjectException {
        // An empty collection skips the loop and goes straight to the exception.
        Collection<TransactionHandlerService> handlerServiceSet = TransactionFactoryComponent.getWorkshopComponentSetByClazz(TransactionHandlerService.class);
        for (TransactionHandlerService handlerService : handlerServiceSet) {
            if (handlerService.support(context)) {
                return handlerService;
            }
        }
        // The context is passed as the message argument, so its string form shows what could not
        // be handled.
        throw new NotFindSuitableObjectException("事务上下文:{}, 无法找到合适的处理器，执行中断...", context);
    }

    /**
     * 根据事务处理器选举执行者
     *
     * @param handlerService 事务处理器
     **/
    @Override
    public TransactionExecutorEventService electionTransactionExecutor(TransactionHandlerService handlerService) throws NotFindSuitableObjectException {
        // AbstractTransactionHandlerService.afterInitialization calls this with itself, so every
        // handler's executor is chosen once, at initialization.
        Collection<TransactionExecutorEventService> executorServiceSet = TransactionFactoryComponent.getWorkshopComponentSetByClazz(TransactionExecutorEventService.class);
        for (TransactionExecutorEventService executorService : executorServiceSet) {
            if (executorService.support(handlerService)) {
                return executorService;
            }
        }
        // The handler's class, rather than the handler itself, is reported in the message.
        throw new NotFindSuitableObjectException("事务处理器【{}】，未找到合适的执行者，启动失败...", handlerService.getClass());
    }
}
