/*
 * Launch screen that migrates stored settings and then routes the user after a delay. onCreate
 * reads a preference-version marker. When it is missing or equals VERSION_CODE_1, every
 * shared-preference file is deleted, the marker is rewritten as VERSION_CODE_2 and the database is
 * cleared. It then reads the remember-password flag, registers with the application and posts
 * mRunnable for 3000 ms. The runnable chooses among the watcher screen, starting ConntectService,
 * or the login screen, based on whether the service instance exists, the login state and that
 * flag. onDestroy unregisters the activity and cancels the pending runnable.
 */
package com.zenrivo.watchcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.ui.WatchControlLoginActivity;
import com.zenrivo.watchcontrol.ui.WatcherActivity;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.io.File;

public class MainActivity extends Activity {
	private static final String SHAREPREFERENCE_VERSION = "preference_version";
	/**
	 * Directory of the app's preference XML files; removeAllSharePreference deletes each entry in
	 * it.
	 */
	private static final String FILE_PATH ="/data/data/com.zenrivo.watchcontrol/shared_prefs";
	private static final String VERSION_CODE_1 = "Pref1.0";
	private static final String VERSION_CODE_2 = "Pref2.0";	
	private Handler handler = new Handler();
	private boolean isRemember;
	private Context mContext;
	
	long lasttime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		lasttime =  System.currentTimeMillis();
		
		
		String preferenceversion = "";
		mContext = this;
		
		SharedPreferences sp = this.getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
		
		// An empty default makes a missing marker fall into the first branch.
		preferenceversion = sp.getString(SHAREPREFERENCE_VERSION, "");
		// Missing marker or VERSION_CODE_1 (matched case-insensitively, so "pref1.0" counts) wipes
		// the data; VERSION_CODE_2 or any other value keeps it.
		if(preferenceversion== null ||preferenceversion.isEmpty()){
			removeAllSharePreference(FILE_PATH);
			// The preferences are fetched again after the files are gone, and the marker is
			// written with commit, so the next launch sees VERSION_CODE_2 and skips the wipe.
			sp = this.getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor e = sp.edit();
			e.putString(SHAREPREFERENCE_VERSION, VERSION_CODE_2);
			e.commit();
			
			DataBaseManager.getInstance().clearAllData(mContext);
		}else{
			if(preferenceversion.equalsIgnoreCase(VERSION_CODE_1)){
				removeAllSharePreference(FILE_PATH);
				sp = this.getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor e = sp.edit();
				e.putString(SHAREPREFERENCE_VERSION, VERSION_CODE_2);
				e.commit();
				
				DataBaseManager.getInstance().clearAllData(mContext);
			}
		}

		// Read after any wipe, so a migrated install falls back to false.
		isRemember = sp.getBoolean("isRememberPassword", false);
		// Registering lets exitApplication finish this activity; onDestroy undoes it.
		WatchControlApplication.getInstance().addActivity(this);
		WatchControlApplication.getInstance().setIsAppUpdate(false);
		handler.postDelayed(mRunnable, 3000);
	}

	@Override
	protected void onDestroy() {
		WatchControlApplication.getInstance().removeActivity(this);
		// Stops the routing runnable from starting another activity after this one is destroyed.
		handler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	
	/**
	 * Deletes only the direct entries of the directory; listFiles gives null when the path is
	 * absent or not a directory, and the method then returns without doing anything.
	 */
	private void removeAllSharePreference(String path){
		//get path
	   File f=new File(path);
	   //get all files in the directory
	   File[] files=f.listFiles();
	   if(files==null||files.length == 0){ return;
	   }else{
	      for(int i=0;i<files.length;i++){
	    	  if(files[i]!=null&&files[i].exists()){
	    		  files[i].delete();
	    	  }
	      }
	   }
	}
	
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {	

        	Intent intent;
        	// Taken when the service instance exists and either its data manager reports a login
        	// or the password is remembered.
        	if((ConntectService.getInstance()!= null 
        			&& ConntectService.getInstance().getDataManager() != null && ConntectService.getInstance().getDataManager().isLogedIn())
        			||(ConntectService.getInstance()!= null && isRemember )){
            	SharedPreferences sp = getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
            	// The saved account may be absent, in which case null is passed on.
            	CommonUtil.loadLocalWatchList(getApplicationContext(), sp.getString("loginaccount", null));
            	if(NetworkUtil.isNetworkAvailable(mContext)){
            		LogWriter.d("DataManager", "isNetworkAvailable");
            		CommonUtil.connectWhenRestartAP(mContext,null);
            	}
            	else{
            		LogWriter.d("DataManager", "isNetworkAvailable false");
            		// Without network, a reconnect is only requested for a remembered password
            		// with an existing data manager.
            		if(isRemember && ConntectService.getInstance().getDataManager() != null){
            			ConntectService.getInstance().getDataManager().reConnectWhenRestart();
            		}
            	}
        		intent = new Intent(mContext, WatcherActivity.class); 	
        	}else if(ConntectService.getInstance()== null && isRemember ){
        		
        		
        		// The service is not running yet but the password is remembered: the service is
        		// started with the showactivity extra.
        		Log.d("ConntectService", "main activity2");
        	    SharedPreferences sp = getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
            	CommonUtil.loadLocalWatchList(getApplicationContext(), sp.getString("loginaccount", null));
        	   
            	Intent serviceintent = new Intent(); 
            	serviceintent.setClass(getApplicationContext(), ConntectService.class);
            	serviceintent.putExtra("showactivity", true);
            	startService(serviceintent); 	
            	// Returns early, so no activity is started here and this screen is not finished.
            	return;
        	}
        	else{
        		intent = new Intent(mContext, WatchControlLoginActivity.class); 
        	}
        		
        	// CLEAR_TOP plus finish() leaves the chosen screen without this launch screen above or
        	// below it.
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        	startActivity(intent);
        	finish();
        }
    };   
}
