/*
 * LinearLayoutManager whose smooth scrolls end with the target item aligned to the top, and whose
 * vertical scrolling can be turned off. smoothScrollToPosition starts an inner
 * LinearSmoothScroller that snaps to start. The enabled flag feeds canScrollVertically.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSmoothScroller;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    /**
     * Shared by both setters; vertical scrolling needs this and the superclass check to be true.
     */
    private boolean smoothScrollEnabled = true;

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        super(context, VERTICAL, false);
    }

    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private class SmoothScroller extends LinearSmoothScroller {
        public SmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the outer manager for the target position.
            return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Vertical snapping aligns the target item's top edge with the top of the list.
            return SNAP_TO_START;
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new SmoothScroller is built on each call, given the requested position, and then
        // started.
        SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public void setSmoothScrollEnabled(boolean smoothScrollable) {
        this.smoothScrollEnabled = smoothScrollable;
    }

    /**
     * Alias of setSmoothScrollEnabled.
     */
    public void setScrollEnabled(boolean enabled) { setSmoothScrollEnabled(enabled); }

    @Override
    public boolean canScrollVertically() {
        // Turning the flag off blocks vertical scrolling even when the layout is vertical.
        return smoothScrollEnabled && super.canScrollVertically();
    }

}
