package unnamed;

/** Rejects a value that failed a check; callers catch the IllegalArgumentException. */
public abstract class InputChecks {

    public static void fail() {
        throw new IllegalArgumentException();
    }
}
