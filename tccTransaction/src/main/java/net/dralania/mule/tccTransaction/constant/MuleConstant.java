/*
 * Shared string constants: a context key and a suffix for compensation names.
 */
package net.dralania.mule.tccTransaction.constant;

public final class MuleConstant {
    /**
     * 事务上下文
     */
    public static final String TRANSACTION_CONTEXT = "MULE_TCC_TRANSACTION_CONTEXT";
    /**
     * 事务补偿后缀
     */
    public static final String COMPENSATIONS_SUFFIX = "_compensations";
}
