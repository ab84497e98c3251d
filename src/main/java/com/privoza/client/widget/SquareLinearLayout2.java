/*
 * Makes a linear layout square by measuring as usual and then setting its width to the measured
 * height; the children keep the sizes measured under the original specs.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout2 extends LinearLayout {

	public SquareLinearLayout2(Context context) {
		super(context);
	}

	public SquareLinearLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int size = getMeasuredHeight();
	    setMeasuredDimension(size, size);
	}

}
