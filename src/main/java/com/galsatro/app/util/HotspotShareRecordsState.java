/*
 * Caches reward records loaded page by page for one owner/peer key pair, with record ids strictly
 * descending. beginRequest returns a version token, and applyRewardPage and failRequest act only
 * while that token still equals version, so a key change or a newer request discards late
 * responses. Each page is validated: every record goes through the RewardRecord constructor
 * checks, ids must keep falling across pages, and the next-page cursor must match the last id. Any
 * violation becomes Failure.DATA and leaves the cached list unchanged.
 */
package com.galsatro.app.util;

import com.galsatro.app.data.HotspotShareRecordsData;
import com.galsatro.app.data.HotspotShareRewardData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.InputChecks;

/**
 * Reward-history cache driven by server pagination.
 */
public final class HotspotShareRecordsState {
    /**
     * Upper bound for ids and amounts. A 20-digit string can exceed it, so parsers check the bound
     * after the pattern match.
     */
    public static final BigInteger MAX_ID = new BigInteger("18446744073709551615");

    public enum Failure { NONE, NETWORK, DATA, AUTH }

    public static final class RewardRecord {
        public final String rewardId, role, maskedAccount, mode, status, failureReason;
        public final BigInteger rewardAmount, v2RewardBytes, v2RewardSeconds;
        public final boolean useV2Rule;
        public final long createdAt, updatedAt;

        public RewardRecord(HotspotShareRewardData data) {
            // The parse result is discarded; the call only validates the id format.
            rewardId = data.getId(); parseRewardId(rewardId);
            mode = data.getMode();
            if (!"NODE_BYTES".equals(mode) && !"DIRECT_TIME".equals(mode)) { InputChecks.fail(); throw new IllegalArgumentException(); }
            status = data.getStatus() == null ? "" : data.getStatus();
            failureReason = data.getFailure_reason() == null ? "" : data.getFailure_reason();
            // Rule version 2 selects the v2 rule, versions 0 and 1 both use the old rule, and
            // anything outside 0..2 is rejected.
            useV2Rule = data.getReward_rule_version() == 2;
            if (data.getReward_rule_version() > 2 || data.getReward_rule_version() < 0) { InputChecks.fail(); throw new IllegalArgumentException(); }
            // A missing role defaults to INVITER.
            role = data.getRole() == null ? "INVITER" : data.getRole();
            if (!"INVITER".equals(role) && !"INVITEE".equals(role)) { InputChecks.fail(); throw new IllegalArgumentException(); }
            // The counterparty account is preferred and the invitee account is the fallback.
            String account = data.getCounterparty_masked_account() == null
                    ? data.getInvitee_masked_account() : data.getCounterparty_masked_account();
            // An empty account gets a fixed placeholder. Otherwise the account must be a fixed
            // literal or match up to 3 non-control, non-space, non-asterisk characters, exactly
            // four asterisks, then up to 4 such characters, e.g. "ab****1234". Anything else is
            // rejected.
            if (account == null || account.isEmpty()) {
                maskedAccount = "用户（账号已隐藏）";
            } else if ("已注销用户".equals(account)
                    || account.matches("[^\\p{Cntrl}\\s*]{0,3}\\*{4}[^\\p{Cntrl}\\s*]{0,4}")) {
                maskedAccount = account;
            } else { InputChecks.fail(); throw new IllegalArgumentException(); }
            // The amount is read from the field that matches the mode.
            String amount = "NODE_BYTES".equals(mode) ? data.getReward_bytes()
                    : data.getReward_seconds();
            // Allows 1 to 20 digits, including zero and leading zeros.
            if (amount == null || !amount.matches("[0-9]{1,20}")) {
                InputChecks.fail(); throw new IllegalArgumentException();
            }
            rewardAmount = new BigInteger(amount);
            if (rewardAmount.compareTo(getMaxId()) > 0) {
                InputChecks.fail(); throw new IllegalArgumentException();
            }
            // Under the v2 rule, both byte and second amounts are parsed from their own fields and
            // must be positive. Otherwise only the mode's amount is set and the other is zero.
            // Example: DIRECT_TIME, old rule, seconds "600" gives 0 bytes and 600 seconds.
            BigInteger bytes = useV2Rule ? parseCursorId(data.getReward_bytes())
                    : "NODE_BYTES".equals(mode) ? rewardAmount : BigInteger.ZERO;
            BigInteger seconds = useV2Rule ? parseCursorId(data.getReward_seconds())
                    : "DIRECT_TIME".equals(mode) ? rewardAmount : BigInteger.ZERO;
            v2RewardBytes = bytes; v2RewardSeconds = seconds;
            createdAt = data.getCreated_at(); updatedAt = data.getUpdated_at();
            // createdAt must be positive, updatedAt must not be earlier than it, and both must be
            // at most the fixed bound.
            if (createdAt <= 0 || createdAt > 253402300799L || updatedAt < createdAt
                    || updatedAt > 253402300799L) {
                InputChecks.fail(); throw new IllegalArgumentException();
            }
        }
    }

    /**
     * nextBeforeId is the cursor for the following page and is empty when there are no more pages.
     * pendingRewardId is the cursor the in-flight append started from.
     */
    public String ownerKey = "", peerKey = "", nextBeforeId = "", pendingRewardId = "";
    public long version;
    public boolean loading, loaded, appending;
    public Failure failure = Failure.NONE;
    public List<RewardRecord> rewards = Collections.emptyList();

    /**
     * The version bump drops responses to requests made under the old keys.
     */
    public void setKeys(String owner, String peer) {
        if (matchesKeys(owner, peer)) return;
        ownerKey = emptyIfNull(owner); peerKey = emptyIfNull(peer); version++;
        loading = false; loaded = false; nextBeforeId = ""; rewards = Collections.emptyList();
        failure = Failure.NONE;
    }

    public boolean matchesKeys(String owner, String peer) {
        return ownerKey.equals(emptyIfNull(owner)) && peerKey.equals(emptyIfNull(peer));
    }

    /**
     * The -1 returned by a refused beginRequest never matches.
     */
    public boolean isCurrentVersion(long value) { return value >= 0 && value == version; }
    /**
     * failWithCode maps these codes to AUTH and every other code to NETWORK.
     */
    public static boolean isAuthErrorCode(int code) {
        return code == 20003 || code == 20004 || code == 20006;
    }
    public static BigInteger getMaxId() { return MAX_ID; }
    public static BigInteger parseRewardId(String value) { return parseRewardIdStrict(value); }
    public static BigInteger parseCursorId(String value) { return parseCursorIdStrict(value); }

    /**
     * Returns -1 when keys are incomplete, a request is already loading, or an append is asked for
     * with no cursor.
     */
    public long beginRequest(boolean append) {
        if (!isKeySet() || loading || append && nextBeforeId.isEmpty()) return -1;
        loading = true; appending = append; failure = Failure.NONE;
        pendingRewardId = append ? nextBeforeId : "";
        return ++version;
    }

    public void applyRewardPage(long requestVersion, HotspotShareRecordsData data) {
        if (!isCurrentVersion(requestVersion)) return;
        try {
            if (data == null || data.getRewards() == null || data.getRewards().size() > 50) {
                throw new IllegalArgumentException();
            }
            List<RewardRecord> added = new ArrayList<>();
            // A fresh load starts one above MAX_ID so any valid first id passes. An append starts
            // at the cursor, so every id must be strictly lower. Example: cursor 100, ids 99, 97,
            // 50 pass; 100, or 98 after 97, fails.
            BigInteger expected = pendingRewardId.isEmpty()
                    ? getMaxId().add(BigInteger.ONE) : parseRewardIdStrict(pendingRewardId);
            for (HotspotShareRewardData item : data.getRewards()) {
                if (item == null) throw new IllegalArgumentException();
                RewardRecord record = new RewardRecord(item);
                BigInteger id = parseRewardIdStrict(record.rewardId);
                if (id.compareTo(expected) >= 0) throw new IllegalArgumentException();
                added.add(record); expected = id;
            }
            String next = emptyIfNull(data.getNext_before_reward_id());
            // has_more requires the cursor to equal the last record's id; without more pages the
            // cursor must be empty.
            if (data.isHas_more()) {
                if (added.isEmpty() || !added.get(added.size() - 1).rewardId.equals(next)) {
                    throw new IllegalArgumentException();
                }
            } else if (!next.isEmpty()) throw new IllegalArgumentException();
            // An append keeps the earlier pages; a fresh load replaces them.
            List<RewardRecord> merged = appending ? new ArrayList<>(rewards) : new ArrayList<>();
            merged.addAll(added);
            rewards = Collections.unmodifiableList(merged); nextBeforeId = next;
            loaded = true; loading = false; failure = Failure.NONE;
        } catch (IllegalArgumentException e) {
            // Errors thrown inside RewardRecord also land here, and the cached rewards and cursor
            // stay as they were.
            failRequest(requestVersion, Failure.DATA);
        }
    }

    public void failRequest(long requestVersion, Failure value) {
        if (!isCurrentVersion(requestVersion)) return;
        loading = false; failure = value;
        // Only AUTH clears cached rewards; NETWORK and DATA keep them for display.
        if (value == Failure.AUTH) { rewards = Collections.emptyList();
            nextBeforeId = ""; loaded = false; }
    }

    public void failWithCode(long requestVersion, int code) {
        failRequest(requestVersion, isAuthErrorCode(code) ? Failure.AUTH : Failure.NETWORK);
    }

    public List<RewardRecord> getRewards() { return rewards; }
    public boolean hasNextPage() { return !nextBeforeId.isEmpty(); }
    public boolean isLoading() { return loading; }
    public boolean isLoaded() { return loaded; }
    public boolean isAppending() { return appending; }
    public boolean isKeySet() { return !ownerKey.isEmpty() && !peerKey.isEmpty(); }
    public Failure getFailure() { return failure; }
    public String getPendingRewardId() { return pendingRewardId; }
    /**
     * Requires 1 to 20 digits with no leading zero and a value at most MAX_ID. On failure it calls
     * InputChecks.fail() and returns null.
     */
    public static BigInteger parseRewardIdStrict(String value) {
        if (value == null || !value.matches("[1-9][0-9]{0,19}")) {
            InputChecks.fail(); return null;
        }
        BigInteger parsed = new BigInteger(value);
        if (parsed.compareTo(getMaxId()) > 0) {
            InputChecks.fail(); return null;
        }
        return parsed;
    }
    /**
     * Unlike parseRewardIdStrict, this accepts leading zeros but rejects a zero value: "007" gives
     * 7, while "000" fails.
     */
    public static BigInteger parseCursorIdStrict(String value) {
        if (value == null || !value.matches("[0-9]{1,20}")) {
            InputChecks.fail(); return null;
        }
        BigInteger parsed = new BigInteger(value);
        if (parsed.signum() <= 0 || parsed.compareTo(getMaxId()) > 0) {
            InputChecks.fail(); return null;
        }
        return parsed;
    }
    public static String emptyIfNull(String value) { return value == null ? "" : value; }
}
