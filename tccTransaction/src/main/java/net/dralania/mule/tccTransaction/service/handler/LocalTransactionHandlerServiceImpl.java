/*
 * Handles calls whose role is local start or local RPC. During the try phase it registers the call
 * as a participant of the current thread's transaction log; in any other phase it skips the method
 * body.
 */
package net.dralania.mule.tccTransaction.service.handler;

import java.lang.reflect.Method;

import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.eventExecutor.disruptor.EventTypeEnum;
import net.dralania.mule.tccTransaction.kit.TransactionContextLocalKit;
import net.dralania.mule.tccTransaction.kit.TransactionLogLocalKit;
import net.dralania.mule.tccTransaction.model.TransactionContext;

/**
 * 本地参与者处理器（角色 START_LOCAL / RPC_LOCAL）：登记为当前线程事务的参与者；非try阶段不执行方法本体
 */
public class LocalTransactionHandlerServiceImpl extends AbstractTransactionHandlerService {

    @Override
    public boolean support(TransactionContext context) {
        return context.getRole() == MuleRoleEnum.START_LOCAL.getCode() || context.getRole() == MuleRoleEnum.RPC_LOCAL.getCode();
    }

    @Override
    public boolean beforeHandler(Class<?> beanClass, Method method, Object[] args) {
        // Outside the try phase, returning false skips the method body and records nothing.
        if (TransactionContextLocalKit.get().getAction() != MuleActionEnum.TRYING.getCode()) {
            return false;
        }
        // Registration goes through an UPDATE_PARTICIPANT event on the transaction log held by the
        // current thread.
        registerParticipant(TransactionLogLocalKit.get(), beanClass, method, args, EventTypeEnum.UPDATE_PARTICIPANT);
        return true;
    }

    @Override
    public void afterHandler() {
        finishCall();
    }
}
