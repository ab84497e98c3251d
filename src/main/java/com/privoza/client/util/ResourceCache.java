/*
 * Keeps downloaded resources in the external files directory and maps remote URLs to local copies
 * by file name. A lazily created single instance lists the directory on creation. download only
 * queues fetches, and names join the list only through markCached or a later refresh.
 */
package com.privoza.client.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResourceCache {

    /**
     * Last path segments of stored files; a URL counts as cached when its last segment is here,
     * whatever its host or directories.
     */
    private List<String> cachedNames;
    private File directory;
    private com.thin.downloadmanager.ThinDownloadManager downloader;

    private static ResourceCache instance;

    public static ResourceCache getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceCache(context);
        }
        return instance;
    }

    private ResourceCache(Context context) {
        cachedNames = new ArrayList<String>();
        downloader = new com.thin.downloadmanager.ThinDownloadManager();
        // May be null when external storage is unavailable; refresh handles that.
        directory = context.getExternalFilesDir("resource");
        refresh();
    }

    public int download(String url, com.thin.downloadmanager.DownloadStatusListenerV1 callback) {
        Uri downloadUri = Uri.parse(url);
        String fileName = downloadUri.getLastPathSegment();
        if (cachedNames.contains(fileName)) {
            // Already cached: nothing is queued and 0 is returned.
            return 0;
        }
        File file = new File(directory, fileName);
        if (file.exists()) {
            // Removes a file whose name is not listed, so the download writes a fresh copy.
            file.delete();
        }
        Uri localUri = Uri.fromFile(file);
        com.thin.downloadmanager.DownloadRequest task = new com.thin.downloadmanager.DownloadRequest(downloadUri)
                .setRetryPolicy(new com.thin.downloadmanager.DefaultRetryPolicy())
                .setDestinationURI(localUri)
                .setPriority(com.thin.downloadmanager.DownloadRequest.Priority.HIGH)
                .setStatusListener(callback);

        downloader.add(task);

        // Returns the value from the task's getDownloadId() call.
        return task.getDownloadId();
    }

    public void refresh() {
        cachedNames.clear();
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Zero-length files are deleted and never listed, so they never count as cached.
            if (file.length() == 0) {
                file.delete();
            } else {
                cachedNames.add(file.getName());
            }
        }
    }

    public boolean isCached(String oldPath) {
        Uri downloadUri = Uri.parse(oldPath);
        String fileName = downloadUri.getLastPathSegment();
        return cachedNames.contains(fileName);
    }

    public String resolveLocalPath(String oldPath) {
        Uri uri = Uri.parse(oldPath);
        String fileName = uri.getLastPathSegment();
        if (cachedNames.contains(uri.getLastPathSegment())) {
            // Builds the local path from the directory and the URL's last segment; an uncached URL
            // comes back unchanged.
            return directory.getAbsolutePath() + '/' + fileName;
        }
        return oldPath;
    }

    public void markCached(String name) {
        cachedNames.add(name);
    }
}
