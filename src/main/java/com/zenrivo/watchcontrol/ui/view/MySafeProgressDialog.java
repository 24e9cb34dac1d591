package com.zenrivo.watchcontrol.ui.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * ProgressDialog that remembers the message it shows, so callers can read it back.
 */
public class MySafeProgressDialog extends ProgressDialog {

	private CharSequence mMessage;

	public MySafeProgressDialog(Context context) {
		super(context);
	}

	public MySafeProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void setMessage(CharSequence message) {
		// Kept before the super call; getMessage returns null until setMessage has been called.
		mMessage = message;
		super.setMessage(message);
	}

	public CharSequence getMessage() {
		return mMessage;
	}
}
