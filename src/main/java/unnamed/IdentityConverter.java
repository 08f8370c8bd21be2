/*
 * Serves as both converter and normalizer for primitive and wrapper classes, returning each value
 * unchanged and ignoring the target type.
 */
package unnamed;

import java.lang.reflect.Type;

/**
 * Passes supported values through unchanged.
 */
public final class IdentityConverter implements TypeConverter, ValueNormalizer {

    @Override
    public boolean isSupported(Class clazz) {
        return TypeUtil.isPrimitiveOrWrapper(clazz);
    }

    @Override
    public Object convertValue(Object value, Type toType) {
        return value;
    }

    @Override
    public Object normalize(Object value) {
        return value;
    }
}
