/*
 * Draws CustomChoiceItem rows from a list held by reference, which the dialog fills and mutates.
 * The super constructor is given no data, so getCount, getItem and getPosition are overridden to
 * read that list instead. Each row's CheckBox is set from its item on every bind, so recycled
 * views show the item's state rather than a leftover one.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

import java.util.List;

public class CustomChoiceDialogAdapter extends ArrayAdapter<CustomChoiceItem> {
	private boolean mIsMulChoice = true;
	private List<CustomChoiceItem> mWeekList;
	private LayoutInflater mInflater;

	public CustomChoiceDialogAdapter(Context context,
			List<CustomChoiceItem> list, boolean isMulChoice) {
		super(context, 0);
		this.mWeekList = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mIsMulChoice = isMulChoice;
	}

	public int getCount() {
		return this.mWeekList.size();
	}

	public int getPosition(CustomChoiceItem item) {
		return this.mWeekList.indexOf(item);
	}

	public CustomChoiceItem getItem(int position) {
		return (CustomChoiceItem) this.mWeekList.get(position);
	}

	/**
	 * Only swaps the list reference. The caller must call notifyDataSetChanged for the ListView to
	 * redraw.
	 */
	public void setElectronicFence(List<CustomChoiceItem> list) {
		this.mWeekList = list;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view = convertView;
		// Inflates and looks up views only when no recycled view is offered. Otherwise the
		// ViewHolder cached in the tag is reused.
		if (view == null) {
			view = mInflater.inflate(R.layout.custom_choice_listitem, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.showWeek = ((TextView) view
					.findViewById(R.id.tv_showweek));
			viewHolder.checkBox = ((CheckBox) view.findViewById(R.id.checkBox));
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.showWeek.setText(((CustomChoiceItem) this.mWeekList
				.get(position)).getContent());
		// Every row gets the same button drawable, whichever choice mode was passed in.
		viewHolder.checkBox.setButtonDrawable(R.drawable.single_choice_button);
		viewHolder.checkBox
				.setChecked(((CustomChoiceItem) this.mWeekList.get(position))
						.getIscheck());

		return view;
	}

	private class ViewHolder {
		public CheckBox checkBox;
		public TextView showWeek;
		private ViewHolder() {
		}
	}
}
