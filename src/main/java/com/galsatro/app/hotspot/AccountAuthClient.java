/*
 * Talks to a hotspot server over a SOCKS5-style exchange to query an account, change its password,
 * redeem a code or fetch a backup of users and codes. runRequest and receiveBackup each open a
 * socket and then call handshake, authenticate, sendProbeHost and readReply in that order, because
 * each step reads the reply to the step before it. After that they write one newline-terminated
 * JSON request from buildRequest, read until the server closes the stream, and parse the text with
 * parseAccountResult or parseAuthStore. Failures are returned inside the result objects, and
 * describeError turns IOException messages into display text.
 */
package com.galsatro.app.hotspot;

import android.content.Context;
import android.text.TextUtils;

import com.galsatro.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ExceptionUtils;

public abstract class AccountAuthClient {
    /**
     * Account view built by parseAccount. The constructor normalizes the values, so expiry and
     * device counts are never negative and remainingBytes is -1 whenever limited is false.
     */
    public static final class AccountInfo {
        public final String username;
        public final String nickname;
        public final String status;
        public final boolean enabled;
        public final boolean limited;
        public final long remainingBytes;
        public final long expireAtMillis;
        public final boolean expired;
        public final int deviceLimitCount;
        public final int onlineDeviceCount;

        public AccountInfo(
                final String username,
                final String nickname,
                final String status,
                final boolean enabled,
                final boolean limited,
                final long remainingBytes,
                final long expireAtMillis,
                final boolean expired,
                final int deviceLimitCount,
                final int onlineDeviceCount
        ) {
            this.username = username;
            this.nickname = nickname;
            this.status = status;
            this.enabled = enabled;
            this.limited = limited;
            // An unlimited account always stores -1, whatever the server sent, and a limited one
            // is clamped at 0. For example, limited with -1 becomes 0, and unlimited with 500
            // becomes -1.
            this.remainingBytes = limited ? Math.max(0L, remainingBytes) : -1L;
            this.expireAtMillis = Math.max(0L, expireAtMillis);
            this.expired = expired;
            this.deviceLimitCount = Math.max(0, deviceLimitCount);
            this.onlineDeviceCount = Math.max(0, onlineDeviceCount);
        }
    }

    /**
     * Result of the runRequest-based calls. account can be non-null even when success is false,
     * because parseAccountResult parses the account whatever the success flag says. It is null
     * after any connection or parse failure.
     */
    public static final class AccountQueryResult {
        public final boolean success;
        public final String message;
        public final AccountInfo account;

        public AccountQueryResult(final boolean success, final String message, final AccountInfo account) {
            this.success = success;
            this.message = message;
            this.account = account;
        }
    }

    /**
     * Sends the username/password sub-negotiation (sub-version 0x01, then a length byte and the
     * bytes for each field) and reads the two-byte reply. ISO-8859-1 gives one byte per character,
     * so the 255 limit counts characters; for user ab and password xyz the frame is 01 02 61 62 03
     * 78 79 7A. An empty password passes this check, but callers reject it earlier through
     * isComplete.
     */
    public static void authenticate(
            final Context context,
            final OutputStream outputStream,
            final InputStream inputStream,
            final HotspotPreferences.AuthCredentials auth
    ) throws IOException {
        final byte[] username = auth.username.getBytes(StandardCharsets.ISO_8859_1);
        final byte[] password = auth.password.getBytes(StandardCharsets.ISO_8859_1);
        if (username.length <= 0 || username.length > 255 || password.length > 255) {
            ExceptionUtils.throwIoException(context.getString(R.string.connect_hotspot_auth_invalid_credentials));
            return;
        }
        final ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(0x01);
        request.write(username.length);
        request.write(username);
        request.write(password.length);
        request.write(password);
        outputStream.write(request.toByteArray());
        outputStream.flush();

        final byte[] authReply = new byte[2];
        readFully(inputStream, authReply);
        // Only the status byte is compared; authReply[0] is read but not checked. Any non-zero
        // status gives the auth-failed text, which describeError passes through unchanged.
        if (authReply[1] != 0x00) {
            ExceptionUtils.throwIoException(context.getString(R.string.connect_hotspot_probe_auth_failed));
        }
    }

    /**
     * username and password are always included. code, newPassword and requestId are added only
     * when non-empty, so a blank new password sends no newPassword key. receiveBackup puts its
     * text in the requestId slot.
     */
    public static String buildRequest(
            final String action,
            final HotspotPreferences.AuthCredentials auth,
            final String code,
            final String newPassword,
            final String backupText
    ) {
        final JSONObject root = new JSONObject();
        try {
            root.put("action", action);
            root.put("username", auth.username);
            root.put("password", auth.password);
            if (!TextUtils.isEmpty(code)) {
                root.put("code", code);
            }
            if (!TextUtils.isEmpty(newPassword)) {
                root.put("newPassword", newPassword);
            }
            if (!TextUtils.isEmpty(backupText)) {
                root.put("requestId", backupText);
            }
        } catch (Throwable ignored) {
        }
        // A JSONException from put is swallowed, so the string holds whatever keys were added
        // before it.
        return root.toString();
    }

    /**
     * A null new password becomes an empty string after trimming, and buildRequest then leaves the
     * newPassword key out.
     */
    public static AccountQueryResult changePassword(
            final Context context,
            final String server,
            final int port,
            final HotspotPreferences.AuthCredentials auth,
            final String newPassword
    ) {
        return runRequest(context, server, port, auth, "change_password", null, newPassword == null ? "" : newPassword.trim());
    }

    /**
     * Order matters. An empty message gives the action's fallback, the resolve marker gives the
     * resolve-failed text, and the unsupported and auth-failed texts from handshake and
     * authenticate pass through as they are. Any other message becomes the fallback, or the
     * probe-failed text for redeem. For example, unexpected_eof during a query yields the
     * query-failed text.
     */
    public static String describeError(final Context context, final String rawMessage, final String action) {
        final String fallback;
        if ("change_password".equals(action)) {
            fallback = context.getString(R.string.connect_hotspot_account_change_password_failed_default);
        } else if ("receive_backup".equals(action)) {
            fallback = context.getString(R.string.connect_hotspot_backup_receive_failed_default);
        } else {
            fallback = context.getString(R.string.connect_hotspot_account_query_failed);
        }
        if (TextUtils.isEmpty(rawMessage)) {
            return fallback;
        }
        if (TextUtils.equals("server_resolve_failed", rawMessage)) {
            return context.getString(R.string.connect_hotspot_server_resolve_failed);
        }
        if (TextUtils.equals(rawMessage, context.getString(R.string.connect_hotspot_account_unsupported))) {
            return rawMessage;
        }
        if (TextUtils.equals(rawMessage, context.getString(R.string.connect_hotspot_probe_auth_failed))) {
            return rawMessage;
        }
        if ("receive_backup".equals(action)) {
            return fallback;
        }
        if ("redeem".equals(action)) {
            return context.getString(R.string.connect_hotspot_probe_failed);
        }
        return fallback;
    }

    /**
     * An empty body, or any exception while parsing, gives success false with the fallback. If the
     * body says success is false, its message is used, or the fallback when that message is empty.
     * On success the users and codes go through the two stores' parsers and are wrapped in an
     * AuthSnapshot.
     */
    public static AuthStoreResult parseAuthStore(final String body, final String fallback) {
        if (TextUtils.isEmpty(body)) {
            return new AuthStoreResult(false, fallback, null);
        }
        try {
            final JSONObject root = new JSONObject(body);
            if (!root.optBoolean("success", false)) {
                final String message = root.optString("message", fallback);
                return new AuthStoreResult(false, TextUtils.isEmpty(message) ? fallback : message, null);
            }
            final JSONArray usersArray = root.optJSONArray("users");
            final JSONArray codesArray = root.optJSONArray("codes");
            final ArrayList<HotspotAuthenticationStore.UserRecord> users = HotspotAuthenticationStore.parseUsers(usersArray);
            final ArrayList<HotspotRedemptionCodeStore.RedemptionCode> codes = HotspotRedemptionCodeStore.parseCodes(codesArray);
            final AuthSnapshot snapshot = new AuthSnapshot(root.optBoolean("authenticationEnabled", false), users, codes);
            final String message = root.optString("message", fallback);
            return new AuthStoreResult(true, TextUtils.isEmpty(message) ? fallback : message, snapshot);
        } catch (Throwable ignored) {
            return new AuthStoreResult(false, fallback, null);
        }
    }

    /**
     * Reads fields from the top level of the same object that carries success and message. Returns
     * null when username is missing or empty. When absent, enabled defaults to true and
     * remainingBytes to -1.
     */
    public static AccountInfo parseAccount(final JSONObject root) {
        final String username = root.optString("username", "");
        if (TextUtils.isEmpty(username)) {
            return null;
        }
        return new AccountInfo(
                username,
                root.optString("nickname", ""),
                root.optString("status", ""),
                root.optBoolean("enabled", true),
                root.optBoolean("limited", false),
                root.optLong("remainingBytes", -1L),
                Math.max(0L, root.optLong("expireAtMillis", 0L)),
                root.optBoolean("expired", false),
                Math.max(0, root.optInt("deviceLimitCount", 0)),
                Math.max(0, root.optInt("onlineDeviceCount", 0))
        );
    }

    /**
     * If the body is not valid JSON, the raw body itself becomes the message instead of the
     * fallback, so a plain-text server error reaches the caller as it was sent.
     */
    public static AccountQueryResult parseAccountResult(
            final Context context,
            final String body,
            final String fallback
    ) {
        if (TextUtils.isEmpty(body)) {
            return new AccountQueryResult(false, fallback, null);
        }
        try {
            final JSONObject root = new JSONObject(body);
            final boolean success = root.optBoolean("success", false);
            final String message = root.optString("message", fallback);
            final AccountInfo account = parseAccount(root);
            return new AccountQueryResult(success, TextUtils.isEmpty(message) ? fallback : message, account);
        } catch (Throwable ignored) {
            return new AccountQueryResult(false, body, null);
        }
    }

    public static AccountQueryResult queryAccount(
            final Context context,
            final String server,
            final int port,
            final HotspotPreferences.AuthCredentials auth
    ) {
        return runRequest(context, server, port, auth, "query", null, null);
    }

    /**
     * Returns without touching the network when auth is disabled or incomplete. The 4000 ms
     * connect and read timeouts mean a server that stays silent, or never closes the stream, ends
     * in a SocketTimeoutException in the IOException branch. try-with-resources closes the socket
     * on every path.
     */
    public static AccountQueryResult runRequest(
            final Context context,
            final String server,
            final int port,
            final HotspotPreferences.AuthCredentials auth,
            final String action,
            final String code,
            final String payloadText
    ) {
        if (!auth.enabled || !auth.isComplete()) {
            return new AccountQueryResult(false, context.getString(R.string.connect_hotspot_account_requires_auth), null);
        }
        try (Socket socket = new Socket()) {
            final InetAddress address = resolveAddress(server);
            socket.connect(new InetSocketAddress(address, port), 4000);
            socket.setSoTimeout(4000);
            final OutputStream outputStream = socket.getOutputStream();
            final InputStream inputStream = socket.getInputStream();
            // These steps must stay in this order. Skipping readReply, for example, would leave
            // the CONNECT reply bytes in front of the JSON response.
            handshake(context, outputStream, inputStream);
            authenticate(context, outputStream, inputStream, auth);
            sendProbeHost(outputStream);
            readReply(context, inputStream);
            // payloadText fills buildRequest's newPassword slot. The trailing newline ends the
            // request, and the reply is then read until the server closes the stream.
            outputStream.write(buildRequest(action, auth, code, payloadText, null).getBytes(StandardCharsets.UTF_8));
            outputStream.write('\n');
            outputStream.flush();
            final String fallback;
            if ("redeem".equals(action)) {
                fallback = context.getString(R.string.connect_hotspot_redeem_failed_default);
            } else if ("change_password".equals(action)) {
                fallback = context.getString(R.string.connect_hotspot_account_change_password_failed_default);
            } else {
                fallback = context.getString(R.string.connect_hotspot_account_query_failed);
            }
            return parseAccountResult(context, readResponseText(inputStream), fallback);
        } catch (IOException e) {
            // Covers an UnknownHostException from resolveAddress, socket errors and the messages
            // passed to throwIoException in this class.
            return new AccountQueryResult(false, describeError(context, e.getMessage(), action), null);
        } catch (Throwable ignored) {
            final String fallback;
            if ("change_password".equals(action)) {
                fallback = context.getString(R.string.connect_hotspot_account_change_password_failed_default);
            } else {
                fallback = context.getString(R.string.connect_hotspot_account_query_failed);
            }
            return new AccountQueryResult(false, fallback, null);
        }
    }

    public static final class AuthStoreResult {
        public final boolean success;
        public final String message;
        public final AuthSnapshot data;

        public AuthStoreResult(final boolean success, final String message, final AuthSnapshot data) {
            this.success = success;
            this.message = message;
            this.data = data;
        }
    }

    /**
     * enabled is true only when the server flag is set and at least one user was parsed. For
     * example, authenticationEnabled true with an empty users array gives false.
     */
    public static final class AuthSnapshot {
        public final boolean enabled;
        public final ArrayList<HotspotAuthenticationStore.UserRecord> users;
        public final ArrayList<HotspotRedemptionCodeStore.RedemptionCode> codes;

        public AuthSnapshot(
                final boolean enabled,
                final ArrayList<HotspotAuthenticationStore.UserRecord> users,
                final ArrayList<HotspotRedemptionCodeStore.RedemptionCode> codes
        ) {
            this.enabled = enabled && !users.isEmpty();
            this.users = users;
            this.codes = codes;
        }
    }

    public static void handshake(
            final Context context,
            final OutputStream outputStream,
            final InputStream inputStream
    ) throws IOException {
        // Greeting: version 5 offering the single account-control method 0x80.
        handshake(context, outputStream, inputStream, (byte) 0x80);
    }

    /** Offers the one method given; the server has to answer with version 5 and that method. */
    public static void handshake(
            final Context context,
            final OutputStream outputStream,
            final InputStream inputStream,
            final byte method
    ) throws IOException {
        // A mismatch reports the unsupported-account text, which describeError passes through
        // unchanged.
        outputStream.write(new byte[]{0x05, 0x01, method});
        outputStream.flush();
        final byte[] response = new byte[2];
        readFully(inputStream, response);
        if (response[0] != 0x05 || response[1] != method) {
            ExceptionUtils.throwIoException(context.getString(R.string.connect_hotspot_account_unsupported));
        }
    }

    /**
     * InetAddress.getAllByName reports an unknown name by throwing UnknownHostException, which
     * callers catch as an IOException.
     */
    public static InetAddress resolveAddress(final String server) throws UnknownHostException {
        final InetAddress[] addresses = InetAddress.getAllByName(server);
        if (addresses == null || addresses.length == 0) {
            ExceptionUtils.throwIoException("server_resolve_failed");
            return null;
        }
        // Prefers an IPv4 address when one is available.
        for (final InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                return address;
            }
        }
        return addresses[0];
    }

    /**
     * Loops because a single read may return fewer bytes than asked. It fills the whole buffer, or
     * reports unexpected_eof if the stream ends first.
     */
    public static void readFully(final InputStream inputStream, final byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            final int read = inputStream.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                ExceptionUtils.throwIoException("unexpected_eof");
                break;
            }
            offset += read;
        }
    }

    /**
     * The header is version, status, reserved and address type. The bound address is consumed
     * before the status is checked, so those bytes leave the stream either way. A non-zero status
     * gives the query-failed text, and the version byte is not checked.
     */
    public static void readReply(final Context context, final InputStream inputStream) throws IOException {
        final byte[] head = new byte[4];
        readFully(inputStream, head);
        final int atyp = head[3] & 0xff;
        final int rep = head[1] & 0xff;
        skipBoundAddress(inputStream, atyp);
        if (rep != 0x00) {
            ExceptionUtils.throwIoException(context.getString(R.string.connect_hotspot_account_query_failed));
        }
    }

    /**
     * The cap is tested after each chunk of up to 256 bytes, so the text can run up to 255 bytes
     * past 512 KiB. Decoding happens once after collection, so a UTF-8 character split across
     * chunks still decodes; trim removes the trailing newline.
     */
    public static String readResponseText(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] chunk = new byte[256];
        int total = 0;
        // Reads until end of stream or until 512 KiB have been collected.
        while (true) {
            final int read = inputStream.read(chunk);
            if (read == -1) {
                break;
            }
            if (read <= 0) {
                continue;
            }
            output.write(chunk, 0, read);
            total += read;
            if (total >= 512 * 1024) {
                break;
            }
        }
        return output.toString(StandardCharsets.UTF_8.name()).trim();
    }

    /**
     * Credentials are checked before the backup text, so missing credentials win over an empty
     * backup, and neither case opens a socket. The connection steps are the same as in runRequest,
     * but the reply is parsed as an auth store.
     */
    public static AuthStoreResult receiveBackup(
            final Context context,
            final String server,
            final int port,
            final HotspotPreferences.AuthCredentials auth,
            final String backupText
    ) {
        final String normalizedBackup = backupText == null ? "" : backupText.trim();
        if (!auth.enabled || !auth.isComplete()) {
            return new AuthStoreResult(false, context.getString(R.string.connect_hotspot_account_requires_auth), null);
        }
        if (TextUtils.isEmpty(normalizedBackup)) {
            return new AuthStoreResult(
                    false,
                    context.getString(R.string.connect_hotspot_backup_receive_failed_default),
                    null
            );
        }
        try (Socket socket = new Socket()) {
            final InetAddress address = resolveAddress(server);
            socket.connect(new InetSocketAddress(address, port), 4000);
            socket.setSoTimeout(4000);
            final OutputStream outputStream = socket.getOutputStream();
            final InputStream inputStream = socket.getInputStream();
            handshake(context, outputStream, inputStream);
            authenticate(context, outputStream, inputStream, auth);
            sendProbeHost(outputStream);
            readReply(context, inputStream);
            outputStream.write(buildRequest("receive_backup", auth, null, null, normalizedBackup).getBytes(StandardCharsets.UTF_8));
            outputStream.write('\n');
            outputStream.flush();
            return parseAuthStore(
                    readResponseText(inputStream),
                    context.getString(R.string.connect_hotspot_backup_receive_failed_default)
            );
        } catch (IOException e) {
            // With receive_backup, every message other than the resolve, unsupported and
            // auth-failed ones maps to the backup-failed default.
            return new AuthStoreResult(false, describeError(context, e.getMessage(), "receive_backup"), null);
        } catch (Throwable ignored) {
            return new AuthStoreResult(
                    false,
                    context.getString(R.string.connect_hotspot_backup_receive_failed_default),
                    null
            );
        }
    }

    /**
     * The code is normalized by HotspotRedemptionCodeStore and then sent in the code field of a
     * redeem request.
     */
    public static AccountQueryResult redeemCode(
            final Context context,
            final String server,
            final int port,
            final HotspotPreferences.AuthCredentials auth,
            final String code
    ) {
        return runRequest(context, server, port, auth, "redeem", HotspotRedemptionCodeStore.normalizeCode(code), null);
    }

    /**
     * Opens the tunnel to a fixed probe host on port 80. The account request is then written on
     * the same stream.
     */
    public static void sendProbeHost(final OutputStream outputStream) throws IOException {
        sendConnect(outputStream, "relay-probe.example", 80);
    }

    /**
     * The port goes out as two big-endian bytes, so 80 gives 00 50 and 1080 gives 04 38. The host
     * is ISO-8859-1, so the length byte counts characters.
     */
    public static void sendConnect(final OutputStream outputStream, final String target, final int port) throws IOException {
        final byte[] host = target.getBytes(StandardCharsets.ISO_8859_1);
        // CONNECT (VER 5, CMD 1, RSV 0, ATYP 3 domain) to the named host and port.
        outputStream.write(new byte[]{0x05, 0x01, 0x00, 0x03, (byte) host.length});
        outputStream.write(host);
        outputStream.write(new byte[]{(byte) (port >> 8), (byte) port});
        outputStream.flush();
    }

    // Skips the bound address and port that follow the reply header.
    public static void skipBoundAddress(final InputStream inputStream, final int atyp) throws IOException {
        // IPv4 is four address bytes plus two port bytes, and IPv6 is sixteen plus two. A domain
        // has a length byte followed by that many bytes plus two, so a length of 10 skips 12 more.
        if (atyp == 0x01) {
            skipFully(inputStream, 6);
            return;
        }
        if (atyp == 0x04) {
            skipFully(inputStream, 18);
            return;
        }
        if (atyp == 0x03) {
            final int returnedLength = inputStream.read();
            if (returnedLength < 0) {
                ExceptionUtils.throwIoException("unexpected_eof");
                return;
            }
            skipFully(inputStream, returnedLength + 2);
            return;
        }
        ExceptionUtils.throwIoException("invalid_atyp");
    }

    /**
     * skip may skip fewer bytes than asked, or none at all without the stream having ended. When
     * it returns 0, one byte is read instead, which both advances the stream and detects end of
     * stream.
     */
    public static void skipFully(final InputStream inputStream, int bytesToSkip) throws IOException {
        while (bytesToSkip > 0) {
            final long skipped = inputStream.skip(bytesToSkip);
            if (skipped <= 0L) {
                if (inputStream.read() < 0) {
                    ExceptionUtils.throwIoException("unexpected_eof");
                    return;
                }
                bytesToSkip -= 1;
                continue;
            }
            bytesToSkip -= (int) skipped;
        }
    }
}
