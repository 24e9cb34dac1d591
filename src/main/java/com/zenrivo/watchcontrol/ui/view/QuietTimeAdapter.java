/*
 * Binds quiet-time entries to rows that show a start-end time range, a repeat description and an
 * enable switch. The adapter keeps its own list in mTimeList, and getCount, getItem and
 * getPosition read from it, so the ArrayAdapter storage left empty by super(context, 0) is not
 * used. Toggling a row's switch reports only that row's position to the OnSwitchButtonClick
 * listener. The item's isEnabled is not changed here, so a later rebind shows the stored value
 * again unless the listener updates the item.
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
import com.zenrivo.watchcontrol.ui.AutoSleepTimeActivity;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.GeoFenceUtil;

import java.util.ArrayList;
import java.util.List;

public class QuietTimeAdapter extends ArrayAdapter<QuietTimeItem> {

    private List<QuietTimeItem> mTimeList = null;
    private Context mContext;
    private LayoutInflater mInflater;
    private AutoSleepTimeActivity.OnSwitchButtonClick mListener;

    public QuietTimeAdapter(Context context, List<QuietTimeItem> data, AutoSleepTimeActivity.OnSwitchButtonClick mListener) {
        super(context, 0);
        mContext = context;
        // The list is copied, so later changes to the caller's list do not reach the adapter until
        // setData is called.
        mTimeList = new ArrayList<QuietTimeItem>(data);
        this.mListener = mListener;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mTimeList.size();
    }

    @Override
    public int getPosition(QuietTimeItem item) {
        return mTimeList.indexOf(item);
    }

    @Override
    public QuietTimeItem getItem(int position) {
        return mTimeList.get(position);
    }

    public void setData(List<QuietTimeItem> lists) {
        // clear empties only the adapter's previous copy before it is replaced.
        // notifyDataSetChanged is not called here, so the list does not redraw until something
        // calls it.
        mTimeList.clear();
        mTimeList = new ArrayList<QuietTimeItem>(lists);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // click holds this binding's position for the listener below; a recycled row gets a new
        // listener with its new position each time getView runs.
        final int click = position;
        // A row is inflated only when no recycled view is offered; the ViewHolder stored in the
        // tag spares repeated findViewById calls when a view is reused.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.quiet_time_item, parent,
                    false);
            holder = new ViewHolder();
            holder.timeview = (TextView) convertView
                    .findViewById(R.id.timetext);
            holder.switchbox = (CustomSwitch) convertView
                    .findViewById(R.id.enabletime);
            holder.repeatview = (TextView) convertView.findViewById(R.id.tv_repeat);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StringBuilder sb = new StringBuilder("");
        // Both startTime and endTime go through CommonUtil.convertMinutesToString and are joined
        // with a hyphen into the single line shown in timeview.
        sb.append(CommonUtil.convertMinutesToString(mContext, mTimeList.get(position).startTime)).append("-").
                append(CommonUtil.convertMinutesToString(mContext, mTimeList.get(position).endTime));
        holder.timeview.setText(sb.toString());

        // The repeat value is turned into display text by GeoFenceUtil.parseEFEffectiveData.
        holder.repeatview.setText(GeoFenceUtil.parseEFEffectiveData(mContext,
                mTimeList.get(position).repeat));
        // The previous row's listener is detached before setChecked, so binding a recycled view
        // does not fire onItemClick with that old row's position.
        holder.switchbox.setOnCheckedChangeListener(null);
        holder.switchbox.setChecked(mTimeList.get(position).isEnabled);
        holder.switchbox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                                                 boolean arg1) {
                        // arg1, the new checked state, is ignored; the listener gets only the row
                        // position and has to look up the item itself.
                        mListener.onItemClick(click);
                    }
                });
        return convertView;
    }

    class ViewHolder {
        public TextView timeview;
        public CustomSwitch switchbox;
        public TextView repeatview;
    }
}
