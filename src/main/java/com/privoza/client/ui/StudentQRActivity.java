/*
 * Shows a student's QR code and invitation code, and offers a share dialog. Two POST requests
 * start in onCreate. One returns a code that is put into a fixed URL and drawn as the QR image.
 * The other returns an invitation code, which is shown as text, and an inviteUrl, which is kept
 * for sharing. Failures from either request go to handleError.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.InviteStudentDialog;

public class StudentQRActivity extends BaseActivity {

	/**
	 * This is set when the invitation-code response arrives and read when the dialog is first
	 * built.
	 */
	private String inviteUrl;
	private InviteStudentDialog inviteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_qr);
		setTitle("");
		final int studentId = getIntent().getIntExtra("studentId", 0);
		final String studentName = getIntent().getStringExtra("studentName");

		findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built on the first tap and reused after that, so its share content
				// keeps the inviteUrl value from that moment.
				if (inviteDialog == null) {
					inviteDialog = new InviteStudentDialog(activity);
					inviteDialog.setShareContent(inviteUrl, "请你关注"
							+ studentName, String.format(
							"我是%s， 我在用#%s#快乐学英语，快来关注我吧！", studentName,
							getString(R.string.app_name)));
				}
				inviteDialog.show();
			}
		});

		// The returned code becomes a query parameter of the URL encoded into the QR image.
		new RequestBuilder(String.format("students/%d/genDynamicCode",
				studentId)).postWithTimeout(new RequestBuilder.ResponseListener() {
			@Override
			public void onResponse(RequestBuilder builder, ApiException e,
					JsonModel result) {
				if (e == null) {
					ListUtils.loadQrCode((ImageView) findViewById(R.id.qr_code),
							"https://app.example/dsc?code="
									+ result.getString("code"));
				} else {
					handleError(e);
				}
			}
		});

		new RequestBuilder(String.format("students/%d/genInvitationDynamicCode",
				studentId)).postWithTimeout(new RequestBuilder.ResponseListener() {
			@Override
			public void onResponse(RequestBuilder builder, ApiException e,
					JsonModel result) {
				if (e == null) {
					((TextView) findViewById(R.id.invite_code)).setText(result
							.getString("code"));
					inviteUrl = result.getString("inviteUrl");
				} else {
					handleError(e);
				}
			}
		});
	}
}
