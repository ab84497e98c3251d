/*
 * Common base for the app's activities: it installs a layout's toolbar, if the layout has one, as
 * the support action bar with an up button, routes that button to the back action, and reports
 * each pause and resume to the Umeng analytics agent. It also offers toast, API-error and
 * loading-dialog helpers. showLoading and hideLoading share the loadingDialog field, which
 * hideLoading clears so that a repeated call does nothing.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ErrorHandler;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {


	protected LoadingDialog loadingDialog;
	protected Activity activity;

	protected void handleError(ApiException error) {
		ErrorHandler.handleApiException(this, error);
	}

	public void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

	public void setHomeUpEnabled(boolean up) {
		// getSupportActionBar() returns a bar only once a toolbar has been installed or the theme
		// supplies one, so call this after setContentView.
		getSupportActionBar().setDisplayHomeAsUpEnabled(up);
	}

	public void showToastResId(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSupportContentChanged() {
		super.onSupportContentChanged();
		// Runs after each content change; a layout without a toolbar_view keeps whatever action
		// bar the theme gives.
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_view);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void showLoading() {
		loadingDialog = LoadingDialog.showDefault(this);
	}

	public void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclass callbacks, such as the response listener in ParagraphTestActivity, use this
		// field as their context.
		activity = this;
        // 确保音效已被加载
        SoundEffectPlayer.getSoundId("test_score_star.mp3");
    }



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button in the toolbar arrives as android.R.id.home and is handled as a back
		// press; returning true marks the item as consumed.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so that the analytics agent sees when this activity is left and
		// when it is shown again.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}


}
