/*
 * Shows a privacy-policy consent panel: a WebView loads the policy page while a loading container
 * shows a spinner, or an error message that can be tapped to retry. The url, webViewLoadSuccess
 * and loading fields are shared by loadPage, the retry listener and the WebView client callbacks.
 * A load marks success, an error or an error-like title can clear it, and the tracked url's page
 * finish then chooses the content or the error panel. Agree and reject clicks set an upload level
 * on SDK, and every handled click is then forwarded to the caller's listener. Construct the view
 * first, then call loadPage.
 */
package com.bralavo.privacy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavo.core.util.ResourceUtil;
import com.bralavo.api.SDK;
import com.bralavo.video.ui.view.LoadingView;

public class PrivacyPolicyView extends RelativeLayout implements View.OnClickListener {
    static String TAG = PrivacyPolicyView.class.getSimpleName();
    WebView webView;
    /**
     * The page whose finish updates the panels. It is replaced by loadPage and by a main-frame
     * redirect.
     */
    String url;
    String appId, appKey;
    /**
     * Reset to true before each load or retry. A main-frame error or a title containing "error"
     * clears it, and onPageFinished reads it to pick a panel.
     */
    boolean webViewLoadSuccess = true;
    /**
     * True from loadPage starting a load until the tracked url finishes. While it is true,
     * loadPage only stores the new url.
     */
    boolean loading = false;

    LinearLayout loadingView;
    ViewGroup contentView;

    CheckBox checkBox;
    View agreeView;
    TextView rejectView, errorView;

    LoadingView loadingIndicator;

    OnClickListener clickListener;

    /**
     * Any Throwable thrown while inflating or wiring the views is swallowed, so fields not yet
     * assigned stay null.
     */
    public PrivacyPolicyView(Context context, String appId, String appKey) {
        super(context);
        try {
            this.appId = appId;
            this.appKey = appKey;
            // The layout is found by name at runtime, and every id looked up below must exist in
            // it.
            LayoutInflater.from(getContext()).inflate(ResourceUtil.getResId(getContext(), "bralavo_privace_policy_layout", "layout"), this);
            initViews();
        } catch (Throwable e) {
        }
    }

    private void initViews() {
        contentView = findViewById(ResourceUtil.getResId(getContext(), "bralavo_policy_content_view", "id"));
        loadingView = findViewById(ResourceUtil.getResId(getContext(), "bralavo_policy_loading_view", "id"));
        // The spinner (30dp square) and the error text are built in code and appended in that
        // order to the loading container, which shows them stacked.
        loadingIndicator = new LoadingView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ResourceUtil.dip2px(getContext(), 30.0F), ResourceUtil.dip2px(getContext(), 30.0F));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        loadingIndicator.setLayoutParams(params);
        errorView = new TextView(getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = ResourceUtil.dip2px(getContext(), 5.0F);
        errorView.setLayoutParams(params);
        errorView.setText("Page failed to load, please try again later.");
        errorView.setTextColor(0xff777777);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        loadingView.addView(loadingIndicator);
        loadingView.addView(errorView);
        // Tapping the loading container retries the load. The WebView reloads if it already shows
        // url; otherwise any current load is stopped and url is loaded fresh.
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (webView != null) {
                        webViewLoadSuccess = true;
                        Log.d(TAG, "reload.......");
                        // Needs url to have been set by loadPage. Without it this throws, the
                        // catch below swallows the exception, and the tap does nothing.
                        if (url.equals(webView.getUrl())) {
                            webView.reload();
                        } else {
                            webView.stopLoading();
                            webView.loadUrl(url);
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });

        webView = findViewById(ResourceUtil.getResId(getContext(), "bralavo_policy_webview", "id"));
        initWebView();

        checkBox = findViewById(ResourceUtil.getResId(getContext(), "bralavo_policy_check_box", "id"));
        agreeView = findViewById(ResourceUtil.getResId(getContext(), "bralavo_policy_agree_view", "id"));

        rejectView = findViewById(ResourceUtil.getResId(getContext(), "bralavo_policy_reject_view", "id"));

        agreeView.setOnClickListener(this);
        rejectView.setOnClickListener(this);
        // The agree button gets a rounded fill with a 20dp corner radius.
        int radius = ResourceUtil.dip2px(getContext(), 20.0F);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0xff3eb4b4);
        gradientDrawable.setCornerRadius(radius);
        agreeView.setBackgroundDrawable(gradientDrawable);
        rejectView.setText(Html.fromHtml("<u>No,Thanks</u>"));
        // A transparent fill with a 1dp stroke draws a border around the WebView's container.
        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setColor(0x00ffffff);
        borderDrawable.setStroke(ResourceUtil.dip2px(getContext(), 1.0F), 0xffdddddd);
        findViewById(ResourceUtil.getResId(getContext(), "bralavo_webview_bg", "id")).setBackgroundDrawable(borderDrawable);
        // The close view shares onClick. Because it is neither agree nor reject, its click is only
        // forwarded to clickListener.
        findViewById(ResourceUtil.getResId(getContext(), "bralavo_policy_close_view", "id")).setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        // Every setting is skipped if the WebView returns no settings object.
        if (webSettings != null) {
            webSettings.setAllowFileAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//设置运行JS弹出窗体
            webSettings.setDomStorageEnabled(true);
            webSettings.setSupportZoom(false);
            webSettings.setSavePassword(false);
            webSettings.setDatabaseEnabled(false);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setAllowFileAccess(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted：" + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String webUrl) {
                try {
                    Log.d(TAG, "onPageFinished：" + webUrl + "   mIsWebViewloadSuccess:" + webViewLoadSuccess);
                    // Finish events for any other url are ignored, and loading stays true until
                    // the tracked url finishes.
                    if (url.equals(webUrl)) {
                        if (webViewLoadSuccess) {
                            loadingView.setVisibility(INVISIBLE);
                            contentView.setVisibility(VISIBLE);
                            loadingView.setVisibility(GONE);
                            loadingIndicator.clearAnimation();
                        } else {
                            loadingView.setVisibility(VISIBLE);
                            loadingIndicator.clearAnimation();
                            errorView.setVisibility(VISIBLE);
                            contentView.setVisibility(GONE);
                        }
                        loading = false;
                        super.onPageFinished(view, webUrl);
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading：" + url);
                // Any non-empty url is opened in an external browser and blocked in the WebView.
                // Returning true stops the WebView from navigating.
                if (!TextUtils.isEmpty(url)) {
                    openInBrowser(getContext(), url);
                    return true;
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A server redirect of the page being loaded stays in the WebView, and its target
                // becomes the url whose finish updates the panels.
                if (request.isForMainFrame() && request.isRedirect()) {
                    url = request.getUrl().toString();
                    return false;
                }
                // The default implementation passes the request's url to the string overload
                // above. So links clicked in the page open externally, and only main-frame
                // redirects stay inside.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself fails the load, not one of its images,
                // scripts or favicon.
                if (request.isForMainFrame()) {
                    webViewLoadSuccess = false;
                }
                Log.d(TAG, "onPageFinished：" + error.getErrorCode());
                super.onReceivedError(view, request, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // The check ignores case. For example, a page titled "404 Error" counts as a
                // failure even if the HTTP load reported no error.
                if (!TextUtils.isEmpty(title) && title.toLowerCase().contains("error")) {
                    webViewLoadSuccess = false;
                }
                super.onReceivedTitle(webView, title);
            }
        });
    }

    public void loadPage(String url) {
        this.url = url;
        // The url is replaced even during a load. The in-flight page's finish then no longer
        // matches url, and that load never updates the panels.
        if (!loading) {
            // The offline path shows the error panel without touching the WebView and leaves
            // loading false, so a later call can try again.
            if (ResourceUtil.isNetworkAvailable(getContext())) {
                webViewLoadSuccess = true;
                loadingView.setVisibility(VISIBLE);
                // Clearing before starting restarts the spinner animation from its beginning.
                loadingIndicator.clearAnimation();
                loadingIndicator.startAnimation();
                errorView.setVisibility(GONE);
                loading = true;
                webView.loadUrl(url);
            } else {
                webViewLoadSuccess = false;
                loadingView.setVisibility(VISIBLE);
                loadingIndicator.clearAnimation();
                errorView.setVisibility(VISIBLE);
                contentView.setVisibility(GONE);
            }
        }
    }

    //浏览器打开
    private static void openInBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Empties the content container, clears the WebView's history and cache, and blanks its page.
     * pauseTimers pauses JavaScript timers for all WebViews in the process. webView is then
     * nulled, so the retry listener's null check makes later taps do nothing.
     */
    private void release() {
        try {
            if (contentView != null) {
                contentView.removeAllViews();
            }
            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.pauseTimers();
                webView = null;
            }
        } catch (Throwable e) {

        }
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // Agree sets level 1 when the checkbox is checked and 2 when it is not, then initializes
        // SDK with the stored appId and appKey. Reject sets level 3 and does not initialize.
        if (v == agreeView) {
            if (checkBox.isChecked()) {
                SDK.setUploadDataLevel(getContext(), 1);
            } else {
                SDK.setUploadDataLevel(getContext(), 2);
            }
            SDK.init(getContext(), appId, appKey);
        } else if (v == rejectView) {
            SDK.setUploadDataLevel(getContext(), 3);
        }
        // The listener runs after any level has been set, for agree, reject and close alike.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
