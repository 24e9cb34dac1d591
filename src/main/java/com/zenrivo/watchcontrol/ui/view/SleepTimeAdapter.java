/*
 * Binds sleep-time entries to rows that show a start-end time range and an enable switch. Unlike
 * QuietTimeAdapter, the constructor keeps the caller's own list, so the caller's later edits show
 * once the list is refreshed, while setData switches to a private copy. getCount, getItem and
 * getPosition read mTimeList directly and bypass the ArrayAdapter storage left empty by
 * super(context, 0). A switch toggle reports only the row position to the OnSwitchButtonClick
 * listener and leaves isEnabled unchanged.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.SleepTimeItem;
import com.zenrivo.watchcontrol.ui.AutoSleepTimeActivity;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class SleepTimeAdapter extends ArrayAdapter<SleepTimeItem> {

    private List<SleepTimeItem> mTimeList = null;
    private Context mContext;
    private LayoutInflater mInflater;
    private AutoSleepTimeActivity.OnSwitchButtonClick mListener;

    public SleepTimeAdapter(Context context, List<SleepTimeItem> data,
                            AutoSleepTimeActivity.OnSwitchButtonClick mListener) {
        super(context, 0);
        mContext = context;
        // No copy is made here: mTimeList is the caller's list until setData replaces it.
        mTimeList = data;
        this.mListener = mListener;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mTimeList.size();
    }

    @Override
    public int getPosition(SleepTimeItem item) {
        return mTimeList.indexOf(item);
    }

    @Override
    public SleepTimeItem getItem(int position) {
        return mTimeList.get(position);
    }

    /**
     * Replaces mTimeList with a copy of lists; the caller's list is left untouched.
     */
    public void setData(List<SleepTimeItem> lists) {
        // notifyDataSetChanged is not called here. After this call the caller's earlier list no
        // longer feeds the adapter.
        mTimeList = new ArrayList<SleepTimeItem>(lists);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // click holds this binding's position; each getView on a recycled row installs a new
        // listener carrying that row's position.
        final int click = position;
        // A row is inflated only when no recycled view is offered; otherwise the ViewHolder kept
        // in the tag is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.sleep_time_item, parent,
                    false);
            holder = new ViewHolder();
            holder.timeview = (TextView) convertView
                    .findViewById(R.id.timetext);
            holder.switchbox = (CustomSwitch) convertView
                    .findViewById(R.id.enabletime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StringBuilder sb = new StringBuilder("");
        // startTime and endTime are each formatted by CommonUtil.convertMinutesToString and joined
        // with a hyphen.
        sb.append(CommonUtil.convertMinutesToString(mContext, mTimeList.get(position).startTime)).append("-").
                append(CommonUtil.convertMinutesToString(mContext, mTimeList.get(position).endTime));

        holder.timeview.setText(sb.toString());
        // The previous binding's listener is detached first, so this setChecked cannot report a
        // click for the old row.
        holder.switchbox.setOnCheckedChangeListener(null);
        holder.switchbox.setChecked(mTimeList.get(position).isEnabled);
        holder.switchbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                                                 boolean arg1) {
                        // arg1 (the new state) is ignored; only the position goes to the listener,
                        // which must look up the item itself.
                        mListener.onItemClick(click);
                    }
                });
        return convertView;
    }

    class ViewHolder {
        public TextView timeview;
        public CustomSwitch switchbox;
    }
}
