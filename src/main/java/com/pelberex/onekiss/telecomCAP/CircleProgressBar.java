/*
 * Draws a progress ring: a grey full circle, a blue arc sweeping clockwise from 12 o'clock by the
 * progress, and the percentage centred inside. setProgress clamps the value and schedules a
 * redraw. onDraw derives every size from the view's shorter side.
 */
package com.pelberex.onekiss.telecomCAP;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度条，进度0-100，中间显示百分比
 */
public class CircleProgressBar extends View {

	private static final int MAX = 100;
	private int progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public CircleProgressBar(Context context) {
		super(context);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setProgress(int progress) {
		// Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0; postInvalidate
		// lets this be called off the UI thread.
		this.progress = Math.max(0, Math.min(MAX, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 12;
		// For a 120 px side, stroke is 10 and radius is 50, so the ring's outer edge sits 5 px
		// inside the view.
		float radius = size / 2 - stroke;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(0xFF27A8E0);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Progress 25 sweeps 90 degrees from the top.
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size / 5);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(progress + "%", cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
