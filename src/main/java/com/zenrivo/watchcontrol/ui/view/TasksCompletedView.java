/*
 * Paints a grey circle and, over it, a green arc whose sweep is the clamped percentage, starting
 * at the top and running clockwise. setProgress() stores the value and asks for a redraw.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing a percentage: a grey track with a green arc from the top, clockwise, for the part
 * already done.
 */
public class TasksCompletedView extends View {

	private static final int MAX_PROGRESS = 100;

	private Paint mTrackPaint;
	private Paint mArcPaint;
	private RectF mOval = new RectF();
	private int mProgress = 0;

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 dp in pixels, e.g. 24 px at density 2.
		float strokeWidth = 12 * getResources().getDisplayMetrics().density;
		mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setStrokeWidth(strokeWidth);
		mTrackPaint.setColor(Color.LTGRAY);
		// Copied from the track paint, so the arc keeps the stroke style and width and only its
		// colour differs.
		mArcPaint = new Paint(mTrackPaint);
		mArcPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
	}

	/**
	 * Progress in percent; values outside 0 to 100 are clamped.
	 */
	public void setProgress(int progress) {
		// e.g. 150 becomes 100 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = mTrackPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		// A stroke straddles its path, so the oval is inset by half the stroke to keep the ring
		// inside the view; a 200 x 300 view at density 2 gives an oval from (12, 62) to (188,
		// 238).
		float left = (getWidth() - size) / 2 + half;
		float top = (getHeight() - size) / 2 + half;
		mOval.set(left, top, left + size - 2 * half, top + size - 2 * half);
		canvas.drawOval(mOval, mTrackPaint);
		// -90 degrees is the top; a progress of 25 sweeps 90 degrees.
		canvas.drawArc(mOval, -90, 360f * mProgress / MAX_PROGRESS, false, mArcPaint);
	}
}
