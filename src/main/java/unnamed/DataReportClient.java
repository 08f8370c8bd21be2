/*
 * Holds the two service objects the constructor obtains using the given context and service URL,
 * and exposes report sending and log collection. sendReport runs the request on a separate thread
 * through ReportTask and waits for the shared static lastResult to be filled. A lock serializes
 * sends so that one call cannot clear another's pending result.
 */
package unnamed;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.aa;
import com.alipay.android.phone.mrpc.core.h;
import com.alipay.android.phone.mrpc.core.w;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DataReportClient implements ReportService {
    public static DataReportClient instance = null;
    public w rpcClient = null;
    public BugTrackMessageService bugTrackService = null;
    public DataReportService dataReportService = null;
    public static volatile DataReportResult lastResult;
    private static final Object REPORT_LOCK = new Object();

    public DataReportClient(Context ctx , String serviceUrl){
        aa rpcConf = new aa();
        rpcConf.a(serviceUrl);
        rpcClient = new h(ctx);
        this.bugTrackService = rpcClient.a(BugTrackMessageService.class, rpcConf);
        this.dataReportService = rpcClient.a(DataReportService.class, rpcConf);
    }

    /**
     * The first call's context and URL win; later arguments are ignored once the instance exists.
     */
    public static synchronized DataReportClient getInstance(Context ctx  , String serviceUrl){
        if(instance == null){
            instance = new DataReportClient(ctx ,serviceUrl);
        }
        return instance;
    }

    @Override
    public DataReportResult sendReport(DataReportRequest request) throws InterruptedException  {
        if(request==null){
            return null;
        }
        synchronized (REPORT_LOCK) {
        DataReportResult result = null ;
        if(dataReportService!=null){
            lastResult = null;
			Thread invokeThread = new Thread(new ReportTask(this,request));
            invokeThread.start();
            int remainTry = 30 * 1000 * 10;
            while (lastResult == null && remainTry >=0 ) {
                Thread.sleep(50);
                remainTry = remainTry -50;
            }
        }
        if(lastResult!=null){
            result = lastResult;
        }
        return result;
        }
    }

    @Override
    public boolean logCollect(String logContent) throws JSONException {
    	if (TextUtil.isEmpty(logContent)) {
    		return false;
        }
        if (bugTrackService != null) {
        	String retStr = null;
        	try {
        		retStr = bugTrackService.logCollect(TextUtil.encode(logContent));
        	} catch(Throwable e) {
        	}
        	if(!TextUtil.isEmpty(retStr)) {
        		JSONObject jsonObject = new JSONObject(retStr);
        		return (boolean) jsonObject.get("success");
        	}
        }
        return false;
    }


    public static DataReportService getDataReportService(DataReportClient client) {
        return client.dataReportService;
    }

    public static DataReportResult getLastResult() {
        return lastResult;
    }

    public static DataReportResult setLastResult(DataReportResult result) {
        DataReportClient.lastResult = result;
        return DataReportClient.lastResult;
    }
}
