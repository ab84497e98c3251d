/*
 * Keeps the parent view's rounded or circular clipping and sets the measured width equal to the
 * measured height, so the shape is drawn on a square.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SquareRoundedImageView2 extends ShapedImageView {

	public SquareRoundedImageView2(Context context) {
		super(context);
	}

	public SquareRoundedImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int size = getMeasuredHeight();
	    setMeasuredDimension(size, size);
	}
}
