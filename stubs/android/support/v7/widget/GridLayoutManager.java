// Stands in for recyclerview-v7's GridLayoutManager, handing on to the framework jar's internal copy
// com.android.internal.widget.GridLayoutManager.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends com.android.internal.widget.GridLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
