/*
 * Carries a transaction id along with the integer codes for its action and role.
 */
package net.dralania.mule.tccTransaction.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 事务上下文，记录事务id和事务执行动作
 */
@Data
public class TransactionContext implements Serializable {

    private String transId;

    private int action;

    private int role;

}
