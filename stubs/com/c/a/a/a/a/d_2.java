// Stand-in for Advanced RecyclerView's DraggableItemAdapter (obfuscated com.c.a.a.a.a.d_2), the
// names the app implements: a(holder, position, x, y) = onCheckCanStartDrag,
// a_(holder, position) = onGetItemDraggableRange, a_(from, to) = onMoveItem,
// b_(dragging, drop) = onCheckCanDrop.
package com.c.a.a.a.a;

import android.support.v7.widget.RecyclerView;

public interface d_2<T extends RecyclerView.ViewHolder> {
    boolean a(T holder, int position, int x, int y);

    i a_(T holder, int position);

    void a_(int fromPosition, int toPosition);

    boolean b_(int draggingPosition, int dropPosition);
}
