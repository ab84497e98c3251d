/*
 * Makes a linear layout square by measuring as usual and then setting its height to the measured
 * width; the children keep the sizes measured under the original specs.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {

	public SquareLinearLayout(Context context) {
		super(context);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int size = getMeasuredWidth();
	    setMeasuredDimension(size, size);
	}

}
