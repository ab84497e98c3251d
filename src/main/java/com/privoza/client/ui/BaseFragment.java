package com.privoza.client.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

public class BaseFragment extends android.support.v4.b.l {

	private CharSequence title;
	protected Activity activity;

	@Override
	public void a(Activity activity) {
		super.a(activity);
		// Held only while attached, and cleared again in b(), so it is null after detaching.
		this.activity = activity;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
	}
	public void setTitle2(CharSequence title) {
		this.title = title;
	}

	@Override
	public void b() {
		super.b();
		this.activity = null;
	}

	public void showToast(String toast) {
		Toast.makeText(h(), toast, Toast.LENGTH_SHORT).show();
	}

	public void setTitleRes(int resId) {
		title = a(resId);
	}

	@Override
	public void p() {
		super.p();
		// When l() is non-null the title is left alone, so only one fragment sets the activity
		// title.
		if (l() != null)
			return;

		if (TextUtils.isEmpty(title)) {
			// An empty or null title is written as an empty string so a previous screen's title
			// does not remain.
			h().setTitle("");
		} else {
			h().setTitle(title);
		}
	}

}
