/*
 * Converts objects to bytes and back; getScheme reports which configured serialization scheme an
 * implementation serves.
 */
package net.dralania.mule.tccTransaction.serializer;

import net.dralania.mule.tccTransaction.enums.SerializeEnum;

/**
 * 对象序列化；实现类通过 META-INF/services 加载，按 getScheme() 选择
 */
public interface ObjectSerializer {

    byte[] serialize(Object obj);

    <T> T deserialize(byte[] bytes, Class<T> type);

    SerializeEnum getScheme();
}
