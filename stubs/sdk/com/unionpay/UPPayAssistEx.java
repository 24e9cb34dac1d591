/*
 * Stand-in for the UnionPay payment plugin's UPPayAssistEx, written from the app's callers.
 * It is billing, so it answers unpaid: startPay hands the calling activity, as the plugin's
 * activity result would, the extra "pay_result" = "cancel". Only a test's own call of
 * answerNextPay may set another answer ("success", "fail"), for the next payment only.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

public class UPPayAssistEx {

	private static final String TAG = "UPPayAssistEx";
	private static final String UNPAID = "cancel";
	private static final int PAY_REQUEST = 0;
	private static final int STARTED = 0;

	private static String sNextAnswer = UNPAID;

	private UPPayAssistEx() {
	}

	/** For tests only: the answer of the next payment, then back to unpaid. */
	public static synchronized void answerNextPay(String payResult) {
		sNextAnswer = payResult;
	}

	private static synchronized String takeAnswer() {
		String answer = sNextAnswer;
		sNextAnswer = UNPAID;
		return answer;
	}

	/**
	 * Starts paying the order tn. The caller gives null for the two middle arguments; mode is
	 * the server mode. The stand-in is its own plugin, so it is always there (never -1).
	 */
	public static int startPay(Context context, String unused1, String unused2, String tn, String mode) {
		final String answer = takeAnswer();
		Log.i(TAG, "pay order " + tn + " (mode " + mode + "): " + answer);
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;
			final Intent result = new Intent().putExtra("pay_result", answer);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deliver(activity, result);
				}
			});
		}
		return STARTED;
	}

	/** The stand-in is its own plugin: there is nothing to install. */
	public static boolean installUPPayPlugin(Context context) {
		return true;
	}

	/** Gives the result to the activity's onActivityResult, as a finished plugin activity would. */
	private static void deliver(Activity activity, Intent result) {
		try {
			Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
					int.class, int.class, Intent.class);
			onActivityResult.setAccessible(true);
			onActivityResult.invoke(activity, PAY_REQUEST, Activity.RESULT_OK, result);
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "cannot deliver the pay result", e);
		}
	}
}
