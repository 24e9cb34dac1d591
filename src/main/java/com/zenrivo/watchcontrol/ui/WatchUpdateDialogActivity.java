/*
 * Shows a watch image update prompt in a dialog-styled activity, driven entirely by the launching
 * intent's extras. onCreate handles download type 6: it reads the version, the description JSON
 * and the byte size, builds the dialog text through parseDialogContext and parseFileSize, and
 * wires the buttons. The positive listener re-reads the download extras and passes them to the
 * WatchUpdateManager looked up from ConntectService, then finishes. When the intent marks the
 * update as mandatory, the negative button and a second back press both clear the application's
 * update flags and exit the whole application instead of only closing the dialog.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.WatchUpdateManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchUpdateDialogActivity extends CommonDialogActivity {
    private static final String TAG = "UpdateAPKManager";
    private TextView mDialogContent;
    private TextView mDialogTitle;
    private TextView mPositiveButton;
    private TextView mNegativeButton;
    private TextView mAttentionContent;
    /**
     * Time of the last back press that showed the exit toast under a mandatory update. Because it
     * starts at 0, the first press always shows the toast.
     */
    private long clickTime = 0;
    // current dialog is must update or not
    int isMustUpdate;

    String updateVersion;

    String updateDesc;

    String downloadurl;

    String filename;

    int imagesize;

    int filesize;

    /**
     * Dialog body from parseDialogContext; null when the version or description is missing or the
     * description is not valid JSON.
     */
    String context;

    String url;

    /**
     * Filled only when the positive button is pressed, from ConntectService.
     */
    private WatchUpdateManager mWatchUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrap_content_dialog);
        // Touches outside the dialog must not close it, so it closes only through its buttons or
        // the back key.
        setFinishOnTouchOutside(false);
        initView();

        Intent intent = getIntent();
        // A missing extra defaults to 0, which falls to the default branch and leaves isMustUpdate
        // at 0.
        int type = intent.getIntExtra("downloadtype", 0);
        switch (type) {
            // new watch image available
            case 6:
                if (null != mAttentionContent) {
                    mAttentionContent.setVisibility(View.VISIBLE);
                }
                // Only 1 marks the update as mandatory; any other value, including the -1 default,
                // is treated as optional.
                isMustUpdate = intent.getIntExtra("updatemust", -1);
                WCLog.d(TAG, "[AppUpdateDialogActivity][onCreate]donwloadtype = "
                        + type + " isMust = " + isMustUpdate);
                WCLog.d(TAG,
                        "[AppUpdateDialogActivity][onCreate]WatchImage type download start");
                updateVersion = intent.getStringExtra("updateversion");
                updateDesc = intent.getStringExtra("updatedesc");
                // Size in bytes; -1 when absent, which parseFileSize renders as the text "-1".
                imagesize = intent.getIntExtra("filesize", -1);
                WCLog.d(TAG, "app updatedesc :" + updateDesc);
                context = parseDialogContext(updateVersion, updateDesc, imagesize);
                if (null != mDialogTitle) {
                    mDialogTitle.setText(R.string.watch_update_title);
                } else {
                    WCLog.d(TAG, "mDialogTitle is null");
                    // These early returns skip all remaining setup, so neither button gets a click
                    // listener.
                    return;
                }
                if (null != context) {
                    mDialogContent.setText(context);
                } else {
                    WCLog.d(TAG, "the software context is null");
                    return;
                }
                if (null != mPositiveButton && null != mNegativeButton) {
                    mPositiveButton.setText(R.string.update_Positive);
                    if (1 == isMustUpdate) {
                        mNegativeButton.setText(R.string.watchcontrol_network_indicator_exit);
                    } else {
                        mNegativeButton.setText(R.string.update_Negative);
                    }
                } else {
                    if (null == mPositiveButton) {
                        WCLog.d(TAG, "mPositiveButton is null");
                        return;
                    }
                    if (null == mNegativeButton) {
                        WCLog.d(TAG, "mNegativeButton is null");
                        return;
                    }

                }

                // The positive listener is attached only in this branch; other download types
                // leave the positive button without one.
                setOnClickPositiveListener(mWatchUpdateListener);
                break;
            default:
                WCLog.d(TAG,
                        "[AppUpdateDialogActivity][onCreate]don't defined donwloadtype");
                break;
        }

        // Runs for every download type. In the default branch isMustUpdate is still 0, so the
        // negative button only finishes this activity.
        if (1 == isMustUpdate) {
            mNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WCLog.e(TAG, "press cancle button to exit application");
                    // Clears both update flags on the application singleton, finishes this
                    // activity unless it is already finishing, then asks the application to exit.
                    WatchControlApplication.getInstance().setIsAppUpdate(false);
                    WatchControlApplication.getInstance().setIsWatchUpdate(false);
                    if (!isFinishing()) {
                        finish();
                    }
                    WatchControlApplication.getInstance().exitApplication();
                }
            });
        } else {
            mNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }

    private void initView() {
        mDialogContent = (TextView) findViewById(R.id.update_dialog_content);
        mDialogTitle = (TextView) findViewById(R.id.update_dialog_title);
        mPositiveButton = (TextView) findViewById(R.id.update_confirm_button);
        mNegativeButton = (TextView) findViewById(R.id.update_cancel_button);
        mAttentionContent = (TextView) findViewById(R.id.update_dialog_attention);

    }

    /**
     * Builds three parts: the version label followed by "V" and the version, the size label
     * followed by the megabyte text and " MB", then the description label followed by the
     * "content" of each element of desc. desc must be a JSON array of objects, each holding a
     * string "content"; entries are appended back to back with no separator, so
     * [{"content":"a"},{"content":"b"}] ends the text with "ab". Returns null if version or desc
     * is null, or if desc fails to parse or an element lacks "content".
     */
    public String parseDialogContext(String version, String desc, int size) {
        try {
            String filesizeStr;
            filesizeStr = parseFileSize(size);
            StringBuilder context = new StringBuilder();
            if (null != version && null != desc) {
                context.append(getResources().getString(R.string.update_version))
                        .append("V").append(version).append("\n")
                        .append(getResources().getString(R.string.update_filesize))
                        .append(filesizeStr).append(" MB").append("\n")
                        .append(getResources().getString(R.string.update_desc));
                JSONArray jsonArray = new JSONArray(desc);
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    context.append(jsonObject
                            .getString("content"));
                }
            } else {
                WCLog.d(TAG, "[AppUpdateDialogActivity][parseDialogContext]"
                        + " version or desc is null");
                return null;
            }
            WCLog.d(TAG,
                    "[AppUpdateDialogActivity][parseDialogContext]the context:"
                            + context);
            return context.toString();
        } catch (JSONException e) {
            LogWriter.d(TAG,
                    "getDialogContext happen force close." + e.getMessage());
            return null;
        }
    }

    /**
     * Converts bytes to megabytes with the pattern "#.00": 5242880 gives 5.0 and then "5.00",
     * 1572864 gives "1.50", and 524288 gives ".50" because the integer digit is optional. The -1
     * sentinel for an unknown size comes back as "-1".
     */
    public String parseFileSize(int size) {
        String filesizeString;
        if (size != -1) {
            double filesize = (double) size / (1024 * 1024);
            DecimalFormat df = new DecimalFormat("#.00");
            filesizeString = df.format(filesize);
            WCLog.d(TAG,
                    "[AppUpdateDialogActivity][parseDialogContext]filesize="
                            + filesize + "filesizeString:"
                            + filesizeString);
        } else {
            filesizeString = "" + size;
        }

        return filesizeString;
    }

    /**
     * Points the base class hook at this layout's confirm button; onCreate calls it only after
     * initView has looked up mPositiveButton.
     */
    @Override
    public void setOnClickPositiveListener(View.OnClickListener listener) {
        mPositiveButton.setOnClickListener(listener);
    }

    @Override
    public void setDialogOneButton(boolean isOnButton) {
        super.setDialogOneButton(isOnButton);
        if (isOnButton) {
            mNegativeButton.setVisibility(View.GONE);
        } else {
            mNegativeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the download URL, version and size again from the launching intent rather than from
     * the values stored in onCreate. The request is sent only when the service instance exists,
     * the URL is non-empty and the manager lookup returns non-null. The activity finishes in every
     * case. A true result from requestWacthUpdate clears the current watch's new-version flag.
     */
    private View.OnClickListener mWatchUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isDown = false;
            if (null != ConntectService.getInstance()) {
                Intent intent = getIntent();
                downloadurl = intent.getStringExtra("downloadurl");
                updateVersion = intent.getStringExtra("updateversion");
                imagesize = intent.getIntExtra("filesize", -1);
                mWatchUpdateManager = (WatchUpdateManager) ConntectService
                        .getInstance().getSerivce(
                                "8",
                                "watchupdateservice");
                if (null == downloadurl || downloadurl.isEmpty()) {
                    LogWriter
                            .d(TAG,
                                    "[AppUpdateDialogActivity][mWatchUpdateListener]downloadurl is null");
                } else {
                    if (null == mWatchUpdateManager) {
                        LogWriter
                                .d(TAG,
                                        "[AppUpdateDialogActivity][mWatchUpdateListener]WatchUpdateManager is null");
                    } else {
                        isDown = mWatchUpdateManager.requestWacthUpdate(
                                2,
                                "8",
                                downloadurl, updateVersion, imagesize);
                        if (isDown) {
                            CommonUtil.setCurrentWatchHasNewVersion(false);
                        }
                    }
                }
            }
            finish();
        }
    };

    /**
     * Under a mandatory update, the back key never reaches super, so it cannot close the dialog;
     * it goes to exit() instead. All other keys, and back under an optional update, use the base
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        WCLog.d(TAG, "onKeyDown" + keyCode);
        boolean isExit = true;
        if (1 == isMustUpdate && keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            isExit = false;
        } else {
            isExit = super.onKeyDown(keyCode, event);
        }
        return isExit;
    }

    /**
     * Two-press exit. A press more than 2000 ms after the last recorded press shows the "press
     * back" toast and records its time. A press within 2000 ms clears the update flags and exits
     * the application. For example, presses at 10000 and 11500 ms exit; presses at 10000 and 12500
     * ms show the toast again.
     */
    private void exit() {
        if ((System.currentTimeMillis() - clickTime) > 2000) {
            WatchControlApplication.getInstance().showCommonToast(
                    R.string.press_back_exit_program);
            clickTime = System.currentTimeMillis();
        } else {
            WCLog.e(TAG, "exit application");
            WatchControlApplication.getInstance().setIsAppUpdate(false);
            WatchControlApplication.getInstance().setIsWatchUpdate(false);
            if (!isFinishing()) {
                finish();
            }
            WatchControlApplication.getInstance().exitApplication();
        }
    }
}
