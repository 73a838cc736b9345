/*
 * Handles calls whose context role is callback execution or self-healing: the method body runs,
 * and nothing is recorded before or after it.
 */
package net.dralania.mule.tccTransaction.service.handler;

import java.lang.reflect.Method;

import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.model.TransactionContext;

/**
 * 回调处理器（角色 CALLBACK_EXECUTION / SELF_HEALING）：协调服务或自我修复程序重新执行参与者方法，不做记录
 */
public class CallbackTransactionHandlerServiceImpl extends AbstractTransactionHandlerService {

    @Override
    public boolean support(TransactionContext context) {
        return context.getRole() == MuleRoleEnum.CALLBACK_EXECUTION.getCode() || context.getRole() == MuleRoleEnum.SELF_HEALING.getCode();
    }

    @Override
    public boolean beforeHandler(Class<?> beanClass, Method method, Object[] args) {
        // Returning true lets the method body run, and no participant is registered for it.
        return true;
    }

    @Override
    public void afterHandler() {
    }
}
