/*
 * Reuses the picture select-text test as it is, but saves its outcomes under its own practice
 * type.
 */
package com.privoza.client.ui;

import android.view.View;

public class SelectTextBySoundActivity extends SelectTextByPicActivity implements View.OnClickListener {

	@Override
	protected String getPracticeType() {
		return "select_text_by_sound";
	}
}
