/*
 * Recovers unfinished TCC transactions in the background. initialization copies settings from
 * MuleTccConfig, starts a scheduled pool that runs this object with a fixed delay, and registers
 * it for shutdown. Each run loads every stored transaction and skips those younger than the
 * first-recovery interval. After winning an optimistic lock through the coordinator service, it
 * either resolves an AFTER_TRYING record from its compensation log or re-drives confirm or cancel
 * through ParticipantKit. It then asks the coordinator to delete excess compensation records, and
 * shutdown blocks until the running pass finishes, so initialization must have been called first.
 */
package net.dralania.mule.tccTransaction;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.dralania.ObjectKit.CollectionKit;
import net.dralania.ObjectKit.LogKit;
import net.dralania.dateTime.DateTime;
import net.dralania.dateTime.DateTimeKit;
import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.kit.ParticipantKit;
import net.dralania.mule.tccTransaction.kit.TransactionContextLocalKit;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.model.MuleTransactionCompensations;
import net.dralania.mule.tccTransaction.model.TransactionContext;
import net.dralania.mule.tccTransaction.service.MuleTccShutdownService;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorService;
import net.dralania.mule.tccTransaction.service.TransactionSelfHealingProgramService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mule Tcc 事务自我修复程序,对事务进行补偿
 **/
public class MuleTccTransactionSelfHealingProgram implements Runnable,
        TransactionSelfHealingProgramService,
        MuleTccShutdownService {
    private static final Logger log = LoggerFactory.getLogger(MuleTccTransactionSelfHealingProgram.class);

    /**
     * Set only by initialization; every query, lock and delete in a run goes through it.
     */
    private TransactionCoordinatorService transactionCoordinatorService;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Retry limit handed to ParticipantKit for each confirm or cancel it drives.
     */
    private int retryMax;
    /**
     * Passed with each optimistic-lock request, taken from config without unit conversion.
     */
    private int recoverTimeInterval;
    /**
     * Held in milliseconds: initialization converts the configured seconds, so 30 becomes 30000.
     */
    private long firstRecoveryTimeInterval;
    /**
     * Passed unchanged to deleteExcessCompensationRecord at the end of each run.
     */
    private int deleteExcessCompensationRecordInitialDelay;

    @Override
    public void run() {
        LogKit.debug(log, "执行自我检查...");
        // The catch keeps exceptions from reaching the scheduler, since a fixed-delay task that
        // throws gets no later runs; a compensation failure still skips this pass's cleanup.
        try {
            transactionCompensate();
            // 删除多余的补偿记录
            transactionCoordinatorService.deleteExcessCompensationRecord(deleteExcessCompensationRecordInitialDelay, null);
        } catch (Exception e) {
            LogKit.error(log, "执行自我检查时发生错误", e);
        }
    }

    /**
     * 事务补偿
     */
    private void transactionCompensate() {
        List<MuleTransaction> transactions = transactionCoordinatorService.getAllMuleTransaction(null);
        if (CollectionKit.isEmpty(transactions)) {
            return;
        }
        // One context with the self-healing role is bound to the pool thread for the whole pass;
        // only its transaction id changes before each record is handled.
        TransactionContext context = new TransactionContext();
        context.setRole(MuleRoleEnum.SELF_HEALING.getCode());
        TransactionContextLocalKit.set(context);
        for (MuleTransaction transaction : transactions) {
            int status = transaction.getStatus();
            DateTime createTime = DateTimeKit.parse(transaction.getCreateTime(), "yyyy-MM-dd HH:mm:ss.SSS");
            // 判断是否达到了执行要求(创建时间加首次恢复间隔不晚于当前时间)
            int compare = Long.compare(createTime.getTime() + this.firstRecoveryTimeInterval, DateTimeKit.date().getTime());
            if (compare > 0) {
                continue;
            }
            context.setTransId(transaction.getTransId());
            // Only codes 1, 2 and 3 are acted on; TRYING (0) and DELETE (4) records are left
            // alone.
            if (status == MuleActionEnum.AFTER_TRYING.getCode()) {
                afterTrying(transaction);
            } else if (status == MuleActionEnum.CONFIRMING.getCode()
                    || status == MuleActionEnum.CANCELING.getCode()
            ) {
                // 获取乐观锁，防止并发执行
                boolean success = transactionCoordinatorService.getOptimisticLocks(transaction, recoverTimeInterval, null);
                if (success) {
                    // true drives confirm for CONFIRMING (2); false drives cancel for CANCELING
                    // (3).
                    boolean transactionStatus = status == MuleActionEnum.CONFIRMING.getCode();
                    // 执行补偿
                    ParticipantKit.exeParticipantMethod(transactionCoordinatorService, transactionStatus,
                            this.retryMax, transaction);
                }
            }
        }
    }

    /**
     * 在try完成之后
     * @param transaction 事务实体
     */
    private void afterTrying(MuleTransaction transaction) {
        MuleTransactionCompensations transactionCompensations = transactionCoordinatorService.getMuleTransactionCompensationsLog(transaction, null);
        // Without a compensation log the record is left untouched and no lock is taken.
        if (transactionCompensations == null) { return; }
        // 防止并发执行
        boolean success = transactionCoordinatorService.getOptimisticLocks(transaction, recoverTimeInterval, null);
        if (success) {
            // The logged status replaces the transaction's own so the branch below and
            // ParticipantKit act on the decided outcome; the log is removed before acting.
            transaction.setStatus(transactionCompensations.getStatus());
            // 删除事务补偿记录
            transactionCoordinatorService.deleteTransactionCompensationsLog(transactionCompensations, null);
            // 删除事务记录不执行任何事务
            if (MuleActionEnum.DELETE.getCode() == transactionCompensations.getStatus()) {
                transactionCoordinatorService.delete(transaction, null);
            } else {
                // Only CONFIRMING confirms; any other logged status besides DELETE leads to
                // cancel.
                boolean transactionStatus = transaction.getStatus() == MuleActionEnum.CONFIRMING.getCode();
                // 执行补偿
                ParticipantKit.exeParticipantMethod(transactionCoordinatorService, transactionStatus,
                        this.retryMax, transaction);
            }
        }
    }

    /**
     * 初始化
     */
    @Override
    public void initialization(TransactionCoordinatorService transactionCoordinatorService,
                               MuleTccConfig config) {
        LogKit.debug(log, "初始化自我修复程序...");
        this.transactionCoordinatorService = transactionCoordinatorService;
        this.retryMax = config.getRetryMax();
        this.recoverTimeInterval = config.getRecoverTimeInterval();
        this.firstRecoveryTimeInterval = TimeUnit.SECONDS.toMillis(config.getFirstRecoveryTimeInterval());
        this.deleteExcessCompensationRecordInitialDelay = config.getDeleteExcessCompensationRecordInitialDelay();
        // Shared by the thread factory so pool threads get suffixes 1, 2, 3 in creation order.
        AtomicInteger atomic = new AtomicInteger();
        ThreadFactory threadFactory = (r) -> new Thread(new ThreadGroup("Mule-SelfHealingProgram"), r, "Mule自我检查程序-" + atomic.incrementAndGet());
        // Fields are assigned before scheduling because the first run reads them on a pool thread
        // after the initial delay, in seconds.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(config.getScheduledThreadMax(), threadFactory);
        scheduledExecutorService.scheduleWithFixedDelay(this,
                config.getScheduledInitDelay(),
                config.getScheduledDelay(),
                TimeUnit.SECONDS);
        MuleTccShutdownManage.getInstance().addComponents(this);
    }

    /**
     * 关闭自我检查程序
     * 1.关闭时,让当前线程池不再生成新的线程
     * 2.等待正在执行的任务完成
     */
    @Override
    public void shutdown() {
        LogKit.debug(log, "自我检查程序开始关闭...");
        LogKit.debug(log, "自我检查程序停止生产新的线程...");
        scheduledExecutorService.shutdown();
        boolean stop = false;
        boolean interrupted = false;
        // Polls in 2-second steps with no overall limit; shutdown() has already cancelled later
        // scheduled runs, so this waits only for the current pass.
        do {
            try {
                stop = scheduledExecutorService.awaitTermination(2, TimeUnit.SECONDS);
                LogKit.debug(log, "自我检查程序关闭监听 - {}...", stop ? "关闭成功" : "任务还在执行中，请等待");
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; the loop keeps going until termination and
                // the interrupt is restored after it.
                interrupted = true;
                LogKit.warn(log, "自我检查程序关闭线程等待过程中被打断...");
            }
        } while (!stop);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return 关闭顺序值
     */
    @Override
    public int order() {
        // Shutdown-order value reported to the shutdown manager.
        return 1;
    }
}
