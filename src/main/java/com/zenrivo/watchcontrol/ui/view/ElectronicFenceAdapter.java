package com.zenrivo.watchcontrol.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.ElectronicFenceItem;
import com.zenrivo.watchcontrol.item.GeoFenceData;

import java.util.List;

/**
 * Draws one row per ElectronicFenceItem, showing its name, setter, address and radius. The radius
 * is not stored on the item. Each bind parses it from the item's JSON string through GeoFenceData,
 * so every row that scrolls into view repeats that parsing. getCount, getItem and getPosition read
 * the list held by reference, not ArrayAdapter's own storage.
 */
public class ElectronicFenceAdapter extends ArrayAdapter<ElectronicFenceItem> {
	/**
	 * A field rather than a local, so each getView call overwrites it with the holder of the row
	 * being bound.
	 */
	ViewHolder viewHolder;
	private List<ElectronicFenceItem> mEFList;
	private LayoutInflater mInflater;

	public ElectronicFenceAdapter(Context context,
			List<ElectronicFenceItem> list) {
		super(context, 0);
		this.mEFList = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return this.mEFList.size();
	}

	public int getPosition(ElectronicFenceItem ef) {
		return this.mEFList.indexOf(ef);
	}

	public ElectronicFenceItem getItem(int position) {
		return (ElectronicFenceItem) this.mEFList.get(position);
	}

	/**
	 * Swapping the list does not redraw anything until notifyDataSetChanged is called.
	 */
	public void setElectronicFence(List<ElectronicFenceItem> list) {
		this.mEFList = list;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.barrier_list, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.efImageView = ((ImageView) view
					.findViewById(R.id.iv_safe_area_list));
			viewHolder.name = ((TextView) view
					.findViewById(R.id.efNameTV1));
			viewHolder.efRadiuTV = ((TextView) view
					.findViewById(R.id.efRadiuTV1));
			viewHolder.setterTV = ((TextView) view
					.findViewById(R.id.setterTV1));
			viewHolder.addressTV = ((TextView) view
					.findViewById(R.id.addressTV1));
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.name.setText(((ElectronicFenceItem) this.mEFList
				.get(position)).getEFName());
		viewHolder.setterTV.setText(((ElectronicFenceItem) this.mEFList
				.get(position)).getEFSetter());
		viewHolder.addressTV.setText(((ElectronicFenceItem) this.mEFList
				.get(position)).getEFAddress());
		
		String jsonData = ((ElectronicFenceItem) this.mEFList
				.get(position)).getEFData();
		// The radius comes from the parsed JSON data, not from a field on the item.
		GeoFenceData geoFenceData = new GeoFenceData(0, jsonData);
		int radiu = geoFenceData.getRadius();
		
		StringBuilder str = new StringBuilder();
		// Builds the radius label as the localized prefix followed by the value and "m". For
		// example, radius 200 gives the prefix followed by "200m".
		str.append(getContext().getString(R.string.electronic_fence_circumference)).append(radiu).append("m");
		viewHolder.efRadiuTV.setText(str.toString());
		return view;
	}

	public class ViewHolder {
		public TextView  addressTV, name, efRadiuTV, setterTV;
		public ImageView efImageView;

		public ViewHolder() {
		}
	}
}
