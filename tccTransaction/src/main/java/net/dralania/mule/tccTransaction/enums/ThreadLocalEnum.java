/*
 * Keys for thread-local values, each carrying only a description.
 */
package net.dralania.mule.tccTransaction.enums;

/**
 * ThreadLocal枚举
 **/
public enum ThreadLocalEnum {
    /**
     * Constants hold no key value beyond their description, so lookups must use the constant
     * itself.
     */
    SERVLET_REQUEST("当前请求上下文"),
    /**
     * 事务上下文
     */
    TRANSACTION_CONTEXT("事务上下文"),
    /**
     * 当前事务记录
     */
    TRANSACTION_LOG("事务记录"),
    ORDER_EXECUTE_LOCK("按序执行锁"),
    STARTER_TRANSACTION_EXECUTOR("事务发起者执行对象");

    /**
     * 说明
     */
    private final String description;

    ThreadLocalEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
