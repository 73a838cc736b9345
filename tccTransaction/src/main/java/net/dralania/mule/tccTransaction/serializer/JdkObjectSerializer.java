/*
 * Serializes objects with standard Java object streams and wraps any IO or class-loading failure
 * in MuleTccException.
 */
package net.dralania.mule.tccTransaction.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.dralania.mule.tccTransaction.enums.SerializeEnum;
import net.dralania.mule.tccTransaction.exception.MuleTccException;

/**
 * jdk序列化；对象须实现 Serializable
 */
public class JdkObjectSerializer implements ObjectSerializer {

    @Override
    public byte[] serialize(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The object stream is closed before toByteArray is called, so its buffered block data is
        // flushed into the byte array first.
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
            output.writeObject(obj);
        } catch (IOException e) {
            // The IOException becomes the cause because it is the last argument.
            throw new MuleTccException("jdk序列化对象【{}】时发生例外", obj, e);
        }
        return bytes.toByteArray();
    }

    @Override
    public <T> T deserialize(byte[] bytes, Class<T> type) {
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // type.cast throws ClassCastException, not MuleTccException, when the stored object is
            // of another class.
            return type.cast(input.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new MuleTccException("jdk反序列化为【{}】时发生例外", type, e);
        }
    }

    @Override
    public SerializeEnum getScheme() {
        return SerializeEnum.JDK;
    }
}
