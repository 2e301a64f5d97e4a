/*
 * Draws an ImageView clipped to a rounded rectangle whose corner radii come from the roundWidth
 * and roundHeight layout attributes.
 */
package com.zenvavan.px.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvavan.px.R;

public class RoundAngleImageView extends ImageView {
	/**
	 * Corner radii in pixels. The value 5 is used when the attribute is absent and by the
	 * one-argument constructor, which reads no attributes.
	 */
	public int roundWidth = 5;
	public int roundHeight = 5;

	public RoundAngleImageView(Context context) {
		super(context);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
		roundWidth = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundWidth, roundWidth);
		roundHeight = a.getDimensionPixelSize(R.styleable.RoundAngleImageView_roundHeight, roundHeight);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path path = new Path();
		// The rectangle spans the whole view, and roundWidth and roundHeight act as the x and y
		// corner radii.
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), roundWidth, roundHeight, Path.Direction.CW);
		// The clip is applied between save and restore, so it affects only the image drawing and
		// does not carry over to later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
