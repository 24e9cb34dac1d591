/*
 * After the device boots, starts ConntectService with a login extra, but only when the password is
 * remembered and the service is not already running.
 */
package com.zenrivo.watchcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenrivo.watchcontrol.service.ConntectService;

public class BootCompletedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)){
			Log.d("ConntectService", "BootCompletedReceiver");
			SharedPreferences pref = context.getSharedPreferences("com.zenrivo.watchcontrol.preference",Context.MODE_MULTI_PROCESS);
			boolean isRemember = pref.getBoolean("isRememberPassword", false);
			// The remember flag is cleared when a login error arrives in the background (see
			// AttentionInfoReceiver), which stops this automatic start from then on.
			if(ConntectService.getInstance() == null && isRemember){
				Intent serviceintent = new Intent();
				serviceintent.putExtra("login", true);
				serviceintent.setClass(context, ConntectService.class);
				context.startService(serviceintent);
			}
		}
		
	}

}
