/*
 * Tracks nested trace sections up to five deep, forwards each begin and end to TraceCompat, and
 * returns the elapsed milliseconds from endSection. Begins past the fifth are only counted in
 * extraDepth; the matching ends use up that count first and return 0, so calls must be strictly
 * nested.
 */
package unnamed;

import androidx.core.os.TraceCompat;

import com.airbnb.lottie.utils.Logger;

public class TraceSections {
    public final String[] names = new String[MAX_DEPTH];
    public final long[] startTimes = new long[MAX_DEPTH];
    private static final int MAX_DEPTH = 5;
    public int depth = 0;
    public int extraDepth = 0;

    public void beginSection(String section) {
        if (depth == MAX_DEPTH) {
            extraDepth++;
            return;
        }
        names[depth] = section;
        startTimes[depth] = System.nanoTime();
        TraceCompat.beginSection(section);
        depth++;
    }

    public float endSection(String section) {
        if (extraDepth > 0) {
            extraDepth--;
            return 0f;
        }
        depth--;
        // An end with no open section is logged and ignored, and depth is restored to 0.
        if (depth == -1) {
            depth = 0;
            Logger.warning("Can't end trace section. There are none.");
            return 0;
        }
        // Ending any section other than the innermost open one throws, e.g. begin A, begin B, then
        // end A.
        if (!section.equals(names[depth])) {
            throw new IllegalStateException("Unbalanced trace call " + section +
                    ". Expected " + names[depth] + ".");
        }
        TraceCompat.endSection();
        // Divides the nanoTime difference by one million, so 2,500,000 ns gives 2.5 ms.
        return (System.nanoTime() - startTimes[depth]) / 1000000f;
    }
}
