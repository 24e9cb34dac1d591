/*
 * Shows a preference screen for testing a watch: five switches request test states from the watch
 * through a ControlManager, two text fields and one switch store values in a shared preferences
 * file, and one entry destroys the room. A test switch change does not toggle the switch directly.
 * It shows a progress dialog and sends a request, and the switch flips only when MyControlListener
 * gets a successful response, stores the value and posts a message to mHandler. A runnable
 * scheduled for 20 seconds closes the dialog with a failure toast if no response arrives first.
 * The listener is attached only between onResume and onPause.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.ControlManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;

/**
 * Description: 手表测试
 */
public class WatchTestActivity extends CommonPreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Keys sent to the watch with each switch request and matched against the key in the response
	 * to pick which switch to update; also passed to CommonUtil.getWatchControlTestState to read
	 * each switch's initial checked state.
	 */
	private static final String BT_STATES = "bt_states";
	private static final String GPS_STATES = "gps_states";
	private static final String GPRS_STATES = "gprs_states";
	private static final String SCREEN_STATES = "screen_states";
	private static final String GSENSOR_STATES = "gsensor_states";
	
	/**
	 * Message codes for mHandler, one per test switch; each makes the handler copy the matching
	 * cached state field into its switch.
	 */
	private static final int MSG_SHOW_BLUETOOTH_STATE = 1;
	private static final int MSG_SHOW_GPS_STATE = 2;
	private static final int MSG_SHOW_GPRS_STATE = 3;
	private static final int MSG_SHOW_SCREEN_STATE = 4;
	private static final int MSG_SHOW_GSENSOR_STATE = 5;

	private SwitchPreference mBTSPreference;
	private SwitchPreference mGPSSPreference;
	private SwitchPreference mGPRSSPreference;
	private SwitchPreference mScreenSPreference;
	private SwitchPreference mGSensorSPreference;
	private EditTextPreference mSinalPrefernce;
	private EditTextPreference mEnvironmentPreference;
	private SwitchPreference mShowStatePreference;
	private PreferenceScreen mDestroyPreference;

	private Context mContext;
	private ControlManager mControlManager;
	private MyControlListener mMyControlListener;
	private MySafeProgressDialog mProgressDialog;
	private boolean mShowStateInfoState = false;
	/**
	 * Last requested or confirmed value per test switch: written when a change is requested,
	 * overwritten by a successful response, then read by mHandler.
	 */
	private Boolean mBluetoothState = false;
	private Boolean mGpsState = false;
	private Boolean mGprsState = false;
	private Boolean mScreenState = false;
	private Boolean mGsensorState = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		addPreferencesFromResource(R.xml.watch_test_preference);
		mMyControlListener = new MyControlListener();
		// The control manager is fetched only if the connection service instance exists; when it
		// stays null, switch changes still show the progress dialog but send nothing, so the
		// 20-second timeout reports failure.
		if (ConntectService.getInstance() != null) {
			mControlManager = (ControlManager) ConntectService.getInstance()
					.getSerivce("3", "controlservice");
		}
		initPreference();
	}

	@Override
	protected void onResume() {
		// The listener is set while the screen is in front and cleared in onPause, so responses
		// that come while paused do not reach this screen and the open dialog is left to the
		// timeout.
		if (mControlManager != null) {
			mControlManager.setReceiveControlListener(mMyControlListener);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mControlManager != null) {
			mControlManager.setReceiveControlListener(null);
		}
		super.onPause();
	}

	private void initPreference() {
		final SharedPreferences pref = getSharedPreferences(
				"com.zenrivo.watchcontrol.preference",
				MODE_MULTI_PROCESS);
		// Defaults when nothing is stored: signal -30, environment 5, state info off;
		// onPreferenceChange writes the same file and keys.
		final float signal = pref.getFloat("Signal", -30f);
		final float environment = pref.getFloat("Environment", 5f);
		final boolean showstate = pref.getBoolean("stateinfo", false);

		mDestroyPreference = (PreferenceScreen) findPreference("Destroyroom");
		mDestroyPreference.setOnPreferenceClickListener(this);

		mBTSPreference = (SwitchPreference) findPreference("bt_test");
		mBTSPreference.setOnPreferenceChangeListener(this);
		// Each test switch starts disabled and checked from the locally kept test state; nothing
		// in this class enables them.
		mBTSPreference.setEnabled(false);
		mBTSPreference.setChecked(CommonUtil.getWatchControlTestState(this, BT_STATES));

		mGPSSPreference = (SwitchPreference) findPreference("gps_test");
		mGPSSPreference.setOnPreferenceChangeListener(this);
		mGPSSPreference.setEnabled(false);
		mGPSSPreference.setChecked(CommonUtil.getWatchControlTestState(this, GPS_STATES));

		mGPRSSPreference = (SwitchPreference) findPreference("gprs_test");
		mGPRSSPreference.setOnPreferenceChangeListener(this);
		mGPRSSPreference.setEnabled(false);
		mGPRSSPreference.setChecked(CommonUtil.getWatchControlTestState(this, GPRS_STATES));

		mScreenSPreference = (SwitchPreference) findPreference("screenon_test");
		mScreenSPreference.setOnPreferenceChangeListener(this);
		mScreenSPreference.setEnabled(false);
		mScreenSPreference.setChecked(CommonUtil.getWatchControlTestState(this, SCREEN_STATES));

		mGSensorSPreference = (SwitchPreference) findPreference("gsensor_test");
		mGSensorSPreference.setOnPreferenceChangeListener(this);
		mGSensorSPreference.setEnabled(false);
		mGSensorSPreference.setChecked(CommonUtil.getWatchControlTestState(this, GSENSOR_STATES));

		mSinalPrefernce = (EditTextPreference) findPreference("Singal");
		mSinalPrefernce.setOnPreferenceChangeListener(this);
		mSinalPrefernce.setSummary(Float.toString(signal));
		mSinalPrefernce.setDialogMessage(Float.toString(signal));
		// The signal and environment fields also start disabled, showing the stored value as
		// summary and dialog message.
		mSinalPrefernce.setEnabled(false);

		mEnvironmentPreference = (EditTextPreference) findPreference("Environment");
		mEnvironmentPreference.setOnPreferenceChangeListener(this);
		mEnvironmentPreference.setSummary(Float.toString(environment));
		mEnvironmentPreference.setDialogMessage(Float.toString(environment));
		mEnvironmentPreference.setEnabled(false);
		
		mShowStatePreference = (SwitchPreference) findPreference("Stateinfo");
		mShowStatePreference.setOnPreferenceChangeListener(this);
		// The state info switch is the only switch here left enabled, checked from the stored
		// value.
		mShowStatePreference.setChecked(showstate);
	}

	@Override
	public boolean onPreferenceChange(final Preference preference,
			Object newValue) {
		// Every branch returns false, so the framework never stores or applies the new value
		// itself; each branch updates the view by hand, and the test switches change only after
		// the watch confirms.
		if (preference == mSinalPrefernce) {
			// A parse failure leaves 0, so both non-numeric input and a literal 0 are rejected
			// with a toast; for example "-45" is stored as -45.0 and shown as "-45.0" in the
			// summary.
			float sinal = 0;
			try {
				sinal = Float.parseFloat((String) newValue);
			} catch (NumberFormatException e) {
			}
			if (sinal == 0) {
				WatchControlApplication.getInstance().showCommonToast(
						getResources().getString(
								R.string.watch_control_test_input_invalid));
				return false;
			} else {
				final SharedPreferences pref = getSharedPreferences(
						"com.zenrivo.watchcontrol.preference",
						MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putFloat("Signal", sinal);
				editor.commit();
				mSinalPrefernce.setSummary(Float.toString(sinal));
				mSinalPrefernce.setDialogMessage(Float.toString(sinal));
				return false;
			}
		} else if (preference == mEnvironmentPreference) {
			// Same rule as the signal field: unparsable input or 0 is rejected, any other number
			// is committed under "Environment" and shown.
			float environment = 0;
			try {
				environment = Float.parseFloat((String) newValue);
			} catch (NumberFormatException e) {
			}
			if (environment == 0) {
				WatchControlApplication.getInstance().showCommonToast(
						getResources().getString(
								R.string.watch_control_test_input_invalid));
				return false;
			} else {
				final SharedPreferences pref = getSharedPreferences(
						"com.zenrivo.watchcontrol.preference",
						MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putFloat("Environment", environment);
				editor.commit();
				mEnvironmentPreference.setSummary(Float.toString(environment));
				mEnvironmentPreference
						.setDialogMessage(Float.toString(environment));
				return false;
			}
		} else if (preference == mShowStatePreference) {
			final SharedPreferences pref = getSharedPreferences(
					"com.zenrivo.watchcontrol.preference",
					MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			// For a SwitchPreference newValue is a Boolean; it is stored under "stateinfo" and
			// applied to the switch here, since returning false would otherwise leave the switch
			// unchanged.
			editor.putBoolean("stateinfo", (Boolean)newValue);
			editor.commit();
			mShowStatePreference.setChecked((Boolean)newValue);
			return false;
		} else if(preference == mBTSPreference){
			// Cache the requested value, block the screen with the progress dialog and ask the
			// watch to apply it; the switch itself is updated later in
			// onShowWatchControlStateResponse.
			mBluetoothState = (Boolean)newValue;
			showProgressDialog(R.string.familymember_mod_moding);
			if (mControlManager != null) {
				mControlManager.sendWatchControlTestState(BT_STATES,(Boolean)newValue,
						"3", 2);
			}
		}else if(preference == mGPSSPreference){
			mGpsState = (Boolean)newValue;
			showProgressDialog(R.string.familymember_mod_moding);
			if (mControlManager != null) {
				mControlManager.sendWatchControlTestState(GPS_STATES,(Boolean)newValue,
						"3", 2);
			}
		}else if(preference == mGPRSSPreference){
			mGprsState = (Boolean)newValue;
			showProgressDialog(R.string.familymember_mod_moding);
			if (mControlManager != null) {
				mControlManager.sendWatchControlTestState(GPRS_STATES,(Boolean)newValue,
						"3", 2);
			}
		}else if(preference == mScreenSPreference){
			mScreenState = (Boolean)newValue;
			showProgressDialog(R.string.familymember_mod_moding);
			if (mControlManager != null) {
				mControlManager.sendWatchControlTestState(SCREEN_STATES,(Boolean)newValue,
						"3", 2);
			}
		}else if(preference == mGSensorSPreference){
			mGsensorState = (Boolean)newValue;
			showProgressDialog(R.string.familymember_mod_moding);
			if (mControlManager != null) {
				mControlManager.sendWatchControlTestState(GSENSOR_STATES,(Boolean)newValue,
						"3", 2);
			}
		}
		return false;
	}
	/**
	 * The dialog is created lazily, so after closeProgressDialog nulls it a fresh one is built;
	 * each call also schedules mRunnable to run after 20 * 1000 ms, that is 20 seconds.
	 */
	public void showProgressDialog(int res) {
		if (mProgressDialog == null) {
			mProgressDialog = new MySafeProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getString(res));
		mProgressDialog.show();
		mHandler.postDelayed(mRunnable, 20 * 1000);

	}

	/**
	 * Acts only while the dialog is showing: dismisses it, drops the reference and cancels the
	 * pending timeout runnable.
	 */
	public void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			mHandler.removeCallbacks(mRunnable);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Destroying the room is allowed only for the admin member; the boolean from
		// DataManager.destroyRoom picks the success or failure toast.
		if (preference == mDestroyPreference) {
			if (CommonUtil.isCurrentMemberAdmin()) {
				if (DataManager
						.getInstance(getApplicationContext())
						.destroyRoom(CommonUtil.getCurrentWatchAccount())) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.familymember_del_success);
				} else {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.familymember_del_fail);
				}
			} else {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.watch_update_admin);
			}
		}
		return false;
	}

	/**
	 * Receives watch responses from ControlManager; only the test-state callback does anything
	 * here, the other callbacks are empty.
	 */
	class MyControlListener implements DataControlListener.OperationControlListener {

		@Override
		public void onWatchVersionResponse() {
			
		}

		@Override
		public void onAppUpgradResponse() {
			
		}

		@Override
		public void onQuietTimeResponse(String data) {
			
			
		}

		@Override
		public void onAutoSleepResponse(String data) {
			
			
		}

		@Override
		public void onAutoAnswerCallResponse(boolean success) {
			
			
		}

		public void onLocationFrequency(boolean success) {
			
		}

		@Override
		public void onLocationFrequency(boolean success, int frequency) {
			
		}

		@Override
		public void onShowWatchControlStateResponse(boolean success , boolean value,String key) {
			// Every response, success or not, closes the dialog and cancels the timeout; on
			// failure the switch keeps its previous checked state.
			closeProgressDialog();
			if(success){
				WatchControlApplication.getInstance().showCommonToast(
						R.string.familymember_mod_success);
				// The key tells which test the response belongs to, and an unknown key yields only
				// the toast; the value is cached and a message is sent so that mHandler updates
				// the switch.
				if(key.equals(BT_STATES)){
				  mBluetoothState = value;
				  mHandler.sendEmptyMessage(MSG_SHOW_BLUETOOTH_STATE);
				}else if(key.equals(GPS_STATES)){
				  mGpsState = value;
				  mHandler.sendEmptyMessage(MSG_SHOW_GPS_STATE);
				}else if(key.equals(GPRS_STATES)){
				  mGprsState = value;
				  mHandler.sendEmptyMessage(MSG_SHOW_GPRS_STATE);
				}else if(key.equals(SCREEN_STATES)){
				  mScreenState = value;
				  mHandler.sendEmptyMessage(MSG_SHOW_SCREEN_STATE);
				}else if(key.equals(GSENSOR_STATES)){
				  mGsensorState = value;
				  mHandler.sendEmptyMessage(MSG_SHOW_GSENSOR_STATE);
				}
			}
		}

		@Override
		public void onScreenAlwaysOnResponse(boolean success) {
			
		}
		
	}
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it handles
	 * messages on the main thread's looper; each case copies one cached state into its switch.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			
             case MSG_SHOW_BLUETOOTH_STATE:
            	 mBTSPreference.setChecked(mBluetoothState);
            	 break;
             case MSG_SHOW_GPS_STATE:
            	 mGPSSPreference.setChecked(mGpsState);
            	 break;
             case MSG_SHOW_GPRS_STATE:
            	 mGPRSSPreference.setChecked(mGprsState);
            	 break;
             case MSG_SHOW_SCREEN_STATE:
            	 mScreenSPreference.setChecked(mScreenState);
            	 break;
             case MSG_SHOW_GSENSOR_STATE:
            	 mGSensorSPreference.setChecked(mGsensorState);
            	 break;
            
			}
			super.handleMessage(msg);
		}

	};
	
	 /**
	  * Timeout for a pending request: if the dialog is still showing when this runs, it is closed
	  * and failure is reported, and the switch is left unchanged.
	  */
	 Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				closeProgressDialog();
				WatchControlApplication.getInstance().showCommonToast(
						R.string.operation_failure);
			}
		}
	};
}
