// Stand-in for ThinDownloadManager's DefaultRetryPolicy (obfuscated com.f.a.a_2); the stand-in
// downloads once, without retries.
package com.f.a;

public class a_2 {
}
