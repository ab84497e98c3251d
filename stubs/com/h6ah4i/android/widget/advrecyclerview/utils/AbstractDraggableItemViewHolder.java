// Stand-in for Advanced RecyclerView's AbstractDraggableItemViewHolder.
package com.h6ah4i.android.widget.advrecyclerview.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lacks the library's drag state flag getter and setter.
 */
public abstract class AbstractDraggableItemViewHolder extends RecyclerView.ViewHolder {
    public AbstractDraggableItemViewHolder(View itemView) {
        super(itemView);
    }
}
