// Stands in for recyclerview-v7's LinearSmoothScroller (obfuscated an), handing on to the framework jar's
// internal copy com.android.internal.widget.LinearSmoothScroller; obfuscated members as the callers use them.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.PointF;
import com.android.internal.widget.LinearSmoothScroller;

public class an extends LinearSmoothScroller {

    public an(Context context) {
        super(context);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        return c(targetPosition);
    }

    /** computeScrollVectorForPosition(int). */
    public PointF c(int targetPosition) {
        return super.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    protected int getVerticalSnapPreference() {
        return d();
    }

    /** getVerticalSnapPreference(). */
    protected int d() {
        return super.getVerticalSnapPreference();
    }

    /** setTargetPosition(int). */
    public void d(int targetPosition) {
        setTargetPosition(targetPosition);
    }
}
