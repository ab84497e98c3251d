// Stand-in for ThinDownloadManager's DownloadStatusListenerV1: complete, failed (error code,
// message) and progress (total bytes, downloaded bytes, percent).
package com.thin.downloadmanager;

public interface DownloadStatusListenerV1 {
    void onDownloadComplete(DownloadRequest request);

    void onDownloadFailed(DownloadRequest request, int errorCode, String errorMessage);

    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
