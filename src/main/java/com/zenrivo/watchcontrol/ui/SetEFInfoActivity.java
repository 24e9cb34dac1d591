/*
 * Shows and edits the settings of one geofence area: coordinates, radius, address, name, entry and
 * exit times, and the active days. initView reads these from the launching intent into fields and
 * a SafeArea.Item. setArrayValue turns the fields into four display strings, and EfSettingsAdapter
 * shows those strings as list rows. Tapping a row opens a dialog, and its positive button updates
 * both the field and its string. The Save button validates the input, runs a name check through
 * DataBaseManager, fills the item, and sends it as "add" or "change" through
 * DataManager.setSafeArea on a background thread. It then returns to ElectronicFenceActivity.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.GeoFenceData;
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.muccontact.SafeArea;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.ui.view.CustomChoiceDialog;
import com.zenrivo.watchcontrol.ui.view.CustomTimePickerDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.GeoFenceUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings live twice: as typed fields (mEFName, mEnterTime, mExitTime, mEffectivedata) and as
 * display strings in mArrayValue. Every edit must update both, because the adapter reads only the
 * strings while Save reads only the fields.
 */
public class SetEFInfoActivity extends CommonActivity implements AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Row titles indexed by list position; the adapter reads mTitle[position], so it must have as
     * many entries as mArrayValue has rows (four).
     */
    private int[] mTitle;
    /**
     * One display string per row, stored at the *_INDEX positions. Index 0 stays null while no
     * name is set, which lets the name row show its hint.
     */
    private List<String> mArrayValue = new ArrayList<String>();
    private EfSettingsAdapter mAdapter;
    private SafeArea.Item mItem;
    private Button mCompleteButton;
    private Context mContext;
    /**
     * Bitmask of active days, where bit i matches the i-th entry of the efdate string array. The
     * default 127 sets all seven bits.
     */
    private int mEffectivedata = 127;
    /**
     * Entry time in minutes since midnight; 0 is 00:00.
     */
    private int mEnterTime = 0;
    /**
     * Exit time in minutes. It can exceed 1440 when the exit falls on the following day, so the
     * defaults 0 and 1440 cover one full day.
     */
    private int mExitTime = 1440;
    private String mEFName;
    private CustomChoiceDialog mChoiceDialog;
    private CustomTimePickerDialog mTimeDialog;
    private SafeAreaEditDialog mDialog;
    /**
     * Set only when the intent marks an edit of an existing area. It selects "change" over "add"
     * on Save and is passed to the name check with the new name.
     */
    private String mOldName;
    /**
     * A non-null value puts the screen in view-only mode: Save is hidden, edit icons are hidden,
     * and row taps do nothing.
     */
    private String mCheckSafeArea;
    /**
     * These constants are the list positions handled in onItemClick and also the indices into
     * mArrayValue.
     */
    private static final int AREA_DESIGNATION_INDEX = 0;
    private static final int ENTRY_TIME_INDEX = 1;
    private static final int LEAVE_TIME_INDEX = 2;
    private static final int EFFECTIVE_DATE_INDEX = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electronic_settings_list);
        mListView = (ListView) findViewById(R.id.efSettingsList);

        mTitle = new int[] {
                R.string.electronic_fence_name,
                R.string.electronic_fence_entertime,
                R.string.electronic_fence_exittime,
                R.string.fectivedata_repeat_effective
        };

        mContext = this;
        // Must run before setArrayValue, which formats the name, times and mask that initView
        // reads from the intent.
        initView();
        setArrayValue();
        mAdapter = new EfSettingsAdapter(this, mArrayValue);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void setArrayValue() {
        // Inserting in index order builds the four slots. Rows 1 to 3 are overwritten below with
        // formatted values; row 0 only when a name exists.
        mArrayValue.add(AREA_DESIGNATION_INDEX, null);
        mArrayValue.add(ENTRY_TIME_INDEX, getString(R.string.electronic_fence_entertime));
        mArrayValue.add(LEAVE_TIME_INDEX,getString(R.string.electronic_fence_exittime));
        mArrayValue.add(EFFECTIVE_DATE_INDEX,getString(R.string.electronic_fence_effectivedate));

        if (mEFName != null) {
            mArrayValue.set(0, mEFName);
        }

        mArrayValue.set(1, GeoFenceUtil.parseEFTime(mContext, mEnterTime));
        mArrayValue.set(2, GeoFenceUtil.parseEFTime(mContext, mExitTime));
        mArrayValue.set(3, GeoFenceUtil.parseEFEffectiveData(mContext, mEffectivedata));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu Menu) {
        return super.onCreateOptionsMenu(Menu);
    }

    @Override
    protected void onPause() {
        // The Save handler disables the button, and its successful paths leave without re-enabling
        // it, so it is turned back on here when the screen pauses.
        mCompleteButton.setEnabled(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showToast(int resid) {
        WatchControlApplication.getInstance().showCommonToast(resid);
    }

    private void initView() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        int radius = 0;
        int fanceNum = 0;
        LatLng latlng = null;
        // Both coordinate extras are required; if either is missing, latlng stays null and no
        // fence geometry is put on the item.
        if (bundle.containsKey("eflatitude") && bundle.containsKey("eflongitude")) {
            latlng = new LatLng(bundle.getDouble("eflatitude"), bundle.getDouble("eflongitude"));
        }
        if (bundle.containsKey("efradius")) {
            radius = bundle.getInt("efradius");
        }
        mItem = new SafeArea.Item();

        if (bundle.containsKey("address")) {
            String address = bundle.getString("address");
            // The address is escaped before storage, the same treatment the name gets on Save.
            mItem.setEFAddress(CommonUtil.escapedString(address));
        }

        if (latlng != null) {
            // The radius is 0 here if the intent had no "efradius" extra.
            GeoFenceData fenceData = new GeoFenceData(latlng.latitude, latlng.longitude, radius);
            mItem.setEFData(fenceData.getFenceData());
            mItem.setLatitude(latlng.latitude);
            mItem.setLongitude(latlng.longitude);
            mItem.setRadius(radius);
        }
        // fanceNum is never changed, so the data type is always 0.
        mItem.setEFDataType(fanceNum);

        if (bundle.containsKey("name")) {
            mEFName = bundle.getString("name");
        }
        if (bundle.containsKey("effecttime")) {
            mEnterTime = bundle.getInt("effecttime");
        }
        if (bundle.containsKey("ineffecttime")) {
            mExitTime = bundle.getInt("ineffecttime");
        }
        if (bundle.containsKey("effectivedate")) {
            mEffectivedata = bundle.getInt("effectivedate");
        }

        // The "modify" flag has an effect only when a name came with it; without a name mOldName
        // stays null and Save adds a new area.
        if (bundle.containsKey("modify")) {
            if (mEFName != null) {
                mOldName = mEFName;
            }
        }

        if (bundle.containsKey("CheckSafeArea")) {
            mCheckSafeArea = bundle.getString("CheckSafeArea");
        }

        mCompleteButton = (Button) findViewById(R.id.save_button);
        mCompleteButton.setText(R.string.electronic_fence_save);
        // View-only mode removes the button from the layout instead of disabling it.
        if (mCheckSafeArea == null) {
            mCompleteButton.setEnabled(true);
        } else {
            mCompleteButton.setVisibility(View.GONE);
        }
        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot send twice. Every early return below
                // turns it back on so the user can correct the input and retry.
                mCompleteButton.setEnabled(false);
                if (!NetworkUtil.isNetworkAvailable(mContext)
                        || !DataManager.getInstance(getApplicationContext()).isLogedIn()) {
                    WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.check_the_network_settings));
                    mCompleteButton.setEnabled(true);
                    return;
                } else if (CommonUtil.isCurrentWatchAccountEmpty()) {
                    WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.login_error_no_watch));
                    mCompleteButton.setEnabled(true);
                    return;
                } else if (mEFName ==  null || mEFName.isEmpty()) {
                    WatchControlApplication.getInstance().showCommonToast(R.string.safe_name_can_not_be_null);
                    mCompleteButton.setEnabled(true);
                    return;
                } else {
                    // Only the item receives the escaped name; the raw mEFName is what the name
                    // check below compares.
                    mItem.setEFName(CommonUtil.escapedString(mEFName));
                }

                // 0: name accepted, 1: name already in use, 2: maximum number of areas reached
                switch (DataBaseManager.getInstance().compareElectronicFenceName(mContext, mEFName, mOldName)) {
                    case 1:
                        WatchControlApplication.getInstance().showCommonToast(R.string.rename_efence_name);
                        mCompleteButton.setEnabled(true);
                        return;
                    case 2:
                        WatchControlApplication.getInstance().showCommonToast(R.string.safe_area_reached_maximum);
                        mCompleteButton.setEnabled(true);
                        break;
                    case 0:
                        // Copies the times, day mask and setter onto the item before either
                        // request is built.
                        prepareGeoFence();
                        if (mOldName == null) {
                            if (mItem != null) {
                                mItem.setType("add");
                                // The request runs off the UI thread and the activity does not
                                // wait for it. The code below navigates away and finishes at once,
                                // so a failure shows up only as a toast from this thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!DataManager.getInstance(getApplicationContext()).setSafeArea(
                                                CommonUtil.getCurrentWatchAccount(), mItem)) {
                                            showToast(R.string.add_efence_failed);
                                        }
                                    }
                                }).start();
                            } else {
                                showToast(R.string.add_efence_failed);
                                mCompleteButton.setEnabled(true);
                            }
                        } else {
                            if (mItem != null) {
                                mItem.setType("change");
                                mItem.setOldName(mOldName);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!DataManager.getInstance(getApplicationContext()).setSafeArea(
                                                CommonUtil.getCurrentWatchAccount(), mItem)) {
                                            showToast(R.string.modify_efence_failed);
                                        }
                                    }
                                }).start();
                            } else {
                                showToast(R.string.modify_efence_failed);
                                mCompleteButton.setEnabled(true);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // With FLAG_ACTIVITY_CLEAR_TOP, an ElectronicFenceActivity already in the task is
                // brought forward and the activities above it are cleared; finish() also removes
                // this screen.
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(mContext, ElectronicFenceActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Must run before setSafeArea. The setter recorded on the item is the account currently logged
     * in through ClientAccountManager.
     */
    private void prepareGeoFence() {
        mItem.setEFEnterTime(mEnterTime);
        mItem.setEFExitTime(mExitTime);
        mItem.setEFEffectiveData(mEffectivedata);
        mItem.setEFSetter(ClientAccountManager.getInstance().getLoginAccount());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every case checks mCheckSafeArea first, so taps in view-only mode open nothing.
        switch (position) {
            case AREA_DESIGNATION_INDEX:
                if (mCheckSafeArea == null) {
                    // The dialogs are created lazily and reused. The positive-button listener is
                    // replaced on every tap so it always writes to the right row.
                    if (mDialog == null) {
                        mDialog = new SafeAreaEditDialog(mContext, R.layout.edit_safeareaname_dialog);
                    }
                    mDialog.setCanceledOnTouchOutside(true);
                    mDialog.setTitle(getResources().getString(R.string.electronic_fence_name));
                    if (mEFName != null) {
                        mDialog.setContextText(mEFName);
                    }
                    mDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mEFName = mDialog.getContentText();
                            // An empty entry leaves mEFName null; Save rejects it, and the row
                            // shows the hint again.
                            if (mEFName != null && !mEFName.equals("")) {
                                mArrayValue.set(0, mEFName);
                            }  else {
                                mArrayValue.set(0, null);
                            }
                            mAdapter.notifyDataSetChanged();
                            if (!isFinishing()) {
                                mDialog.dismiss();
                            }
                        }
                    });
                    // The isFinishing check keeps a window from being shown for a closing
                    // activity; the isShowing check stops a second show of a dialog that is
                    // already open.
                    if (!isFinishing() && !mDialog.isShowing()) {
                        mDialog.show();
                    }
                }
                break;
            case ENTRY_TIME_INDEX:
                if (mCheckSafeArea == null) {
                    if (mTimeDialog == null) {
                        mTimeDialog = new CustomTimePickerDialog(mContext);
                    }
                    mTimeDialog.setCanceledOnTouchOutside(true);
                    mTimeDialog.setTitle(getResources().getString(R.string.electronic_fence_setting_entertime));
                    // Splits the stored minutes into the picker's hour and minute. For example,
                    // 1860 gives hour 31, which becomes 7, and minute 0, so the picker shows
                    // 07:00.
                    int hour = 0;
                    hour = mEnterTime / 60;
                    if (hour > 24)
                        hour -= 24;
                    int minute = mEnterTime % 60;
                    mTimeDialog.setCurrentTime(hour, minute);
                    mTimeDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTimeDialog.clearFocus();
                            mEnterTime = mTimeDialog.getContentText();
                            mArrayValue.set(1, GeoFenceUtil.parseEFTime(mContext, mEnterTime));
                            // Keeps exit after entry. If the new entry is at or after the exit,
                            // the exit moves one day later; for example, entry 1320 (22:00) with
                            // exit 1440 makes the exit 2880.
                            if (mEnterTime >= mExitTime) {
                                mExitTime += 1440;
                                mArrayValue.set(2, GeoFenceUtil.parseEFTime(mContext, mExitTime));
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // An exit already pushed to the next day is pulled back to the
                                // same day, and pushed forward again only if the entry is still
                                // not before it. With exit 1860: a new entry of 480 gives 420,
                                // then 1860 again; a new entry of 360 leaves the exit at 420.
                                if (mExitTime - 1440 > 0) {
                                    mExitTime -= 1440;
                                    if (mEnterTime >= mExitTime) {
                                        mExitTime += 1440;
                                    }
                                    mArrayValue.set(2, GeoFenceUtil.parseEFTime(mContext, mExitTime));
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            // Refreshes the list for the entry row, which changed even when the
                            // exit was left as it was.
                            mAdapter.notifyDataSetChanged();
                            if (!isFinishing()) {
                                mTimeDialog.dismiss();
                            }
                        }
                    });

                    if (!isFinishing() && !mTimeDialog.isShowing()) {
                        mTimeDialog.show();
                    }
                }
                break;
            case LEAVE_TIME_INDEX:
                if (mCheckSafeArea == null) {
                    if (mTimeDialog == null) {
                        mTimeDialog = new CustomTimePickerDialog(mContext);
                    }
                    mTimeDialog.setCanceledOnTouchOutside(true);
                    mTimeDialog.setTitle(getResources().getString(R.string.electronic_fence_setting_exittime));
                    int hour = 0;
                    hour = mExitTime / 60;
                    if (hour > 24)
                        hour -= 24;
                    int minute = mExitTime % 60;
                    mTimeDialog.setCurrentTime(hour, minute);
                    mTimeDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTimeDialog.clearFocus();
                            mExitTime = mTimeDialog.getContentText();
                            // An exit at or before the entry is taken as next-day. For example,
                            // entry 1320 (22:00) and a picked exit of 420 (07:00) store 1860.
                            if (mEnterTime >= mExitTime) {
                                mExitTime += 1440;
                            }
                            mArrayValue.set(2, GeoFenceUtil.parseEFTime(mContext, mExitTime));
                            mAdapter.notifyDataSetChanged();
                            if (!isFinishing()) {
                                mTimeDialog.dismiss();
                            }
                        }
                    });

                    if (!isFinishing() && !mTimeDialog.isShowing()) {
                        mTimeDialog.show();
                    }
                }
                break;
            case EFFECTIVE_DATE_INDEX:
                if (mCheckSafeArea == null) {
                    String[] temp = getResources().getStringArray(R.array.entryvalues_safearea_settings_efdate);
                    // Unpacks the mask into seven checkbox states in the same order as the labels;
                    // mask 5 checks days 0 and 2.
                    boolean[] data = new boolean[7];
                    for (int i = 0; i < 7; i++) {
                        if ((mEffectivedata & (1 << i)) == (1 << i)) {
                            data[i] = true;
                        }
                    }
                    if (mChoiceDialog == null) {
                        mChoiceDialog = new CustomChoiceDialog(mContext);
                    }
                    mChoiceDialog.setCanceledOnTouchOutside(true);
                    mChoiceDialog.setTitle(getResources().getString(R.string.fectivedata_repeat_effective));
                    mChoiceDialog.setIsMulChoice(true);
                    mChoiceDialog.setCheck(data, temp);
                    mChoiceDialog.setIsCenterButton(true);
                    mChoiceDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean[] flags = mChoiceDialog.getCheck();
                            int effectiveData = 0;
                            for (int i = 0; i < flags.length; i++) {
                                if (flags[i]) {
                                    // Math.pow(2, i) is the same as 1 << i, so this packs the
                                    // checks back into a mask. Checks on days 0 and 2 give 1 + 4 =
                                    // 5.
                                    effectiveData += (int) Math.pow(2, i);
                                }
                            }
                            // An empty mask is refused: a toast appears, the dialog stays open,
                            // and the row text keeps the previous days. mEffectivedata keeps its
                            // previous value as well.
                            if (effectiveData == 0) {
                                showToast(R.string.fectivedata_repeat_effective_null);
                            } else {
                                mEffectivedata = effectiveData;
                                mArrayValue.set(3, GeoFenceUtil.parseEFEffectiveData(mContext, mEffectivedata));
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
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the same List object that onCreate passes in (mArrayValue), so set() followed by
     * notifyDataSetChanged is enough to refresh the rows.
     */
    class EfSettingsAdapter extends BaseAdapter {
        private Context mContext;

        private List<String> mValue;

        public EfSettingsAdapter(Context context, List<String> value) {
            mContext = context;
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
            ViewHolder viewHolder;
            View view = convertView;
            // The holder is built only when a row is inflated; recycled rows reuse their tagged
            // holder instead of calling findViewById again.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.safe_area_info_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.safeTitle = (TextView) view.findViewById(R.id.safeTitle);
                viewHolder.inputValue = (TextView)view.findViewById(R.id.inputValue);
                viewHolder.touchEdit = (ImageView) view.findViewById(R.id.touchEdit);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The name row never shows the edit icon, and its hint is what appears while its value
            // is null.
            if (position == 0) {
                viewHolder.touchEdit.setVisibility(View.INVISIBLE);
                viewHolder.inputValue.setHint(R.string.electronic_fence_input_safe_name);
                viewHolder.inputValue.setHintTextColor(getResources().getColor(R.color.hint_text_color));
            }

            // View-only mode hides the edit icon on every row, matching the ignored taps in
            // onItemClick.
            if (mCheckSafeArea != null) {
                viewHolder.touchEdit.setVisibility(View.INVISIBLE);
            }

            viewHolder.safeTitle.setText(mTitle[position]);
            // An empty string leaves the TextView as it is. A null value is passed to setText,
            // which clears the text, so the name row falls back to its hint.
            if (mValue.get(position) != null && mValue.get(position).isEmpty()) {
                //do nothing
            } else {
                viewHolder.inputValue.setText(mValue.get(position));
            }
            return view;
        }

        class ViewHolder {
            public TextView inputValue;
            public TextView safeTitle;
            public ImageView touchEdit;
        }
    }
}
