/*
 * Clips an ImageView's drawing to a circle: onDraw rebuilds one reused Path each frame as the
 * largest circle inside the padding, clips the canvas to it, draws the image, then restores the
 * canvas.
 */
package com.lorlalix.handymen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle: onDraw clips to the largest circle that fits the view.
 */
public class CircularImageView extends ImageView {

	Path clipPath = new Path();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		clipPath.reset();
		// For a 100x80 view with padding 10 on every side, the circle is centred at (50, 40) with
		// radius 30.
		clipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		// Restoring removes the clip, so later drawing on this canvas is not cut to the circle.
		canvas.restore();
	}
}
