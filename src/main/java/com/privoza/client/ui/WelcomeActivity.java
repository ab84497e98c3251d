/*
 * Greets a newly set up student by name and offers ways for family to follow them. onCreate resets
 * the "last_time_choose_child" preference to 0 and sends two independent POSTs. One returns a code
 * that is encoded into a QR image by createQrCode; the other returns an invite code, shown as
 * text, and an invite URL, which the invite dialog shares. The done button opens the home screen
 * and closes this one.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.widget.InviteStudentDialog;

import java.util.Hashtable;

public class WelcomeActivity extends BaseActivity {
    /**
     * Both invite fields are filled by the second POST's response and stay null until it arrives;
     * the invite button reads inviteUrl when it is clicked.
     */
    private String inviteCode;
    private String inviteUrl;
    private InviteStudentDialog inviteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		int studentId = getIntent().getIntExtra("studentId", 0);
		final String studentName = getIntent().getStringExtra("studentName");
		((TextView) findViewById(R.id.hint)).setText("Hello! " + studentName);
		((TextView) findViewById(R.id.qr_hint)).setText("其他家人扫描二维码可关注"
				+ studentName);

		Preferences.putLong("last_time_choose_child", 0);

		findViewById(R.id.btn_done).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// finish() takes this screen off the back stack, so Back from home does
						// not return here.
						Intent intent = IntentRouter.getHomeIntent(activity);
						startActivity(intent);
						finish();
					}
				});

        findViewById(R.id.btn_invite).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new dialog is built on each click, using inviteUrl as it is at that moment.
                inviteDialog = new InviteStudentDialog(activity);
                inviteDialog.setShareContent(inviteUrl, "请你关注" + studentName, String.format("我是%s， 我在用LingoKid快乐学英语，来关注我吧！",  studentName));
                inviteDialog.show();
            }
        });

        RequestBuilder requestBuilder = new RequestBuilder(String.format("students/%d/genDynamicCode", studentId));
        requestBuilder.postWithTimeout(new RequestBuilder.ResponseListener() {

            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel resp) {
                if (error == null) {
                    ImageView qr = (ImageView)findViewById(R.id.qr_code);
                    try {
                        // The bitmap's side is the image view's width in pixels at the time the
                        // response arrives, so the image is made at the size it is shown.
                        Bitmap bmp = createQrCode("https://qr.example/dsc?code=" + resp.getString("code"), qr.getWidth());
                        qr.setImageBitmap(bmp);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    
                } else {
                    handleError(error);
                }
            }
        });

        requestBuilder = new RequestBuilder(String.format("students/%d/genInvitationDynamicCode", studentId));
        requestBuilder.postWithTimeout(new RequestBuilder.ResponseListener() {

            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel resp) {
                if (error == null) {
                    inviteCode = resp.getString("code");
                    inviteUrl = resp.getString("inviteUrl");
                    ((TextView) findViewById(R.id.invite_code)).setText(inviteCode);
                } else {
                    handleError(error);
                }
            }
        });
	}

    /**
     * Encodes content as a square QR code of the requested side, with UTF-8 as the character set.
     * Dark modules become opaque black pixels and all others stay 0, which is fully transparent in
     * ARGB_8888. The size is read back from the matrix rather than taken from highLength, so the
     * pixel array always matches what the writer produced.
     */
    public static Bitmap createQrCode(String content, int highLength) throws WriterException {
        Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
        hintMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, highLength, highLength);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Pixels are stored row by row, so in a 200-wide matrix the point x=5, y=2
                    // lands at index 2 * 200 + 5 = 405.
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the array has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
