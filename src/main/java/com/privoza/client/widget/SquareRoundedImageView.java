/*
 * Keeps the parent view's rounded or circular clipping and sets the measured height equal to the
 * measured width, so the shape is drawn on a square.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SquareRoundedImageView extends ShapedImageView {

	public SquareRoundedImageView(Context context) {
		super(context);
	}

	public SquareRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int size = getMeasuredWidth();
	    setMeasuredDimension(size, size);
	}
}
