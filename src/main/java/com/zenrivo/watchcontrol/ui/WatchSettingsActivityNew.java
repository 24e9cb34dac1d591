/*
 * Shows and edits the current watch's settings: finding the watch, account and recharge,
 * screen-always-on, auto-answer, auto-follow, auto sleep, quiet time, location frequency and the
 * watch version and update. onCreate fetches the control and update managers from ConntectService,
 * and initLayout wires the views. A toggled switch disables its controls and queues a delayed
 * restore message on the main Handler. A MyControlListener registered in onResume, or the write
 * thread's failure path, then posts a message that cancels the restore and applies a state.
 * onResume and onPause pair the listener and broadcast-receiver registration, and the receiver
 * refreshes the version text and the new-version badge.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.ControlManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.WatchUpdateManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CustomChoiceDialog;
import com.zenrivo.watchcontrol.ui.view.CustomSwitch;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

/**
 * Handles clicks for every clickable row in one onClick, which picks the branch by comparing view
 * identity.
 */
public class WatchSettingsActivityNew extends CommonActivity implements
		View.OnClickListener {
	/**
	 * Handler message codes: MSG_ENABLE_* messages are delayed restores that put a switch back to
	 * its earlier state, and *_SET messages apply the state the watch reported.
	 */
	private static final int MSG_ENABLE_SCREEN_ON = 0;
	private static final int MSG_ENABLE_AUTO_FOLLOW = 1;
	private static final int MSG_SCREEN_ON_SET = 3;
	private static final int MSG_ENABLE_AUTO_FOLLOW_SET = 4;
	private static final int MSG_WRITE_LOCATION_FREQUENCE = 5;
	private static final int MSG_WATCH_VERSION_RESPONSE = 6;
	private static final int MSG_ENABLE_AUTO_ANSWER = 7;
	private static final int MSG_AUTO_ANSWER_SET = 8;

	private Context mContext;
	private TextView mVersionTextView;
	private ImageView mWatchVersionNew;
	private RelativeLayout mLocationFre;
	private TextView mLocationFrequencyTextView;

	private RelativeLayout mScreenAlwaysOnLayout;
	private CustomSwitch mScreenAlwaysOnSwitch;
	private TextView mScreenAlwaysOnTextView;

	private RelativeLayout mFollowLayout;
	private TextView mFollowTextView;
	private CustomSwitch mFollowSwitch;
	/**
	 * The flags work in pairs (follow and auto-answer). A switch listener acts only when both
	 * flags of its pair are true. The handler clears one of them around its own setChecked call,
	 * so that programmatic change does not start another request.
	 */
	private boolean mFollowFlag1;
	private boolean mAutoAnswerFlag1;
	private boolean mFollowFlag2;
	private boolean mAutoAnswerFlag2;
	private LinearLayout mAutoAnswerLayout;
	private TextView mAutoAnswerTextView;
	private CustomSwitch mAutoAnswerCall;

	private ControlManager mControlManager;
	private WatchUpdateManager mWatchUpdateManager;
	private RelativeLayout mWacthVersion1;
	private RelativeLayout mWatchTest1;
	private TextView mWatchAccountInfo;
	private RelativeLayout mRechargeWatch;
	private RelativeLayout mSleepAuto;
	private RelativeLayout mFindWatch;
	private MySafeProgressDialog mProgressDialog;
	private CustomChoiceDialog mChoiceDialog;
	private RelativeLayout mQuietTime;
	/**
	 * Zero-based index into the location-frequency string array.
	 */
	private int mSelectFrequenceItem = 0;

	/**
	 * Time in milliseconds of the last version click accepted by judgeWatchVersionClickInterval.
	 */
	private long clickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watch_settings_layout);
		// Without a service instance both managers stay null, and every later use of them is
		// null-checked.
		if (ConntectService.getInstance() != null) {
			// Cleared here and set to true only by a click on the version row.
			WatchControlApplication.getInstance().setIsClickWatchUpdate(false);
			mControlManager = (ControlManager) ConntectService.getInstance()
					.getSerivce("3", "controlservice");
			mWatchUpdateManager = (WatchUpdateManager) ConntectService
					.getInstance().getSerivce("8", "watchupdateservice");
		}
		// All four flags start true so the first user toggle is acted on.
		mFollowFlag1 = true;
		mAutoAnswerFlag1 = true;
		mFollowFlag2 = true;
		mAutoAnswerFlag2 = true;
		mContext = this;
		initLayout();
	}

	private void initLayout() {

		mFindWatch = (RelativeLayout) findViewById(R.id.find_watch);
		mFindWatch.setOnClickListener(this);
		mWatchAccountInfo = (TextView) findViewById(R.id.watch_account_info);

		mRechargeWatch = (RelativeLayout) findViewById(R.id.pay_watch);
		mRechargeWatch.setOnClickListener(this);
		// The recharge row and account info become visible only for a current watch account whose
		// number has 11 characters and starts with "170". Otherwise they keep the layout's default
		// visibility.
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			String watchNumber = CommonUtil.getCurrentPhoneNumber(mContext);
			if (watchNumber != null && !watchNumber.isEmpty()
					&& watchNumber.length() == 11
					&& watchNumber.startsWith("170")) {
				mRechargeWatch.setVisibility(View.VISIBLE);
				mWatchAccountInfo.setVisibility(View.VISIBLE);
			}
		}

		mScreenAlwaysOnLayout = (RelativeLayout) findViewById(R.id.screenAlwaysOn);
		mScreenAlwaysOnTextView = (TextView) findViewById(R.id.tv_screenAlwaysOn);
		mScreenAlwaysOnSwitch = (CustomSwitch) findViewById(R.id.switch_screenAlwaysOn);
		// Initialised from the stored value. The listener body is empty, so this switch's state
		// changes otherwise only through the MSG_ENABLE_SCREEN_ON and MSG_SCREEN_ON_SET handler
		// cases.
		mScreenAlwaysOnSwitch.setChecked(CommonUtil.getScreenAlwaysOn(this));
		mScreenAlwaysOnSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
					}
				});

		mAutoAnswerTextView = (TextView) findViewById(R.id.tv_autoAnswer);
		mAutoAnswerLayout = (LinearLayout) findViewById(R.id.auto_answer);
		mAutoAnswerCall = (CustomSwitch) findViewById(R.id.switch_autoAnswer);
		mAutoAnswerCall.setChecked(CommonUtil.getAutoAnswerCall(mContext));
		mAutoAnswerCall
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							final boolean isChecked) {
						// With no network, the switch is put back to its previous value and a
						// toast is shown, and no request is made.
						if (!NetworkUtil.isNetworkAvailable(mContext)) {
							mAutoAnswerCall.setChecked(!isChecked);
							WatchControlApplication
									.getInstance()
									.showCommonToast(
											getResources()
													.getString(
															R.string.check_the_network_settings));
						} else {
							// Both flags are true only for a user change. The row, switch and
							// label stay disabled until a MSG_AUTO_ANSWER_SET, an immediate
							// failure message or the timeout re-enables them. For example, turning
							// the switch on queues a message holding false, which turns it off
							// again after 10000 ms unless cancelled.
							if (mAutoAnswerFlag1 && mAutoAnswerFlag2) {
								mAutoAnswerLayout.setEnabled(false);
								mAutoAnswerCall.setEnabled(false);
								mAutoAnswerTextView.setEnabled(false);
								handler.removeMessages(MSG_ENABLE_AUTO_ANSWER);
								// Restores the previous state if no answer arrives in time
								final Message msg = new Message();
								msg.what = MSG_ENABLE_AUTO_ANSWER;
								msg.getData().putBoolean("mTempAlwaysOnChecked",
										!isChecked);
								handler.sendMessageDelayed(msg, 10000);
								// setWatchSetting runs on a worker thread. Only its fourth
								// argument is set, carrying "true" or "false" for auto-answer.
								new Thread(new Runnable() {
									@Override
									public void run() {
										DataManager mDataManager = DataManager
												.getInstance(WatchControlApplication
														.getInstance()
														.getApplicationContext());
										// The timeout Message is either left queued for the 10 s
										// timeout or, on a failed write, removed from the queue and
										// replaced by a new restore Message sent at once, so the
										// switch falls back to its previous state immediately.
										if (!mDataManager.setWatchSetting(
												CommonUtil
														.getCurrentWatchAccount(),
												null, null,
												Boolean.toString(isChecked),
												null)) {
											handler.removeMessages(MSG_ENABLE_AUTO_ANSWER);
											// obtainMessage binds the message to handler, so
											// sending it from this worker thread still runs
											// handleMessage on the main thread.
											Message failMsg = handler
													.obtainMessage(MSG_ENABLE_AUTO_ANSWER);
											failMsg.getData().putBoolean(
													"mTempAlwaysOnChecked", !isChecked);
											handler.sendMessage(failMsg);
										}
									}
								}).start();

							}
						}

					}
				});

		mFollowLayout = (RelativeLayout) findViewById(R.id.follow_switched_auto);
		mFollowTextView = (TextView) findViewById(R.id.tv_follow_switched_auto);
		mFollowSwitch = (CustomSwitch) findViewById(R.id.switch_follow_switched_auto);
		mFollowSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							final boolean isChecked) {
						// No network check or write happens here. The delayed
						// MSG_ENABLE_AUTO_FOLLOW message restores !isChecked and re-enables the
						// three follow controls after 10000 ms, and removeMessages keeps only the
						// latest such restore queued.
						if (mFollowFlag1 && mFollowFlag2) {
							mFollowLayout.setEnabled(false);
							mFollowTextView.setEnabled(false);
							mFollowSwitch.setEnabled(false);
							handler.removeMessages(MSG_ENABLE_AUTO_FOLLOW);
							final Message msg = new Message();
							msg.what = MSG_ENABLE_AUTO_FOLLOW;
							msg.getData().putBoolean("mTempFollowChecked",
									!isChecked);
							handler.sendMessageDelayed(msg, 10000);
						}
					}
				});

		mSleepAuto = (RelativeLayout) findViewById(R.id.sleepOpenAuto);
		mSleepAuto.setOnClickListener(this);

		mWatchTest1 = (RelativeLayout) findViewById(R.id.watch_test);
		mWatchTest1.setOnClickListener(this);
		mWacthVersion1 = (RelativeLayout) findViewById(R.id.about_watch);
		mWacthVersion1.setOnClickListener(this);

		/** 静音时间段 **/
		mQuietTime = (RelativeLayout) findViewById(R.id.quiet_time);
		mQuietTime.setOnClickListener(this);

		// The quiet-time row is hidden unless isShowMuteTime accepts the stored watch version.
		if (!isShowMuteTime()) {
			mQuietTime.setVisibility(View.GONE);
		}
		// The stored value must be a valid index into the frequency array below, or the lookup
		// throws ArrayIndexOutOfBoundsException.
		mSelectFrequenceItem = CommonUtil.getLocationFrequency(this);

		mLocationFre = (RelativeLayout) findViewById(R.id.location_frequency);
		mLocationFre.setOnClickListener(this);
		final String[] singleFrequencyChoice = getResources().getStringArray(
				R.array.entryvalues_power_saving_settings_location_frequency);
		mLocationFrequencyTextView = (TextView) findViewById(R.id.tv2_location_frequency);
		mLocationFrequencyTextView
				.setText(singleFrequencyChoice[mSelectFrequenceItem]);

		mLocationFrequencyTextView.setVisibility(View.VISIBLE);

		mVersionTextView = (TextView) findViewById(R.id.tv2_about_watch);
		// A stored version that is null or empty leaves the text view at its layout default.
		String version1 = CommonUtil.getWatchVersion(getApplicationContext());
		if (version1 != null && !version1.isEmpty()) {
			mVersionTextView.setText(version1);
			mVersionTextView.setVisibility(View.VISIBLE);
		}

		mWatchVersionNew = (ImageView) findViewById(R.id.iv_about_watch_new);

		// At creation the badge also requires that no update is downloading. onResume later
		// recomputes it from only the new-version and admin checks.
		if (CommonUtil.isCurrentMemberAdmin()
				&& CommonUtil.getCurrentWatchHasNewVersion()
				&& !CommonUtil.getWatchIsUpdateVersion()) {
			mWatchVersionNew.setVisibility(View.VISIBLE);
		}
	}

	// Quiet time is only offered on watch versions above 1.17
	private boolean isShowMuteTime() {
		// The part before the first "_" is parsed as a decimal number. A version with no "_" or an
		// unparsable prefix gives false. For example, "1.18_x" gives 1.18 and true, "1.2_x" counts
		// as 1.20 and gives true, and "1.17_x" parses to a float that is not above the double
		// 1.17, so it gives false.
		boolean res = false;
		String watchversion = CommonUtil.getWatchVersion(mContext);
		if (watchversion != null && watchversion.contains("_")) {
			watchversion = watchversion.substring(0,
					watchversion.indexOf("_"));
			float currVerion = 0;
			try {
				currVerion = Float.parseFloat(watchversion);
			} catch (NumberFormatException e) {
				currVerion = 0;
			}
			if (currVerion > 1.17) {
				res = true;
			}
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		if (v == mWatchTest1) {
			Intent intent = new Intent().setClass(this, WatchTestActivity.class);
			startActivity(intent);
		} else if (v == mWacthVersion1) {
			WCLog.d("WatchUpdateManager", "Click watch update tag");
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				WatchControlApplication
						.getInstance()
						.showCommonToast(
								getResources().getString(
										R.string.check_the_network_settings));
			} else {
				// Set before the online check, so it becomes true even when the watch is offline.
				WatchControlApplication.getInstance()
						.setIsClickWatchUpdate(true);
				// Only an online status of exactly 1 lets the request proceed.
				if (CommonUtil.getCurrentWatchOnline() != 1) {
					WatchControlApplication.getInstance().showCommonToast(
							R.string.current_watch_unavailable);
				} else {
					WCLog.d(
							"WatchUpdateManager",
							"[WatchSettingsActivity][onClick]admin="
									+ CommonUtil.isCurrentMemberAdmin());
					if (CommonUtil.isCurrentMemberAdmin()) {
						if (CommonUtil.getWatchIsUpdateVersion()) {
							WatchControlApplication
									.getInstance()
									.showCommonToast(
											getApplicationContext()
													.getResources()
													.getString(
															R.string.watchcontrol_downloading_watch_version));
						} else if (judgeWatchVersionClickInterval()) {
							if (!NetworkUtil
									.isNetworkAvailable(getApplicationContext())) {
								WatchControlApplication
										.getInstance()
										.showCommonToast(
												getApplicationContext()
														.getResources()
														.getString(
																R.string.check_the_network_settings));
							} else {
								// The dialog is closed by MSG_WATCH_VERSION_RESPONSE or by
								// mRunnable after 20 s. With a null mControlManager, only the
								// timeout closes it, with a failure toast.
								showProgressDialog(R.string.watch_update_version_progress);
								if (mControlManager != null) {
									mControlManager
											.requestWacthVersion(2, "3");
								}
							}
						}
					} else {
						WatchControlApplication.getInstance().showCommonToast(
								R.string.watch_update_admin);
					}
				}
			}
		} else if (v == mSleepAuto) {
			Intent intent = new Intent().setClass(this,
					AutoSleepTimeActivity.class);
			startActivity(intent);
		} else if (v == mFindWatch) {

			// Goes through the same network and online gates as the version row. No progress
			// dialog or response handling is tied to this request here.
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				WatchControlApplication
						.getInstance()
						.showCommonToast(
								getResources().getString(
										R.string.check_the_network_settings));
			} else if (CommonUtil.getCurrentWatchOnline() != 1) {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.current_watch_unavailable);
			} else {
				if (mControlManager != null) {

					mControlManager.findWatch(2, "3");
				}
			}

		} else if (v == mLocationFre) {
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.check_the_network_settings);
			} else {
				showLacationFrequency();
			}

		} else if (v == mRechargeWatch) {
			Intent intent = new Intent(this, WatchAccountInfoActivity.class);
			startActivity(intent);
		} else if (v == mQuietTime) {
			Intent intent = new Intent(this, QuietTimeActivity.class);
			startActivity(intent);
		}
	}

	private void showLacationFrequency() {
		final String[] singleFrequencyChoice = getResources().getStringArray(
				R.array.entryvalues_power_saving_settings_location_frequency);
		// The check array has four entries, so the stored index must be 0 to 3, which is the range
		// onLocationFrequency produces.
		boolean[] checks = new boolean[4];

		int index = CommonUtil.getLocationFrequency(mContext);
		checks[index] = true;

		// The dialog is created once and reused. Its title, mode, checks and confirm listener are
		// reset on each open.
		if (mChoiceDialog == null) {
			mChoiceDialog = new CustomChoiceDialog(mContext);
		}

		mChoiceDialog.setTitle(getResources().getString(
				R.string.power_saving_settings_location_frequency));
		mChoiceDialog.setIsMulChoice(false);
		mChoiceDialog.setCheck(checks, singleFrequencyChoice);
		mChoiceDialog.setIsCenterButton(false);
		mChoiceDialog.setOnConfirmButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each checked entry records its index and starts a write. For example, item 2
				// sends "3". Without network, return skips dismiss and leaves the dialog open.
				boolean[] tempCheck = mChoiceDialog.getCheck();
				for (int i = 0; i < tempCheck.length; i++) {
					if (tempCheck[i]) {
						mSelectFrequenceItem = i;
						if (!NetworkUtil.isNetworkAvailable(mContext)) {
							WatchControlApplication.getInstance()
									.showCommonToast(R.string.connection_failed);
							return;
						}
						// The server expects the frequency as a 1-based item
						final String frequency = Integer
								.toString(mSelectFrequenceItem + 1);
						new Thread(new Runnable() {
							@Override
							public void run() {
								DataManager mDataManager = DataManager
										.getInstance(getApplicationContext());
								// The label is not changed here. It updates only when
								// onLocationFrequency reports success and
								// MSG_WRITE_LOCATION_FREQUENCE runs.
								if (!mDataManager.setWatchSetting(
										CommonUtil.getCurrentWatchAccount(),
										frequency, null, null, null)) {
									WatchControlApplication
											.getInstance()
											.showCommonToast(
													R.string.familymember_mod_fail);
								}
							}
						}).start();
					}
				}
				mChoiceDialog.dismiss();
			}
		});
		mChoiceDialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the version on every resume, so changes made while another activity was in
		// front are shown.
		String version1 = CommonUtil.getWatchVersion(getApplicationContext());
		if (version1 != null && !version1.isEmpty()) {
			mVersionTextView.setText(version1);
			mVersionTextView.setVisibility(View.VISIBLE);
		}

		// Unlike initLayout, this ignores whether an update is downloading.
		if (CommonUtil.getCurrentWatchHasNewVersion()
				&& CommonUtil.isCurrentMemberAdmin()) {
			if (mWatchVersionNew.getVisibility() != View.VISIBLE) {
				mWatchVersionNew.setVisibility(View.VISIBLE);
			}
		} else {
			if (mWatchVersionNew.getVisibility() != View.GONE) {
				mWatchVersionNew.setVisibility(View.GONE);
			}
		}
		if (mControlManager != null) {
			// Each resume installs new listener instances, and onPause replaces them with null.
			mControlManager.setReceiveControlListener(new MyControlListener());
		}
		if (mWatchUpdateManager != null) {
			mWatchUpdateManager
					.setReceiveControlListener(new MyControlListener());
		}

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("com.zenrivo.watchcontrol.ACTION_WATCH_VERSION");
		filter1.addAction("com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_ATTENTION");
		// Registration here must pair with unregisterReceiver in onPause. Unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		registerReceiver(receiver, filter1);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		if (mControlManager != null) {
			// Clearing the listeners stops responses that arrive while paused from posting to this
			// activity's handler.
			mControlManager.setReceiveControlListener(null);
		}
		if (mWatchUpdateManager != null) {
			mWatchUpdateManager.setReceiveControlListener(null);
		}
		super.onPause();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Actions are compared without regard to case.
			if (intent.getAction().equalsIgnoreCase(
					"com.zenrivo.watchcontrol.ACTION_WATCH_VERSION")) {
				String version = intent.getStringExtra("watchversion");
				if (version != null && !version.isEmpty()) {
					mVersionTextView.setText(version);
					mVersionTextView.setVisibility(View.VISIBLE);
					// A non-empty version from the broadcast also re-enables the version row.
					mWacthVersion1.setEnabled(true);
				}
			} else if (intent
					.getAction()
					.equalsIgnoreCase(
							"com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_ATTENTION")) {
				if (CommonUtil.getCurrentWatchHasNewVersion()
						&& CommonUtil.isCurrentMemberAdmin()) {
					if (mWatchVersionNew.getVisibility() != View.VISIBLE) {
						mWatchVersionNew.setVisibility(View.VISIBLE);
					}
				} else {
					if (mWatchVersionNew.getVisibility() != View.GONE) {
						mWatchVersionNew.setVisibility(View.GONE);
					}
				}
			}
		}
	};

	/**
	 * Each callback that changes the UI posts a message to handler instead of touching views, so
	 * the views are changed in handleMessage on the main thread.
	 */
	class MyControlListener implements DataControlListener.OperationControlListener {

		@Override
		public void onAutoSleepResponse(String data) {

		}

		public void onFollowResponse(String data) {

		}

		@Override
		public void onLocationFrequency(boolean success, int index) {
			// Only indexes 1 to 4 are accepted, and they are stored zero-based. For example, 3
			// becomes item 2. Anything else, or a failure, leaves the label unchanged.
			if (success && index > 0 && index < 5) {
				Message msg = new Message();
				msg.what = MSG_WRITE_LOCATION_FREQUENCE;
				msg.getData().putInt("frequencyitem", index - 1);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onWatchVersionResponse() {
			handler.sendEmptyMessage(MSG_WATCH_VERSION_RESPONSE);
		}

		@Override
		public void onScreenAlwaysOnResponse(boolean screenAlwaysOn) {
			// The pending restore is removed before the reported state is posted, so the timeout
			// cannot overwrite it.
			handler.removeMessages(MSG_ENABLE_SCREEN_ON);
			Message msg = new Message();
			msg.what = MSG_SCREEN_ON_SET;
			msg.getData().putBoolean("status", screenAlwaysOn);
			handler.sendMessage(msg);

		}

		@Override
		public void onAutoAnswerCallResponse(boolean screenAlwaysOn) {
			// The parameter carries the auto-answer state despite its name. The pending restore is
			// cancelled first for the same reason as above.
			handler.removeMessages(MSG_ENABLE_AUTO_ANSWER);
			Message msg = new Message();
			msg.what = MSG_AUTO_ANSWER_SET;
			msg.getData().putBoolean("status", screenAlwaysOn);
			handler.sendMessage(msg);

		}

		@Override
		public void onQuietTimeResponse(String data) {
		}

		@Override
		public void onShowWatchControlStateResponse(boolean success,
				boolean onLine, String deviceId) {
		}

		@Override
		public void onAppUpgradResponse() {

		}

	}

	/**
	 * A no-arg Handler binds to the looper of the thread that builds the activity, so every case
	 * below runs on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ENABLE_SCREEN_ON: {
				mScreenAlwaysOnSwitch.setChecked(msg.getData()
						.getBoolean("mTempAlwaysOnChecked"));
				mScreenAlwaysOnTextView.setEnabled(true);
				mScreenAlwaysOnLayout.setEnabled(true);
				mScreenAlwaysOnSwitch.setEnabled(true);
				break;
			}
			case MSG_ENABLE_AUTO_FOLLOW: {
				// Flag1 is false during setChecked, so the follow listener ignores this
				// programmatic change and queues no new restore.
				mFollowFlag1 = false;
				mFollowSwitch.setChecked(msg.getData().getBoolean(
						"mTempFollowChecked"));
				mFollowFlag1 = true;
				mFollowSwitch.setEnabled(true);
				mFollowTextView.setEnabled(true);
				mFollowLayout.setEnabled(true);
				break;
			}
			case MSG_ENABLE_AUTO_ANSWER: {
				mAutoAnswerFlag1 = false;
				mAutoAnswerCall.setChecked(msg.getData().getBoolean(
						"mTempAlwaysOnChecked"));
				mAutoAnswerFlag1 = true;
				mAutoAnswerCall.setEnabled(true);
				mAutoAnswerTextView.setEnabled(true);
				mAutoAnswerLayout.setEnabled(true);
				break;
			}
			case MSG_AUTO_ANSWER_SET: {
				// Cancels any queued restore before applying the reported state. mAutoAnswerFlag2
				// shields the listener during setChecked.
				handler.removeMessages(MSG_ENABLE_AUTO_ANSWER);
				mAutoAnswerFlag2 = false;
				mAutoAnswerCall.setChecked(msg.getData().getBoolean("status"));
				mAutoAnswerFlag2 = true;
				mAutoAnswerCall.setEnabled(true);
				mAutoAnswerTextView.setEnabled(true);
				mAutoAnswerLayout.setEnabled(true);
				break;
			}
			case MSG_SCREEN_ON_SET: {
				handler.removeMessages(MSG_ENABLE_SCREEN_ON);
				mScreenAlwaysOnSwitch
						.setChecked(msg.getData().getBoolean("status"));
				mScreenAlwaysOnLayout.setEnabled(true);
				mScreenAlwaysOnSwitch.setEnabled(true);
				mScreenAlwaysOnTextView.setEnabled(true);
				break;
			}

			case MSG_WRITE_LOCATION_FREQUENCE: {
				// Drops any queued duplicates. The default of 1 applies only if the key is
				// missing.
				handler.removeMessages(MSG_WRITE_LOCATION_FREQUENCE);
				mSelectFrequenceItem = msg.getData().getInt("frequencyitem", 1);
				String[] singleFrequencyChoice = getResources().getStringArray(
						R.array.entryvalues_power_saving_settings_location_frequency);
				mLocationFrequencyTextView
						.setText(singleFrequencyChoice[mSelectFrequenceItem]);
				mLocationFrequencyTextView.setVisibility(View.VISIBLE);
				break;
			}
			case MSG_WATCH_VERSION_RESPONSE: {
				closeProgressDialog();
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The dialog is created lazily and cannot be cancelled by the user. Every call posts mRunnable
	 * for 20000 ms, and only closeProgressDialog removes it.
	 */
	public void showProgressDialog(int id) {

		if (mProgressDialog == null) {
			mProgressDialog = new MySafeProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(getString(id));
		mProgressDialog.show();
		mHandler.postDelayed(mRunnable, 20000);
	}

	/**
	 * Nulling the dialog makes the next showProgressDialog build a new one. The timeout callback
	 * is removed only when a showing dialog was closed.
	 */
	public void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			mHandler.removeCallbacks(mRunnable);
		}
	}

	/**
	 * A separate Handler, used only to schedule the progress-dialog timeout.
	 */
	private Handler mHandler = new Handler();
	// Closes the progress dialog and reports failure after a timeout
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// If a response has already closed the dialog, the timeout does nothing, so no failure
			// toast appears after a success.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				closeProgressDialog();
				WatchControlApplication.getInstance().showCommonToast(
						R.string.operation_failure);
			}
		}
	};

	/**
	 * Maps 120 to 0, 300 to 1, 600 to 2, and 0 or 130 to 3. Any other value maps to 0.
	 */
	private int convertDataToInt(int data) {
		switch (data) {
		case 120:
			return 0;
		case 300:
			return 1;
		case 600:
			return 2;
		case 0:
			return 3;
		case 130:
			return 3;
		default:
			return 0;
		}
	}

	private boolean judgeWatchVersionClickInterval() {
		long temp = System.currentTimeMillis();
		boolean resuelt = false;
		// clickTime is updated only on acceptance. With an accepted click at time T, a click at T
		// + 1500 ms is rejected and one at T + 2500 ms is accepted. The first click always passes
		// while clickTime is 0.
		if (temp - clickTime > 2 * 1000) {
			clickTime = System.currentTimeMillis();
			resuelt = true;
		}
		return resuelt;
	}

}
