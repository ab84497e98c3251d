// Stands in for recyclerview-v7's LinearLayoutManager, handing on to the framework jar's internal copy
// com.android.internal.widget.LinearLayoutManager; obfuscated members as the callers use them.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.PointF;

public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(com.android.internal.widget.RecyclerView recyclerView, com.android.internal.widget.RecyclerView.State state, int position) {
        a((RecyclerView) recyclerView, state, position);
    }

    /** smoothScrollToPosition(RecyclerView, State, int). */
    public void a(RecyclerView recyclerView, com.android.internal.widget.RecyclerView.State state, int position) {
        super.smoothScrollToPosition(recyclerView, state, position);
    }

    @Override
    public boolean canScrollVertically() {
        return g();
    }

    /** canScrollVertically(). */
    public boolean g() {
        return super.canScrollVertically();
    }

    /** computeScrollVectorForPosition(int). */
    public PointF d(int targetPosition) {
        return computeScrollVectorForPosition(targetPosition);
    }

    /** startSmoothScroll(SmoothScroller). */
    public void a(com.android.internal.widget.RecyclerView.SmoothScroller smoothScroller) {
        startSmoothScroll(smoothScroller);
    }
}
