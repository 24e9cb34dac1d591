/*
 * Shows an alert in a dialog-style screen whose text CommonUtil.getContentByType builds from the
 * intent's "infotype" and other extras. The check button opens AttentionInfoActivity as single-top
 * and closes this screen. onNewIntent reads a newly delivered intent the same way, so a later
 * alert replaces the text shown. For type 11 it also keeps the watch account and number extras.
 * showEditNickNameDialog builds a phone-number edit dialog limited to 11 characters, and both of
 * its buttons close the screen.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.view.EditDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;

public class AttentionDialogActivity extends CommonDialogActivity {

    private int type;
    private Context mContext;
    private String timestamp;
    private String watchaccount = null;
    private String watchphonenumber = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentTitle(R.string.attention_title);
        Intent intent = getIntent();
        // The launching intent must carry extras with "infotype"; getExtras() is dereferenced
        // directly.
        type = intent.getExtras().getInt("infotype");
        mContext = this;
        String message = CommonUtil.getContentByType(mContext, type, intent);
        timestamp = intent.getExtras().getString("infotime");
        setContentText(message);
        setPositiveButton(R.string.button_check);
        setNegativeButton(R.string.button_close);
        // Only the positive button gets a listener here.
        setOnClickPositiveListener(mCheckContentListener);
        // The watch account and number are read only for type 11 alerts; for other types these
        // fields keep any earlier values.
        if (type == 11) {
            watchaccount = intent.getExtras().getString("watchaccount");
            watchphonenumber = intent.getExtras().getString("watchnumber");
        }


    }

    private View.OnClickListener mCheckContentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(AttentionDialogActivity.this, AttentionInfoActivity.class);
            // With SINGLE_TOP, an AttentionInfoActivity already on top of the task is reused
            // instead of stacked again.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    };

    private void showEditNickNameDialog(String watchaccount) {

        final EditDialog mDialog = new EditDialog(this);

        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);


        mDialog.setEditMaxLength(11);
        mDialog.setTextWatcher(2);
        mDialog.setTitle(R.string.watchinfo_settings_phonenumber);

        mDialog.setOnPositiveButtonClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both buttons dismiss only while the activity is not finishing, then finish it
                // either way.
                if (!isFinishing()) {
                    mDialog.dismiss();
                }
                finish();
            }
        });

        mDialog.setOnCancelButtonClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!isFinishing()) {
                    mDialog.dismiss();
                }
                finish();
            }
        });

        if (!isFinishing()) {
            mDialog.show();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Fields are taken from the delivered intent directly; getIntent() still returns the first
        // intent because setIntent is not called.
        type = intent.getExtras().getInt("infotype");
        mContext = this;
        String message = CommonUtil.getContentByType(mContext, type, intent);
        timestamp = intent.getExtras().getString("infotime");
        setContentText(message);
        if (type == 11) {
            watchaccount = intent.getExtras().getString("watchaccount");
            watchphonenumber = intent.getExtras().getString("watchnumber");
        }
        super.onNewIntent(intent);
    }
}
