/*
 * Converts enum constants to and from their declared names. fromName relies on Enum.valueOf, which
 * throws IllegalArgumentException for a name the target enum lacks, and supportsType accepts any
 * enum class.
 */
package unnamed;

import java.lang.reflect.Type;

public final class EnumConverter implements ValueSerializer, ValueDeserializer {

    @Override
    @SuppressWarnings("unchecked")
    public final Object toName(Object obj) {
        return ((Enum) obj).name();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object fromName(Object obj, Type type) {
        return Enum.valueOf((Class) type, obj.toString());
    }

    @Override
    public final boolean supportsType(Class cls) {
        return Enum.class.isAssignableFrom(cls);
    }
}
