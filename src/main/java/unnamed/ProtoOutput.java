/*
 * Writes a value as MessagePack through one packer, recursing into lists and Packable objects.
 * Null, strings, numbers, booleans, lists and Packable objects each have their own branch; any
 * other type raises IOException. A Packable object becomes an array of its PackIndex fields in the
 * order ProtoSerializer.fields gives. Bytes may stay buffered in the packer until flush is called.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.msgpack.core.MessagePacker;

/**
 * Writes objects in the packed form of ProtoSerializer.
 */
public class ProtoOutput {

    private final MessagePacker packer;

    ProtoOutput(MessagePacker packer) {
        this.packer = packer;
    }

    public void write(Object value) throws IOException {
        if (value == null) {
            packer.packNil();
        } else if (value instanceof String) {
            packer.packString((String) value);
        } else if (value instanceof Number) {
            // Every Number is packed as a long, so a double 2.5 is written as 2.
            packer.packLong(((Number) value).longValue());
        } else if (value instanceof Boolean) {
            packer.packBoolean((Boolean) value);
        } else if (value instanceof List) {
            List list = (List) value;
            packer.packArrayHeader(list.size());
            for (Object element : list)
                write(element);
        } else if (value.getClass().isAnnotationPresent(Packable.class)) {
            // The header counts only annotated fields, so index values 1, 4 and 9 give an array of
            // three with no gaps.
            List<Field> fields = ProtoSerializer.fields(value.getClass());
            packer.packArrayHeader(fields.size());
            try {
                for (Field field : fields)
                    write(field.get(value));
            } catch (IllegalAccessException e) {
                throw new IOException(e);
            }
        } else {
            throw new IOException("Not packable: " + value.getClass());
        }
    }

    public void flush() throws IOException {
        packer.flush();
    }
}
