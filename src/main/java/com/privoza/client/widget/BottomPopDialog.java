/*
 * Shows dialog content as a panel pinned to the bottom of the screen, stretched to the full
 * display width once the content view is set.
 */
package com.privoza.client.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.privoza.client.R;

public class BottomPopDialog extends Dialog {

	private int dialogHeight = WindowManager.LayoutParams.MATCH_PARENT;

	public BottomPopDialog(Context context) {
		// -1 is not positive, so setContentView leaves the window's own height in place.
		this(context, -1);
	}

	public BottomPopDialog(Context context, int dialogHeight) {
		this(context, R.style.BottomPopDialog, dialogHeight);
	}

	public BottomPopDialog(Context context, int theme, int dialogHeight) {
		super(context, theme);
		setCancelable(false);
		setCanceledOnTouchOutside(true);
		this.dialogHeight = dialogHeight;
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		lp.width = size.x;
		// Only a positive height is applied: 600 sets 600 pixels, while -1 or 0 keep the current
		// height.
		if(dialogHeight > 0)
			lp.height = dialogHeight;
		lp.gravity = Gravity.BOTTOM;
		w.setAttributes(lp);

	}

}
