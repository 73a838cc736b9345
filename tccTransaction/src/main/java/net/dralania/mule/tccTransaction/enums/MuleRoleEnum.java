/*
 * Roles 1 to 7 recorded in a transaction context; the self-healing program sets SELF_HEALING (7)
 * on its own context.
 */
package net.dralania.mule.tccTransaction.enums;

/**
 * 事务角色
 **/
public enum MuleRoleEnum {
    /**
     * 事务发起者
     */
    START(1, "事务发起者"),
    /**
     * 本地事务参与者
     */
    START_LOCAL(2, "本地事务参与者"),
    /**
     * 远端事务参与者
     */
    RPC(3, "远端事务参与者"),
    /**
     * 远端事务本地参与者
     */
    RPC_LOCAL(4, "远端事务本地参与者"),
    /**
     * 回调执行
     */
    CALLBACK_EXECUTION(5, "回调执行"),
    /**
     * 删除事务记录
     */
    DELETE(6, "删除事务记录"),
    /**
     * 自我修复
     */
    SELF_HEALING(7, "自我修复"),
    /**
     * The lone semicolon ends the constant list after the trailing comma.
     */
    ;
    /**
     * 事件代码
     */
    private int code;
    /**
     * 说明
     */
    private String description;

    /**
     * Codes are only stored; nothing in this enum maps a code back to a role.
     */
    MuleRoleEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
