package com.zenrivo.watchcontrol.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * This is a count-down timer driven by a Handler. The callbacks run on the looper of the thread
 * that created the instance.
 */
public abstract class MyCountDownTimer {
	// total millis to the future
	private final long mMillisInFuture;
	// interval, in millis
	private final long mCountdownInterval;
	private long mStopTimeInFuture;
	private static final int MSG = 1;
	// handles counting down
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (MyCountDownTimer.this) {
				final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
				// The remaining time comes from elapsedRealtime, so changes to the wall clock do
				// not shift the countdown.
				if (millisLeft <= 0) {
					onFinish();
				} else if (millisLeft < mCountdownInterval) {
					// last tick, then delay until done
					onTick(millisLeft);
					sendMessageDelayed(obtainMessage(MSG), millisLeft);
				} else {
					long lastTickStart = SystemClock.elapsedRealtime();
					onTick(millisLeft);
					// take into account user's onTick taking time to execute
					long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
					// special case: user's onTick took more than interval to
					// complete, skip to next interval
					while (delay < 0)
						delay += mCountdownInterval;
					sendMessageDelayed(obtainMessage(MSG), delay);
				}
			}
		}
	};
	/**
	 * @param millisInFuture The number of millis in the future from the call
	 *   to {@link #start()} until the countdown is done and {@link #onFinish()}
	 *   is called.
	 * @param countDownInterval The interval along the way to receive
	 *   {@link #onTick(long)} callbacks.
	 */
	public MyCountDownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}
	/**
	 * Cancel the countdown.
	 */
	public final void cancel() {
		// This only removes pending messages. A tick already running still completes, and it can
		// post the next message afterward.
		mHandler.removeMessages(MSG);
	}
	/**
	 * Start the countdown.
	 */
	public synchronized final MyCountDownTimer start() {
		// A duration of zero or less finishes right away, on the calling thread, with no onTick.
		if (mMillisInFuture <= 0) {
			onFinish();
		} else {
			mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
			mHandler.sendMessage(mHandler.obtainMessage(MSG));
		}
		return this;
	}
	/**
	 * Callback fired on regular interval.
	 * @param millisUntilFinished The amount of time until finished.
	 */
	public abstract void onTick(long millisUntilFinished);
	/**
	 * Callback fired when the time is up.
	 */
	public abstract void onFinish();
}
