/*
 * Shows a QR code for one student and requests a new one from the server every five seconds while
 * the screen is in the foreground. onResume requests a fresh code. Each successful response draws
 * it and, unless paused, posts message 0 with a five-second delay, and the handler reloads when
 * that message arrives. onPause sets paused and drops pending messages to stop the cycle. A failed
 * request reports the error and schedules no further refresh.
 */
package com.privoza.client.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.privoza.client.R;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Student;
import com.privoza.client.util.DisplayUtils;

import java.util.Hashtable;

public class QrCodeActivity extends BaseActivity {
    private Student student;
    private boolean paused;

    /**
     * Encodes the content as a QR matrix of the requested size and copies it into an ARGB bitmap
     * using the matrix's own width and height. Set cells become opaque black; all others stay 0,
     * which is fully transparent. Pixels are stored row by row, so cell (x, y) lands at y times
     * width plus x; in a 3-wide matrix, cell (2, 1) is index 5.
     */
    public static Bitmap createQrBitmap(String content, int size) throws WriterException {
        Hashtable hashtable = new Hashtable();
        hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix bitMatrix = new MultiFormatWriter().encode(content,
                BarcodeFormat.QR_CODE, size, size);
        int qrWidth = bitMatrix.getWidth();
        int qrHeight = bitMatrix.getHeight();
        int[] pixels = new int[qrWidth * qrHeight];
        for (int y = 0; y < qrHeight; y++) {
            for (int x = 0; x < qrWidth; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * qrWidth + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);
        return bitmap;
    }

    /**
     * Only message 0 triggers a reload; it is the message the response handler posts and onPause
     * removes.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                loadQrCode();
            }
            super.handleMessage(msg);
        }
    };

    private void loadQrCode() {
        new RequestBuilder(String.format("students/%d/genDynamicCode", student.getId()))
                .postWithTimeout(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(final RequestBuilder request,
                                           final ApiException error,
                                           final JsonModel result) {
                        if (error == null) {
                            ImageView qrCode = (ImageView) findViewById(R.id.qr_code);
                            // The image size is 135 dp converted to pixels for this display.
                            int imageSize = DisplayUtils.dpToPx(activity, 135);
                            try {
                                // The code from the response is appended to a fixed URL and
                                // encoded; an encoding failure is printed and leaves the current
                                // image in place.
                                qrCode.setImageBitmap(createQrBitmap(
                                    "https://app.example/dsc?code=" + result.getStringValue("code"), imageSize));
                            } catch (WriterException e) {
                                e.printStackTrace();
                            }
                            // Checking paused here stops a response that arrives after onPause
                            // from restarting the cycle.
                            if (!paused) {
                                refreshHandler.sendEmptyMessageDelayed(0, 5000L);
                            }
                        } else {
                            handleError(error);
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        // The student is looked up locally by the studentId extra; if there is no match, the
        // activity finishes.
        int studentId = getIntent().getIntExtra("studentId", 0);
        student = AccountManager.getInstance().getStudent(studentId);
        if (student == null) {
            finish();
            return;
        }
        // The title and the hint are both built from the student's name.
        setTitle(student.getName() + "的二维码");
        ((TextView) findViewById(R.id.hint)).setText("关注" + student.getName());
    }

    @Override
    protected void onPause() {
        // paused is set as well as removing messages, so both pending refreshes and responses
        // still in flight stop scheduling.
        paused = true;
        refreshHandler.removeMessages(0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume starts a new cycle with an immediate request.
        paused = false;
        loadQrCode();
        super.onResume();
    }
}
