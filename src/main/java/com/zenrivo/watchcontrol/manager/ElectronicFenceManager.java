/*
 * Translates electronic-fence commands between PackItem objects and two transports: a UTF-8
 * "key=value&..." byte string, and a Smack message carrying a "zzdc" extension. It also applies
 * incoming fence results to local storage. Outgoing requests use commands 8192 (add), 8193
 * (delete) and 8194 (modify), and packToBT and packToData encode them, returning null when they
 * cannot. Incoming results 8195, 8196, 8197 and 8199 are decoded by unPackFromData into
 * string-valued parameter maps, which receiveData turns into SafeArea.Item records saved through
 * DataBaseManager. A single listener, set with setReceiveElectronicListener and possibly null, is
 * told when an add, modify or delete has been stored.
 */
package com.zenrivo.watchcontrol.manager;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenrivo.watchcontrol.item.ElectronicFenceItem;
import com.zenrivo.watchcontrol.muccontact.SafeArea;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.provider.sql.ProviderCommonAttribute;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class ElectronicFenceManager extends BaseManager {
	
	private static final String TAG = "ElectronicFenceManager";

	/**
	 * Receives add, modify and delete notifications and may be null, so every use checks it first.
	 * The database callbacks read it at the moment they run, so a listener set after a request
	 * still sees results that finish later.
	 */
	private DataControlListener.ElectronicControlListener mListener;
	
	/**
	 * The Message what value that the database callbacks in receiveData react to; messages with
	 * any other what are ignored by them.
	 */
	public static final int MSG_SEND_FREQUENCE = 1302;
    
	public ElectronicFenceManager(ConntectService service, String sender) {
		super(service,sender);
	}

	@Override
	public void receiveData(PackManager.PackItem item) {
	    // Values here are the strings placed by unPackFromData, so numeric fields go through
	    // Integer.parseInt. A missing or non-numeric one throws NumberFormatException, which the
	    // catch at the end logs as a warning, ending handling of this item.
	    Map<String, Object> map = item.mParam;
	    List<ElectronicFenceItem>lists;
		// One item is filled by whichever case runs; for 8199 the same object is refilled for each
		// list entry before each save.
		SafeArea.Item efItem = new SafeArea.Item();
		
		try {
		switch (item.mCommand) {
		case 8195: // add fence response
			// skip the fence if one with the same name already exists
			lists =  DataBaseManager.getInstance().getElectronicFenceData(mService.getApplicationContext(),CommonUtil.getCurrentWatchAccount());
			// Names are compared with equals, so the match is case-sensitive, and a null name in
			// the map never matches a stored one.
			for(int i = 0; i < lists.size(); i++){
			    if(lists.get(i).getEFName().equals((String)map.get("name")))
			        return;
			}
			efItem.setEFName((String) map.get("name"));
			efItem.setEFDataType(Integer.parseInt((String) map.get("datatype")));
			efItem.setEFData((String) map.get("efdata"));
			efItem.setEFAddress((String)map.get("address"));
			efItem.setEFEffectiveData(Integer.parseInt((String)map.get("effectivedate")));
			efItem.setEFEnterTime(Integer.parseInt((String) map.get("effecttime")));
			efItem.setEFExitTime(Integer.parseInt((String) map.get("ineffecttime")));
			efItem.setEFSetter((String) map.get("setter"));
			
			// Saved as a new fence with no old name. The listener is told only when the callback
			// gets a MSG_SEND_FREQUENCE message, and returning false leaves the message to the
			// Handler's own handleMessage as well.
			DataBaseManager.getInstance().saveElectronicFence(mService.getApplicationContext(), efItem, false, null, new Handler.Callback() {	
				
				@Override
				public boolean handleMessage(Message msg) {
					switch (msg.what) {
					case MSG_SEND_FREQUENCE:
						if (mListener != null)
							mListener.onAddElectronicSuccess(true, efItem);
						break;
					}
					return false;
				}
			});
			break;
			
		case 8196: // modify fence response
		    Log.i(TAG, "ConntectUtil.COMMAND_MOD_ELECTRONICFENCE_RESPONSE");
			efItem.setEFName((String) map.get("name"));
			String efOldName = (String) map.get("oldname");
			efItem.setEFDataType(Integer.parseInt((String) map.get("datatype")));
			efItem.setEFData((String) map.get("efdata"));
			efItem.setEFAddress((String)map.get("address"));
			efItem.setEFEffectiveData(Integer.parseInt((String)map.get("effectivedate")));
			efItem.setEFEnterTime(Integer.parseInt((String) map.get("effecttime")));
			efItem.setEFExitTime(Integer.parseInt((String) map.get("ineffecttime")));
			efItem.setEFSetter((String) map.get("setter"));
			
			// Passes the modify flag together with the previous name. Unlike add and delete, the
			// listener is called right after the save call returns, without waiting for a
			// callback.
			DataBaseManager.getInstance().saveElectronicFence(mService.getApplicationContext(), efItem, true,efOldName, null);
			if (mListener != null)
				mListener.onModifyElectronicSuccess(true, efItem, efOldName);
			
			
			break;
			
		case 8197: // delete fence response
			final String name = (String) map.get("name");
			
			
			// A response without a name deletes nothing and notifies no one.
			if (name != null){
				DataBaseManager.getInstance().deleteElectronicFenceData(mService.getApplicationContext(), name, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case MSG_SEND_FREQUENCE:
						    Log.d("DataManager", "mlistener del = "+mListener);
							if (mListener != null)
								mListener.onDelElectronicSuccess(true, name);
							break;
						}
						return false;
					}
				});

			}
			break;
		case 8199: // full fence list: replace the stored fences of the current watch
			ContentResolver reResolver = mService.getApplicationContext()
					.getContentResolver();
			// Every stored fence of the current watch is removed before the list is written, so
			// fences absent from the response are gone afterwards. If an entry fails to parse, the
			// entries before it stay saved and the later ones are skipped.
			reResolver.delete(ProviderCommonAttribute.URI_ELECTRONIC_FENCE,
					"watch_id = ?",
					new String[] { CommonUtil.getCurrentWatchAccount() });
			
			// Keys "no.0" to "no.4" are the ones unPackFromData builds from "item0" to "item4", so
			// at most five fences are kept. Gaps are allowed: a map with only "no.1" and "no.3"
			// saves two fences.
			for (int i = 0; i < 5; i++) {
				if (map.containsKey("no." + i)) {
					Map<String, Object> nomap = (Map<String, Object>) map.get("no." + i);
					efItem.setEFName((String) nomap.get("name"));
					efItem.setEFDataType(Integer.parseInt((String) nomap.get("datatype")));
					efItem.setEFData((String) nomap.get("efdata"));
					efItem.setEFAddress((String)nomap.get("address"));
					efItem.setEFEffectiveData(Integer.parseInt((String)nomap.get("effectivedate")));
					efItem.setEFEnterTime(Integer.parseInt((String) nomap.get("effecttime")));
					efItem.setEFExitTime(Integer.parseInt((String) nomap.get("ineffecttime")));
					efItem.setEFSetter((String) nomap.get("setter"));
					LogWriter.d("ReceiveMessage", "no." + i + " ,name = " + (String) nomap.get("name"));
					DataBaseManager.getInstance().saveElectronicFence(mService.getApplicationContext(), efItem,
									false , null, null);
				}
			}
			break;
		}
		} catch (NumberFormatException e) {
			Log.w(TAG, "invalid number in command " + item.mCommand, e);
		}
	}
	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setReceiveElectronicListener(DataControlListener.ElectronicControlListener listener) {
		mListener = listener;
	}

	@Override
	public byte[] packToBT(PackManager.PackItem item) {
		String str = null;
		byte[] bytes = null;
		// Format arguments in order: receiver, sender, command, name, datatype, a shared slot,
		// then oldname.
		Object[] objects = new Object[10];
		int paramNum = 0;
		switch (item.mCommand) {
		case 8192:
		case 8193:
		case 8194:

			objects[0] = item.mReceiver;
			objects[1] = item.mSender;
			objects[2] = item.mCommand;
			// Counts filled slots: three header values, then one more each for name and datatype.
			paramNum = 3;
			if (item.mParam.containsKey("name")) {
				objects[paramNum] = item.mParam.get("name");
				paramNum++;
			}
			if (item.mParam.containsKey("datatype")) {
				objects[paramNum] = item.mParam.get("datatype");
				paramNum++;
			}
			// effecttime, ineffecttime, setter, effectivedate and efdata all write the same slot,
			// objects[paramNum], without advancing it, so the last present key in this order wins.
			// With efdata present, that slot holds efdata.
			if (item.mParam.containsKey("effecttime")) {
				objects[paramNum] = item.mParam.get("effecttime");
			}
			if (item.mParam.containsKey("ineffecttime")) {
				objects[paramNum] = item.mParam.get("ineffecttime");
			}
			if (item.mParam.containsKey("setter")) {
				objects[paramNum] = item.mParam.get("setter");
			}
			if (item.mParam.containsKey("effectivedate")) {
				objects[paramNum] = item.mParam.get("effectivedate");
			}
			if (item.mParam.containsKey("efdata")) {
				objects[paramNum] = item.mParam.get("efdata");
			}
			// oldname advances the index before writing, so with name and datatype present it
			// lands in objects[6] and paramNum becomes 6.
			if (item.mCommand == 8194) {
				if (item.mParam.containsKey("oldname")) {
					paramNum++;
					objects[paramNum] = item.mParam.get("oldname");
				}
			}

			// The formats use %d for command and datatype, so those values must be integer types,
			// or String.format throws. Example: a modify with name, datatype, efdata and oldname
			// gives paramNum 6 and
			// "receiver=..&sender=..&command=8194&name=..&datatype=..&efdata=..&oldname=..".
			if (item.mCommand == 8194) {
				if (paramNum == 6) {
					str = String.format("receiver=%s&sender=%s&command=%d&name=%s"
									+ "&datatype=%d&efdata=%s&oldname=%s",
							objects);			
				}
			} else {
				// A delete carrying only name has paramNum 4 and is sent as the header plus name.
				// An add with name and datatype has paramNum 5 and also carries datatype and
				// efdata.
				if (paramNum == 4 && item.mCommand == 8193) {
					str = String.format("receiver=%s&sender=%s&command=%d&name=%s", objects);
				} else if (paramNum == 5) {
					str = String.format("receiver=%s&sender=%s&command=%d&name=%s"
							+ "&datatype=%d&efdata=%s", objects);

				} else if (paramNum == 6) {
					str = String
							.format("receiver=%s&sender=%s&command=%d&name=%s"
									+ "&datatype=%d&efdata=%s&oldname=%s",
									objects);
				}
			}
			// When no parameter count matches, str stays null and the method returns null instead
			// of bytes, as it does for any other command.
			if (str == null)
				break;
			try {
				bytes = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
		return bytes;

	}

	@Override
	public org.jivesoftware.smack.packet.Message packToData(PackManager.PackItem item) {
		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		// With no current watch account there is no addressee, so null is returned instead of a
		// message.
		if (CommonUtil.isCurrentWatchAccountEmpty()) {
			msg = null;
		} else {
			String sendTo = CommonUtil.getCurrentWatchJid();
			Log.i(TAG, "sendTo=" + sendTo);

			msg.setTo(sendTo);
			// Element name "zzdc" with namespace "message-attribute"; unPackFromData looks up the
			// same pair, so both must change together.
			DefaultPacketExtension extension = new DefaultPacketExtension(
					"zzdc",
					"message-attribute");

			extension.setValue("command",
					Integer.toString(item.mCommand));
			extension.setValue("sender",
					item.mSender);
			extension.setValue("receiver",
					item.mReceiver);
			// Numeric parameters must be Integer objects in mParam. The casts throw
			// ClassCastException for other types, and unboxing a missing one throws
			// NullPointerException. Unknown commands still send the header fields only.
			switch (item.mCommand) {
			case 8192: // add fence
				extension.setValue("name", (String) item.mParam.get("name"));
				extension.setValue("datatype", Integer
						.toString((Integer) ((Integer) item.mParam.get("datatype"))));
				extension.setValue("efdata", (String) item.mParam.get("efdata"));
				extension.setValue("effecttime", Integer
						.toString((Integer) item.mParam.get("effecttime")));
				extension.setValue("ineffecttime", Integer
						.toString((Integer) item.mParam.get("ineffecttime")));
				extension
						.setValue("setter", (String) item.mParam.get("setter"));
				extension.setValue("effectivedate",
						Integer.toString((Integer) item.mParam.get("effectivedate")));
				extension.setValue("address", (String)item.mParam.get("address"));
				break;
			case 8194: // modify fence
				extension.setValue("oldname", (String) item.mParam.get("oldname"));
				extension.setValue("name", (String) item.mParam.get("name"));
				extension.setValue("datatype", Integer
						.toString((Integer) ((Integer) item.mParam.get("datatype"))));
				extension.setValue("efdata", (String) item.mParam.get("efdata"));
				extension.setValue("effecttime", Integer
						.toString((Integer) item.mParam.get("effecttime")));
				extension.setValue("ineffecttime", Integer
						.toString((Integer) item.mParam.get("ineffecttime")));
				extension
						.setValue("setter", (String) item.mParam.get("setter"));
				extension.setValue("effectivedate",
						Integer.toString((Integer) item.mParam.get("effectivedate")));
				extension.setValue("address", (String)item.mParam.get("address"));
				break;
			case 8193: // delete fence
				extension.setValue("name", (String) item.mParam.get("name"));
				break;

			default:
				break;
			}
			msg.addExtension(extension);

		}
		return msg;
	}

	@Override
	public PackManager.PackItem unPackFromBT(byte[] bytes) {
		PackManager.PackItem item = null;
		// Null input, or bytes that cannot be decoded, yields null.
		if (bytes != null) {
			String receiveMessage = null;
			try {
				receiveMessage = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (receiveMessage != null) {
				// Values must not contain "&" or "=", since entries are split on "&" here and keys
				// are split from values on "=" in analyseParam.
				String[] mItemStrings = receiveMessage.split("&");
				if (mItemStrings != null) {
					item = getItemFromString(mItemStrings);
				}
			}
		}
		return item;
	}

	@Override
	public PackManager.PackItem unPackFromData(org.jivesoftware.smack.packet.Message msg) {

		PackManager.PackItem item = null;
		Map<String, Object> mParam = new HashMap<String, Object>();
		// getExtension returns null when the message lacks this element, and null is then
		// returned.
		DefaultPacketExtension extension = (DefaultPacketExtension) msg
				.getExtension("zzdc",
						"message-attribute");
		if (extension != null) {
			String sender = extension
					.getValue("sender");
			// Messages without a sender, a receiver or a numeric command are dropped by returning
			// null.
			if (sender == null || sender.isEmpty()) {
				item = null;
				return item;
			}
			String receiver = extension
					.getValue("receiver");
			if (receiver == null || receiver.isEmpty()) {
				item = null;
				return item;
			}

			String command = extension
					.getValue("command");
			int commandId;
			try {
				commandId = Integer.parseInt(command);
			} catch (NumberFormatException e) {
				item = null;
				return item;
			}
			String value;
			switch (commandId) {
			case 8199: // full fence list, one "key=value;..." string per item
				int j;
				for (int i = 0; i < 5; i++) {
					Map<String, Object> nomap = new HashMap<String, Object>();
					// Each itemN value looks like "name=home;datatype=1" and becomes {name=home,
					// datatype=1}. Pieces without "=" or with an empty value are skipped, and for
					// "a=b=c" only b is kept.
					String myitem = extension.getValue("item" + i);
					if (myitem != null) {

						Pattern pattern = Pattern.compile(";");
						String[] rs = pattern.split(myitem);
						for (j = 0; j < rs.length; j++) {
							Pattern itempPattern = Pattern.compile("=");
							String[] ss = itempPattern.split(rs[j]);
							if (ss.length > 1) {
								nomap.put(ss[0], ss[1]);
							}
						}
						// Stored as "no.i", the key that receiveData's 8199 loop reads.
						mParam.put("no." + i, nomap);
					}
				}

				LogWriter.d("ReceiveMessage",
						"msg from " + msg.getFrom() + ", command = " + command);

				item = PackManager.getInstance(mService).createPackItem(
						Integer.parseInt(command), sender, receiver, mParam,
						2);
				break;
			case 8197: // delete fence response
			    
			    Log.d(TAG, "unPackFromData COMMAND_DEL_ELECTRONICFENCE_RESPONSE");
				value = extension.getValue("name");
				mParam.put("name", value);
				item = PackManager.getInstance(mService).createPackItem(
						Integer.parseInt(command), extension
						.getValue("sender"),
						extension
						.getValue("receiver"),
						mParam, 2);

				LogWriter.d("ReceiveMessage",
						"msg from " + msg.getFrom() + ", command = " + command + ",name = " + value);
				break;
			case 8195: // add fence response
				value = extension.getValue("name");
				mParam.put("name", value);
				value = extension.getValue("datatype");
				mParam.put("datatype", value);
				value = extension.getValue("effecttime");
				mParam.put("effecttime", value);
				value = extension.getValue("ineffecttime");
				mParam.put("ineffecttime", value);
				value = extension.getValue("setter");
				mParam.put("setter", value);
				value = extension.getValue("effectivedate");
				mParam.put("effectivedate", value);
				
                // The fence shape arrives as separate latitude, longitude and radius values and is
                // joined into one efdata string, so 22.5, 113.9 and 200 give "22.5|113.9|200". An
                // absent value appears as the text "null".
                StringBuffer sb = new StringBuffer();
                sb.append(extension.getValue("latitude")).append("|");;
                sb.append(extension.getValue("longitude")).append("|");
                sb.append(extension.getValue("radius"));
                value = sb.toString();
				
				mParam.put("efdata", value);
				value = extension.getValue("address");
				mParam.put("address", value);
				item = PackManager.getInstance(mService).createPackItem(
						Integer.parseInt(command), extension
								.getValue("sender"),
						extension.getValue("receiver"),
						mParam, 2);

				LogWriter.d("ReceiveMessage", "msg from " + msg.getFrom()
						+ ", command = " + command + ",name = " + mParam.get("name"));
				break;
			case 8196: // modify fence response
				value = extension.getValue("oldname");
				mParam.put("oldname", value);
				value = extension.getValue("name");
				mParam.put("name", value);
				value = extension.getValue("datatype");
				mParam.put("datatype", value);
				value = extension.getValue("effecttime");
				mParam.put("effecttime", value);
				value = extension.getValue("ineffecttime");
				mParam.put("ineffecttime", value);
				value = extension.getValue("setter");
				mParam.put("setter", value);
				value = extension.getValue("effectivedate");
				mParam.put("effectivedate", value);
                // Same joining as for 8195, so efdata has the same "latitude|longitude|radius"
                // layout for both responses.
                StringBuffer sb1 = new StringBuffer();
                sb1.append(extension.getValue("latitude")).append("|");;
                sb1.append(extension.getValue("longitude")).append("|");
                sb1.append(extension.getValue("radius"));
                value = sb1.toString();
				mParam.put("efdata", value);
				value = extension.getValue("address");
				mParam.put("address", value);
				
				item = PackManager.getInstance(mService).createPackItem(
						Integer.parseInt(command), extension
								.getValue("sender"),
						extension
								.getValue("receiver"),
						mParam, 2);

				LogWriter.d("ReceiveMessage", "msg from " + msg.getFrom()
						+ ", command = " + command + ",old name = " + mParam.get("oldname") 
						+",new name=" + mParam.get("name"));
				break;
			}

		}
		// Commands not listed in the switch leave item null.
		return item;
	}
	/**
	 * Fields are assigned in the order the entries appear. Because analyseParam reads
	 * item.mCommand, the command entry must come before any parameter entry. A non-numeric command
	 * returns null, and when analyseParam returns null, that null replaces item.
	 */
	private PackManager.PackItem getItemFromString(String[] parmString) {
		PackManager.PackItem item = null;
		if (parmString == null) {
			return null;
		}
		item = new PackManager.PackItem();
		for (int i = 0; i < parmString.length; i++) {
			String subString = parmString[i];
			if (subString.startsWith("receiver")) {
				item.mReceiver = getValue(subString);
			} else if (subString.startsWith("sender")) {
				item.mSender = getValue(subString);
			} else if (subString.startsWith("command")) {
				try {
					item.mCommand = Integer.parseInt(getValue(subString));
				} catch (NumberFormatException e) {
					return null;
				}
			} else {
				item = analyseParam(subString, item);
			}

		}
		return item;
	}
	/**
	 * Stores one "key=value" entry into item.mParam as a String, matching keys by suffix. Returns
	 * null for a null entry or item, an entry with no value, or a command other than 8192, 8193 or
	 * 8194, and the caller's item then becomes null. Keys that match no branch are ignored, and
	 * item is returned unchanged.
	 */
	public PackManager.PackItem analyseParam(String contentString, PackManager.PackItem item) {
		if (contentString == null) {
			return null;
		}
		if (item == null) {
			return null;
		}
		String[] values = contentString.split("=");

		if (values == null) {
			return null;
		}
		if (values.length <= 1) {
			return null;
		}

		if (item.mParam == null) {
			item.mParam = new HashMap<String, Object>();
		}

		switch (item.mCommand) {
		case 8192:
		case 8194:
		case 8193:
			if (values[0].endsWith("response")) {
				item.mParam.put("response", values[1]);
			} else if (values[0].endsWith("name") && !values[0].endsWith("oldname")) {
				item.mParam.put("name", values[1]);
			} else if (values[0].endsWith("datatype")) {
				item.mParam.put("datatype", values[1]);
			} else if (values[0].endsWith("efdata")) {
				item.mParam.put("efdata", values[1]);
			} else if (values[0].endsWith("effecttime") && !values[0].endsWith("ineffecttime")) {
				item.mParam.put("effecttime", values[1]);
			} else if (values[0].endsWith("ineffecttime")) {
				item.mParam.put("ineffecttime", values[1]);
			} else if (values[0].endsWith("setter")) {
				item.mParam.put("setter", values[1]);
			} else if (values[0].endsWith("effectivedate")) {
				item.mParam.put("effectivedate", values[1]);
			} else if (item.mCommand == 8194) {
				if (values[0].endsWith("oldname")) {
					item.mParam.put("oldname", values[1]);
				}
			}
			break;
		default:
			item = null;
			break;
		}

		return item;
	}
}
