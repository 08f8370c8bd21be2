package unnamed;

import com.galsatro.app.data.HotspotQuotaSessionData;
import com.galsatro.app.data.HotspotQuotaSummaryData;

/**
 * Whether a hotspot quota session's own figures stand in for the summary's: the session is live, that
 * is not closing, closed or expired (the states HotspotQuotaManager treats as ended).
 */
public abstract class QuotaStateMatcher {
    public static boolean matches(HotspotQuotaSummaryData summary, HotspotQuotaSessionData session) {
        if (session == null) {
            return false;
        }
        String state = session.getState();
        return !"CLOSED".equals(state) && !"EXPIRED".equals(state) && !"CLOSING".equals(state);
    }
}
