// Stand-in for SlideAndDragListView 0.4's Menu: the slide menu of the rows of one view type.
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class Menu {
    final int viewType;
    final List<MenuItem> items = new ArrayList<MenuItem>();

    /**
     * Background and wannaOver ignored.
     */
    public Menu(Drawable background, boolean wannaOver, int viewType) {
        this.viewType = viewType;
    }

    public void addItem(MenuItem item) {
        items.add(item);
    }
}
