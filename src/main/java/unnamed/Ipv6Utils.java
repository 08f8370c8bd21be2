/*
 * Decides whether the active network offers usable IPv6 and returns TRUE, FALSE, or null for
 * unknown. The caller's flag forces FALSE, and an override from HotspotQuotaGateway wins over
 * detection. Otherwise the active network's link properties are read, and IPv6 counts only when
 * there is both a non-local IPv6 address and an IPv6 default route. A missing service, network or
 * set of link properties, or a RuntimeException from these calls, yields null.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;

import com.galsatro.app.hotspot.HotspotQuotaGateway;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Iterator;

public abstract class Ipv6Utils {
    public static Boolean checkIpv6Available(Context context, boolean forceDisable) {
        if (forceDisable) {
            return Boolean.FALSE;
        }
        // The override is returned as it is, before any system query is made.
        if (HotspotQuotaGateway.hasIpv6Override()) {
            return HotspotQuotaGateway.getIpv6Override();
        }
        try {
            // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager == null) {
                return null;
            }

            Network activeNetwork = null;
            // getActiveNetwork exists from API 23; older releases use the first connected network
            // whose type matches the active network info.
            if (Build.VERSION.SDK_INT >= 23) {
                activeNetwork = connectivityManager.getActiveNetwork();
            } else {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    for (Network network2 : connectivityManager.getAllNetworks()) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network2);
                        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == activeNetworkInfo.getType()) {
                            activeNetwork = network2;
                            break;
                        }
                    }
                }
            }

            LinkProperties linkProperties;
            if (activeNetwork == null) {
                linkProperties = null;
            } else {
                linkProperties = connectivityManager.getLinkProperties(activeNetwork);
            }
            if (linkProperties == null) {
                return null;
            }

            boolean hasIpv6Address = false;
            boolean found = false;
            Iterator it = linkProperties.getLinkAddresses().iterator();
            while (it.hasNext()) {
                InetAddress linkAddress2 = ((LinkAddress) it.next()).getAddress();
                // Wildcard, link-local and loopback IPv6 addresses are skipped; any other IPv6
                // address sets the flag.
                if ((linkAddress2 instanceof Inet6Address) && !linkAddress2.isAnyLocalAddress() && !linkAddress2.isLinkLocalAddress() && !linkAddress2.isLoopbackAddress()) {
                    hasIpv6Address = true; // 有 IPv6 全球地址
                }
            }
            // If there is an address but no IPv6 default route, the result is FALSE, not null.
            for (RouteInfo route : linkProperties.getRoutes()) {
                if (route.isDefaultRoute() && route.getDestination().getAddress() instanceof Inet6Address) {
                    found = true; // 有 IPv6 默认路由
                }
            }
            // 同时满足才算
            return hasIpv6Address && found;
        } catch (RuntimeException ignored) {
            // 保守：当未知，不当成已支持
            return null;
        }
    }
}
