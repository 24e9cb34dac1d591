/*
 * Checks an old password and a new one typed twice, then asks DataManager to reset the password
 * for the current account. The outcome arrives through MyActionCallBack, which only posts
 * messages. The Handler turns those messages into toasts and button state, and a 20-second timeout
 * message stands in for an answer that never comes. On success the session password is replaced,
 * and so is the encrypted saved one when it is remembered, before the screen closes.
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
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.EncryptAndDecryptUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.regex.Pattern;

/**
 * Changes the password of the logged-in account. The old password is checked against the one the
 * account logged in with; the new one must follow the same rule as at registration.
 */
public class ChangePasswordActivity extends CommonActivity implements View.OnClickListener {
    private static final int MSG_CHANGE_SUCCESS = 0;
    private static final int MSG_CHANGE_FAILED = 1;
    private static final int MSG_CHANGE_TIMEOUT = 2;
    /**
     * Whole-string match: 6 to 12 characters with at least one digit, one lowercase and one
     * uppercase letter. "Abc123" passes, "abc123" fails for lack of an uppercase letter, and
     * "Abcdefg1234567" fails on its length of 14.
     */
    private static final String PASSWORD_PATTERN =
            "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{6,12})";

    private EditText mOldPassword;
    private EditText mNewPassword1;
    private EditText mNewPassword2;
    private Button mButton;
    private Context mContext;
    /**
     * Kept from the request until the callback, so the callback stores exactly the password that
     * was sent.
     */
    private String mNewPassword;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHANGE_SUCCESS:
                    // Success cancels the pending timeout so the failure path does not also run.
                    removeMessages(MSG_CHANGE_TIMEOUT);
                    WatchControlApplication.getInstance().showCommonToast(R.string.changepassword_succeed);
                    finish();
                    break;
                case MSG_CHANGE_FAILED:
                // Failure and timeout share one path: the button is enabled again with its
                // original label so the user can retry.
                case MSG_CHANGE_TIMEOUT:
                    removeMessages(MSG_CHANGE_TIMEOUT);
                    mButton.setEnabled(true);
                    mButton.setText(R.string.btn_confirm);
                    WatchControlApplication.getInstance().showCommonToast(R.string.changepassword_failed);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchcontrol_changepassword);
        mContext = this;
        mOldPassword = (EditText) findViewById(R.id.et_old_pwd);
        mOldPassword.setTypeface(Typeface.SANS_SERIF);
        mNewPassword1 = (EditText) findViewById(R.id.et_new_pwd);
        mNewPassword1.setTypeface(Typeface.SANS_SERIF);
        mNewPassword2 = (EditText) findViewById(R.id.et_new_pwd_again);
        mNewPassword2.setTypeface(Typeface.SANS_SERIF);
        mButton = (Button) findViewById(R.id.confirm);
        mButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                changePassword();
                break;
            default:
                break;
        }
    }

    private void changePassword() {
        String oldpassword = mOldPassword.getText().toString();
        String password1 = mNewPassword1.getText().toString();
        String password2 = mNewPassword2.getText().toString();

        // The checks run in this order and stop at the first failure, so only one toast appears;
        // network and login are checked last, after every local rule has passed.
        if (oldpassword.isEmpty() || password1.isEmpty() || password2.isEmpty()) {
            WatchControlApplication.getInstance().showCommonToast(
                    R.string.changepassword_pwd_cannot_empty);
        } else if (!oldpassword.equals(CommonUtil.getCurrentClientPassword())) {
            WatchControlApplication.getInstance().showCommonToast(
                    R.string.changepassword_pwd_not_right);
        } else if (!password1.equals(password2)) {
            WatchControlApplication.getInstance().showCommonToast(
                    R.string.register_two_password_different);
        } else if (!Pattern.compile(PASSWORD_PATTERN).matcher(password1).matches()) {
            WatchControlApplication.getInstance().showCommonLongToast(
                    R.string.register_description);
        } else if (!NetworkUtil.isNetworkAvailable(mContext)
                || !DataManager.getInstance(getApplicationContext()).isLogedIn()) {
            WatchControlApplication.getInstance().showCommonToast(
                    R.string.check_the_network_settings);
        } else {
            mNewPassword = password1;
            // The button stays disabled while the request is outstanding so a second tap cannot
            // send another; the handler enables it again on failure or timeout.
            mButton.setEnabled(false);
            mButton.setText(R.string.familymember_mod_moding);
            // 20000 ms; if neither callback answers first, the timeout path reports failure.
            mHandler.sendEmptyMessageDelayed(MSG_CHANGE_TIMEOUT, 20000);
            DataManager.getInstance(getApplicationContext()).resetPassword(
                    CommonUtil.getCurrentClientAccount(), password1, new MyActionCallBack());
        }
    }

    class MyActionCallBack implements DataManager.ActionCallBack {

        @Override
        public void actionFail(String info) {
            // The callbacks only post to the handler, so all view work happens on the main thread
            // the handler was created on.
            mHandler.sendEmptyMessage(MSG_CHANGE_FAILED);
        }

        @Override
        public void actionSuccess(Object object) {
            // The session keeps the new password, and a remembered one is replaced so the next
            // automatic login uses it.
            ClientAccountManager.getInstance().setLoginPassword(mNewPassword);
            SharedPreferences pref = getSharedPreferences(CommonUtil.WATCHCONTROL_PREFERENCE,
                    MODE_MULTI_PROCESS);
            // Only a remembered password is rewritten; an encryption or write failure is printed
            // and still counts as success.
            if (pref.getBoolean(CommonUtil.IS_REMEMBER_PASSWORD, false)) {
                try {
                    pref.edit().putString(CommonUtil.LOGIN_PASSWORD,
                            new EncryptAndDecryptUtil().encrypt(mNewPassword)).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mHandler.sendEmptyMessage(MSG_CHANGE_SUCCESS);
        }
    }
}
