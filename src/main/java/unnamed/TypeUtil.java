/*
 * Reflection helpers. getRawClass reduces a generic Type to its Class, and isPrimitiveOrWrapper
 * reports whether a class counts as a simple value.
 */
package unnamed;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypeUtil {
    public static Class getRawClass(Type type) {
        // Parameterized types are unwrapped, for example List<String> to List.class; a wildcard,
        // type variable or generic array type logs and returns null.
        while (!(type instanceof Class<?>)) {
            if (type instanceof ParameterizedType) {
                type = ((ParameterizedType) type).getRawType();
            } else {
                AppLog.warn("TODO");
                return null;
            }
        }
        return (Class<?>) type;
    }

    /**
     * True for every primitive including void, for String, for the eight wrapper classes and for
     * Void; false for any other class.
     */
    public static boolean isPrimitiveOrWrapper(Class clazz) {
        if (clazz.isPrimitive()) {
            return true;
        } else if (clazz.equals(String.class)) {
            return true;
        } else if (clazz.equals(Integer.class)) {
            return true;
        } else if (clazz.equals(Long.class)) {
            return true;
        } else if (clazz.equals(Double.class)) {
            return true;
        } else if (clazz.equals(Float.class)) {
            return true;
        } else if (clazz.equals(Boolean.class)) {
            return true;
        } else if (clazz.equals(Short.class)) {
            return true;
        } else if (clazz.equals(Character.class)) {
            return true;
        } else if (clazz.equals(Byte.class)) {
            return true;
        } else if (clazz.equals(Void.class)) {
            return true;
        } else {
            return false;
        }
    }
}
