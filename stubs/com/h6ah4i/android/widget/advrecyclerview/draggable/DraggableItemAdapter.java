// Stand-in for Advanced RecyclerView's DraggableItemAdapter, the methods the app implements.
package com.h6ah4i.android.widget.advrecyclerview.draggable;

import android.support.v7.widget.RecyclerView;

public interface DraggableItemAdapter<T extends RecyclerView.ViewHolder> {
    boolean onCheckCanStartDrag(T holder, int position, int x, int y);

    ItemDraggableRange onGetItemDraggableRange(T holder, int position);

    void onMoveItem(int fromPosition, int toPosition);

    boolean onCheckCanDrop(int draggingPosition, int dropPosition);
}
