/*
 * Clips an ImageView's picture to a rounded rectangle or a circle, optionally with a frame of fill
 * color inside the edge. readAttributes loads the XML settings and the paints. onLayout builds the
 * shapes and the fill bitmap from the view size. onDraw draws the image, overlays the frame, then
 * masks everything with the outer shape. Until the first changed layout, nothing is clipped or
 * framed.
 */
package com.privoza.client.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.privoza.client.R;

import java.util.Arrays;

public class ShapedImageView extends ImageView{
	private Paint maskPaint;

	/**
	 * A value of 0 leaves the image unclipped, 1 uses cornerRadius, and 2 uses half the shorter
	 * side.
	 */
	private int shapeType = 0;
	private float cornerRadius= 0;

	private float borderWidth = 0;
	private int fillColor = 0x26000000;
	private Shape outerShape;
	private Shape innerShape;
	private Bitmap fillBitmap;
	private Paint clipPaint;

	public ShapedImageView(Context context) {
		super(context);
		readAttributes(null);
	}
	public ShapedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}
	public ShapedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	private Bitmap createFillBitmap(int width, int height){
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fillColor);
		canvas.drawRect(new RectF(0,0,width,height), paint);
		return bm;
	}

	private void readAttributes(AttributeSet attrs){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_HARDWARE, null);

		if(attrs != null){
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ShapedImageView);
			shapeType = a.getInt(R.styleable.ShapedImageView_siv_a_shape,0);
			cornerRadius = a.getDimension(R.styleable.ShapedImageView_siv_b_radius,0);
			borderWidth = a.getDimension(R.styleable.ShapedImageView_siv_c_border,0);
			fillColor = a.getColor(R.styleable.ShapedImageView_siv_d_fill,fillColor);
			a.recycle();
		}

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setFilterBitmap(true);
		maskPaint.setColor(Color.WHITE);
		// DST_IN keeps the pixels already drawn only where the shape is painted, which cuts away
		// the image outside the outer shape.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		clipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clipPaint.setColor(fillColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(borderWidth > 0 && innerShape != null && fillBitmap != null){
			// The frame is built in its own layer: the fill bitmap covers the whole view, then the
			// inner shape, offset by borderWidth, is punched out with DST_OUT, leaving a ring of
			// fill color.
			int layer = canvas.saveLayer(0,0,getWidth(),getHeight(),null,Canvas.ALL_SAVE_FLAG);
			canvas.drawBitmap(fillBitmap, 0,0, clipPaint);
			canvas.translate(borderWidth,borderWidth);
			clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			innerShape.draw(canvas, clipPaint);
			clipPaint.setXfermode(null);
			canvas.restoreToCount(layer);
		}

		switch(shapeType){
		case 1:
		case 2:
			if(outerShape != null)
				outerShape.draw(canvas, maskPaint);
			break;
		case 0:
		default:
			break;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(changed){
			switch(shapeType){
			case 2:
				// For a 100 by 80 view the radius becomes 40.
				cornerRadius = Math.min(getWidth(), getHeight())/2f;
			default:
				break;
			}

			// The shapes are built once, with the radius known at the first changed layout; later
			// size changes only resize them.
			if(outerShape == null){
				float[] r = new float[8];
				Arrays.fill(r, cornerRadius);
				outerShape = new RoundRectShape(r, null, null);
				innerShape = new RoundRectShape(r, null, null);
			}

			outerShape.resize(getWidth(), getHeight());
			if(borderWidth > 0 && getHeight()>0){
				fillBitmap = createFillBitmap(getWidth(), getHeight());
				// With a 4 px border, a 100 by 80 view gets a 92 by 72 inner shape.
				innerShape.resize(getWidth() - 2* borderWidth, getHeight()- 2*borderWidth);
			}
		}
	}
}
