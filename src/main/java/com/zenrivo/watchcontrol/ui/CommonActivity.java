package com.zenrivo.watchcontrol.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zenrivo.watchcontrol.WatchControlApplication;

/**
 * Base of the app's screens. Each one is registered with the application while it exists, so
 * WatchControlApplication.exitApplication() finishes it too.
 */
public class CommonActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered after super.onCreate, so the application can finish this screen for as long
		// as it exists.
		WatchControlApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so the application's list never keeps a destroyed screen.
		WatchControlApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}
}
