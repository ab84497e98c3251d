// Stands in for recyclerview-v7's LinearLayoutManager, handing on to the framework jar's internal copy
// com.android.internal.widget.LinearLayoutManager.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends com.android.internal.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context) {
        super(context);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(com.android.internal.widget.RecyclerView recyclerView, com.android.internal.widget.RecyclerView.State state, int position) {
        // The cast throws ClassCastException unless the view is the support RecyclerView, whereas
        // the library's method takes that type directly.
        smoothScrollToPosition((RecyclerView) recyclerView, state, position);
    }

    public void smoothScrollToPosition(RecyclerView recyclerView, com.android.internal.widget.RecyclerView.State state, int position) {
        super.smoothScrollToPosition(recyclerView, state, position);
    }

}
