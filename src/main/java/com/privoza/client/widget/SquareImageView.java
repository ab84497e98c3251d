/*
 * Makes an image view square: the normal measure runs, then the height is set to the measured
 * width, so a 120 px wide view becomes 120 by 120.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int size = getMeasuredWidth();
	    setMeasuredDimension(size, size);
	}

}
