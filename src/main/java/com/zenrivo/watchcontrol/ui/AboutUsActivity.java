/*
 * Shows the app name and version above a one-row list whose only item starts an app update check.
 * Tapping the row passes network, download-in-progress and 2-second click-interval checks. It then
 * shows a non-cancelable progress dialog and asks ConntectService's update manager to query the
 * server. The answer arrives through MyControlListener, registered in onCreate and cleared in
 * onDestroy, which posts MSG_APP_VERSION so the handler closes the dialog. If no answer comes
 * within 10 seconds, mRunnable closes the dialog and shows a failure toast.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.PhoneStateItem;
import com.zenrivo.watchcontrol.manager.AppUpdateManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;
import com.zenrivo.watchcontrol.utils.UpdateUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutUsActivity extends CommonActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private LinearLayout mCheckUpdate;
    private MySafeProgressDialog mProgressDialog;
    /**
     * Time in milliseconds of the last accepted update click; starting at 0 lets the first click
     * pass judgeAppClickInterval.
     */
    private long clickTime = 0;
    
    private TextView mVersion;
    
    private static final int MSG_APP_VERSION = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        mVersion = (TextView)this.findViewById(R.id.about_us_version);
        mVersion.setText(getString(R.string.app_name) + " " + getAppVersion());
        mListView = (ListView) this.findViewById(R.id.about_us_lv);
        
        // SimpleAdapter binds each map's TEXT and IMAGE values to sys_tv and sys_iv by matching
        // positions in names and the id array. With a single row, onItemClick never has to look at
        // position.
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();  
        String[] names = new String[] { "TEXT", "IMAGE"};  
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put("TEXT", getString(R.string.check_update));
        map.put("IMAGE", R.drawable.ic_watch_refresh);
        listItem.add(map);
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), listItem,
                R.layout.system_setting_item, names, new int[] {
                        R.id.sys_tv, R.id.sys_iv});
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        // Registers for the update response; onDestroy sets the listener back to null so the
        // manager stops calling into this activity after it is gone.
        AppUpdateManager.getInstance(
                getApplicationContext()).setReceiveControlListener(new MyControlListener());

    }
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_APP_VERSION:
                closeProgressDialog();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUpdateManager.getInstance(getApplicationContext()).setReceiveControlListener(null);
    }
    
    /**
     * Only onAppUpgradResponse acts. It posts a message instead of closing the dialog itself, so
     * the close runs on the handler's thread.
     */
    class MyControlListener implements DataControlListener.OperationControlListener {

        public void onWatchVersionResponse() {
            
        }

        public void onAppUpgradResponse() {
            AboutUsActivity.this.handler.sendEmptyMessage(MSG_APP_VERSION);
        }

        public void onLocationFrequency(boolean isSuccess, int frequency) {
            
        }

        public void onShowWatchControlStateResponse(boolean isSuccess, boolean isShow,
                String account) {
            
        }

        public void onAutoAnswerCallResponse(boolean isSuccess) {
            
        }
        
        public void onQuietTimeResponse(String status) {
        }

        @Override
        public void onAutoSleepResponse(String status) {
            
        }

        @Override
        public void onScreenAlwaysOnResponse(boolean isSuccess) {
            
        }
    }

    /**
     * Does nothing when ConntectService has no instance or no phone state is available. In that
     * case the dialog already shown is closed only by the 10-second timeout.
     */
    public void checkAppVersionFormServer() {
        WCLog.d("UpdateAPKManager", "==== systemsetting checkAppVersionFormServer start ====");
        if (ConntectService.getInstance() != null) {
            PhoneStateItem phoneStateItem = ConntectService.getInstance().getAppUpdateManager()
                    .getPhoneStateInfo();
            if (phoneStateItem != null) {
                ConntectService.getInstance().getAppUpdateManager()
                        .checkVersionFormServer(phoneStateItem);
            } else {
                LogWriter.e("UpdateAPKManager",
                        "[checkAppVersionFormServer] phoneStateItem is null");
            }
        }
    }

    /**
     * Returns an empty string if the package lookup fails, so the title then reads as the app name
     * followed by a space.
     */
    private String getAppVersion() {
        String version = "";
        try {
            PackageInfo pkInfo = getApplicationContext().getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = pkInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    
    /**
     * Kept apart from handler and used only for the timeout runnable, so
     * removeCallbacks(mRunnable) cancels the timeout without touching queued messages.
     */
    private Handler mHandler = new Handler();
    /**
     * Reuses an open dialog and only changes its message. Each call schedules another timeout, and
     * closeProgressDialog removes every pending post of mRunnable at once.
     */
    public void showProgressDialog(int id) {
        if (mProgressDialog == null) {
            mProgressDialog = new MySafeProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(getString(id));
        mProgressDialog.show();

        // Time out the update request after 10 seconds
        mHandler.postDelayed(mRunnable, 10000);
    }
    
    /**
     * Nulling the field makes the next showProgressDialog build a new dialog. The timeout is
     * cancelled only when a dialog was actually showing.
     */
    public void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mHandler.removeCallbacks(mRunnable);
        }
    }
    
    /**
     * Checks the dialog again, so a timeout that fires after a normal close shows no failure
     * toast.
     */
    Runnable mRunnable = new Runnable() {
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                closeProgressDialog();
                WatchControlApplication.getInstance().showCommonToast(R.string.update_request_fail);
            }
        }
    };
    
    /**
     * Accepts a click only if more than 2000 ms passed since the last accepted one. Example: after
     * a click accepted at 10000, a click at 11500 (1500 apart) is rejected and leaves clickTime
     * unchanged; one at 12100 (2100 apart) is accepted.
     */
    public boolean judgeAppClickInterval() {
        if(System.currentTimeMillis() - clickTime > 2000) {
            clickTime = System.currentTimeMillis();
            
            return true;
        }else {
            WatchControlApplication.getInstance().showCommonToast(R.string.watch_update_click_interval);
            return false;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            WatchControlApplication.getInstance().showCommonToast(
                    getApplicationContext().getResources().getString(
                            R.string.check_the_network_settings));
            return;
        }
        if(UpdateUtil.isDownLoading()) {
            WatchControlApplication.getInstance().showCommonToast(R.string.watch_update_notify_tick);
            return;
        }
        WatchControlApplication.getInstance().setIsAppUpdate(false);
        WatchControlApplication.getInstance().setIsClickAppUpdate(true);
        // A click rejected here still leaves both flags as set on the two lines above.
        if (WatchControlApplication.getInstance().getIsAppUpdate() || !judgeAppClickInterval()) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(this)) {
            WatchControlApplication.getInstance().showCommonToast(
                    getApplicationContext().getResources().getString(
                            R.string.check_the_network_settings));
            return;
        }
        // The dialog is shown first, so its 10-second timeout runs even if
        // checkAppVersionFormServer sends nothing.
        showProgressDialog(R.string.update_version_progress);
        checkAppVersionFormServer();

    }

}
