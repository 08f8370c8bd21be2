package unnamed;

public abstract class NoOps {
    /**
     * Intentionally empty; every call returns immediately with no effect.
     */
    public static void noOp() {
    }
}
