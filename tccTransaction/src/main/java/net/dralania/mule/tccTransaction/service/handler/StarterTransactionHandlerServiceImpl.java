/*
 * Handles calls with role START. Before the method it stores this handler's executor service in a
 * thread-local kit and starts a new transaction record; after the method it finishes the try
 * phase.
 */
package net.dralania.mule.tccTransaction.service.handler;

import java.lang.reflect.Method;

import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.kit.StarterTransactionExecutorEventLocalKit;
import net.dralania.mule.tccTransaction.model.TransactionContext;

/**
 * 事务发起者处理器（角色 START）：新建并保存事务记录，请求结束时由过滤器确认或取消
 */
public class StarterTransactionHandlerServiceImpl extends AbstractTransactionHandlerService {

    @Override
    public boolean support(TransactionContext context) {
        return context.getRole() == MuleRoleEnum.START.getCode();
    }

    @Override
    public boolean beforeHandler(Class<?> beanClass, Method method, Object[] args) {
        // Setting the executor before startTransaction lets later code on this thread reach the
        // executor that this handler uses.
        StarterTransactionExecutorEventLocalKit.set(transactionExecutorService);
        startTransaction(MuleRoleEnum.START, beanClass, method, args);
        return true;
    }

    @Override
    public void afterHandler() {
        finishTrying();
    }
}
