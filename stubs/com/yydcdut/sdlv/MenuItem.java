// Stand-in for SlideAndDragListView 0.4's MenuItem and its Builder, under the obfuscated names the
// app calls: a(int) = setWidth, b(Drawable) = setBackground, b(int) = setDirection,
// a(Drawable) = setIcon, a() = build.
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public class MenuItem {
    int width;
    Drawable background;
    int direction;
    Drawable icon;

    public static class Builder {
        private final MenuItem item = new MenuItem();

        public Builder a(int width) {
            item.width = width;
            return this;
        }

        public Builder b(Drawable background) {
            item.background = background;
            return this;
        }

        public Builder b(int direction) {
            item.direction = direction;
            return this;
        }

        public Builder a(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public MenuItem a() {
            return item;
        }
    }
}
