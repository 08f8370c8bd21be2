package unnamed;

import android.content.Context;

import java.util.Objects;

/**
 * One notification NetCoreService posts on EVENT_SERVICE_NOTIFY and the Home screen reads: a
 * client event name or a local refusal (the status), its text, and for a server halt the halt's
 * details. The success flag carries the error bit: a client event's error and every local refusal
 * set it, and isFailure reads it back. The context is left out of equality, so a repeat of the
 * same event from another service instance is still the same event.
 */
public class ConnectionEvent {
    private String key;
    private String description;
    private boolean success;
    private Context context;
    private String connectionId;
    private long generation;
    private String reasonCode;
    private String diagnostic;
    private boolean serverHalt;

    public void setKey(String key) {
        this.key = key;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public void setGeneration(long generation) {
        this.generation = generation;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setDiagnostic(String diagnostic) {
        this.diagnostic = diagnostic;
    }

    public void setServerHalt(boolean serverHalt) {
        this.serverHalt = serverHalt;
    }

    public String getStatus() {
        return key;
    }

    /**
     * For a server halt this is its reason code.
     */
    public String getReason() {
        return serverHalt ? reasonCode : description;
    }

    public String getDetail() {
        return diagnostic != null ? diagnostic : description;
    }

    public boolean isFailure() {
        return success;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConnectionEvent)) return false;
        ConnectionEvent event = (ConnectionEvent) other;
        return success == event.success && generation == event.generation && serverHalt == event.serverHalt
                && Objects.equals(key, event.key) && Objects.equals(description, event.description)
                && Objects.equals(connectionId, event.connectionId) && Objects.equals(reasonCode, event.reasonCode)
                && Objects.equals(diagnostic, event.diagnostic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, description, success, connectionId, generation, reasonCode, diagnostic, serverHalt);
    }

    @Override
    public String toString() {
        return "ConnectionEvent{status=" + key + ", reason=" + getReason() + ", failure=" + success + '}';
    }
}
