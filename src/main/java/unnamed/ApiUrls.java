package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ApiUrls {
    /**
     * Built once at class load, in declaration order.
     */
    public static final String accountPasswordUrl = buildH5Url("account/password");
    public static final String deleteAccountUrl = buildH5Url("account/delete");
    public static final String lockAccountUrl = buildH5Url("account/lock");
    public static final String noticeListUrl = buildH5Url("notice/list");
    public static final String orderListUrl = buildH5Url("order/list");
    public static final String pageKfUrl = buildH5Url("page/kf");
    public static final String trafficLogUrl = buildH5Url("traffic/log");
    public static final String userShareUrl = buildH5Url("user/share");

    /**
     * The page URL is percent-encoded into redirect_url, so its colon and slashes become %3A and
     * %2F.
     */
    public static String buildH5Url(String endpoint) {
        try {
            return "https://api-client.vendor.example/h5/authorize?redirect_url=" + URLEncoder.encode("https://api-client.vendor.example/h5/" + endpoint, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
