/*
 * Draws a rating bar behind an ImageView's image. The whole view is filled with the inactive
 * colour, then a rectangle from the left edge, sized by rating over maxRating, is filled with the
 * active colour. The rectangle is recomputed on each layout and each rating change.
 */
package com.ua.landador.activities.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RatingView extends ImageView {

	private final String TAG = "RatingView";
	int backgroundColor = Color.RED;
	int notActiveColor = Color.GRAY;
	float rating;
	float maxRating = 5.0f;
	/**
	 * Left and top stay 0 from construction; only right and bottom are set.
	 */
	Rect clipRect;
	
	private Paint clipPaint;
	
	public RatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	void init() {
		clipRect = new Rect();
		clipPaint = new Paint();
		setBackgroundColor(Color.RED);
	}	

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(notActiveColor);
		canvas.drawRect(clipRect, clipPaint);
		super.onDraw(canvas);
	}
	
	void recompute() {
		int width = this.getRight() - this.getLeft();
		// E.g. width 200, rating 3.5 and maxRating 5 give 200 * 3.5 / 5 = 140 px of active colour.
		int clipWidth = (int) (width * rating / maxRating);
		
		int height = this.getBottom() - this.getTop();
		
		clipRect.right = clipWidth;
		clipRect.bottom = height;
		invalidate();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		recompute();
	}
	
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		clipPaint.setColor(color);
	}
	
	public void setRating(float rating) {
		this.rating = rating;
		recompute();
	}
	
	public void setMaxRating(float maxRating) {
		this.maxRating = maxRating;
		recompute();
	}

}
