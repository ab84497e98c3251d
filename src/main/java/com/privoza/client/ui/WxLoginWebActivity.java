/*
 * Signs in through a web login page and hands the resulting code to the app's server. The WebView
 * loads the start page with JavaScript on; when it is about to open a URL containing
 * "weixin/webcb", the code query parameter is posted to loginWebWeixin. On success push is
 * registered, the stored user is replaced and the role chooser opens in a fresh task.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.push.PushManager;

public class WxLoginWebActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setTitle("微信登录");
		webView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl("https://login.example/pad/startLogin");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("weixin/webcb")) {
					Uri uri = Uri.parse(url);
					String code = uri.getQueryParameter("code");
					RequestBuilder request = new RequestBuilder("loginWebWeixin");
					request.putParam("code", code);
					request.postWithTimeout(new RequestBuilder.ResponseListener() {
						@Override
						public void onResponse(RequestBuilder request, ApiException e, JsonModel response) {
							hideLoading();
							if (e != null) {
								handleError(e);
							} else {
								PushManager.register(activity);
								AccountManager.getInstance().replaceUser(response.getModelValue("user").getJson());
								Intent intent = new Intent(activity, ChooseRoleActivity.class);
								// The flags clear the existing task, so back doesn't return to the
								// login screen.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
							}
						}
					});
					// Returning true keeps the WebView from loading the callback URL itself; other
					// URLs load normally.
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The title follows the title of each page that finishes loading.
				setTitle(webView.getTitle());
			}
		});
	}
}
