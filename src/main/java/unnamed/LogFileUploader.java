/*
 * Sends one finished log file from a directory to a ReportCollector, then deletes older files.
 * startUploadInBackground runs uploadPendingLogs on a new thread, and the synchronized method
 * makes overlapping runs take turns. Names are sorted as strings, which puts names in the
 * yyyyMMdd.log form in date order.
 */
package unnamed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogFileUploader {
    public ReportCollector collector = null;
    public File logDir = null;

    public LogFileUploader(String path, ReportCollector debuggerManager) {
        this.logDir = new File(path);
        this.collector = debuggerManager;
    }

    /**
     * Wraps the log text in a JSON object with "type" and "error" keys; if building the JSON
     * fails, the result is an empty string.
     */
    public static String buildErrorJson(String error) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("type", "id");
            jSONObject.put("error", error);
            return jSONObject.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public final void startUploadInBackground() {
        // Each call starts a new thread running LogUploadTask for this instance.
        new Thread(new LogUploadTask(this)).start();
    }

    public static void uploadLogs(LogFileUploader logFileUploader) throws JSONException {
        logFileUploader.uploadPendingLogs();
    }

    // Uploads the newest finished log file (today's file is skipped) and deletes the older ones.
    public final synchronized void uploadPendingLogs() throws JSONException {
        if (logDir != null) {
            // A missing directory, a path that is not a directory, or an empty directory leads to
            // no action.
            if (logDir.exists() && logDir.isDirectory() && logDir.list().length != 0) {
                List arrayList = new ArrayList();
                for (String name : logDir.list()) {
                    arrayList.add(name);
                }
                Collections.sort(arrayList);
                String latestName = (String) arrayList.get(arrayList.size() - 1);
                int size = arrayList.size();
                // Today's file may still be growing, so the next newest name is sent instead, and
                // today's file drops out of the deletion range.
                if (latestName.equals(new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime()) + ".log")) {
                    // If today's file is the only one, there is nothing finished to send.
                    if (arrayList.size() < 2) {
                        return;
                    }
                    latestName = (String) arrayList.get(arrayList.size() - 2);
                    size--;
                }
                String payload = buildErrorJson(LogFileReader.read(logDir.getAbsolutePath(), latestName));
                // When the collector reports failure, size drops by one so the file that was not
                // sent survives for a later run.
                if (!collector.logCollect(payload)) {
                    size--;
                }
                int i = 0;
                // Deletes the first size names in sorted order. For example, with [A, B, today],
                // size is 2 and B is sent; a successful send deletes A and B, and a failed one
                // deletes only A.
                while (i < size) {
                    new File(logDir, (String) arrayList.get(i)).delete();
                    i++;
                }
            }
        }
    }
}
