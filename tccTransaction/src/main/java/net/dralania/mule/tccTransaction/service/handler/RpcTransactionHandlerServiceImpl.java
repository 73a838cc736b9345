/*
 * Handles calls with role RPC, where this service acts as a remote participant. In the try phase
 * it starts a transaction record under the caller's id and lets the method run. In any other phase
 * it maps the action to an event, publishes it together with a lock, and skips the method.
 * afterHandler finishes the try phase when there is one, and in every phase it unlocks the lock.
 */
package net.dralania.mule.tccTransaction.service.handler;

import java.lang.reflect.Method;

import net.dralania.lock.OrderExecuteLockKit;
import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.eventExecutor.disruptor.EventTypeEnum;
import net.dralania.mule.tccTransaction.kit.TransactionContextLocalKit;
import net.dralania.mule.tccTransaction.model.TransactionContext;

/**
 * 远端参与者处理器（角色 RPC）：try阶段以调用方的事务id在本服务记录事务；
 * confirm / cancel / delete 阶段不执行方法本体，只发布对应事件；响应返回前等待事件全部写完
 */
public class RpcTransactionHandlerServiceImpl extends AbstractTransactionHandlerService {

    @Override
    public boolean support(TransactionContext context) {
        return context.getRole() == MuleRoleEnum.RPC.getCode();
    }

    @Override
    public boolean beforeHandler(Class<?> beanClass, Method method, Object[] args) {
        TransactionContext context = TransactionContextLocalKit.get();
        MuleActionEnum action = MuleActionEnum.acquire(context.getAction());
        if (action == MuleActionEnum.TRYING) {
            startTransaction(MuleRoleEnum.RPC, beanClass, method, args);
            return true;
        }
        // Any action other than confirming or canceling maps to DELETE_BY_CONTEXT.
        EventTypeEnum eventType = action == MuleActionEnum.CONFIRMING ? EventTypeEnum.RPC_CONFIRM
                : action == MuleActionEnum.CANCELING ? EventTypeEnum.RPC_CANCEL : EventTypeEnum.DELETE_BY_CONTEXT;
        OrderExecuteLockKit lock = lock();
        // The lock returned by lock() travels with the event, and afterHandler later calls unlock
        // on lock().
        transactionExecutorService.publish(eventType, context, lock);
        return false;
    }

    @Override
    public void afterHandler() {
        if (TransactionContextLocalKit.get().getAction() == MuleActionEnum.TRYING.getCode()) {
            finishTrying();
        }
        // Unlocking runs in every phase, including the try phase.
        lock().unlock();
    }
}
