package com.zenrivo.watchcontrol.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line TextView whose text scrolls from right to left when it is wider than the view.
 * The owner calls init(width) and startScroll() once the view has its size, which it learns
 * through the SizeChangeListener.
 */
public class MarqueeTextView extends TextView {

	private static final int STEP = 2;
	private static final int FRAME_DELAY = 30;

	private SizeChangeListener mSizeChangeListener;
	private float mViewWidth;
	private float mTextWidth;
	private float mOffset;
	private boolean mIsScrolling = false;

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSizeChangeListener(SizeChangeListener listener) {
		mSizeChangeListener = listener;
	}

	/**
	 * Measures the current text against the given view width and puts the text back at its start.
	 */
	public void init(int viewWidth) {
		mViewWidth = viewWidth;
		// Measured now, so text set later needs another init before startScroll.
		mTextWidth = getPaint().measureText(getText().toString());
		mOffset = 0;
	}

	/**
	 * Scrolls only text that does not fit; shorter text is drawn as a plain TextView.
	 */
	public void startScroll() {
		mIsScrolling = mTextWidth > mViewWidth;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSizeChangeListener != null) {
			mSizeChangeListener.sizeChanged(w, h, oldw, oldh);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mIsScrolling) {
			super.onDraw(canvas);
			return;
		}
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		// A larger mOffset moves the text further left of the left compound padding.
		canvas.drawText(getText().toString(), getCompoundPaddingLeft() - mOffset, getBaseline(), paint);
		// When the text has left on the left it enters again from the right edge.
		mOffset += STEP;
		// Example: view 200, text 300: the offset runs 0, 2, ... 302, then -200 starts the text at
		// the right edge.
		if (mOffset > mTextWidth) {
			mOffset = -mViewWidth;
		}
		// While scrolling, a redraw is scheduled about every 30 ms, and each frame moves the text
		// 2 pixels.
		postInvalidateDelayed(FRAME_DELAY);
	}

	public interface SizeChangeListener {
		void sizeChanged(int w, int h, int oldw, int oldh);
	}
}
