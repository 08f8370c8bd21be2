/*
 * Immutable pair of an envelope string and a body string, where the body is parsed as JSON only on
 * request.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * 消息体。
 * <p>包含消息的外部资源描述和具体消息内容。</p>
 */
public final class MailLetter {
    public final String envelope;
    public final String body;

    public MailLetter(
            @NonNull String envelope,
            @NonNull String body) {
        this.envelope = envelope;
        this.body = body;
    }

    @NonNull
    public String getBody() {
        return body;
    }

    /**
     * 返回外部资源信息。
     *
     * @return 外部资源信息
     */
    @NonNull
    public String getEnvelope() {
        return envelope;
    }

    @Nullable
    public JSONObject parseBody() {
        // A null or empty body returns null without logging. Text that is not a JSON object is
        // caught, logged as a warning and also yields null, so callers must handle null in both
        // cases.
        if (TextUtils.isEmpty(this.body)) {
            return null;
        }

        try {
            return new JSONObject(this.body);
        } catch (Exception e) {
            AppLog.warn(String.valueOf(e));
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format("<Letter envelop=%s body=%s>", this.envelope, this.body);
    }
}
