/*
 * Describes one API call: a path below the version prefix, optional parameters and a listener.
 * Each terminal method (get, put, delete, postWithTimeout) stores the listener and hands the
 * request to HttpHelper with a JsonResponseHandler pointing back at this builder. The handler
 * later calls deliver, which wraps the JSON in a JsonModel for the listener and logs any exception
 * the listener throws instead of propagating it.
 */
package com.privoza.client.network;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.model.JsonModel;
import com.privoza.client.util.Logger;
import com.loopj.android.http.RequestParams;

/**
 * Class for API requests.
 */
public class RequestBuilder {

    private String path;
    private RequestParams params;
    private ResponseListener callback;
    /**
     * Only postWithTimeout passes this to the HTTP client.
     */
    private int timeout = 0;

    public interface ResponseListener {
        void onResponse(RequestBuilder task, ApiException e, JsonModel result);
    }

    public RequestBuilder(String path) {
        this.path = path;
    }

    /**
     * Keys and values alternate, as in {"name", name}, which is the pairing RequestParams expects.
     */
    public RequestBuilder(String path, Object[] params) {
        this.path = path;
        this.params = new RequestParams(params);
    }

    public RequestBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public RequestBuilder get(ResponseListener callback) {
        this.callback = callback;
        HttpHelper.get(path, params, new JsonResponseHandler(this));
        return this;
    }

    public RequestBuilder putParam(String key, Object value) {
        if (params == null) {
            params = new RequestParams();
        }
        params.put(key, value);
        return this;
    }

    public RequestBuilder setJsonStreamer(boolean flag) {
        if (params == null) {
            params = new RequestParams();
        }
        params.setUseJsonStreamer(flag);
        return this;
    }

    public static RequestBuilder updateUserName(int userId, String name, final ResponseListener callback) {
        return new RequestBuilder("users/" + userId, new Object[]{"name", name}).put(callback);
    }

    void deliver(ApiException e, JSONObject result) {
        // Without a listener the response is dropped.
        if (callback != null) {
            try {
              callback.onResponse(this, e, JsonModel.wrap(result));
            } catch (Exception e2) {
                Logger.logError(e2);
            }
        }
    }

    public RequestBuilder postWithTimeout(ResponseListener callback) {
        this.callback = callback;
        HttpHelper.post(path, params, timeout, new JsonResponseHandler(this));
        return this;
    }

    public RequestBuilder put(ResponseListener callback) {
        this.callback = callback;
        HttpHelper.put(path, params, new JsonResponseHandler(this));
        return this;
    }

    public RequestBuilder delete(ResponseListener callback) {
        this.callback = callback;
        HttpHelper.delete(path, params, new JsonResponseHandler(this));
        return this;
    }
}
