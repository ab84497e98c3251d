// Stand-in for ThinDownloadManager's DefaultRetryPolicy; the stand-in downloads once, without
// retries.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {
}
