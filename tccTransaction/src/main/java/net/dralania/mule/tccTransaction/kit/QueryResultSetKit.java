/*
 * Maps every row of a JDBC result set to a new instance of the given class, filling only fields
 * annotated with DbField, by their column names.
 */
package net.dralania.mule.tccTransaction.kit;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.dralania.mule.tccTransaction.annotation.DbField;
import net.dralania.mule.tccTransaction.serializer.ObjectSerializer;

/**
 * 查询结果封装：按 @DbField 把每一行填入一个 type 对象
 */
public class QueryResultSetKit {

    /**
     * type needs a no-argument constructor, and only its own declared fields are read, not those
     * of superclasses. A result set with no rows gives an empty list.
     */
    public static <T> List<T> putResultSet(ObjectSerializer serializer, ResultSet resultSet, Class<T> type) throws Exception {
        List<T> results = new ArrayList<>();
        while (resultSet.next()) {
            T result = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                DbField dbField = field.getAnnotation(DbField.class);
                if (dbField == null) {
                    continue;
                }
                Object value;
                if (dbField.serializer()) {
                    byte[] bytes = resultSet.getBytes(dbField.value());
                    // A SQL NULL column leaves the field null instead of passing null to the
                    // serializer.
                    value = bytes == null ? null : serializer.deserialize(bytes, field.getType());
                } else if (field.getType() == int.class) {
                    // int fields are read with getInt, so a SQL NULL becomes 0 rather than failing
                    // when null is assigned to a primitive.
                    value = resultSet.getInt(dbField.value());
                } else {
                    value = resultSet.getObject(dbField.value(), field.getType());
                }
                field.setAccessible(true);
                field.set(result, value);
            }
            results.add(result);
        }
        return results;
    }
}
