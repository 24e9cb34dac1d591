/*
 * Exchanges control commands with the paired watch over Smack XMPP messages and applies the
 * watch's replies on the app side. The public send methods build PackItem objects with numeric
 * command codes and parameter maps and pass them to the service's sendData. packToData encodes
 * such items into a Message whose custom extension carries command, sender, receiver and
 * command-specific fields. In the other direction, unPackFromData checks an incoming extension,
 * turns "1"/"0" text into Booleans and numeric text into Integers, and rebuilds a PackItem.
 * receiveData then stores those values through CommonUtil and reports them to the one registered
 * listener.
 */
package com.zenrivo.watchcontrol.manager;

import android.content.Intent;

import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.PackManager.PackItem;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

/**
 * The string constants are used both as extension field names on the wire and as keys in PackItem
 * parameter maps, so a field keeps the same name in both places.
 */
public class ControlManager extends BaseManager {
	private static final String CONTROL_STATUS = "status";
	private static final String SCREEN_ALWAYS_ON_STATUS = "screen_always_on_status";
	private static final String AUTO_SLEEP_DATA = "auto_sleep_mode_data";
	private static final String LOCATION_FREQUENCY_KEY = "location_frequency";
	private static final String MUTE_TIME_DATA = "mute_time";
	private static final String ALL_STATES = "all_states";
	private static final String BT_STATES = "bt_states";
	private static final String GPS_STATES = "gps_states";
	private static final String GPRS_STATES = "gprs_states";
	private static final String SCREEN_STATES = "screen_states";
	private static final String GSENSOR_STATES = "gsensor_states";
	private static final String AUTO_ANSWER_STATUS = "auto_answer_status";
	private static final String WATCH_VERSION_KEY = "watchversion";
	private static final String WATCH_IMEI_KEY = "imei";
	private static final String WATCH_AUTO_ANSWER_KEY = "auto_answer";
	private static final String WATCH_DNS_SUPPORT_KEY = "dns_support";
	private static final String WATCH_PROJECT_KEY="watchproject";
    private static final String WATCH_LOCATION_FREQUENCY_KEY = "location_frequency";
	
	/**
	 * The only receiver of control callbacks, set through setReceiveControlListener. It may be
	 * null, so every callback in receiveData checks it first; setting a new listener replaces the
	 * old one.
	 */
	private DataControlListener.OperationControlListener mListener;

	public ControlManager(ConntectService service, String aAccount) {
		super(service, aAccount);
	}

	@Override
	public byte[] packToBT(PackItem mPackItem) {
		return null;
	}

	/**
	 * Returns null when no current watch account is set, so callers must allow for a missing
	 * message. The XMPP recipient is always the current watch JID, while the item's receiver only
	 * goes into the extension field.
	 */
	@Override
	public Message packToData(PackItem mPackItem) {
		Message message = new Message();
		// With no current watch account there is no address to send to, so the else branch below
		// discards the message.
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			String toaccount = CommonUtil.getCurrentWatchJid();
			message.setTo(toaccount);
			message.setBody("examplecorp");
			// The body is a fixed string; the extension built here carries the actual command
			// data.
			DefaultPacketExtension packetExtension = new DefaultPacketExtension(
					"zzdc",
					"message-attribute");
			// The command code is sent as decimal text, e.g. 12302 becomes "12302", which
			// unPackFromData parses back with Integer.parseInt.
			packetExtension.setValue("command",
					Integer.toString(mPackItem.mCommand));
			packetExtension.setValue("sender",
					mPackItem.mSender);
			packetExtension.setValue("receiver",
					mPackItem.mReceiver);

			switch (mPackItem.mCommand) {
			// auto answer setting and the 12290 command both carry a status flag
			case 12302:
			case 12290:
				// Precondition: mParam must hold a Boolean under "status", because the cast and
				// unboxing throw on a missing or non-Boolean value. true is sent as "1" and false
				// as "0"; controlAutoAnswerCall supplies the value for 12302.
				packetExtension.setValue(CONTROL_STATUS, (Boolean) mPackItem.mParam
						.get(CONTROL_STATUS)?"1":"0");
				break;
			case 12292:
				// The auto sleep setting passes through as an opaque string, and no format is
				// checked here.
				packetExtension.setValue(AUTO_SLEEP_DATA, (String) mPackItem.mParam
						.get(AUTO_SLEEP_DATA));
				break;
            case 12296:
                // The Integer frequency is sent as text, e.g. 5 becomes "5"; a missing entry would
                // fail when unboxed.
                packetExtension.setValue(LOCATION_FREQUENCY_KEY,
                        Integer.toString((Integer) mPackItem.mParam
                                .get(LOCATION_FREQUENCY_KEY)));
                break;
			// control test states: only the first present key is sent
			case 32768:
			    // Keys are tested in a fixed order and only the first one found is written. A map
			    // holding both bt_states and gps_states sends only bt_states. getAllWatchTests
			    // uses the first branch, and sendWatchControlTestState puts in at most one key.
			    if(mPackItem.mParam.containsKey(ALL_STATES)){
			        packetExtension
                            .setValue(ALL_STATES, (String) mPackItem.mParam
                                    .get(ALL_STATES));
			    }else if(mPackItem.mParam.containsKey(BT_STATES)){
			        packetExtension
                            .setValue(BT_STATES,(Boolean) mPackItem.mParam
                                    .get(BT_STATES)?"1":"0");
			    }else if(mPackItem.mParam.containsKey(GPS_STATES)){
			        packetExtension
                            .setValue(GPS_STATES, (Boolean) mPackItem.mParam
                                    .get(GPS_STATES)?"1":"0");
			    }else if(mPackItem.mParam.containsKey(GPRS_STATES)){
			        packetExtension
                            .setValue(GPRS_STATES, (Boolean) mPackItem.mParam
                                    .get(GPRS_STATES)?"1":"0");
			    }else if(mPackItem.mParam.containsKey(SCREEN_STATES)){
			        packetExtension
                            .setValue(SCREEN_STATES,(Boolean) mPackItem.mParam
                                    .get(SCREEN_STATES)?"1":"0");
			    }else if(mPackItem.mParam.containsKey(GSENSOR_STATES)){
			        packetExtension
                            .setValue(GSENSOR_STATES,(Boolean) mPackItem.mParam
                                    .get(GSENSOR_STATES)?"1":"0");
			    }
			    break;
			// Commands with no extra fields, such as 12289 from findWatch and 12300 from
			// requestWacthVersion, send only command, sender and receiver.
			default:
				break;
			}

			// The extension is attached only after the switch, so the command-specific fields set
			// above go out with it.
			message.addExtension(packetExtension);
		} else {
			message = null;
		}
		return message;
	}

	@Override
	public PackItem unPackFromBT(byte[] mData) {
		return null;
	}

	/**
	 * Returns null when the extension is absent, sender, receiver or command is missing or empty,
	 * the command is not an integer, or a known command lacks a required field. Unknown command
	 * codes are still returned, with only sender and receiver in the map.
	 */
	@Override
	public PackItem unPackFromData(Message mMessage) {
		PackItem pack = null;
		// sender and receiver go into this map as well as into the PackItem's own fields, so code
		// reading the map alone can still find them.
		Map<String, Object> param = new HashMap<String, Object>();
		DefaultPacketExtension messageattribute = (DefaultPacketExtension) mMessage
				.getExtension("zzdc",
						"message-attribute");
		if (messageattribute != null) {
			String senderstr = null, receiverstr = null, commandstr = null;
			String responsestr = null;
			senderstr = messageattribute
					.getValue("sender");
			// Each required field is checked before the next is read, so the first missing one
			// ends parsing and nothing is logged.
			if (senderstr == null || senderstr.isEmpty()) {
				return null;
			} else {
				param.put("sender", senderstr);
			}
			receiverstr = messageattribute
					.getValue("receiver");
			if (receiverstr == null || receiverstr.isEmpty()) {
				return null;
			} else {
				param.put("receiver", receiverstr);
			}
			commandstr = messageattribute
					.getValue("command");
			if (commandstr == null || commandstr.isEmpty()) {
				return null;
			}
			LogWriter.d("ReceiveMessage", "msg from "
					+ mMessage.getFrom() + ",command = " + commandstr);
			int command;
			try {
				// Text such as "12a91" throws NumberFormatException here and drops the whole
				// message.
				command = Integer.parseInt(commandstr);
			} catch (NumberFormatException e) {
				return null;
			}
			switch (command) {
			// auto answer response and screen always-on response
			case 12303:
			case 12291:
				responsestr = messageattribute.getValue("response");
				if (responsestr == null || responsestr.isEmpty()) {
					return null;
				} else {
					// "response" is true only for the text "1"; "0", "2" or "true" all give false.
					// The same rule holds for every Boolean field in this method.
					param.put("response", responsestr
							.equalsIgnoreCase(Integer.toString(1)) ? true
							: false);
					// The auto answer value is stored as raw text, and it may be null. receiveData
					// later reads it with Boolean.parseBoolean, not with the "1" rule.
					param.put(WATCH_AUTO_ANSWER_KEY, messageattribute.getValue(WATCH_AUTO_ANSWER_KEY));
					String statusvalue = messageattribute.getValue(CONTROL_STATUS);
					// A missing status counts as false here rather than rejecting the message.
					// receiveData for 12291 relies on this key always being present.
					param.put(CONTROL_STATUS, statusvalue != null
							&& statusvalue.equalsIgnoreCase(Integer.toString(1)));
					LogWriter.d("ReceiveMessage" , "response is " + responsestr + " ,status is "+param.get(
							CONTROL_STATUS));
				}
				break;
			// auto sleep response
			case 12293:
				responsestr = messageattribute.getValue("response");
				if (responsestr == null || responsestr.isEmpty()) {
					return null;
				} else {
					param.put("response", responsestr
							.equalsIgnoreCase(Integer.toString(1)) ? true
							: false);
					String data = messageattribute.getValue(AUTO_SLEEP_DATA);
					param.put(AUTO_SLEEP_DATA, data);
					LogWriter.d("ReceiveMessage" , "response is " + responsestr + " ,sleep data is "+data);
				}
				break;
			// full settings state reported by the watch
            case 12299:
				String status = messageattribute.getValue(SCREEN_ALWAYS_ON_STATUS);
				String sleepdata = messageattribute
						.getValue(AUTO_SLEEP_DATA);
				String autoanswer = messageattribute.getValue(AUTO_ANSWER_STATUS);
				String locationfrequency = messageattribute
                        .getValue(LOCATION_FREQUENCY_KEY);
				// The screen status and location frequency are required, while sleep data and auto
				// answer are optional. An empty status passes this check and becomes false below.
				if (status == null || locationfrequency == null
						|| locationfrequency.isEmpty()) {
					return null;
				}
				// auto_answer_status is added to the map only when the watch sent a value, and
				// receiveData uses containsKey to decide whether to store it.
				if(autoanswer!=null && !autoanswer.isEmpty()){
					param.put(AUTO_ANSWER_STATUS, autoanswer
							.equalsIgnoreCase(Integer.toString(1)) ? true
							: false);
				}
				param.put(SCREEN_ALWAYS_ON_STATUS, status
						.equalsIgnoreCase(Integer.toString(1)) ? true
						: false);
				param.put(AUTO_SLEEP_DATA, sleepdata);
				// A non-numeric frequency drops the whole message, so receiveData can unbox the
				// Integer without checking it.
				try {
					param.put(LOCATION_FREQUENCY_KEY, Integer.parseInt(locationfrequency));
				} catch (NumberFormatException e) {
					return null;
				}
				LogWriter
						.d("ReceiveMessage", "screen status is " + status
								+ ",sleep data is" + sleepdata+" ,location frequency is "+locationfrequency);
				break;
			// location frequency response
			case 12297:
				responsestr = messageattribute
						.getValue("response");
				if (responsestr == null || responsestr.isEmpty()) {
					return null;
				} else {
					param.put("response", responsestr
							.equalsIgnoreCase(Integer.toString(1)) ? true
							: false);
					// This reuses the local declared in the 12299 branch; both branches belong to
					// one switch block, and this path assigns it before reading it.
					locationfrequency = messageattribute
							.getValue(LOCATION_FREQUENCY_KEY);
					if (locationfrequency == null
							|| locationfrequency
									.isEmpty()) {
						return null;
					}
					try {
						param.put(LOCATION_FREQUENCY_KEY,
								Integer.parseInt(locationfrequency));
					} catch (NumberFormatException e) {
						return null;
					}
					LogWriter.d("ReceiveMessage", "response is "
							+ responsestr + " ,location frequency is "
							+ locationfrequency);
				}
				break;
			// quiet time response
			case 12304:
				responsestr = messageattribute.getValue("response");
				if (responsestr == null || responsestr.isEmpty()) {
					return null;
				} else {
					param.put("response", responsestr
							.equalsIgnoreCase(Integer.toString(1)) ? true
							: false);
					// The mute time stays as raw text and may be null if the watch left it out;
					// receiveData stores it as it is.
					String data = messageattribute.getValue(MUTE_TIME_DATA);
					param.put(MUTE_TIME_DATA, data);
					LogWriter.d("ReceiveMessage" , "response is " + responsestr + " ,mute data is "+data);
				}
				break;
			// control test state response
			case 32769:
			    String bt_state = null;
			    String gps_state = null;
			    String gprs_state=null;
			    String screen_state=null;
			    String sensor_state=null;
			    responsestr = messageattribute.getValue("response");
                if (responsestr == null || responsestr.isEmpty()) {
                    return null;
                } else {
                    param.put("response", responsestr
                            .equalsIgnoreCase(Integer.toString(1)) ? true
                            : false);
                    // The names are checked before reading, so a state the watch did not report
                    // leaves no key in the map. receiveData depends on that absence to know which
                    // states arrived.
                    if(messageattribute.getNames().contains(BT_STATES)){
                        bt_state = messageattribute.getValue(BT_STATES);
                    }
                    if(messageattribute.getNames().contains(GPS_STATES)){
                        gps_state = messageattribute.getValue(GPS_STATES);
                    }
                    if(messageattribute.getNames().contains(GPRS_STATES)){
                        gprs_state = messageattribute.getValue(GPRS_STATES);
                    }
                    
                    if(messageattribute.getNames().contains(SCREEN_STATES)){
                        screen_state = messageattribute.getValue(SCREEN_STATES);
                    }
                    if(messageattribute.getNames().contains(GSENSOR_STATES)){
                        sensor_state = messageattribute.getValue(GSENSOR_STATES);
                    }
                    // Each reported state becomes a Boolean by the "1" rule, e.g. gps_states="1"
                    // becomes true and "0" becomes false.
                    if(bt_state!=null){
                        param.put(BT_STATES, bt_state
                                .equalsIgnoreCase(Integer.toString(1)) ? true
                                        : false);
                    }
                    if(gps_state!=null){
                        param.put(GPS_STATES, gps_state
                                .equalsIgnoreCase(Integer.toString(1)) ? true
                                        : false);
                    }
                    if(gprs_state!=null){
                        param.put(GPRS_STATES, gprs_state
                                .equalsIgnoreCase(Integer.toString(1)) ? true
                                        : false);
                    }
                    if(screen_state!=null){
                        param.put(SCREEN_STATES, screen_state
                                .equalsIgnoreCase(Integer.toString(1)) ? true
                                        : false);
                    }
                    if(sensor_state!=null){
                        param.put(GSENSOR_STATES, sensor_state
                                .equalsIgnoreCase(Integer.toString(1)) ? true
                                        : false);
                    }
                    
                }
			    break;
			// watch version response
			case 12301:
				// Only the version string is required; project and IMEI may be stored as null.
				// dns_support is added only when it is non-empty.
				String watchversion = messageattribute.getValue(WATCH_VERSION_KEY);
				if(watchversion ==null || watchversion.isEmpty()){
					return null;
				}else{
					param.put(WATCH_VERSION_KEY, watchversion);
					LogWriter.d("ReceiveMessage" , "version is " + watchversion);
					String watchproject = messageattribute.getValue(WATCH_PROJECT_KEY);
					param.put(WATCH_PROJECT_KEY, watchproject);
					String watchimei = messageattribute.getValue(WATCH_IMEI_KEY);
					param.put(WATCH_IMEI_KEY, watchimei);
					String watchdns=messageattribute.getValue(WATCH_DNS_SUPPORT_KEY);
					if(watchdns != null && !watchdns.isEmpty()){
						param.put(WATCH_DNS_SUPPORT_KEY, watchdns);
					}
				}
				break;
			default:
				break;
			}
			// The item is built after the switch, so every accepted message, known or not, comes
			// back as a PackItem with the parsed command.
			pack = PackManager.getInstance(mService).createPackItem(
					command, senderstr, receiverstr,
					param, 2);
		}

		return pack;
	}

	/**
	 * Assumes the map came from unPackFromData, which ensures the keys and types that these casts
	 * and unboxings need for each handled command. Command codes not listed here are ignored.
	 */
	@Override
	public void receiveData(PackItem mPackItem) {
		Map<String, Object> param = mPackItem.mParam;
		Intent intent = null;
		boolean isAdmin = CommonUtil.isCurrentMemberAdmin();
		// The admin flag is read before the switch, but only the 12301 branch uses it.
		switch ((int) mPackItem.mCommand) {
		// screen always-on response
		case 12291:
			// The listener hears only a successful response, while the status below is stored
			// either way.
			if ((Boolean) param
					.get("response")) {
				if (mListener != null) {
					mListener.onScreenAlwaysOnResponse((boolean) param
							.get(CONTROL_STATUS));
				}
			}
			// store screen always-on state
			CommonUtil.setScreenAlwaysOn(mService.getApplicationContext(),
					(Boolean) param.get(CONTROL_STATUS));
			break;
		// full settings state reported by the watch
		case 12299:
			CommonUtil.setAutoSleepTime(mService.getApplicationContext(),
					(String) param.get(AUTO_SLEEP_DATA));
			CommonUtil.setScreenAlwaysOn(mService.getApplicationContext(),
					(Boolean) param.get(SCREEN_ALWAYS_ON_STATUS));
			// The stored frequency is one less than the watch value, e.g. a reported 3 is saved as
			// 2. The 12297 branch applies the same offset.
			CommonUtil.setLocationFrequency(mService.getApplicationContext(),
					(Integer) param.get(LOCATION_FREQUENCY_KEY) - 1);
			// Auto answer is stored only when the watch reported it, and a missing value leaves
			// the earlier setting in place.
			if (param.containsKey(AUTO_ANSWER_STATUS)) {
				CommonUtil.setAutoAnswerCall(mService.getApplicationContext(),
						(Boolean) param.get(AUTO_ANSWER_STATUS));
			}
			break;
		// auto sleep response
		case 12293:
			if ((Boolean) param
					.get("response")) {
				if (mListener != null) {
					mListener.onAutoSleepResponse((String) param
							.get(AUTO_SLEEP_DATA));
				}
			}
			// store auto sleep time
			CommonUtil.setAutoSleepTime(mService.getApplicationContext(),
					(String) param.get(AUTO_SLEEP_DATA));
			break;
		// watch version response
		case 12301:
			
			// Other components get the version through a broadcast before it is saved locally.
			intent = new Intent();
			intent.setAction("com.zenrivo.watchcontrol.ACTION_WATCH_VERSION");
			intent.putExtra(WATCH_VERSION_KEY, (String) mPackItem.mParam.get(""
					+ WATCH_VERSION_KEY));
			mService.sendBroadcast(intent);
			String version = (String) mPackItem.mParam.get(WATCH_VERSION_KEY);
			CommonUtil.setWatchVersion(mService.getApplicationContext(),version);
			String isdnsservice=null;
			if(mPackItem.mParam.containsKey(WATCH_DNS_SUPPORT_KEY)){
				isdnsservice=(String) mPackItem.mParam.get(WATCH_DNS_SUPPORT_KEY);
			}
			// The update check needs a running service instance and a reported project name.
			// Without either, the version is still broadcast and stored above.
			if(ConntectService.getInstance() == null || mPackItem.mParam.get(WATCH_PROJECT_KEY) == null){
			}else{
				WCLog.d("WatchUpdateManager", "[ControlManager][receiveData]IsClickWatchUpdate="
						+ WatchControlApplication.getInstance().getIsClickWatchUpdate() + " isAdmin=" + isAdmin);
				// A check starts only if an update check was requested in the app and the current
				// member is an admin.
				if(WatchControlApplication.getInstance().getIsClickWatchUpdate() && isAdmin) {
					WCLog.d("WatchUpdateManager", "[ControlManager][receiveData]checkversion start ");
					WatchUpdateManager mWatchUpdateManager = (WatchUpdateManager) ConntectService.getInstance()
							.getSerivce("8", "watchupdateservice");
					// The flag is cleared before the check runs, so each request starts at most
					// one server check even if more version replies arrive.
					WatchControlApplication.getInstance().setIsClickWatchUpdate(false);
					mWatchUpdateManager.checkWatchVersionFormServer((String) mPackItem.mParam.get(WATCH_VERSION_KEY)
							,(String) mPackItem.mParam.get(WATCH_PROJECT_KEY)
							,(String) mPackItem.mParam.get(WATCH_IMEI_KEY)
							,isdnsservice);
				}
			}
			break;
		

		// auto answer response
		case 12303:
			// Unboxing assumes "response" is present, which unPackFromData ensures for 12303.
			boolean success = (Boolean) param
					.get("response");
			// Boolean.parseBoolean gives true only for the text "true" in any case, so a value
			// like "1" is read as false. An empty or missing value changes nothing and calls no
			// listener.
			String autoanswer = (String) mPackItem.mParam.get(WATCH_AUTO_ANSWER_KEY);
			if(autoanswer!=null && !autoanswer.isEmpty()){
				// The listener hears the watch's value only when the response reported success; the
				// value the watch reports is stored either way.
				if(success){
					CommonUtil.setAutoAnswerCall(mService.getApplicationContext(),
							Boolean.parseBoolean(autoanswer));
					
            		if (mListener != null) {
            			mListener.onAutoAnswerCallResponse(Boolean.parseBoolean(autoanswer));
    				}
            		
				}
                CommonUtil.setAutoAnswerCall(mService.getApplicationContext(),
                        Boolean.parseBoolean(autoanswer));

			}
			break;
		// location frequency response
		case 12297:
			// Unlike most other branches, the listener hears failures too, with the response flag
			// and the watch's frequency before the one-step offset.
			if(mListener != null){
				mListener.onLocationFrequency((Boolean) param
						.get("response"), (int) param
						.get(LOCATION_FREQUENCY_KEY));
			}
			
			// The offset matches the 12299 branch, e.g. a watch value of 4 is stored as 3.
			CommonUtil.setLocationFrequency(
					mService.getApplicationContext(),
					(int) param
							.get(LOCATION_FREQUENCY_KEY) - 1);
			break;
			
        // quiet time response
        case 12304:
            if ((Boolean) param
                    .get("response")) {
                if (mListener != null) {
                    mListener.onQuietTimeResponse((String) param
                            .get(MUTE_TIME_DATA));
                }
            }
            // store quiet time
            CommonUtil.setQuietTime(mService.getApplicationContext(),
                    (String) param.get(MUTE_TIME_DATA));
            break;
        // control test state response
        case 32769:
            String key=null;
            // Each state present in the map is stored on its own. key keeps the state being
            // handled, so the listener can call once for each reported state with that state's
            // name.
            if(mPackItem.mParam.containsKey(BT_STATES)){
                CommonUtil.setWatchControlTestState(mService.getApplicationContext(),
                        BT_STATES, (Boolean) param.get(BT_STATES));
                key=BT_STATES;
                // The listener runs only for a successful response, but the state above is stored
                // either way.
                if ((Boolean) param
                        .get("response")  && mListener != null) {
                    mListener.onShowWatchControlStateResponse(
                            (Boolean) param.get("response"),
                            (boolean) param.get(key), key);
                }
            }
            if(mPackItem.mParam.containsKey(GPS_STATES)){
                CommonUtil.setWatchControlTestState(mService.getApplicationContext(),
                        GPS_STATES, (Boolean) param.get(GPS_STATES));
                key=GPS_STATES;
                if ((Boolean) param
                        .get("response")  && mListener != null) {
                    mListener.onShowWatchControlStateResponse(
                            (Boolean) param.get("response"),
                            (boolean) param.get(key), key);
                }
            }
            if(mPackItem.mParam.containsKey(GPRS_STATES)){
                CommonUtil.setWatchControlTestState(mService.getApplicationContext(),
                        GPRS_STATES, (Boolean) param.get(GPRS_STATES));
                key=GPRS_STATES;
                if ((Boolean) param
                        .get("response")  && mListener != null) {
                    mListener.onShowWatchControlStateResponse(
                            (Boolean) param.get("response"),
                            (boolean) param.get(key), key);
                }
            }
            if(mPackItem.mParam.containsKey(SCREEN_STATES)){
                CommonUtil.setWatchControlTestState(mService.getApplicationContext(),
                        SCREEN_STATES, (Boolean) param.get(SCREEN_STATES));
                key=SCREEN_STATES;
                if ((Boolean) param
                        .get("response")  && mListener != null) {
                    mListener.onShowWatchControlStateResponse(
                            (Boolean) param.get("response"),
                            (boolean) param.get(key), key);
                }
            }
            if(mPackItem.mParam.containsKey(GSENSOR_STATES)){
                CommonUtil.setWatchControlTestState(mService.getApplicationContext(),
                        GSENSOR_STATES, (Boolean) param.get(GSENSOR_STATES));
                key=GSENSOR_STATES;
                if ((Boolean) param
                        .get("response")  && mListener != null) {
                    mListener.onShowWatchControlStateResponse(
                            (Boolean) param.get("response"),
                            (boolean) param.get(key), key);
                }
            }

            break;
		}
	}

	/**
	 * Sends command 12302 with the wanted state. packToData writes it as status "1" or "0", and
	 * the result is whatever sendData returns.
	 */
	public boolean controlAutoAnswerCall(boolean status, int method,
			String to_user) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(CONTROL_STATUS, status);
		PackItem pack = PackManager.getInstance(mService).createPackItem(
				12302, mSender, to_user,
				param, method);
		LogWriter.d("SendMessage", "control Auto Answer Call is " + status);
		return mService.sendData(pack);
	}
	
	/**
	 * Command 12289 carries no parameters, so the message holds only the command, sender and
	 * receiver fields.
	 */
	public boolean findWatch(int method,
			String to_user) {
		Map<String, Object> param = new HashMap<String, Object>();
		PackItem pack = PackManager.getInstance(mService).createPackItem(
				12289, mSender, to_user,
				param, method);
		LogWriter.d("SendMessage", "find Watch");
		return mService.sendData(pack);
	}
	
	/**
	 * Sends command 12300 with an empty map. The result is sendData's return value.
	 */
	public boolean requestWacthVersion(int method,
			String to_user) {
		Map<String, Object> param = new HashMap<String, Object>();
		PackItem pack = PackManager.getInstance(mService).createPackItem(
				12300, mSender, to_user,
				param, method);
		LogWriter.d("SendMessage", "request Wacth Version");
		return mService.sendData(pack);
	}
	
	public boolean getAllWatchTests(int method,
            String to_user) {
        Map<String, Object> param = new HashMap<String, Object>();
        // The value is the key's own name, and packToData sends it as the all_states field, which
        // its first branch checks.
        param.put(ALL_STATES, ALL_STATES);
        PackItem pack = PackManager.getInstance(mService)
                .createPackItem(
                        32768,
                        mSender, to_user, param, method);
        LogWriter.d("SendMessage", "get All Watch Tests");
        return mService.sendData(pack);
    }
	
    /**
     * Only the five known test names put a key in the map. Any other name sends command 32768 with
     * no state field at all, since packToData then matches none of its branches.
     */
    public boolean sendWatchControlTestState(String test, boolean state,
            String to_user, int method) {
        Map<String, Object> param = new HashMap<String, Object>();
        if (test.equals(BT_STATES)) {
            param.put(BT_STATES, state);
        } else if (test.equals(GPS_STATES)) {
            param.put(GPS_STATES, state);
        } else if (test.equals(GPRS_STATES)) {
            param.put(GPRS_STATES, state);
        } else if(test.equals(SCREEN_STATES)) {
            param.put(SCREEN_STATES, state);
        } else if(test.equals(GSENSOR_STATES)) {
            param.put(GSENSOR_STATES, state);
        }
        PackItem pack = PackManager.getInstance(mService)
                .createPackItem(
                        32768,
                        mSender, to_user, param, method);
        return mService.sendData(pack);
    }

	/**
	 * Replaces any earlier listener, and passing null stops all control callbacks.
	 */
	public void setReceiveControlListener(
			DataControlListener.OperationControlListener mDataControlListener) {
		mListener = mDataControlListener;
	}

}
