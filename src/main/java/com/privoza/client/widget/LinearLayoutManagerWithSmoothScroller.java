package com.privoza.client.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.an;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    private boolean smoothScrollEnabled = true;

    /**
     * Not reversed.
     */
    public LinearLayoutManagerWithSmoothScroller(Context context) {
        // vertical orientation
        super(context, 1, false);
    }

    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    private class SmoothScroller extends an {
        public SmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF c(int targetPosition) {
            // Delegates to the outer manager's d for the target position.
            return LinearLayoutManagerWithSmoothScroller.this.d(targetPosition);
        }

        @Override
        protected int d() {
            // snap to start
            return -1;
        }
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new SmoothScroller is built on each call, given the requested position, and then
        // passed to a.
        SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext());
        smoothScroller.d(position);
        a(smoothScroller);
    }

    public void setSmoothScrollEnabled(boolean smoothScrollable) {
        this.smoothScrollEnabled = smoothScrollable;
    }

    public void setScrollEnabled(boolean enabled) { setSmoothScrollEnabled(enabled); }

    @Override
    public boolean g() {
        // Returns false whenever smoothScrollEnabled is off; otherwise it defers to super.
        return smoothScrollEnabled && super.g();
    }

}
