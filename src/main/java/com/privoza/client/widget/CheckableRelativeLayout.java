/*
 * RelativeLayout that implements Checkable by keeping a flag and adding android's state_checked to
 * its drawable state while checked, so state-based backgrounds follow it. setChecked refreshes the
 * drawable state only when the value actually changes, and toggle goes through setChecked.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private boolean checked;
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };


    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        checked = false;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that state_checked can be merged into the returned array.
        final int[] ret = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(ret, CHECKED_STATE_SET);
        }
        return ret;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
