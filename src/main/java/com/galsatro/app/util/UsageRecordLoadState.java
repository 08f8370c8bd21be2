/*
 * Holds one usage record for an owner/peer key pair. beginLoad issues a version token that
 * applyRecord and failLoad must present, so results of a load superseded by another beginLoad,
 * invalidate or a key change are dropped.
 */
package com.galsatro.app.util;

import com.galsatro.app.data.UsageRecordData;

/**
 * Version-checked cache for a single usage record.
 */
public final class UsageRecordLoadState {
    public enum Failure { NONE, NETWORK, DATA, AUTH }

    public String ownerKey = "", peerKey = "";
    public long version;
    public boolean loading;
    public Failure failure = Failure.NONE;
    public UsageRecordData record;

    public void applyRecord(long requestVersion, UsageRecordData data) {
        if (!isCurrentVersion(requestVersion)) return;
        record = data; loading = false; failure = Failure.NONE;
    }

    public long beginLoad() {
        // There is no guard: a new load may start during another load or with keys unset, and the
        // earlier load's result becomes stale.
        loading = true; failure = Failure.NONE; return ++version;
    }

    public void failLoad(long requestVersion, Failure value) {
        if (!isCurrentVersion(requestVersion)) return;
        loading = false; failure = value;
        // Only AUTH discards the record; other failures keep the last one.
        if (value == Failure.AUTH) record = null;
    }

    public UsageRecordData getRecord() { return record; }

    public Failure getFailure() { return failure; }

    public boolean isKeySet() { return !ownerKey.isEmpty() && !peerKey.isEmpty(); }

    /**
     * Drops the in-flight load but keeps the current record and failure.
     */
    public void invalidate() { version++; loading = false; }

    /**
     * There is no negative check here, because beginLoad never returns -1.
     */
    public boolean isCurrentVersion(long value) { return value == version; }

    public boolean isLoading() { return loading; }

    public boolean matchesKeys(String owner, String peer) {
        return ownerKey.equals(emptyIfNull(owner)) && peerKey.equals(emptyIfNull(peer));
    }

    public void setKeys(String owner, String peer) {
        if (matchesKeys(owner, peer)) return;
        ownerKey = emptyIfNull(owner); peerKey = emptyIfNull(peer);
        // A key change clears the record and bumps the version, so a load made under the old keys
        // is ignored.
        version++; record = null; loading = false; failure = Failure.NONE;
    }

    public static String emptyIfNull(String value) { return value == null ? "" : value; }
}
