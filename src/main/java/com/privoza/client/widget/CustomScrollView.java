/*
 * ScrollView that measures its children with an unspecified height, so content can be as tall as
 * it needs regardless of the scroll view's own height. Width still follows the parent spec minus
 * horizontal padding, and margins in the second override. Both overrides are called by the
 * framework during measurement, and the framework's own helpers are replaced by these versions.
 */
package com.privoza.client.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec,
                                          int heightMeasureSpec) {

        ViewGroup.LayoutParams lp = child.getLayoutParams();

        // Horizontal padding is subtracted so that a match_parent child fills the width inside the
        // padding.
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight(), lp.width);
        // With an unspecified parent height of 0, a fixed lp.height becomes an exact size;
        // match_parent and wrap_content leave the height unbounded.
        final int childHeightMeasureSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                0, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }


    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                                        int parentHeightMeasureSpec, int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                        + widthUsed,
                lp.width);
        // Vertical margins are passed as space already used; heightUsed is not added here, unlike
        // widthUsed.
        final int childHeightMeasureSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                0 + lp.topMargin + lp.bottomMargin,
                lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }


}
