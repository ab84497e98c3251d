/*
 * Wraps a link that points either at a catalogue or at a paragraph, chosen by its "linkType"
 * string. Each getter hands back the nested model only when the link is of its kind, and null
 * otherwise.
 */
package com.privoza.client.model;

import com.alibaba.fastjson.JSONObject;

public class ContentLink extends JsonModel {
    /**
     * Cached result of getKind: -1 means not worked out yet, 0 a catalogue link, 1 a paragraph
     * link.
     */
    private int kind = -1;

    public ContentLink() {
        super(new JSONObject());
    }

    public ContentLink(JSONObject json) {
        super(json);
    }

    /**
     * An unknown or missing linkType leaves kind at -1, so it is worked out again on every call
     * and both model getters return null.
     */
    public int getKind() {
        if (kind != -1) {
            return kind;
        }

        String linkType = getString("linkType");

        if ("catalogue".equals(linkType)) {
            kind = 0;
        } else if ("paragraph".equals(linkType)) {
            kind = 1;
        }

        return kind;
    }

    public Catalogue getCatalogueItem() {
        if (getKind() != 0) {
            return null;
        } else {
            return getModel(Catalogue.class, "catalogue");
        }
    }

    public Paragraph getParagraph() {
        if (getKind() != 1) {
            return null;
        } else {
            return getModel(Paragraph.class, "paragraph");
        }
    }

    public String getDescription() {
        return getString("description");
    }
}
