/*
 * Shows a preview of a quiz set or a word set in a WebView, and lets the page run JavaScript and
 * open a share dialog through a bridge object. The intent action decides which JSON extra is
 * parsed, so only one of quizSet and wordSet is set. Once each page finishes loading, its title
 * replaces the activity title.
 */
package com.privoza.client.ui;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.widget.ShareDialog;

import java.util.HashMap;
import java.util.Map;

public class PreviewActivity extends BaseActivity {
    private Assignment quizSet;
    private Catalogue wordSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Only the preview_quiz_set action reads quiz_set; any other action reads word_set. A
        // missing or empty extra finishes the activity.
        if ("preview_quiz_set".equals(getIntent().getAction())) {
            String quizSetJson = getIntent().getStringExtra("quiz_set");
            if (TextUtils.isEmpty(quizSetJson)) {
                finish();
                return;
            }
            quizSet = new Assignment(JSONObject.parseObject(quizSetJson));
        } else {
            String wordSetJson = getIntent().getStringExtra("word_set");
            if (TextUtils.isEmpty(wordSetJson)) {
                finish();
                return;
            }
            wordSet = new Catalogue(JSONObject.parseObject(wordSetJson));
        }
        setTitle("预览");
        String url = getIntent().getStringExtra("web_url");
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Media playback without a user gesture is configured only from API 17 and the mixed
        // content mode only from API 21, so each is guarded by a version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // The bridge is registered before the first load so the page can reach it.
        webView.addJavascriptInterface(new JsBridge(), "italki");
        Map<String, String> extraHeaders = new HashMap<String, String>();
        String sessionToken = AccountManager.getUser().getSessionToken();
        // The session token is sent as an extra request header only when it is non-empty.
        if (!TextUtils.isEmpty(sessionToken)) {
            extraHeaders.put("X-TXP-SESSION-TOKEN", sessionToken);
        }
        // The target web_url is URL-encoded into the next parameter of a fixed entry page.
        webView.loadUrl("https://app.example/webView/go?next=" + Uri.encode(url), extraHeaders);
        // The client is set after loadUrl is called; onPageFinished copies each loaded page's
        // title into the activity title.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                setTitle(webView.getTitle());
            }
        });
    }

    private WebView webView;

    class JsBridge {
        @JavascriptInterface
        public void execJsFromNative(final String js) {
            // The page calls in on its own thread; the WebView is used on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + js);
                }
            });
        }

        @JavascriptInterface
        public void showSharePanel() {
            // The dialog is created on the UI thread and shares whichever of quizSet and wordSet
            // was parsed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareDialog dialog = new ShareDialog(PreviewActivity.this);
                    dialog.setContent(quizSet == null ? wordSet : quizSet);
                    dialog.show();
                }
            });
        }
    }
}
