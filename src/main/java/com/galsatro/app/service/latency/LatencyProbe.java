package com.galsatro.app.service.latency;

import android.net.Network;
import android.system.ErrnoException;

import com.galsatro.app.service.IcmpPinger;
import com.galsatro.app.service.OpenVPNClientThread;
import com.galsatro.app.service.ReconnectingProbe;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;

/**
 * Measures the round trip to the VPN server over the network the tunnel socket is bound to: ICMP
 * echo through a socket the route check protects and binds, reopened after repeated losses. One
 * probe belongs to one session (thread) and one upstream network.
 */
public final class LatencyProbe implements Closeable {
    public final String serverIp;
    public final Network network;
    public final OpenVPNClientThread thread;
    public final boolean isWifi;
    public final ReconnectingProbe probe;

    public LatencyProbe(String serverIp, Network network, OpenVPNClientThread thread, boolean isWifi,
                        IcmpPinger.SocketRouteCheck routeCheck) {
        this.serverIp = serverIp;
        this.network = network;
        this.thread = thread;
        this.isWifi = isWifi;
        this.probe = new ReconnectingProbe(() -> new IcmpPinger(InetAddress.getByName(serverIp), routeCheck));
    }

    /**
     * Round trip in milliseconds, or -1 for a lost probe. Throws when the route changed or the
     * socket failed, after which this probe is spent.
     */
    public int measure() throws ErrnoException, IOException, ClassNotFoundException, IllegalAccessException,
            InterruptedException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        return probe.measure();
    }

    @Override
    public void close() throws IOException {
        probe.close();
    }
}
