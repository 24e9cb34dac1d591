/*
 * Reacts to four app broadcasts by opening dialog activities, posting a status-bar notification,
 * or clearing the saved login and exiting the app. An attention broadcast always posts a
 * notification, and also opens a dialog when the app is in the foreground. A family-member
 * broadcast is shown only in the foreground. On a first login its dialog is held back five seconds
 * through the handler, and a later login-OK broadcast releases it at once. The pending extras wait
 * in mBundle until the handler message fires and launches the dialog from ConntectService's
 * application context.
 */
package com.zenrivo.watchcontrol.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.ui.AttentionDialogActivity;
import com.zenrivo.watchcontrol.ui.AttentionInfoActivity;
import com.zenrivo.watchcontrol.ui.FamilyMemberDialogActivity;
import com.zenrivo.watchcontrol.ui.LoginErrorDialogActivity;
import com.zenrivo.watchcontrol.ui.view.AttentionInfoAdapter;
import com.zenrivo.watchcontrol.utils.CommonUtil;

public class AttentionInfoReceiver extends BroadcastReceiver{

	/**
	 * Extras of the latest foreground family-member broadcast, kept so the delayed handler message
	 * can still show them; each new such broadcast replaces them.
	 */
	private Bundle mBundle = null;
	/**
	 * Message 0 is the delayed family-member dialog; message 1 is the login-finished signal that
	 * cuts that wait short.
	 */
	private Handler handler = new Handler(){
		
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Clears any other queued copies of message 0, so several family-member broadcasts
				// during one wait open the dialog only once.
				removeMessages(0);
				// The dialog needs the running service's application context to start; if the
				// service is gone, the pending dialog is dropped.
				if(mBundle != null && ConntectService.getInstance() != null)
					showFamilyMemberDialog(ConntectService.getInstance().getApplicationContext(),mBundle);
				break;
		    case 1: 
		    	removeMessages(1);
		    	// login finished before the delayed dialog fired: show it now
		    	if(hasMessages(0)){
		    		removeMessages(0);
		    		if(mBundle != null && ConntectService.getInstance() != null)
		    			showFamilyMemberDialog(ConntectService.getInstance().getApplicationContext(),mBundle);
		    	}
		    	break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equalsIgnoreCase("com.zenrivo.watchcontrol.ACTION_ATTENTION")){
			if (CommonUtil.isApplicationForeground(context)) {
				showAttentionDialog(context,intent);
			}
			// Runs whatever the foreground state is, so in the foreground an attention broadcast
			// gives both a dialog and a notification.
			showAttentionNotification(context, intent);
		} else if (intent.getAction().equalsIgnoreCase(
				"com.zenrivo.watchcontrol.ACTION_LOGIN_ERROR")) {
			if (CommonUtil.isApplicationForeground(context)) {
				showLoginErrorDialog(context, intent);

			}else{
				
				// In the background the error cannot be shown, so the remember flag and stored
				// password are cleared before exit; this also stops BootCompletedReceiver and
				// ConnectionChangeReceiver from restarting the service with a login; commit()
				// writes synchronously, so the values are stored before exitApplication runs.
				SharedPreferences pref = context.getSharedPreferences(
						"com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("isRememberPassword", false);
				editor.putString("loginpassword", null);
				editor.commit();
				WatchControlApplication.getInstance().exitApplication();
				
			}

		}else if(intent.getAction().equalsIgnoreCase("com.zenrivo.watchcontrol.ACTION_FAMILYMEMBER")){
			// Family-member broadcasts that arrive in the background are dropped with no
			// notification.
			if (CommonUtil.isApplicationForeground(context)) {
				mBundle = intent.getExtras();
				// On the first login (count 1) the dialog waits 5000 ms unless ACTION_LOGIN_OK
				// arrives first and message 1 shows it at once; on later logins it opens
				// immediately.
				if(DataManager.getInstance(context).getLoginTimes() == 1){
					handler.sendEmptyMessageDelayed(0, 5000);
				}else
					showFamilyMemberDialog(context, mBundle);
			}
		}else if(intent.getAction().equalsIgnoreCase("com.zenrivo.watchcontrol.ACTION_LOGIN_OK")){
			// Sent even when no dialog is pending, in which case the handler does nothing.
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Null extras show nothing; FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is
	 * not an activity.
	 */
	private void showFamilyMemberDialog(Context context , Bundle bundle){
		if(bundle != null){
			Intent intent = new Intent(context,FamilyMemberDialogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Copies every broadcast extra into the dialog activity's intent.
	 */
	private void showLoginErrorDialog(Context context,Intent intent){
		Bundle bundle = intent.getExtras();
		
		Intent dialogintent = new Intent(context,LoginErrorDialogActivity.class);
		dialogintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogintent.putExtras(bundle);
		context.startActivity(dialogintent);
	}
	
	private void showAttentionDialog(Context context,Intent intent){
		Bundle bundle = intent.getExtras();
		
		Intent dialogintent = new Intent(context,AttentionDialogActivity.class);
		dialogintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogintent.putExtras(bundle);
		context.startActivity(dialogintent);
	}

	private void showAttentionNotification(Context context, Intent intent) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The infotype value picks the title and is also the notification id, so each type has at
		// most one notification and a newer message of that type replaces the older one.
		int type = intent.getExtras().getInt("infotype");
		int[] result = AttentionInfoAdapter.getTitleByType(type);
		intent.getExtras().getString("watchaccount");
		// Index 1 of the returned array is used as the string resource for the ticker and title;
		// an unmapped type has none and shows its number, as the message list does.
		CharSequence tickerText = result[1] != 0 ? context.getResources().getString(result[1])
				: Integer.toString(type);
		Notification notification = new Notification(R.drawable.swatch,
				tickerText, System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_LIGHTS;
		CharSequence contentTitle = tickerText;
		CharSequence contentText = CommonUtil.getContentByType(context, type,
				intent);
		Intent notificationIntent = new Intent(context,
				AttentionInfoActivity.class);
		// Request code 0 with no flags, so every attention notification opens the message list
		// activity rather than a specific message.
		PendingIntent contentItent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentItent);
		// This assignment replaces all earlier flags; auto-cancel removes the notification once it
		// is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Replaces the icon given to the constructor, so ab_icon is the one displayed.
		notification.icon = R.drawable.ab_icon;
		nm.notify(type, notification);
	}
}
