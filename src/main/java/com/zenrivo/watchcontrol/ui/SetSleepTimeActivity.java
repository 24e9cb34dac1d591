/*
 * Lets the user pick the start and end of one sleep period in minutes since midnight, where the
 * end may fall on the next day, and returns it to the caller as result extras. onCreate reads the
 * values passed in the launch intent and reduces the end to a clock time for display. The two row
 * click handlers reopen a shared time picker to change either value. While editing, the end is
 * held as a plain clock time, and a next-day label shows whenever start is not before end. The
 * complete menu item adds 24 hours to such an end, rejects an exact match with any other entry,
 * and finishes with RESULT_OK.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.SleepTimeItem;
import com.zenrivo.watchcontrol.ui.view.CustomTimePickerDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class SetSleepTimeActivity extends CommonActivity implements View.OnClickListener {

    private CustomTimePickerDialog mTimeDialog;
    private View mStartTimeLayout;
    private View mEndTimeLayout;
    private TextView mStartTimeTV;
    private TextView mEndTimeTV;
    private TextView mTomorrowTV;
    private Context mContext;
    private int mStartTimeMinutes = 20 * 60;
    /**
     * The default end is 08:00 the next day, 480 + 1440 = 1920 minutes; onCreate reduces it to 480
     * for display.
     */
    private int mEndTimeMinutes = 8 * 60 + 24 * 60;
    private List<SleepTimeItem> mTempItems = new ArrayList<SleepTimeItem>();
    /**
     * Index of the entry being edited in mTempItems, skipped during the duplicate check; -1
     * matches no index.
     */
    private int mPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_profile_time);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A nonzero end time marks an edit of an existing entry; only then are start and end taken
        // from the extras.
        if(bundle.getInt("endtime") != 0){//it means it come from edit operation
            mStartTimeMinutes=bundle.getInt("starttime");
            mEndTimeMinutes=bundle.getInt("endtime");
        }
        // Other entries from the caller, kept only for the duplicate check on completion.
        mTempItems = CommonUtil.convertDataToItems(bundle.getString("data"));
        mPosition = bundle.getInt("position");
        
        mStartTimeLayout = findViewById(R.id.start_time_layout);
        mStartTimeLayout.setOnClickListener(this);
        mStartTimeTV = (TextView) findViewById(R.id.starttime);
        mStartTimeTV.setText(CommonUtil.convertMinutesToString(this, mStartTimeMinutes));
        mEndTimeLayout = findViewById(R.id.over_time_layout);
        mEndTimeLayout.setOnClickListener(this);
        mEndTimeTV = (TextView) findViewById(R.id.overtime);
        // A stored end of a day or more is shifted back by 1440 (1920 becomes 480) so the text
        // view and picker hold a clock time; the label below restores the next-day meaning.
        if(mEndTimeMinutes - 24 * 60>=0){
            mEndTimeMinutes-=24 * 60;
        }
        mEndTimeTV.setText(CommonUtil.convertMinutesToString(this, mEndTimeMinutes));
        mTomorrowTV = (TextView) findViewById(R.id.tomorrowTV);
        mTomorrowTV.setText(getResources().getString(R.string.second_day));
        if (mStartTimeMinutes < mEndTimeMinutes) {
            mTomorrowTV.setVisibility(View.GONE);
        } else {
            mTomorrowTV.setVisibility(View.VISIBLE);
        }
        // mContext is assigned last, so the code above passes this directly; the dialog listeners
        // that use mContext run only after onCreate returns.
        mContext = SetSleepTimeActivity.this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_time_layout:
                // One picker serves both rows, so its title, current time and positive listener
                // are reset on each open.
                if (mTimeDialog == null) {
                    mTimeDialog = new CustomTimePickerDialog(this);
                }
                mTimeDialog.setTitle(getResources().getString(R.string.electronic_fence_setting_entertime));
                mTimeDialog.setCanceledOnTouchOutside(false);
                mTimeDialog.setCurrentTime(mStartTimeMinutes / 60, mStartTimeMinutes % 60);
                mTimeDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTimeDialog.clearFocus();
                        int hourOfDay = mTimeDialog.getContentHourText();
                        int minute = mTimeDialog.getContentMinuteText();
                        mStartTimeMinutes = hourOfDay * 60 + minute;
                        mStartTimeTV.setText(CommonUtil.convertMinutesToString(mContext, mStartTimeMinutes));
                        
                        // A start at or after the end means the period ends the next day, e.g.
                        // start 1320 with end 360.
                        if (mStartTimeMinutes >= mEndTimeMinutes) {
                            mTomorrowTV.setVisibility(View.VISIBLE);
                            mEndTimeTV.setText(CommonUtil.convertMinutesToString(mContext, mEndTimeMinutes));
                        } else {
                            // The end can still exceed a day here after a completion was rejected
                            // as a duplicate, because the 1440 added on completion is not undone;
                            // it is reduced back to a clock time.
                            if (mEndTimeMinutes > 24 * 60) {
                                mEndTimeMinutes = mEndTimeMinutes - 24 * 60;
                                mTomorrowTV.setVisibility(View.VISIBLE);
                                mEndTimeTV.setText(CommonUtil.convertMinutesToString(mContext, mEndTimeMinutes));
                            } else {
                                mTomorrowTV.setVisibility(View.GONE);
                                mEndTimeTV.setText(CommonUtil.convertMinutesToString(mContext, mEndTimeMinutes));
                            }
                        }
                        if (!SetSleepTimeActivity.this.isFinishing()) {
                            mTimeDialog.dismiss();
                        }
                    }
                });
                if (!isFinishing() && !mTimeDialog.isShowing()) {
                    mTimeDialog.show();
                }
                break;
            case R.id.over_time_layout:
                if (mTimeDialog == null) {
                    mTimeDialog = new CustomTimePickerDialog(this);
                }
                mTimeDialog.setTitle(getResources().getString(R.string.electronic_fence_setting_exittime));
                mTimeDialog.setCanceledOnTouchOutside(false);
                mTimeDialog.setCurrentTime(mEndTimeMinutes / 60, mEndTimeMinutes % 60);
                mTimeDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTimeDialog.clearFocus();
                        int hourOfDay = mTimeDialog.getContentHourText();
                        int minute = mTimeDialog.getContentMinuteText();
                        mEndTimeMinutes = hourOfDay * 60 + minute;
                        // Only a strictly earlier start keeps the period within one day; equal
                        // times mean a full 24 hours ending the next day.
                        if (mStartTimeMinutes < mEndTimeMinutes) {
                            mTomorrowTV.setVisibility(View.GONE);
                            mEndTimeTV.setText(CommonUtil.convertMinutesToString(mContext, mEndTimeMinutes));
                        } else {
                            mTomorrowTV.setVisibility(View.VISIBLE);
                            mEndTimeTV.setText(CommonUtil.convertMinutesToString(mContext, mEndTimeMinutes));
                        }
                        if (!SetSleepTimeActivity.this.isFinishing()) {
                            mTimeDialog.dismiss();
                        }
                    }
                });
                if (!isFinishing() && !mTimeDialog.isShowing()) {
                    mTimeDialog.show();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared contact menu is reused with its add item hidden, leaving only the complete
        // item.
        getMenuInflater().inflate(R.menu.add_contact_menu, menu);
        MenuItem mItemAdd = menu.findItem(R.id.add_button);
        MenuItem mItemComplete = menu.findItem(R.id.complete_button);
        mItemAdd.setVisible(false);
        mItemComplete.setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.complete_button:
                Intent intent = new Intent();

                // A next-day end is encoded by adding 1440: 22:00 (1320) to 06:00 (360) is
                // returned as 1320 and 1800, and 480 to 480 becomes 480 to 1920.
                if (mStartTimeMinutes >= mEndTimeMinutes) {
                    mEndTimeMinutes += (24 * 60);
                }

                SleepTimeItem item0;
                for (int i = 0; i < mTempItems.size(); i++) {
                    // Only an exact start and end match against another entry counts as a repeat;
                    // the entry at mPosition is skipped so an unchanged edit still saves.
                    if (i != mPosition) {
                        item0 = new SleepTimeItem();
                        item0.startTime = mTempItems.get(i).startTime;
                        item0.endTime = mTempItems.get(i).endTime;
                        if (mStartTimeMinutes == item0.startTime && mEndTimeMinutes == item0.endTime) {
                            WatchControlApplication.getInstance().showCommonToast(
                                    R.string.model_sleep_set_time_repeat);
                            return true;
                        }
                    }
                }
                // The returned end may exceed 1440 to mark the next day; position is returned as
                // received.
                intent.putExtra("starttime", mStartTimeMinutes);
                intent.putExtra("endtime", mEndTimeMinutes);
                intent.putExtra("position", mPosition);
                setResult(RESULT_OK, intent);
                SetSleepTimeActivity.this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
