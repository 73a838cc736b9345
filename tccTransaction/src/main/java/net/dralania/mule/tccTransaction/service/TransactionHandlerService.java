package net.dralania.mule.tccTransaction.service;

import java.lang.reflect.Method;

import net.dralania.mule.tccTransaction.model.TransactionContext;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryService;

/**
 * 事务处理器；根据事务上下文的角色被选举
 */
public interface TransactionHandlerService extends TransactionFactoryService<TransactionContext> {

    /**
     * 方法执行前
     *
     * @return 是否执行方法本体
     */
    boolean beforeHandler(Class<?> beanClass, Method method, Object[] args);

    /**
     * 方法执行成功后的结果处理
     */
    Object resultHandler(Object result);

    /**
     * 方法执行发生例外
     */
    Object exceptionHandler(Throwable throwable) throws Throwable;

    /**
     * 方法执行结束（无论成功与否）
     */
    void afterHandler();
}
