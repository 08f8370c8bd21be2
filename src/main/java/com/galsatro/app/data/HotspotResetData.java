/*
 * Holds, in public fields, a hotspot reset or redemption result: outcome flags, card and request
 * IDs, a reason, the server time and a card list.
 */
package com.galsatro.app.data;

import java.util.List;

public class HotspotResetData {
    public String account;
    public boolean consumed;
    public boolean already_redeemed;
    public boolean replayed;
    public boolean available;
    public String card_id;
    public String reason;
    public boolean definitive;
    public String request_id;
    public boolean redeemed;
    public long server_time;
    public List<Card> cards;

    /**
     * One card, with its remaining count, expiry time and direct seconds.
     */
    public static class Card {
        public String id;
        public int remaining;
        public long expires_at;
        public long direct_seconds;
    }
}
