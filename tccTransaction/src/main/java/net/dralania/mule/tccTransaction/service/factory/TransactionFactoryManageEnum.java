/*
 * Holds one DefaultTransactionComponentFactoryManage, created when INSTANCE is initialized. Every
 * caller of getTransactionFactoryManage gets that same factory, with no locking in this code.
 */
package net.dralania.mule.tccTransaction.service.factory;

import net.dralania.mule.tccTransaction.service.impl.DefaultTransactionComponentFactoryManage;

/**
 * 事务工厂管理实现类 ； 枚举实现单例模式
 *
 */
public enum TransactionFactoryManageEnum {

    INSTANCE;

    private final TransactionComponentFactoryService transactionFactoryManage;

    TransactionFactoryManageEnum() {
        this.transactionFactoryManage = new DefaultTransactionComponentFactoryManage();
    }

    public TransactionComponentFactoryService getTransactionFactoryManage() {
        return transactionFactoryManage;
    }
}
