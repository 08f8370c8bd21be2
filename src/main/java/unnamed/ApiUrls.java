/*
 * Builds absolute URLs for the API and the H5 pages from one base URL, which comes from a system
 * property. The static page-URL fields are computed once, when the class is initialised, so they
 * keep the base URL in effect at that moment; later property changes reach only the methods. Each
 * page URL points at the authorize page and passes the full target page URL as an encoded redirect
 * parameter.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ApiUrls {
    /**
     * The one server of the API and the H5 pages. The system property "galsatro.base_url" points it
     * at another host; it is read on every request.
     */
    public static String baseUrl() {
        String url = System.getProperty("galsatro.base_url", "http://127.0.0.1:8089");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String apiUrl(String path) {
        return baseUrl() + "/api/v1/" + path;
    }

    public static String h5Url(String path) {
        return baseUrl() + "/h5/" + path;
    }

    public static final String accountPasswordUrl = buildH5Url("account/password");
    public static final String deleteAccountUrl = buildH5Url("account/delete");
    public static final String lockAccountUrl = buildH5Url("account/lock");
    public static final String noticeListUrl = buildH5Url("notice/list");
    public static final String orderListUrl = buildH5Url("order/list");
    public static final String pageKfUrl = buildH5Url("page/kf");
    public static final String customerServiceUrl = pageKfUrl;
    public static final String trafficLogUrl = buildH5Url("traffic/log");
    public static final String userShareUrl = buildH5Url("user/share");

    public static String buildH5Url(String endpoint) {
        try {
            // Only the redirect target is URL-encoded, so its ':' and '/' become %3A and %2F while
            // the authorize prefix stays readable.
            return h5Url("authorize?redirect_url=") + URLEncoder.encode(h5Url(endpoint), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
