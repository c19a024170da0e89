package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

/**
 * The packed form: a Packable object is one MessagePack array of its PackIndex fields, in index
 * order across the class and its superclasses; a List is an array of its elements.
 */
public class ProtoSerializer {

    public ProtoOutput newOutput(OutputStream stream) {
        return new ProtoOutput(MessagePack.newDefaultPacker(stream));
    }

    /**
     * Fills a new instance of type from one packed array. Values past its fields, and values of
     * fields that are neither numbers, booleans nor strings, are skipped.
     */
    public <T> T read(byte[] data, Class<T> type) throws IOException, ReflectiveOperationException {
        // type needs a reachable no-argument constructor.
        T result = type.newInstance();
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(data);
        List<Field> fields = fields(type);
        // Throws unless the data starts with an array header.
        int size = unpacker.unpackArrayHeader();
        for (int i = 0; i < size; i++) {
            // Surplus values are skipped so the unpacker stays aligned. If the array is shorter
            // than the field list, the fields past its end keep their defaults.
            if (i >= fields.size()) {
                unpacker.skipValue();
                continue;
            }
            // A nil value leaves the field at its default.
            if (unpacker.tryUnpackNil())
                continue;
            Field field = fields.get(i);
            Class<?> kind = field.getType();
            // Only String, int, long, byte and boolean fields are read. unpackInt and unpackByte
            // throw when the number does not fit, for example 300 into a byte.
            if (kind == String.class)
                field.set(result, unpacker.unpackString());
            else if (kind == int.class)
                field.setInt(result, unpacker.unpackInt());
            else if (kind == long.class)
                field.setLong(result, unpacker.unpackLong());
            else if (kind == byte.class)
                field.setByte(result, unpacker.unpackByte());
            else if (kind == boolean.class)
                field.setBoolean(result, unpacker.unpackBoolean());
            else
                unpacker.skipValue();
        }
        return result;
    }

    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        // Superclass fields are collected too, and the sort below mixes them in by index.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PackIndex.class)) {
                    // Private fields are read and set as well.
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        // The sort is stable, so fields with equal indexes keep the order they were collected in,
        // subclass before superclass.
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                return a.getAnnotation(PackIndex.class).index() - b.getAnnotation(PackIndex.class).index();
            }
        });
        return fields;
    }
}
