/*
 * Default coordinator. initialization picks a serializer and a repository from the ServiceLoader
 * by configured scheme. Each operation then forwards to the repository inside execute, which
 * releases the caller's order-execution lock whether the work returns or throws. confirm, cancel
 * and their RPC forms go through compensate, which saves a compensation record before running
 * participants under a callback-role context. initialization must finish before any other method,
 * since they all use the repository field it sets.
 */
package net.dralania.mule.tccTransaction.service.coordinator;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dralania.ObjectKit.LogKit;
import net.dralania.lock.OrderExecuteLockKit;
import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.enums.RepositorySupportEnum;
import net.dralania.mule.tccTransaction.enums.SerializeEnum;
import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;
import net.dralania.mule.tccTransaction.kit.ParticipantKit;
import net.dralania.mule.tccTransaction.kit.ServiceLoaderKit;
import net.dralania.mule.tccTransaction.kit.TransactionContextLocalKit;
import net.dralania.mule.tccTransaction.model.MuleTransaction;
import net.dralania.mule.tccTransaction.model.MuleTransactionCompensations;
import net.dralania.mule.tccTransaction.model.TransactionContext;
import net.dralania.mule.tccTransaction.serializer.ObjectSerializer;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorRepositoryService;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认事务协调服务：事件方法在工作结束时（失败也一样）释放按序执行锁
 */
public class DefaultTransactionCoordinatorServiceImpl implements TransactionCoordinatorService {
    private static final Logger log = LoggerFactory.getLogger(DefaultTransactionCoordinatorServiceImpl.class);

    /**
     * Set by initialization; any operation called before then fails with a NullPointerException.
     */
    private TransactionCoordinatorRepositoryService repository;

    /**
     * Configured retry limit, passed to ParticipantKit with each participant run.
     */
    private int retryMax;

    @Override
    public void initialization(MuleTccConfig config) {
        SerializeEnum serialize = SerializeEnum.acquire(config.getSerializer());
        RepositorySupportEnum support = RepositorySupportEnum.acquire(config.getRepositorySupport());
        ObjectSerializer serializer = choose(ObjectSerializer.class, service -> service.getScheme() == serialize);
        this.repository = choose(TransactionCoordinatorRepositoryService.class, service -> service.getScheme() == support);
        // setSerializer comes before initCoordinatorRepository so the repository already has its
        // serializer when it first runs.
        this.repository.setSerializer(serializer);
        this.repository.initCoordinatorRepository(config);
        this.retryMax = config.getRetryMax();
        LogKit.info(log, "事务协调服务初始化完成，存储方式【{}】，序列化方式【{}】", support.getSupport(), serialize.getSerialize());
    }

    /**
     * Returns the first loaded implementation whose scheme matches, so with several matches the
     * load order decides; when none matches, it throws NotFindSuitableObjectException naming the
     * class.
     */
    private static <S> S choose(Class<S> clazz, Predicate<S> scheme) {
        for (S service : ServiceLoaderKit.loadAll(clazz)) {
            if (scheme.test(service)) {
                return service;
            }
        }
        throw new NotFindSuitableObjectException("未找到合适的【{}】实现", clazz);
    }

    /**
     * Runs the work and unlocks in finally, so a repository exception still releases the lock
     * before it propagates. A null lock marks a synchronous call with nothing to release. The
     * repository result is returned unchanged, and void callers discard it.
     */
    private static <T> T execute(OrderExecuteLockKit lock, Supplier<T> work) {
        try {
            return work.get();
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    @Override
    public void save(MuleTransaction transaction, OrderExecuteLockKit lock) {
        execute(lock, () -> repository.saveTransactionLog(transaction));
    }

    @Override
    public void delete(MuleTransaction transaction, OrderExecuteLockKit lock) {
        // delete and deleteByContext both remove by transaction id and differ only in where the id
        // comes from.
        execute(lock, () -> repository.delete(transaction.getTransId()));
    }

    @Override
    public void updateParticipant(MuleTransaction transaction, OrderExecuteLockKit lock) {
        execute(lock, () -> repository.updateParticipant(transaction));
    }

    @Override
    public void updateStatus(MuleTransaction transaction, OrderExecuteLockKit lock) {
        execute(lock, () -> repository.updateMuleTransactionLogStatus(transaction));
    }

    @Override
    public void confirm(MuleTransaction transaction, OrderExecuteLockKit lock) {
        // CONFIRMING both labels the compensation record and makes ParticipantKit run confirm
        // methods; cancel does the same with CANCELING.
        execute(lock, () -> compensate(transaction, MuleActionEnum.CONFIRMING));
    }

    @Override
    public void cancel(MuleTransaction transaction, OrderExecuteLockKit lock) {
        execute(lock, () -> compensate(transaction, MuleActionEnum.CANCELING));
    }

    @Override
    public void deleteByContext(TransactionContext context, OrderExecuteLockKit lock) {
        execute(lock, () -> repository.delete(context.getTransId()));
    }

    @Override
    public void rpcConfirm(TransactionContext context, OrderExecuteLockKit lock) {
        // The RPC forms reload the transaction by id because the caller holds only a context; an
        // unknown id makes compensate return false without running anything.
        execute(lock, () -> compensate(repository.getMuleTransactionById(context.getTransId()), MuleActionEnum.CONFIRMING));
    }

    @Override
    public void rpcCancel(TransactionContext context, OrderExecuteLockKit lock) {
        execute(lock, () -> compensate(repository.getMuleTransactionById(context.getTransId()), MuleActionEnum.CANCELING));
    }

    /**
     * 先记录补偿结果，再以回调角色执行参与者的 confirm / cancel
     */
    private boolean compensate(MuleTransaction transaction, MuleActionEnum status) {
        // A null transaction is logged as a warning and skipped instead of throwing.
        if (transaction == null) {
            LogKit.warn(log, "事务记录不存在，无法执行【{}】", status.getDescription());
            return false;
        }
        // The compensation record is written before any participant runs, so the intended outcome
        // is already stored if a participant call later fails.
        repository.saveCompensationsLog(new MuleTransactionCompensations(transaction.getTransId(), status.getCode()));
        TransactionContext context = new TransactionContext();
        context.setTransId(transaction.getTransId());
        // A fresh context with the callback-execution role is put in the thread-local, so handlers
        // reached during participant calls select by that role.
        context.setRole(MuleRoleEnum.CALLBACK_EXECUTION.getCode());
        TransactionContextLocalKit.set(context);
        // The status is set only on the in-memory transaction passed to ParticipantKit; nothing
        // here writes it to the repository.
        transaction.setStatus(status.getCode());
        // true selects confirm methods and false cancel methods; this coordinator and retryMax go
        // with the transaction.
        ParticipantKit.exeParticipantMethod(this, status == MuleActionEnum.CONFIRMING, retryMax, transaction);
        return true;
    }

    @Override
    public List<MuleTransaction> getAllMuleTransaction(OrderExecuteLockKit lock) {
        return execute(lock, repository::getAllMuleTransaction);
    }

    @Override
    public boolean deleteExcessCompensationRecord(int initialDelay, OrderExecuteLockKit lock) {
        return execute(lock, () -> repository.deleteExcessCompensationRecord(initialDelay));
    }

    @Override
    public boolean getOptimisticLocks(MuleTransaction transaction, int recoverTimeInterval, OrderExecuteLockKit lock) {
        // Returns the repository's answer unchanged, so the caller can tell whether it obtained
        // the lock.
        return execute(lock, () -> repository.getOptimisticLocks(transaction, recoverTimeInterval));
    }

    @Override
    public MuleTransactionCompensations getMuleTransactionCompensationsLog(MuleTransaction transaction, OrderExecuteLockKit lock) {
        return execute(lock, () -> repository.getMuleTransactionCompensationsLog(transaction));
    }

    @Override
    public boolean deleteTransactionCompensationsLog(MuleTransactionCompensations transactionCompensations, OrderExecuteLockKit lock) {
        return execute(lock, () -> repository.deleteTransactionCompensationsLog(transactionCompensations));
    }
}
