/*
 * Status codes 0 to 4 for a TCC transaction's stages, stored on transaction records and
 * compensation logs and compared by code.
 */
package net.dralania.mule.tccTransaction.enums;

import java.util.Arrays;

import net.dralania.mule.tccTransaction.exception.NotFindSuitableObjectException;

public enum MuleActionEnum {
    /**
     * 执行try
     */
    TRYING(0, "执行try"),
    /**
     * try执行之后
     */
    AFTER_TRYING(1, "try执行之后"),
    /**
     * confirm确认事务回调
     */
    CONFIRMING(2, "confirm确认事务回调"),
    /**
     * cancel取消事务回调
     */
    CANCELING(3, "cancel取消事务回调"),
    /**
     * 删除事务记录不执行事务回滚（作用于具有事务能力并且执行错误的方法）
     */
    DELETE(4, "删除事务记录不执行事务回滚（作用于具有事务能力并且执行错误的方法）");

    /**
     * 事件代码
     */
    private int code;
    /**
     * 说明
     */
    private String description;

    MuleActionEnum(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Linear scan of the five constants; for example acquire(2) returns CONFIRMING.
     */
    public static MuleActionEnum acquire(int code) {
        for (MuleActionEnum value : MuleActionEnum.values()) {
            if (value.getCode() == code) {
                return value;
            }
        }
        // Unknown codes throw rather than returning null.
        throw new NotFindSuitableObjectException("错误的事件代码【{}】,目前支持的事件枚举类型为{}", code, Arrays.asList(MuleActionEnum.values()));
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
