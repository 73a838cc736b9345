/*
 * Builds a fresh transaction context with a random id and the codes of the given action and role.
 */
package net.dralania.mule.tccTransaction.kit;

import java.util.UUID;

import net.dralania.mule.tccTransaction.enums.MuleActionEnum;
import net.dralania.mule.tccTransaction.enums.MuleRoleEnum;
import net.dralania.mule.tccTransaction.model.TransactionContext;

/**
 * 事务工具
 **/
public class TransactionKit {

    /**
     * 新建事务上下文，事务id唯一
     */
    public static TransactionContext buildMuleTransactionContext(MuleActionEnum action, MuleRoleEnum role) {
        TransactionContext context = new TransactionContext();
        // A random UUID with its dashes removed gives a 32-character hexadecimal id.
        context.setTransId(UUID.randomUUID().toString().replace("-", ""));
        context.setAction(action.getCode());
        context.setRole(role.getCode());
        return context;
    }
}
