package com.zenrivo.watchcontrol.provider.sql;

import android.net.Uri;

public class ProviderCommonAttribute {
	
	/**
	 * Package-private, so code outside this package reaches the authority only through the
	 * prebuilt URIs below. It must equal the authority the provider is registered under, or
	 * resolvers will not find the provider.
	 */
	static final String AUTHORITY = "com.zenrivo.watchcontrol.provider";
	/**
	 * PhoneInfo表	
	 */
	//Table NAME
	public static final String TAB_NAME_PHONE_INFO = "infocus_phone_info";
	/**
	 * _id is the autoincrement primary key in every table, so each *_ID constant names that same
	 * column.
	 */
	public static final String TB_PHONE_INFO_ID = "_id";
	public static final String TB_PHONE_INFO_ACCOUNT = "phone_account";
	public static final String TB_PHONE_INFO_PASSWORD = "phone_password";
	/**
	 * Declared integer in DBHelper, unlike the text phone columns of the watch and family-member
	 * tables.
	 */
	public static final String TB_PHONE_INFO_TELNUMBER = "phone_telnumber";
	public static final String TB_PHONE_INFO_EMAIL = "phone_email";
	public static final Uri URI_PHONE_INFO = Uri.parse("content://" + AUTHORITY
			+ "/" + TAB_NAME_PHONE_INFO);
	
	
	/**
	 * WatchInfo表	
	 */
	//Table NAME
	public static final String TAB_NAME_WATCH_INFO = "infocus_watch_info";
	public static final String TB_WATCH_INFO_ID = "_id";
	public static final String TB_WATCH_INFO_PHONE_ID = "phone_id";
	/**
	 * The value is watch_id, the same column name the fence and attention tables use.
	 */
	public static final String TB_WATCH_INFO_WATCH_IMEI = "watch_id";
	public static final String TB_WATCH_INFO_WATCH_NICKNAME = "watch_nickname";
	/**
	 * phone_number and watch_jid are the columns onUpgrade adds, so on an upgraded database the
	 * rows from before the upgrade hold '0' there.
	 */
	public static final String TB_WATCH_INFO_PHONE_NUMBER = "phone_number";
	public static final String TB_WATCH_INFO_WATCH_JID = "watch_jid";
	public static final Uri URI_WATCH_INFO = Uri.parse("content://" + AUTHORITY
			+ "/" + TAB_NAME_WATCH_INFO);
	
	
	/**
	 * ElectronicFence表	
	 */
	//Table NAME
	public static final String TAB_NAME_ELECTRONIC_FENCE = "infocus_electronic_fence";
	public static final String TB_ELECTRONIC_FENCE_EF_ID = "_id";
	public static final String TB_ELECTRONIC_FENCE_WATCH_ID = "watch_id";
	public static final String TB_ELECTRONIC_FENCE_EF_NAME = "ef_name";
	public static final String TB_ELECTRONIC_FENCE_EF_DATA_TYPE = "ef_data_type";
	public static final String TB_ELECTRONIC_FENCE_EF_DATA = "ef_data";
	public static final String TB_ELECTRONIC_FENCE_EF_ENTERTIME = "ef_enterTime";
	public static final String TB_ELECTRONIC_FENCE_EF_EXITTIME = "ef_exitTime";
	public static final String TB_ELECTRONIC_FENCE_EF_SETTER = "ef_setter";
	/**
	 * The lower-case d differs from ef_effectiveDate in the CREATE statement. SQLite matches
	 * column names case-insensitively, so both name the same column.
	 */
	public static final String TB_ELECTRONIC_FENCE_EF_EFFECTIVEDATE = "ef_effectivedate";
	public static final String TB_ELECTRONIC_FENCE_EF_ADDRESS = "ef_address";	
	public static final Uri URI_ELECTRONIC_FENCE = Uri.parse("content://" + AUTHORITY
			+ "/" + TAB_NAME_ELECTRONIC_FENCE);
	
	
	/**
	 * WatchAttentionInfo表	
	 */
	//Table NAME
	public static final String TAB_NAME_WATCH_ATTENTION_INFO = "infocus_watch_attention_info";
	public static final String TB_WATCH_ATTENTION_INFO_ID = "_id";
	public static final String TB_WATCH_ATTENTION_INFO_WATCH_ID = "watch_id";
	/**
	 * attention_type and attention_time are NOT NULL, so an insert must supply both, along with
	 * watch_id.
	 */
	public static final String TB_WATCH_ATTENTION_INFO_ATTENTION_TYPE = "attention_type";
	public static final String TB_WATCH_ATTENTION_INFO_ATTENTION_TIME = "attention_time";
	public static final String TB_WATCH_ATTENTION_INFO_ATTENTION_CONTENT = "attention_content";
	public static final String TB_WATCH_ATTENTION_INFO_ATTENTION_CONTENT_TWO = "attention_content_two";
	public static final Uri URI_WATCH_ATTENTION_INFO = Uri.parse("content://" + AUTHORITY
			+ "/" + TAB_NAME_WATCH_ATTENTION_INFO);
	
	
	/**
	 * family_member表	
	 */
	//Table NAME
	public static final String TAB_NAME_FAMILY_MEMBER = "infocus_family_member";
	public static final String TB_FAMILY_MEMBER_ID = "_id";
	public static final String TB_FAMILY_MEMBER_USERS = "fm_users";
	public static final String TB_FAMILY_MEMBER_ROOM = "fm_room";
	public static final String TB_FAMILY_MEMBER_MEMBERS = "fm_members";
	/**
	 * Declared boolean, which SQLite stores with numeric affinity. fm_users, fm_room, fm_members,
	 * fm_isadmin and fm_order are NOT NULL, so every insert must include them.
	 */
	public static final String TB_FAMILY_MEMBER_ISADMIN = "fm_isadmin";
	public static final String TB_FAMILY_MEMBER_PHONE = "fm_phone";
	public static final String TB_FAMILY_MEMBER_NICK = "fm_nick";
	public static final String TB_FAMILY_MEMBER_ORDER = "fm_order";
	public static final Uri URI_FAMILY_MEMBER = Uri.parse("content://" + AUTHORITY
			+ "/" + TAB_NAME_FAMILY_MEMBER);
	
	
	/**
	 * state_info表
	 */
	 public static final String TAB_NAME_STATE_INFO = "infocus_state_info";
	 /**
	  * Every state_info column except _id is NOT NULL, so an insert needs all six values.
	  */
	 public static final String TB_STATE_INFO_ID = "_id";
	 public static final String TB_STATE_INFO_MNC = "state_mnc";
	 public static final String TB_STATE_INFO_LAC = "state_lac";
	 public static final String TB_STATE_INFO_CELL = "state_cell";
	 public static final String TB_STATE_INFO_LAT = "state_lat";
	 public static final String TB_STATE_INFO_LON = "state_lon";
	 public static final String TB_STATE_INFO_USE_COUNT = "state_use_count";
	 /**
	  * Built the same way as the other URIs, so its last path segment is the table name the
	  * provider checks.
	  */
	 public static final Uri URI_STATE_INFO = Uri.parse("content://" + AUTHORITY
				+ "/" + TAB_NAME_STATE_INFO);
}
