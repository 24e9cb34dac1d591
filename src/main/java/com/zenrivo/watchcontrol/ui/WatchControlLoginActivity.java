/*
 * Runs the login screen: it checks the account and password fields, asks once for network-use
 * consent if needed, and passes the credentials to DataManager.login. On success it starts
 * ConntectService if none is running, then on a background thread saves the account and encrypted
 * password to the "com.zenrivo.watchcontrol.preference" file, syncs watch data and opens
 * WatcherActivity. On failure it shows a toast chosen from the returned message. One progress
 * dialog is reused for every stage, and mRunnable, posted through mHandler, closes it with a
 * failure toast if it is still showing 60 seconds after the latest show call.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.PhoneStateItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.AppUpdateManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.ui.view.NetworkFlowAlertDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.EncryptAndDecryptUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

/**
 * login activity.
 *
 */
public class WatchControlLoginActivity extends CommonActivity implements View.OnClickListener {

    private Button mLoginButton;

    private TextView mRegisterButton;

    private Context mContext;

    private EditText mAccountEditText;

    private EditText mPasswordEditText;

    private MySafeProgressDialog mProgressDialog;

    private TextView mForgetPassword;

    /**
     * Created with the no-argument constructor while the activity is built, so the timeout
     * Runnable posted through it runs on the main thread's looper.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watchcontrol_login);
        initViews();
        mContext = WatchControlLoginActivity.this;

        // Stopping any running ConntectService here means the login screen starts without an
        // active connection service; a successful login starts it again.
        if (ConntectService.getInstance() != null) {
            stopService(new Intent(getApplicationContext(), ConntectService.class));
        }

        // when to the login view,we will check apk updata.
        if (CommonUtil.getNetworkAttention(mContext) && !WatchControlApplication.getInstance().getIsAppUpdate()) {
            // The version check runs only when network consent has already been stored and the
            // application does not already report an update in progress.
            checkAppVersionFormServer();
        }
    }

    /**
     * checkAppVersionFormServer: check current version from cloud service.
     */
    private void checkAppVersionFormServer() {
        WCLog.d("UpdateAPKManager", "==== checkAppVersionFormServer start ====");
        SharedPreferences perferences = getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
        // A stored "OTA" flag of true skips the check, and a null phone state from
        // AppUpdateManager also skips it, with no error shown.
        if (!perferences.getBoolean("OTA", false) && AppUpdateManager.getInstance(getApplicationContext()) != null) {
            PhoneStateItem phonestate = AppUpdateManager.getInstance(getApplicationContext()).getPhoneStateInfo();
            if (phonestate != null) {
                AppUpdateManager.getInstance(getApplicationContext()).checkVersionFormServer(phonestate);
            }
        }
    }

    /**
     * Must run after setContentView, because each findViewById lookup depends on the inflated
     * watchcontrol_login layout.
     */
    private void initViews() {
        mLoginButton = (Button)findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(this);
        mRegisterButton = (TextView)findViewById(R.id.register_text);
        mRegisterButton.setOnClickListener(this);
        mAccountEditText = (EditText)findViewById(R.id.et_account);
        mAccountEditText.setTypeface(Typeface.SANS_SERIF);
        mPasswordEditText = (EditText)findViewById(R.id.et_pwd);
        mPasswordEditText.setTypeface(Typeface.SANS_SERIF);
        mForgetPassword = (TextView)findViewById(R.id.forget_text);
        mForgetPassword.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        // Closing the dialog here also removes the pending timeout, so no timeout toast appears
        // while the screen is paused.
        closeLoginProgressDialog();
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_login:
                // Either field being empty stops here with a toast, before any network check; a
                // field holding only spaces is not empty and passes.
                if (mAccountEditText.getText().toString().isEmpty()
                        || mPasswordEditText.getText().toString().isEmpty()) {
                    WatchControlApplication.getInstance().showCommonToast(R.string.login_information_not_enough);
                    break;
                }
                // Without stored consent, a dialog asks first. Pressing agree logs in whether or
                // not the checkbox is ticked; the checkbox only decides whether the consent is
                // saved, so the dialog does not appear on later attempts.
                if (!CommonUtil.getNetworkAttention(mContext)) {
                    final NetworkFlowAlertDialog dialog = new NetworkFlowAlertDialog(this);
                    dialog.setAgreeButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null && dialog.isCheckboxChecked()) {
                                CommonUtil.setNetworkAttention(mContext);
                            }
                            // Login starts before the dialog is dismissed, and the dismiss is
                            // skipped if the activity is already finishing.
                            login(mAccountEditText.getText().toString(), mPasswordEditText.getText().toString());
                            if (!isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } else {
                    login(mAccountEditText.getText().toString(), mPasswordEditText.getText().toString());
                }
                break;
            case R.id.forget_text:
                intent = new Intent();
                intent.setClass(this, ResetPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.register_text:
                intent = new Intent();
                intent.setClass(this, WatchControlRegisterActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences settings = this.getSharedPreferences("com.zenrivo.watchcontrol.preference",
                Context.MODE_MULTI_PROCESS);
        // Only a non-empty saved account fills the field. Focus then moves to the password field
        // with the cursor placed at the end of any text in it.
        String account = settings.getString("loginaccount", null);
        if (account != null && !account.isEmpty()) {
            mAccountEditText.setText(account);
            mPasswordEditText.requestFocus();
            Selection.setSelection(mPasswordEditText.getEditableText(), mPasswordEditText.length());
        }
    }

    /**
     * Acts only if the dialog is still showing and the activity is not finishing, so a dialog that
     * was already closed gets no failure toast.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
                closeLoginProgressDialog();
                WatchControlApplication.getInstance().showCommonToast(R.string.operation_failure);
            }
        }
    };

    /**
     * NetworkUtil checks for a live connection, which is separate from the stored consent tested
     * in onClick; with no connection, no dialog or request is made.
     */
    private void login(final String account, final String password) {
        //check the networking available of phone.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            WatchControlApplication.getInstance().showCommonToast(R.string.connection_failed);
            return;
        }
        showLoginProgressDialog(R.string.login_please_wait);
        DataManager.getInstance(getApplicationContext()).login(account, password, new DataManager.ActionCallBack() {
            public void actionSuccess(Object result) {
                // Starts the service only when no instance exists, so a repeated success does not
                // start a second one.
                if (ConntectService.getInstance() == null) {
                    startService(new Intent(getApplicationContext(), ConntectService.class));
                }
                // Saving and syncing run on this worker thread; only dialog changes and navigation
                // are posted back with runOnUiThread.
                new Thread(new  Runnable() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Showing the dialog again with the sync message also restarts the
                                // 60-second timeout, so syncing gets its own full minute.
                                showLoginProgressDialog(R.string.login_sysc_baby_info);
                            }
                        });
                        SharedPreferences perferences = getSharedPreferences("com.zenrivo.watchcontrol.preference",
                                Context.MODE_MULTI_PROCESS);
                        // The saved account is compared, ignoring case, with the field's current
                        // text, not with the account parameter; any difference clears the stored
                        // observed-watch IMEI before the new account is saved.
                        String oldaccount = perferences.getString("loginaccount", "");
                        if (!oldaccount.equalsIgnoreCase(mAccountEditText.getText().toString())) {
                            //clear observe Watches
                            CommonUtil.setObserveWatchIMEI(mContext, "");
                        }
                        SharedPreferences.Editor editor = perferences.edit();
                        editor.putBoolean("isRememberPassword", true);
                        editor.putString("loginaccount", mAccountEditText.getText().toString());
                        // If encryption throws, the password is stored as an empty string and
                        // isRememberPassword is set back to false.
                        String encryptmd5 = "";
                        try {
                            encryptmd5 = new EncryptAndDecryptUtil().encrypt(password);
                        } catch (Exception e) {
                            editor.putBoolean("isRememberPassword", false);
                            e.printStackTrace();
                        }
                        editor.putString("loginpassword", encryptmd5);
                        // commit writes the preferences to storage before returning, which is
                        // acceptable here because this runs on the worker thread.
                        editor.commit();
                        //get user's baby list and baby detailed info
                        CommonUtil.syscAllObserveWatches(getApplicationContext());
                        // Navigation needs both a running ConntectService instance and a logged-in
                        // DataManager. If either is missing, the dialog just closes and the user
                        // stays on this screen with no toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoginProgressDialog();
                                if (ConntectService.getInstance() != null
                                        && DataManager.getInstance(getApplicationContext()).isLogedIn()) {
                                    Intent intent = new Intent(WatchControlLoginActivity.this, WatcherActivity.class);
                                    // FLAG_ACTIVITY_CLEAR_TOP together with finish removes the
                                    // login screen, so going back from WatcherActivity does not
                                    // return here.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    WatchControlApplication.getInstance().showCommonToast(R.string.login_succeed);
                                    finish();
                                }
                            }
                        });
                        // These calls run after the UI task has been queued, so they can still be
                        // working after this activity has finished.
                        CommonUtil.syscCurrentWatchInfo(mContext);
                        // Builds one IMEI per watch that WatchManager holds, in list order; with
                        // two watches the array has length 2 and both entries are filled before
                        // the attention info is requested.
                        String[] watchIMEIs = new String[WatchManager.getInstance().getAllWatches().size()];
                        for (int i = 0; i < watchIMEIs.length; i++) {
                            watchIMEIs[i] = ((WatchInfoItem) WatchManager.getInstance().getAllWatches().get(i))
                                    .getWatchImei();
                        }
                        DataBaseManager.getInstance().setAttentionInfoList(mContext,
                                DataManager.getInstance(getApplicationContext()).getAttentionInfo(watchIMEIs));
                    }

                }).start();

            }

            // The reply is posted to the UI thread. Only a message equal to "Authentication
            // failed", ignoring case, gives the wrong-credentials toast; a null or any other
            // message gives the generic failure toast.
            public void actionFail(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoginProgressDialog();
                        if (msg != null && msg.equalsIgnoreCase("Authentication failed")) {
                            WatchControlApplication.getInstance()
                                    .showCommonToast(R.string.login_failed_account_password_wrong);
                        } else {
                            WatchControlApplication.getInstance().showCommonToast(R.string.login_failed);
                        }
                    }
                });
            }
        });
    }

    /**
     * The dialog is created on first use and cannot be cancelled by the user. Each call removes
     * any pending timeout before posting a new one, so only the latest show is timed.
     */
    private void showLoginProgressDialog(int stringId) {
        if (mProgressDialog == null) {
            mProgressDialog = new MySafeProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
        }

        mProgressDialog.setMessage(getString(stringId));
        mProgressDialog.show();
        /** close the dialog and report failure if it is still showing after a minute */
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 60 * 1000);
    }

    /**
     * The pending timeout is removed only when the dialog was showing; if the dialog is already
     * closed, mRunnable's own isShowing check keeps it from acting.
     */
    private void closeLoginProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mHandler.removeCallbacks(mRunnable);
        }
    }

}
