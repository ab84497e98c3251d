/*
 * Sends REST calls through a single lazily created AsyncHttpClient shared by all requests. Each
 * call builds its URL from the HostConfig host plus a version prefix and passes the response
 * handler straight to the client. The client carries default headers: a session token when the
 * signed-in user has one, plus fixed version and user-agent values. updateSessionToken keeps the
 * token header in step with the account once the client exists and does nothing before that.
 */
package com.privoza.client.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.privoza.client.model.AccountManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Helper class for HTTP calls.
 */
public class HttpHelper {

    private static AsyncHttpClient client;

    private static String buildUrl(String urlPart) {
        String host = HostConfig.getInstance().getHost();
        String url = String.format("https://%s/api/", host);
        if (!urlPart.startsWith("v3/")) {
            url += "v2/";
        }
        return url + urlPart;
    }

    public static void updateSessionToken() {
        if (client != null) {
            String sessionToken = AccountManager.getUser().getSessionToken();
            if (TextUtils.isEmpty(sessionToken)) {
                client.removeHeader("X-TXP-SESSION-TOKEN");
            } else {
                client.addHeader("X-TXP-SESSION-TOKEN", sessionToken);
            }
        }
    }

    public static void post(String urlPart, RequestParams params, int timeout, AsyncHttpResponseHandler handler) {
        AsyncHttpClient client = getClient();
        // The timeout is set on the shared client, so it stays in effect for later requests of any
        // method.
        client.setTimeout(timeout);
        client.post(buildUrl(urlPart), params, handler);
    }

    public static void get(String urlPart, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().get(buildUrl(urlPart), params, handler);
    }

    private static AsyncHttpClient getClient() {
        if (client == null) {
            // Default certificate validation for HTTPS
            client = new AsyncHttpClient(false, 80, 443) {
                // A context of its own per request: in the client's shared one, overlapping
                // requests read each other's connection, which may already be released.
                @Override
                protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                        HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface handler, Context context) {
                    return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, handler, context);
                }
            };

            // The token is read only when the client is created; later account changes need
            // updateSessionToken.
            final String sessionToken = AccountManager.getUser().getSessionToken();
            if (!TextUtils.isEmpty(sessionToken)) {
                client.addHeader("X-TXP-SESSION-TOKEN", sessionToken);
            }

            // Add standard headers
            client.addHeader("X-TXP-VERSION", "VC=13");
            client.addHeader("User-Agent", "TalkiTalki/1.0.7(13) (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
        }
        return client;
    }

    public static void put(String urlPart, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().put(buildUrl(urlPart), params, handler);
    }

    public static void delete(String urlPart, RequestParams params, AsyncHttpResponseHandler handler) {
        // Passes a null context and null extra headers, so only the client's default headers are
        // sent.
        getClient().delete(null, buildUrl(urlPart), null, params, handler);
    }
}
