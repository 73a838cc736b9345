package net.dralania.mule.tccTransaction.service.handler;

import net.dralania.mule.tccTransaction.service.TransactionExecutorEventService;
import net.dralania.mule.tccTransaction.service.TransactionHandlerService;
import net.dralania.mule.tccTransaction.service.factory.TransactionComponentFactoryService;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryManageEnum;

/**
 * 事务处理器之抽象类；自动装配【事务执行者】
 *
 */
public abstract class AbstractTransactionHandlerService implements TransactionHandlerService {

    protected TransactionExecutorEventService transactionExecutorService;

    @Override
    public void afterInitialization() {
        TransactionComponentFactoryService transactionFactoryManage = TransactionFactoryManageEnum.INSTANCE.getTransactionFactoryManage();
        this.transactionExecutorService = transactionFactoryManage.electionTransactionExecutor(this);
    }

}
