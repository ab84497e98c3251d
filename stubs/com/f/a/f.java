// Stand-in for ThinDownloadManager's DownloadStatusListenerV1 (obfuscated com.f.a.f): complete,
// failed (error code, message) and progress (total bytes, downloaded bytes, percent).
package com.f.a;

public interface f {
    void a(c_2 request);

    void a(c_2 request, int errorCode, String errorMessage);

    void a(c_2 request, long totalBytes, long downloadedBytes, int progress);
}
