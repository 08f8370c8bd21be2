/*
 * Tracks the current connection by id and a generation counter, records at most one halt event per
 * generation, and persists this state as JSON through a Store. getInstance builds the shared
 * instance on a private SharedPreferences file. startNewConnection bumps the generation and drops
 * any halt. tryHalt accepts only a current event, and getPendingHalt reports the halt until
 * markConsumed flags it. Each state-changing method saves after updating its fields and
 * synchronizes on the instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class LineEndedConnection {
    /**
     * Created lazily by getInstance.
     */
    public static LineEndedConnection instance;

    public final Store store;
    public String connectionId = "";
    public long generation = 0L;
    public ConnectionHaltEvent pendingHalt;
    public boolean consumed;

    public LineEndedConnection(Store store) {
        this.store = store;

        try {
            JSONObject state = JSON.parseObject(store.read());

            if (state != null && state.getString("connectionId") != null) {
                connectionId = state.getString("connectionId");
                generation = state.getLongValue("generation");
                consumed = state.getBooleanValue("consumed");

                // Only the reason code is stored, so the halt is rebuilt from it with the literal
                // SERVER_HALT and the restored id and generation.
                if (state.containsKey("reasonCode")) {
                    pendingHalt = ConnectionHaltEvent.fromHaltMessage(
                            "SERVER_HALT",
                            state.getString("reasonCode"),
                            connectionId,
                            generation
                    );
                }
            }
        } catch (RuntimeException ignored) {
            // Unreadable stored state leaves the defaults in place.
        }
    }

    public static synchronized LineEndedConnection getInstance(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("line_ended_connection", Context.MODE_PRIVATE);

            // The preferences come from the application context, so the singleton does not hold on
            // to the caller's context.
            instance = new LineEndedConnection(new Store() {
                @Override
                public void write(String json) {
                    // commit writes synchronously, so save blocks until the state is stored.
                    prefs.edit().putString("state", json).commit();
                }

                @Override
                public String read() {
                    return prefs.getString("state", "");
                }
            });
        }

        return instance;
    }

    public synchronized long startNewConnection(String newConnectionId) {
        connectionId = newConnectionId;
        // Example: a generation of 3 becomes 4, which is saved and returned; the old halt and its
        // consumed flag are dropped.
        generation++;
        pendingHalt = null;
        consumed = false;

        save();
        return generation;
    }

    public synchronized boolean isCurrent(ConnectionHaltEvent event) {
        return event != null && event.matches(connectionId, generation);
    }

    public synchronized boolean tryHalt(ConnectionHaltEvent event) {
        // The first current event wins. Later ones are refused until startNewConnection clears
        // pendingHalt.
        if (!isCurrent(event) || pendingHalt != null) {
            return false;
        }

        pendingHalt = event;
        save();
        return true;
    }

    public synchronized ConnectionHaltEvent getPendingHalt() {
        // Once consumed, the halt is still stored and saved but is hidden from this getter.
        return consumed ? null : pendingHalt;
    }

    public synchronized void markConsumed(ConnectionHaltEvent event) {
        // Stale events and calls with no pending halt are ignored, so consumed is only set
        // alongside a recorded halt.
        if (!isCurrent(event) || pendingHalt == null) {
            return;
        }

        consumed = true;
        save();
    }

    /**
     * Not synchronized itself; it is called from the synchronized methods, which keeps the fields
     * it reads consistent.
     */
    public final void save() {
        JSONObject state = new JSONObject();
        state.put("connectionId", connectionId);
        state.put("generation", Long.valueOf(generation));
        state.put("consumed", Boolean.valueOf(consumed));

        // reasonCode is written only while a halt exists, and the constructor uses its presence to
        // decide whether to rebuild one.
        if (pendingHalt != null) {
            state.put("reasonCode", pendingHalt.getReasonCode());
        }

        store.write(state.toJSONString());
    }

    /**
     * Storage for the serialized state; read must return text that the constructor can parse as
     * this JSON.
     */
    public interface Store {
        void write(String payload);

        String read();
    }
}
