/*
 * Serialization choices matched by exact lowercase name.
 */
package net.dralania.mule.tccTransaction.enums;

import java.util.Objects;

/**
 * 序列化类型
 **/
public enum SerializeEnum {
    JDK("jdk"),
    KRYO("kryo");

    private final String serialize;

    SerializeEnum(String serialize) {
        this.serialize = serialize;
    }

    public static SerializeEnum acquire(String serialize) {
        for (SerializeEnum value : SerializeEnum.values()) {
            if (Objects.equals(value.getSerialize(), serialize)) {
                return value;
            }
        }
        // Unmatched or null names, including "JDK" in upper case, fall back to KRYO; only the
        // exact string "jdk" selects JDK.
        return KRYO;
    }

    public String getSerialize() {
        return serialize;
    }
}
