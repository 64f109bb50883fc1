package com.lorlalix.handymen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners. The rounding is a clip applied in onDraw, so the
 * drawable that was set stays as it is (callers cast getDrawable() to BitmapDrawable).
 */
public class RoundedImageView extends ImageView {

	Path clipPath = new Path();
	RectF clipRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Corner radius of a fifth of the shorter side
		clipRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		float radius = Math.min(clipRect.width(), clipRect.height()) / 5f;
		clipPath.reset();
		clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
