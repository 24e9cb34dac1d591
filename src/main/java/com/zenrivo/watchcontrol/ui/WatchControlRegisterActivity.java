/*
 * Runs the sign-up screen, where the account is a phone number that must be confirmed with a
 * four-digit code sent by SMS. Tapping the code button makes the code locally, hands it to SendSMS
 * together with mHandler, locks the number field and starts a 120-second countdown on a Timer
 * whose task posts each tick to mHandler. Tapping register checks the fields against the stored
 * code and a password pattern, then calls DataManager.createAccount with a callback and arms a
 * 20-second timeout. Failures, ticks, timeouts and success all come back to mHandler as numbered
 * messages, and it resets the buttons, fields and timer.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.sms.SendSMS;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WatchControlRegisterActivity extends CommonActivity implements View.OnClickListener {
	
	/**
	 * Message codes read by mHandler. This class sends only SMS_SEND_TIMER, SMS_SEND_TIMER_END,
	 * SMS_REGISTER_TIMEOUT and SMS_REGISTER_SUCCESS, so the other codes can only come from code
	 * given mHandler, such as SendSMS.
	 */
	private final int SMS_SEND_TIMEOUT = 0;
	private final int SMS_SEND_FAILED = 1;
	private final int SMS_SEND_TIMER = 2;
	private final int SMS_SEND_TIMER_END = 3;
	private final int SMS_SEND_NETWORK_ERROR = 4;
	private final int SMS_SEND_MAX_LIMIT_FAILED = 5;
	private final int SMS_SEND_TIME_ERROR = 6;
	private final int SMS_REGISTER_TIMEOUT = 7;
	private final int SMS_REGISTER_SUCCESS = 8;
	private final String SECOND_KEY = "second";
	private EditText mAccountText;
	private EditText mPasswordText;
	private EditText mPassword2Text;
	private Button mButton;
	private Button mVerifyButton;
	/**
	 * Holds at most one countdown. Each path that ends it cancels the timer and sets the field to
	 * null before another can start.
	 */
	private Timer mTimer;
	/**
	 * Written by the Timer thread in CountdownTask and reset on the UI thread in timer().
	 */
	private int secondsLeft = 0;
	private Context mContext;
	private EditText mVerifyCodeText;
	/**
	 * The code last sent by SMS. Null means no code can be accepted, and each failure, timeout and
	 * countdown end sets it back to null, so a code stays valid only while its countdown runs.
	 */
	private String mVerifyCode;
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only unlocks the button and number field. The countdown text and timer are left
			// running.
			case SMS_SEND_TIMEOUT:
				mVerifyCode = null;
				mVerifyButton.setEnabled(true);
				mAccountText.setEnabled(true);
				break;
			case SMS_SEND_FAILED:
				mVerifyCode = null;
				mVerifyButton.setEnabled(true);
				mAccountText.setEnabled(true);
				mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				WatchControlApplication.getInstance().showCommonToast(R.string.register_account_sms_failed);
				break;
			case SMS_SEND_TIMER:
				mVerifyButton.setEnabled(false);
				mAccountText.setEnabled(false);
				// The tick's remaining seconds are shown before the suffix string. A tick carrying
				// 87 shows "87" followed by that suffix.
				mVerifyButton.setText(msg.getData().getInt(SECOND_KEY)+ getString(R.string.register_account_sms_timer));
				break;
			case SMS_SEND_TIMER_END:
				// actionFail also sends this message, so it clears any pending registration
				// timeout and restores the register button as well as the code button.
				removeMessages(SMS_REGISTER_TIMEOUT);
				mVerifyCode = null;
				mVerifyButton.setEnabled(true);
				mAccountText.setEnabled(true);
				mButton.setEnabled(true);
				mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
				mButton.setText(R.string.btn_register);
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				break;
			case SMS_SEND_NETWORK_ERROR:
				mVerifyCode = null;
				mVerifyButton.setEnabled(true);
				mAccountText.setEnabled(true);
				mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
				break;
			case SMS_SEND_MAX_LIMIT_FAILED:
				mVerifyCode = null;
				mVerifyButton.setEnabled(true);
				mAccountText.setEnabled(true);
				mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				WatchControlApplication.getInstance().showCommonToast(R.string.register_account_sms_limit_failed);
				break;
			case SMS_SEND_TIME_ERROR:
				mVerifyCode = null;
				mVerifyButton.setEnabled(true);
				mAccountText.setEnabled(true);
				mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				WatchControlApplication.getInstance().showCommonToast(R.string.register_account_sms_time_error);
				break;
			case SMS_REGISTER_TIMEOUT:
				mVerifyCode = null;
				mVerifyButton.setEnabled(true);
				mAccountText.setEnabled(true);
				mButton.setEnabled(true);
				mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
				mButton.setText(R.string.btn_register);
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				WatchControlApplication.getInstance().showCommonToast(R.string.register_failed);
				break;
			case SMS_REGISTER_SUCCESS:
				// Only stops the timeout and countdown. The success toast and closing the screen
				// are handled by the callback.
				removeMessages(SMS_REGISTER_TIMEOUT);
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.watchcontrol_register);
		initView();
	}

	private void initView() {

		mAccountText = (EditText) findViewById(R.id.et_account);
		mAccountText.setTypeface(Typeface.SANS_SERIF);
		mPasswordText = (EditText) findViewById(R.id.et_pwd);
		mPasswordText.setTypeface(Typeface.SANS_SERIF);
		mPassword2Text = (EditText) findViewById(R.id.et_pwd_again);
		mPassword2Text.setTypeface(Typeface.SANS_SERIF);

		mButton = (Button) findViewById(R.id.register);
		mButton.setOnClickListener(this);

		mVerifyButton = (Button) findViewById(R.id.verification_button);
		mVerifyButton.setOnClickListener(this);
		mVerifyCodeText = (EditText) findViewById(R.id.verification_code);
	}

	private void registerAccount() {

		String account = mAccountText.getText().toString();
		String password = mPasswordText.getText().toString();
		String password2 = mPassword2Text.getText().toString();
		String verifycode = mVerifyCodeText.getText().toString();

		if (account.isEmpty()) {
			WatchControlApplication.getInstance().showCommonToast(R.string.register_account_cannot_empty);
			return;
		}
		if (password.isEmpty() || password2.isEmpty()) {
			WatchControlApplication.getInstance().showCommonToast(R.string.register_password_cannot_empty);
			return;
		}
		if (!password.equals(password2)) {
			WatchControlApplication.getInstance().showCommonToast(R.string.register_two_password_different);
			return;
		}
		if (verifycode.isEmpty()) {
			WatchControlApplication.getInstance().showCommonToast(R.string.forget_password_input_verification_code);
			return;
		}
		// Rejects the entry when no code is active or when the typed code differs from
		// mVerifyCode, ignoring case.
		if (mVerifyCode == null
				|| !(mVerifyCode == null || mVerifyCode .equalsIgnoreCase(verifycode))) {
			WatchControlApplication.getInstance().showCommonToast(R.string.forget_password_verification_code_error);
			return;
		}
		
		PasswordValidator passwordValidator = new PasswordValidator();

		boolean validation = passwordValidator.validate(password);
		if (!validation) {
			WatchControlApplication.getInstance().showCommonLongToast(R.string.register_description);
			return;
		}

		if (!NetworkUtil.isNetworkAvailable(this)) {
			WatchControlApplication.getInstance().showCommonToast(R.string.connection_failed);
		} else {
			mButton.setEnabled(false);
			mButton.setText(R.string.register_registering);
			// If neither callback arrives within 20000 ms, SMS_REGISTER_TIMEOUT re-enables the
			// form and shows a failure toast.
			mHandler.sendEmptyMessageDelayed(SMS_REGISTER_TIMEOUT, 20000);
			DataManager.getInstance(getApplicationContext())
					.createAccount(account, password, new MyActionCallBack());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			registerAccount();
			break;
		case R.id.verification_button:
			String phonenumber = mAccountText.getText().toString();
			if (phonenumber.isEmpty()) {
				WatchControlApplication.getInstance().showCommonToast(R.string.register_account_cannot_empty);
				return;
			}
			// Only the length and the leading "1" are checked. "13800000000" passes, while a
			// 10-character or "2…" entry is refused.
			if (phonenumber.length() != 11 || !phonenumber.startsWith("1")) {
				WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_telnumber);
				return;
			}
			if (!NetworkUtil.isNetworkAvailable(mContext)) {
				WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
				return;
			}
			// The code is stored before sending, so a send failure reported through mHandler can
			// clear it again.
			mVerifyCode = Integer.toString(getRandomNumber());
			new SendSMS().sendSMS(phonenumber, mVerifyCode, mHandler);
			mVerifyButton.setEnabled(false);
			mAccountText.setEnabled(false);
			timer();
			break;
		}
	}

	class MyActionCallBack implements DataManager.ActionCallBack {

		@Override
		public void actionFail(String errorCode) {
			// Reuses the countdown-end message to reset the whole form and drop the current code,
			// so the user must request a new one.
			mHandler.sendEmptyMessage(SMS_SEND_TIMER_END);

			// A "409" error code means the account already exists. A null code or any other value
			// shows the general failure toast.
			if (errorCode != null && errorCode.equalsIgnoreCase("409") ){
				WatchControlApplication.getInstance().showCommonToast(R.string.register_account_conflict);
			}else{
				WatchControlApplication.getInstance().showCommonToast(R.string.register_failed);
			}
		}

		@Override
		public void actionSuccess(Object object) {
			mHandler.sendEmptyMessage(SMS_REGISTER_SUCCESS);
			WatchControlApplication.getInstance().showCommonToast(R.string.register_succeed);
			boolean loged = DataManager.getInstance(getApplicationContext()).isLogedIn();
			// Preferences are written only when nobody is logged in. They store the new account as
			// the login account, turn remember-password off and clear any saved password.
			if(!loged){
				SharedPreferences pref = getSharedPreferences("com.zenrivo.watchcontrol.preference", MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("loginaccount", mAccountText.getText().toString());
				editor.putBoolean("isRememberPassword", false);
				editor.putString("loginpassword", null);
				editor.commit();
			}
			
			finish();
		}
	}

	private void timer(){
		// Gives the countdown 120 seconds, and each new request restarts it from this value after
		// cancelling any running timer.
		secondsLeft = 120;
        if (mTimer != null) {
        	mTimer.cancel();
        	mTimer = null;
        }
		mTimer = new Timer();
		// Runs at once and then every 1000 ms. The runs show 120 down to 1, and the 121st run ends
		// the countdown.
		mTimer.schedule(new CountdownTask(), 0, 1000);
	}
	
	class CountdownTask extends TimerTask{

		@Override
		public void run() {
			// Ends the countdown once the counter reaches 0. The SMS_SEND_TIMER_END handler then
			// cancels this timer.
			if(secondsLeft < 1){
				mHandler.sendEmptyMessage(SMS_SEND_TIMER_END);
				return;
			}
			
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt(SECOND_KEY, secondsLeft);
			msg.setData(bundle);
			msg.what = SMS_SEND_TIMER;
			mHandler.sendMessage(msg);
			
			secondsLeft--;
			
		}
		
	}
	
	// four-digit verification code, 1000..9999
	private int getRandomNumber(){
		SecureRandom rand = new SecureRandom();
		// nextDouble is in [0,1), so the value lies in [1000,10000) before truncation. For
		// example, 0.5 gives (4.5+1)*1000 = 5500.
		return (int)((rand.nextDouble() * 9 + 1) * 1000);
	}
	
	private class PasswordValidator{
		private Pattern pattern;
		private Matcher matcher;
		/**
		 * Requires at least one digit, one lowercase and one uppercase letter, with 6 to 12
		 * characters in total. "Abc123" passes, while "abc123" and "Ab1" fail.
		 */
		private static final String PASSWORD_PATTERN = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{6,12})";

		public PasswordValidator(){
		    pattern = Pattern.compile(PASSWORD_PATTERN);
		}
		
		public boolean validate(final String password){
			// matches() tests the whole string, so a password longer than 12 characters fails even
			// if it contains a valid run.
			matcher = pattern.matcher(password);
			return matcher.matches();	    	    
		}
	}
}
