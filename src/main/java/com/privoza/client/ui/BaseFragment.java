/*
 * Base fragment that keeps a title and applies it to the host activity on every resume, so the
 * activity's title follows the fragment that comes to the front; it also offers a toast helper.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

public class BaseFragment extends android.support.v4.app.Fragment {

	private CharSequence title;
	protected Activity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Held only while attached, and cleared again in onDetach(), so it is null after detaching.
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}

	public void showToast(String toast) {
		Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
	}

	public void setTitleRes(int resId) {
		// The string is resolved now, so the fragment must already be attached when this is
		// called.
		title = getString(resId);
	}

	@Override
	public void onResume() {
		super.onResume();
		// An unset or empty title clears the activity's title instead of leaving the previous one
		// in place.
		if (TextUtils.isEmpty(title)) {
			getActivity().setTitle("");
		} else {
			getActivity().setTitle(title);
		}
	}

}
