/*
 * Page with a name, audio and regions. Regions whose "type" is "rectangle" become RectRegion and
 * the rest plain Region. Coordinates are fractions of the displayed image width.
 */
package com.privoza.client.model;

import android.graphics.Rect;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Page extends JsonModel {
    public Page() {
        super(new JSONObject());
    }

    public Page(JSONObject jsonObject) {
        super(jsonObject);
    }

    public String getName() {
        return getString("name");
    }

    public String getAudio() {
        return getString("audio");
    }

    /**
     * Regions are constructed directly because, as inner classes, they lack the one-argument
     * JSONObject constructor that getList's reflection needs. A new list is built on each call.
     */
    public List<Region> getRegions() {
        List<Region> result = new ArrayList<>();

        for (JsonModel model : getModelList("regions")) {
            if ("rectangle".equals(model.getString("type"))) {
                result.add(new RectRegion(model.getJson()));
            } else {
                result.add(new Region(model.getJson()));
            }
        }

        return result;
    }

    public class RectRegion extends Region {
        private float width;
        private float height;

        public RectRegion(JSONObject jsonObject) {
            super(jsonObject);
            width = this.getFloat("width");
            height = this.getFloat("height");
        }

        /**
         * All four edges scale by the measured width, including y and height. For example, width
         * 400 with x 0.25, y 0.5, width 0.1 and height 0.2 gives Rect(100, 200, 140, 280). Before
         * layout the measured width is 0 and the rect is empty.
         */
        public Rect getRect(ImageView imageView) {
            int imageWidth = imageView.getMeasuredWidth();

            return new Rect((int) (x * imageWidth), (int) (y * imageWidth),
                    (int) ((x + width) * imageWidth), (int) ((y + height) * imageWidth));
        }
    }

    public class Region extends JsonModel {
        protected float x;
        protected float y;

        /**
         * x and y are read once here, so later JSON changes are not reflected.
         */
        public Region(JSONObject jsonObject) {
            super(jsonObject);
            x = this.getFloat("x");
            y = this.getFloat("y");
        }
    }
}
