/*
 * checkRange returns 0 for values 0 through 10 inclusive and -1 otherwise, so 10 gives 0 and 11
 * gives -1.
 */
package unnamed;

public abstract class RangeChecks {
    public static int checkRange(int value) {
        if (value < 0 || value > 10) {
            return -1;
        }
        return 0;
    }
}
