/*
 * Handles each connectivity change by checking whether mobile data or Wi-Fi is connected. When one
 * is up, it first resumes an app update download recorded in preferences. It then either starts
 * ConntectService with a login extra, if the password is remembered, or asks the running service
 * to reconnect on a new thread. When neither is up, it starts the service without extras or tells
 * the running one to drop its connection.
 */
package com.zenrivo.watchcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrivo.watchcontrol.manager.AppUpdateManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.WCLog;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        WCLog.d("connection changed");
		if(intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Only these two network types are checked; any other connected network counts as no
			// network here.
			if( (gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())){
				SharedPreferences pref = context.getSharedPreferences("com.zenrivo.watchcontrol.preference",Context.MODE_MULTI_PROCESS);
				boolean isOTA =  pref.getBoolean("OTA", false);
			    // When the OTA flag is set, the old update notification is cancelled and the
			    // download restarts, but only if both the stored URL and file name are non-empty.
			    if(isOTA){
			    	AppUpdateManager.getInstance(context).cancelNotification();
			    	String url =pref.getString("downloadurl", "");
			    	String filename =pref.getString("apkfilename", "");
			    	if(!url.isEmpty() && !filename.isEmpty()){
			    		
			    		AppUpdateManager.getInstance(context).startDownload(url, filename);
			    	}
			    }

				LogWriter.d("ConnectionChangeReceiver", "data is connected");
				
				if(ConntectService.getInstance() == null){
					LogWriter.d("ConnectionChangeReceiver", "ConntectService == null");
					boolean isRemember = pref.getBoolean("isRememberPassword", false);
					if(isRemember){
						Intent serviceintent = new Intent();
						serviceintent.putExtra("login", true);
						serviceintent.setClass(context, ConntectService.class);
						context.startService(serviceintent);
					}
				}else{
					LogWriter.d("ConnectionChangeReceiver", "ConntectService != null");
					// onReceive runs on the main thread, so the reconnect is moved to a separate
					// thread to avoid blocking it.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							ConntectService.getInstance().getDataManager().reConnect();
						}
					}).start();
					
				}
				
			}else{
				LogWriter.d("ConnectionChangeReceiver", "data is not connected");
				if(ConntectService.getInstance() == null){
					// Without a network the service is still started, but with no login extra,
					// unlike the connected branch.
					context.startService(new Intent(context,ConntectService.class));
				}else{
					ConntectService.getInstance().getDataManager().removeConnectionWhenNoNetwok();
				}
				
			}
		}
	}
}
