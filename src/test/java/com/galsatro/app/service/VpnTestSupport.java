package com.galsatro.app.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.galsatro.app.EventBus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ChannelDatabaseHelper;
import unnamed.LineEndedConnection;

/**
 * What the VPN tests share: shadows for the parts of the system Robolectric leaves out (a tun
 * interface, socket protection), a Wi-Fi upstream, a signed-in user with one profile, and a wait
 * that runs the main looper.
 */
public final class VpnTestSupport {
    private VpnTestSupport() {
    }

    /** VpnService.protect(int) on a device; Robolectric's answers false. */
    @Implements(VpnService.class)
    public static class ProtectingVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(int fd) {
            return true;
        }
    }

    /** The system's tun interface: the builder's address calls are taken, establish gives a descriptor. */
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        /** The packages the tunnel was limited to. */
        public static final List<String> allowed = new ArrayList<>();
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            allowed.add(packageName);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            File tun = File.createTempFile("tun", ".fd");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /**
     * Descriptors without JDK internals: fromFd wraps the socket it is given, and a descriptor's
     * number is a real one of its own (a duplicate of stderr, which nothing reads from), closed with it.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class TunFd extends ShadowParcelFileDescriptor {
        private int fd = -1;

        @Implementation
        protected static ParcelFileDescriptor fromFd(int socket) throws IOException {
            File file = File.createTempFile("sock", ".fd");
            file.deleteOnExit();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }

        @Implementation
        protected int getFd() {
            if (fd < 0) fd = NativeHelp.dup(2);
            return fd;
        }

        @Implementation
        protected int detachFd() {
            int detached = getFd();
            fd = -1;
            return detached;
        }

        @Implementation
        protected void close() throws IOException {
            if (fd >= 0) NativeHelp.close(fd);
            fd = -1;
            super.close();
        }
    }

    /** Clears what the app keeps in static fields between tests. */
    public static void resetStatics() {
        NetCoreService.state = ServiceState.State.UNCONNECTED;
        NetCoreService.connected = false;
        NetCoreService.instance = null;
        NetCoreService.lastServerHalt = null;
        LineEndedConnection.instance = null;
        HotspotConnectVpnService.instance = null;
        EventBus.getInstance().subjects.clear(); // a new process's bus: no state or event of an earlier test
    }

    /** One Wi-Fi network with internet, the only upstream. */
    public static Network seedWifi(Context context) {
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        connectivity.clearAllNetworks();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network wifi = ShadowNetwork.newInstance(1);
        connectivity.addNetwork(wifi, info);
        connectivity.setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        connectivity.setNetworkCapabilities(wifi, capabilities);
        return wifi;
    }

    /** A signed-in user and one channel whose profile is the given OpenVPN config. */
    static void seedProfile(Context context, String content) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("username", "13800000000")
                .putString("token", "token-1")
                .apply();
        ChannelDatabaseHelper.initInstance(context, "galsatro.db", 8);
        SQLiteDatabase db = ChannelDatabaseHelper.getInstance().getWritableDatabase();
        db.delete("channel", null, null);
        db.delete("profile", null, null);
        ContentValues channel = new ContentValues();
        channel.put("channel_uid", 1);
        channel.put("weight", 1);
        channel.put("style", 0);
        channel.put("name", "Line 1");
        channel.put("info", "");
        channel.put("type", "general4");
        channel.put("vip", 0);
        channel.put("is_test", 0);
        db.insert("channel", null, channel);
        ContentValues profile = new ContentValues();
        profile.put("channel_uid", 1);
        profile.put("profile_uid", 1);
        profile.put("name", "UDP");
        profile.put("enabled", 1);
        profile.put("type", "general4");
        profile.put("content", content);
        db.insert("profile", null, profile);
    }

    /** Runs the main looper until the condition holds; the client thread posts there. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached in time; state=" + NetCoreService.getCurrentState() + " log:\n" + NetCoreService.getLogText());
            Thread.sleep(20);
        }
    }

    static void awaitState(ServiceState.State expected) throws InterruptedException {
        await(() -> NetCoreService.getCurrentState() == expected);
    }

    /** A screen that is showing, for the EventBus observers. */
    static final class ShowingScreen implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        ShowingScreen() {
            registry.setCurrentState(Lifecycle.State.RESUMED);
        }

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }
}
