// Stand-in for ThinDownloadManager: add(request) downloads the request's URI to its destination
// file with HttpURLConnection on a background thread and returns the download id; the request's
// listener is called on the main looper.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThinDownloadManager {
    private static final int ERROR_FILE_ERROR = 1001;
    private static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    private static final int ERROR_HTTP_DATA_ERROR = 1004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int lastId;

    public int add(final DownloadRequest request) {
        request.id = ++lastId;
        // Each add starts its own daemon thread in this stub; ThinDownloadManager queues requests
        // by priority for a small pool of dispatcher threads.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                download(request);
            }
        }, "download-" + request.id);
        thread.setDaemon(true);
        thread.start();
        return request.id;
    }

    private void download(final DownloadRequest request) {
        File file = new File(request.getDestinationURI().getPath());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            // Any code but 200 fails at once here, with no retry; the library also accepts partial
            // content and retries according to the request's retry policy.
            if (code != HttpURLConnection.HTTP_OK) {
                failed(request, ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response:" + code + " message:" + connection.getResponseMessage());
                return;
            }
            final long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out;
            try {
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                out = new FileOutputStream(file);
            } catch (Exception e) {
                in.close();
                failed(request, ERROR_FILE_ERROR, "Error in creating destination file");
                return;
            }
            byte[] buffer = new byte[4096];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    final long downloaded = done;
                    handler.post(new Runnable() {
                        public void run() {
                            request.listener.onProgress(request, total, downloaded, percent);
                        }
                    });
                }
            }
            out.close();
            in.close();
            handler.post(new Runnable() {
                public void run() {
                    request.listener.onDownloadComplete(request);
                }
            });
        } catch (Exception e) {
            file.delete();
            failed(request, ERROR_HTTP_DATA_ERROR, "IOException in download: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void failed(final DownloadRequest request, final int code, final String message) {
        handler.post(new Runnable() {
            public void run() {
                request.listener.onDownloadFailed(request, code, message);
            }
        });
    }
}
