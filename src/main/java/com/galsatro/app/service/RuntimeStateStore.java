/*
 * Persists the service's runtime status as one JSON object in the app's files directory:
 * connection state, server, authentication data, notices, traffic and failure counters, and recent
 * log lines. Each read and write holds both the in-process stateLock monitor and an exclusive lock
 * on a sibling .lock file, and the JSON itself goes through AtomicFile. RuntimeState is a snapshot
 * with final fields. Updates build a new snapshot, for example through withMessage or
 * resetCounters, and write it whole. Failures never propagate: reads fall back to defaultState()
 * and failed writes are dropped. A separate service lock file is handled through lockManager by
 * tryLock, acquireLock and releaseLock.
 */
package com.galsatro.app.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.FileLockHolder;

public abstract class RuntimeStateStore {

    /**
     * Needed besides the file lock, because a FileLock only excludes other processes. A second
     * thread in this process locking the same channel region would get
     * OverlappingFileLockException instead of waiting.
     */
    public static final Object stateLock = new Object();
    /**
     * One holder shared by every caller in the process; releaseLock() closes it.
     */
    public static final FileLockHolder lockManager = new FileLockHolder();

    /**
     * Every field is final, and the constructor stores its own trimmed copy of the log list.
     */
    public static final class RuntimeState {
        public final HotspotConnectVpnService.ConnectionState state;
        public final String message;
        public final String server;
        public final int port;
        public final String authenticatedUsername;
        public final boolean authTrafficLimited;
        /**
         * -1 in defaultState(), after withMessage() and when the key is missing from the file.
         */
        public final long authRemainingBytes;
        public final long authExpireAtMillis;
        public final long redemptionNoticeId;
        public final String redemptionNoticeMessage;
        public final boolean redemptionNoticeSuccess;
        public final long backupNoticeId;
        public final String backupNoticeRequestId;
        public final String backupNoticeMessage;
        public final long txBytes;
        public final long rxBytes;
        /**
         * The six failure counters, together with txBytes and rxBytes, are zeroed by
         * resetCounters() and carried over by withMessage().
         */
        public final long virtualDnsTimeoutCount;
        public final long dnsUpstreamFailureCount;
        public final long udpAssociateFailureCount;
        public final long tcpSocksFailureCount;
        public final long targetConnectionRefusedCount;
        public final long ignoredControlPacketCount;
        /**
         * Wall-clock milliseconds. Set to the current time by resetCounters() and withMessage(),
         * and 0 in defaultState().
         */
        public final long updatedAtMs;
        public final ArrayList<String> logs;

        public RuntimeState(
                HotspotConnectVpnService.ConnectionState state,
                String message,
                String server,
                int port,
                String authenticatedUsername,
                boolean authTrafficLimited,
                long authRemainingBytes,
                long authExpireAtMillis,
                long redemptionNoticeId,
                String redemptionNoticeMessage,
                boolean redemptionNoticeSuccess,
                long backupNoticeId,
                String backupNoticeRequestId,
                String backupNoticeMessage,
                long txBytes,
                long rxBytes,
                long virtualDnsTimeoutCount,
                long dnsUpstreamFailureCount,
                long udpAssociateFailureCount,
                long tcpSocksFailureCount,
                long targetConnectionRefusedCount,
                long ignoredControlPacketCount,
                long updatedAtMs,
                List<String> logs
        ) {
            this.state = state;
            this.message = message;
            this.server = server;
            this.port = port;
            this.authenticatedUsername = authenticatedUsername;
            this.authTrafficLimited = authTrafficLimited;
            this.authRemainingBytes = authRemainingBytes;
            this.authExpireAtMillis = authExpireAtMillis;
            this.redemptionNoticeId = redemptionNoticeId;
            this.redemptionNoticeMessage = redemptionNoticeMessage;
            this.redemptionNoticeSuccess = redemptionNoticeSuccess;
            this.backupNoticeId = backupNoticeId;
            this.backupNoticeRequestId = backupNoticeRequestId;
            this.backupNoticeMessage = backupNoticeMessage;
            this.txBytes = txBytes;
            this.rxBytes = rxBytes;
            this.virtualDnsTimeoutCount = virtualDnsTimeoutCount;
            this.dnsUpstreamFailureCount = dnsUpstreamFailureCount;
            this.udpAssociateFailureCount = udpAssociateFailureCount;
            this.tcpSocksFailureCount = tcpSocksFailureCount;
            this.targetConnectionRefusedCount = targetConnectionRefusedCount;
            this.ignoredControlPacketCount = ignoredControlPacketCount;
            this.updatedAtMs = updatedAtMs;
            // logs must not be null, since limitLogs calls isEmpty() on it.
            this.logs = limitLogs(logs);
        }
    }

    /**
     * Takes the monitor first and then the file lock, which blocks while another process holds it.
     * Failing to open or lock the file yields defaultState(), and readStateFile never throws.
     */
    public static RuntimeState readState(Context context) {
        synchronized (stateLock) {
            try (RandomAccessFile lockFile = openLockFile(context);
                 FileLock ignored = lockFile.getChannel().lock()) {
                return readStateFile(context);
            } catch (IOException e) {
                return defaultState();
            }
        }
    }

    /**
     * Example: 100 entries give start 20, keeping indices 20 to 99. With 30 entries all 30 are
     * kept.
     */
    public static ArrayList<String> limitLogs(List<String> logs) {
        ArrayList<String> result = new ArrayList<>();
        if (logs.isEmpty()) {
            return result;
        }
        // Keep only the newest 80 log lines.
        int start = Math.max(0, logs.size() - 80);
        for (int i = start; i < logs.size(); i++) {
            result.add(logs.get(i));
        }
        return result;
    }

    /**
     * The returned snapshot is the new one even if the write was dropped. Through withMessage it
     * is always DISCONNECTED, with the server and authentication fields cleared.
     */
    public static RuntimeState updateMessage(Context context, RuntimeState current, String message) {
        RuntimeState next = withMessage(current, message);
        writeState(context, next);
        return next;
    }

    /**
     * If the lock file cannot be opened or locked, the write is skipped without notice. Errors
     * inside writeStateFile are also swallowed there.
     */
    public static void writeState(Context context, RuntimeState nextState) {
        synchronized (stateLock) {
            try (RandomAccessFile lockFile = openLockFile(context);
                 FileLock ignored = lockFile.getChannel().lock()) {
                writeStateFile(context, nextState);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Keeps the connection, authentication and notice fields, zeroes the eight traffic and failure
     * counters, empties the logs and stamps the current time. The read and the write each take the
     * locks on their own.
     */
    public static void resetCounters(Context context) {
        RuntimeState current = readState(context);
        RuntimeState nextState = new RuntimeState(
                current.state,
                current.message,
                current.server,
                current.port,
                current.authenticatedUsername,
                current.authTrafficLimited,
                current.authRemainingBytes,
                current.authExpireAtMillis,
                current.redemptionNoticeId,
                current.redemptionNoticeMessage,
                current.redemptionNoticeSuccess,
                current.backupNoticeId,
                current.backupNoticeRequestId,
                current.backupNoticeMessage,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                System.currentTimeMillis(),
                new ArrayList<>()
        );
        writeState(context, nextState);
    }

    /**
     * The fallback for a missing, empty or unreadable file. It is DISCONNECTED, with empty
     * strings, zero counters, authRemainingBytes of -1 and an empty log list.
     */
    public static RuntimeState defaultState() {
        return new RuntimeState(
                HotspotConnectVpnService.ConnectionState.DISCONNECTED,
                "",
                "",
                0,
                "",
                false,
                -1L,
                0L,
                0L,
                "",
                false,
                0L,
                "",
                "",
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                new ArrayList<>()
        );
    }

    /**
     * A separate file is locked because AtomicFile replaces the JSON file on each write. Mode "rw"
     * creates the lock file when it is missing.
     */
    public static RandomAccessFile openLockFile(Context context) throws FileNotFoundException {
        File lockFile = new File(context.getFilesDir(), "hotspot_connect_runtime.json.lock");
        return new RandomAccessFile(lockFile, "rw");
    }

    public static RuntimeState readStateFile(Context context) {
        AtomicFile atomicFile = new AtomicFile(
                new File(context.getFilesDir(), "hotspot_connect_runtime.json")
        );
        // The .bak file is checked too because AtomicFile.openRead can recover from that backup
        // when the base file is absent.
        if (!atomicFile.getBaseFile().exists()
                && !new File(context.getFilesDir(), "hotspot_connect_runtime.json.bak").exists()) {
            return defaultState();
        }
        try {
            try (FileInputStream inputStream = atomicFile.openRead();
                 ByteArrayOutputStream bufferStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    bufferStream.write(buffer, 0, read);
                }
                String data = bufferStream.toString(StandardCharsets.UTF_8.name());
                // An empty file counts as no state rather than a JSON error.
                if (TextUtils.isEmpty(data)) {
                    return defaultState();
                }

                JSONObject snapshot = new JSONObject(data);
                JSONArray logsArray = snapshot.optJSONArray("logs");
                ArrayList<String> logs = new ArrayList<>();
                if (logsArray != null) {
                    for (int index = 0; index < logsArray.length(); index++) {
                        String value = logsArray.optString(index);
                        // optString turns non-string entries into text, and empty entries are
                        // dropped.
                        if (!TextUtils.isEmpty(value)) {
                            logs.add(value);
                        }
                    }
                }

                // Unknown or missing state names map to DISCONNECTED, so an unexpected value does
                // not cause the whole file to be discarded.
                HotspotConnectVpnService.ConnectionState state = parseState(snapshot.optString("state"));
                return new RuntimeState(
                        state,
                        snapshot.optString("message", ""),
                        snapshot.optString("server", ""),
                        snapshot.optInt("port", 0),
                        snapshot.optString("authenticatedUsername", ""),
                        snapshot.optBoolean("authTrafficLimited", false),
                        snapshot.optLong("authRemainingBytes", -1L),
                        snapshot.optLong("authExpireAtMillis", 0L),
                        snapshot.optLong("redemptionNoticeId", 0L),
                        snapshot.optString("redemptionNoticeMessage", ""),
                        snapshot.optBoolean("redemptionNoticeSuccess", false),
                        snapshot.optLong("backupNoticeId", 0L),
                        snapshot.optString("backupNoticeRequestId", ""),
                        snapshot.optString("backupNoticeMessage", ""),
                        snapshot.optLong("txBytes", 0L),
                        snapshot.optLong("rxBytes", 0L),
                        snapshot.optLong("virtualDnsTimeoutCount", 0L),
                        snapshot.optLong("dnsUpstreamFailureCount", 0L),
                        snapshot.optLong("udpAssociateFailureCount", 0L),
                        snapshot.optLong("tcpSocksFailureCount", 0L),
                        snapshot.optLong("targetConnectionRefusedCount", 0L),
                        snapshot.has("ignoredControlPacketCount")
                                ? snapshot.optLong("ignoredControlPacketCount", 0L)
                                : snapshot.optLong("ignoredIpv6PacketCount", 0L),
                        snapshot.optLong("updatedAtMs", 0L),
                        logs
                );
            }
        } catch (Throwable ignored) {
            // Any failure, including malformed JSON or a read error, discards the file's content
            // in favor of defaults.
            return defaultState();
        }
    }

    /**
     * The whole JSON object is built before startWrite, so an error while building it leaves the
     * existing file untouched.
     */
    public static void writeStateFile(Context context, RuntimeState state) {
        AtomicFile atomicFile = new AtomicFile(
                new File(context.getFilesDir(), "hotspot_connect_runtime.json")
        );
        FileOutputStream outputStream = null;
        try {
            JSONObject snapshot = new JSONObject();
            // Written with name() so that parseState's valueOf can read it back. A null state
            // throws here and the write is dropped.
            snapshot.put("state", state.state.name());
            snapshot.put("message", state.message);
            snapshot.put("server", state.server);
            snapshot.put("port", state.port);
            snapshot.put("authenticatedUsername", state.authenticatedUsername);
            snapshot.put("authTrafficLimited", state.authTrafficLimited);
            snapshot.put("authRemainingBytes", state.authRemainingBytes);
            snapshot.put("authExpireAtMillis", state.authExpireAtMillis);
            snapshot.put("redemptionNoticeId", state.redemptionNoticeId);
            snapshot.put("redemptionNoticeMessage", state.redemptionNoticeMessage);
            snapshot.put("redemptionNoticeSuccess", state.redemptionNoticeSuccess);
            snapshot.put("backupNoticeId", state.backupNoticeId);
            snapshot.put("backupNoticeRequestId", state.backupNoticeRequestId);
            snapshot.put("backupNoticeMessage", state.backupNoticeMessage);
            snapshot.put("txBytes", state.txBytes);
            snapshot.put("rxBytes", state.rxBytes);
            snapshot.put("virtualDnsTimeoutCount", state.virtualDnsTimeoutCount);
            snapshot.put("dnsUpstreamFailureCount", state.dnsUpstreamFailureCount);
            snapshot.put("udpAssociateFailureCount", state.udpAssociateFailureCount);
            snapshot.put("tcpSocksFailureCount", state.tcpSocksFailureCount);
            snapshot.put("targetConnectionRefusedCount", state.targetConnectionRefusedCount);
            snapshot.put("ignoredControlPacketCount", state.ignoredControlPacketCount);
            snapshot.put("updatedAtMs", state.updatedAtMs);

            JSONArray logsArray = new JSONArray();
            for (String log : state.logs) {
                logsArray.put(log);
            }
            snapshot.put("logs", logsArray);

            outputStream = atomicFile.startWrite();
            outputStream.write(snapshot.toString().getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            // Commits the new content. Until this call, readers still get the previous file.
            atomicFile.finishWrite(outputStream);
        } catch (Throwable ignored) {
            if (outputStream != null) {
                // Discards the partial output, and the previously committed file stays in place.
                atomicFile.failWrite(outputStream);
            }
        }
    }

    public static HotspotConnectVpnService.ConnectionState parseState(String raw) {
        try {
            // valueOf throws for unknown names and for null, including the empty string that
            // optString returns for a missing key. Each of these cases yields DISCONNECTED.
            return HotspotConnectVpnService.ConnectionState.valueOf(raw);
        } catch (Throwable ignored) {
            return HotspotConnectVpnService.ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Builds a disconnected snapshot: the connection and authentication fields get the same values
     * as defaultState(). Notices, counters and logs are carried over, and the timestamp is set to
     * the current time.
     */
    public static RuntimeState withMessage(RuntimeState current, String message) {
        return new RuntimeState(
                HotspotConnectVpnService.ConnectionState.DISCONNECTED,
                message,
                "",
                0,
                "",
                false,
                -1L,
                0L,
                current.redemptionNoticeId,
                current.redemptionNoticeMessage,
                current.redemptionNoticeSuccess,
                current.backupNoticeId,
                current.backupNoticeRequestId,
                current.backupNoticeMessage,
                current.txBytes,
                current.rxBytes,
                current.virtualDnsTimeoutCount,
                current.dnsUpstreamFailureCount,
                current.udpAssociateFailureCount,
                current.tcpSocksFailureCount,
                current.targetConnectionRefusedCount,
                current.ignoredControlPacketCount,
                System.currentTimeMillis(),
                current.logs
        );
    }

    /**
     * Returns what lockManager.isLocked reports for the service lock file, and false when that
     * call throws IOException.
     */
    public static boolean tryLock(Context context) {
        try {
            File lockFile = new File(context.getFilesDir(), "hotspot_connect_service.lock");
            return lockManager.isLocked(lockFile);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An IOException is ignored, so callers get no signal that the lock was not taken.
     */
    public static void acquireLock(Context context) {
        try {
            File lockFile = new File(context.getFilesDir(), "hotspot_connect_service.lock");
            lockManager.acquireLock(lockFile);
        } catch (IOException ignored) {
        }
    }

    /**
     * Closes the process-wide holder, and close errors are ignored.
     */
    public static void releaseLock() {
        try {
            lockManager.close();
        } catch (IOException ignored) {
        }
    }
}
