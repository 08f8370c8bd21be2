/*
 * Runs tests of secondary screens against a backend started for each test: the help lists, the
 * customer-service and H5 web pages, the startup notice, the in-app update screen and service, and
 * the debug log entry. MainActivity instances are kept as controllers in mains so tearDown can
 * pause, stop and destroy them before the backend stops. Dialogs are found by their title text
 * through ShadowDialog. Activities started by a click are read from the shadow's queue and built
 * by hand. FileProvider's static roots cache is cleared after each test, because the next test has
 * a different files directory.
 */
package com.galsatro.app.ui;

import static com.galsatro.app.JobTestSupport.signIn;
import static com.galsatro.app.JobTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.service.UpgradeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** Help, customer service, startup notice, update and debug logs, each run from its screen. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasJobsTest {
    private Application app;
    private BackendServer backend;
    /**
     * Each openMain call adds its controller here; the notice and debug tests open two main
     * screens each.
     */
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = JobTestSupport.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        // Activities are torn down before the backend stops.
        for (ActivityController<MainActivity> main : mains) main.pause().stop().destroy();
        backend.stop();
        forgetFileProviderRoots();
    }

    /** FileProvider caches each authority's roots statically; the next test has another files dir. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Reads the private static field by reflection, so this depends on FileProvider keeping
        // the internal field name sCache.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The shown dialog whose title reads the given text, or null. */
    static Dialog dialogTitled(String title) {
        // Shown dialogs stay in the list after dismissal, so isShowing is checked; the first match
        // is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(R.id.title);
            if (dialog.isShowing() && view != null && title.equals(view.getText().toString())) return dialog;
        }
        return null;
    }

    static Dialog awaitDialog(String title) {
        // The wait and the return each look the dialog up, so the scan runs once more after the
        // wait has succeeded.
        waitUntil("dialog " + title, () -> dialogTitled(title) != null);
        return dialogTitled(title);
    }

    private MainActivity openMain(int tab) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("selected_tab", tab);
        mains.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // Returns the activity of the controller just added.
        return mains.get(mains.size() - 1).get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void helpGroupsAndQuestions() {
        // The help screen fills both lists asynchronously, so the test polls for the first group's
        // two questions before reading any rows.
        UsageHelpActivity help = Robolectric.buildActivity(UsageHelpActivity.class,
                new Intent(app, UsageHelpActivity.class)).setup().get();
        RecyclerView groups = help.findViewById(R.id.rvQuestionGroup);
        RecyclerView questions = help.findViewById(R.id.rv_question_list);
        waitUntil("first group's questions", () -> questions.getChildCount() == 2);
        assertEquals("新手入门", text(groups.getChildAt(0), R.id.tv_question_button));
        assertEquals("如何连接加速？", text(questions.getChildAt(0), R.id.tv_question_title));

        // Clicking the second group replaces the question list. The wait checks both the count and
        // the first title, because the old list also has two rows.
        groups.getChildAt(1).findViewById(R.id.ll_question_button_container).performClick();
        waitUntil("second group's questions", () -> questions.getChildCount() == 2
                && "如何购买套餐？".equals(text(questions.getChildAt(0), R.id.tv_question_title)));
        questions.getChildAt(0).findViewById(R.id.ll_question_item).performClick();
        // This question's answer opens in a dialog titled with the question itself.
        assertEquals("在「商城」选择套餐并使用微信或支付宝支付。", text(awaitDialog("如何购买套餐？").getWindow().getDecorView(), R.id.message));

        // The second question opens a web page instead, at a path under the backend's base URL.
        questions.getChildAt(1).findViewById(R.id.ll_question_item).performClick();
        Intent page = shadowOf(help).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(backend.baseUrl() + "/h5/page/refund_abount", page.getStringExtra("url"));
    }

    @Test
    public void customerServiceOpensWithTheSessionToken() {
        signIn(app, backend, "13800000041", "secret41");
        MainActivity main = openMain(3);
        // The customer-service item starts WebActivity, and building the activity from that intent
        // runs its first load.
        main.findViewById(R.id.customAccountKf).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        String loaded = shadowOf(web.webView).getLastLoadedUrl();
        Uri uri = Uri.parse(loaded);
        assertEquals("127.0.0.1", uri.getHost());
        // The loaded URL points at the backend on loopback and carries the customer-service page
        // as redirect_url.
        assertTrue(loaded, uri.getQueryParameter("redirect_url").endsWith("/h5/page/kf"));
        assertEquals(APPV1Client.token, shadowOf(web.webView).getLastAdditionalHttpHeaders().get("Access-Token"));
        // The non-empty check keeps the token equality above from passing with two empty values.
        assertTrue(!APPV1Client.token.isEmpty() && !web.hasError);
    }

    /** An H5 page whose server can't be reached shows the error page; an unknown error (-1) or a page that loads doesn't. */
    @Test
    public void webPageErrorShowsTheErrorPage() {
        signIn(app, backend, "13800000441", "secret441");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra("url", backend.baseUrl() + "/h5/page/refund_abount")).setup().get();
        // The WebViewClient callbacks are driven by hand, since the shadow WebView does not run
        // the page load itself.
        android.webkit.WebViewClient client = shadowOf(web.webView).getWebViewClient();
        String url = shadowOf(web.webView).getLastLoadedUrl();
        View errorPage = web.statePage.findViewById(R.id.btnTryAgain);

        // Three loads in turn on the same activity. A host-lookup failure shows the error page; a
        // load failing with -1 and a clean load each leave it hidden, so the error page is reset
        // for each new load.
        load(web, client, url, android.webkit.WebViewClient.ERROR_HOST_LOOKUP);
        assertTrue(errorPage.isShown());
        load(web, client, url, -1);
        assertFalse(errorPage.isShown());
        load(web, client, url, 0);
        assertFalse(errorPage.isShown());
    }

    /** An app host's page loads, with the bridge, over https only; the configured server also over its own scheme. */
    @Test
    public void appPagesOverCleartextHttpAreRefused() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra("url", "http://h5.hotspot.example/h5/page/kf")).setup().get();
        // A cleartext URL for the app host is refused before loading: nothing is loaded and the
        // error page shows.
        assertNull(shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(web.statePage.findViewById(R.id.btnTryAgain).isShown());
        android.webkit.WebViewClient client = shadowOf(web.webView).getWebViewClient();
        // Returning true blocks the navigation. Plain http to the app host is blocked, https is
        // let through, and the backend's own base URL is let through too.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, "http://h5.hotspot.example/h5/page/kf"));
        assertFalse(client.shouldOverrideUrlLoading(web.webView, "https://h5.hotspot.example/h5/page/kf"));
        assertFalse(client.shouldOverrideUrlLoading(web.webView, backend.baseUrl() + "/h5/page/kf"));

        WebActivity secure = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
                .putExtra("url", "https://h5.hotspot.example/h5/page/kf")).setup().get();
        assertEquals("https://h5.hotspot.example/h5/page/kf", shadowOf(secure.webView).getLastLoadedUrl());
    }

    /** The callbacks WebView makes for one main-frame load that fails with this error code (0: loads). */
    private static void load(WebActivity web, android.webkit.WebViewClient client, String url, int errorCode) {
        // Follows the callback order of a main-frame load: started, an optional error, commit,
        // finished.
        client.onPageStarted(web.webView, url, null);
        if (errorCode != 0) {
            // Minimal request and error objects. isForMainFrame returns true so the error concerns
            // the page itself.
            client.onReceivedError(web.webView, new android.webkit.WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(url); }
                public boolean isForMainFrame() { return true; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
            }, new android.webkit.WebResourceError() {
                public int getErrorCode() { return errorCode; }
                public CharSequence getDescription() { return "net::ERR"; }
            });
        }
        client.onPageCommitVisible(web.webView, url);
        client.onPageFinished(web.webView, url);
        // Advances the main looper by one second so UI updates posted by the callbacks run before
        // the caller's assertion.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void startupNoticeAndNoMoreReminders() throws Exception {
        // The returned id is what the confirm button must save as the no-remind id.
        int id = backend.publishNotice("维护通知", "今晚 23:00 至 24:00 维护。");
        signIn(app, backend, "13800000042", "secret42");
        openMain(0);
        Dialog notice = awaitDialog("维护通知");
        assertEquals("今晚 23:00 至 24:00 维护。", text(notice.getWindow().getDecorView(), R.id.message));
        // The positive button stores the notice id under no_remind_notice_id in the notice
        // preferences.
        notice.findViewById(R.id.positive_button).performClick();
        assertEquals(id, app.getSharedPreferences("notice", 0).getInt("no_remind_notice_id", 0));

        openMain(0);
        // The absence of a dialog cannot be awaited, so the test idles the looper for 1.5 s in 20
        // ms steps and fails as soon as the notice appears.
        long until = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < until) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            assertNull("notice shown again", dialogTitled("维护通知"));
        }
    }

    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        // Small fake archive bytes; the test only checks that they reach the target file
        // unchanged.
        byte[] apk = "PK\3\4 galsatro 1.1".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Publishes a release one version code above the installed app, so the update prompt
        // appears.
        int current = (int) app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        backend.publishRelease(current + 1, "1.1", "修复已知问题\n提升连接稳定性", false, apk);
        signIn(app, backend, "13800000043", "secret43");
        MainActivity main = openMain(0);
        // This dialog's negative button starts the update screen, as the next assertion checks.
        awaitDialog("发现新版本").findViewById(R.id.negative_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());

        // The file the download is written to. Install permission and archive info are stubbed for
        // this path so the install step can proceed in the test.
        File target = new File(app.getFilesDir(), "updates/" + app.getPackageName() + ".apk");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(),
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        // peek leaves the intent in the queue for getNextStartedActivity below.
        waitUntil("install intent", () -> shadowOf(upgrade).peekNextStartedActivity() != null);
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        Intent install = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is shared through the app's FileProvider authority, which is why tearDown clears
        // FileProvider's cached roots.
        assertEquals(app.getPackageName() + ".fileProvider", install.getData().getAuthority());
    }

    /** Leaving the update screen ends its download, so no install starts from the closed screen. */
    @Test
    public void leavingTheUpdateScreenEndsTheDownload() throws Exception {
        int current = (int) app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        // A 20480-byte release, so the slow server can send half of it and hold back the rest.
        backend.publishRelease(current + 1, "1.1", "修复已知问题", false, new byte[20480]);
        signIn(app, backend, "13800000046", "secret46");
        File target = new File(app.getFilesDir(), "updates/" + app.getPackageName() + ".apk");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(),
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        ActivityController<UpgradeActivity> screen = Robolectric.buildActivity(UpgradeActivity.class,
                new Intent(app, UpgradeActivity.class)).setup();
        UpgradeActivity upgrade = screen.get();
        // The button shows once the update check has found the newer release.
        waitUntil("new version", () -> upgrade.upgradeButton.getVisibility() == View.VISIBLE);

        java.util.concurrent.CountDownLatch left = new java.util.concurrent.CountDownLatch(1);
        // A single-connection server on a free loopback port serves the download slowly: it sends
        // the headers and 10240 bytes, then waits on the latch before sending the second half.
        try (java.net.ServerSocket slow = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (java.net.Socket socket = slow.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers.
                    while (!in.readLine().isEmpty()) { }
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                            + "Content-Length: 20480\r\n\r\n").getBytes());
                    socket.getOutputStream().write(new byte[10240]);
                    left.await();
                    socket.getOutputStream().write(new byte[10240]);
                } catch (Exception ignored) {
                }
            }).start();
            // The download URL is taken from this property while the click happens; finally points
            // the base URL back at the backend, even if the wait fails.
            System.setProperty("galsatro.base_url", "http://127.0.0.1:" + slow.getLocalPort());
            try {
                upgrade.upgradeButton.performClick();
                waitUntil("download started", () -> upgrade.progressBar.getVisibility() == View.VISIBLE);
            } finally {
                backend.useAsBaseUrl();
            }
            // Kept before the screen is destroyed so the thread can be joined afterwards.
            Thread download = upgrade.downloadThread;
            screen.pause().stop().destroy();
            // The rest of the body is released only once the screen is gone, so a download that
            // kept running would complete and try to install.
            left.countDown();
            // The join is bounded, so a hung download thread cannot stall the suite.
            download.join(10_000);
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // No install intent may be started from the destroyed screen.
        assertNull(shadowOf(upgrade).peekNextStartedActivity());
    }

    /** The update service stops when restarted without its intent, and tells the user when a download fails. */
    @Test
    public void updateServiceStopsWithoutItsUrlAndOnADownloadError() {
        UpgradeService restarted = Robolectric.buildService(UpgradeService.class).create().get();
        // A null intent is what the system passes when it restarts a sticky service; with no URL
        // to fetch, the service must stop itself.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        // A path the backend does not serve, so the download fails and the service stops after
        // showing a toast.
        UpgradeService failing = Robolectric.buildService(UpgradeService.class, new Intent()
                .putExtra("downloadUrl", backend.baseUrl() + "/missing.apk")).create().startCommand(0, 1).get();
        waitUntil("download error", () -> shadowOf(failing).isStoppedBySelf());
        assertEquals("更新下载失败", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugLogsOnlyForTheDiagnosticAccount() {
        signIn(app, backend, "13800000045", "secret45");
        MainActivity main = openMain(3);
        // Waits for the profile to load, so the GONE check sees the settled state rather than the
        // initial one.
        waitUntil("user info", () -> "13800000045".equals(text(main.getWindow().getDecorView(), R.id.tvUsername)));
        assertEquals(View.GONE, main.findViewById(R.id.customVpnLog).getVisibility());

        // Signs in again as the diagnostic account; the new main screen reads the current session.
        signIn(app, backend, "222333", "secret45");
        MainActivity diagnostic = openMain(3);
        View vpnLog = diagnostic.findViewById(R.id.customVpnLog);
        waitUntil("debug items", () -> vpnLog.getVisibility() == View.VISIBLE);
        vpnLog.performClick();
        Intent intent = shadowOf(diagnostic).getNextStartedActivity();
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        // Opened from the VPN log item, the debug screen runs in VPN mode and takes that item's
        // title.
        assertTrue(debug.vpnMode);
        assertEquals("VPN日志", debug.getTitle().toString());
    }
}
