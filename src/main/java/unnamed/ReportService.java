/*
 * Contract for two reporting calls: logCollect may fail with JSONException, and sendReport returns
 * a result but may be interrupted.
 */
package unnamed;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;

public interface ReportService {

    boolean logCollect(String str) throws JSONException;

    DataReportResult sendReport(DataReportRequest dataReportRequest) throws InterruptedException;
}
