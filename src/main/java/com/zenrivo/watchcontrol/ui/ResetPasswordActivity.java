/*
 * Lets a user reset an account password by confirming a verification code sent by SMS to the
 * entered phone number. Tapping the code button makes a four-digit code, hands it with mHandler to
 * SendSMS, locks the number field and starts a 120-second countdown on a Timer thread. Each tick
 * and each outcome is posted to mHandler, which updates the views on the main thread. Tapping
 * confirm runs changePassword, which checks the form against the stored code and then calls
 * DataManager.resetPassword with a 20-second timeout message queued. The callback or the timeout
 * then ends the countdown and restores or closes the screen.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class ResetPasswordActivity extends CommonActivity implements View.OnClickListener {
    private EditText mAccount;
    private EditText mNewPassword1;
    private EditText mNewPassword2;
    private EditText mVerifyCodeText;
    private Button mButton;
    private Button mVerifyButton;
    private Context mContext;
    private Timer mTimer;
    /**
     * Holds the code that was sent while its countdown runs; every handler path that ends the
     * countdown or reports a send failure sets it back to null, so changePassword rejects any
     * typed code outside that window.
     */
    private String mVerifyCode;

    /**
     * Values of Message.what that mHandler switches on.
     */
    private final int SMS_SEND_TIMEOUT = 0;
    private final int SMS_SEND_FAILED = 1;
    private final int SMS_SEND_TIMER = 2;
    private final int SMS_SEND_TIMER_END = 3;
    private final int SMS_SEND_NETWORK_ERROR = 4;
    private final int SMS_SEND_MAX_LIMIT_FAILED = 5;
    private final int SMS_SEND_TIME_ERROR = 6;
    private final int SMS_REBIND_TIMEOUT = 7;
    private final int SMS_RESET_SUCCESS = 8;
    /**
     * Bundle key under which timertask passes the remaining seconds to the SMS_SEND_TIMER case.
     */
    private final String SECOND_KEY = "second";

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SMS_RESET_SUCCESS:
                    // Removes the pending 20-second timeout so it cannot re-enable the form and
                    // show a failure after the reset has succeeded.
                    removeMessages(SMS_REBIND_TIMEOUT);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    break;
                case SMS_REBIND_TIMEOUT:
                    // The reset request got no answer within 20 seconds: drop the code, unlock
                    // every control, restore both button labels and stop the countdown before
                    // reporting failure.
                    mVerifyCode = null;
                    mVerifyButton.setEnabled(true);
                    mAccount.setEnabled(true);
                    mButton.setEnabled(true);
                    mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
                    mButton.setText(R.string.btn_confirm);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.changepassword_failed);
                    break;
                case SMS_SEND_FAILED:
                    // Unlike the timeout cases, this leaves mButton as is, because requesting a
                    // code never disables it.
                    mVerifyCode = null;
                    mVerifyButton.setEnabled(true);
                    mAccount.setEnabled(true);
                    mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.register_account_sms_failed);
                    break;
                case SMS_SEND_TIMEOUT:
                    // Clears the code and unlocks the inputs without stopping the timer or
                    // resetting the button label.
                    mVerifyCode = null;
                    mVerifyButton.setEnabled(true);
                    mAccount.setEnabled(true);
                    break;
                case SMS_SEND_TIMER:
                    // Re-disabled on every tick, so the controls stay locked for the whole
                    // countdown while the label shows the seconds left, from 120 down to 1.
                    mVerifyButton.setEnabled(false);
                    mAccount.setEnabled(false);
                    final Bundle data = msg.getData();
                    mVerifyButton.setText(data.getInt(SECOND_KEY)
                            + getString(R.string.register_account_sms_timer));
                    break;
                case SMS_SEND_TIMER_END:
                    // Reached when the countdown hits zero and also from actionFail; removing the
                    // timeout here keeps a failed reset from being reported a second time.
                    removeMessages(SMS_REBIND_TIMEOUT);
                    mVerifyCode = null;
                    mVerifyButton.setEnabled(true);
                    mAccount.setEnabled(true);
                    mButton.setEnabled(true);
                    mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
                    mButton.setText(R.string.btn_confirm);
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    break;
                case SMS_SEND_MAX_LIMIT_FAILED:
                    mVerifyCode = null;
                    mVerifyButton.setEnabled(true);
                    mAccount.setEnabled(true);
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
                    mAccount.setEnabled(true);
                    mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.register_account_sms_time_error);
                    break;
                case SMS_SEND_NETWORK_ERROR:
                    mVerifyCode = null;
                    mVerifyButton.setEnabled(true);
                    mAccount.setEnabled(true);
                    mVerifyButton.setText(getString(R.string.forget_password_get_verification_code));
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
                    break;
            }
        }

        ;
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.watchcontrol_resetpassword);
        initView();
    }

    private void initView() {
        mAccount = (EditText) findViewById(R.id.et_account);
        mAccount.setTypeface(Typeface.SANS_SERIF);
        mNewPassword1 = (EditText) findViewById(R.id.et_pwd);
        mNewPassword1.setTypeface(Typeface.SANS_SERIF);
        mNewPassword2 = (EditText) findViewById(R.id.et_pwd_again);
        mNewPassword2.setTypeface(Typeface.SANS_SERIF);
        mButton = (Button) findViewById(R.id.register);
        mButton.setOnClickListener(this);
        mVerifyButton = (Button) findViewById(R.id.verification_button);
        mVerifyButton.setOnClickListener(this);
        mVerifyCodeText = (EditText) findViewById(R.id.verification_code);

    }

    private void changePassword() {
        String phonenumber = mAccount.getText().toString();
        String password1 = mNewPassword1.getText().toString();
        String password2 = mNewPassword2.getText().toString();
        String verifycode = mVerifyCodeText.getText().toString();

        // Checks run in order: both passwords filled, equal, a code typed, a code requested in the
        // current countdown, a case-insensitive match, the strength rule, then network; each
        // failing check shows one toast and stops.
        if (!password1.isEmpty() && !password2.isEmpty()) {

            if (!password1.equals(password2)) {
                WatchControlApplication.getInstance().showCommonToast(
                        R.string.register_two_password_different);
            } else if (verifycode.isEmpty()) {
                WatchControlApplication.getInstance().showCommonToast(
                        R.string.forget_password_input_verification_code);
            } else if (mVerifyCode != null) {
                if (mVerifyCode == null || mVerifyCode.equalsIgnoreCase(verifycode)) {
                    PasswordValidator passwordValidator = new PasswordValidator();
                    boolean validation = passwordValidator.validate(password1);
                    if (!validation) {
                        WatchControlApplication.getInstance().showCommonLongToast(
                                R.string.register_description);
                    } else {
                        if (!NetworkUtil.isNetworkAvailable(this)) {
                            WatchControlApplication.getInstance().showCommonToast(
                                    R.string.connection_failed);
                        }
                        else {
                            // The confirm button stays disabled until the callback or the 20000 ms
                            // timeout message re-enables it or closes the screen.
                            mButton.setEnabled(false);
                            mButton.setText(R.string.familymember_mod_moding);
                            mHandler.sendEmptyMessageDelayed(SMS_REBIND_TIMEOUT, 20000);
                            DataManager.getInstance(getApplicationContext()).resetPassword(
                                    phonenumber, password1, new MyActionCallBack());
                        }
                    }
                } else {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.forget_password_verification_code_error);
                }
            } else {
                WatchControlApplication.getInstance().showCommonToast(
                        R.string.forget_password_verification_code_error);
            }

        } else {
            WatchControlApplication.getInstance().showCommonToast(
                    R.string.register_password_cannot_empty);
        }
    }

    /**
     * Receives the outcome of resetPassword; both paths send a message whose handling removes the
     * pending timeout, so only one outcome reaches the form.
     */
    class MyActionCallBack implements DataManager.ActionCallBack {

        @Override
        public void actionFail(String info) {
            mHandler.sendEmptyMessage(SMS_SEND_TIMER_END);
            // An info string of "404", in any letter case, is shown as an unknown account; any
            // other text or null gives the generic failure message.
            if (null != info && info.equalsIgnoreCase("404")) {
                WatchControlApplication.getInstance().showCommonToast(
                        R.string.register_account_no_item);
            } else {
                WatchControlApplication.getInstance().showCommonToast(R.string.changepassword_failed);
            }
        }

        @Override
        public void actionSuccess(Object object) {
            mHandler.sendEmptyMessage(SMS_RESET_SUCCESS);
            WatchControlApplication.getInstance().showCommonToast(
                    R.string.changepassword_succeed);
            // Closes the screen after the success toast; the message queued above stops the
            // countdown timer.
            ResetPasswordActivity.this.finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                changePassword();
                break;
            case R.id.verification_button:
                final String phonenumber = mAccount.getText().toString();
                if (phonenumber.isEmpty()) {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.register_account_cannot_empty);
                } else if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.check_the_network_settings);
                } else {
                    // The code is kept in mVerifyCode for the comparison in changePassword; the
                    // countdown starts right after the send call, not after delivery.
                    mVerifyCode = Integer.toString(getRandomNumber());
                    new SendSMS().sendSMS(phonenumber,
                            mVerifyCode, mHandler);
                    mVerifyButton.setEnabled(false);
                    mAccount.setEnabled(false);
                    timer();
                }
                break;
        }
    }

    /**
     * Set by timer() on the main thread and counted down by timertask on the Timer thread.
     */
    private int secondsLeft = 0;

    private void timer() {
        // Each new code restarts the 120-second window, cancelling any timer still running so two
        // tasks never tick together.
        secondsLeft = 120;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        // With zero delay the first tick shows 120 at once; at one tick per 1000 ms the 121st tick
        // finds zero and posts SMS_SEND_TIMER_END, whose handling cancels this timer.
        mTimer.schedule(new timertask(), 0, 1 * 1000);
    }

    class timertask extends TimerTask {

        @Override
        public void run() {
            // Posts the current value and decrements only after posting, so the label shows 120
            // first and 1 last before the end message.
            if (secondsLeft < 1) {
                mHandler.sendEmptyMessage(SMS_SEND_TIMER_END);
            } else {
                final Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt(SECOND_KEY, secondsLeft);
                msg.setData(data);
                msg.what = SMS_SEND_TIMER;
                mHandler.sendMessage(msg);
                secondsLeft--;
            }
        }
    }

    // Four-digit verification code in the range 1000..9999
    private int getRandomNumber() {
        // nextDouble is in [0,1), so the value lies in [1000,10000); for example 0.5 gives (4.5 +
        // 1) * 1000 = 5500, and the int cast truncates the fraction.
        final double number = ((new SecureRandom().nextDouble() * 9.0 + 1) * 1000);
        return (int) number;
    }

    private class PasswordValidator {

        private Pattern pattern;
        private Matcher matcher;

        /**
         * The lookaheads require at least one digit, one lowercase and one uppercase ASCII letter,
         * and matches() applies .{6,12} to the whole string, so "Abc123" passes while "abc123" (no
         * capital) and "Abc1234567890" (13 characters) fail.
         */
        private static final String PASSWORD_PATTERN =
                "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{6,12})";

        public PasswordValidator() {
            pattern = Pattern.compile(PASSWORD_PATTERN);
        }

        /**
         * Validate password with regular expression
         *
         * @param password password for validation
         * @return true valid password, false invalid password
         */
        public boolean validate(final String password) {

            // A fresh matcher is built from the pattern compiled in the constructor on each call.
            matcher = pattern.matcher(password);
            return matcher.matches();

        }
    }
}
