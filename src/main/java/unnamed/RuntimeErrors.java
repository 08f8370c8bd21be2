/*
 * Throws a RuntimeException that keeps the given cause and whose message joins prefix, middle and
 * suffix.
 */
package unnamed;

/**
 * 拼接消息并抛出 RuntimeException。
 */
public final class RuntimeErrors {

    public static void throwRuntime(String prefix, Object middle, Object suffix, Throwable cause) {
        throw new RuntimeException(new StringBuilder(prefix).append(middle).append(suffix).toString(), cause);
    }
}
