/*
 * Base class for transaction handlers. On initialization it asks the shared factory for an
 * executor that supports this handler. Subclasses open a transaction with startTransaction or
 * registerParticipant, and close the try phase with finishTrying. A per-thread stack of Call
 * records ties each nested call to the participant it registered, so exceptionHandler acts only on
 * the innermost one. Every change to the thread's MuleTransaction is preceded by lock() and
 * followed by publishing an event with that lock, which keeps the writes in order.
 */
package net.dralania.mule.tccTransaction.service.handler;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import net.dralania.ObjectKit.StrKit;
import net.dralania.lock.OrderExecuteLockKit;
import net.dralania.mule.tccTransaction.annotation.MuleTcc;
import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.eventExecutor.disruptor.EventTypeEnum;
import net.dralania.mule.tccTransaction.kit.OrderExecuteLockThreadLocalKit;
import net.dralania.mule.tccTransaction.kit.TransactionContextLocalKit;
import net.dralania.mule.tccTransaction.kit.TransactionLogLocalKit;
import net.dralania.mule.tccTransaction.model.MuleParticipant;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.service.TransactionExecutorEventService;
import net.dralania.mule.tccTransaction.service.TransactionHandlerService;
import net.dralania.mule.tccTransaction.service.factory.TransactionComponentFactoryService;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryManageEnum;

/**
 * 事务处理器之抽象类；自动装配【事务执行者】
 *
 */
public abstract class AbstractTransactionHandlerService implements TransactionHandlerService {

    /**
     * Stays null until afterInitialization runs, so every method that publishes needs that
     * callback to have happened first.
     */
    protected TransactionExecutorEventService transactionExecutorService;

    /**
     * 当前线程中本处理器各层调用登记的参与者（嵌套调用后进先出），处理器只处理自己这次调用登记的参与者
     */
    private final ThreadLocal<Deque<Call>> calls = ThreadLocal.withInitial(ArrayDeque::new);

    @Override
    public void afterInitialization() {
        TransactionComponentFactoryService transactionFactoryManage = TransactionFactoryManageEnum.INSTANCE.getTransactionFactoryManage();
        // Throws NotFindSuitableObjectException when no executor's support accepts this handler,
        // which stops initialization.
        this.transactionExecutorService = transactionFactoryManage.electionTransactionExecutor(this);
    }

    @Override
    public Object resultHandler(Object result) {
        // Passes the result through unchanged; subclasses may override this.
        return result;
    }

    /**
     * try发生例外且 exceptionNotRollBack 为 true 时不回滚该参与者：
     * 指定了目标方法的参与者标记为不参与补偿（补偿时发送DELETE），其他参与者退出事务
     */
    @Override
    public Object exceptionHandler(Throwable throwable) throws Throwable {
        // peek reads the innermost call on this thread without removing it. It is null when
        // nothing is registered, and then the exception is simply rethrown.
        Call call = calls.get().peek();
        if (call != null && call.exceptionNotRollBack) {
            MuleTransaction transaction = TransactionLogLocalKit.get();
            OrderExecuteLockKit lock = lock();
            // A participant with a target method stays in the transaction but is marked not to
            // take part in compensation. Otherwise it is removed by identity (==), so only this
            // exact object goes, even if another participant is equal to it.
            if (StrKit.notBlank(call.participant.getTargetMethod())) {
                call.participant.setParticipateCompensation(false);
            } else {
                transaction.getParticipants().removeIf(participant -> participant == call.participant);
            }
            transactionExecutorService.publish(EventTypeEnum.UPDATE_PARTICIPANT, transaction, lock);
        }
        // Rethrown in every branch, so the caller still sees the failure after the participant
        // list is updated.
        throw throwable;
    }

    /**
     * 以当前上下文的事务id新建事务记录，本次调用为其第一个参与者，并保存
     */
    protected void startTransaction(MuleRoleEnum role, Class<?> beanClass, Method method, Object[] args) {
        // Reads the transaction id from the thread's context, so the context must already be set,
        // as beforeTransactionHandler does.
        MuleTransaction transaction = new MuleTransaction(TransactionContextLocalKit.get().getTransId());
        transaction.setRole(role.getCode());
        transaction.setStatus(MuleActionEnum.TRYING.getCode());
        transaction.setTargetClass(beanClass.getName());
        transaction.setTargetMethod(method.getName());
        // Stored on the thread before registering, so finishTrying and exceptionHandler on this
        // thread find the same object.
        TransactionLogLocalKit.set(transaction);
        registerParticipant(transaction, beanClass, method, args, EventTypeEnum.SAVE);
    }

    /**
     * try结束：状态改为 AFTER_TRYING，写入参与者与状态
     */
    protected void finishTrying() {
        // Pops this call's stack entry first, so an exception raised after this point will not
        // change its participant.
        finishCall();
        MuleTransaction transaction = TransactionLogLocalKit.get();
        OrderExecuteLockKit lock = lock();
        transaction.setStatus(MuleActionEnum.AFTER_TRYING.getCode());
        transactionExecutorService.publish(EventTypeEnum.UPDATE_PARTICIPANT, transaction, lock);
        // A second lock() makes UPDATE_STATUS wait until the UPDATE_PARTICIPANT event above has
        // been written, keeping the two events in order.
        lock = lock();
        transactionExecutorService.publish(EventTypeEnum.UPDATE_STATUS, transaction, lock);
    }

    /**
     * 把本次调用登记为事务参与者，并以指定事件写入
     */
    protected void registerParticipant(MuleTransaction transaction, Class<?> beanClass, Method method, Object[] args, EventTypeEnum eventType) {
        // The method must carry @MuleTcc, since its attributes are read without a null check.
        MuleTcc muleTcc = method.getAnnotation(MuleTcc.class);
        MuleParticipant participant = new MuleParticipant();
        participant.setTransId(transaction.getTransId());
        participant.setTargetClass(beanClass);
        // Left null unless currentMethod() is set. exceptionHandler uses this blank-or-not value
        // to choose between marking the participant and removing it.
        participant.setTargetMethod(muleTcc.currentMethod() ? method.getName() : null);
        participant.setArgs(args);
        participant.setParameterTypes(method.getParameterTypes());
        participant.setConfirmMethod(muleTcc.confirmMethod());
        participant.setCancelMethod(muleTcc.cancelMethod());
        participant.setParticipateCompensation(true);
        // Pushed before publishing. Each push must be matched by one finishCall, or later
        // exceptions would act on a stale participant.
        calls.get().push(new Call(participant, muleTcc.exceptionNotRollBack()));
        OrderExecuteLockKit lock = lock();
        transaction.registerParticipant(participant);
        transactionExecutorService.publish(eventType, transaction, lock);
    }

    /**
     * 本次调用结束，移除其登记
     */
    protected void finishCall() {
        // ArrayDeque.push and poll both work at the head, so this removes the most recently pushed
        // call (last in, first out). An empty stack returns null, with no error.
        calls.get().poll();
    }

    /**
     * 获取当前线程的按序执行锁：此前发布的事件写完之后才能修改事务并发布新事件
     */
    protected OrderExecuteLockKit lock() {
        // Relies on OrderExecuteLockThreadLocalKit.set() having marked this thread, as
        // beforeTransactionHandler does.
        OrderExecuteLockKit lock = OrderExecuteLockThreadLocalKit.get();
        lock.lock();
        return lock;
    }

    /**
     * Pairs a registered participant with its annotation's exceptionNotRollBack flag for the call
     * that registered it.
     */
    private static class Call {
        private final MuleParticipant participant;
        private final boolean exceptionNotRollBack;

        private Call(MuleParticipant participant, boolean exceptionNotRollBack) {
            this.participant = participant;
            this.exceptionNotRollBack = exceptionNotRollBack;
        }
    }
}
