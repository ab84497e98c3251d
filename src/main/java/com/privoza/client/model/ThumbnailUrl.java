/*
 * Builds thumbnail URLs by rewriting the imageView2 query on http image URLs. getUrl gives a
 * square thumbnail at the width stored at construction. sizedUrl gives a fixed-width one, and only
 * for URLs containing one of three host markers.
 */
package com.privoza.client.model;

public class ThumbnailUrl extends ImageAttachment {

    private final int imageWidth;

    public ThumbnailUrl(ImageAttachment url, int width) {
        super(url.getJson());
        this.imageWidth = width;
    }

    // replaces any existing imageView2 query with a fixed-width WebP thumbnail query
    public static String sizedUrl(String url, int imageWidth) {
        if (url != null && (url.contains("xbxm") || url.contains("qiniudn") || url.contains("qnssl.com"))) {
            String imageView2Prefix = "?imageView2";
            // Everything from the first "?imageView2" on is cut, so a url ending in
            // ?imageView2/2/w/50 with width 200 ends instead in ?imageView2/1/w/200/format/webp.
            if (url.contains(imageView2Prefix)) {
                url = url.substring(0, url.indexOf(imageView2Prefix));
            }
            if (url.startsWith("http")) {
                url += imageView2Prefix + "/1/w/" + imageWidth + "/format/webp";
            }
        }
        return url;
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        String imageView2Prefix = "?imageView2";
        String baseUrl = url;

        if (url != null && url.contains(imageView2Prefix)) {
            baseUrl = url.substring(0, url.indexOf(imageView2Prefix));
        }
        // non-http urls are returned unchanged
        if (baseUrl != null && baseUrl.startsWith("http")) {
            // Width and height both use imageWidth, e.g. 120 gives
            // "?imageView2/3/w/120/h/120/format/webp". Unlike sizedUrl, this applies to any http
            // url whatever its host.
            return baseUrl + imageView2Prefix + "/3/w/" + imageWidth + "/h/" + imageWidth + "/format/webp";
        }
        return url;
    }
}
