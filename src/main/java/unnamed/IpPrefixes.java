/*
 * Builds an android.net.IpPrefix from an address and a prefix length by calling its constructor.
 */
package unnamed;

import android.net.IpPrefix;

import java.net.InetAddress;

public abstract class IpPrefixes {
    public static IpPrefix create(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }
}
