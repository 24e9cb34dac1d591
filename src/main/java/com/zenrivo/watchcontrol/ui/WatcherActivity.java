/*
 * Hosts the main watch screen: a drawer of watches, three tab buttons, and three stacked fragments
 * (locate, BLE follow, sleep), of which one is shown at a time. A mode change starts in a click
 * handler or dialog and goes to the watch through ModelManager. It ends in a MyModelChangeListener
 * callback, a Gatt broadcast or a timeout message on mHandler, and every one of these paths
 * finishes in switchFragmentByProfile. mCurrentProfile holds the mode on screen and mTempProfile
 * the mode being requested. The current watch's SharedPreferences keep modetype, connectjid,
 * starttime and endtime, so setToCurrentWatchMode can restore the mode later.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.bluetoothle.BluetoothLeService;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.item.PhoneStateItem;
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.ModelManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.manager.WatchUpdateManager;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.CustomTimePickerDialog;
import com.zenrivo.watchcontrol.ui.view.EditDialog;
import com.zenrivo.watchcontrol.ui.view.LeftDrawerLayout;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives app events through mReceiver for its whole lifetime, and Bluetooth events through
 * mGattUpdateReceiver only between onResume and onPause. The receivers, the handler and the model
 * callbacks all converge on the same profile fields and on switchFragmentByProfile.
 */
public class WatcherActivity extends FragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "WatcherActivity";

	/**
	 * Maps each PROFILE_* key to its fragment. It is filled by initAllFragment or from the
	 * restored fragment tags in onCreate. getFragment and both receivers read it and cast the
	 * entries to ProfileLocateFragment, ProfileBleFollowFragment or ProfileSleepFragment by key,
	 * so a key must always hold that fragment type.
	 */
	private SparseArray<Fragment> mPageReferenceMap = new SparseArray<Fragment>();

	/**
	 * Message codes handled by MyHandler. removeHandlers clears each of them by name, so any new
	 * code also needs a removeMessages line there, or it can fire after onDestroy.
	 */
	private static final int HANDLE_MSG_CHANGEMODE_TIMEOUT = 1;
	private static final int HANDLE_MSG_CLOSE_POSITIONING_PROGRESS = 3;
	private static final int HANDLE_MSG_IS_EXIT = 6;
	private static final int HANDLE_MSG_OPEN_WATCH_BT_FAILED = 4;
	private static final int HANDLE_MSG_TO_CURRENT_WATCH_MODE = 5;
	private static final int HANDLE_MSG_REUQEST_MODE = 2;
	private static final int HANDLE_MSG_SHOW_WATCH_LOCATION = 8;
	private static final int HANDLE_MSG_REQUEST_MODE_TIMEOUT = 7;
	private static final int HANDLE_MSG_HAS_NEW_WATCH_VERSION = 9;
	private static final int HANDLE_MSG_WATCH_VERSION_CHANGED = 10;

	/**
	 * These keys are used three ways: as SparseArray keys, as the mode numbers passed to
	 * ModelManager.changeWatchModel, and, as strings, as the "modetype" value in the watch
	 * preferences. CommonUtil.saveModeData receives "0" for locate and "1" for following.
	 */
	private static final int PROFILE_LOCATE = 0;
	private static final int PROFILE_FOLLOWING = 1;
	private static final int PROFILE_SLEEP = 2;
	/**
	 * Volume index written to STREAM_ALARM right before the alarm sound starts in applyRingAndVib.
	 */
	private static final int RING_TONE_VOLUMN = 10;
	/**
	 * Opened once in onCreate from RINGTONE_NAME and reused by every alarm playback. It stays null
	 * if opening the asset throws.
	 */
	private AssetFileDescriptor mRingtoneDescriptor = null;

	private static final String RINGTONE_NAME = "music/Alarm_Beep_03.ogg";
	/**
	 * Pattern for Vibrator.vibrate: wait 500 ms, then vibrate 500 ms. Repeat index 0 in
	 * applyRingAndVib makes it loop until stopRingAndVib cancels it.
	 */
	private static final long[] VIBRATE_PATTERN = new long[] { 500, 500 };

	private TextView mMapButton;
	private TextView mFollowButton;
	private TextView mSleepButton;
	private EditDialog mDialog;
	/**
	 * The device's own line number after phoneNumberChecked trims it to its last 11 characters.
	 * MyActionCallBack.actionSuccess writes this same value into the preferences, the database and
	 * the account data after a rebind.
	 */
	private String mRebindPhoneNumber = "";

	/**
	 * Static, so the double-back window is shared by all instances. It is reset by
	 * HANDLE_MSG_IS_EXIT after 2 s and again in onDestroy.
	 */
	private static boolean isExit = false;
	private Context mContext;

	/**
	 * mCurrentProfile is the mode on screen. mTempProfile is the mode just requested from the
	 * watch, which lets timeout and disconnect handling tell a pending follow request from an
	 * established one. switchFragmentByProfile sets both to the same value, and a failure rolls
	 * mTempProfile back to mCurrentProfile.
	 */
	private int mCurrentProfile = PROFILE_LOCATE;
	private int mTempProfile = PROFILE_LOCATE;
	private DrawerLayout mDrawerLayout;
	private LeftDrawerLayout mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private CommonDialog mRemindCommonDialog;

	/**
	 * Counts the follow retries for showUseClassicBTDialog. At 0 the dialog offers a plain retry;
	 * at 1 it offers switching to the classic address. It is reset to 0 before each locate or
	 * sleep request and whenever the dialog is cancelled.
	 */
	int mRetryTime = 0;

	// 0: unknown, 1: online, 2: offline
	private int isCurrentWatchOnLine = 0;

	/**
	 * Created lazily by showChangeModeProgressDialog and set back to null by closeProgressDialog
	 * after it is dismissed. MyModelChangeListener reads its message text to tell whether the
	 * follow-mode change is still the pending one.
	 */
	private MySafeProgressDialog mProgressDialog;
	/**
	 * Set only when the user agrees to enable Bluetooth in the switchBTOn dialog. The STATE_ON
	 * broadcast continues the follow request only while this flag is set and then clears it.
	 * STATE_OFF and STATE_TURNING_OFF also clear it, so a later unrelated enable does not start a
	 * follow request.
	 */
	private boolean isBTSwitched = false;
	
	/**
	 * Builds the drawer, the buttons and the fragments before registering mReceiver, because its
	 * handlers update mDrawerList and switch fragments through mPageReferenceMap.
	 * ensureModelManager may find no ConntectService yet; onResume, sendToWatchOpenBT and
	 * sendChangeModelCommand call it again later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(null);		
		getActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_watch_ab));
		// With this mask, DISPLAY_SHOW_HOME is turned on and DISPLAY_USE_LOGO is cleared. All
		// other action bar display options keep their values.
		getActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_HOME,
				android.app.ActionBar.DISPLAY_SHOW_HOME | android.app.ActionBar.DISPLAY_USE_LOGO);//启用ActionBar设置
		setContentView(R.layout.activity_watcher);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (LeftDrawerLayout) findViewById(R.id.left_drawer);
		// When the drawer selects another watch, the title becomes the bare name and the online
		// state resets to unknown (0) until CommonUtil.getWatchOnLineState answers. If the current
		// watch has no jid yet, the jid is first looked up from the watch account and cached on
		// the WatchManager entry.
		mDrawerList
				.setOnObserveWatchChangeListener(new LeftDrawerLayout.OnObserveWatchChangeListener() {

					@Override
					public void onObserveWatchChanged(String name) {
						getActionBar().setTitle(name);
						isCurrentWatchOnLine = 0;
						ConntectService connectService = ConntectService
								.getInstance();
						if (CommonUtil.getCurrentWatchJid() == null) {
							String watchjid = DataManager.getInstance(
									getApplicationContext()).getJidFromPhone(
									CommonUtil.getCurrentWatchAccount());
							if (watchjid != null) {
								WatchManager
										.getInstance()
										.getCurrentWatch()
										.setWatchJid(watchjid);
								CommonUtil.getWatchOnLineState(mContext,
										watchjid);
							}
						} else {
							CommonUtil.getWatchOnLineState(mContext,
									CommonUtil.getCurrentWatchJid());
						}
					}
				});
		mDrawerLayout.setScrimColor(Color.parseColor("#4c000000"));
		if (mPageReferenceMap == null)
			mPageReferenceMap = new SparseArray<Fragment>();
		// Clears the map so it holds only fragments that belong to this creation, whether they
		// were just added or found by tag.
		mPageReferenceMap.clear();

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_watch_cehua, R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {

				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		ensureModelManager();

		initButton();
		WatchControlApplication.getInstance().addActivity(this);
		// After a restore, the framework re-creates the fragments under their tags, and reusing
		// them avoids adding a second set to content_frame. The map is refilled from the tags only
		// when all three are found; otherwise initAllFragment adds a fresh set.
		if (savedInstanceState == null) {
			initAllFragment();
		} else {
			Fragment locationFragment = (Fragment) getFragmentManager()
					.findFragmentByTag(
							"LOCATEFRAGMENT");
			Fragment followFragment = (Fragment) getFragmentManager()
					.findFragmentByTag(
							"BLEFRAGMENT");
			Fragment sleepFragment = (Fragment) getFragmentManager()
					.findFragmentByTag(
							"SLEEPFRAGMENT");
			if (locationFragment == null || followFragment == null
					|| sleepFragment == null) {
				initAllFragment();
			} else {
				mPageReferenceMap.put(PROFILE_SLEEP, sleepFragment);
				mPageReferenceMap.put(PROFILE_FOLLOWING, followFragment);
				mPageReferenceMap.put(PROFILE_LOCATE, locationFragment);
			}

		}

		// The asset descriptor is opened once here and kept open for applyRingAndVib to reuse each
		// time the alarm rings.
		AssetManager assetManager = getAssets();
		try {
			mRingtoneDescriptor = assetManager.openFd(RINGTONE_NAME);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Starts the connection service when no instance exists; mModelManager is fetched once the
		// service is available.
		if (null == ConntectService.getInstance()) {
			LogWriter.d(TAG,"WatcherActivity ConntectService.getInstance() == null");
			startService(new Intent(getApplicationContext(),
					ConntectService.class));
		}

		// The nine app actions handled by mReceiver. Unlike mGattUpdateReceiver, it stays
		// registered until onDestroy, so these events update the title and mode even while the
		// screen is paused.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_WATCH_ONLINE");
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_WATCH_CHANGED");
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_ACCOUNT_STATE_CHANGED");
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_UPDATE_SLEEP_TIME");
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_UPDATE_WATCH_MODE");
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_WATCH_LOCATION");
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_ATTENTION");
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_BLE_SERVICE_CONNECTED");
		intentFilter.addAction("com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_CHANGED");
		registerReceiver(mReceiver, intentFilter);

		// Runs only in onCreate, so the rebind prompt can appear at most once per creation of this
		// screen.
		phoneNumberChecked();

		WCLog.d("UpdateAPKManager", "isAppUpdate3="+WatchControlApplication.getInstance().getIsAppUpdate());
		// The server version check is skipped whenever the application reports getIsAppUpdate as
		// true.
		if (!WatchControlApplication.getInstance().getIsAppUpdate()) {
			//check update from server
			checkAppVersionFormServer();
		}
		
		//自动登录后续操作
		sendUserInfo();
		// Sent after sendUserInfo starts its thread, so listeners learn that the login finished as
		// soon as this screen is created.
		Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_LOGIN_OK");
		sendBroadcast(intent);
		Log.d("muc", "sendBroadcast ACTION_LOGIN_OK");
	}

	/**
	 * Compares the SIM line number with the login number and with the stored rebind number. When
	 * they differ and the user has neither rebound nor declined, it offers to rebind the account
	 * to the SIM number. Example: a 14-character line number keeps its last 11 characters; if the
	 * result is not 11 long or does not start with "1", the check ends with no dialog.
	 */
	private void phoneNumberChecked() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 获取本机号码
		mRebindPhoneNumber = mTelephonyMgr.getLine1Number();
		String phone = CommonUtil.getRebindPhoneNumber(mContext);
		String number = ClientAccountManager.getInstance()
				.getLoginPhonenumber();
		// Both the SIM number and the login number must be non-empty; if either is null or empty,
		// the whole check is skipped.
		if (mRebindPhoneNumber != null && !mRebindPhoneNumber.isEmpty()
				&& number != null && !number.isEmpty()) {
			if (mRebindPhoneNumber.length() > 10) {
				mRebindPhoneNumber = mRebindPhoneNumber.substring(mRebindPhoneNumber.length() - 11);
			}
			if(mRebindPhoneNumber.length()!=11
					||!mRebindPhoneNumber.startsWith("1"))
				return;
			// If a rebind number was stored and it does not match both the SIM and the login
			// number, both "shown" flags are cleared so the prompt can appear again.
			if (phone!="" && phone!=null) {
				if (mRebindPhoneNumber.equalsIgnoreCase(phone)&&number.equalsIgnoreCase(phone)) {
					return;
				} else {
					CommonUtil.setShowRebindPhoneNumberBefore(mContext, false);
					CommonUtil.setShowRebindPhoneNumber(mContext, false);
				}
			}
			// The prompt appears only when the SIM number differs from the login number and
			// neither preference flag records that the prompt was already handled.
			if (number != null&&number!=""&&mRebindPhoneNumber!=null
					&&!mRebindPhoneNumber.equalsIgnoreCase("")&&!mRebindPhoneNumber.equalsIgnoreCase(number)
					&& !CommonUtil.getShowRebindPhoneNumberBefore(mContext)
					&& !CommonUtil.getShowRebindPhoneNumber(mContext)) {
				if (mDialog == null) {
					mDialog = new EditDialog(this);
				}
				// The field is read-only, so the number sent on confirm is always the trimmed SIM
				// number.
				mDialog.setEditTextEditAble(false);
				mDialog.setTextWatcher(2);
				mDialog.setContextText(mRebindPhoneNumber);
				mDialog.setShowCheckBox();
				mDialog.setCancelButtonText(getResources().getString(
						R.string.watchcontrol_button_skip));
				mDialog.setTitle(getResources().getString(
						R.string.rebind_the_phone_number));
					// Skip stores the "don't show again" flag only when the checkbox is ticked;
					// otherwise the prompt can return on a later creation.
					mDialog.setOnCancelButtonClick(new View.OnClickListener() {
					
					public void onClick(View v) {
						if (mDialog.isCheckboxChecked()) {
							CommonUtil.setShowRebindPhoneNumber(mContext, true);
						}
						if(!isFinishing())
							mDialog.dismiss();
					}
				});
				// Confirm sends the rebind with a MyActionCallBack. That callback reports failure
				// by toast, and on success it rewrites every stored copy of the number.
				mDialog.setOnPositiveButtonClick(new View.OnClickListener() {
					
					public void onClick(View v) {
						if (mDialog.getContentText() != null
								&& !mDialog.getContentText().isEmpty()) {
							DataManager.getInstance(mContext).reBindPhoneNumber(
									mDialog.getContentText().toString(),
									new MyActionCallBack());
						}
						if (mDialog.isCheckboxChecked()) {
							CommonUtil
									.setShowRebindPhoneNumber(mContext, true);
						}
						if(!isFinishing())
							mDialog.dismiss();
					}
				});
				// The isFinishing guard keeps show from running on an activity that is closing.
				if (!isFinishing())
					mDialog.show();
			}
		}
	}

	/**
	 * Asks the update manager of ConntectService to check the server for a new app version, using
	 * the phone state it holds. The check is skipped in three cases: the "OTA" preference is true,
	 * the service has no instance yet, or no phone state is available.
	 */
	private void checkAppVersionFormServer() {
		WCLog.d("UpdateAPKManager", "==== checkAppVersionFormServer start ====");
		boolean isletUpdate = getSharedPreferences(
				"com.zenrivo.watchcontrol.preference",
				Context.MODE_MULTI_PROCESS)
				.getBoolean("OTA",
						false);
		if (!isletUpdate) {
			ConntectService connectService = ConntectService.getInstance();
			if (connectService != null) {
				PhoneStateItem phoneStateItem = connectService.getAppUpdateManager().getPhoneStateInfo();
				if (phoneStateItem == null) {
					LogWriter.e(TAG, "[checkAppVersionFormServer] phoneStateItem is null");
					return;
				}
				connectService.getAppUpdateManager().checkVersionFormServer(phoneStateItem);

			}
		}
	}

	/**
	 * Dispatches the delayed and cross-thread events of this activity. It is created on the main
	 * thread in a field initializer, so handleMessage runs on the main looper and may update views
	 * and profile fields directly.
	 */
	class MyHandler extends Handler {
		WeakReference<Activity> mActivityReference;

		MyHandler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Mode-change timeout. It is posted 45 s after showChangeModeProgressDialog, or at
			// once by a Gatt timeout. It closes the progress dialog and shows a toast that depends
			// on the cause: arg1 2 means a Bluetooth error; otherwise the text depends on whether
			// a follow request was pending.
			case HANDLE_MSG_CHANGEMODE_TIMEOUT:
				removeMessages(HANDLE_MSG_CHANGEMODE_TIMEOUT);
				closeProgressDialog();
				if(msg.arg1 == 2){
					WatchControlApplication
					.getInstance().showCommonToast(
							R.string.watchprofile_mode_change_fail_bt_error);
				}else if (WatchControlApplication.getInstance()
						.getIsChangeFollowMode()&&mTempProfile == PROFILE_FOLLOWING) {
					WatchControlApplication
							.getInstance()
							.showCommonToast(
									R.string.watchprofile_mode_change_fail_follow);
				} else {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.watchprofile_mode_change_fail);
				}
				// If the failed request was a follow attempt, the classic-address retry dialog is
				// offered; showUseClassicBTDialog itself decides whether it applies on this
				// device.
				if (WatchControlApplication.getInstance()
						.getIsChangeFollowMode()&&mTempProfile == PROFILE_FOLLOWING) {
					Log.d(TAG, "mRetryTime = " + mRetryTime);
					if (mRetryTime == 0 ) {
						showUseClassicBTDialog();
					} else if (mRetryTime == 1) {
						showUseClassicBTDialog();
					}
				}
				Log.d(TAG, "1.mTempProfile = PROFILE_FOLLOWING "+mCurrentProfile);
				// Rolls the pending mode back to the mode on screen and clears the follow flag, so
				// later responses are not treated as part of a follow attempt.
				mTempProfile = mCurrentProfile;
				WatchControlApplication.getInstance().setIsChangeFollowMode(false);
				break;
			// Asks again for the online state of the current watch, first looking up and caching
			// its jid if needed. onResume posts this after 2 s when the state is unknown, and a
			// Bluetooth disconnect in follow mode posts it after 5 s.
			case HANDLE_MSG_REUQEST_MODE:
				if (!CommonUtil.isCurrentWatchAccountEmpty()) {
					ConntectService connectService = ConntectService
							.getInstance();
					if (CommonUtil.getCurrentWatchJid() == null) {
						String watchjid = DataManager.getInstance(
								getApplicationContext()).getJidFromPhone(
								CommonUtil.getCurrentWatchAccount());
						if (watchjid != null) {
							WatchManager
									.getInstance()
									.getCurrentWatch()
									.setWatchJid(watchjid);
							CommonUtil
									.getWatchOnLineState(mContext, watchjid);
						}
					} else {
						CommonUtil.getWatchOnLineState(mContext,
								CommonUtil.getCurrentWatchJid());
					}
				}
				break;
			// Closes the locate fragment's positioning progress. Posted before switching toward
			// follow or sleep.
			case HANDLE_MSG_CLOSE_POSITIONING_PROGRESS:
				mHandler.removeMessages(HANDLE_MSG_CLOSE_POSITIONING_PROGRESS);
				((ProfileLocateFragment) (mPageReferenceMap
						.get(PROFILE_LOCATE))).closePositioningProgress();
				break;
			// The watch could not open Bluetooth, so the follow attempt is abandoned: the pending
			// mode is rolled back and its 45 s timeout removed before the toast.
			case HANDLE_MSG_OPEN_WATCH_BT_FAILED:
				mTempProfile = mCurrentProfile;
				WatchControlApplication.getInstance().setIsChangeFollowMode(false);
				mHandler.removeMessages(HANDLE_MSG_OPEN_WATCH_BT_FAILED);
				mHandler.removeMessages(HANDLE_MSG_CHANGEMODE_TIMEOUT);
				closeProgressDialog();
				WatchControlApplication.getInstance().showCommonToast(
						R.string.watchprofile_mode_open_bt_fail);
				break;
			// arg1 1 restores the saved mode without the offline check. Any other value, including
			// the 0 that sendEmptyMessage leaves, runs the check that forces locate mode when the
			// watch is not online.
			case HANDLE_MSG_TO_CURRENT_WATCH_MODE:
				if(msg.arg1 == 1)
					setToCurrentWatchMode(false);
				else
					setToCurrentWatchMode(true);
				break;
			// Ends the 2 s double-back window opened by exitApplication.
			case HANDLE_MSG_IS_EXIT:
				isExit = false;
				break;
			// No mode answer arrived in time, so the screen falls back to locate mode. Locate mode
			// with zero times is also written into the watch preferences, so the next restore
			// starts in locate as well.
			case HANDLE_MSG_REQUEST_MODE_TIMEOUT:
				isFollowingOthers = false;
				mFollowJid = null;
				switchFragmentByProfile(PROFILE_LOCATE, false, null, 0, 0);
					if (!CommonUtil.isCurrentWatchAccountEmpty()) {
						CommonUtil.setCurrentWatchMode(PROFILE_LOCATE, null, 0,
								0);
						SharedPreferences prefs = getSharedPreferences(
								CommonUtil.getCurrentWatchAccount(),
								Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor editor = prefs.edit();

						editor.putString("modetype", "" + PROFILE_LOCATE);
						editor.putString("connectjid", "");
						editor.putLong("starttime", 0);
						editor.putLong("endtime", 0);
						editor.commit();
					}
				break;
			// Asks the locate fragment to show the latest location after ACTION_WATCH_LOCATION.
			case HANDLE_MSG_SHOW_WATCH_LOCATION:
				removeMessages(HANDLE_MSG_SHOW_WATCH_LOCATION);
				((ProfileLocateFragment) (getFragment(PROFILE_LOCATE)))
						.getLastLocation();
				break;
			// Updates the drawer's settings icon from the stored new-version flag of the current
			// watch.
			case HANDLE_MSG_HAS_NEW_WATCH_VERSION:
				if(null != mDrawerList){
					mDrawerList.setWatchSettingsIcon(CommonUtil.getCurrentWatchHasNewVersion());
				}
				break;
			// Lets the locate fragment recompute its monitor button after the watch version
			// changes. Nothing happens if that fragment is not registered yet.
			case HANDLE_MSG_WATCH_VERSION_CHANGED:
				if(mPageReferenceMap.get(PROFILE_LOCATE) != null)
					((ProfileLocateFragment)(mPageReferenceMap.get(PROFILE_LOCATE))).setMonitorButtonVisibility();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so it is bound to the main
	 * looper.
	 */
	private Handler mHandler = new MyHandler(this);
	/**
	 * True when the watch follows another client's phone. In that case the follow tab shows the
	 * locate fragment in its following view, and the locate and sleep actions refuse to switch
	 * modes.
	 */
	private boolean isFollowingOthers = false;
	/**
	 * Jid of the phone the watch follows; it is null or empty when no follow is active.
	 */
	private String mFollowJid = null;
	private ModelManager mModelManager;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	/**
	 * Alert for a weak or lost follow link. Created lazily by showFollowAlertDialog and set to
	 * null by closeFollowAlertDialog, so each alert starts from a fresh instance.
	 */
	CommonDialog mFollowDialog;

	AudioManager.OnAudioFocusChangeListener mAudioListener = new AudioManager.OnAudioFocusChangeListener() {

		public void onAudioFocusChange(int focusChange) {
			Log.d(TAG, "onAudioFocusChange:" + focusChange);
			if (focusChange == 2) {
				stopRingAndVib();
			}

		}
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
		WCLog.d(TAG, "onPostCreate()");
	}

	/**
	 * Rebuilds the title from the stored online state: 1 adds the online suffix, 2 the offline
	 * suffix, and unknown shows the bare name. Unknown is also forced when not logged in, and in
	 * that case an online-state request is scheduled for 2 s later. The model listener and the
	 * Gatt receiver are attached here and removed in onPause, so mode and Bluetooth events are
	 * handled only while this screen is in front.
	 */
	@Override
	protected void onResume() {
		WCLog.d(TAG, "onResume()"+isCurrentWatchOnLine);
		String title = null;
		if (!CommonUtil.isCurrentWatchNameEmpty()) {// 判断用户是否有关注的宝贝
			if (!DataManager.getInstance(getApplicationContext()).isLogedIn()) {
				isCurrentWatchOnLine = 0;
			} else {
				if (CommonUtil.getCurrentWatchOnline() == 1)
					isCurrentWatchOnLine = 1;
				else if (CommonUtil.getCurrentWatchOnline() == 2)
					isCurrentWatchOnLine = 2;
				else
					isCurrentWatchOnLine = 0;
			}
			title = CommonUtil.getCurrentWatchName(mContext);
			if (isCurrentWatchOnLine == 1)
				title += mContext.getString(R.string.watchcontrol_baby_online);
			else if (isCurrentWatchOnLine == 2)
				title += mContext.getString(R.string.watchcontrol_baby_offline);
		}

		// With the state unknown, HANDLE_MSG_REUQEST_MODE asks the server for it after 2 s; the
		// answer later arrives as ACTION_WATCH_ONLINE.
		if(isCurrentWatchOnLine==0)
			mHandler.sendEmptyMessageDelayed(HANDLE_MSG_REUQEST_MODE, 2000);

		if (title == null) {
			LogWriter.d(TAG, "3.not_attention_watch");
			title = getString(R.string.not_attention_watch);
		}

		getActionBar().setTitle(title);
		mDrawerList.setWatchOnLine(isCurrentWatchOnLine);
		super.onResume();
		ensureModelManager();
		if (mModelManager != null)
			mModelManager.setModelChangeListener(new MyModelChangeListener());
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	/**
	 * Static because it uses no instance state. It combines the BLE service's own action strings
	 * with the adapter state change.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * In follow mode, the follow fragment gets a fixed RSSI: -40 when the BLE service reports the
	 * watch in range, and -90 otherwise, which the inline note marks as the disconnected value. In
	 * any other mode, the follow progress dialog is shown again if a follow change is still
	 * pending. In both cases a HANDLE_MSG_TO_CURRENT_WATCH_MODE message is then posted to restore
	 * the saved mode.
	 */
	@Override
	protected void onResumeFragments() {
		WCLog.d(TAG, "onResumeFragments()");
		super.onResumeFragments();
		if (mCurrentProfile == PROFILE_FOLLOWING) {
			if (WatchControlApplication.getInstance().getBluetoothLeService() != null) {
				boolean connected = WatchControlApplication.getInstance()
						.getBluetoothLeService().isInDistance();
				int rssi = (connected ? -40 : -90); // -90为断开状态
				((ProfileBleFollowFragment) (getFragment(PROFILE_FOLLOWING)))
						.updateUI(rssi);
			}
		} else {
			if (WatchControlApplication.getInstance().getIsChangeFollowMode())
				showChangeModeProgressDialog(getString(R.string.watchcontrol_changeing_to_follow_mode));
		}
		Message msgMessage = new Message();
		msgMessage.what = HANDLE_MSG_TO_CURRENT_WATCH_MODE;
		msgMessage.arg1 = 1;
		mHandler.sendEmptyMessage(HANDLE_MSG_TO_CURRENT_WATCH_MODE);

	}

	

	/**
	 * Decides which mode to show, using either the live Bluetooth link or the watch's saved
	 * preferences. With isofflineflag set and the watch not online, it forces locate mode, unless
	 * this phone follows the watch with Bluetooth still connected. A live follow link from this
	 * phone to the current watch keeps follow mode. Otherwise the method reads back modetype,
	 * connectjid and the sleep start and end times.
	 */
	private void setToCurrentWatchMode(boolean isofflineflag) {
		boolean isFisrtLogin = false;
		// A login count of 1 marks the first pass. addLoginTimes moves the count, so only this
		// call performs the first-login reset below.
		if (DataManager.getInstance(getApplicationContext()).getLoginTimes() == 1) {
			LogWriter.d(TAG, "getLoginTimes() == 1");
			DataManager.getInstance(getApplicationContext()).addLoginTimes();
			isFisrtLogin = true;
		}
		if (isofflineflag) {
			if (CommonUtil.getCurrentWatchOnline() != 1) {
				LogWriter.d(TAG, "setToCurrentWatchMode watchoffline");
				if (mCurrentProfile != PROFILE_FOLLOWING) {
					mCurrentProfile = PROFILE_LOCATE;
					switchFragmentByProfile(PROFILE_LOCATE, false, mFollowJid,
							0, 0);
					CommonUtil.saveModeData(false, "0", "",
							0, 0);
					if (!CommonUtil.isCurrentWatchAccountEmpty())
						CommonUtil.setCurrentWatchMode(mCurrentProfile,
								mFollowJid, 0, 0);
					return;
				} else {
					// This empty branch keeps follow mode, and the method continues to the
					// live-link check below.
					if (!isFollowingOthers
							&& WatchControlApplication.getInstance()
									.getBluetoothLeService() != null
							&& WatchControlApplication.getInstance()
									.getBluetoothLeService().isBTConnected()) {
					} else {
						mCurrentProfile = PROFILE_LOCATE;
						switchFragmentByProfile(PROFILE_LOCATE, false,
								mFollowJid, 0, 0);
						CommonUtil.saveModeData(false, "0", "",
								0, 0);
						if (!CommonUtil.isCurrentWatchAccountEmpty())
							CommonUtil.setCurrentWatchMode(mCurrentProfile,
									mFollowJid, 0, 0);
						return;
					}
				}
			} else {
				LogWriter.d(TAG, "setToCurrentWatchMode watchonline");
			}
		}
		// Live-link check: the follower jid is this client, the BLE service follows this watch's
		// account, and Bluetooth reports a connection. Then follow mode is shown and saved as "1"
		// with the follower jid.
		if (mCurrentProfile == PROFILE_FOLLOWING
				&& mFollowJid != null
				&& !mFollowJid.isEmpty()
				&& CommonUtil.getCurrentClientAccount() != null
				&& CommonUtil.getCurrentClientAccount().equalsIgnoreCase(
						mFollowJid)
				&& WatchControlApplication.getInstance()
						.getBluetoothLeService() != null
				&& WatchControlApplication.getInstance()
						.getBluetoothLeService().getFollowWatchImei() != null
				&& CommonUtil.getCurrentWatchAccount() != null
				&& WatchControlApplication.getInstance()
						.getBluetoothLeService().getFollowWatchImei()
						.equalsIgnoreCase(CommonUtil.getCurrentWatchAccount())
				&& WatchControlApplication.getInstance()
						.getBluetoothLeService().isBTConnected()) {
			isFollowingOthers = false;
			if (!CommonUtil.isCurrentWatchAccountEmpty())
				CommonUtil.setCurrentWatchMode(mCurrentProfile, mFollowJid, 0,
						0);
			switchFragmentByProfile(mCurrentProfile, isFollowingOthers,
					mFollowJid, 0, 0);
			CommonUtil.saveModeData(false, "1",
					mFollowJid, 0, 0);
		} else {
			SharedPreferences prefs = getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_MULTI_PROCESS);
			// Reads back the per-watch preferences file named by the watch account. "modetype" is
			// stored as a string, so it is parsed here and defaults to locate.
			mCurrentProfile = Integer.parseInt(prefs.getString("modetype", String.valueOf(PROFILE_LOCATE)));
			mFollowJid = prefs.getString("connectjid", null);
			long starttime = prefs.getLong("starttime", 0);
			long endtime = prefs.getLong("endtime", 0);
			int sleeptime = 0;
			int totaltime = 0;
			// Times are stored in milliseconds, and both must be non-zero. Example: a start 10 min
			// ago and an end 8 h after the start give sleeptime 600 and totaltime 28800 seconds.
			if (starttime != 0 && endtime != 0) {
				sleeptime = (int) ((System.currentTimeMillis() - starttime) / 1000l);
				totaltime = (int) ((endtime - starttime) / 1000l);
			}
			LogWriter.d(TAG, "mCurrentProfile = " + mCurrentProfile);
			LogWriter.d(TAG, "mFollowJid = " + mFollowJid + ",starttime = "
					+ starttime + ",endtime = " + endtime);
			Log.d(TAG,
					"CommonUtil.getCurrentClientAccount() = "
							+ CommonUtil.getCurrentClientAccount());
			Log.d(TAG,
					"CommonUtil phonenumber"
							+ ClientAccountManager.getInstance()
									.getLoginPhonenumber());
			// The watch follows another phone when the saved follower jid differs from this client
			// account, or when there is no client account at all.
			if (mCurrentProfile == PROFILE_FOLLOWING) {
				if ((mFollowJid != null
						&& !mFollowJid.isEmpty()
						&& CommonUtil.getCurrentClientAccount() != null
						&& !CommonUtil
								.getCurrentClientAccount().equalsIgnoreCase(
										mFollowJid))
						|| CommonUtil.getCurrentClientAccount() == null) {
					isFollowingOthers = true;

				} else {
					isFollowingOthers = false;
					if(isFisrtLogin){
						mCurrentProfile = PROFILE_LOCATE;
						switchFragmentByProfile(PROFILE_LOCATE, false,
								mFollowJid, 0, 0);
						if (!CommonUtil.isCurrentWatchAccountEmpty())
							CommonUtil.setCurrentWatchMode(mCurrentProfile,
									mFollowJid, 0, 0);
						// Runs the network request off the main thread, and only if the watch is
						// online at that moment. The screen has already switched to locate mode
						// before the watch answers.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								if (CommonUtil.getCurrentWatchOnline() == 1) {							
									if(mModelManager!=null){
										mModelManager.changeWatchModel(PROFILE_LOCATE, 0, 
												"1", 2);
										LogWriter.d(TAG, "changeWatchModel to PROFILE_LOCATE");
									}
								}
							}
						}).start();
						return;
					}
				}
			}
			// Argument order differs between these calls: setCurrentWatchMode takes total then
			// elapsed time, while switchFragmentByProfile takes elapsed then total.
			if (!CommonUtil.isCurrentWatchAccountEmpty())
				CommonUtil.setCurrentWatchMode(mCurrentProfile, mFollowJid,
						totaltime, sleeptime);
			switchFragmentByProfile(mCurrentProfile, isFollowingOthers,
					mFollowJid, sleeptime, totaltime);
		}
	}

	/**
	 * Detaches the model listener and the Gatt receiver, drops any pending mode timeout together
	 * with its dialog, and silences the alarm, so none of these act while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		WCLog.d(TAG, "onPause()");
		if (mModelManager != null)
			mModelManager.setModelChangeListener(null);
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. Any exception here is ignored, so onPause always continues.
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {

		}
		mHandler.removeMessages(HANDLE_MSG_CHANGEMODE_TIMEOUT);
		closeProgressDialog();
		stopRingAndVib();
		super.onPause();
	}

	@Override
	protected void onStop() {
		WCLog.d(TAG, "onStop()");
		super.onStop();
	}

	/**
	 * Unregisters mReceiver, which is registered once in onCreate, and removes this activity from
	 * the application's list. It then clears every handler message, so no delayed message reaches
	 * a destroyed activity. isExit is static, so it is reset here as well.
	 */
	@Override
	protected void onDestroy() {
		WCLog.d(TAG, "onDestroy()");
		isExit = false;
		unregisterReceiver(mReceiver);
		WatchControlApplication.getInstance().removeActivity(this);
		closeProgressDialog();
		removeHandlers();
		super.onDestroy();
	}

	/**
	 * Names every HANDLE_MSG_* code; a code left out here could still be delivered after
	 * onDestroy.
	 */
	private void removeHandlers() {
		mHandler.removeMessages(HANDLE_MSG_CHANGEMODE_TIMEOUT);
		mHandler.removeMessages(HANDLE_MSG_CLOSE_POSITIONING_PROGRESS);
		mHandler.removeMessages(HANDLE_MSG_IS_EXIT);
		mHandler.removeMessages(HANDLE_MSG_OPEN_WATCH_BT_FAILED);
		mHandler.removeMessages(HANDLE_MSG_REQUEST_MODE_TIMEOUT);
		mHandler.removeMessages(HANDLE_MSG_REUQEST_MODE);
		mHandler.removeMessages(HANDLE_MSG_SHOW_WATCH_LOCATION);
		mHandler.removeMessages(HANDLE_MSG_TO_CURRENT_WATCH_MODE);
		mHandler.removeMessages(HANDLE_MSG_HAS_NEW_WATCH_VERSION);
		mHandler.removeMessages(HANDLE_MSG_WATCH_VERSION_CHANGED);
	}

	/**
	 * Handles app-wide events on the main thread. ACTION_WATCH_ONLINE turns the "watchstate" extra
	 * into state 1 or 2 for the title and drawer. When the app is not logged in, it shows the bare
	 * name and re-applies the mode instead. Each branch of the if-else chain below handles one
	 * registered action.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					"com.zenrivo.watchcontrol.ACTION_WATCH_ONLINE")) {
				boolean isOnline = intent.getBooleanExtra("watchstate", false);
				isCurrentWatchOnLine = isOnline ? 1
						: 2;
				String title;
				if (!CommonUtil.isCurrentWatchNameEmpty()) {// 判断用户是否有关注的宝贝
					if (!DataManager.getInstance(getApplicationContext())
							.isLogedIn()) {
						title = CommonUtil.getCurrentWatchName(mContext);
						mDrawerList.setWatchOnLine(0);
						getActionBar().setTitle(title);
						mHandler.sendEmptyMessage(HANDLE_MSG_TO_CURRENT_WATCH_MODE);
					} else {
						mDrawerList.setWatchOnLine(isCurrentWatchOnLine);
						if (isOnline) {
							title = CommonUtil.getCurrentWatchName(mContext)
									+ mContext
											.getString(R.string.watchcontrol_baby_online);
							getActionBar().setTitle(title);
							CommonUtil
							.setCurrentWatchOnline(1);
						} else {
							title = CommonUtil.getCurrentWatchName(mContext)
									+ mContext
											.getString(R.string.watchcontrol_baby_offline);
							getActionBar().setTitle(title);
							CommonUtil
									.setCurrentWatchOnline(2);
							// If the watch went offline and watch notifications are on, the
							// WatchUpdateManager from ConntectService is told about the offline
							// state.
							if (WatchControlApplication.getInstance().getIsWatchNotification()) {
								if (ConntectService.getInstance() != null ) {
									WatchUpdateManager mWatchUpdateManager = (WatchUpdateManager) ConntectService
											.getInstance()
											.getSerivce(
													"8",
													"watchupdateservice");
							
									mWatchUpdateManager.notifyWatchOffline();
								}
							}
						}
						// Asks the watch for its current mode; the answer arrives in
						// MyModelChangeListener.onGetModeResponse.
						CommonUtil.requestCurrentWatchMode();
					}
				} else {
					LogWriter.d(TAG, "4.not_attention_watch");
					getActionBar().setTitle(
							mContext.getString(R.string.not_attention_watch));
				}
			} else if (intent.getAction().equalsIgnoreCase(
					"com.zenrivo.watchcontrol.ACTION_WATCH_CHANGED")) {
				// The current watch changed: the online state resets to unknown and the mode is
				// restored for the new watch. Its online state is then requested, and its jid is
				// looked up and cached first if it is missing.
				getActionBar().setTitle(CommonUtil.getCurrentWatchName(mContext));
				isCurrentWatchOnLine = 0;
				mDrawerList.setWatchOnLine(isCurrentWatchOnLine);
				mHandler.sendEmptyMessage(HANDLE_MSG_TO_CURRENT_WATCH_MODE);
				if (CommonUtil.getCurrentWatchJid() == null) {
					String watchjid = DataManager.getInstance(
							getApplicationContext()).getJidFromPhone(
							CommonUtil.getCurrentWatchAccount());
					if (watchjid != null) {
						WatchManager.getInstance().getCurrentWatch()
								.setWatchJid(watchjid);
						CommonUtil.getWatchOnLineState(mContext, watchjid);
					}
				} else {
					CommonUtil.getWatchOnLineState(mContext,
							CommonUtil.getCurrentWatchJid());
				}
			} else if (intent.getAction().equalsIgnoreCase(
					"com.zenrivo.watchcontrol.ACTION_ACCOUNT_STATE_CHANGED")) {
				// Account state 1 also requests the online state and, in a background thread,
				// reloads the attention info for all watches. Without a watch account, the title
				// stays at the "not attention" text.
				int state = intent.getExtras().getInt("account_state");
				String title = getString(R.string.not_attention_watch);
				isCurrentWatchOnLine = 0;
				if (!CommonUtil.isCurrentWatchAccountEmpty()) {
					if (state == 1) {
						title = CommonUtil.getCurrentWatchName(mContext);
						if (CommonUtil.getCurrentWatchJid() == null) {
							String watchjid = DataManager.getInstance(
									getApplicationContext()).getJidFromPhone(
									CommonUtil.getCurrentWatchAccount());
							if (watchjid != null) {
								WatchManager.getInstance().getCurrentWatch()
										.setWatchJid(watchjid);
								CommonUtil
										.getWatchOnLineState(mContext, watchjid);
							}
						} else {
							CommonUtil.getWatchOnLineState(mContext,
									CommonUtil.getCurrentWatchJid());
						}
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Builds the IMEI array in the order of getAllWatches, then stores
								// the attention info returned for those IMEIs in the database.
								int size = WatchManager.getInstance().getAllWatches().size();
								String[] infolist = new String[size];
								for(int i = 0; i < size; i++){
									infolist[i]=WatchManager.getInstance().getAllWatches().get(i).getWatchImei();
								}
								DataBaseManager.getInstance().setAttentionInfoList(mContext,
										DataManager.getInstance(mContext).getAttentionInfo(infolist));
							}
						}).start();
					} else {
						title = CommonUtil.getCurrentWatchName(mContext);
					}
				}
				mDrawerList.setWatchOnLine(isCurrentWatchOnLine);
				if (title.equalsIgnoreCase(getString(R.string.not_attention_watch))) {
					LogWriter.d(TAG, "2.not_attention_watch");
				}
				getActionBar().setTitle(title);
			} else if (intent
					.getAction()
					.equalsIgnoreCase("com.zenrivo.watchcontrol.ACTION_UPDATE_SLEEP_TIME")) {
				// A sleep-time update reaches the sleep fragment only while sleep mode is on
				// screen.
				if (getFragment(PROFILE_SLEEP) != null
						&& mCurrentProfile == PROFILE_SLEEP) {
					int sleeptime = intent.getIntExtra("sleep_time", 0);
					((ProfileSleepFragment) (getFragment(PROFILE_SLEEP)))
							.updateSleepTime(sleeptime);
				}
			} else if (intent
					.getAction()
					.equals("com.zenrivo.watchcontrol.ACTION_UPDATE_WATCH_MODE")) {
				LogWriter.d(TAG, "mReceiver ACTION_UPDATE_WATCH_MODE");
				mHandler.sendEmptyMessage(HANDLE_MSG_TO_CURRENT_WATCH_MODE);
			} else if (intent.getAction().equals(
					"com.zenrivo.watchcontrol.ACTION_WATCH_LOCATION")) {
				LogWriter.d(TAG, "mReceiver ACTION_WATCH_LOCATION");
				mHandler.sendEmptyMessage(HANDLE_MSG_SHOW_WATCH_LOCATION);
			} else if (intent.getAction().equals(
					"com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_ATTENTION")) {
				mHandler.sendEmptyMessage(HANDLE_MSG_HAS_NEW_WATCH_VERSION);
			} else if (intent.getAction().equals(
					"com.zenrivo.watchcontrol.ACTION_BLE_SERVICE_CONNECTED")) {
				// The BLE service is now bound, so the follow request that switchBTOn or the
				// STATE_ON path started can continue.
				sendToWatchOpenBT();
			} else if (intent.getAction().equals(
					"com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_CHANGED")) {
				mHandler.sendEmptyMessage(HANDLE_MSG_WATCH_VERSION_CHANGED);
			}
		}
	};

	/**
	 * Handles follow-link events while the screen is resumed. A disconnect always closes gatt.
	 * With an "isTimeOut" extra, it resets the follow fragment and either falls back to locate
	 * mode or fires the mode-change timeout. Without that extra, during an established follow, it
	 * alerts and re-requests the online state after 5 s.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.d("WatcherActivity",
						"BluetoothLeService.ACTION_GATT_DISCONNECTED");
				if (WatchControlApplication.getInstance()
						.getBluetoothLeService() != null) {
					Log.d("BluetoothLeService", "1.close gatt");
					WatchControlApplication.getInstance()
							.getBluetoothLeService().closeGatt();
				}
			
				// Only the presence of the "isTimeOut" key matters; its value is never read.
				if (intent.getExtras()!=null&&intent.getExtras().containsKey("isTimeOut")) {
					if(mPageReferenceMap.get(PROFILE_FOLLOWING)!=null){
						((ProfileBleFollowFragment)(mPageReferenceMap.get(PROFILE_FOLLOWING))).initAllData();
						// A visible follow fragment means follow mode was on screen, so the state
						// falls back to locate and is saved. If the fragment is hidden, the
						// connection was still pending, and the timeout path reports the failure.
						if(!mPageReferenceMap.get(PROFILE_FOLLOWING).isHidden()){
							mCurrentProfile = PROFILE_LOCATE;
							mTempProfile = PROFILE_LOCATE;
							mFollowJid = null;
							isFollowingOthers = false;
							CommonUtil.saveModeData(false, "0", null, 0, 0);
							CommonUtil.setCurrentWatchMode(mCurrentProfile, null, 0, 0);
							switchFragmentByProfile(PROFILE_LOCATE, isFollowingOthers, mFollowJid,0,0);
							return;
						}
					}
					mHandler.sendEmptyMessage(HANDLE_MSG_CHANGEMODE_TIMEOUT);
				} else {
					LogWriter.d(TAG,"((WatcherActivity)getActivity()).getCurrentMode() = "+ mCurrentProfile);
					LogWriter.d(TAG,"((WatcherActivity)getActivity()).getCurrentTempMode() = "+ mTempProfile);
					if (mTempProfile == PROFILE_FOLLOWING && mCurrentProfile==PROFILE_FOLLOWING&&mPageReferenceMap.get(PROFILE_FOLLOWING)!=null) {
						((ProfileBleFollowFragment)(mPageReferenceMap.get(PROFILE_FOLLOWING))).updateUI(-1);
						showFollowAlertDialog(R.string.profile_follow_alert_disconnect, false);
						mHandler.sendEmptyMessageDelayed(HANDLE_MSG_REUQEST_MODE, 5000);
					}
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				LogWriter.d(
						TAG,
						"BluetoothAdapter.ACTION_STATE_CHANGED:"
								+ BluetoothAdapter.getDefaultAdapter()
										.getState());
				LogWriter.d(TAG,"isBTSwitched = " +isBTSwitched);
				// Continues only when the user enabled Bluetooth from the switchBTOn dialog. It
				// binds the BLE service if it is absent, and otherwise sends the open-Bluetooth
				// request at once.
				if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON&&isBTSwitched) {
					if(WatchControlApplication.getInstance().getBluetoothLeService() == null){
						LogWriter.d(TAG,
								"ACTION_STATE_CHANGED  mBluetoothLeService == null");
						Intent gattServiceIntent = new Intent(
			                      getApplicationContext(), BluetoothLeService.class);
						getApplicationContext().bindService(
			                   gattServiceIntent,
			                   WatchControlApplication.getInstance().getServiceConnection(),
			                   Context.BIND_AUTO_CREATE);
					}else{
						LogWriter.d(TAG,
								"ACTION_STATE_CHANGED  mBluetoothLeService != null");
						sendToWatchOpenBT();
					}
					isBTSwitched = false;
				}else if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF||BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_OFF){
					isBTSwitched = false;
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				LogWriter.d("WatcherActivity", "ACTION_DATA_AVAILABLE");
				// rssi
				int rssi = intent.getIntExtra(
						"com.example.bluetooth.le.EXTRA_DATA", 10001);
				LogWriter.d("WatcherActivity", "rssi = " + rssi);
				if(mPageReferenceMap.get(PROFILE_FOLLOWING)!=null)
					((ProfileBleFollowFragment) (mPageReferenceMap.get(PROFILE_FOLLOWING))).updateUI(rssi);

				// At -80 or weaker, the warning alert shows and rings. For example, -85 shows the
				// alert, while -70 closes it and stops the sound.
				if (rssi <= -80) {
					showFollowAlertDialog(
							R.string.profile_follow_alert_warning, false);
				} else {
					closeFollowAlertDialog();
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				// The link is up: follow mode of this phone becomes both the current and the
				// pending mode and is saved in the preferences and in CommonUtil. The pending 45 s
				// timeout is then removed.
				closeProgressDialog();
				isFollowingOthers = false;
				WatchControlApplication.getInstance().setIsChangeFollowMode(false);
				mFollowJid = CommonUtil.getCurrentClientAccount();
				mCurrentProfile = PROFILE_FOLLOWING;
				mTempProfile = PROFILE_FOLLOWING;
				CommonUtil.saveModeData(false, "" + PROFILE_FOLLOWING,
						mFollowJid, 0, 0);
				CommonUtil.setCurrentWatchMode(PROFILE_FOLLOWING, mFollowJid, 0,
						0);
				switchFragmentByProfile(mCurrentProfile, isFollowingOthers,
						mFollowJid, 0, 0);
				mHandler.removeMessages(HANDLE_MSG_CHANGEMODE_TIMEOUT);
			}
		}
	};

	/**
	 * Exposes mHandler so other classes can post the HANDLE_MSG_* codes to this activity.
	 */
	public Handler getActivityHandle() {
		return mHandler;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.attention_news_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Adds all three fragments to content_frame under the tags that onCreate looks up on restore,
	 * and records each in mPageReferenceMap. commitAllowingStateLoss lets the commit run even
	 * after the instance state has been saved.
	 */
	private void initAllFragment() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment fragment = new ProfileLocateFragment();
		Fragment sleepFragment = new ProfileSleepFragment();
		mPageReferenceMap.put(PROFILE_SLEEP, sleepFragment);
		ft.add(R.id.content_frame, sleepFragment,
				"SLEEPFRAGMENT");
		Fragment followFragment = new ProfileBleFollowFragment();
		mPageReferenceMap.put(PROFILE_FOLLOWING, followFragment);
		ft.add(R.id.content_frame, followFragment,
				"BLEFRAGMENT");
		mPageReferenceMap.put(PROFILE_LOCATE, fragment);
		ft.add(R.id.content_frame, fragment,
				"LOCATEFRAGMENT");
		ft.commitAllowingStateLoss();
	}

	/**
	 * Offered only on the platform that isPlatform-checks here, and only when neither address
	 * preference is set yet. After the first failure (mRetryTime 0) it offers a plain retry and
	 * sets mRetryTime to 1. After the second failure it stores the classic-address preference,
	 * resets the count and tries again. Cancel resets the count to 0.
	 */
	private void showUseClassicBTDialog() {
		boolean use_classic_bt_address = CommonUtil.isMediatekPlatform()
				&& !CommonUtil.getMTKAlwaysUseBLEAddress(
						getApplicationContext())
				&& !CommonUtil
						.getMTKUseBTAddress(getApplicationContext());
		if (!use_classic_bt_address ) { 
			
			return;
		}
		if(mRemindCommonDialog==null)
			mRemindCommonDialog=new CommonDialog(mContext); 
		mRemindCommonDialog.setTitle(R.string.bt_connect_failed_remind);
		if (mRetryTime == 0) {
			mRemindCommonDialog
					.setContextText(R.string.bt_connect_failed_retry);
			mRemindCommonDialog.setPositiveButtonText(R.string.bt_connect_failed_retry_button);
		} else {
			mRemindCommonDialog
					.setContextText(R.string.bt_connect_failed_choose_other_way);
			mRemindCommonDialog.setPositiveButtonText(R.string.btn_confirm);
		}
		mRemindCommonDialog.setOnPositiveButtonClick(new View.OnClickListener() {
			public void onClick(View v) {
				mRemindCommonDialog.dismiss();
				if (mRetryTime == 0) {
					mRetryTime = 1;
					switchBTOn();
				} else {
					CommonUtil
							.setMTKUseBTAddress(getApplicationContext());
					mRetryTime = 0;
					switchBTOn();
				}
			}
		});
		mRemindCommonDialog.setOnNegativeButtonClick(new View.OnClickListener() {

			public void onClick(View v) {
				mRetryTime = 0;
				mRemindCommonDialog.dismiss();
			}
		});
		mRemindCommonDialog.show();
	}

	/**
	 * Registers this activity as the click listener of the three tab buttons; onClick dispatches
	 * on the view id.
	 */
	private void initButton() {
		mMapButton = (TextView) findViewById(R.id.locationbutton);
		mMapButton.setOnClickListener(this);
		mFollowButton = (TextView) findViewById(R.id.followbutton);
		mFollowButton.setOnClickListener(this);
		mSleepButton = (TextView) findViewById(R.id.sleepbutton);
		mSleepButton.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * The drawer toggle gets the home tap first. The news button opens AttentionInfoActivity only
	 * when isObserveWatches passes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if(item.getItemId() == R.id.news_button){
			if(isObserveWatches()){
				mContext.startActivity(new Intent().setClass(mContext, AttentionInfoActivity.class));
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs three checks in order: network, login, then watch data. Each failure reports and
	 * returns false. Missing watch data broadcasts ACTION_LOGIN_ERROR with error_type 3 instead of
	 * a toast.
	 */
	private boolean isObserveWatches() {
		if (!NetworkUtil.isNetworkAvailable(mContext)) {
			WatchControlApplication.getInstance().showCommonToast(
					getResources().getString(
							R.string.check_the_network_settings));
			return false;
		}
		if (!DataManager.getInstance(getApplicationContext()).isLogedIn()) // 判断是否已经和服务器链接上
		{
			WatchControlApplication.getInstance().showCommonToast(
					getResources().getString(R.string.login_please_wait));
			return false;
		}
		if (WatchManager.getInstance().getCurrentWatch() == null
				|| WatchManager.getInstance().getAllWatches() == null
				|| WatchManager.getInstance().getAllWatches().size() == 0) {// 手表信息为空
			Intent loginError = new Intent();
			loginError.putExtra("error_type", 3);
			loginError.setAction("com.zenrivo.watchcontrol.ACTION_LOGIN_ERROR");
			mContext.sendBroadcast(loginError);
			return false;
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns null when the key has no fragment, so callers that cast the result must expect null
	 * before the fragments are registered.
	 */
	private Fragment getFragment(int position) {
		return mPageReferenceMap != null ? mPageReferenceMap.get(position)
				: null;
	}

	/**
	 * Removes the fragment in its own transaction; a null fragment is ignored.
	 */
	private void removeFragment(Fragment fragment) {
		if (fragment != null) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			if (ft != null) {
				ft.remove(fragment);
				ft.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * The one place where the shown fragment and the tab styling change. Each call first cancels
	 * the service's countdown timer, which only the sleep case starts again. At the end,
	 * mCurrentProfile and mTempProfile are both set to position, even when position matches no
	 * case.
	 */
	private void switchFragmentByProfile(int position,
			boolean isFollowingOthers, String jid, int currenttime,
			int totaltime) {
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (ConntectService.getInstance() != null)
			ConntectService.getInstance().cancelCountDownTimer();
		LogWriter.d(TAG, "switchFragmentByProfile:" + position + ","
				+ isFollowingOthers + "," + jid + "," + currenttime + ","
				+ totaltime);
		// Each case hides the other two fragments and shows one, so exactly one fragment is
		// visible after the commit.
		switch (position) {
		case PROFILE_LOCATE:
			mMapButton.setBackgroundResource(R.drawable.bg_tab_lanse);
			mFollowButton.setBackground(null);
			mSleepButton.setBackground(null);
			mMapButton.setTextColor(getResources().getColor(R.color.text_white_bg));
			mFollowButton.setTextColor(getResources().getColor(R.color.switch_button_text_color));
			mSleepButton.setTextColor(getResources().getColor(R.color.switch_button_text_color));
			ft.hide(getFragment(PROFILE_FOLLOWING)).hide(
					getFragment(PROFILE_SLEEP)).show(getFragment(position));
			((ProfileLocateFragment) (getFragment(position)))
					.setFragmentShowFollowing(false, jid);
			break;
		case PROFILE_FOLLOWING:
			// Reaching follow mode ends any pending follow change, so the flag is cleared before
			// the view is chosen.
			WatchControlApplication.getInstance().setIsChangeFollowMode(false);
			// When this phone is the follower, the BLE notification is turned on, the follow
			// fragment is shown, and message 0 is sent to its handler.
			if (!isFollowingOthers) {
				if (WatchControlApplication.getInstance().getBluetoothLeService() != null)
					WatchControlApplication.getInstance()
							.getBluetoothLeService()
							.setShowNotification(true);
				mFollowButton.setBackgroundResource(R.drawable.bg_tab_lanse);
				mMapButton.setBackground(null);
				mSleepButton.setBackground(null);
				mFollowButton.setTextColor(getResources().getColor(R.color.text_white_bg));
				mMapButton.setTextColor(getResources().getColor(R.color.switch_button_text_color));
				mSleepButton.setTextColor(getResources().getColor(R.color.switch_button_text_color));
				ft.hide(getFragment(PROFILE_LOCATE))
						.hide(getFragment(PROFILE_SLEEP)).show(
								getFragment(position));
				((ProfileBleFollowFragment) (getFragment(position)))
						.getHandler().sendEmptyMessage(0);
			} else {
				// The watch follows another phone: the follow tab is highlighted, but the locate
				// fragment is shown in its following view for that jid.
				mFollowButton.setBackgroundResource(R.drawable.bg_tab_lanse);
				mMapButton.setBackground(null);
				mSleepButton.setBackground(null);
				mFollowButton.setTextColor(getResources().getColor(R.color.text_white_bg));
				mMapButton.setTextColor(getResources().getColor(R.color.switch_button_text_color));
				mSleepButton.setTextColor(getResources().getColor(R.color.switch_button_text_color));
				ft.hide(getFragment(PROFILE_FOLLOWING))
						.hide(getFragment(PROFILE_SLEEP)).show(
								getFragment(PROFILE_LOCATE));
				((ProfileLocateFragment) (getFragment(PROFILE_LOCATE)))
						.setFragmentShowFollowing(true, jid);
			}
			break;
		case PROFILE_SLEEP:
			mSleepButton.setBackgroundResource(R.drawable.bg_tab_lanse);
			mMapButton.setBackground(null);
			mFollowButton.setBackground(null);
			mSleepButton.setTextColor(getResources().getColor(R.color.text_white_bg));
			mFollowButton.setTextColor(getResources().getColor(R.color.switch_button_text_color));
			mMapButton.setTextColor(getResources().getColor(R.color.switch_button_text_color));
			ft.hide(getFragment(PROFILE_FOLLOWING))
					.hide(getFragment(PROFILE_LOCATE)).show(
							getFragment(position));
			((ProfileSleepFragment) (getFragment(position))).setAllSleepTime(
					currenttime, totaltime);
			// The countdown covers the sleep time left, in milliseconds. Example: totaltime 28800
			// and currenttime 600 give 28,200,000 ms.
			if (ConntectService.getInstance() != null)
				ConntectService.getInstance().setCountDownTimer(
						(totaltime - currenttime) * 1000);
			break;
		default:
			break;
		}
		// The transaction is not committed while finishing, but the profile fields below are still
		// updated.
		if(!isFinishing())ft.commitAllowingStateLoss();
		mCurrentProfile = position;
		Log.d(TAG, "mCurrentProfile = " + mCurrentProfile);
		mTempProfile = position;
		this.invalidateOptionsMenu();
	}

	/**
	 * Reuses one non-cancelable dialog. Every call posts another 45 s timeout, and
	 * removeMessages(HANDLE_MSG_CHANGEMODE_TIMEOUT) clears all of them at once when the mode
	 * change ends.
	 */
	private void showChangeModeProgressDialog(String progressText) {
		if (mProgressDialog == null) {
			mProgressDialog = new MySafeProgressDialog(mContext);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setIndeterminate(true);
		}
		mProgressDialog.setMessage(progressText);
		mProgressDialog.show();
		mHandler.sendEmptyMessageDelayed(HANDLE_MSG_CHANGEMODE_TIMEOUT, 45 * 1000);
	}

	/**
	 * Acts only on a showing dialog. The field is set to null afterwards, so the next show builds
	 * a fresh dialog.
	 */
	private void closeProgressDialog() {
		if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Handles the three tab buttons. Locate and sleep refuse while the watch follows another
	 * phone. All three require the network, a watch account and an online watch: state 0 shows the
	 * network-error toast and state 2 the unavailable toast.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.locationbutton:
			if (mCurrentProfile != PROFILE_LOCATE) {
				if (mCurrentProfile == PROFILE_FOLLOWING && isFollowingOthers) {
					WatchControlApplication
							.getInstance()
							.showCommonToast(R.string.watchcontrol_following_self);
					break;
				}
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					WatchControlApplication.getInstance().showCommonToast(
							getResources().getString(
									R.string.check_the_network_settings));
					break;
				}
				if (CommonUtil.isCurrentWatchAccountEmpty()) {
					WatchControlApplication.getInstance().showCommonToast(
							getResources().getString(
									R.string.login_error_no_watch));
					break;
				}
				if (CommonUtil.getCurrentWatchOnline() == 0) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.current_watch_network_error);

					break;
				} else if (CommonUtil.getCurrentWatchOnline() == 2) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.current_watch_unavailable);
					break;
				}
				Log.d(TAG, "2.mRetryTime = 0");
				mRetryTime = 0;
				// When the command is sent, the pending mode becomes locate. Leaving self-follow
				// also resets the BLE connected time and hides its notification, and then the
				// progress dialog starts the 45 s timeout.
				if (sendChangeModelCommand(PROFILE_LOCATE, 0)) {
					Log.d(TAG, "mTempProfile = PROFILE_LOCATE");
					mTempProfile = PROFILE_LOCATE;
					if (mCurrentProfile == PROFILE_FOLLOWING
							&& !isFollowingOthers
							&& WatchControlApplication.getInstance()
									.getBluetoothLeService() != null) {
						WatchControlApplication.getInstance()
								.getBluetoothLeService().setConnectedTimeZero();
						WatchControlApplication.getInstance()
								.getBluetoothLeService()
								.setShowNotification(false);
					}
					showChangeModeProgressDialog(mContext
							.getString(R.string.watchcontrol_change_to_locate_mode));
				} else
					WatchControlApplication.getInstance().showCommonToast(
							R.string.check_the_network_settings);
			}

			break;
		case R.id.followbutton:
			if (mCurrentProfile != PROFILE_FOLLOWING) {
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					WatchControlApplication.getInstance().showCommonToast(
							getResources().getString(
									R.string.check_the_network_settings));
					break;
				}
				if (CommonUtil.isCurrentWatchAccountEmpty()) {
					WatchControlApplication.getInstance().showCommonToast(
							getResources().getString(
									R.string.login_error_no_watch));
					break;
				}
				if (CommonUtil.getCurrentWatchOnline() == 0) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.current_watch_network_error);

					break;
				} else if (CommonUtil.getCurrentWatchOnline() == 2) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.current_watch_unavailable);
					break;
				}
				// Only one watch may be in follow mode. The name returned by
				// getOtherWatchFollowMode is shown in the refusal toast.
				String otherbaby = CommonUtil.getOtherWatchFollowMode();
				if (otherbaby != null && !otherbaby.isEmpty()) {
					WatchControlApplication
							.getInstance()
							.showCommonToast(
									otherbaby
											+ getString(R.string.other_baby_is_in_follow_mode));
					break;
				}
				switchBTOn();
			}
			break;
		case R.id.sleepbutton:
			if (mCurrentProfile != PROFILE_SLEEP) {
				if (mCurrentProfile == PROFILE_FOLLOWING && isFollowingOthers) {
					WatchControlApplication
							.getInstance()
							.showCommonToast(R.string.watchcontrol_following_self);
					break;
				}
				if (!NetworkUtil.isNetworkAvailable(mContext)) {
					WatchControlApplication.getInstance().showCommonToast(
							getResources().getString(
									R.string.check_the_network_settings));
					break;
				}
				if (CommonUtil.isCurrentWatchAccountEmpty()) {
					WatchControlApplication.getInstance().showCommonToast(
							getResources().getString(
									R.string.login_error_no_watch));
					break;
				}
				if (CommonUtil.getCurrentWatchOnline() == 0) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.current_watch_network_error);

					break;
				} else if (CommonUtil.getCurrentWatchOnline() == 2) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.current_watch_unavailable);
					break;
				}
				// Sleep first resets the BLE connected time and closes the positioning progress.
				// It then shows a confirm dialog, which leads to the time picker.
				if (WatchControlApplication.getInstance().getBluetoothLeService() != null)
					WatchControlApplication.getInstance()
							.getBluetoothLeService().setConnectedTimeZero();
				mHandler.sendEmptyMessage(HANDLE_MSG_CLOSE_POSITIONING_PROGRESS);
				if(!isFinishing()) createChangeSleepDialog().show();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Needs an SDK above 18 and the BLE system feature. If the adapter is off, a dialog asks to
	 * enable it; accepting sets isBTSwitched, and the STATE_ON broadcast resumes the request. If
	 * the adapter is on, the BLE service is bound when absent, or the request is sent at once.
	 */
	private void switchBTOn() {
		if (Build.VERSION.SDK_INT > 18
				&& getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_BLUETOOTH_LE)) {
			mHandler.sendEmptyMessage(HANDLE_MSG_CLOSE_POSITIONING_PROGRESS);
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				final CommonDialog dialog = new CommonDialog(mContext);
				dialog.setTitle(R.string.str_bluetooth_device_open);
				dialog.setContextText(R.string.str_bluetooth_device_if_open);
				dialog.setOnPositiveButtonClick(new View.OnClickListener() {

					public void onClick(View v) {
						if(!isFinishing())dialog.dismiss();
						BluetoothAdapter.getDefaultAdapter().enable();
						isBTSwitched = true;
					
						showChangeModeProgressDialog(mContext
								.getString(R.string.watchcontrol_changeing_to_follow_mode));
					}
				});
				if(!isFinishing())dialog.show();
			} else {
				if (WatchControlApplication.getInstance()
						.getBluetoothLeService() == null) {
					Intent gattServiceIntent = new Intent(
							getApplicationContext(), BluetoothLeService.class);
					getApplicationContext().bindService(
							gattServiceIntent,
							WatchControlApplication.getInstance()
									.getServiceConnection(),
							Context.BIND_AUTO_CREATE);
				} else
					sendToWatchOpenBT();
			}
		} else {
			WatchControlApplication.getInstance().showCommonToast(
					R.string.ble_not_supported);
		}
	}

	/**
	 * Asks the watch for its Bluetooth address, passing this phone's adapter address and an
	 * address type. The type is "3" on API 21 and above; "1" on that platform when the
	 * classic-address preference is set and the always-BLE preference is not; "0" otherwise.
	 * Nothing happens when the BLE service is absent.
	 */
	private void sendToWatchOpenBT() {
		if (WatchControlApplication.getInstance().getBluetoothLeService() != null) {
			String addresstype = "0";
			if (Build.VERSION.SDK_INT >= 21) {
				addresstype = "3";
			} else if (CommonUtil.isMediatekPlatform()
					&& !CommonUtil.getMTKAlwaysUseBLEAddress(
							getApplicationContext())) {
				if (CommonUtil
						.getMTKUseBTAddress(getApplicationContext())) {
					addresstype = "1";
				}
			}

			// A true result marks follow as pending and shows the progress dialog. The outcome
			// arrives later through onGetBTAddressResponse, ACTION_GATT_CONNECTED or the 45 s
			// timeout.
			ensureModelManager();
			if (mModelManager != null && mModelManager.requestWatchBTAddress(
					addresstype, BluetoothAdapter.getDefaultAdapter()
							.getAddress(), "1",
					2)) {
				showChangeModeProgressDialog(mContext
						.getString(R.string.watchcontrol_changeing_to_follow_mode));
				Log.d(TAG, "1.mTempProfile = PROFILE_FOLLOWING");
				mTempProfile = PROFILE_FOLLOWING;
				WatchControlApplication.getInstance().setIsChangeFollowMode(true);
			} else {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.check_the_network_settings);
			}
		}
	}

	/**
	 * Confirm checks the mode again because it may change while the dialog is open. The time
	 * picker opens only if the watch is neither already sleeping nor following another phone.
	 */
	private Dialog createChangeSleepDialog() {
		final CommonDialog dialog = new CommonDialog(mContext);
		dialog.setTitle(R.string.model_change_title);
		dialog.setContextText(R.string.model_change_to_sleep_attention);
		dialog.setOnPositiveButtonClick(new View.OnClickListener() {

			public void onClick(View v) {
				if (mCurrentProfile == PROFILE_SLEEP) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.watchcontrol_is_in_sleep_mode);
					if(!isFinishing())dialog.dismiss();
				} else if (mCurrentProfile == PROFILE_FOLLOWING && isFollowingOthers) {
					WatchControlApplication
							.getInstance()
							.showCommonToast(R.string.watchcontrol_following_self);
					if(!isFinishing())dialog.dismiss();
				} else {
					if(!isFinishing())createSleepTimeDialog().show();
					if(!isFinishing())dialog.dismiss();
				}

			}

		});
		return dialog;
	}

	/**
	 * The picker starts at 8:00. Confirm repeats the mode checks, then converts the chosen time to
	 * seconds and sends the sleep command.
	 */
	private CustomTimePickerDialog createSleepTimeDialog() {
		final CustomTimePickerDialog dialog = new CustomTimePickerDialog(this);
		dialog.setTitle(R.string.model_sleep_time_title);
		dialog.setCurrentTime(8, 0);
		dialog.setOnPositiveButtonClick(new View.OnClickListener() {

			public void onClick(View v) {
				if (mCurrentProfile == PROFILE_SLEEP) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.watchcontrol_is_in_sleep_mode);
					if(!isFinishing())dialog.dismiss();
				} else if (mCurrentProfile == PROFILE_FOLLOWING && isFollowingOthers) {
					WatchControlApplication
							.getInstance()
							.showCommonToast(R.string.watchcontrol_following_self);
					if(!isFinishing())dialog.dismiss();
				} else {
					dialog.clearFocus();

					// sleep duration in seconds
					int totaltime = dialog.getContentHourText() * 3600
							+ dialog.getContentMinuteText() * 60;

					Log.d(TAG, "3.mRetryTime = 0");
					mRetryTime = 0;

					// A zero duration shows a warning and keeps the dialog open so a time can be
					// chosen; for example, 8:00 gives 28800 seconds and proceeds.
					if (totaltime == 0) {
						WatchControlApplication.getInstance().showCommonToast(
								R.string.model_change_to_sleep_warning);

					} else {
						if (sendChangeModelCommand(PROFILE_SLEEP, totaltime)) {
							if (WatchControlApplication.getInstance()
									.getBluetoothLeService() != null) {
								WatchControlApplication.getInstance()
										.getBluetoothLeService()
										.setShowNotification(false);

							}
							mTempProfile = PROFILE_SLEEP;
							showChangeModeProgressDialog(getString(R.string.watchcontrol_change_to_sleep_mode));
						} else {
							WatchControlApplication
									.getInstance()
									.showCommonToast(
											R.string.check_the_network_settings);
						}
						if(!isFinishing())dialog.dismiss();
					}
				}

			}

		});
		return dialog;
	}

	/**
	 * The ModelManager is fetched only once. While the service or the lookup returns null, each
	 * call retries, and the listener is attached as soon as a manager is found.
	 */
	private void ensureModelManager() {
		ConntectService connectService = ConntectService.getInstance();
		if (mModelManager == null && connectService != null) {
			mModelManager = (ModelManager) connectService.getSerivce(
					"1",
					"modelservice");
			if (mModelManager != null)
				mModelManager.setModelChangeListener(new MyModelChangeListener());
		}
	}

	/**
	 * Returns false when there is no model manager or when changeWatchModel reports failure.
	 * Callers show the network-settings toast on false.
	 */
	private boolean sendChangeModelCommand(int profileType, int time) {
		boolean success = false;
		ensureModelManager();
		if (mModelManager != null)
			success = mModelManager.changeWatchModel(profileType, time, "1",
					2);

		return success;
	}

	/**
	 * The back key is consumed here and handed to exitApplication's double-press logic.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApplication();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Example: a press at 0 s shows the toast; a second press at 1.5 s finishes the activity and
	 * exits the application. A press at 3 s comes after HANDLE_MSG_IS_EXIT has fired, so it counts
	 * as a first press again.
	 */
	private void exitApplication() {
		if (isExit == false) {
			isExit = true;
			WatchControlApplication.getInstance().showCommonToast(
					R.string.press_back_exit_program);
			mHandler.sendEmptyMessageDelayed(HANDLE_MSG_IS_EXIT, 2000);
		} else {
			isExit = false;
			finish();
			WatchControlApplication.getInstance().exitApplication();
		}
	}

	/**
	 * Receives ModelManager answers. Field and view changes are posted with runOnUiThread, while
	 * handler messages are removed directly.
	 */
	private class MyModelChangeListener implements DataControlListener.ModelChangeListener {

		public void onChangeModeResponse(boolean result, int newMode,
				final String followerjid, long starttime,long endtime) {
			final int nexttype = newMode;
			final String nextjid = followerjid;
			final long starttimesec = starttime;
			final long endtimesec = endtime;
			

			// The follow flag and its timeout are kept only while a follow change is in progress,
			// the answer is for another mode, and the follow progress text is still showing. In
			// every other case both are cleared.
			if (!WatchControlApplication.getInstance().getIsChangeFollowMode()
					||newMode==PROFILE_FOLLOWING
					||mProgressDialog==null||mProgressDialog.getMessage()==null
					||!mProgressDialog.getMessage().toString().equalsIgnoreCase(getString(R.string.watchcontrol_changeing_to_follow_mode))) {
				WatchControlApplication.getInstance().setIsChangeFollowMode(false);
				mHandler.removeMessages(HANDLE_MSG_CHANGEMODE_TIMEOUT);
			}
			mHandler.removeMessages(HANDLE_MSG_REUQEST_MODE);
			mHandler.removeMessages(HANDLE_MSG_REQUEST_MODE_TIMEOUT);
			if (result) {
				runOnUiThread(new Runnable() {

					public void run() {
						// Leaving follow mode closes the Gatt link, but only when both the BLE
						// service and its connection exist.
						if (mCurrentProfile == PROFILE_FOLLOWING
								&& nexttype != PROFILE_FOLLOWING) {
							if (WatchControlApplication.getInstance()
									.getBluetoothLeService() != null
									&& WatchControlApplication.getInstance()
											.getServiceConnection() != null) {
								Log.d("BluetoothLeService", "2.close gatt");
								WatchControlApplication.getInstance()
										.getBluetoothLeService().closeGatt();
							}

						}
						// If the answer matches the mode on screen, locate needs no change, and
						// follow changes only when the follower side differs. Sleep is always
						// applied again, which refreshes its times.
						if (nexttype == mCurrentProfile) {
							if (nexttype == PROFILE_FOLLOWING) {
								boolean isfollowingother = !mFollowJid
										.equalsIgnoreCase(nextjid) ? true
										: false;
								if (isfollowingother == isFollowingOthers)
									return;
							} else if (nexttype == PROFILE_LOCATE)
								return;
						}
						// The progress dialog stays up while a follow change is pending, so it can
						// still be closed by ACTION_GATT_CONNECTED or the timeout.
						if (!WatchControlApplication.getInstance()
								.getIsChangeFollowMode())
							closeProgressDialog();
						if (nexttype == PROFILE_FOLLOWING) {
							isFollowingOthers = !CommonUtil
									.getCurrentClientAccount().equalsIgnoreCase(
											nextjid) ? true : false;
						}
						mFollowJid = nextjid;
						int sleeptime = 0;
						int totaltime = 0;
						if (starttimesec != 0 && endtimesec != 0) {
							sleeptime = (int) ((System.currentTimeMillis() - starttimesec) / 1000l);
							totaltime = (int) ((endtimesec - starttimesec) / 1000l);
						}
						CommonUtil.setCurrentWatchMode(nexttype, nextjid,
								totaltime, sleeptime);
						switchFragmentByProfile(nexttype, isFollowingOthers,
								nextjid, sleeptime, totaltime);
						
						
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					public void run() {
						closeProgressDialog();
						WatchControlApplication.getInstance().showCommonToast(
								R.string.watchprofile_mode_change_fail);
					}
				});
			}
		}

		/**
		 * Answer to CommonUtil.requestCurrentWatchMode. Unlike onChangeModeResponse, it always
		 * applies the reported mode and recomputes isFollowingOthers.
		 */
		public void onGetModeResponse(int type, final String jid, int currenttime,
				int totaltime) {
			final int nextProfile = type;
			final String jidnext = jid;
			final int sleeptimesec = currenttime;
			final int totaltimesec = totaltime;
			mHandler.removeMessages(HANDLE_MSG_REQUEST_MODE_TIMEOUT);
			runOnUiThread(new Runnable() {

				public void run() {
					if (nextProfile == PROFILE_FOLLOWING
							&& !CommonUtil.getCurrentClientAccount()
									.equalsIgnoreCase(jidnext)) {
						isFollowingOthers = true;
					} else {
						isFollowingOthers = false;
					}
					mFollowJid = jidnext;

					CommonUtil.setCurrentWatchMode(nextProfile, jidnext,
							totaltimesec, sleeptimesec);
					switchFragmentByProfile(nextProfile, isFollowingOthers, jidnext, sleeptimesec, totaltimesec);

				}

			});
		}

		/**
		 * Acts only during a follow change. If the watch names another phone as its follower, the
		 * attempt stops with a toast that uses that member's nickname. A failed result posts
		 * HANDLE_MSG_OPEN_WATCH_BT_FAILED. On success nothing happens here; ACTION_GATT_CONNECTED
		 * or the timeout finishes the change.
		 */
		public void onGetBTAddressResponse(String address, boolean result,final String followjid) {
			if (WatchControlApplication.getInstance().getIsChangeFollowMode()) {
				if (!followjid.equals(CommonUtil.getCurrentClientAccount())) {
					closeProgressDialog();
					mHandler.removeMessages(HANDLE_MSG_CHANGEMODE_TIMEOUT);
					String followmember = CommonUtil
							.getSetterNickName(mContext,
									followjid);
					WatchControlApplication
							.getInstance()
							.showCommonToast(
									followmember
											+ getString(R.string.watchcontrol_following_other));
					return;
				}
				if (!result)
					mHandler.sendEmptyMessage(HANDLE_MSG_OPEN_WATCH_BT_FAILED);
			}
		}

	}

	/**
	 * Runs off the main thread. When compareUserInfo returns true, the device info is written to
	 * the local file and sent through DataManager. getUserInfo is called anew for each step.
	 */
	private void sendUserInfo(){
		Thread sendThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				if(CommonUtil.compareUserInfo(mContext, getUserInfo(mContext))){
					CommonUtil.setUserInfoToFile(mContext, getUserInfo(mContext));
					DataManager.getInstance(getApplicationContext()).setUserInfo(getUserInfo(mContext));
				}
			}
		});
		sendThread.start();
	}
	
	/**
	 * Returns four entries in fixed order: device model, OS release, app version and operator. The
	 * app version stays "" when the lookup fails or is empty.
	 */
	public List<String> getUserInfo(Context mContext) {		 
		List<String> userInfos = new ArrayList<String>();
		
		String modle = android.os.Build.MODEL;
		String os_version = android.os.Build.VERSION.RELEASE;
		String app_version = "";
		try {
			PackageInfo mPackageInfo = mContext.getPackageManager().getPackageInfo("com.zenrivo.watchcontrol", 0);
			app_version = mPackageInfo.versionName;
			if (TextUtils.isEmpty(app_version)) {
				app_version = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TelephonyManager iPhoneManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = iPhoneManager.getSubscriberId();
		String operator;
		// The operator is the first five characters of the IMSI, which cover the country and
		// network codes. An IMSI that is null, empty or shorter than 5 gives "No Service".
		if(IMSI==null||IMSI.equals("")||IMSI.length()<5) {
			operator = "No Service";
		} else {
			operator = IMSI.substring(0,5);
		}
		
		userInfos.add(modle);
		userInfos.add(os_version);
		userInfos.add(app_version);
		userInfos.add(operator);
		
		return userInfos;
	}
	/**
	 * Can be called repeatedly: each part runs only if its field is set, and the field is set to
	 * null afterwards. Audio focus is abandoned before the player is released.
	 */
	private void stopRingAndVib() {
		Log.d("WatcherActivity", "stopRingAndVib");
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.abandonAudioFocus(mAudioListener);
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
	}
	
	/**
	 * Stops any running alarm first, so at most one player and one vibration exist. It sets the
	 * alarm volume to RING_TONE_VOLUMN, loops the asset sound on STREAM_ALARM, and starts the
	 * vibration pattern.
	 */
	private void applyRingAndVib() {
		stopRingAndVib();

		boolean ringToneEnabler = true;
		boolean vibEnabler = true;

		if (ringToneEnabler) {
			mMediaPlayer = new MediaPlayer();
			try {
				mMediaPlayer.setDataSource(
						mRingtoneDescriptor.getFileDescriptor(),
						mRingtoneDescriptor.getStartOffset(),
						mRingtoneDescriptor.getLength());
				mMediaPlayer.setLooping(true);
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,RING_TONE_VOLUMN, 0);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer
						.setOnErrorListener(new MediaPlayer.OnErrorListener() {

							public boolean onError(MediaPlayer mp, int what,int extra) {
								stopRingAndVib();
								return false;
							}
						});
				mMediaPlayer.prepare();

				// Transient focus is requested before start. The focus listener stops the alarm
				// when focus changes, and a playback error does the same.
				mAudioManager.requestAudioFocus(mAudioListener,
						AudioManager.STREAM_ALARM,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				Log.e(TAG, "Media Player IllegalStateException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(TAG, "Media Player IOException");
				e.printStackTrace();
			}
		}

		if (vibEnabler) {
			mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			mVibrator.vibrate(VIBRATE_PATTERN, 0);
		}
	}
	
	/**
	 * Reuses one dialog. It has a single button unless isConnected is true, and both buttons close
	 * it. The alarm sound and vibration start only when the application is in the foreground.
	 */
	private void showFollowAlertDialog(int text, boolean isConnected) {
		LogWriter.d(TAG, "showFollowAlertDialog");
		if (mFollowDialog == null) {
			mFollowDialog = new CommonDialog(this);
		}
		mFollowDialog.setContextText(text);
		mFollowDialog.setTitle(R.string.profile_follow_alert);
		mFollowDialog.setDialogOneButton(!isConnected);
		mFollowDialog.setOnPositiveButtonClick(new View.OnClickListener() {

			public void onClick(View v) {
				closeFollowAlertDialog();				
			}

		});
		if (isConnected) {
			mFollowDialog.setOnNegativeButtonClick(new View.OnClickListener() {

				public void onClick(View v) {
					closeFollowAlertDialog();
				}

			});
		}
		if(!isFinishing()){
			mFollowDialog.show();
			if(CommonUtil.isApplicationForeground(mContext))
				applyRingAndVib();
		}
	}
	
	/**
	 * Dismisses only a showing dialog on a live activity. It always stops the sound and vibration,
	 * even when no dialog exists.
	 */
	private void closeFollowAlertDialog() {
		if (mFollowDialog != null) {
			if (mFollowDialog.isShowing()&&!isFinishing())
				mFollowDialog.dismiss();
			mFollowDialog = null;
		}
		stopRingAndVib();
	}
	
	/**
	 * Reports the rebind result. actionFail maps two server error texts to specific toasts, and
	 * any other text or null to a generic one. actionSuccess marks the rebind as done and stores
	 * the new number in the preferences, the database, ClientAccountManager and the "loginaccount"
	 * entry.
	 */
	class MyActionCallBack implements DataManager.ActionCallBack{

		public void actionFail(String errstr) {
			if (errstr != null
					&& errstr
							.equalsIgnoreCase("phone is registered!")) {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.register_account_conflict);
			} else if (errstr != null
					&& errstr
							.equalsIgnoreCase("this number is not phone number")) {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.rebind_phonenumber_error);
			} else {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.rebind_phonenumber_fail);
			}
		}

		@Override
		public void actionSuccess(Object obj) {
			WatchControlApplication.getInstance().showCommonToast(
					R.string.rebind_phonenumber_success);
			CommonUtil.setShowRebindPhoneNumberBefore(mContext, true);
			CommonUtil.setRebindPhoneNumber(mContext, mRebindPhoneNumber);
			DataBaseManager.getInstance().changeRebindPhoneNumber(mContext,
					ClientAccountManager.getInstance().getLoginPhonenumber(),
					mRebindPhoneNumber);
			ClientAccountManager.getInstance().setLoginPhonenumber(
					mRebindPhoneNumber);
			SharedPreferences pref = getSharedPreferences(
					"com.zenrivo.watchcontrol.preference",
					Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("loginaccount", mRebindPhoneNumber);
			editor.commit();
			if(WatchManager.getInstance().getCurrentWatch()!=null){
				List<FamilyMemberItem> listitem = WatchManager.getInstance()
						.getCurrentWatch().getAllFamilyMember();
				// Updates the phone of every family member and emergency contact whose jid matches
				// this user's login account on the current watch, so the screen shows the new
				// number without a reload.
				for (int i = 0; i < listitem.size(); i++) {
					if (listitem
							.get(i)
							.getMemberId()
							.equals(DataManager.getInstance(
									getApplicationContext()).getJid(
									ClientAccountManager.getInstance()
											.getLoginAccount()))) {
						listitem.get(i).setMemberPhone(mRebindPhoneNumber);
					}
				}
				List<EmergencyContactItem> contactlist = WatchManager
						.getInstance().getCurrentWatch()
						.getEmergencyContacts();
	
				for (int i = 0; i < contactlist.size(); i++) {
					if (contactlist
							.get(i)
							.getContactJid()
							.equalsIgnoreCase(
									DataManager.getInstance(
											getApplicationContext())
											.getJid(ClientAccountManager
													.getInstance()
													.getLoginAccount()))) {
						contactlist.get(i).setContactPhone(mRebindPhoneNumber);
					}
				}
			}
		}
		
	}
}
