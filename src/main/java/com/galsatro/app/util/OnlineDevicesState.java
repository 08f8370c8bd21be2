/*
 * Holds the latest device snapshot and per-device kick progress for one owner/peer key pair.
 * Refreshes and kicks share one version counter. beginRefresh and beginKick each return a new
 * version, and applySnapshot, setFailure, onKickResult and failAuth act only for the newest one,
 * so starting one kind of request drops the other's late result. A kick needs selectDevice first,
 * then beginKick with the same device. onKickResult records the outcome, and the next snapshot
 * prunes finished entries.
 */
package com.galsatro.app.util;

import com.galsatro.app.data.OnlineDevicesSnapshot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache for the online-device list and its kick requests.
 */
public final class OnlineDevicesState {
    public enum Failure { NONE, NETWORK, DATA, AUTH }
    public enum Notice { NONE, SENDING, ACCEPTED, PENDING, UNKNOWN, REFRESHED }
    public enum Kick { SENDING, ACCEPTED, PENDING, UNKNOWN }

    /**
     * selectedDevice is set by selectDevice and cleared by beginKick, clearSelection, cancelKick
     * and reset. kickTarget is non-empty only while a kick request is in flight.
     */
    public String ownerKey = "", peerKey = "", selectedDevice = "", kickTarget = "";
    public long version;
    public OnlineDevicesSnapshot snapshot;
    public long snapshotTime;
    public boolean refreshing;
    /**
     * Entries persist across results until a snapshot drops the device or the entry is UNKNOWN.
     */
    public final Map<String, Kick> kickStates = new HashMap<>();
    public Failure failure = Failure.NONE;
    public Notice notice = Notice.NONE;

    public void applySnapshot(long requestVersion, OnlineDevicesSnapshot value, long time) {
        if (!isCurrentVersion(requestVersion)) return;
        snapshot = value; snapshotTime = time; refreshing = false; failure = Failure.NONE;
        boolean removedTerminal = false;
        for (Iterator<Map.Entry<String, Kick>> iterator =
                     kickStates.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Kick> entry = iterator.next();
            // Removes entries whose device left the list or whose outcome is UNKNOWN. ACCEPTED and
            // PENDING entries for listed devices stay.
            if (value.find(entry.getKey()) == null || entry.getValue() == Kick.UNKNOWN) {
                iterator.remove();
                removedTerminal = true;
            }
        }
        // The notice changes only when something was removed. Example: a ACCEPTED but gone, b
        // PENDING and still listed: a is removed, b stays, notice becomes PENDING.
        if (removedTerminal) {
            notice = kickStates.isEmpty() ? Notice.REFRESHED
                    : kickStates.containsValue(Kick.PENDING) ? Notice.PENDING : Notice.ACCEPTED;
        }
    }

    /**
     * Kicking is allowed only with a fresh, error-free snapshot listing the device, no refresh,
     * kick or selection in progress, and no existing entry for that device.
     */
    public boolean canKick(String peerDevice) {
        return isKeySet() && snapshot != null && snapshot.find(peerDevice) != null
                && failure == Failure.NONE && !refreshing && !hasKickPending() && !hasSelectedDevice()
                && !kickStates.containsKey(peerDevice);
    }

    /** Starts a kick for the currently selected device. */
    public long beginKick(String device) {
        // Returns -1 unless the device is the selected one, is non-empty, no kick is in flight and
        // the device is not already tracked.
        if (!selectedDevice.equals(device) || device.isEmpty() || hasKickPending() || kickStates.containsKey(device)) return -1;
        selectedDevice = "";
        kickTarget = device;
        kickStates.put(device, Kick.SENDING);
        notice = Notice.SENDING;
        return ++version;
    }

    public void setFailure(long requestVersion, Failure value) {
        if (!isCurrentVersion(requestVersion)) return;
        // reset bumps version and clears everything before the AUTH failure is recorded.
        if (value == Failure.AUTH) reset();
        refreshing = false; failure = value;
    }

    public void onKickResult(long requestVersion, String result) {
        if (!isCurrentVersion(requestVersion) || kickTarget.isEmpty()) return;
        // Any result other than "accepted" or "pending", including null, counts as UNKNOWN.
        final Kick state = "accepted".equals(result) ? Kick.ACCEPTED :
                "pending".equals(result) ? Kick.PENDING : Kick.UNKNOWN;
        kickStates.put(kickTarget, state);
        kickTarget = "";
        notice = state == Kick.ACCEPTED ? Notice.ACCEPTED
                : state == Kick.PENDING ? Notice.PENDING : Notice.UNKNOWN;
    }

    public OnlineDevicesSnapshot getSnapshot() { return snapshot; }
    public long getSnapshotTime() { return snapshotTime; }
    public boolean hasSelectedDevice() { return !selectedDevice.isEmpty(); }
    public boolean isCurrentVersion(long value) { return value >= 0 && version == value; }
    public boolean isKeySet() { return !ownerKey.isEmpty() && !peerKey.isEmpty(); }
    public boolean isRefreshing() { return refreshing; }
    public boolean hasKickPending() { return !kickTarget.isEmpty(); }
    public Kick getKickState(String peerDevice) { return kickStates.get(peerDevice); }
    public Failure getFailure() { return failure; }
    public Notice getNotice() { return notice; }

    /** Starts a refresh when no device is selected or being kicked. */
    public long beginRefresh() {
        // Returns -1 when keys are incomplete or while a kick is selected or in flight.
        if (!isKeySet() || hasKickPending() || hasSelectedDevice()) return -1;
        refreshing = true; failure = Failure.NONE;
        return ++version;
    }

    public boolean selectDevice(String value) {
        if (!canKick(value)) return false;
        selectedDevice = value;
        return true;
    }
    public void clearSelection() { selectedDevice = ""; }

    public void cancelKick() {
        // An in-flight kick is marked UNKNOWN so the next snapshot removes it, and the version
        // bump drops its outstanding response.
        if (hasKickPending()) { kickStates.put(kickTarget, Kick.UNKNOWN); notice = Notice.UNKNOWN; }
        selectedDevice = ""; kickTarget = ""; refreshing = false; version++;
    }

    public void setKeys(String owner, String peer) {
        if (matchesKeys(owner, peer)) return;
        ownerKey = emptyIfNull(owner); peerKey = emptyIfNull(peer); reset();
    }

    public boolean matchesKeys(String owner, String peer) {
        return ownerKey.equals(emptyIfNull(owner)) && peerKey.equals(emptyIfNull(peer));
    }

    public final void reset() {
        // The version bump makes every outstanding request token stale.
        version++; snapshot = null; refreshing = false; snapshotTime = 0;
        kickTarget = selectedDevice = ""; kickStates.clear(); failure = Failure.NONE;
        notice = Notice.NONE;
    }

    public void failAuth(long requestVersion) {
        if (!isCurrentVersion(requestVersion)) return;
        // reset sets failure to NONE, so AUTH must be assigned after it.
        reset(); failure = Failure.AUTH;
    }

    public static String emptyIfNull(String value) { return value == null ? "" : value; }
}
