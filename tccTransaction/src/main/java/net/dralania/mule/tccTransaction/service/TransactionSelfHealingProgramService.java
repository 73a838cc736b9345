/*
 * Recovery component started by the transaction factory: afterInitialization fetches the
 * coordinator and configuration from the object context and passes them to initialization.
 */
package net.dralania.mule.tccTransaction.service;

import net.dralania.mule.tccTransaction.MuleTccConfig;
import net.dralania.mule.tccTransaction.kit.ObjectContextHolder;
import net.dralania.mule.tccTransaction.service.factory.TransactionFactoryService;

/**
 * 事务自我修复程序
 */
public interface TransactionSelfHealingProgramService extends TransactionFactoryService<Object> {

    void initialization(TransactionCoordinatorService transactionCoordinatorService, MuleTccConfig config);

    @Override
    default boolean support(Object o) {
        // Accepts any object, so it is always eligible.
        return true;
    }

    /**
     * 由事务工厂启动：从对象上下文取得事务协调服务与配置
     */
    @Override
    default void afterInitialization() {
        ObjectContextHolder holder = ObjectContextHolder.getInstance();
        // Both beans must already be registered in ObjectContextHolder when this runs.
        initialization(holder.getBean(TransactionCoordinatorService.class), holder.getBean(MuleTccConfig.class));
    }
}
