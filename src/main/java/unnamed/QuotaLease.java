/*
 * Tracks one hotspot quota lease across asynchronous acquire, renew and release calls, plus static
 * checks that a session matches the expected mode and node. Each beginAcquire or beginRelease
 * bumps a generation number and returns it; the matching complete, cancel, renew or end call must
 * pass that number back and gets false once a newer operation has started, so late responses from
 * an abandoned request cannot overwrite state. All instance methods synchronize on the object.
 */
package unnamed;

import com.galsatro.app.data.HotspotQuotaSessionData;

public final class QuotaLease {
    /**
     * Requires a non-null session in the given mode with non-empty session id and lease token;
     * only NODE_BYTES also requires nodeId to equal the session's node id.
     */
    public static boolean isValidSession(HotspotQuotaSessionData session, String mode, String nodeId) {
        return session != null
                && mode != null
                && mode.equals(session.getMode())
                && session.getSession_id() != null
                && session.getLease_token() != null
                && !session.getSession_id().isEmpty()
                && !session.getLease_token().isEmpty()
                && (!"NODE_BYTES".equals(mode)
                || (nodeId != null && nodeId.equals(session.getNode_id())));
    }

    public static boolean isValidSessionForMode(HotspotQuotaSessionData session, boolean nodeMode, String expectedNodeId) {
        // The extra clause rejects an empty expected node id, which the equality check alone
        // accepts when the session's node id is also empty.
        return isValidSession(session, nodeMode ? "NODE_BYTES" : "DIRECT_TIME", expectedNodeId)
                && (!nodeMode || (expectedNodeId != null && !expectedNodeId.isEmpty()));
    }

    public static boolean isValidSessionWithFallback(HotspotQuotaSessionData session, boolean preferredNodeMode,
                                                     String fallbackNodeId, boolean allowNodeFallback) {
        // When the caller prefers time mode but allows fallback, a NODE_BYTES session carrying its
        // own node id is checked against that same id, so the node test always passes for it.
        if (!preferredNodeMode
                && allowNodeFallback
                && session != null
                && "NODE_BYTES".equals(session.getMode())
                && session.getNode_id() != null
                && !session.getNode_id().isEmpty()) {
            return isValidSession(session, "NODE_BYTES", session.getNode_id());
        }
        return isValidSessionForMode(session, preferredNodeMode, fallbackNodeId);
    }

    public HotspotQuotaSessionData activeSession;
    public HotspotQuotaSessionData retiredSession;
    public long clientSeq;
    public long generation;
    public boolean leasing;
    public boolean releasing;

    public synchronized boolean matchesActiveSession(long expectedGeneration, String sessionId) {
        return generation == expectedGeneration
                && !leasing
                && !releasing
                && activeSession != null
                && sessionId != null
                && sessionId.equals(activeSession.getSession_id());
    }

    public synchronized HotspotQuotaSessionData getActiveSession() {
        return activeSession;
    }

    public synchronized long beginRelease() {
        // Returns -1 with no state change when a release is already running or there is neither an
        // active session nor a pending acquire.
        if (releasing || (activeSession == null && !leasing)) {
            return -1;
        }
        if (activeSession != null) {
            // The active session is kept as retired so endRelease can copy its lease token.
            retiredSession = activeSession;
        }
        activeSession = null;
        // Clearing leasing and bumping the generation cancels a pending acquire, whose
        // completeAcquire then fails the generation check; e.g. beginAcquire returns 1,
        // beginRelease returns 2, completeAcquire(1, s) returns false.
        leasing = false;
        releasing = true;
        return ++generation;
    }

    public synchronized long beginAcquire() {
        if (leasing || releasing) {
            throw new IllegalStateException("Lease operation in progress");
        }
        leasing = true;
        return ++generation;
    }

    public synchronized boolean endRelease(long expectedGeneration, HotspotQuotaSessionData finalSession) {
        if (generation != expectedGeneration || !releasing) {
            return false;
        }
        if (finalSession != null) {
            // The final session gets the retired session's lease token, or null if none was
            // retired, and stays retired only while its state is CLOSING; a null finalSession
            // leaves retiredSession as it was.
            finalSession.setLease_token(retiredSession == null ? null : retiredSession.getLease_token());
            retiredSession = "CLOSING".equals(finalSession.getState()) ? finalSession : null;
        }
        releasing = false;
        return true;
    }

    public synchronized boolean renewLease(long expectedGeneration, HotspotQuotaSessionData renewedSession) {
        if (renewedSession == null
                || !matchesActiveSession(expectedGeneration, renewedSession.getSession_id())) {
            return false;
        }
        // The renewed session's own lease token is replaced by the current one before it becomes
        // active.
        renewedSession.setLease_token(activeSession.getLease_token());
        activeSession = renewedSession;
        return true;
    }

    public synchronized boolean completeAcquire(long expectedGeneration, HotspotQuotaSessionData session) {
        if (generation != expectedGeneration || !leasing) {
            return false;
        }
        leasing = false;
        activeSession = session;
        retiredSession = null;
        try {
            // A null session or a missing or non-numeric client_seq throws inside the try and
            // resets the counter to 0.
            clientSeq = Long.parseLong(session.getClient_seq());
        } catch (RuntimeException e) {
            clientSeq = 0L;
        }
        return true;
    }

    public synchronized boolean cancelAcquire(long expectedGeneration) {
        if (generation != expectedGeneration || !leasing) {
            return false;
        }
        leasing = false;
        return true;
    }

    public synchronized boolean isReleasing() {
        return releasing;
    }

    public synchronized boolean isAcquiring() {
        return leasing;
    }

    public synchronized long nextClientSeq() {
        // Pre-increments: after clientSeq 5 it returns 6.
        return ++clientSeq;
    }

    public synchronized HotspotQuotaSessionData getRetiredSessionForNode(String nodeMode, String expectedNodeId) {
        // Returns the retired session only for NODE_BYTES mode and only when it passes
        // isValidSession for the expected node.
        return "NODE_BYTES".equals(nodeMode) && isValidSession(retiredSession, nodeMode, expectedNodeId)
                ? retiredSession
                : null;
    }

    public synchronized long getGeneration() {
        return generation;
    }
}
