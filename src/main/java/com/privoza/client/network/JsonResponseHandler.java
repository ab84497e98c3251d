/*
 * Bridges the HTTP library's JSON callbacks to a RequestBuilder. Each raw body is parsed with
 * fastjson into a JSONObject, and the outcome reaches RequestBuilder.deliver as an error and data
 * pair. A transport failure becomes an ApiException wrapping the throwable, together with any
 * parsed error body. A success body with a nonzero "code" becomes an ApiException carrying that
 * code and message, plus its "data". Code 0 delivers "data" with no error.
 */
package com.privoza.client.network;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import org.apache.http.Header;

/**
 * The callback of JSON response for network requests.
 */
public class JsonResponseHandler extends BaseJsonHttpResponseHandler {

    private static final String TAG = JsonResponseHandler.class.getSimpleName();

    private RequestBuilder request;

    public JsonResponseHandler(RequestBuilder request) {
        this.request = request;
    }

    /**
     * A parse error is logged and yields null instead of throwing, so a malformed success body is
     * delivered as null error and null data.
     */
    protected JSONObject parseJson(String rawJsonData, boolean isFailure) {
        JSONObject json = null;
        try {
            json = JSON.parseObject(rawJsonData);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse json: " + rawJsonData);
        }
        return json;
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
        handleSuccess(statusCode, headers, rawJsonResponse, (JSONObject) response);
    }

    public void handleSuccess(
        int statusCode, Header[] headers, String rawJsonResponse, JSONObject response) {
        if (response == null) {
            if (request != null) {
                request.deliver(null, null);
            }
        } else {
            // fastjson's getIntValue gives 0 for a missing "code", so a body without one is
            // treated as success.
            int code = response.getIntValue("code");
            if (code != 0) {
                ApiException e = new ApiException(code, response.getString("message"));
                JSONObject data = response.getJSONObject("data");
                if (request != null) {
                    request.deliver(e, data);
                }
            } else {
                if (request != null) {
                    request.deliver(null, response.getJSONObject("data"));
                }
            }
        }
    }

    @Override
    public void onFailure(
        int statusCode, Header[] headers, Throwable throwable, String rawJsonData, Object errorResponse) {
        handleFailure(
            statusCode, headers, throwable, rawJsonData, (JSONObject) errorResponse);
    }

    public void handleFailure(
        int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse) {
        if (request != null) {
            request.deliver(new ApiException(throwable), errorResponse);
        }
    }

    /**
     * The base handler calls this for both outcomes; its result arrives as response or
     * errorResponse and is cast to JSONObject there.
     */
    @Override
    protected Object parseResponse(String rawJsonData, boolean isFailure) {
        return parseJson(rawJsonData, isFailure);
    }
}
