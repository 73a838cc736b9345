/*
 * Serializes objects with Kryo, keeping one configured Kryo instance per thread; each object is
 * written with its class name, so classes need no registration.
 */
package net.dralania.mule.tccTransaction.serializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

import net.dralania.mule.tccTransaction.enums.SerializeEnum;

/**
 * kryo序列化；Kryo实例非线程安全，每个线程各持有一个
 */
public class KryoObjectSerializer implements ObjectSerializer {

    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        // Reference tracking keeps shared and cyclic references intact across a round trip.
        kryo.setReferences(true);
        // Uses a no-argument constructor when one exists and otherwise creates instances without
        // calling any constructor.
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    });

    @Override
    public byte[] serialize(Object obj) {
        // Starts with a 256-byte buffer; a maximum of -1 lets it grow without limit.
        try (Output output = new Output(256, -1)) {
            KRYO.get().writeClassAndObject(output, obj);
            return output.toBytes();
        }
    }

    @Override
    public <T> T deserialize(byte[] bytes, Class<T> type) {
        try (Input input = new Input(bytes)) {
            return type.cast(KRYO.get().readClassAndObject(input));
        }
    }

    @Override
    public SerializeEnum getScheme() {
        return SerializeEnum.KRYO;
    }
}
