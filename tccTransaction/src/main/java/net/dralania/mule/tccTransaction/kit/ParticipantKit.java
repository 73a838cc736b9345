/*
 * Runs the confirm or cancel step of a TCC transaction on each recorded participant. The
 * participant object is found by class through ObjectContextHolder, and its method is invoked by
 * reflection with bounded retries. The top-level entry first updates the transaction status and
 * gives every participant one attempt. It then deletes the record if all participants succeeded,
 * or saves the remaining ones. Successful participants are removed from the list in place, and
 * failures add to a retry count kept on the participant.
 */
package net.dralania.mule.tccTransaction.kit;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.dralania.Assert;
import net.dralania.ObjectKit.CollectionKit;
import net.dralania.ObjectKit.LogKit;
import net.dralania.ObjectKit.MethodKit;
import net.dralania.ObjectKit.StrKit;
import net.dralania.functional.Consumption;
import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.exception.ParticipantMethodExeFailureException;
import net.dralania.mule.tccTransaction.model.MuleParticipant;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.model.TransactionContext;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorService;

/**
 * @类名称: ParticipantKit
 **/
@Slf4j
public class ParticipantKit {


    /**
     * status true selects confirm methods and false selects cancel methods. Each participant gets
     * a single attempt here (callRetryNum 1), while retryMax caps the total across repeated runs.
     */
    public static void exeParticipantMethod(TransactionCoordinatorService transactionCoordinatorService,
                                            boolean status, Integer retryMax, MuleTransaction muleTransaction) {
        // 执行参与者方法前先更新一次事务状态
        transactionCoordinatorService.updateStatus(muleTransaction, null);
        List<MuleParticipant> participants = muleTransaction.getParticipants();
        // Mutates the transaction's own participant list, so the emptiness check below sees only
        // the participants that did not succeed.
        ParticipantKit.exeParticipantMethod(status, retryMax, 1, participants);
        if (CollectionKit.isEmpty(participants)) {
            transactionCoordinatorService.delete(muleTransaction, null);
        } else {
            // 仍有未执行成功的参与者，更新参与者记录
            transactionCoordinatorService.updateParticipant(muleTransaction, null);
        }
    }

    /**
     * Overload with no cap on accumulated retries.
     */
    public static void exeParticipantMethod(boolean status, int retryNum, List<MuleParticipant> muleParticipants)
            throws ParticipantMethodExeFailureException {
        exeParticipantMethod(status, null, retryNum, muleParticipants);
    }

    /**
     * A null retryMax means no cap. callRetryNum is the attempt budget per participant in this call.
     * Participants that succeed are removed from the list.
     */
    public static void exeParticipantMethod(boolean status, Integer retryMax, Integer callRetryNum, List<MuleParticipant> muleParticipants)
            throws ParticipantMethodExeFailureException {
        Assert.notNull(callRetryNum, "重试次数不可以为空...");
        if (CollectionKit.isEmpty(muleParticipants)) {
            return;
        }
        // Iterates from the end so that remove(i) on success does not shift the indexes still to
        // be visited.
        for (int i = muleParticipants.size() - 1; i >= 0; i--) {
            MuleParticipant muleParticipant = muleParticipants.get(i);
            // 每个参与者都从本次设定的重试次数开始，降级只作用于当前参与者
            int retryNum = callRetryNum;
            Integer retries = muleParticipant.getRetries();
            // Participants whose retries already reached retryMax are skipped and stay in the list
            // untouched.
            if (retryMax == null || retries < retryMax) {
                // Example: retryMax 5, retries 3, callRetryNum 4 gives 3 + 4 = 7 > 5, so retryNum
                // drops to 2. A failure then records 3 + 2 = 5, after which this participant is
                // skipped.
                if (retryMax != null && ((retries + retryNum) > retryMax)) {
                    int oldRetryNum = retryNum;
                    retryNum = (retryMax - retries);
                    LogKit.warn(log,
                            "当前以及重试次数为{}，本次设定重复次数为{}，以及超过最大重复次数{}，自动降级重试次数为{}",
                            retries, oldRetryNum, retryMax, retryNum);
                }

                Boolean compensation = muleParticipant.getParticipateCompensation();
                TransactionContext context = TransactionContextLocalKit.get();
                // A participant flagged as not taking part in compensation gets the DELETE action;
                // the others get CONFIRMING or CANCELING according to status. The action is
                // written to the thread's TransactionContext before the call, reusing the same
                // context object for every participant.
                if (!compensation) {
                    context.setAction(MuleActionEnum.DELETE.getCode());
                } else {
                    context.setAction(status ? MuleActionEnum.CONFIRMING.getCode() : MuleActionEnum.CANCELING.getCode());
                }
                // Only ParticipantMethodExeFailureException is caught, so any other exception
                // leaves the loop and the lower-index participants are not visited.
                try {
                    Object obj = ObjectContextHolder.getInstance()
                            .getBean(muleParticipant.getTargetClass());
                    // 指定了目标方法则直接执行目标方法
                    String targetMethod = muleParticipant.getTargetMethod();
                    // A targetMethod takes priority and is called with exactly the stored
                    // parameter types, without the no-argument fallback used for confirm and
                    // cancel methods.
                    if (StrKit.notBlank(targetMethod)) {
                        exeParticipantMethod(retryNum, obj, targetMethod, muleParticipant.getArgs(),
                                muleParticipant.getParameterTypes());
                    } else {
                        //取出执行方法,并通过反射调用参与者信息执行对应方法进行补偿
                        String methodName = status ? muleParticipant.getConfirmMethod() : muleParticipant.getCancelMethod();

                        // If the chosen confirm or cancel name is blank, nothing is invoked, yet
                        // the participant still counts as succeeded and is removed.
                        if (StrKit.notBlank(methodName)) {
                            exeParticipantMethodOrNoArgs(retryNum, obj, methodName,
                                    muleParticipant.getArgs(), muleParticipant.getParameterTypes());
                        }
                    }
                    // 执行成功则移除该参与者记录
                    muleParticipants.remove(i);
                } catch (ParticipantMethodExeFailureException e) {
                    // Adds this call's whole attempt budget to the participant's count, whatever
                    // the cause of the failure.
                    muleParticipant.setRetries(retries + retryNum);
                    LogKit.error(log, e.getMessage(), e.getCause());
                }
            }
        }
    }

    /**
     * 执行参与者方法，指定参数的方法不存在时尝试调用同名的无参方法
     *
     * @param retryMax    重试次数
     * @param object      调用者
     * @param methodName  调用方法名称
     * @param args        调用参数
     * @param parameterTypes 调用参数类型
     * @throws ParticipantMethodExeFailureException 调用失败自定义错误
     */
    public static void exeParticipantMethodOrNoArgs(int retryMax, Object object, String methodName, Object[] args, Class<?>[] parameterTypes)
            throws ParticipantMethodExeFailureException {
        // Falls back to a no-argument method of the same name only when arguments were supplied.
        // With no arguments, a missing method fails at once, without retries.
        if (!MethodKit.existSpecifiedMethod(object.getClass(), methodName, parameterTypes)) {
            if (CollectionKit.isEmpty(args)) {
                throw new ParticipantMethodExeFailureException("参与者【{}】方法【{}()】都不存在或未正确的定义...",
                        object.getClass(), methodName);
            } else {
                // Both arrays are replaced so the invocation below matches the no-argument
                // signature.
                args = new Object[0];
                parameterTypes = new Class[0];
                if (!MethodKit.existSpecifiedMethod(object.getClass(), methodName, parameterTypes)) {
                    throw new ParticipantMethodExeFailureException("参与者【{}】方法【{}({} ) 和 {}()】都不存在或未正确的定义...",
                            object.getClass(), methodName, StrKit.listStitchingStr(clazz -> " " + clazz, parameterTypes), methodName);
                }
            }
        }
        exeParticipantMethod(retryMax, object, methodName, args, parameterTypes);
    }

    /**
     * retryMax here is the remaining attempt count for this one method. Example: 3 allows three
     * invocations; after the first and second failures a message is logged and the call recurses
     * with 2, then 1, and the third failure throws. A value of 0 or less still invokes once.
     */
    public static void exeParticipantMethod(int retryMax, Object object, String methodName, Object[] args, Class<?>[] parameterTypes)
            throws ParticipantMethodExeFailureException {
        try {
            MethodKit.invokeExactMethod(object, methodName, args, parameterTypes);
        } catch (NoSuchMethodException e) {
            // NoSuchMethodException and IllegalAccessException are retried like exceptions thrown
            // by the method itself; only the log message differs.
            recursiveExeParticipantMethod(retryMax, object, methodName, args, parameterTypes, e,
                    () -> LogKit.error(log, "参与者【{}】方法【{}({} )】不存在或未正确的定义...",
                            () -> new Object[]{object.getClass(), methodName,
                                    StrKit.listStitchingStr(clazz -> " " + clazz, parameterTypes), e}));
        } catch (IllegalAccessException e) {
            recursiveExeParticipantMethod(retryMax, object, methodName, args, parameterTypes, e,
                    () -> LogKit.error(log, "参与者【{}】方法【{}】无法通过反射访问...",
                            () -> new Object[]{object.getClass(), methodName, e}));
        } catch (InvocationTargetException e) {
            recursiveExeParticipantMethod(retryMax, object, methodName, args, parameterTypes, e,
                    () -> LogKit.warn(log, "执行参与者【{}】方法【{}】时发生例外:【{} : {}】，剩余重试次数{}",
                            () -> new Object[]{object.getClass(), methodName, e.getCause().getClass().getSimpleName(),
                                    e.getCause().getMessage(), retryMax - 1}));
        }
    }

    private static void recursiveExeParticipantMethod(int retryMax, Object object, String methodName, Object[] args, Class<?>[] parameterTypes,
                                                      Exception e, Consumption consumption) {
        // The limit is checked before logging, so the final failure is reported only through the
        // thrown exception, which carries the cause.
        if (retryMax <= 1) {
            throw new ParticipantMethodExeFailureException(e, "执行参与者【{}】方法【{}】多次重试后依然发生例外... ", object.getClass(), methodName);
        }
        consumption.accept();
        exeParticipantMethod(retryMax - 1, object, methodName, args, parameterTypes);
    }


}
