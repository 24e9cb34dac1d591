/*
 * Lets the user edit one quiet-time period and returns it to the caller as result extras: start
 * and end in minutes since midnight, plus a seven-bit repeat mask. initView reads any values
 * passed in the launch intent, and setArrayValue turns them into the three display strings. The
 * list adapter renders those strings beside fixed titles. Tapping a row opens a time picker or a
 * multi-choice dialog, and its positive button writes the new value into both the field and the
 * display list. The save button rejects a span whose start is not before its end, and any exact
 * copy of another entry with the same mask, before finishing with RESULT_OK.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.ui.view.CustomChoiceDialog;
import com.zenrivo.watchcontrol.ui.view.CustomTimePickerDialog;
import com.zenrivo.watchcontrol.ui.view.QuietTimeItem;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.GeoFenceUtil;

import java.util.ArrayList;
import java.util.List;

public class SetQuietTimeActivity extends CommonActivity implements AdapterView.OnItemClickListener {

    private Button mCompleteButton;
    /**
     * Defaults for a new entry: 480 minutes is 08:00 and 720 minutes is 12:00.
     */
    private int mStartTime = 8 * 60;
    private int mEndTime = 12 * 60;
    /**
     * Bit i set means entry i of the day-choice string array is selected; 0x7f (127) sets the low
     * seven bits, so every entry starts checked.
     */
    private int mEffectivedata = 0x7f;
    private ListView mListView;
    private Context mContext;
    private EfSettingsAdapter mAdapter;
    private CustomTimePickerDialog mTimeDialog;
    private CustomChoiceDialog mChoiceDialog;
    /**
     * Other entries from the caller's list, used only to detect duplicates on save.
     */
    private List<QuietTimeItem> mTempItems = new ArrayList<QuietTimeItem>();
    /**
     * Index of the entry being edited in mTempItems, skipped during the duplicate check; -1
     * matches no index, so nothing is skipped.
     */
    private int mPosition = -1;
    /**
     * Row titles by list position; their order must match the index constants below and the cases
     * in onItemClick.
     */
    private int[] mTitle = {
            R.string.set_mute_time_start, 
            R.string.set_mute_time_end, 
            R.string.fectivedata_repeat_effective};
    /**
     * Display strings for the three rows, shared by reference with the adapter, so replacing an
     * element and calling notifyDataSetChanged is enough to refresh a row.
     */
    private List<String> mArrayValue = new ArrayList<String>();
    private static final int ENTRY_TIME_INDEX=0;
    private static final int LEAVE_TIME_INDEX=1;
    private static final int EFFECTIVE_DATE_INDEX=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electronic_settings_list);
        mListView = (ListView) findViewById(R.id.efSettingsList);
        mContext = SetQuietTimeActivity.this;
        
        // initView must run before setArrayValue so the display strings are built from the
        // intent's values rather than the defaults.
        initView();
        setArrayValue();
        mAdapter = new EfSettingsAdapter(this, mArrayValue);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Set the initial value for display
     */
    private void setArrayValue() {
        // Indexed inserts assume the list starts empty and are made in ascending order; calling
        // this again would shift the existing strings instead of replacing them.
        mArrayValue.add(ENTRY_TIME_INDEX, GeoFenceUtil.parseEFTime(mContext, mStartTime));
        mArrayValue.add(LEAVE_TIME_INDEX, GeoFenceUtil.parseEFTime(mContext, mEndTime));
        mArrayValue.add(EFFECTIVE_DATE_INDEX, GeoFenceUtil.parseEFEffectiveData(mContext, mEffectivedata));
    }

    @Override
    protected void onPause() {
        mCompleteButton.setEnabled(true);
        super.onPause();
    }

    private void showToast(int resid) {
        WatchControlApplication.getInstance().showCommonToast(resid);
    }

    private void initView() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A nonzero end time marks an edit of an existing entry; start and end are taken from
            // the extras only then, otherwise the defaults stay.
            if(bundle.getInt("endtime") != 0){//it means it come from edit operation
                mStartTime=bundle.getInt("starttime");
                mEndTime=bundle.getInt("endtime");
            }
            mTempItems = CommonUtil.convertQuietTimeToItems(bundle.getString("data"));
            mPosition = bundle.getInt("position");
            // The repeat mask is read from the extras whenever a bundle exists, replacing the
            // all-days default.
            mEffectivedata = bundle.getInt("repeat");
        }
        mCompleteButton = (Button) findViewById(R.id.save_button);
        mCompleteButton.setText(R.string.electronic_fence_save);
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                // Only same-day spans are accepted: 22:00 (1320) to 06:00 (360) fails because 1320
                // >= 360, and equal start and end fail too.
                if (mStartTime >= mEndTime) {
                    showToast(R.string.set_mute_time_wrong_time);
                    return;
                }

                QuietTimeItem item;
                // A conflict needs the same repeat mask and identical start and end: an existing
                // 480–720 entry with mask 127 blocks a new 480–720 with mask 127, but not one with
                // mask 31. The edited entry at mPosition is skipped so it cannot collide with
                // itself.
                for (int i = 0; i < mTempItems.size(); i++) {
                    if ((i != mPosition)&&(mEffectivedata==mTempItems.get(i).repeat)) {
                        item = new QuietTimeItem();
                        item.startTime = mTempItems.get(i).startTime;
                        item.endTime = mTempItems.get(i).endTime;
                        if (mStartTime == item.startTime && mEndTime == item.endTime) {
                            WatchControlApplication.getInstance().showCommonToast(R.string.set_mute_time_wrong_item);
                            return;
                        }
                    }
                }

                // All four values go back to the caller; position is returned exactly as read in
                // initView.
                intent.putExtra("starttime", mStartTime);
                intent.putExtra("endtime", mEndTime);
                intent.putExtra("repeat", mEffectivedata);
                intent.putExtra("position", mPosition);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Adapter for the three settings rows; titles come from the outer mTitle by position, so the
     * value list must not hold more entries than mTitle.
     */
    class EfSettingsAdapter extends BaseAdapter {

        private List<String> mValue;
        private Context mContext;

        public EfSettingsAdapter(Context mContext, List<String> value) {
            super();
            this.mContext = mContext;
            mValue = value;
        }

        @Override
        public int getCount() {
            return mValue.size();
        }

        @Override
        public Object getItem(int position) {
            return mValue.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are inflated once and then recycled; the ViewHolder stored as the tag avoids
            // repeating the findViewById lookups.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.safe_area_info_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.safeTitle = (TextView) convertView.findViewById(R.id.safeTitle);
                viewHolder.inputValue = (TextView) convertView.findViewById(R.id.inputValue);
                viewHolder.touchEdit = (ImageView) convertView.findViewById(R.id.touchEdit);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.safeTitle.setText(mTitle[position]);
            // Text is set for null or non-empty values; an empty string leaves whatever text the
            // recycled view already shows.
            if (mValue.get(position) == null || !mValue.get(position).isEmpty()) {
                viewHolder.inputValue.setText(mValue.get(position));
            }
            return convertView;
        }

        class ViewHolder {
            public TextView safeTitle;
            public TextView inputValue;
            public ImageView touchEdit;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                // One picker instance serves both time rows, so its title, current time and
                // positive listener are all reset on every open.
                if (mTimeDialog == null) {
                    mTimeDialog = new CustomTimePickerDialog(mContext);
                }
                mTimeDialog.setCanceledOnTouchOutside(true);
                mTimeDialog.setTitle(getResources().getString(R.string.set_mute_time_start));
                int hour = mStartTime / 60;
                // Hours above 24 are folded back: 1500 minutes gives hour 25, shown as 1 with
                // minute 0, while exactly 24 is left as is.
                if(hour>24){
                    hour-=24;
                }
                int minute = mStartTime % 60;
                mTimeDialog.setCurrentTime(hour, minute);
                mTimeDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTimeDialog.clearFocus();
                        // The picker's result is stored directly as minutes since midnight and
                        // reformatted into the start row before the list refreshes.
                        mStartTime = mTimeDialog.getContentText();
                        mArrayValue.set(ENTRY_TIME_INDEX, GeoFenceUtil.parseEFTime(mContext, mStartTime));
                        mAdapter.notifyDataSetChanged();
                        // Dismiss and show are both skipped while the activity is finishing, so
                        // the dialog is not touched on a closing window.
                        if (!isFinishing()) {
                            mTimeDialog.dismiss();
                        }
                    }
                });

                // Show is also skipped when the dialog is already up, so a repeated tap does not
                // show it twice.
                if (!isFinishing() && !mTimeDialog.isShowing()) {
                    mTimeDialog.show();
                }
                break;
            case 1:
                if (mTimeDialog == null) {
                    mTimeDialog = new CustomTimePickerDialog(mContext);
                }
                mTimeDialog.setCanceledOnTouchOutside(true);
                mTimeDialog.setTitle(getResources().getString(R.string.set_mute_time_end));
                // Same folding as the start row: 1500 minutes becomes hour 1, minute 0.
                int hour1 = mEndTime / 60;
                if(hour1>24){
                    hour1-=24;
                }
                int minute1 = mEndTime % 60;
                mTimeDialog.setCurrentTime(hour1, minute1);
                mTimeDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTimeDialog.clearFocus();
                        mEndTime = mTimeDialog.getContentText();
                        mArrayValue.set(LEAVE_TIME_INDEX, GeoFenceUtil.parseEFTime(mContext, mEndTime));
                        mAdapter.notifyDataSetChanged();
                        if (!isFinishing()) {
                            mTimeDialog.dismiss();
                        }
                    }
                });
                if (!isFinishing() && !mTimeDialog.isShowing()) {
                    mTimeDialog.show();
                }
                break;
            case 2:
                final String[] multiChoiceItems = getResources().getStringArray(R.array.entryvalues_safearea_settings_efdate);
                // Seven checkboxes, one per mask bit, paired index by index with the entries of
                // the string array.
                int size = 7;
                final boolean[] defaultSelectedStatus = new boolean[size];
                for (int i = 0; i < size; i++) {
                    // Bit i decides checkbox i; for mask 5 (binary 101), entries 0 and 2 start
                    // checked.
                    if ((mEffectivedata & (1 << i)) == (1 << i)) {
                        defaultSelectedStatus[i] = true;
                    }
                }
                if (mChoiceDialog == null) {
                    mChoiceDialog = new CustomChoiceDialog(mContext);
                }
                mChoiceDialog.setCanceledOnTouchOutside(true);
                mChoiceDialog.setTitle(getResources().getString(R.string.fectivedata_repeat_effective));
                mChoiceDialog.setIsMulChoice(true);
                mChoiceDialog.setCheck(defaultSelectedStatus, multiChoiceItems);
                mChoiceDialog.setIsCenterButton(true);

                mChoiceDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean[] checkedStatus = mChoiceDialog.getCheck();
                        int effectiveData = 0;
                        for (int i = 0; i < checkedStatus.length; i++) {
                            if (checkedStatus[i]) {
                                // Adding 2^i for each checked index rebuilds the mask: with
                                // entries 0 and 2 checked, the result is 1 + 4 = 5.
                                effectiveData = (int) (Math.pow(2, i) + effectiveData);
                            }
                        }
                        // An empty selection keeps the dialog open and leaves the row text and
                        // mEffectivedata unchanged.
                        if (effectiveData == 0) {
                            showToast(R.string.fectivedata_repeat_effective_null);
                        } else {
                            mEffectivedata = effectiveData;
                            mArrayValue.set(EFFECTIVE_DATE_INDEX, GeoFenceUtil.parseEFEffectiveData(mContext, mEffectivedata));
                            mAdapter.notifyDataSetChanged();
                            if (!isFinishing()) {
                                mChoiceDialog.dismiss();
                            }
                        }
                    }
                });

                if (!isFinishing() && !mChoiceDialog.isShowing()) {
                    mChoiceDialog.show();
                }
                break;
            default:
                break;
        }
    }
}
