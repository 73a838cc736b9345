/*
 * Wraps a transactional method call: a handler is picked first, then the before, result, exception
 * and after callbacks are routed to it.
 */
package net.dralania.mule.tccTransaction.service;

import java.lang.reflect.Method;

import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;

/**
 * 事务方法代理服务
 */
public interface TransactionMethodProxyService {

    /**
     * Throws NotFindSuitableObjectException when no handler fits the current call.
     */
    TransactionHandlerService beforeTransactionHandler() throws NotFindSuitableObjectException;

    boolean before(TransactionHandlerService handlerService, Class<?> beanClass, Method method, Object[] args);

    Object result(TransactionHandlerService handlerService, Object result);

    Object exception(TransactionHandlerService handlerService, Throwable throwable) throws Throwable;

    void after(TransactionHandlerService handlerService);
}
