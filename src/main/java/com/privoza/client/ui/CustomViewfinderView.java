/*
 * Draws the barcode scanner overlay on top of the camera preview. It darkens everything outside
 * the framing rectangle, marks that rectangle with accent-coloured corner brackets, and inside it
 * either shows the result bitmap or animates a laser line moving downward. The paint, colours,
 * bitmap and camera preview all come from the ViewfinderView it extends. Its own state is
 * scanLineY, which carries over between draws so the line keeps moving.
 */
package com.privoza.client.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.privoza.client.R;
import com.privoza.client.util.DisplayUtils;
import com.journeyapps.barcodescanner.ViewfinderView;

public class CustomViewfinderView extends ViewfinderView {

    /**
     * Top of the laser line in view pixels; it starts at 0 and is reset to the frame top whenever
     * it falls outside the frame.
     */
    int scanLineY;

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until the preview exists and reports both rectangles.
        if (cameraPreview == null) {
            return;
        }
        Rect framingRect = cameraPreview.getFramingRect();
        Rect previewFramingRect = cameraPreview.getPreviewFramingRect();
        if (framingRect == null || previewFramingRect == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Four bands cover everything outside the frame. With a frame of left 100, top 200, right
        // 600 and bottom 700, they cover rows 0-200, columns 0-100, columns from 601 and rows from
        // 701.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1, paint);
        canvas.drawRect(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1, paint);
        canvas.drawRect(0, framingRect.bottom + 1, width, height, paint);

        int corner = 3;
        int cornerLength = 24;
        // The bracket sizes are set in dp and converted to pixels; at density 2 the bars are 6 px
        // thick and 48 px long.
        corner = DisplayUtils.dpToPx(this.getContext(), corner);
        cornerLength = DisplayUtils.dpToPx(this.getContext(), cornerLength);
        // Each bracket is two bars, one vertical and one horizontal, placed just outside the frame
        // edge so they do not cover the frame.
        paint.setColor(this.getContext().getResources().getColor(R.color.accent_color));
        //left top corner
        canvas.drawRect(framingRect.left - corner, framingRect.top - corner, framingRect.left, framingRect.top + cornerLength, paint);
        canvas.drawRect(framingRect.left - corner, framingRect.top - corner, framingRect.left + cornerLength, framingRect.top, paint);
        //right top corner
        canvas.drawRect(framingRect.right - cornerLength, framingRect.top - corner, framingRect.right + corner, framingRect.top, paint);
        canvas.drawRect(framingRect.right, framingRect.top, framingRect.right + corner, framingRect.top + cornerLength, paint);
        //bottom corner
        canvas.drawRect(framingRect.left - corner, framingRect.bottom - cornerLength, framingRect.left, framingRect.bottom, paint);
        canvas.drawRect(framingRect.left - corner, framingRect.bottom, framingRect.left + cornerLength, framingRect.bottom + corner, paint);

        // The right bottom bracket, drawn the same way as the other three corners.
        canvas.drawRect(framingRect.right - cornerLength, framingRect.bottom, framingRect.right, framingRect.bottom + corner, paint);
        canvas.drawRect(framingRect.right, framingRect.bottom - cornerLength, framingRect.right + corner, framingRect.bottom + corner, paint);

        if (resultBitmap != null) {
            // Draw the opaque result bitmap over the scanning rectangle
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, framingRect, paint);
        } else {
            // Wraps the line back to the top once it has moved past the bottom; this also catches
            // the starting value of 0.
            if (scanLineY < framingRect.top || scanLineY > framingRect.bottom) {
                scanLineY = framingRect.top;
            }

            paint.setColor(laserColor);
            // The line spans the frame width and is as thick as the bracket bars.
            canvas.drawRect(framingRect.left + 2, scanLineY, framingRect.right - 1, scanLineY + corner, paint);

            // The speed is 5 raw pixels per frame, not dp, so the line sweeps more slowly on
            // denser screens.
            int SCAN_VELOCITY = 5;
            scanLineY += SCAN_VELOCITY;
            // Each draw asks for a repaint of the frame plus a 6 px margin, so the line keeps
            // animating until a result bitmap is set.
            postInvalidate(framingRect.left - 6, framingRect.top - 6, framingRect.right + 6, framingRect.bottom + 6);
        }

    }
}
