// Stand-in for AgentWeb 4.x (not served): puts a WebView (with a progress bar and an error page)
// into the given parent, forwards page callbacks to the caller's clients, hands links with other
// schemes to other apps as configured, and offers back/key/lifecycle/reload helpers.
package com.just.agentweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class AgentWeb {
    public enum SecurityType {
        DEFAULT_CHECK, STRICT_CHECK
    }

    private final Builder builder;
    private final WebView webView;
    private final FrameLayout frame;
    private ProgressBar indicator;
    private View errorView;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    private AgentWeb(Builder b) {
        this.builder = b;
        frame = new FrameLayout(b.activity);
        webView = new WebView(b.activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        if (b.defaultIndicator) {
            indicator = new ProgressBar(b.activity, null, android.R.attr.progressBarStyleHorizontal);
            indicator.setVisibility(View.GONE);
            frame.addView(indicator, new FrameLayout.LayoutParams(-1, 6));
        }
        webView.setWebViewClient(new ClientBridge());
        webView.setWebChromeClient(new ChromeBridge());
        if (b.layoutParams != null) {
            b.parent.addView(frame, b.index, b.layoutParams);
        } else {
            b.parent.addView(frame, b.index);
        }
    }

    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && back();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public UrlLoader getUrlLoader() {
        return new UrlLoader();
    }

    public WebCreator getWebCreator() {
        return new WebCreator();
    }

    private void showErrorView() {
        if (builder.errorLayout == 0) {
            return;
        }
        if (errorView == null) {
            errorView = LayoutInflater.from(builder.activity).inflate(builder.errorLayout, frame, false);
            View clickView = builder.errorClickId == -1 ? errorView : errorView.findViewById(builder.errorClickId);
            if (clickView != null) {
                clickView.setOnClickListener(v -> webView.reload());
            }
            frame.addView(errorView);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private boolean handleOtherScheme(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || scheme.startsWith("http") || scheme.equals("about") || scheme.equals("data")
                || scheme.equals("file") || scheme.equals("javascript")) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        boolean handled = intent.resolveActivity(builder.activity.getPackageManager()) != null;
        if (handled && builder.openWays == DefaultWebClient.OpenOtherPageWays.DERECT) {
            builder.activity.startActivity(intent);
        } else if (handled && builder.openWays == DefaultWebClient.OpenOtherPageWays.ASK) {
            new AlertDialog.Builder(builder.activity)
                    .setMessage(url)
                    .setPositiveButton(android.R.string.ok, (d, w) -> builder.activity.startActivity(intent))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        return handled || builder.interceptUnknownUrl;
    }

    public class WebLifeCycle {
        /**
         * Only the WebView itself is resumed here, unlike AgentWeb, which also calls resumeTimers.
         */
        public void onResume() {
            webView.onResume();
        }

        /**
         * Only the WebView itself is paused here, unlike AgentWeb, which also calls pauseTimers,
         * which pauses timers for every WebView in the process.
         */
        public void onPause() {
            webView.onPause();
        }

        public void onDestroy() {
            ViewGroup parent = (ViewGroup) frame.getParent();
            if (parent != null) {
                parent.removeView(frame);
            }
            webView.destroy();
        }
    }

    public class UrlLoader {
        public void reload() {
            webView.reload();
        }

        public void loadUrl(String url) {
            webView.loadUrl(url);
        }
    }

    public class WebCreator {
        public WebView getWebView() {
            return webView;
        }
    }

    private class ClientBridge extends android.webkit.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (handleOtherScheme(request.getUrl().toString())) {
                return true;
            }
            return builder.webViewClient != null && builder.webViewClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (builder.webViewClient != null) {
                builder.webViewClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (indicator != null) {
                indicator.setVisibility(View.GONE);
            }
            if (builder.webViewClient != null) {
                builder.webViewClient.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                showErrorView();
            }
            if (builder.webViewClient != null) {
                builder.webViewClient.onReceivedError(view, request, error);
            }
        }
    }

    private class ChromeBridge extends android.webkit.WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (indicator != null) {
                indicator.setProgress(newProgress);
                indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
            if (builder.chromeClient != null) {
                builder.chromeClient.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (builder.chromeClient != null) {
                builder.chromeClient.onReceivedTitle(view, title);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, android.webkit.ValueCallback<Uri[]> callback, FileChooserParams params) {
            return builder.chromeClient != null && builder.chromeClient.onShowFileChooser(view, callback, params);
        }
    }

    /** Collects the settings of AgentWeb.with(..)...createAgentWeb(). */
    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private int index;
        private ViewGroup.LayoutParams layoutParams;
        private boolean defaultIndicator;
        private WebChromeClient chromeClient;
        private WebViewClient webViewClient;
        private int errorLayout;
        private int errorClickId = -1;
        private SecurityType securityType = SecurityType.DEFAULT_CHECK;
        private DefaultWebClient.OpenOtherPageWays openWays = DefaultWebClient.OpenOtherPageWays.ASK;
        private boolean interceptUnknownUrl;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, int index, ViewGroup.LayoutParams lp) {
            this.parent = parent;
            this.index = index;
            this.layoutParams = lp;
            return this;
        }

        public Builder useDefaultIndicator() {
            this.defaultIndicator = true;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient client) {
            this.chromeClient = client;
            return this;
        }

        public Builder setWebViewClient(WebViewClient client) {
            this.webViewClient = client;
            return this;
        }

        public Builder setMainFrameErrorView(int layoutRes, int clickViewId) {
            this.errorLayout = layoutRes;
            this.errorClickId = clickViewId;
            return this;
        }

        /**
         * The type is stored but never read in this stub, so STRICT_CHECK changes nothing, unlike
         * AgentWeb, which checks added JavaScript interface objects more strictly under it.
         */
        public Builder setSecurityType(SecurityType type) {
            this.securityType = type;
            return this;
        }

        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            this.openWays = ways;
            return this;
        }

        public Builder interceptUnkownUrl() {
            this.interceptUnknownUrl = true;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    /** The built AgentWeb before its first page. */
    public static class PreAgentWeb {
        private final AgentWeb agentWeb;

        PreAgentWeb(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        public PreAgentWeb ready() {
            return this;
        }

        public AgentWeb go(String url) {
            if (url != null && !url.isEmpty()) {
                agentWeb.webView.loadUrl(url);
            }
            return agentWeb;
        }
    }
}
