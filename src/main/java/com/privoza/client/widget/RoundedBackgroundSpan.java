/*
 * Draws a run of text in white on a rounded rectangle of the given color, and records the baseline
 * of its latest draw for getBaseline.
 */
package com.privoza.client.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import com.privoza.client.util.ListUtils;

public class RoundedBackgroundSpan extends ReplacementSpan
{
	private int backgroundColor;

	private int baseline;

	public RoundedBackgroundSpan(int bgColor){
		backgroundColor = bgColor;
	}

	public int getBaseline() {
		return baseline;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint){
		baseline=y;
		paint.getColor();
		paint.getFontSpacing();

		float ascent = top;
		// The box is a fixed 21 dp tall, measured from the line top, whatever the font size.
		float bt=ascent+ ListUtils.dpToPx(21);
		RectF rect=new RectF(x,ascent , x + paint.measureText(text, start, end), bt);

		paint.setColor(backgroundColor);
		canvas.drawRoundRect(rect, ListUtils.dpToPx(3), ListUtils.dpToPx(3), paint);

		paint.setColor(0xFFFFFFFF);
		canvas.drawText(text, start, end, x, y, paint);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// Only the width is reported and fm is left untouched, so the span does not change the
		// line height.
		return Math.round(paint.measureText(text, start, end));
	}
}
