/*
 * Runs an OpenVPN core session on its own thread and forwards the core callbacks it overrides to
 * the app. Director calls go to the ClientCallback given to connect, and tun builder calls go to a
 * TunBuilderCallback that callback supplies each time the core calls tun_builder_new. Both fields
 * are volatile, and each override reads its field once into a local, so the null check and the
 * call always use the same object even if the field changes in between. With no callback or no
 * builder, boolean calls answer false, tun_builder_establish answers -1, and void calls do
 * nothing.
 */
package com.galsatro.app.service;

import com.galsatro.app.clientapi.ClientAPI_Event;
import com.galsatro.app.clientapi.ClientAPI_ExternalPKICertRequest;
import com.galsatro.app.clientapi.ClientAPI_ExternalPKISignRequest;
import com.galsatro.app.clientapi.ClientAPI_LogInfo;
import com.galsatro.app.clientapi.ClientAPI_OpenVPNClient;
import com.galsatro.app.clientapi.ClientAPI_Status;

/**
 * Runs one OpenVPN client session on its own thread and hands the core's director callbacks to a
 * ClientCallback, the tun builder calls to the TunBuilderCallback it creates.
 */
public class OpenVPNClientThread extends ClientAPI_OpenVPNClient implements Runnable {
    /**
     * Implemented by the app; returning null from createTunBuilder makes tun_builder_new answer
     * false, and every later tun builder call then fails as well.
     */
    public interface ClientCallback {
        /**
         * Only the descriptor is passed on; the remote address and ipv6 flag that socket_protect
         * receives are dropped here.
         */
        boolean protectSocket(int fd);

        boolean shouldPause();

        TunBuilderCallback createTunBuilder();

        void onExternalPkiSign(ClientAPI_ExternalPKISignRequest req);

        void onExternalPkiCert(ClientAPI_ExternalPKICertRequest req);

        void onLog(ClientAPI_LogInfo info);

        /** Called once, on the client thread, when the session has ended. */
        void onStatus(ClientAPI_Status status);

        void onEvent(ClientAPI_Event event);
    }

    /**
     * Each method's boolean or int result goes straight back to the core; the metric argument of
     * the route calls is not forwarded.
     */
    public interface TunBuilderCallback {
        boolean tunBuilderSetRemoteAddress(String address, boolean ipv6);

        boolean tunBuilderAddAddress(String address, int prefixLength, String gateway, boolean ipv6, boolean net30);

        /** Flag bit 0x10000 asks for no default route at all. */
        boolean tunBuilderRerouteGw(boolean ipv4, boolean ipv6, long flags);

        boolean tunBuilderAddRoute(String address, int prefixLength, boolean ipv6);

        boolean tunBuilderExcludeRoute(String address, int prefixLength, boolean ipv6);

        boolean tunBuilderAddDnsServer(String address, boolean ipv6);

        boolean tunBuilderAddSearchDomain(String domain);

        boolean tunBuilderSetMtu(int mtu);

        boolean tunBuilderSetSessionName(String name);

        /** The tun descriptor, or -1. */
        int tunBuilderEstablish();

        void tunBuilderTeardown(boolean disconnect);
    }

    /**
     * Volatile because connect sets it on the caller's thread while the overrides read it on
     * whatever thread the core calls them from.
     */
    public volatile ClientCallback callback;
    /**
     * Replaced on every tun_builder_new, set to null when no callback is present, and left in
     * place by teardown.
     */
    public volatile TunBuilderCallback tunBuilder;
    /**
     * Each connect call starts a new thread and overwrites this reference.
     */
    public Thread thread;

    /**
     * Starts the session thread and returns at once; the callback hears the rest.
     */
    public void connect(ClientCallback callback) {
        // Set before start so the new thread is guaranteed to see it, since Thread.start orders
        // earlier writes before the thread's actions.
        this.callback = callback;
        thread = new Thread(this, "OpenVPNClientThread");
        thread.start();
    }

    @Override
    public void run() {
        // Resolves to the inherited no-argument connect, not connect(ClientCallback); the status
        // it returns is what onStatus receives.
        ClientAPI_Status status = connect();
        // Read again after the session, so a callback cleared meanwhile means the status is
        // dropped rather than delivered to a stale listener.
        ClientCallback current = callback;
        if (current != null) {
            current.onStatus(status);
        }
    }

    @Override
    public boolean socket_protect(int socket, String remote, boolean ipv6) {
        ClientCallback current = callback;
        return current != null && current.protectSocket(socket);
    }

    @Override
    public boolean pause_on_connection_timeout() {
        ClientCallback current = callback;
        return current != null && current.shouldPause();
    }

    @Override
    public void event(ClientAPI_Event event) {
        ClientCallback current = callback;
        if (current != null) current.onEvent(event);
    }

    @Override
    public void log(ClientAPI_LogInfo info) {
        ClientCallback current = callback;
        if (current != null) current.onLog(info);
    }

    @Override
    public void external_pki_cert_request(ClientAPI_ExternalPKICertRequest request) {
        ClientCallback current = callback;
        if (current != null) current.onExternalPkiCert(request);
    }

    @Override
    public void external_pki_sign_request(ClientAPI_ExternalPKISignRequest request) {
        ClientCallback current = callback;
        if (current != null) current.onExternalPkiSign(request);
    }

    @Override
    public boolean tun_builder_new() {
        ClientCallback current = callback;
        // Example: with callback null, tunBuilder becomes null, this returns false, and the next
        // tun_builder_add_address also returns false.
        tunBuilder = current == null ? null : current.createTunBuilder();
        return tunBuilder != null;
    }

    @Override
    public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderSetRemoteAddress(address, ipv6);
    }

    @Override
    public boolean tun_builder_add_address(String address, int prefixLength, String gateway, boolean ipv6, boolean net30) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderAddAddress(address, prefixLength, gateway, ipv6, net30);
    }

    @Override
    public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderRerouteGw(ipv4, ipv6, flags);
    }

    /**
     * The metric is discarded; only address, prefix length and family reach the builder.
     */
    @Override
    public boolean tun_builder_add_route(String address, int prefixLength, int metric, boolean ipv6) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderAddRoute(address, prefixLength, ipv6);
    }

    @Override
    public boolean tun_builder_exclude_route(String address, int prefixLength, int metric, boolean ipv6) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderExcludeRoute(address, prefixLength, ipv6);
    }

    @Override
    public boolean tun_builder_add_dns_server(String address, boolean ipv6) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderAddDnsServer(address, ipv6);
    }

    @Override
    public boolean tun_builder_add_search_domain(String domain) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderAddSearchDomain(domain);
    }

    @Override
    public boolean tun_builder_set_mtu(int mtu) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderSetMtu(mtu);
    }

    @Override
    public boolean tun_builder_set_session_name(String name) {
        TunBuilderCallback builder = tunBuilder;
        return builder != null && builder.tunBuilderSetSessionName(name);
    }

    @Override
    public int tun_builder_establish() {
        TunBuilderCallback builder = tunBuilder;
        // -1 is the same value the interface documents for a failed establish, so the core sees no
        // builder as a failure.
        return builder == null ? -1 : builder.tunBuilderEstablish();
    }

    @Override
    public void tun_builder_teardown(boolean disconnect) {
        // Because tunBuilder is not cleared, later builder calls still reach this object until the
        // next tun_builder_new.
        TunBuilderCallback builder = tunBuilder;
        if (builder != null) builder.tunBuilderTeardown(disconnect);
    }
}
