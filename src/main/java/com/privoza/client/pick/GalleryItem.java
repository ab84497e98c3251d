/*
 * Holds one MediaStore image's file path, content URI and id for the gallery grid.
 */
package com.privoza.client.pick;

public class GalleryItem {
    /**
     * 文件路径
     */
    public String path;
    /**
     * 图片uri
     */
    public String uri;
    /**
     * 图片在MediaStore store中的id
     */
    public int id;
    public boolean selected = false;
}
