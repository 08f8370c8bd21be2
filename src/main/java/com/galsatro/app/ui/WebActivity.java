/*
 * Shows one web page inside an activity, with a toolbar and a content card whose margins grow by
 * the system-bar and cutout insets on API 35 and above. onCreate reads the "url" and "title_bar"
 * extras and builds the WebView, and loadPage loads the URL only after its scheme, host and
 * network checks pass. WebPageClient and WebViewChromeClient drive the progress bar, the title and
 * the StatePage through the shared fields errorState, errorCode, hasError and timeoutRunnable. A
 * load error is shown only after an 800 ms delayed check. Page script reaches the app through
 * JsBridge, and bridge calls that touch the UI are passed as messages to MessageHandler on the
 * main looper.
 */
package com.galsatro.app.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.alibaba.fastjson.JSON;
import com.galsatro.app.APPV1Client;
import com.galsatro.app.EventBus;
import com.galsatro.app.R;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.components.CustomWebView;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.UserData;
import com.galsatro.app.service.NetCoreService;
import com.galsatro.app.service.ServiceState;
import com.galsatro.app.ui.register.LoginActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import unnamed.StatusBarUtils;
import unnamed.DisplayUtils;
import unnamed.NetworkUtils;
import unnamed.SessionPrefs;
import unnamed.SignUtils;

public class WebActivity extends AppCompatActivity {

    public static final String TAG = "WebActivity";

    /**
     * Values of Message.what that MessageHandler switches on; they only need to differ from each
     * other.
     */
    private static final int NOMALPAGE = 874;
    private static final int LOGOUT = 875;
    private static final int COPYTEXT = 876;
    private static final int COPYSHARETEXT = 877;

    /**
     * Overwritten by the NetCoreService observer set up in onCreate and read by
     * JsBridge.getVpnState; it stays UNCONNECTED until the first state arrives.
     */
    public ServiceState.State vpnState = ServiceState.State.UNCONNECTED;

    public CustomWebView webView;

    public FrameLayout webViewContainer;
    public FrameLayout contentCard;
    public View rootView;
    public View toolbarContainer;
    public TextView toolbarTitle;
    public ImageButton refreshButton;
    public ProgressBar progressBar;

    public boolean nightMode = false;
    public boolean titleBarVisible = true;

    /**
     * Bound to the main looper because JsBridge methods run on a WebView background thread, so
     * clipboard, sharing, logout and page-state work is posted here instead of done directly.
     */
    public final Handler messageHandler = new MessageHandler(this);
    public StatePage statePage;
    /**
     * Set when a navigation to a host that isAppHost rejects is blocked; while it is true,
     * onPageCommitVisible and onPageFinished keep the error page, and scheduleTimeout does
     * nothing.
     */
    public boolean hasError = false;
    public String url;
    /**
     * Set by the error callbacks and cleared by onPageStarted and resetState; the delayed timeout
     * task reads it when it runs, so an error that a new page has already cleared is never shown.
     */
    public boolean errorState = false;
    /**
     * Holds the HTTP status or WebView error code for the error tip; 0 and -1 both mean no code is
     * shown.
     */
    public int errorCode = 0;
    /**
     * The pending delayed error display posted on statePage; it is kept so resetState and
     * scheduleTimeout can remove it before it runs.
     */
    public Runnable timeoutRunnable;

    /**
     * Margins read from the layout before any insets are applied, so each inset pass adds to the
     * original values instead of stacking on margins that earlier passes already grew.
     */
    public int toolbarMarginLeft, toolbarMarginTop, toolbarMarginRight;
    public int cardMarginLeft, cardMarginTop, cardMarginRight, cardMarginBottom;
    public int defaultTopMargin;

    @SuppressLint({"SetJavaScriptEnabled", "MissingInflatedId"})
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses go through goBackOrFinish, so the WebView history is walked before the
        // activity closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBackOrFinish();
            }
        });
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.activity_web);

        rootView = findViewById(R.id.web_root);
        webViewContainer = findViewById(R.id.web_view_container);
        contentCard = findViewById(R.id.content_card);
        toolbarContainer = findViewById(R.id.toolbar_container);
        toolbarTitle = findViewById(R.id.toolbar_title);
        refreshButton = findViewById(R.id.btn_refresh);
        progressBar = findViewById(R.id.web_progress);
        statePage = findViewById(R.id.stateContainer);

        // Must run before applyCardTopMargin and setupEdgeToEdge, which both read the captured
        // margins.
        captureMargins();

        findViewById(R.id.btn_back).setOnClickListener(v -> goBackOrFinish());
        refreshButton.setOnClickListener(v -> reloadPage());

        // Masks uiMode down to the night bits so the check ignores other flags such as the UI
        // type.
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        nightMode = mode == Configuration.UI_MODE_NIGHT_YES;
        setWindowBackground(window);

        Intent intent = getIntent();

        // Defaults to showing the toolbar when the extra is absent.
        titleBarVisible = intent.getBooleanExtra("title_bar", true);
        toolbarContainer.setVisibility(titleBarVisible ? View.VISIBLE : View.GONE);
        applyCardTopMargin(titleBarVisible);
        setupEdgeToEdge(window);


        NetCoreService.observeState(this, serviceState -> vpnState = serviceState.state);

        webView = new CustomWebView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webViewContainer.addView(webView, layoutParams);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.web_content_bg));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The long-click listener returns true and so consumes every long press, which keeps the
        // WebView's own long-press handling such as text selection from starting.
        webView.setLongClickable(false);
        webView.setOnLongClickListener(v -> true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Replaces the whole default user agent, so servers receive only this fixed string.
        webSettings.setUserAgentString("hotspot (Version 1.0)");
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // API 33 and above use algorithmic darkening, API 29 to 32 use force dark, and older
        // versions get no dark handling from the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            webSettings.setAlgorithmicDarkeningAllowed(nightMode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webSettings.setForceDark(nightMode ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new WebViewChromeClient());
        // Every page loaded in this WebView sees the bridge as window.appBridge;
        // shouldOverrideUrlLoading limits which http and https pages can be reached through
        // navigation.
        webView.addJavascriptInterface(new JsBridge(), "appBridge");
        url = intent.getStringExtra("url");
        loadPage();

        // The retry button reruns the full loadPage checks, whereas the toolbar refresh button
        // reloads the current page when one exists.
        statePage.setOnTrgAgainListener(this::loadPage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the WebView is destroyed and nulled, the null checks in goBackOrFinish and
        // reloadPage fall back to finish and loadPage.
        if (webView != null) {
            webView.destroy();
            webViewContainer.removeAllViews();
            webView = null;
        }
    }

    private void setWindowBackground(Window window) {
        StatusBarUtils.setGradientBackground(this,
                R.color.web_page_bg_start,
                R.color.web_page_bg_end);
    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * The casts need the parent layouts to supply MarginLayoutParams. defaultTopMargin is 12 dp in
     * pixels, for example 36 px at a density of 3.0.
     */
    public final void captureMargins() {
        ViewGroup.MarginLayoutParams toolbarLp = (ViewGroup.MarginLayoutParams) toolbarContainer.getLayoutParams();
        toolbarMarginLeft = toolbarLp.leftMargin;
        toolbarMarginTop = toolbarLp.topMargin;
        toolbarMarginRight = toolbarLp.rightMargin;

        ViewGroup.MarginLayoutParams cardLp = (ViewGroup.MarginLayoutParams) contentCard.getLayoutParams();
        cardMarginLeft = cardLp.leftMargin;
        cardMarginTop = cardLp.topMargin;
        cardMarginRight = cardLp.rightMargin;
        cardMarginBottom = cardLp.bottomMargin;
        defaultTopMargin = DisplayUtils.dp2px(this, 12.0F);
    }

    /**
     * A visible toolbar keeps the card's layout top margin; without it the card sits 12 dp from
     * the top. The method does nothing if the card has no layout params yet.
     */
    public final void applyCardTopMargin(boolean titleVisible) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentCard.getLayoutParams();
        if (lp == null) {
            return;
        }
        lp.topMargin = titleVisible ? cardMarginTop : defaultTopMargin;
        contentCard.setLayoutParams(lp);
    }

    /**
     * Below API 35 the window keeps its default fitting and no listener is installed. On 35 and
     * above the content draws under the system bars, and each inset dispatch recomputes both
     * margin sets from the captured values. The listener returns the insets unconsumed so child
     * views still receive them, and requestApplyInsets triggers the first pass.
     */
    public final void setupEdgeToEdge(Window window) {
        if (Build.VERSION.SDK_INT < 35) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
        ViewCompat.setOnApplyWindowInsetsListener(rootView,
                (view, insets) -> {
                    Insets systemInsets = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
                    );
                    applyToolbarInsets(systemInsets);
                    applyCardInsets(systemInsets);
                    return insets;
                });
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Left and right insets always apply, and the top inset only when the toolbar is shown: a
     * captured top of 8 px and a status-bar inset of 72 px give 80 px.
     */
    public final void applyToolbarInsets(Insets insets) {
        ViewGroup.MarginLayoutParams toolbarLp =
                (ViewGroup.MarginLayoutParams) toolbarContainer.getLayoutParams();
        toolbarLp.leftMargin = toolbarMarginLeft + insets.left;
        toolbarLp.topMargin = toolbarMarginTop + (titleBarVisible ? insets.top : 0);
        toolbarLp.rightMargin = toolbarMarginRight + insets.right;
        toolbarContainer.setLayoutParams(toolbarLp);
    }

    /**
     * When the toolbar is shown it has already taken the top inset, so the card keeps its base
     * top. When it is hidden the card takes 12 dp plus the inset, for example 36 + 72 = 108 px.
     * The bottom always adds the navigation-bar inset.
     */
    public final void applyCardInsets(Insets insets) {
        ViewGroup.MarginLayoutParams cardLp =
                (ViewGroup.MarginLayoutParams) contentCard.getLayoutParams();
        cardLp.leftMargin = cardMarginLeft + insets.left;
        int baseTop = titleBarVisible ? cardMarginTop : defaultTopMargin;
        cardLp.topMargin = baseTop + (titleBarVisible ? 0 : insets.top);
        cardLp.rightMargin = cardMarginRight + insets.right;
        cardLp.bottomMargin = cardMarginBottom + insets.bottom;
        contentCard.setLayoutParams(cardLp);
    }

    public final void goBackOrFinish() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Shows loading at 10 %. If the WebView has loaded a page it reloads that page; otherwise
     * getUrl is null (for example when the first validation failed) and the full loadPage path
     * runs again.
     */
    public final void reloadPage() {
        statePage.setPageState(StatePage.PageState.LOADING);
        setProgressValue(10);
        if (webView != null && webView.getUrl() != null) {
            webView.reload();
        } else {
            loadPage();
        }
    }

    /**
     * The checks run in order: blank URL, non-http(s) scheme, rejected host and no network. Each
     * failure shows the error page and hides the progress bar; only the network failure formats
     * its tip with code -1. hasError is cleared once the URL is non-blank, so a blocked earlier
     * navigation no longer suppresses the normal page.
     */
    public void loadPage() {
        if (url == null || url.trim().isEmpty()) {
            statePage.setPageState(StatePage.PageState.ERROR);
            statePage.setErrorTips(getString(R.string.web_error_tips_no_code));
            setProgressValue(0);
            return;
        }
        statePage.setPageState(StatePage.PageState.LOADING);
        setProgressValue(8);
        hasError = false;

        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            statePage.setPageState(StatePage.PageState.ERROR);
            statePage.setErrorTips(getString(R.string.web_error_tips_no_code));
            setProgressValue(0);
            return;
        }
        if (!isAppHost(url)) {
            statePage.setPageState(StatePage.PageState.ERROR);
            statePage.setErrorTips(getString(R.string.web_error_tips_no_code));
            setProgressValue(0);
            return;
        }
        if (!NetworkUtils.isNetworkConnected(this)) {
            statePage.setPageState(StatePage.PageState.ERROR);
            statePage.setErrorTips(getString(R.string.web_error_tips, -1));
            setProgressValue(0);
            return;
        }

        String baseUrl = unnamed.ApiUrls.baseUrl();
        String baseUrlHttps = baseUrl.replace("http://", "https://");
        if (url.startsWith(baseUrl) || url.startsWith(baseUrlHttps)) {
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Access-Token", APPV1Client.token);
            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(url);
        }
    }

    private static boolean isAppHost(String pageUrl) {
        try {
            String host = Uri.parse(pageUrl).getHost();
            if (host == null || pageUrl.indexOf('\\') >= 0) {
                return false;
            }
            String lowerHost = host.toLowerCase();
            // The bridge hands out the token, so app pages come over https; only the configured
            // server may use the scheme that its setting names.
            Uri base = Uri.parse(unnamed.ApiUrls.baseUrl());
            boolean secure = pageUrl.startsWith("https://");
            return secure && (lowerHost.equals("hotspot.example") || lowerHost.endsWith(".hotspot.example"))
                    || lowerHost.equals(base.getHost()) && (secure || pageUrl.startsWith(base.getScheme() + "://"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Zero or less cancels any fade, hides the bar and resets it. Other values show the bar
     * clamped to 5..100, so 3 shows as 5 and 150 as 100. At 100 or more the bar fades out over 180
     * ms and is then reset; a cancel skips that end action, which is why the zero branch resets
     * alpha itself.
     */
    public final void setProgressValue(int progress) {
        if (progressBar == null) {
            return;
        }
        if (progress <= 0) {
            progressBar.animate().cancel();
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
            progressBar.setAlpha(1f);
            return;
        }
        if (progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setAlpha(1f);
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(Math.max(5, Math.min(progress, 100)));
        if (progress >= 100) {
            progressBar.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction(() -> {
                        progressBar.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                        progressBar.setAlpha(1f);
                    })
                    .start();
        }
    }

    /**
     * A null or blank page title falls back to the app name.
     */
    public final void setToolbarTitle(String title) {
        if (toolbarTitle == null) {
            return;
        }
        if (title != null && !title.trim().isEmpty()) {
            toolbarTitle.setText(title);
        } else {
            toolbarTitle.setText(R.string.app_name);
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * reachable; messages that arrive after the activity is collected are dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference activityRef;

        public MessageHandler(WebActivity context) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            WebActivity activity = (WebActivity) activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Sent by JsBridge.endLoading; shows the normal page regardless of the error
                // flags.
                case NOMALPAGE:
                    getStatePage(activity).setPageState(StatePage.PageState.NORMAL);
                    break;
                // Stops the VPN and clears the saved session before opening LoginActivity with
                // CLEAR_TOP and closing this screen.
                case LOGOUT:
                    NetCoreService.stopVpn();
                    SessionPrefs.logout(activity);
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                    break;
                // msg.obj is the text passed to copyToClipBoard; it goes onto the clipboard as
                // plain text, and a toast confirms the copy.
                case COPYTEXT:
                    String cpText = (String) msg.obj;
                    ClipboardManager cpm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    cpm.setPrimaryClip(ClipData.newPlainText("label", cpText));
                    Toast.makeText(activity, "已成功复制到剪切板", Toast.LENGTH_SHORT).show();
                    break;
                // Sends the text as a WeChat text message to a chat session; the current time in
                // milliseconds serves as the request's transaction id.
                case COPYSHARETEXT:
                    String shareText = (String) msg.obj;
                    String appid = "YOUR_WECHAT_APP_ID";
                    IWXAPI api = WXAPIFactory.createWXAPI(activity, appid, false);
                    WXTextObject textObject = new WXTextObject();
                    textObject.text = shareText;
                    WXMediaMessage msgObj = new WXMediaMessage();
                    msgObj.mediaObject = textObject;
                    msgObj.description = shareText;

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msgObj;
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                    break;
            }
        }
    }

    /**
     * Returning true from the dialog hooks means the app handles alert and confirm itself. Each
     * dialog cannot be cancelled or closed by an outside touch, so it closes only through a button
     * that resolves the JsResult and lets the page script continue.
     */
    public class WebViewChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            CustomDialog dialog = new CustomDialog.Builder(view.getContext())
                    .setTitle("提示")
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton("确定",
                            (dialog1, which) -> {
                                dialog1.dismiss();
                                result.confirm();
                            }).create();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The button given as negative confirms and the one given as positive cancels.
            CustomDialog dialog = new CustomDialog.Builder(view.getContext())
                    .setTitle("确认")
                    .setCanceledOnTouchOutside(false)
                    .setCancelable(false)
                    .setMessage(message)
                    .setNegativeButton("确定",
                            (dialog1, which) -> {
                                dialog1.dismiss();
                                result.confirm();
                            }).setPositiveButton("取消", (dialog1, which) -> {
                        dialog1.dismiss();
                        result.cancel();
                    }).create();

            dialog.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            updateProgress(WebActivity.this, newProgress);
        }

        /**
         * Titles that arrive while errorState is set are ignored, so an error page's title does
         * not replace the toolbar text.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (!isErrorState(WebActivity.this)) {
                updateTitle(WebActivity.this, title);
            }
        }
    }

    public class WebPageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setErrorState(WebActivity.this, false);
            setErrorCode(WebActivity.this, 0);
            resetState();
            updateProgress(WebActivity.this, 10);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            if (isErrorState(WebActivity.this)) {
                return;
            }
            resetState();

            if (getHasError(WebActivity.this)) {
                return;
            }
            getStatePage(WebActivity.this).setPageState(StatePage.PageState.NORMAL);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isErrorState(WebActivity.this)) {
                return;
            }
            resetState();

            if (!getHasError(WebActivity.this)) {
                getStatePage(WebActivity.this).setPageState(StatePage.PageState.NORMAL);
            }
            updateProgress(WebActivity.this, 100);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((request != null && !request.isForMainFrame())) {
                    return;
                }
                if (error != null && error.getErrorCode() == -1) {
                    return;
                }
            }
            setErrorState(WebActivity.this, true);
            getTag();
            int code = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (error != null) {
                    code = error.getErrorCode();
                }
                setErrorCode(WebActivity.this, code);
            } else {
                setErrorCode(WebActivity.this, -1);
            }
            updateProgress(WebActivity.this, 0);
            scheduleTimeout();
        }

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            // On API 23 and above the request-based overload handles errors, so this one returns
            // there to avoid handling each error twice.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            setErrorState(WebActivity.this, true);
            setErrorCode(WebActivity.this, errorCode);
            updateProgress(WebActivity.this, 0);
            scheduleTimeout();
        }

        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            // Only main-frame responses count. A 404, for example, stores 404 and the tip is later
            // formatted with that code.
            super.onReceivedHttpError(view, request, errorResponse);
            if (request != null && !request.isForMainFrame()) {
                return;
            }
            setErrorState(WebActivity.this, true);
            if (errorResponse != null) {
                setErrorCode(WebActivity.this, errorResponse.getStatusCode());
            }
            updateProgress(WebActivity.this, 0);
            scheduleTimeout();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancels the request instead of continuing past the certificate error; super is
            // reached only when no handler is supplied.
            if (handler != null) {
                handler.cancel();
                return;
            }
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                try {
                    Uri requestUri = Uri.parse(url);
                    String host = requestUri.getHost();
                    if (host != null) {
                        if (isAppHost(url)) {
                            setHasError(WebActivity.this, false);
                            return false;
                        }
                    }
                    // 跳转到外部域名，直接显示错误页
                    setHasError(WebActivity.this, true);
                    resetState();
                    setErrorState(WebActivity.this, true);
                    setErrorCode(WebActivity.this, 0);
                    getStatePage(WebActivity.this).setPageState(StatePage.PageState.ERROR);
                    getStatePage(WebActivity.this).setDefaultTips();
                    updateProgress(WebActivity.this, 0);
                    view.stopLoading();
                    return true;
                } catch (Exception e) {
                    setHasError(WebActivity.this, true);
                    resetState();
                    setErrorState(WebActivity.this, true);
                    setErrorCode(WebActivity.this, 0);
                    getStatePage(WebActivity.this).setPageState(StatePage.PageState.ERROR);
                    getStatePage(WebActivity.this).setDefaultTips();
                    updateProgress(WebActivity.this, 0);
                    view.stopLoading();
                    return true;
                }
            }
            if (url != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    getTag();
                }
            }
            return true;
        }

        /**
         * Removes the pending timeout from statePage's queue and clears errorState and errorCode;
         * hasError is left for the navigation checks to manage.
         */
        public final void resetState() {
            if (getTimeoutRunnable(WebActivity.this) != null) {
                getStatePage(WebActivity.this).removeCallbacks(getTimeoutRunnable(WebActivity.this));
                setTimeoutRunnable(WebActivity.this, null);
            }
            setErrorState(WebActivity.this, false);
            setErrorCode(WebActivity.this, 0);
        }


        /**
         * Skipped while a blocked navigation already shows its own error. Any earlier pending task
         * is replaced, so several errors within 800 ms produce one display. The task checks
         * errorState again when it runs, so a page started in the meantime shows nothing. Codes
         * other than 0 and -1 are formatted into the tip, for example 404 or -2.
         */
        public final void scheduleTimeout() {
            if (getHasError(WebActivity.this)) {
                return;
            }
            if (getTimeoutRunnable(WebActivity.this) != null) {
                getStatePage(WebActivity.this).removeCallbacks(getTimeoutRunnable(WebActivity.this));
            }
            setTimeoutRunnable(WebActivity.this, new Runnable() {
                @Override
                public void run() {
                    if (isErrorState(WebActivity.this)) {
                        getStatePage(WebActivity.this).setPageState(StatePage.PageState.ERROR);
                        if (getErrorCode(WebActivity.this) != 0 && getErrorCode(WebActivity.this) != -1) {
                            getStatePage(WebActivity.this).setErrorTips(getString(R.string.web_error_tips, getErrorCode(WebActivity.this)));
                        } else {
                            getStatePage(WebActivity.this).setErrorTips(getString(R.string.web_error_tips_no_code));
                        }
                    }
                }
            });
            getStatePage(WebActivity.this).postDelayed(getTimeoutRunnable(WebActivity.this), 800L); // 800ms超时
        }
    }

    // 内部类使用的静态访问方法
    public static StatePage getStatePage(WebActivity activity) {
        return activity.statePage;
    }

    public static int getErrorCode(WebActivity activity) {
        return activity.errorCode;
    }

    public static ServiceState.State getVpnState2(WebActivity activity) {
        return activity.vpnState;
    }

    public static boolean isErrorState(WebActivity activity) {
        return activity.errorState;
    }

    public static Runnable getTimeoutRunnable(WebActivity activity) {
        return activity.timeoutRunnable;
    }

    public static void setTimeoutRunnable(WebActivity activity, Runnable runnable) {
        activity.timeoutRunnable = runnable;
    }

    public static boolean getHasError(WebActivity activity) {
        return activity.hasError;
    }

    public static void setHasError(WebActivity activity, boolean value) {
        activity.hasError = value;
    }

    public static Handler getMessageHandler(WebActivity activity) {
        return activity.messageHandler;
    }

    public static void setErrorState(WebActivity activity, boolean value) {
        activity.errorState = value;
    }

    public static void setErrorCode(WebActivity activity, int value) {
        activity.errorCode = value;
    }

    public static void updateProgress(WebActivity activity, int progress) {
        activity.setProgressValue(progress);
    }

    public static void updateTitle(WebActivity activity, String title) {
        activity.setToolbarTitle(title);
    }

    public static void goBack(WebActivity activity) {
        activity.goBackOrFinish();
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Methods marked with JavascriptInterface run on a WebView background thread, so the ones that
     * change the UI post messages to messageHandler. Returned strings such as the token, the user
     * JSON and encrypted text go straight to the calling page.
     */
    public class JsBridge {
        @JavascriptInterface
        public void shareToWechat(String text) {
            Message msg = getMessageHandler(WebActivity.this).obtainMessage(COPYSHARETEXT, text);
            getMessageHandler(WebActivity.this).sendMessage(msg);
        }

        @JavascriptInterface
        public boolean isNight() {
            // Returns the night mode read in onCreate; it does not follow later configuration
            // changes.
            return nightMode;
        }

        @JavascriptInterface
        public void stopVpnService() {
            NetCoreService.stopVpn();
        }

        @JavascriptInterface
        public String getUserInfo() {
            return SessionPrefs.getUserDataJson(WebActivity.this);
        }

        /**
         * 更新本地保存的用户信息
         * @param userInfoJson  JSON 格式的用户信息
         */
        @JavascriptInterface
        public void updateUserInfo(String userInfoJson) {
            // Input that parses to null, such as "null", is ignored. Otherwise the user is saved
            // first and then posted as EVENT_USERINFO_CHANGE so subscribers read the stored data.
            UserData user = JSON.parseObject(userInfoJson, UserData.class);
            if (user != null) {
                SessionPrefs.saveUserData(WebActivity.this, user);
                EventBus.post("EVENT_USERINFO_CHANGE", user);
            }
        }

        @JavascriptInterface
        public String encrypt(String text) {
            return SignUtils.encrypt(text);
        }

        @JavascriptInterface
        public void logout() {
            messageHandler.sendMessage(messageHandler.obtainMessage(LOGOUT));
        }

        @JavascriptInterface
        public String getToken() {
            return APPV1Client.token;
        }

        @JavascriptInterface
        public String getVpnState() {
            // Gives the enum name, for example "UNCONNECTED" before the first update, or "UNKNOWN"
            // when the state is null.
            if (vpnState != null) {
                return vpnState.name();
            } else {
                return "UNKNOWN";
            }
        }

        @JavascriptInterface
        public void endLoading() {
            // Lets the page dismiss the loading state itself, without waiting for
            // onPageCommitVisible or onPageFinished.
            messageHandler.sendMessage(messageHandler.obtainMessage(NOMALPAGE));
        }

        @JavascriptInterface
        public void finishPage() {
            finish();
        }

        @JavascriptInterface
        public void copyToClipBoard(String text) {
            Message msg = getMessageHandler(WebActivity.this).obtainMessage(COPYTEXT, text);
            getMessageHandler(WebActivity.this).sendMessage(msg);
        }
    }
}
