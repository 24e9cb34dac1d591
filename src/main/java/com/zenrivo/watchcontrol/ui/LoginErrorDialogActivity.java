/*
 * Shows a login-failure dialog whose text depends on the integer "error_type" extra, and decides
 * what happens when the dialog goes away. For types 0 and 1 the handler clears the
 * remembered-password flag and the stored password. When the activity is destroyed normally, it
 * unregisters its receiver, and for type 0 it posts a message that opens the login activity,
 * finishes and calls exitApplication. A receiver for ACTION_CLOSE_SYSTEM_DIALOGS with reason
 * "homekey" posts message 2 for type 0 instead. That message cancels the pending login-screen
 * message, unregisters the receiver, calls exitApplication and sets mIsHomeKey so onDestroy skips
 * its own unregister and login step.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;

public class LoginErrorDialogActivity extends CommonDialogActivity {
	private Context mContext;
	private static final int MSG_SAVE_ACCOUNT_INFO = 0;
	private static final int MSG_ENTER_lOGIN_ACTIVITY = 1;
	/**
	 * Set only by handler message 2; tells onDestroy that the receiver is already unregistered and
	 * that the login screen must not be opened.
	 */
	private boolean mIsHomeKey = false;
    /**
     * Stays 0 when no "error_type" extra arrives, so a missing key behaves like type 0: conflict
     * text, credentials cleared, login screen on destroy.
     */
    private int mType;
    
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {  
	    String SYSTEM_REASON = "reason";  
	    String SYSTEM_HOME_KEY = "homekey";  
	    String SYSTEM_HOME_KEY_LONG = "recentapps";  

	    @Override  
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction();  
	        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {  
	            String reason = intent.getStringExtra(SYSTEM_REASON);  
	            if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {  
	                  
	            	if(mType == 0){
	            		// Handled by case 2 below; other error types ignore the home key here.
	            		mHandler.sendEmptyMessage(2);
	            	}
	                
	            } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {  
	            }  
	        }  
	    }  
    };
    
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SAVE_ACCOUNT_INFO:
		      	SharedPreferences pref = mContext.getSharedPreferences("com.zenrivo.watchcontrol.preference",Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("isRememberPassword", false);
				// A null value makes the editor remove the password key; commit writes
				// synchronously before the handler returns.
				editor.putString("loginpassword",null);
				editor.commit();
				break;

			case MSG_ENTER_lOGIN_ACTIVITY:
				Intent intent = new Intent();
				intent.setClass(mContext, WatchControlLoginActivity.class);
				intent.putExtra("CLOSE_ON_ERROR", true);
       		    // If the login activity is already on top, it is reused and gets the intent
       		    // through onNewIntent instead of being created again.
       		    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				WatchControlApplication.getInstance().exitApplication();
				break;
				
			case 2:
				// Drops a login-screen message still in the queue so pressing home does not reopen
				// login.
				removeMessages(MSG_ENTER_lOGIN_ACTIVITY);
				mIsHomeKey = true;
				// Unregistering here is why mIsHomeKey exists; unregistering the same receiver
				// twice throws IllegalArgumentException.
				unregisterReceiver(mHomeKeyEventReceiver);
				WatchControlApplication.getInstance().exitApplication();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
    	
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentTitle(R.string.attention_title);
		
		mContext = this;
		setDialogOneButton(true);
		// Touching outside finishes the dialog, which reaches onDestroy just like the positive
		// button.
		this.setFinishOnTouchOutside(true);
		setOnClickPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Intent intent = this.getIntent();
	    // When the key is absent, mType keeps its current value (0 on first creation).
	    if(intent.getExtras().containsKey("error_type")){
	    	mType = intent.getExtras().getInt("error_type");
	    }
        
	    if((mType == 0) || (mType == 1)){
	    	// Posted rather than run directly, so the preferences are cleared after onCreate
	    	// returns.
	    	mHandler.sendEmptyMessage(MSG_SAVE_ACCOUNT_INFO);
	    }
        
        switch (mType) {
		case 0:
			this.setContentText(R.string.login_error_conflict);
			break;
			
		case 1:
			this.setContentText(R.string.login_error_offline);
			break;
			
		case 2:
			this.setContentText(R.string.login_error_login_error);
			break;
			
		case 3:
			// Only type 3 replaces the title; any other value outside 0–3 leaves the content text
			// unset here.
			this.setContentTitle(R.string.watchcontrol_function_not_use);
			this.setContentText(R.string.login_error_no_watch);
			break;
			
		default:
			break;
		}
        // Registered once on create; onDestroy unregisters it unless the home key path already did.
        IntentFilter filter = new IntentFilter();  
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  
        registerReceiver(mHomeKeyEventReceiver, filter);
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
	    // Repeats onCreate's handling for the new extras but does not register the receiver again.
	    if(intent.getExtras().containsKey("error_type")){
	    	mType = intent.getExtras().getInt("error_type");
	    }
        
	    if((mType == 0) || (mType == 1)){
	    	mHandler.sendEmptyMessage(MSG_SAVE_ACCOUNT_INFO);
	    }
        
        switch (mType) {
		case 0:
			this.setContentText(R.string.login_error_conflict);
			break;
			
		case 1:
			this.setContentText(R.string.login_error_offline);
			break;
			
		case 2:
			this.setContentText(R.string.login_error_login_error);
			break;
			
		case 3:
			this.setContentTitle(R.string.watchcontrol_function_not_use);
			this.setContentText(R.string.login_error_no_watch);
			break;
			
		default:
			break;
		}
		super.onNewIntent(intent);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
        // When the home-key path ran, the receiver is already gone and the app exit has already
        // been requested.
        if(!mIsHomeKey){
			unregisterReceiver(mHomeKeyEventReceiver);
        	if(mType == 0){
        		// 服务端账号被踢，客户端返回到登录页面
        		mHandler.sendEmptyMessage(MSG_ENTER_lOGIN_ACTIVITY);
        	}
        }
		super.onDestroy();
	}
}
