// Stand-in for Advanced RecyclerView's AbstractDraggableItemViewHolder (obfuscated
// com.c.a.a.a.b.a_2).
package com.c.a.a.a.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class a_2 extends RecyclerView.ViewHolder {
    public a_2(View itemView) {
        super(itemView);
    }
}
