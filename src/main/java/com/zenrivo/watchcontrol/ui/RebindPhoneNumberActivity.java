/*
 * Lets the user move their account to a new phone number in two stages: request an SMS code for
 * the typed number, then submit that code so DataManager rebinds the account. A four-digit code is
 * generated locally and kept in mVerifyCode. A Timer ticks once a second on its own thread and
 * posts countdown messages to mHandler, which makes the view changes for the countdown, the send
 * failures and the rebind outcome, and clears the code when the countdown ends or a send fails.
 * Each rebind request queues a 20-second timeout message, which either callback outcome removes.
 * On success the new number goes into the account manager, shared preferences and the current
 * watch's family and emergency-contact lists, and then the screen closes.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.sms.SendSMS;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.security.SecureRandom;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RebindPhoneNumberActivity extends CommonActivity implements View.OnClickListener{

    private Context mContext;
    private EditText mNewAccount;
    private EditText mCode;
    private Button mCodeButton;
    private Button mRebindButton;
    /**
     * Code most recently sent by SMS; null means no code is pending, which makes every rebind
     * attempt fail the code check.
     */
    private String mVerifyCode;
    /**
     * Number captured when the rebind is submitted; actionFail reads it back to remember a number
     * the server reported as taken.
     */
    private String mPhoneNumber;
    private Timer mTimer;
    /**
     * What-codes for mHandler: 0 to 6 belong to sending the code and its countdown, 7 and 8 to the
     * rebind request.
     */
    private final int SMS_SEND_TIMEOUT = 0;
    private final int SMS_SEND_FAILED = 1;
    private final int SMS_SEND_TIMER = 2;
    private final int SMS_SEND_TIMER_END = 3;
    private final int SMS_SEND_NETWORK_ERROR = 4;
    private final int SMS_SEND_MAX_LIMIT_FAILED = 5;
    private final int SMS_SEND_TIME_ERROR = 6;
    private final int SMS_REBIND_TIMEOUT = 7;
    private final int SMS_REBIND_SUCCESS = 8;
    /**
     * Bundle key carrying the seconds left in SMS_SEND_TIMER messages.
     */
    private final String SECOND_KEY = "second";
    /**
     * Written by the timer thread and reset to 120 by timer().
     */
    private int remainingSeconds = 0;
    /**
     * Number the server rejected as already registered; both the code request and the rebind
     * refuse it locally with the conflict toast.
     */
    private String mReName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.watchcontrol_rebindphonenumber);
        initView();
    }
    
    private void initView() {
        mNewAccount = (EditText) findViewById(R.id.new_account);
        mCode = (EditText) findViewById(R.id.verification_code);
        mCodeButton = (Button) findViewById(R.id.verification_button);
        mCodeButton.setOnClickListener(this);
        mRebindButton = (Button) findViewById(R.id.rebind);
        mRebindButton.setOnClickListener(this);
    }

    
    /**
     * Checks in order that a number is typed, that it isn't the number already reported as taken,
     * that a code is typed, that the code matches and that the network is up, showing a toast and
     * stopping at the first failure.
     */
    private void ChangePhoneNumber(){
        mPhoneNumber = mNewAccount.getText().toString();
        String verifycode = mCode.getText().toString();
        if (mPhoneNumber == null || mPhoneNumber.isEmpty()) {
            WatchControlApplication.getInstance().showCommonToast(R.string.register_account_cannot_empty);
        }else if (mReName != null && !mReName.isEmpty() && (mReName.equals(mPhoneNumber)))
        {
            WatchControlApplication.getInstance().showCommonToast(R.string.register_account_conflict);
        }else if (verifycode.isEmpty()){
            WatchControlApplication.getInstance().showCommonToast(R.string.forget_password_input_verification_code);
        }else if (mVerifyCode == null || !(mVerifyCode == null||mVerifyCode.equalsIgnoreCase(verifycode))){
            WatchControlApplication.getInstance().showCommonToast(R.string.forget_password_verification_code_error);
        } else if (!NetworkUtil.isNetworkAvailable(RebindPhoneNumberActivity.this)) {
            WatchControlApplication.getInstance().showCommonToast(R.string.connection_failed);
        } else {
                // The button stays disabled while the request is pending and is re-enabled by
                // SMS_SEND_TIMER_END or SMS_REBIND_TIMEOUT.
                mRebindButton.setEnabled(false);
                mRebindButton.setText(R.string.familymember_mod_moding);
                //start timer
                mHandler.sendEmptyMessageDelayed(SMS_REBIND_TIMEOUT, 20000);
                // If neither callback arrives within the 20 seconds queued above,
                // SMS_REBIND_TIMEOUT unlocks the form and reports failure; both callback paths
                // remove that pending message.
                DataManager.getInstance(getApplicationContext()).reBindPhoneNumber(mPhoneNumber, new MyActionCallBack());
        }
    }
    
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
            case R.id.verification_button:
                String phonenumber = mNewAccount.getText().toString();
                if (phonenumber.isEmpty()){
                    WatchControlApplication.getInstance().showCommonToast(R.string.register_account_cannot_empty);
                }else if (null != mReName && !mReName.isEmpty() && (mReName.equals(phonenumber)))
                {
                    WatchControlApplication.getInstance().showCommonToast(R.string.register_account_conflict);
                } else if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
                }else {
                    // A new code replaces any earlier one, so only the most recent SMS can pass
                    // the check in ChangePhoneNumber.
                    mVerifyCode=Integer.toString(getRandomNumber());
                    new SendSMS().sendSMS(phonenumber, mVerifyCode, mHandler);
                    // These are enabled here, but the first countdown tick, which timer() posts at
                    // once, disables both until the countdown ends or sending fails.
                    mCodeButton.setEnabled(true);
                    mNewAccount.setEnabled(true);
                    
                    //start timer
                    timer();
                    
                }
                break;
                
            case R.id.rebind:
                ChangePhoneNumber();
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Restarts the countdown at 120 seconds, cancelling any earlier Timer first so its task stops
     * decrementing remainingSeconds.
     */
    private void timer() {
        //init time is 120s
        remainingSeconds = 120;
        
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        
        mTimer = new Timer();
        TimerTask task = new timertask();
        // First tick at once, then one every second: the ticks show 120, 119, … 1, and the tick
        // after that, about 120 s in, posts SMS_SEND_TIMER_END.
        mTimer.schedule(task,0,1000);
    }
    
    /**
     * Runs on the Timer's thread, so it only posts messages and leaves the view changes to
     * mHandler on the main thread.
     */
    class timertask extends TimerTask {
        public void run() {
            if (remainingSeconds < 1) {
                mHandler.sendEmptyMessage(SMS_SEND_TIMER_END);
            } else {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putInt(SECOND_KEY, remainingSeconds);
                msg.setData(data);
                msg.what = SMS_SEND_TIMER;
                mHandler.sendMessage(msg);
                remainingSeconds--;
            }
        }
    }
    
    // four-digit verification code (1000..9999)
    private int getRandomNumber(){
        return 1000 + new SecureRandom().nextInt(9000);
    }

    /**
     * Created as a field of the activity, so it handles messages on the main thread; the timer
     * task, SendSMS and the rebind callback all post to it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Drops the pending code and unlocks input but leaves the Timer running, so the
                // next tick locks them again.
                case SMS_SEND_TIMEOUT: {
                    mVerifyCode = null;
                    mCodeButton.setEnabled(true);
                    mNewAccount.setEnabled(true);
                    break;
                }
                // This and the other send-failure cases follow one pattern: clear the code,
                // restore the button label, stop the countdown and show their own toast.
                case SMS_SEND_FAILED: {
                    mVerifyCode = null;
                    mCodeButton.setEnabled(true);
                    mNewAccount.setEnabled(true);
                    mCodeButton.setText(getString(R.string.forget_password_get_verification_code));
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.register_account_sms_failed);
                    break;
                }
                case SMS_SEND_TIMER: {
                    mCodeButton.setEnabled(false);
                    mNewAccount.setEnabled(false);
                    Bundle data = msg.getData();
                    // The label is the seconds left followed by the timer text; with 45 seconds
                    // left it begins with "45".
                    mCodeButton.setText(data.getInt(SECOND_KEY) + getString(R.string.register_account_sms_timer));
                    break;
                }
                // Also posted by actionFail, so besides ending the countdown it resets the rebind
                // button and removes the pending rebind timeout; the code is cleared, so a new one
                // must be requested.
                case SMS_SEND_TIMER_END: {
                    //finish rebind phoneumber request
                    removeMessages(SMS_REBIND_TIMEOUT);
                    
                    mVerifyCode = null;
                    mCodeButton.setEnabled(true);
                    mNewAccount.setEnabled(true);
                    mRebindButton.setEnabled(true);
                    mCodeButton.setText(getString(R.string.forget_password_get_verification_code));
                    mRebindButton.setText(R.string.rebind_the_phone_number);
                    
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    break;
                }
                case SMS_SEND_NETWORK_ERROR: {
                    mVerifyCode = null;
                    mCodeButton.setEnabled(true);
                    mNewAccount.setEnabled(true);
                    mCodeButton.setText(getString(R.string.forget_password_get_verification_code));
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
                    break;
                }
                case SMS_SEND_MAX_LIMIT_FAILED: {
                    mVerifyCode = null;
                    mCodeButton.setEnabled(true);
                    mNewAccount.setEnabled(true);
                    mCodeButton.setText(getString(R.string.forget_password_get_verification_code));
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.register_account_sms_limit_failed);
                    break;
                }
                case SMS_SEND_TIME_ERROR:{
                    mVerifyCode = null;
                    mCodeButton.setEnabled(true);
                    mNewAccount.setEnabled(true);
                    mCodeButton.setText(getString(R.string.forget_password_get_verification_code));
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.register_account_sms_time_error);
                    break;
                }
                // Reached when no rebind callback arrived within 20 seconds; it resets the whole
                // form and clears the code.
                case SMS_REBIND_TIMEOUT: {
                    mVerifyCode = null;
                    mCodeButton.setEnabled(true);
                    mNewAccount.setEnabled(true);
                    mRebindButton.setEnabled(true);
                    mCodeButton.setText(getString(R.string.forget_password_get_verification_code));
                    mRebindButton.setText(R.string.rebind_the_phone_number);
                    
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    WatchControlApplication.getInstance().showCommonToast(R.string.update_request_fail);
                        break;
                    }
                // The controls are not reset here because actionSuccess finishes the activity
                // right after posting this.
                case SMS_REBIND_SUCCESS: {
                    removeMessages(SMS_REBIND_TIMEOUT);
                    
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    /**
     * Receives the outcome of reBindPhoneNumber.
     */
    class MyActionCallBack implements DataManager.ActionCallBack {

        @Override
        public void actionFail(String message) {
            // Posting SMS_SEND_TIMER_END first removes the 20-second timeout and unlocks the form
            // before the reason is shown.
            mHandler.sendEmptyMessage(SMS_SEND_TIMER_END);
            // Server messages are matched as literal text, ignoring case; a null or unrecognised
            // message gets the generic failure toast.
            if (message!=null && message.equalsIgnoreCase("phone is registered!"))
            {
                // From now on, code requests and rebinds for this number stop locally with the
                // conflict toast.
                mReName = mPhoneNumber;
                WatchControlApplication.getInstance().showCommonToast(R.string.register_account_conflict);
            }
            else if (message!=null && message.equalsIgnoreCase("this number is not phone number"))
            {
                WatchControlApplication.getInstance().showCommonToast(R.string.rebind_phonenumber_error);
            }
            else
                WatchControlApplication.getInstance().showCommonToast(R.string.rebind_phonenumber_fail);
        }

        @Override
        public void actionSuccess(Object object) {
            mHandler.sendEmptyMessage(SMS_REBIND_SUCCESS);
            WatchControlApplication.getInstance().showCommonToast(R.string.rebind_phonenumber_success);
            // The new number is read again from the input field, not from mPhoneNumber.
            ClientAccountManager.getInstance().setLoginPhonenumber(mNewAccount.getText().toString());
            SharedPreferences sharepref = getSharedPreferences(
                            "com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sharepref.edit();
            editor.putString("loginaccount", mNewAccount.getText().toString());
            // commit writes the preferences synchronously, with the login account replaced and
            // SHORTNUMBER removed.
            editor.remove("SHORTNUMBER");
            editor.commit();
            //change the family member phone number
            if(WatchManager.getInstance().getCurrentWatch()!=null){
                // Only members whose id equals the JID derived from the current login account get
                // the new number; nothing changes when no watch is selected.
                List<FamilyMemberItem> memberlist = WatchManager.getInstance().getCurrentWatch().getAllFamilyMember();
                for(int i=0;i<memberlist.size();i++){
                    if (memberlist.get(i).getMemberId().equals(DataManager.getInstance(getApplicationContext()).getJid(ClientAccountManager.getInstance().getLoginAccount()))) {
                        memberlist.get(i).setMemberPhone(mNewAccount.getText().toString());
                    }
                }
                //change emergency contacts
                List<EmergencyContactItem> contactlist = WatchManager.getInstance().getCurrentWatch().getEmergencyContacts();
                for(int i=0;i<contactlist.size();i++)
                {
                    // Contacts are matched on the same JID, here ignoring case.
                    if (contactlist.get(i).getContactJid().equalsIgnoreCase(DataManager.getInstance(getApplicationContext()).getJid(ClientAccountManager.getInstance().getLoginAccount()))) {
                        contactlist.get(i).setContactPhone(mNewAccount.getText().toString());
                    }
                }
            }
            // Closing here leaves the screen to the activity underneath.
            finish();
        }
    }

    
}
