/*
 * Builds and parses the messages of the watch activation exchange in two forms: UTF-8 text such as
 * "command=20483&response=1" (packToBT, unPackFromBT) and an XMPP Message with a
 * "zzdc"/"message-attribute" extension (packToData, unPackFromData). Each send method fills a
 * param map, has PackManager turn it into a PackItem and returns what the service's sendData
 * reports. The methods that send way 1 (startActivate, sendActivateResult) use commands that
 * packToBT formats. The way 2 methods put the watch account into the map, and packToData uses it
 * as the recipient. Incoming items reach receiveData, which routes them by command to the one
 * registered listener.
 */
package com.zenrivo.watchcontrol.manager;

import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class ActivateManager extends BaseManager {
	/**
	 * The only callback target for receiveData; while it is null, every incoming item is dropped.
	 */
	private DataControlListener.ActivateNumberListener mListener;
	
	private static final String WATCH_ACCOUNT = "watchaccount";
	private static final String CONNECT_JID = "connectjid";
	private static final String ACTIVATE_CODE = "activatecode";
	private static final String WATCH_ACTIVATE_NUMBER = "activatenumber";
	private static final String WATCH_IMEI_NUMBER = "imei";
	private static final String WATCH_PHONE_NUMBER = "phonenum";
	
	
	public ActivateManager(ConntectService service, String localName) {
		super(service, localName);
	}
	
	/**
	 * Sends command 20484 with an empty param map, which packToBT writes as just "command=20484".
	 */
	public boolean startActivate() {
		int command = 20484;
		int way = 1;
		String sender = mSender;
		String receiver = "5";
		Map<String, Object> param = new HashMap<String, Object>();
		
		PackManager.PackItem item = PackManager.getInstance(mService).createPackItem(
				command, sender, receiver, param, way);
		return mService.sendData(item);
	}
    //return true if sent successfully, otherwise false
    public boolean sendActivateResult(boolean result){
		int command = 20483;
		int way = 1;
		String sender = mSender;
		String receiver = "5";
		Map<String, Object> param = new HashMap<String, Object>();
		// True becomes 1 and false becomes 0; packToBT formats this value with %d, so it must stay
		// an Integer.
		param.put("response", (result == true) ? 1 : 0);
		
		PackManager.PackItem item = PackManager.getInstance(mService).createPackItem(
				command, sender, receiver, param, way);
		return mService.sendData(item);
	}
	
	/**
	 * Returns false without sending when no service is attached.
	 */
	public boolean sendActivateCode(String watchaccount, int activatecode) {
		boolean result = false;
		
		if (mService == null)
			return result;
		
		int command = 40960;
		int way = 2;
		String sender = mSender;
		String receiver = "5";
		Map<String, Object> param = new HashMap<String, Object>();
		// packToData uses this value as the message recipient, so it must be a full address that
		// Message.setTo accepts.
		param.put(WATCH_ACCOUNT, watchaccount);
		param.put(CONNECT_JID, mService.getDataManager().getJid(CommonUtil.
				getCurrentClientAccount()));
		// Kept as an Integer because packToData casts it back with (Integer) before converting it
		// to text.
		param.put(ACTIVATE_CODE, activatecode);
		PackManager.PackItem item = PackManager.getInstance(mService).createPackItem(
				command, sender, receiver, param, way);
		result = mService.sendData(item);
		
		return result;
	}
	
	/**
	 * Same shape as sendActivateCode, but with command 40962 and no activation code; receiveData
	 * handles command 40963 by passing a response and a phone number.
	 */
	public boolean requestJoinRoom(String watchaccount) {
		int command = 40962;
		int way = 2;
		String sender = mSender;
		String receiver = "5";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(WATCH_ACCOUNT, watchaccount);
		param.put(CONNECT_JID, DataManager.getInstance(mService.getApplicationContext()).
				getJid(CommonUtil.getCurrentClientAccount()));
		PackManager.PackItem item = PackManager.getInstance(mService).createPackItem(
				command, sender, receiver, param, way);
		return mService.sendData(item);
	}
	
	/**
	 * Identical to requestJoinRoom apart from command 40964.
	 */
	public boolean cancelActivate(String watchaccount) {
		int command = 40964;
		int way = 2;
		String sender = mSender;
		String receiver = "5";
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(WATCH_ACCOUNT, watchaccount);
		param.put(CONNECT_JID, DataManager.getInstance(mService.getApplicationContext()).
				getJid(CommonUtil.getCurrentClientAccount()));
		PackManager.PackItem item = PackManager.getInstance(mService).createPackItem(
				command, sender, receiver, param, way);
		return mService.sendData(item);
	}
	
	public void setActivateNumberListener(DataControlListener.ActivateNumberListener listener) {
		mListener = listener;
	}
	
	@Override
	public void receiveData(PackManager.PackItem item) {
		Map<String, Object> map = item.mParam;
		// Commands other than the four below are ignored; each case expects string values, as the
		// unpack methods store them.
		if (mListener != null) {
			switch (item.mCommand) {
			case 20480:
				if (mListener != null) {
					// The text comes from a "activatenumber=1234" piece, giving 1234; text that is
					// not a number makes parseInt throw NumberFormatException.
					int activatenumber = Integer.parseInt((String)map.get(WATCH_ACTIVATE_NUMBER));
					mListener.onGetActivateNumber(activatenumber);
				}
				break;
			case 20485: {
				if (mListener != null) {
					final String imei = (String)map.get(WATCH_IMEI_NUMBER);
					final String status = (String)map.get("status");
					mListener.onStartActivateResponse(status, imei);
				}
				
				break;
			}
			case 40961:
				if (mListener != null) {
					// Only the exact string "1" counts as success; any other value, such as "0" or
					// "true", gives false.
					boolean response = ((String)map.get("response")).equals("1") ? true : false;
					mListener.onGetActivateCodeResponse(response);
				}
				break;
			case 40963:
				if (mListener != null) {
					final String response = (String)map.get("response");
					// unPackFromData fills this key from the extension's "watchnumber" field, not
					// from a "phonenum" field.
					final String phonenumber = (String)map.get(WATCH_PHONE_NUMBER);
					mListener.onGetJoinRoomResponse(response, phonenumber);
				}
				break;
			}
		}
	}

	@Override
	public byte[] packToBT(PackManager.PackItem item) {
		// arrayObject is the argument array for String.format; only the first one or two slots are
		// filled, and format ignores the unused ones.
		byte[] result = null;
		Object[] arrayObject = new Object[10];
		String s = null;
		arrayObject[0] = item.mCommand;
		if (item.mCommand == 20480) {
			arrayObject[1] = item.mParam.get(WATCH_ACTIVATE_NUMBER);
			// %d needs an integer in the map: command 20480 with 7 gives
			// "command=20480&activatenumber=7".
			s = String.format("command=%d&" + WATCH_ACTIVATE_NUMBER + "=%d", arrayObject);
		} else if (item.mCommand == 20483) {
			arrayObject[1] = item.mParam.get("response");
			s = String.format("command=%d&" + "response" + "=%d", arrayObject);
		}else if ((item.mCommand == 20481) ||
				(item.mCommand == 20484)) {
			s = String.format("command=%d", arrayObject);
		}
		
		try {
			// Every Java platform must support UTF-8, so the catch is not expected to run.
			result = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public Message packToData(PackManager.PackItem item) {
		// The extension always carries command, sender and receiver; activatecode and connectjid
		// are added only when present in the params.
		Message msg = new Message();
		String string = (String) item.mParam.get(WATCH_ACCOUNT);
		msg.setTo(string);
		
		DefaultPacketExtension extension = new DefaultPacketExtension(
				"zzdc", "message-attribute");
		extension.setValue("command",
				Integer.toString(item.mCommand));
		extension.setValue("sender", item.mSender);
		extension.setValue("receiver", item.mReceiver);
		if (item.mParam.containsKey(ACTIVATE_CODE)) {
			extension.setValue(ACTIVATE_CODE, Integer.toString((Integer)item.mParam.get(ACTIVATE_CODE)));
		}
		if (item.mParam.containsKey(CONNECT_JID)) {
			extension.setValue(CONNECT_JID, (String)item.mParam.get(CONNECT_JID));
		}
		msg.addExtension(extension);
		
		return msg;
	}
	
	/**
	 * Each "key=value" piece is matched by the start of its key, and unknown pieces are skipped.
	 * For example, "command=20485", "imei=123", "status=ok" gives command 20485 with imei "123"
	 * and status "ok".
	 */
	private PackManager.PackItem getItemFromString(String[] parmString) {
		PackManager.PackItem item = null;

		if (parmString == null)
			return item;
		item = new PackManager.PackItem();
		item.mParam = new HashMap<String, Object>();
		// Pieces of text carry no sender or receiver, so both are fixed to "5", the same value the
		// send methods use as receiver.
		item.mSender = "5";
		item.mReceiver = "5";

		for (int i = 0; i < parmString.length; i++) {
		    String subString = parmString[i];
		      if (subString.startsWith("command")) {
		        item.mCommand = Integer.parseInt(getValue(subString));
		      } else if (subString.startsWith(WATCH_IMEI_NUMBER)) {
		          item.mParam.put(WATCH_IMEI_NUMBER, getValue(subString));
			  } else if (subString.startsWith(WATCH_PHONE_NUMBER)) {
		          item.mParam.put(WATCH_PHONE_NUMBER, getValue(subString));
			  } else if (subString.startsWith("status")) {
	              item.mParam.put("status", getValue(subString));
			  } else if (subString.startsWith(WATCH_ACTIVATE_NUMBER)) {
	              item.mParam.put(WATCH_ACTIVATE_NUMBER, getValue(subString));
			  }
		 }
		return item;
	}

	@Override
	public PackManager.PackItem unPackFromBT(byte[] bytes) {
		PackManager.PackItem item = null;
		if (bytes != null) {
			String receiveMessage = null;
			try {
				receiveMessage = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (receiveMessage != null) {
				// A "&" inside a value would split that value into two pieces.
				String[] message = receiveMessage.split("&");
				if (message != null) {
					item = getItemFromString(message);
				}
			}
		}

		return item;
	}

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
		int command = Integer.valueOf(extension
				.getValue("command"));
		// response and watchnumber are copied even when absent, as null map values; receiveData
		// reads both under the keys used here.
		param.put("response", extension.getValue("response"));
		param.put(WATCH_PHONE_NUMBER, extension.getValue("watchnumber"));

		item = PackManager.getInstance(mService).createPackItem(command,
				sender, receiver, param, 2);
		return item;
	}
 
 
}
