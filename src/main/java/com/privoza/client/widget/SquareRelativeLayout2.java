/*
 * Makes a relative layout square by measuring as usual and then setting its width to the measured
 * height; the children keep their original measured sizes.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout2 extends RelativeLayout {

	public SquareRelativeLayout2(Context context) {
		super(context);
	}

	public SquareRelativeLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int size = getMeasuredHeight();
		setMeasuredDimension(size, size);
	}
}
