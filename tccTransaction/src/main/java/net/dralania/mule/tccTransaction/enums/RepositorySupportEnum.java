/*
 * Storage back ends for transaction records; only database storage is defined.
 */
package net.dralania.mule.tccTransaction.enums;

import java.util.Objects;

/**
 * 事务存储支持类型
 **/
public enum RepositorySupportEnum {
    DB("db");

    private final String support;

    RepositorySupportEnum(String support) {
        this.support = support;
    }

    public static RepositorySupportEnum acquire(String support) {
        for (RepositorySupportEnum value : RepositorySupportEnum.values()) {
            if (Objects.equals(value.getSupport(), support)) {
                return value;
            }
        }
        // Any unknown or null name falls back to DB instead of failing.
        return DB;
    }

    public String getSupport() {
        return support;
    }
}
