package com.privoza.client.network;

import com.privoza.client.model.FileAttachment;
import com.privoza.client.upload.QiniuUploader;

/**
 * The interface to API for cloud services by network.
 */
public abstract class ApiService {

    /**
     * Callback for API invocations.
     */
    public interface ApiCallback {
        public void onResult(FileAttachment attachment, final ApiException error);
    }

    private static ApiService instance = null;

    public abstract void send(final FileAttachment attachment, final ApiCallback cb);

    /**
     * Lazily creates a Qiniu uploader; there is no locking, so this is meant for a single thread.
     */
    public static ApiService getInstance() {
        if (instance == null) {
            instance = new QiniuUploader();
        }

        return instance;
    }
}
