/*
 * Contract for sending a ReportRequest to obtain a ReportResult, and for collecting a log string.
 */
package unnamed;

import org.json.JSONException;

public interface ReportCollector {
    ReportResult send(ReportRequest reportRequest) throws InterruptedException;

    boolean logCollect(String str) throws JSONException;
}
