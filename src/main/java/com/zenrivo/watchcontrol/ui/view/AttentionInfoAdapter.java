/*
 * Binds AttentionInfoItem records to list rows, each showing an icon, a title, content text and a
 * time. getView inflates or recycles a row, asks CommonUtil.getContentByType for the content text,
 * and uses getTitleByType to map the numeric type to icon and title resources. The count, items
 * and positions come from the caller's list rather than ArrayAdapter's own storage, so the rows
 * reflect that list.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.AttentionInfoItem;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.util.List;

public class AttentionInfoAdapter extends ArrayAdapter<AttentionInfoItem> {
    private LayoutInflater mInflater;

    private Context mContext;

    private List<AttentionInfoItem> mInfoList;

    /**
     * The base is given no items (resource id 0 and no array); getCount, getItem and getPosition
     * read mInfoList instead. The list is kept by reference.
     */
    public AttentionInfoAdapter(Context co, List<AttentionInfoItem> list) {
        super(co, 0);
        mContext = co;
        mInfoList = list;
        mInflater = (LayoutInflater) co.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mInfoList.size();
    }

    @Override
    public int getPosition(AttentionInfoItem item) {
        // indexOf compares with equals and returns -1 when the item is absent.
        return mInfoList.indexOf(item);
    }

    @Override
    public AttentionInfoItem getItem(int position) {
        return mInfoList.get(position);
    }

    /**
     * Reuses convertView with the ViewHolder stored in its tag, and inflates info_news_center only
     * when no row is recycled. The attention type string must parse as an int, both for the
     * content lookup and for the title mapping; a non-numeric type throws NumberFormatException.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.info_news_center, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.attentionIconIV = (ImageView) view.findViewById(R.id.attentionIcon);
            viewHolder.attentionTypeTV = (TextView) view.findViewById(R.id.attentionType);
            viewHolder.attentionContentTV = (TextView) view.findViewById(R.id.attentionContent);
            viewHolder.attentionTimeTV = (TextView) view.findViewById(R.id.attentionTime);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        String contentStr = CommonUtil.getContentByType(mContext, mInfoList.get(position).getWatchid(),
                Integer.parseInt(mInfoList.get(position).getAttentiontype()),
                mInfoList.get(position).getAttentioncontent(), mInfoList.get(position).getAttentioncontentTwo());
        // This raw type text is replaced further down by the title taken from getTitleByType when the type is mapped.
        viewHolder.attentionTypeTV.setText(mInfoList.get(position).getAttentiontype());
        viewHolder.attentionContentTV.setText(contentStr);
        viewHolder.attentionTimeTV.setText(mInfoList.get(position).getAttentiontime());

        int type = Integer.parseInt(mInfoList.get(position).getAttentiontype());
        int[] titleInfo = getTitleByType(type);
        viewHolder.attentionIconIV.setImageResource(titleInfo[0]);
        // For an unmapped type such as 15, titleInfo is {0, 0}: the icon receives resource id 0
        // and the title keeps the raw "15" set above.
        if (titleInfo[1] != 0) {
            viewHolder.attentionTypeTV.setText(titleInfo[1]);
        }
        return view;
    }

    /**
     * Holds one row's four views so that recycled rows skip the findViewById lookups.
     */
    class ViewHolder {

        public ImageView attentionIconIV;

        public TextView attentionTypeTV;

        public TextView attentionContentTV;

        public TextView attentionTimeTV;
    }

    /**
     * Returns a two-element array of {drawable id, string id} for a type; unknown types give {0,
     * 0}. Several types share resources: 0 and -3 share the battery-low title, 12 and 13 share the
     * watch-state title, 6 and 13 share one icon, and 9 and 11 share another. Being static, it can
     * be called without an adapter instance.
     */
    public static int[] getTitleByType(int type) {
        int imageId = 0;
        int textResource = 0;
        switch (type) {
            case 0:
                imageId = R.drawable.ic_watch_message_lowpower;
                textResource = R.string.attention_type_battery_low;
                break;
            case 12:
                imageId = R.drawable.ic_watch_list_suixing;
                textResource = R.string.attention_type_watch_state;
                break;
            case 13:
                imageId = R.drawable.ic_watch_message_juli;
                textResource = R.string.attention_type_watch_state;
                break;
            // charging
            case 1:
                imageId = R.drawable.ic_watch_message_charging;
                textResource = R.string.attention_type_battery_charging;
                break;
            // motion
            case 4:
                imageId = R.drawable.ic_watch_list_gaosu;
                textResource = R.string.attention_type_high_speed;
                break;
            case 10:
                imageId = R.drawable.ic_watch_message_notadorn;
                textResource = R.string.attention_type_unwear;
                break;
            case 9:
                imageId = R.drawable.ic_watch_message_unkownstreet;
                textResource = R.string.attention_type_unknown_street;
                break;
            case 7:
                imageId = R.drawable.ic_watch_message_qiehuan;
                textResource = R.string.attention_type_mode_switch;
                break;
            // enter_fence
            case 2:
                imageId = R.drawable.ic_watch_message_ingress;
                textResource = R.string.attention_type_arrival;
                break;
            // leave_fence
            case 3:
                imageId = R.drawable.ic_watch_message_leave;
                textResource = R.string.attention_type_leave_safety;
                break;
            case 5:
                imageId = R.drawable.ic_watch_message_sos;
                textResource = R.string.attention_type_sos;
                break;
            case 8:
                imageId = R.drawable.ic_watch_message_unknown;
                textResource = R.string.attention_type_unknown_area;
                break;
            case 6:
                imageId = R.drawable.ic_watch_message_juli;
                textResource = R.string.attention_type_out_follow_area;
                break;
            case 11:
                imageId = R.drawable.ic_watch_message_unkownstreet;
                textResource = R.string.attention_type_watch_number_changed;
                break;
            case -1:
                imageId = R.drawable.ic_watch_message_update_download_image_fail;
                textResource = R.string.attention_type_watch_download_fail;
                break;
            case 14:
                imageId = R.drawable.ic_watch_message_update_ok;
                textResource = R.string.attention_type_watch_update_sucess;
                break;
            case -2:
                imageId = R.drawable.ic_watch_message_update_fail;
                textResource = R.string.attention_type_watch_update_fail;
                break;
            case -3:
                imageId = R.drawable.ic_watch_message_update_battery_low;
                textResource = R.string.attention_type_battery_low;
                break;
            default:
                break;
        }
        int[] result = {
                imageId, textResource
        };
        return result;
    }
}
