/*
 * Draws family members as rows showing a composed name, a phone number, an avatar and an edit
 * icon. Each row's name joins the current watch's name with the member's nickname, falling back to
 * resource strings when either is empty. A row whose member id matches the signed-in account's JID
 * gets a "me" prefix. The edit flag and each member's admin flag together decide the icon and
 * picture. update moves one member to a new position and redraws.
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
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.util.List;

public class FamilyMemberAdapter extends ArrayAdapter<FamilyMemberItem> {
	private List<FamilyMemberItem> mFamilyMember;
	private LayoutInflater mInflater;
	boolean mIsEdited = false;
	boolean mIsSetContact = false;

	public FamilyMemberAdapter(Context context,
			List<FamilyMemberItem> list, boolean isEdited) {
		super(context, 0);
		this.mIsEdited = isEdited;
		this.mFamilyMember = list;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return this.mFamilyMember.size();
	}

	public int getPosition(FamilyMemberItem item) {
		return this.mFamilyMember.indexOf(item);
	}

	public FamilyMemberItem getItem(int position) {
		return (FamilyMemberItem) this.mFamilyMember.get(position);
	}

	public void setFamilyMember(List<FamilyMemberItem> list) {
		this.mFamilyMember = list;
	}
	
	/**
	 * Changes only the flag. Rows show the new state after notifyDataSetChanged or the next
	 * redraw.
	 */
	public void setIsEdited(boolean isEdited){
		this.mIsEdited = isEdited;
	}

	ViewHolder viewHolder;

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.familymember_list_item, parent,
					false);
			viewHolder = new ViewHolder();

			viewHolder.tv_name = ((TextView) view
					.findViewById(R.id.tv_familymember_list_name));
			viewHolder.im_photo = ((ImageView) view
					.findViewById(R.id.iv_familymember_list));
			viewHolder.ib_del = ((ImageView) view
					.findViewById(R.id.ib_familymenber_del));
			viewHolder.tv_tel = (TextView) view
					.findViewById(R.id.tv_familymember_list_tel);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Read once per bind, so a rename of the current watch shows up on the next redraw.
		String babyname = CommonUtil.getCurrentWatchName(getContext());
		String phone = mFamilyMember.get(position).getMemberPhone();
		String nickname = mFamilyMember.get(position).getMemberName();
		if(babyname == null || babyname.isEmpty()){
			babyname = getContext().getString(R.string.watchinfo_settings_nickname_pre);
		}
		if (nickname == null || nickname.equals("")) {
			nickname = getContext().getString(R.string.familymember_list_relation);
		}

		// Matches the member id against the current account's JID, ignoring case. For that row the
		// text becomes the "me" string followed by "(watch name + of-string + nickname)". Other
		// rows omit the prefix and parentheses.
		if (mFamilyMember.get(position).getMemberId()!=null && mFamilyMember.get(position).getMemberId().equalsIgnoreCase(
				DataManager.getInstance(WatchControlApplication.getInstance().getApplicationContext()).
				getJid(CommonUtil.getCurrentClientAccount()))) {
			viewHolder.tv_name.setText(new StringBuilder(
					getContext().getString(
							R.string.familymember_me)).append("(").append(babyname)
					.append(getContext().getString(
							R.string.familymember_list_of)).append(nickname)
					.append(")").toString());
		} else {
			viewHolder.tv_name.setText(new StringBuilder(babyname).append(getContext().getString(
					R.string.familymember_list_of)).append(nickname).toString());
		}
		
		// A null or empty phone number shows a fallback string instead of blank text.
		if (phone == null || phone.isEmpty()) {
			viewHolder.tv_tel.setText(getContext().getString(
					R.string.familymember_list_no_phone));
		} else {
			viewHolder.tv_tel.setText(phone);
		}

		// Edit mode shows the icon with the rank drawable; otherwise the icon is hidden but still
		// takes up its space.
		if (!mIsEdited) {
			viewHolder.ib_del.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.ib_del.setVisibility(View.VISIBLE);
			viewHolder.ib_del.setImageResource(R.drawable.ic_watch_rank);;
		}
		// Runs after the edit-mode check, so admin rows always hide the icon, even in edit mode,
		// and get the administrator picture.
		if (mFamilyMember.get(position).getIsMemberAdmin()) {
			viewHolder.ib_del.setVisibility(View.INVISIBLE);
			viewHolder.im_photo.setImageResource(R.drawable.picture_people_administrator);
		} else {
			viewHolder.im_photo.setImageResource(R.drawable.picture_people_default);
		}
		return view;
	}
	
	/**
	 * @param start
	 *            原来的位置
	 * @param down
	 *            :padding后的位置
	 */
	public void update(int start, int down) {
		 // Removes the item, then inserts it at down in the shortened list. For example, [A,B,C,D]
		 // with update(0, 2) becomes [B,C,D] and then [B,C,A,D]. down must lie within 0 to size-1.
		 FamilyMemberItem item = getItem(start);
		 mFamilyMember.remove(item);
		mFamilyMember.add(down, item);
		notifyDataSetChanged();
	}

	public class ViewHolder {
		ImageView im_photo, ib_del;
		TextView tv_tel, tv_name;

		public ViewHolder() {
		}
	}

}
