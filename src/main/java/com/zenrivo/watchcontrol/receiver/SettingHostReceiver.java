/*
 * Opens SettingHostActivity in a new task for any broadcast delivered here, without checking the
 * action or reading any extras.
 */
package com.zenrivo.watchcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivo.watchcontrol.ui.SettingHostActivity;

public class SettingHostReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intent1 = new Intent(context,SettingHostActivity.class);
		intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent1);
	}

}
