/*
 * Wraps the app's content provider tables (watch bindings, electronic fences, cell-location cache,
 * family members and attention records) behind one helper. Reads query the provider on the
 * caller's thread and map cursor rows into item objects. Most writes are wrapped in Runnables and
 * posted to a single background HandlerThread, so they run one at a time in the order they were
 * posted. A read issued right after a queued write can run before that write and not see it.
 * Several methods fill in the watch id or phone number from the current account held by CommonUtil
 * instead of taking it as an argument.
 */
package com.zenrivo.watchcontrol.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.BaseColumns;

import com.zenrivo.watchcontrol.item.AttentionInfoItem;
import com.zenrivo.watchcontrol.item.ElectronicFenceItem;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.lbs.EarthPoint;
import com.zenrivo.watchcontrol.muccontact.SafeArea;
import com.zenrivo.watchcontrol.provider.sql.ProviderCommonAttribute;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.GeoFenceUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared entry point for provider access; callers usually go through getInstance, though the
 * public constructor lets extra instances exist, each starting its own worker thread.
 */
public class DataBaseManager {
	private static DataBaseManager sDataBaseManager;
	/**
	 * Single background thread that runs every queued write in FIFO order; it is started in the
	 * constructor and never quit here.
	 */
	private HandlerThread mWorkerThread = new HandlerThread("Database-Thread");
	private Handler mWorkHandler;

	public DataBaseManager() {
		mWorkerThread.start();
		// The handler is bound to the worker's looper, so the thread must be started first or
		// getLooper would not return a usable looper.
		mWorkHandler = new Handler(mWorkerThread.getLooper());
	}

	/**
	 * Synchronized so that two threads calling at once cannot each create an instance and start
	 * two worker threads.
	 */
	public static synchronized DataBaseManager getInstance() {
		if (sDataBaseManager == null) {
			sDataBaseManager = new DataBaseManager();
		}

		return sDataBaseManager;
	}

	/**
	 * Queues a task on the worker thread and returns at once; the caller gets no result or error
	 * from the task.
	 */
	private void runOnWorkThread(Runnable run) {
		mWorkHandler.post(run);
	}

	/**
	 * Removes the binding row matched by phone id and watch id, not by phone number, on the worker
	 * thread.
	 */
	public void deleteNickName(Context context, String my_imei, String watch_imei) {
		ContentResolver reslover = context.getContentResolver();
		final String selection = "phone_id = ? AND watch_id = ? ";

		final String[] selectionArgs = { my_imei, watch_imei };

		Runnable run = new Runnable() {
			@Override
			public void run() {
				reslover.delete(ProviderCommonAttribute.URI_WATCH_INFO, selection, selectionArgs);
			}
		};

		runOnWorkThread(run);
	}

	/**
	 * Returns every watch bound to the given phone number as items with imei, nickname and jid
	 * set. A failed query is printed and yields an empty list, as does a query with no rows.
	 */
	public List<WatchInfoItem> getAllOberveWatches(Context context, String phonenumber) {
		ContentResolver reslover = context.getContentResolver();
		final String selection = "phone_number = ? ";
		final String[] selectionArgs = { phonenumber };

		List<WatchInfoItem> watchlist = new ArrayList<WatchInfoItem>();

		Cursor cursor = null;
		try {
			cursor = reslover.query(ProviderCommonAttribute.URI_WATCH_INFO, null, selection, selectionArgs,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cursor == null || cursor.getCount() == 0) {
			return watchlist;
		}

		// The cursor starts before the first row, so it is moved to the first row before the loop
		// and advanced once per iteration, which reads exactly getCount rows.
		cursor.moveToFirst();
		int size = cursor.getCount();
		for (int i = 0; i < size; ++i) {
			String imei = cursor.getString(cursor.getColumnIndex("watch_id"));
			String nickname = cursor.getString(cursor.getColumnIndex("watch_nickname"));
			String jid = cursor.getString(cursor.getColumnIndex("watch_jid"));

			WatchInfoItem item = new WatchInfoItem();
			item.setWatchImei(imei);
			item.setWatchName(nickname);
			item.setWatchJid(jid);
			watchlist.add(item);
			cursor.moveToNext();
		}

		cursor.close();

		return watchlist;
	}

	/**
	 * Same delete as deleteNickName but keyed on phone number and watch id; it runs on the worker
	 * thread.
	 */
	public void deleteWatchItemInDB(Context context, String phonenumber, String watchid) {
		ContentResolver reslover = context.getContentResolver();
		final String selection = "phone_number = ? AND watch_id = ? ";
		final String[] selectionArgs = { phonenumber, watchid };

		Runnable run = new Runnable() {
			@Override
			public void run() {
				reslover.delete(ProviderCommonAttribute.URI_WATCH_INFO, selection, selectionArgs);
			}
		};
		runOnWorkThread(run);
	}

	/**
	 * Upsert of the binding row keyed on phone id and watch id: the query and the update or insert
	 * both run inside one worker task, so no other queued write can run between the existence
	 * check and the write.
	 */
	public void changeNickName(Context context, final String phonenumber, final String phoneid,
			final String watchimei, final String nickname, final String watchjid) {
		final ContentResolver reslover = context.getContentResolver();
		final String selection = "phone_id = ? AND watch_id = ? ";

		final String[] selectionArgs = { phoneid, watchimei };

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					Cursor cursor = reslover.query(ProviderCommonAttribute.URI_WATCH_INFO, null, selection,
							selectionArgs, null);
					// Any matching row leads to an update of all matches with the full set of
					// columns; no match leads to an insert of one new row.
					if (cursor != null && cursor.getCount() != 0) {
						ContentValues values = new ContentValues();
						values.put("phone_id", phoneid);
						values.put("watch_id", watchimei);
						values.put("watch_nickname", nickname);
						values.put("phone_number", phonenumber);
						values.put("watch_jid", watchjid);
						reslover.update(ProviderCommonAttribute.URI_WATCH_INFO, values, selection,
								selectionArgs);
					} else {
						ContentValues values = new ContentValues();
						values.put("phone_id", phoneid);
						values.put("watch_id", watchimei);
						values.put("watch_nickname", nickname);
						values.put("phone_number", phonenumber);
						values.put("watch_jid", watchjid);
						reslover.insert(ProviderCommonAttribute.URI_WATCH_INFO, values);
					}

					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {

				}
			}
		};
		runOnWorkThread(run);
	}

	/**
	 * Looks up the nickname by phone number and watch id on the calling thread and returns null
	 * unless exactly one row matches, so both zero and two or more matches give null.
	 */
	public String getNickName(Context context, String phonenumber, String watchimei) {
		ContentResolver reslover = context.getContentResolver();
		String nick = null;
		final String selection = "phone_number = ? AND watch_id = ? ";
		final String[] selectionArgs = { phonenumber, watchimei };
		Cursor cursor = null;
		try {
			cursor = reslover.query(ProviderCommonAttribute.URI_WATCH_INFO, null, selection,
					selectionArgs, null);
		} catch (Exception e) {
			WCLog.d("getNickName exception :" + e.getMessage());
		}

		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			int column = cursor.getColumnIndex("watch_nickname");
			// getColumnIndex returns -1 when the column is absent, and the nickname then stays
			// null.
			if (column != -1) {
				nick = cursor.getString(column);
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return nick;
	}

	/**
	 * Builds the fence row on the calling thread, then inserts it, or updates the row named
	 * oldName when isEdit is true, on the worker thread. The callback is invoked on the worker
	 * thread, not the main thread, so any UI work in it must be posted elsewhere.
	 */
	public void saveElectronicFence(Context context, SafeArea.Item item, final boolean isEdit,
			final String oldName, final Handler.Callback callback) {

		final ContentResolver resolver = context.getContentResolver();
		final ContentValues values = new ContentValues();
		// The watch id column is only set when a current watch account exists; otherwise the row
		// is written without it.
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			String watchId = CommonUtil.getCurrentWatchAccount();
			values.put("watch_id", watchId);
		}
		values.put("ef_name", item.getEFName());
		values.put("ef_data_type", item.getEFDataType());
		values.put("ef_data", item.getEFData());
		values.put("ef_enterTime", item.getEfEnterTime());
		values.put("ef_exitTime", item.getEFExitTime());
		values.put("ef_setter", item.getEFSetter());
		values.put("ef_effectivedate", item.getEFEffectiveData());
		values.put("ef_address", item.getEFAddress());

		Runnable run = new Runnable() {

			@Override
			public void run() {
				if (isEdit) {
					// The edit selection reads the current watch account when the task runs, while
					// the values above read it when the method was called.
					final String selection = "ef_name = ? AND watch_id = ? ";
					final String[] selectionArgs = { oldName, CommonUtil.getCurrentWatchAccount() };
					resolver.update(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, values, selection, selectionArgs);
					if (callback != null) {
						Message msg = new Message();
						// The same message code is sent after an edit, an insert and a delete, so
						// the callback cannot tell which operation finished.
						msg.what = 1302;
						callback.handleMessage(msg);
					}
				} else {
					resolver.insert(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, values);
					if (callback != null) {
						Message msg = new Message();
						msg.what = 1302;
						callback.handleMessage(msg);
					}
				}
			}
		};
		runOnWorkThread(run);
	}

	/**
	 * Deletes the named fence for the current watch on the worker thread and then reports through
	 * the callback on that thread.
	 */
	public void deleteElectronicFenceData(Context context, String fencename, final Handler.Callback callback) {
		final ContentResolver resolver = context.getContentResolver();
		final String selection = "ef_name = ? AND watch_id = ? ";
		final String[] selectionArgs = { fencename, CommonUtil.getCurrentWatchAccount() };

		Runnable run = new Runnable() {
			@Override
			public void run() {
				resolver.delete(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, selection, selectionArgs);
				if (callback != null) {
					Message msg = new Message();
					msg.what = 1302;
					callback.handleMessage(msg);
				}
			}
		};
		runOnWorkThread(run);
	}

	/**
	 * Looks up a cached cell location by mnc, lac and cell id and returns it converted to radians,
	 * or null when there is not exactly one match or any exception occurs. Each hit also queues an
	 * update that raises the row's use count by one.
	 */
	public EarthPoint getStateInfoFromDB(Context context, int mnc, int lac, int cell) {
		final ContentResolver resolver = context.getContentResolver();
		final String selection = "state_mnc =? AND state_lac =? AND state_cell =?";
		final String[] selectionArgs = { Integer.toString(mnc), Integer.toString(lac),
				Integer.toString(cell) };
		Cursor cursor = null;
		EarthPoint lbs = null;
		try {
			cursor = resolver.query(ProviderCommonAttribute.URI_STATE_INFO, null, selection, selectionArgs, null);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				double thelatitude = cursor.getDouble(cursor.getColumnIndex("state_lat"));
				double thelongitude = cursor.getDouble(cursor.getColumnIndex("state_lon"));
				int usecount = cursor.getInt(cursor.getColumnIndex("state_use_count"));
				// The use count feeds the eviction order in saveStateInfoToDB: rows read often get
				// a higher count and are kept longer.
				usecount++;
				final ContentValues values = new ContentValues();
				values.put("state_cell", cell);
				values.put("state_lac", lac);
				values.put("state_mnc", mnc);
				values.put("state_lon", thelongitude);
				values.put("state_lat", thelatitude);
				values.put("state_use_count", usecount);
				Runnable run = new Runnable() {
					@Override
					public void run() {
						// The update reuses the lookup's selection, so it touches only the row
						// that was read.
						resolver.update(ProviderCommonAttribute.URI_STATE_INFO, values, selection, selectionArgs);
					}
				};
				runOnWorkThread(run);
				// degrees to radians
				lbs = new EarthPoint(Math.PI * thelongitude / 180.0, Math.PI * thelatitude / 180.0);

			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return lbs;
	}

	/**
	 * Adds a new cell location with a use count of 1, keeping the table to about 200 rows. The row
	 * count is read at call time, so inserts still queued on the worker are not counted.
	 */
	public void saveStateInfoToDB(Context context, int mnc, int lac, int cell, double latitude,
			double longitude) {
		ContentResolver resolver = context.getContentResolver();
		final String orderby = "state_use_count ASC";
		Cursor cursor = null;
		try {
			cursor = resolver.query(ProviderCommonAttribute.URI_STATE_INFO, null, null, null, orderby);
			// table is full: drop the least used entry
			if (cursor != null && cursor.getCount() >= 200) {
				cursor.moveToFirst();
				int rowid = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
				final String selection = BaseColumns._ID + " = ?";
				final String[] selectionArgs = { Integer.toString(rowid) };
				Runnable runable = new Runnable() {
					@Override
					public void run() {
						resolver.delete(ProviderCommonAttribute.URI_STATE_INFO, selection, selectionArgs);
					}
				};
				// The delete is posted before the insert, so the single worker thread runs them in
				// that order.
				runOnWorkThread(runable);
			}
			final ContentValues values = new ContentValues();
			values.put("state_cell", cell);
			values.put("state_lac", lac);
			values.put("state_mnc", mnc);
			values.put("state_lon", longitude);
			values.put("state_lat", latitude);
			values.put("state_use_count", 1);
			Runnable runable = new Runnable() {
				@Override
				public void run() {
					resolver.insert(ProviderCommonAttribute.URI_STATE_INFO, values);
				}
			};
			runOnWorkThread(runable);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Returns all fences stored for the given watch id. Columns are read by the fixed positions in
	 * GeoFenceUtil, which only line up because the query uses GeoFenceUtil.projection.
	 */
	public List<ElectronicFenceItem> getElectronicFenceData(Context context, String watchId) {
		List<ElectronicFenceItem> eFList = new ArrayList<ElectronicFenceItem>();
		ContentResolver resolver = context.getContentResolver();
		String selection = "watch_id = ?";
		String[] selectionArgs = { watchId };

		Cursor cursor = null;
		try {
			cursor = resolver.query(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, GeoFenceUtil.projection, selection,
					selectionArgs, null);
			// An empty or failed query returns the empty list; the finally block still closes any
			// cursor.
			if (cursor == null || cursor.getCount() == 0) {
				return eFList;
			}

			int cout = cursor.getCount();
			ElectronicFenceItem efItem;
			cursor.moveToFirst();
			for (int i = 0; i < cout; i++) {
				efItem = new ElectronicFenceItem();
				efItem.setEFName(cursor.getString(GeoFenceUtil.IEF_FENCE_NAME_INDEX));
				efItem.setEFId(cursor.getInt(GeoFenceUtil.IEF_FENCE_ID_INDEX));
				efItem.setEFData(cursor.getString(GeoFenceUtil.IEF_FENCE_DATA_INDEX));
				efItem.setWatchId(cursor.getString(GeoFenceUtil.IWI_ID_INDEX));
				efItem.setEFDataType(cursor.getInt(GeoFenceUtil.IEF_FENCE_DATA_TYPE_INDEX));
				efItem.setEFEnterTime(cursor.getInt(GeoFenceUtil.IEF_FENCE_ENTERTIME_INDEX));
				efItem.setEFExitTime(cursor.getInt(GeoFenceUtil.IEF_FENCE_EXITTIME_INDEX));
				String setterName = cursor.getString(GeoFenceUtil.IEF_FENCE_SETTER_INDEX);
				// The stored setter value is replaced with a nickname through CommonUtil once per
				// row, on the calling thread.
				setterName = CommonUtil.getSetterNickName(context, setterName);
				efItem.setEFSetter(setterName);
				efItem.setEFEffectiveData(cursor.getInt(GeoFenceUtil.IEF_FENCE_EFFECTIVEDATE_INDEX));
				efItem.setEFAddress(cursor.getString(GeoFenceUtil.IEF_FENCE_ADDRESS_INDEX));
				eFList.add(efItem);
				cursor.moveToNext();
			}

		} catch (Exception e) {
			WCLog.d("getAllElectronicFenceData = ", e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return eFList;
	}

	/**
	 * Queues an insert of one family member under the current client phone and watch. It does
	 * nothing when the item, its id or its name is null or there is no current watch.
	 */
	public void saveFamilyMemberToDB(Context context, FamilyMemberItem memberitem) {
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues value = new ContentValues();
		String watchid = null;
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			watchid = CommonUtil.getCurrentWatchAccount();
		}
		if (memberitem == null || memberitem.getMemberId() == null
				|| memberitem.getMemberName() == null || watchid == null || watchid.isEmpty()) {
			return;
		}

		// fm_users holds the phone and fm_room the watch; getMemberFromDB and deleteMemberFromDB
		// select on this same pair.
		value.put("fm_users", CommonUtil.getCurrentClientPhone());
		value.put("fm_room", watchid);
		value.put("fm_members", memberitem.getMemberId());
		value.put("fm_isadmin", memberitem.getIsMemberAdmin());
		value.put("fm_phone", memberitem.getMemberPhone());
		value.put("fm_nick", memberitem.getMemberName());
		value.put("fm_order", memberitem.getMemberOrder());

		Runnable run = new Runnable() {
			@Override
			public void run() {
				resolver.insert(ProviderCommonAttribute.URI_FAMILY_MEMBER, value);
			}
		};
		runOnWorkThread(run);
	}
	
	/**
	 * Queues a delete of every family member row for the current phone and watch; the given jid is
	 * not part of the selection. It does nothing when either key is missing.
	 */
	public void deleteMemberFromDB(Context context, String deleteMemberJid) {
        final ContentResolver resolver = context.getContentResolver();
        String watchId = null;
        String phoneNumber = null;
        if (!CommonUtil.isCurrentWatchAccountEmpty()) {
            watchId = CommonUtil.getCurrentWatchAccount();
            phoneNumber = CommonUtil.getCurrentClientPhone();
        }
        if (watchId == null || watchId.isEmpty() || phoneNumber == null || phoneNumber.isEmpty()) {
            return;
        }
        final String selection = "fm_users = ? AND fm_room = ? ";
        final String[] selectionArgs = { phoneNumber, watchId };
        Runnable run = new Runnable() {
            @Override
            public void run() {
                resolver.delete(ProviderCommonAttribute.URI_FAMILY_MEMBER, selection, selectionArgs);
            }
        };
        runOnWorkThread(run);
    }

	/**
	 * Returns the current phone and watch's family members sorted by fm_order ascending, or an
	 * empty list when either key is missing or nothing matches.
	 */
	public List<FamilyMemberItem> getMemberFromDB(Context context) {
		List<FamilyMemberItem> memberlist = new ArrayList<FamilyMemberItem>();
		ContentResolver resolver = context.getContentResolver();
		String watchId = null;
		String phoneNumber = null;
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			watchId = CommonUtil.getCurrentWatchAccount();
			phoneNumber = CommonUtil.getCurrentClientPhone();
		}

		if (watchId == null || watchId.isEmpty() || phoneNumber == null || phoneNumber.isEmpty()) {
			return memberlist;
		}
		final String selection = "fm_users = ? AND fm_room = ? ";
		final String[] selectionArgs = { phoneNumber, watchId };
		Cursor cursor = null;
		try {
			cursor = resolver.query(ProviderCommonAttribute.URI_FAMILY_MEMBER, null, selection, selectionArgs, "fm_order ASC");

			if (cursor == null || cursor.getCount() == 0) {
				return memberlist;
			}

			// moveToNext from the initial position before the first row visits every row, so no
			// moveToFirst is needed.
			while (cursor.moveToNext()) {
				FamilyMemberItem item = new FamilyMemberItem();
				item.setMemberId(cursor.getString(cursor.getColumnIndex("fm_members")));
				int isAmin = cursor.getInt(cursor.getColumnIndex("fm_isadmin"));
				// A stored value of 0 maps to admin true and any other value to false.
				item.setIsMemberAdmin(isAmin == 0 ? true : false);
				item.setMemberName(cursor.getString(cursor.getColumnIndex("fm_nick")));
				item.setMemberPhone(cursor.getString(cursor.getColumnIndex("fm_phone")));
				item.setMemberOrder(cursor.getInt(cursor.getColumnIndex("fm_order")));

				memberlist.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return memberlist;
	}

	/**
	 * Queues an insert of one attention record. An empty or null watch id falls back to the
	 * current watch account, and the method returns without writing when neither is available.
	 */
	public void saveAttentionInfoToDB(Context context, String watchId, final int type, String time,
			String content, String contentTwo) {
		final ContentResolver resolver = context.getContentResolver();
		final ContentValues value = new ContentValues();
		if ((watchId == null || watchId.isEmpty()) && !CommonUtil.isCurrentWatchAccountEmpty()) {
			watchId = CommonUtil.getCurrentWatchAccount();
		}

		if (watchId == null || watchId.isEmpty()) {
			return;
		}

		value.put("watch_id", watchId);
		value.put("attention_type", type);
		value.put("attention_time", time);
		// Null content columns are left out of the values instead of being stored as explicit
		// nulls.
		if (content != null) {
			value.put("attention_content", content);
		}
		if (contentTwo != null) {
			value.put("attention_content_two", contentTwo);
		}

		Runnable run = new Runnable() {
			@Override
			public void run() {
				resolver.insert(ProviderCommonAttribute.URI_WATCH_ATTENTION_INFO, value);
			}
		};
		runOnWorkThread(run);
	}

	/**
	 * Returns the most recent attention record whose type is 2 or 3, or null when none exist. It
	 * uses the row with the largest _id, found by sorting ascending and moving to the last row.
	 */
	public AttentionInfoItem getLastEFAttention(Context context) {
		final String selection = "attention_type= ? OR attention_type= ?";
		final String[] selectionArgs = { Integer.toString(2),
				Integer.toString(3), };
		final String orderBy = "_id ASC";
		AttentionInfoItem attentionItem = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderCommonAttribute.URI_WATCH_ATTENTION_INFO, null, selection,
					selectionArgs, orderBy);
			if (cursor == null || cursor.getCount() == 0) {
				return attentionItem;
			}
			cursor.moveToLast();
			attentionItem = new AttentionInfoItem();
			// The watch id comes from the current account, not from the row, so it reflects
			// whichever watch is current at call time.
			attentionItem.setWatchid(CommonUtil.getCurrentWatchAccount());
			attentionItem.setAttentiontime(cursor.getString(cursor.getColumnIndex("attention_time")));
			attentionItem.setAttentiontype(Integer.toString(cursor.getInt(cursor
					.getColumnIndex("attention_type"))));
			attentionItem.setAttentioncontent(cursor.getString(cursor
					.getColumnIndex("attention_content")));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return attentionItem;
	}

	/**
	 * Returns every attention record, newest first by attention_time. The stored time must be a
	 * millisecond string because it is parsed with Long.parseLong and then formatted for display.
	 */
	public List<AttentionInfoItem> getAllAttentionInfo(Context context) {
		List<AttentionInfoItem> attentionInfoList = new ArrayList<AttentionInfoItem>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderCommonAttribute.URI_WATCH_ATTENTION_INFO,
					null, null, null, "attention_time DESC");
			if (cursor == null || cursor.getCount() == 0) {
				return attentionInfoList;
			}

			while (cursor.moveToNext()) {
				// A non-numeric or null time throws here; the catch then ends the loop and the
				// records read so far are returned.
				long DBtime = Long.parseLong(cursor.getString(cursor
						.getColumnIndex("attention_time")));
				AttentionInfoItem item = new AttentionInfoItem();
				item.setWatchid(cursor.getString(cursor.getColumnIndex("watch_id")));
				item.setAttentiontype(cursor.getString(cursor.getColumnIndex("attention_type")));
				item.setAttentiontime(CommonUtil.getTimeStringByMSForAttention(context, DBtime));
				item.setAttentioncontent(cursor.getString(cursor
						.getColumnIndex("attention_content")));
				item.setAttentioncontentTwo(cursor.getString(cursor
						.getColumnIndex("attention_content_two")));
				attentionInfoList.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			WCLog.d("getAllAttentionInfo error : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return attentionInfoList;
	}

	// 0: name free, 1: name already used, 2: too many fences
	public int compareElectronicFenceName(Context context, String newName, String editname) {
		int result = 0;
		try {
			Cursor cursor = context.getContentResolver().query(ProviderCommonAttribute.URI_ELECTRONIC_FENCE,
					GeoFenceUtil.projection, "watch_id =? ",
					new String[] { CommonUtil.getCurrentWatchAccount() }, null);
			if (cursor == null || cursor.getCount() == 0) {
				return result;
			}
			// The five-fence limit only applies to new fences; editname is null in that case,
			// while edits are always allowed through.
			if (cursor.getCount() >= 5 && editname == null){
				result = 2;
				return result;
			}
			String databaseName;
			while (cursor.moveToNext()) {
				databaseName = cursor.getString(cursor.getColumnIndex("ef_name"));
				// The loop stops at the first stored name equal to newName; no match leaves the
				// result at 0.
				if (databaseName.equals(newName)) {
					if (editname == null) {
						result = 1;
					} else if (newName.equals(editname)) {
						result = 0;
					} else {
						result = 1;
					}
					break;
				}
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Replaces the whole attention table with the given list on the worker thread. The delete has
	 * no selection, so records of every watch are removed first; a null list leaves the table
	 * untouched.
	 */
	public void setAttentionInfoList(Context context, final ArrayList<AttentionInfoItem> list) {

		final ContentResolver resolver = context.getContentResolver();
		Runnable run = new Runnable() {

			@Override
			public void run() {
				if (list == null) {
					return;
				}
				if (list != null) {
					resolver.delete(ProviderCommonAttribute.URI_WATCH_ATTENTION_INFO, null, null);
				}
				for (int i = 0; i < list.size(); i++) {
					ContentValues values = new ContentValues();
					AttentionInfoItem item = list.get(i);
					values.put("watch_id", item.getWatchid());
					values.put("attention_type", item.getAttentiontype());
					// Times are converted to milliseconds before storing, which is the form
					// getAllAttentionInfo parses back.
					values.put("attention_time",
							CommonUtil.convertInfoTimeToMS(item.getAttentiontime()));
					if (item.getAttentioncontent() != null) {
						// For type "0" records a percent sign is appended to the content, so "80"
						// is stored as "80%". Other types are stored unchanged.
						if (item.getAttentiontype().equalsIgnoreCase("0")) {
							values.put("attention_content", new StringBuilder(item.getAttentioncontent()).append("%").toString());
						}else{
							values.put("attention_content", item.getAttentioncontent());
						}
					}
					if (item.getAttentioncontentTwo() != null) {
						values.put("attention_content_two", item.getAttentioncontentTwo());
					}
					resolver.insert(ProviderCommonAttribute.URI_WATCH_ATTENTION_INFO, values);
				}

			}

		};
		runOnWorkThread(run);
	}

	/**
	 * Queues deletes of every row in the fence, watch info and attention tables; family members
	 * and cached cell locations are not cleared.
	 */
	public void clearAllData(Context context) {
		final ContentResolver resolver = context.getContentResolver();
		Runnable run = new Runnable() {

			@Override
			public void run() {
				resolver.delete(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, null, null);
				resolver.delete(ProviderCommonAttribute.URI_WATCH_INFO, null, null);
				resolver.delete(ProviderCommonAttribute.URI_WATCH_ATTENTION_INFO, null, null);
			}
		};
		runOnWorkThread(run);

	}

	/**
	 * Moves every watch binding from the old phone number to the new one. Unlike most writes here,
	 * these updates run synchronously on the calling thread. Each row is rewritten with its own
	 * phone id, watch id, nickname and jid, and only the phone number is changed.
	 */
	public void changeRebindPhoneNumber(Context context, String oldPhoneNumber, String newPhoneNumber) {
		final String selection = "phone_number = ? ";
		final String[] selectionArgs = { oldPhoneNumber };

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ProviderCommonAttribute.URI_WATCH_INFO, null,
					selection, selectionArgs, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cursor == null || cursor.getCount() == 0) {
			return;
		}

		cursor.moveToFirst();
		int size = cursor.getCount();
		ContentValues values = null;
		String watchId = null;
		// The loop reads getCount rows from the first one onward; each update targets the old
		// number and that row's watch id, so rows already moved are not matched again.
		for (int i = 0; i < size; ++i) {
			values = new ContentValues();
			values.put("phone_id",
					cursor.getString(cursor.getColumnIndex("phone_id")));
			watchId = cursor.getString(cursor.getColumnIndex("watch_id"));
			values.put("watch_id", watchId);
			values.put("watch_nickname",
					cursor.getString(cursor.getColumnIndex("watch_nickname")));
			values.put("phone_number", newPhoneNumber);
			values.put("watch_jid",
					cursor.getString(cursor.getColumnIndex("watch_jid")));
			final String updatesql = "phone_number = ? AND watch_id = ? ";
			final String[] updateparmar = { oldPhoneNumber, watchId };
			context.getContentResolver().update(ProviderCommonAttribute.URI_WATCH_INFO, values, updatesql,
					updateparmar);
			cursor.moveToNext();
		}

		cursor.close();

		return;
	}

}
