package net.dralania.mule.tccTransaction.service.factory;

import net.dralania.mule.tccTransaction.service.ComponentService;
import net.dralania.mule.tccTransaction.service.TransactionSupportService;

/**
 * 可以被事务工厂管理的实现类；请看{@link FactoryComponentEnum}
 */
public interface TransactionFactoryService<T> extends ComponentService, TransactionSupportService<T> {

    // 实现类初始化之回调函数
    default void afterInitialization() throws Exception {

    }
}
