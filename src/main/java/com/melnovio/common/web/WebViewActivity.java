/*
 * Hosts a web page: the URL from the launching intent loads into an AgentWeb-managed WebView
 * placed inside the bound content layout. The action bar shows the page title, a popup menu
 * reloads the page or hands it to another app, back steps through web history, and an image picker
 * answers the page's file inputs. Static starters put the url and an upload flag into the intent.
 * onCreate reads them, may schedule a delayed log upload, then builds the web view and wires the
 * action bar. Pause, resume, destroy and key events are forwarded to AgentWeb, and ads are
 * switched off when the picker opens and back on at destroy.
 */
package com.melnovio.common.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tordevio.core.log.LogUtils;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.melnovio.common.FeatureFlags;
import com.melnovio.common.R;
import com.melnovio.common.R2;
import com.melnovio.common.ad.AdManager;
import com.melnovio.common.base.BaseActivity;
import com.melnovio.common.report.LogUploader;
import com.melnovio.common.widget.TikActionBar;

public class WebViewActivity extends BaseActivity {
    private static final String TAG = "WebViewActivity";

    private ValueCallback<Uri> uploadMessage;
    /**
     * Holds the page's pending multi-file callback from onShowFileChooser until onActivityResult
     * answers and clears it.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private final static int FILE_CHOOSER_REQUEST_CODE = 0x9001;

    @BindView(R2.id.tik_action_bar)
    TikActionBar tikActionBar;
    @BindView(R2.id.content)
    LinearLayout content;
    /**
     * Built in onCreate. The lifecycle and key handlers below use it without a null check, so it
     * must exist by then.
     */
    private AgentWeb agentWeb;
    private String url;
    /**
     * Created on the first menu tap and reused afterwards.
     */
    private PopupMenu popupMenu;

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            TikActionBar actionBar = tikActionBar;
            // Skips the update when the bound action bar field is null, as it is after unbinding.
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            LogUtils.i("onShowFileChooser");
            AdManager.getInstance().disableAds();
            uploadMessageAboveL = uploadMsg;
            launchImagePicker();
            // Returning true tells the WebView that the app will answer uploadMsg;
            // onActivityResult gives that answer.
            return true;
        }

        private void launchImagePicker() {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            WebViewActivity.this.startActivityForResult(Intent.createChooser(i, "Choose"), FILE_CHOOSER_REQUEST_CODE);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            new StringBuilder().append("shouldOverrideUrlLoading onPageStarted url = ").append(view.getUrl());
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            new StringBuilder().append("BaseWebActivity onPageStarted url = ").append(url);
        }
    };


    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            // The two handled ids return true even when agentWeb is null. Any other id returns
            // false, so the menu event is passed on.
            if (itemId == R.id.refresh) {
                if (agentWeb != null) {
                    agentWeb.getUrlLoader().reload();
                }
                return true;
            }
            if (itemId == R.id.default_browser) {
                if (agentWeb != null) {
                    // Uses the URL the WebView currently shows, which can differ from the url
                    // extra after navigation.
                    openInBrowser(agentWeb.getWebCreator().getWebView().getUrl());
                }
                return true;
            }
            return false;
        }

    };

    private void scheduleFeedback() {
        // Both the needUpload extra and the feature flag must be true; otherwise nothing is
        // scheduled.
        if (!getIntent().getBooleanExtra("needUpload", false)) {
            return;
        }
        if (!FeatureFlags.isVpnEnabled()) {
            return;
        }
        // 5 * 1000 gives a 5000 ms delay before the upload starts.
        handler.postDelayed(() -> openFeedback(), 5 * 1000);
    }

    private static void openFeedback() {
        // Success is ignored and errors are only printed, so nothing on screen reflects the
        // upload.
        LogUploader.getInstance().upload("feedback").subscribe(response -> { }, Throwable::printStackTrace);
    }

    private void initActionBar() {
        tikActionBar.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        tikActionBar.setOnLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back() returns true when the web view went back a page. The activity closes only
                // when no history step was taken.
                if (!agentWeb.back()) {
                    finish();
                }
            }
        });

        tikActionBar.setSubIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the activity at once, skipping any web history.
                finish();
            }
        });
    }

    private void initAgentWeb() {
        // Needs content bound and url read, so it runs after ButterKnife.bind and the intent read
        // in onCreate. The -1, -1 layout params fill the parent, index 1 sets the web view's
        // position within content, and ASK makes opening pages in other apps prompt the user
        // first.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(content, 1, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator()
                .setWebChromeClient(chromeClient)
                .setWebViewClient(webViewClient)
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl() //拦截找不到相关页面的Url
                .createAgentWeb()
                .ready()
                .go(url);

    }

    private void openInBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void showMenu(View v) {
        if (popupMenu == null) {
            popupMenu = new PopupMenu(this, v);
            popupMenu.inflate(R.menu.toolbar_menu);
            popupMenu.setOnMenuItemClickListener(menuItemListener);
        }
        popupMenu.show();
    }

    public static void startWebActivity(Context context, String url) {
        startWebActivityWithUpload(context, url, false);
    }

    public static void startWebActivityWithUpload(Context context, String url, boolean needUpload) {
        // A null or empty url is logged and dropped; a null context is dropped silently.
        if (TextUtils.isEmpty(url)) {
            LogUtils.w(TAG, "startWebActivity but url is null");
            return;
        }
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        // These two extras are what onCreate and scheduleFeedback read back.
        intent.putExtra("web_url", url);
        intent.putExtra("needUpload", needUpload);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtils.i("requestCode===", requestCode + " |  data ==== " + intent);

        // With no returned data, the multi-Uri callback receives null.
        if (resultCode == Activity.RESULT_OK) {
            // An OK result under another request code leaves both callbacks pending.
            if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
                if (null != uploadMessage) {
                    Uri result = intent == null ? null : intent.getData();
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
                if (null != uploadMessageAboveL) {
                    Uri[] results = null;
                    ClipData clip = intent == null ? null : intent.getClipData();
                    // A multi-select answer comes back as ClipData, so three picked images give a
                    // three-element array. With no clip, a single data Uri gives a one-element
                    // array.
                    if (clip != null && clip.getItemCount() > 0) {
                        results = new Uri[clip.getItemCount()];
                        for (int k = 0; k < results.length; k++) {
                            results[k] = clip.getItemAt(k).getUri();
                        }
                    } else if (intent != null && intent.getData() != null) {
                        results = new Uri[]{intent.getData()};
                    }
                    uploadMessageAboveL.onReceiveValue(results);
                    // Each callback is cleared after use, so a later result cannot answer it
                    // twice.
                    uploadMessageAboveL = null;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancel answers any pending callback with null, whatever the request code.
            if (null != uploadMessage) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            if (null != uploadMessageAboveL) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Binding must follow setContentView so that the annotated views exist.
        ButterKnife.bind(this);

        url = getIntent().getStringExtra("web_url");
        // A bad url is only logged; loading still goes ahead with the same value.
        if (url == null || url.isEmpty() || !url.startsWith("http")) {
            LogUtils.e(TAG, "url invalidate = " + url);
        }
        scheduleFeedback();
        // Order matters: initAgentWeb needs url and content, and the action bar handlers use
        // agentWeb.
        initAgentWeb();
        initActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        agentWeb.getWebLifeCycle().onDestroy();
        // Re-enables the ads switched off in onShowFileChooser; this runs even if the picker never
        // opened.
        AdManager.getInstance().enableAds();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the web layer consumes stop here; the rest fall through to normal activity
        // handling.
        if (agentWeb.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        // The web view is paused before the activity's own onPause, and in onResume it is resumed
        // before the activity's own onResume.
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

}
