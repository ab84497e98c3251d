// Stands in for recyclerview-v7's LinearSmoothScroller, handing on to the framework jar's
// internal copy com.android.internal.widget.LinearSmoothScroller.
package android.support.v7.widget;

import android.content.Context;

public class LinearSmoothScroller extends com.android.internal.widget.LinearSmoothScroller {

    public LinearSmoothScroller(Context context) {
        super(context);
    }
}
