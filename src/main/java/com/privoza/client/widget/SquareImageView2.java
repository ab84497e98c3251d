/*
 * Makes an image view square: the normal measure runs, then the width is set to the measured
 * height, so an 80 px tall view becomes 80 by 80.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView2 extends ImageView {

	public SquareImageView2(Context context) {
		super(context);
	}

	public SquareImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int size = getMeasuredHeight();
	    setMeasuredDimension(size, size);
	}

}
