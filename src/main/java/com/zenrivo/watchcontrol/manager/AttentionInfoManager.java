package com.zenrivo.watchcontrol.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class AttentionInfoManager extends BaseManager {

	/**
	 * Info type codes as carried in the infotype field. receiveData's switch has a case for every
	 * non-negative code except INFO_BATTERY_CHARGING; a type without a case is still saved and
	 * broadcast, just with no extra content.
	 */
	public static final int INFO_BATTERY_LOW = 0;
	public static final int INFO_SAFE_ARRIVAL_WARNING = 2;
	public static final int INFO_OUT_OF_SAFETY_AREA = 3;
	public static final int INFO_HIGH_SPEED_REMIND = 4;
	public static final int INFO_OUTSIDE_FOLLOW_DISTANCE = 6;
	public static final int INFO_UNKNOW_AREA_REMIND = 8;
	public static final int INFO_UNKNOW_STREET_REMIND = 9;
	public static final int INFO_MODEL_CHANGE_REMIND = 7;
	public static final int INFO_NOT_USE_WATCH = 10;
	public static final int INFO_PHONE_NUMBER_CHANGED = 11;
	public static final int INFO_BATTERY_CHARGING = 1;
	public static final int INFO_CURRENT_WATCH_AVAILABLE = 12;
	public static final int INFO_CURRENT_WATCH_UNAVAILABLE = 13;
	public static final int INFO_WATCH_UPDATE_SUCESS = 14;
	public static final int INFO_FOLLOW_MODE_BLUETOOTH_DISTANCE = 15;
	public static final int INFO_PHONE_APP_OTA_PERCENT = 16;
	public static final int INFO_SOS_HELP_REMIND = 5;
	
	public static final int INFO_WATCH_DOWNLOAD_FAIL = -1;
	public static final int INFO_WATCH_UPDATE_FAIL = -2;
	public static final int INFO_WATCH_BATTERY_LOW = -3;

	/**
	 * The same key strings name the extension fields, the param map entries and the broadcast
	 * bundle extras.
	 */
	public static final String INFO_TYPE_KEY = "infotype";
	public static final String BATTERY_PERCENT_KEY = "batterypercent";
	public static final String INFO_TIME_KEY = "infotime";
	public static final String HIGH_SPEED_KEY = "highspeed";
	public static final String FOLLOW_DISTANCE_KEY = "followdistance";
	public static final String PRE_MODEL_KEY = "premodel";
	public static final String NEXT_MODEL_KEY = "nextmodel";
	public static final String UNKNOWN_AREA_KEY = "unknownarea";
	public static final String UNKNOWN_STREET_KEY = "unknownstreet";
	public static final String STAY_TIME_KEY = "staytime";
	public static final String SAFE_AREA_NAME_KEY = "saveareaname";
	public static final String WATCH_ACCOUNT_KEY = "watchaccount";
	public static final String WATCH_ONLINE_KEY = "watchonline";
	public static final String WATCH_OFFLINE_KEY = "watchoffline";
	public static final String WATCH_VERSION_KEY = "watchversion";
	public static final String WATCH_PHONE_NUMBER_KEY = "watchnumber";

	public AttentionInfoManager(ConntectService service, String localName) {
		super(service, localName);
	}

	@Override
	public void receiveData(PackManager.PackItem item) {

		final Map<String, Object> map = item.mParam;
		// infotype must be present and numeric, otherwise parseInt throws before anything is saved
		// or broadcast.
		int type = Integer.parseInt((String) map.get(INFO_TYPE_KEY));
		String time = (String) map.get(INFO_TIME_KEY);
		final String watchaccount = (String) map.get(WATCH_ACCOUNT_KEY);
		String contentOne = null;
		String contentTwo = null;

		Intent intent = new Intent();
		intent.setAction("com.zenrivo.watchcontrol.ACTION_ATTENTION");

		Bundle bundle = new Bundle();
		bundle.putString(WATCH_ACCOUNT_KEY, watchaccount);
		bundle.putInt(INFO_TYPE_KEY, type);
		// The raw time is replaced by CommonUtil's millisecond conversion, written as a decimal
		// string, which both the bundle and the database row use.
		time = Long.toString(CommonUtil.convertInfoTimeToMS(time));
		// contentOne and contentTwo collect up to two values for the type; both go to the database
		// row, and stay null for types that have none.
		switch (type) {
		case INFO_BATTERY_LOW:
			// For example, batterypercent "15" becomes "15%", which is both stored and broadcast.
			// In this and the following cases a missing key makes toString throw
			// NullPointerException.
			contentOne = map.get(BATTERY_PERCENT_KEY).toString() + "%";

			bundle.putString(BATTERY_PERCENT_KEY, contentOne);
			break;

		case INFO_SAFE_ARRIVAL_WARNING: {
			contentOne = map.get(SAFE_AREA_NAME_KEY).toString();
			bundle.putString(SAFE_AREA_NAME_KEY, contentOne);
			break;
		}
		case INFO_OUT_OF_SAFETY_AREA: {
			contentOne = map.get(SAFE_AREA_NAME_KEY).toString();
			bundle.putString(SAFE_AREA_NAME_KEY, contentOne);
			break;
		}
		case INFO_HIGH_SPEED_REMIND: {
			contentOne = map.get(HIGH_SPEED_KEY).toString();
			bundle.putString(HIGH_SPEED_KEY, contentOne);
			break;
		}
		case INFO_OUTSIDE_FOLLOW_DISTANCE: {
			contentOne = map.get(FOLLOW_DISTANCE_KEY).toString();
			bundle.putString(FOLLOW_DISTANCE_KEY, contentOne);
			break;
		}
		case INFO_MODEL_CHANGE_REMIND: {
			contentOne = map.get(PRE_MODEL_KEY).toString();
			contentTwo = map.get(NEXT_MODEL_KEY).toString();
			bundle.putString(PRE_MODEL_KEY, contentOne);
			bundle.putString(NEXT_MODEL_KEY, contentTwo);
			break;
		}
		case INFO_UNKNOW_AREA_REMIND: {
			contentOne = map.get(UNKNOWN_AREA_KEY).toString();
			contentTwo = map.get(STAY_TIME_KEY).toString();
			bundle.putString(UNKNOWN_AREA_KEY, contentOne);
			bundle.putString(STAY_TIME_KEY, contentTwo);
			break;
		}
		case INFO_UNKNOW_STREET_REMIND: {
			contentOne = map.get(UNKNOWN_STREET_KEY).toString();
			contentTwo = map.get(STAY_TIME_KEY).toString();
			bundle.putString(UNKNOWN_STREET_KEY, contentOne);
			bundle.putString(STAY_TIME_KEY, contentTwo);
			break;
		}
		case INFO_SOS_HELP_REMIND: {
			break;
		}
		case INFO_NOT_USE_WATCH: {
			break;
		}
		// unPackFromData leaves out an empty number, so a missing key here means the number was
		// cleared.
		case INFO_PHONE_NUMBER_CHANGED: {
			if (map.containsKey(WATCH_PHONE_NUMBER_KEY)) {
				contentOne = (String) map.get(WATCH_PHONE_NUMBER_KEY);
				bundle.putString(WATCH_PHONE_NUMBER_KEY, contentOne);
			}
			// A number starting with "1" is stored as the current phone number, but only when the
			// notice is for the current watch. A null or "0" clears the number with an empty
			// string and a true flag. Any other value changes nothing.
			if (contentOne != null && !contentOne.equalsIgnoreCase("0")
					&& contentOne.startsWith("1")) {
				if (watchaccount
						.equals(CommonUtil.getCurrentWatchAccount())) {
					CommonUtil.setCurrentPhoneNumber(mService
							.getApplicationContext(), contentOne, false);
				}
			} else if(contentOne == null || contentOne.equalsIgnoreCase("0")) {
				if (watchaccount
						.equals(CommonUtil.getCurrentWatchAccount())) {
					CommonUtil.setCurrentPhoneNumber(mService
							.getApplicationContext(), "", true);
				}
			}
			break;
		}
		// Acts only for the currently selected watch, comparing accounts without regard to case:
		// it broadcasts ACTION_WATCH_ONLINE with watchstate true and records online state 1.
		case INFO_CURRENT_WATCH_AVAILABLE: {
			if (!CommonUtil.isCurrentWatchAccountEmpty()
					&& CommonUtil.getCurrentWatchAccount()
							.equalsIgnoreCase(watchaccount)) {
				Intent onlineintent = new Intent(
						"com.zenrivo.watchcontrol.ACTION_WATCH_ONLINE");
				onlineintent.putExtra("watchstate", true);
				mService.getApplicationContext().sendBroadcast(onlineintent);
				CommonUtil.setCurrentWatchOnline(1);
			}

			break;
		}
		// Same check as the online case, but it first resets the mode data, then broadcasts
		// watchstate false and records state 2.
		case INFO_CURRENT_WATCH_UNAVAILABLE: {
			if (!CommonUtil.isCurrentWatchAccountEmpty()
					&& CommonUtil.getCurrentWatchAccount()
							.equalsIgnoreCase(watchaccount)) {
				CommonUtil.saveModeData(false, "0", null, 0L, 0L);
				Intent offlineintent = new Intent(
						"com.zenrivo.watchcontrol.ACTION_WATCH_ONLINE");
				offlineintent.putExtra("watchstate", false);
				mService.getApplicationContext().sendBroadcast(offlineintent);
				CommonUtil.setCurrentWatchOnline(2);
			}
			break;
		}
		// The version is saved and the new-version flag cleared only when the notice is for the
		// current watch; the version goes into the bundle either way.
		case INFO_WATCH_UPDATE_SUCESS: {
			contentOne = map.get(WATCH_VERSION_KEY).toString();
			if (watchaccount != null && CommonUtil.getCurrentWatchAccount() != null) {
				if (CommonUtil.getCurrentWatchAccount().equals(watchaccount)) {
					CommonUtil.setWatchVersion(mService
							.getApplicationContext(), contentOne);
					CommonUtil.setCurrentWatchHasNewVersion(false);
				}
			}
			if (watchaccount != null) {
				String jid = CommonUtil.getWatchJidFromImei(watchaccount);
				if (jid != null && !jid.isEmpty()) {
					// The part of the jid before "@" is used as a number: "1234@server" gives
					// 1234, and notification 1254 (1234 + 20) is cancelled. A local part that is
					// not a number skips the cancel without failing.
					if (jid.contains("@")) {
						jid = jid.substring(0, jid.indexOf("@"));
					}
					try {
						int number = Integer.parseInt(jid);
						NotificationManager nm = (NotificationManager) mService
								.getApplicationContext().getSystemService(
										Context.NOTIFICATION_SERVICE);
						nm.cancel(number + 20);
					} catch (NumberFormatException e) {
						
					}
				}
			}
			bundle.putString(WATCH_VERSION_KEY, contentOne);
			break;
		}
		case INFO_FOLLOW_MODE_BLUETOOTH_DISTANCE: {
			break;
		}
		case INFO_PHONE_APP_OTA_PERCENT: {
			break;
		}
		}

		// Runs for every type, including those without a case; the database row is written before
		// the broadcast is sent.
		bundle.putString(INFO_TIME_KEY, time);
		intent.putExtras(bundle);
		DataBaseManager.getInstance().saveAttentionInfoToDB(
				mService.getApplicationContext(), watchaccount, type, time,
				contentOne, contentTwo);
		mService.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Attention notices have no Bluetooth form and no outgoing form here, so this method and the
	 * two that follow return null.
	 */
	@Override
	public byte[] packToBT(PackManager.PackItem item) {
		return null;
	}

	@Override
	public Message packToData(PackManager.PackItem item) {
		return null;
	}

	@Override
	public PackManager.PackItem unPackFromBT(byte[] bytes) {
		return null;
	}

	/**
	 * Returns null when the extension is absent, or when sender, receiver or command is null or
	 * empty.
	 */
	@Override
	public PackManager.PackItem unPackFromData(Message message) {
		PackManager.PackItem item = null;
		Map<String, Object> param = new HashMap<String, Object>();
		DefaultPacketExtension extension = (DefaultPacketExtension) message
				.getExtension("zzdc",
						"message-attribute");
		if (extension == null) {
			return item;
		}

		String sender = extension.getValue("sender");
		if (sender == null || sender.isEmpty())
			return item;
		String receiver = extension.getValue("receiver");
		if (receiver == null || receiver.isEmpty())
			return item;
		String command = extension.getValue("command");
		if (command == null || command.isEmpty())
			return item;
		String infotype = extension.getValue(INFO_TYPE_KEY);
		String infotime = extension.getValue(INFO_TIME_KEY);

		param.put(INFO_TYPE_KEY, infotype);
		param.put(INFO_TIME_KEY, infotime);
		// The account is the sender address before "@", so "abc@server/res" gives "abc"; see
		// getName for the fallback.
		param.put(WATCH_ACCOUNT_KEY, getName(message.getFrom()));

		// infotype must be present and numeric, otherwise parseInt throws.
		int type = Integer.parseInt(infotype);

		LogWriter.d("ReceiveMessage", "msg from " + message.getFrom() + ",command = "
				+ command + " ,infotype = " + type);

		// Copies only the fields that this type uses. A type without a branch, such as SOS,
		// carries only type, time and account.
		if (type == INFO_BATTERY_LOW) {
			param.put(BATTERY_PERCENT_KEY,
					extension.getValue(BATTERY_PERCENT_KEY));
		} else if (type == INFO_SAFE_ARRIVAL_WARNING) {
			param.put(SAFE_AREA_NAME_KEY,
					extension.getValue(SAFE_AREA_NAME_KEY));
		} else if (type == INFO_OUT_OF_SAFETY_AREA) {
			param.put(SAFE_AREA_NAME_KEY,
					extension.getValue(SAFE_AREA_NAME_KEY));
		} else if (type == INFO_HIGH_SPEED_REMIND) {
			param.put(HIGH_SPEED_KEY, extension.getValue(HIGH_SPEED_KEY));
		} else if (type == INFO_OUTSIDE_FOLLOW_DISTANCE) {
			param.put(FOLLOW_DISTANCE_KEY,
					extension.getValue(FOLLOW_DISTANCE_KEY));
		} else if (type == INFO_MODEL_CHANGE_REMIND) {
			param.put(PRE_MODEL_KEY, extension.getValue(PRE_MODEL_KEY));
			param.put(NEXT_MODEL_KEY, extension.getValue(NEXT_MODEL_KEY));
		} else if (type == INFO_UNKNOW_AREA_REMIND) {
			param.put(UNKNOWN_AREA_KEY, extension.getValue(UNKNOWN_AREA_KEY));
			param.put(STAY_TIME_KEY, extension.getValue(STAY_TIME_KEY));
		} else if (type == INFO_UNKNOW_STREET_REMIND) {
			param.put(UNKNOWN_STREET_KEY,
					extension.getValue(UNKNOWN_STREET_KEY));
			param.put(STAY_TIME_KEY, extension.getValue(STAY_TIME_KEY));
		} else if (type == INFO_PHONE_NUMBER_CHANGED) {
			// An empty number is left out of the map, and receiveData treats its absence as the
			// number being cleared.
			String phoneNumber = extension.getValue(WATCH_PHONE_NUMBER_KEY);
			if (phoneNumber != null && !phoneNumber.isEmpty()) {
				param.put(WATCH_PHONE_NUMBER_KEY, phoneNumber);
			}
		} else if (type == INFO_WATCH_UPDATE_SUCESS) {
			param.put(WATCH_VERSION_KEY,
					extension.getValue(WATCH_VERSION_KEY));
		}

		// The command text must be numeric, or parseInt throws; the item is always created with
		// way 2.
		item = PackManager.getInstance(mService).createPackItem(
				Integer.parseInt(command), sender, receiver, param,
				2);

		return item;
	}

	/**
	 * An address without "@", or a null or empty one, falls back to the current watch account.
	 */
	private String getName(String watch) {
		String account;
		if (watch != null && !watch.isEmpty()
				&& watch.contains("@")) {
			account = watch.substring(0, watch
					.indexOf("@"));
		} else {
			account = CommonUtil.getCurrentWatchAccount();
		}

		return account;
	}
}
