package com.galsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.galsatro.app.api.ApiCallback;
import com.galsatro.app.api.UserApi;
import com.galsatro.app.data.AuthData;
import com.galsatro.app.ui.MainActivity;
import com.galsatro.app.ui.fragment.HomeFragment;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import unnamed.ApiUrls;
import unnamed.SessionPrefs;

/**
 * What the job tests share: the backend stand-in as the app's base URL, a signed-in account made
 * through the app's own login request, and a wait that runs the main looper while requests run on
 * the app's background threads.
 */
public final class JobTestSupport {
    private JobTestSupport() {
    }

    /**
     * A new backend stand-in, set as the app's base URL; stop it after the test. ApiUrls builds its
     * H5 links once at class load, so every test of a run takes the port those links name.
     */
    public static BackendServer startBackend() {
        return BackendServer.start(Uri.parse(ApiUrls.lockAccountUrl).getPort()).useAsBaseUrl();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until Home (MainActivity's first tab) has settled: the account's info came and the
     * channel reload it starts has been saved. Tests don't poll ChannelDao meanwhile: each of its
     * reads closes the shared database, which would break a save in progress.
     */
    public static void settleHome(MainActivity main) {
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_tag_0");
        waitUntil("Home settled", () -> home.channelsLoaded.get() && SessionPrefs.getUserData(main) != null
                && !home.fetchRunning.get() && !home.pendingRefresh.get());
        Future<?> loaded = home.executor.submit(() -> { });
        waitUntil("channel load", loaded::isDone);
    }

    /** Makes the account at the stand-in and stores its session as LoginActivity does after auth. */
    public static void signIn(Context context, BackendServer backend, String username, String password) {
        backend.createAccount(username, password);
        Object result = auth(username, password);
        if (!(result instanceof AuthData)) {
            fail("auth refused: " + result);
        }
        SessionPrefs.saveLogin(context, username, password, (AuthData) result);
        assertEquals(username, SessionPrefs.getCachedCredentials(context).getUsername());
    }

    /** The stand-in's answer to the app's login request: the AuthData, "code msg", or the exception. */
    public static Object auth(String username, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        new UserApi().authenticate(username, password).start(new ApiCallback<AuthData>() {
            @Override
            public void onSuccess(AuthData data) {
                result.set(data);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                result.set(errorCode + " " + errorMessage);
            }

            @Override
            public void onException(Exception e) {
                result.set(e);
            }
        });
        waitUntil("auth", () -> result.get() != null);
        return result.get();
    }
}
