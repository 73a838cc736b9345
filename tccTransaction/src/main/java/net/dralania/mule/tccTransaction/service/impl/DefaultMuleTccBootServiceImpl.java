/*
 * Boot service that initializes the framework by passing the configuration to the coordinator
 * service given to its constructor.
 */
package net.dralania.mule.tccTransaction.service.impl;

import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.service.MuleTccBootService;
import net.dralania.mule.tccTransaction.service.TransactionCoordinatorService;

/**
 * 默认框架启动服务：初始化事务协调服务
 */
public class DefaultMuleTccBootServiceImpl implements MuleTccBootService {

    /**
     * Set only by the constructor and never replaced, so every initialization reaches the same
     * coordinator.
     */
    private final TransactionCoordinatorService transactionCoordinatorService;

    public DefaultMuleTccBootServiceImpl(TransactionCoordinatorService transactionCoordinatorService) {
        this.transactionCoordinatorService = transactionCoordinatorService;
    }

    @Override
    public void initialization(MuleTccConfig config) {
        transactionCoordinatorService.initialization(config);
    }
}
