// Stand-in for ThinDownloadManager's DownloadRequest (obfuscated com.f.a.c_2), with its Priority
// enum as a_2.
package com.f.a;

import android.net.Uri;

public class c_2 {
    public enum a_2 {
        HIGH
    }

    final Uri uri;
    Uri destination;
    f listener;
    int id;

    public c_2(Uri uri) {
        this.uri = uri;
    }

    public c_2 a(com.f.a.a_2 retryPolicy) {
        return this;
    }

    public c_2 a(Uri destination) {
        this.destination = destination;
        return this;
    }

    public c_2 a(a_2 priority) {
        return this;
    }

    public c_2 a(f listener) {
        this.listener = listener;
        return this;
    }

    public int c() {
        return id;
    }

    public Uri f() {
        return destination;
    }
}
