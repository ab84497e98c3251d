/*
 * Provides a square, checkable card, inflated from XML, whose drawable state includes
 * state_checked while it is checked and whose image child is loaded from a URL.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privoza.client.R;
import com.privoza.client.util.ListUtils;

public class WordPicCheckableCard extends RelativeLayout implements Checkable{
	private ImageView imageView;
	private boolean checked = false;

	public WordPicCheckableCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * This needs onFinishInflate to have found the word_pic child first; the old picture and its
	 * R.id.image_view_url tag are cleared before the new load starts.
	 */
	public void loadImage(String url){
		imageView.setImageDrawable(null);
		imageView.setTag(R.id.image_view_url, null);
		ListUtils.loadImage(imageView, url, 0);
	}
	@Override
	public boolean isChecked() {
		return checked;
	}
	private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
	@Override
	public int[] onCreateDrawableState(int extraSpace) {
	    // One extra slot is requested so state_checked can be merged in.
	    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
	    if (isChecked()) {
	        mergeDrawableStates(drawableState, CHECKED_STATE);
	    }
	    return drawableState;
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		imageView = (ImageView) findViewById(R.id.word_pic);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int size = getMeasuredWidth();
		setMeasuredDimension(size, size);
	}

	@Override
	public void setChecked(boolean checked) {
		// The drawable state is refreshed only on a real change, so repeating the same value does
		// no work.
		if(checked != this.checked){
			this.checked = checked;
			refreshDrawableState();
		}
	}
	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
