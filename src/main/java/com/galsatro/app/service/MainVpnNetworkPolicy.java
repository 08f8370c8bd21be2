/*
 * Decides which non-VPN networks the VPN's own sockets may use, and binds a socket descriptor to
 * one of them. collectCandidates reads the account and restriction settings from default shared
 * preferences, turns each network from ConnectivityManager into a NetworkCandidate through
 * addCandidate, and passes the list to buildPolicyResult. buildPolicyResult lifts the restrictions
 * for the exempt account, then selectNetwork filters the candidates into a PolicyResult.
 * findBoundNetwork runs that selection through tryBindCandidate, binding with Network.bindSocket
 * on Android M and later or through the hidden NetworkUtils call before M. No state is held; each
 * call reads the settings and networks afresh.
 */
package com.galsatro.app.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ExceptionUtils;

public abstract class MainVpnNetworkPolicy {
    /**
     * Outcome of selectNetwork. NONE means at least one network was kept. Otherwise the first of
     * these that holds is used: usable Wi-Fi seen, usable internet dropped by the mobile-data
     * rule, or nothing usable. CELLULAR_PRESENT is returned early when Wi-Fi-only mode meets a
     * usable cellular network.
     */
    public enum BlockReason {
        NONE,
        NO_NETWORK,
        MOBILE_DISABLED,
        CELLULAR_PRESENT,
        WIFI_CONNECTED
    }

    /**
     * Capabilities of one network as read by addCandidate. The network is typed as Object, so
     * selectNetwork and tryBindCandidate work on any value, and findBoundNetwork casts it back to
     * Network.
     */
    public static final class NetworkCandidate {
        @Nullable
        public final Object network;
        public final boolean internet;
        public final boolean vpn;
        public final boolean cellular;
        public final boolean localTransport;
        public final boolean wifi;

        public NetworkCandidate(
                @Nullable final Object network,
                final boolean internet,
                final boolean vpn,
                final boolean cellular,
                final boolean localTransport,
                final boolean wifi
        ) {
            this.network = network;
            this.internet = internet;
            this.vpn = vpn;
            this.cellular = cellular;
            this.localTransport = localTransport;
            this.wifi = wifi;
        }

        /**
         * Counts as Wi-Fi only with a network present, the Wi-Fi transport, and no VPN flag;
         * selectNetwork uses this to set wifiConnected.
         */
        public boolean isWifiUsable() {
            return network != null && wifi && !vpn;
        }

        /**
         * Candidates failing this test are skipped entirely by selectNetwork, so they can neither
         * be kept nor set hadUsableInternet.
         */
        public boolean isInternetUsable() {
            return network != null && internet && !vpn;
        }
    }

    public static final class PolicyResult {
        @NonNull
        public final List<Object> networks;
        @NonNull
        public final BlockReason reason;
        public final boolean wifiConnected;

        public PolicyResult(
                @NonNull final List<Object> networks,
                @NonNull final BlockReason reason,
                final boolean wifiConnected
        ) {
            // The caller's list is copied before wrapping, so later changes to it do not show
            // through, and the result cannot be modified.
            this.networks = Collections.unmodifiableList(new ArrayList<>(networks));
            this.reason = reason;
            this.wifiConnected = wifiConnected;
        }

        public boolean containsNetwork(@Nullable final Object network) {
            // Null never matches. Otherwise equals is used, which tryBindCandidate relies on to
            // confirm that a bound network is still allowed.
            return network != null && networks.contains(network);
        }

        @Nullable
        public Object firstNetwork() {
            // The first entry is the preferred network. selectNetwork keeps candidates in
            // collection order, so the active network comes first when it was read and allowed.
            return networks.isEmpty() ? null : networks.get(0);
        }

        public boolean getWifiConnected() {
            return wifiConnected;
        }
    }

    /**
     * Judges the raw descriptor; a false answer makes tryBindCandidate return null without
     * binding.
     */
    public interface NetworkFilter {
        boolean accepts(int fileDescriptor);
    }

    public interface ResultSupplier {
        PolicyResult get();
    }

    /**
     * accepts gates the bind and bindTo performs it; tryBindCandidate calls accepts once and
     * bindTo at most once.
     */
    public interface SocketBinder {
        boolean accepts(int fileDescriptor);

        void bindTo(Object network, int fileDescriptor)
                throws IOException, ClassNotFoundException, IllegalAccessException,
                NoSuchFieldException, NoSuchMethodException, InvocationTargetException;
    }

    @SuppressLint("BlockedPrivateApi")
    public static void bindSocketByNetId(Network network, int fd) throws
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException,
            InvocationTargetException {
        // Alias for bindSocketReflective, used by the pre-M path in findBoundNetwork.
        bindSocketReflective(network, fd);
    }

    @Nullable
    public static Network findBoundNetwork(
            @NonNull final Context context,
            final int fileDescriptor,
            @NonNull final NetworkFilter filter)
            throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        // Returns the bound network, or null in three cases: no network is allowed, the filter
        // refuses the descriptor, or the network is no longer in the policy after binding. Bind
        // failures propagate as the declared exceptions.
        return (Network) tryBindCandidate(
                fileDescriptor,
                () -> collectCandidates(context),
                new SocketBinder() {
                    @Override
                    public boolean accepts(final int fd) {
                        return filter.accepts(fd);
                    }

                    @Override
                    public void bindTo(final Object network, final int fd)
                            throws
                            IOException,
                            ClassNotFoundException,
                            IllegalAccessException,
                            NoSuchFieldException,
                            NoSuchMethodException,
                            InvocationTargetException {
                        bindDescriptor((Network) network, fd);
                    }

                    public void bindDescriptor(final Network network, final int fd)
                            throws
                            IOException,
                            ClassNotFoundException,
                            IllegalAccessException,
                            NoSuchFieldException,
                            NoSuchMethodException,
                            InvocationTargetException {
                        // fromFd holds a duplicate of the descriptor. Binding the duplicate
                        // affects the same socket, and try-with-resources closes only the
                        // duplicate.
                        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(fd)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                network.bindSocket(pfd.getFileDescriptor());
                            } else {
                                // Before M there is no Network.bindSocket, so the netId path gets
                                // the duplicate's int descriptor.
                                bindSocketByNetId(network, pfd.getFd());
                            }
                        }
                    }
                }
        );
    }

    @NonNull
    public static PolicyResult collectCandidates(@NonNull final Context context) {
        // Missing keys default to an empty username and token, mobile data blocked, and Wi-Fi-only
        // off.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String settingsUsername = settings.getString("username", "");
        String settingsToken = settings.getString("token", "");
        // A token counts if it is non-empty; its content is not checked.
        boolean tokenChecker = settingsToken != null && !settingsToken.isEmpty();
        boolean disabledMobileData = settings.getBoolean("disabledMobileData", true);
        boolean onlyWifiConnection = settings.getBoolean("onlyWifiConnection", false);
        List<NetworkCandidate> candidates = new ArrayList<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the empty list still goes through buildPolicyResult, which
        // yields no networks and reason NO_NETWORK.
        if (manager == null) {
            return buildPolicyResult(
                    candidates,
                    disabledMobileData,
                    onlyWifiConnection,
                    settingsUsername,
                    tokenChecker
            );
        }
        try {
            // The active network is added first so it becomes firstNetwork when allowed. If
            // getAllNetworks lists it again, selectNetwork keeps only the first copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                addCandidate(manager, manager.getActiveNetwork(), candidates);
            }
            Network[] networks = manager.getAllNetworks();
            if (networks != null) {
                for (final Network network : networks) {
                    addCandidate(manager, network, candidates);
                }
            }
        } catch (RuntimeException ignored) {
            // A runtime failure while reading networks discards any partial list, so the policy
            // sees no networks at all.
            candidates.clear();
        }
        return buildPolicyResult(
                candidates,
                disabledMobileData,
                onlyWifiConnection,
                settingsUsername,
                tokenChecker
        );
    }

    public static void addCandidate(
            @NonNull final ConnectivityManager manager,
            @Nullable final Network network,
            @NonNull final List<NetworkCandidate> candidates
    ) {
        // Null networks, and networks whose capabilities cannot be read, are skipped without a
        // candidate.
        if (network == null) {
            return;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null) {
            return;
        }
        // Local transports are Wi-Fi, Ethernet, Bluetooth, and USB on S and later. Because &&
        // binds tighter than ||, the SDK check applies only to USB.
        boolean localTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB);
        // Flagged VPN if it has the VPN transport, or if it lacks NOT_VPN and is not Wi-Fi.
        // Example: a cellular network without NOT_VPN is flagged and later ignored, while Wi-Fi
        // without NOT_VPN is not.
        boolean vpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        candidates.add(new NetworkCandidate(
                network,
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                vpn,
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                localTransport,
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        ));
    }

    @SuppressLint("BlockedPrivateApi")
    public static void bindFileDescriptor(Network network, FileDescriptor fileDescriptor)
            throws
            IOException,
            ClassNotFoundException,
            IllegalAccessException,
            NoSuchFieldException,
            NoSuchMethodException,
            InvocationTargetException {
        // From M the descriptor is bound directly. Earlier releases duplicate it to get an int fd
        // for the netId path, then close the duplicate, leaving the caller's descriptor open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            network.bindSocket(fileDescriptor);
            return;
        }
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.dup(fileDescriptor)) {
            bindSocketReflective(network, descriptor.getFd());
        }
    }

    // Pre-M fallback: binds the socket through the hidden NetworkUtils API using the network's netId.
    @SuppressLint("BlockedPrivateApi")
    public static void bindSocketReflective(
            final Network network,
            final int fileDescriptor
    ) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        // Reads the private netId field of Network, then calls bindSocketToNetwork(fd, netId) on
        // NetworkUtils by reflection. A missing member surfaces as one of the declared reflective
        // exceptions.
        final Field netId = Network.class.getDeclaredField("netId");
        netId.setAccessible(true);
        Class<?> cNetworkUtils = Class.forName("android.net.NetworkUtils");
        @SuppressLint("DiscouragedPrivateApi")
        Method mBind = cNetworkUtils.getDeclaredMethod(
                "bindSocketToNetwork",
                int.class,
                int.class
        );
        Object result = mBind.invoke(null, fileDescriptor, netId.getInt(network));
        // Only an Integer result of 0 counts as success; any other result, null included, goes to
        // ExceptionUtils.throwIoException.
        if (
                result instanceof Integer
                        && (Integer) result == 0
        ) {
            return;
        }
        ExceptionUtils.throwIoException("Cannot bind VPN socket to the permitted network");
    }

    public static boolean hasValidCredentials(@NonNull final Context context) {
        // Reads the same keys as collectCandidates, so a blank token gives false whatever the
        // username.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String settingsUsername = settings.getString("username", "");
        final String settingsToken = settings.getString("token", "");
        final boolean tokenChecker = settingsToken != null && !settingsToken.isEmpty();
        return isExemptUser(settingsUsername, tokenChecker);
    }

    // A signed-in account with this username bypasses the mobile-data and Wi-Fi-only restrictions.
    public static boolean isExemptUser(@Nullable final String username, final boolean hasToken) {
        // The literal is the receiver of equals, so a null username returns false instead of
        // throwing.
        return hasToken && "222333".equals(username);
    }

    @Nullable
    public static Object tryBindCandidate(
            final int fileDescriptor,
            @NonNull final ResultSupplier resultSupplier,
            @NonNull final SocketBinder binder
    ) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException,
            NoSuchMethodException, InvocationTargetException {
        // The policy is taken twice: before binding to pick the network, and after it to confirm
        // the network is still allowed. A network that vanished or became restricted meanwhile
        // yields null.
        Object network = resultSupplier.get().firstNetwork();
        // The binder's accepts is asked only once a network exists; with none allowed, the
        // descriptor is never checked.
        if (network == null || !binder.accepts(fileDescriptor)) {
            return null;
        }
        binder.bindTo(network, fileDescriptor);
        return resultSupplier.get().containsNetwork(network) ? network : null;
    }

    @NonNull
    public static PolicyResult buildPolicyResult(
            @NonNull final List<NetworkCandidate> candidates,
            final boolean disabledMobileData,
            final boolean onlyWifiConnection,
            @Nullable final String settingsUsername,
            final boolean tokenChecker
    ) {
        // The exempt account turns both restrictions off; anyone else keeps the stored settings.
        // Example: disabledMobileData true, onlyWifiConnection false, non-exempt gives
        // mobileBlocked true and wifiOnly false.
        boolean exemptUser = isExemptUser(settingsUsername, tokenChecker);
        final boolean mobileBlocked = disabledMobileData && !exemptUser;
        final boolean wifiOnly = onlyWifiConnection && !exemptUser;
        return selectNetwork(candidates, mobileBlocked, wifiOnly);
    }

    @NonNull
    public static PolicyResult selectNetwork(
            @NonNull final List<NetworkCandidate> candidates,
            final boolean disabledMobileData,
            final boolean onlyWifiConnection
    ) {
        List<Object> networks = new ArrayList<>();
        boolean wifiConnected = false;
        // A full pass first, so a Wi-Fi network late in the list still excludes cellular
        // candidates that come before it.
        for (final NetworkCandidate c : candidates) {
            if (c.isWifiUsable()) {
                wifiConnected = true;
                break;
            }
        }
        boolean hadUsableInternet = false;
        for (final NetworkCandidate candidate : candidates) {
            if (!candidate.isInternetUsable()) {
                continue;
            }
            hadUsableInternet = true;
            // In Wi-Fi-only mode the first usable cellular network ends selection with an empty
            // list, discarding any networks already kept.
            if (onlyWifiConnection && candidate.cellular) {
                return new PolicyResult(Collections.emptyList(), BlockReason.CELLULAR_PRESENT, wifiConnected);
            }
            // With mobile data blocked, a candidate is dropped if it is cellular or has no local
            // transport. Example: usable Ethernet passes, while a usable network with none of the
            // listed transports is dropped.
            final boolean protectedMobileData = disabledMobileData
                    && (candidate.cellular || !candidate.localTransport);
            // When usable Wi-Fi exists, cellular candidates are dropped even if mobile data is
            // allowed.
            final boolean ignoredWifiFallback = wifiConnected && candidate.cellular;
            // Duplicates, such as the active network read twice, are kept once in first-seen
            // order.
            if (!protectedMobileData && !ignoredWifiFallback && !networks.contains(candidate.network)) {
                networks.add(candidate.network);
            }
        }
        BlockReason reason;
        if (!networks.isEmpty()) {
            reason = BlockReason.NONE;
        } else if (wifiConnected) {
            reason = BlockReason.WIFI_CONNECTED;
        } else if (hadUsableInternet && disabledMobileData) {
            reason = BlockReason.MOBILE_DISABLED;
        } else {
            reason = BlockReason.NO_NETWORK;
        }
        return new PolicyResult(networks, reason, wifiConnected);
    }
}
