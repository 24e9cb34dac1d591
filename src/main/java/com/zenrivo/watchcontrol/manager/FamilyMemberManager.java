/*
 * Builds and parses the family-member commands that this client exchanges over XMPP about a watch,
 * and applies the incoming ones to local state. Each sender method fills a parameter map, wraps it
 * with PackManager.createPackItem and hands it to mService.sendData. packToData turns such a
 * PackItem into a Smack Message carrying a "zzdc"/"message-attribute" extension, and
 * unPackFromData reverses this for incoming messages. receiveData then switches on the command
 * code to update the watch list, database, preferences and baby info, and fires
 * ACTION_FAMILYMEMBER broadcasts and listener callbacks. The public isOfflineMsg field is shared
 * state: unPackFromData rewrites it for every message, and commands 28672 to 28674 copy it into
 * their parameters.
 */
package com.zenrivo.watchcontrol.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.PackManager.PackItem;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;

public class FamilyMemberManager extends BaseManager {
	/**
	 * These keys serve both as parameter-map keys and as attribute names in the message extension,
	 * so the two sides of packToData and unPackFromData must use the same constants; broadcasts
	 * use the literal extra key "family_tpye" instead.
	 */
	private static final String FAMILYMEMBER_TYPE_KEY = "family_type";
	private static final String FAMILYMEMBER_MSG_KEY = "family_msg";
	private static final String FAMILYMEMBER_WATCHACCOUT_KEY = "watchaccout";
	private static final String FAMILYMEMBER_MEMBERACCOUT_KEY = "memberaccout";
	private static final String OFFLINEMSG_KEY = "offlinemsg";
	private static final String FAMILY_PHONE_NUMBER_KEY = "phone";
	private static final String FAMILY_PHONE_JID_KEY = "jid";
	static final String WATCH_IMEI_KEY = "watchimei";	
	/**
	 * Indexes of the baby-info fields carried by command 28677; NUMBER_INDEX + 1, which is 6, is
	 * also the field count that command 28679 must carry.
	 */
	private static final int BIRTH_INDEX = 0;
	private static final int GENDER_INDEX = 1;
	private static final int HEIGHT_INDEX = 2;
	private static final int WEIGHT_INDEX = 3;
	private static final int GRADE_INDEX = 4;
	private static final int NUMBER_INDEX = 5;
	private DataControlListener.FamilyMemberControlListener mListsner;
	/**
	 * Rewritten by every unPackFromData call, so it reflects only the last parsed message,
	 * including messages without this manager's extension.
	 */
	public boolean isOfflineMsg = false;
	public FamilyMemberManager(ConntectService context, String sender) {
		super(context, sender);
	}

	/**
	 * The text is HTML-encoded before it is stored, and packToData later uses the member account
	 * as the message's destination; the return value is whatever sendData reports.
	 */
	public boolean AddFamilyMember(String account, String watchaccout, String msg, int sendwhith, String receiver) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(FAMILYMEMBER_WATCHACCOUT_KEY, watchaccout);
		param.put(FAMILYMEMBER_MEMBERACCOUT_KEY, account);
		String familymsg = CommonUtil.htmlEncode(msg);
		param.put(FAMILYMEMBER_MSG_KEY, familymsg);
		LogWriter.d("SendMessage", "AddFamilyMember watch imei" + watchaccout + ",account = " + account + ", msg = " + familymsg);
		PackItem packItem = PackManager.getInstance(mService).createPackItem(28672, mSender, receiver, param, sendwhith);
		return mService.sendData(packItem);
	}

	/**
	 * Carries a member's new phone number along with that member's jid and the watch IMEI; a
	 * receiving client applies it under command 28676.
	 */
	public boolean updatePhoneNumber(String jid, String phone, String watchimei, int way, String receiver) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(FAMILY_PHONE_JID_KEY, jid);
		param.put(FAMILY_PHONE_NUMBER_KEY, phone);
		param.put(WATCH_IMEI_KEY, watchimei);
		PackItem packItem = PackManager.getInstance(mService).createPackItem(28676, mSender, receiver, param, way);

		return mService.sendData(packItem);
	}

	public boolean DeleteFamilyMember(String account, String watchaccout, String msg, int sendwhith, String receiver) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(FAMILYMEMBER_WATCHACCOUT_KEY, watchaccout);
		param.put(FAMILYMEMBER_MEMBERACCOUT_KEY, account);
		String familymsg = CommonUtil.htmlEncode(msg);
		param.put(FAMILYMEMBER_MSG_KEY, familymsg);
		LogWriter.d("SendMessage", "DeleteFamilyMember watch account" + watchaccout + ",account = " + account + ", msg = " + familymsg);
		PackItem packItem = PackManager.getInstance(mService).createPackItem(28673, mSender, receiver, param, sendwhith);
		return mService.sendData(packItem);
	}
	public boolean ModifyFamilyMember(String account, String watchaccout, String msg, int sendwhith, String receiver) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(FAMILYMEMBER_WATCHACCOUT_KEY, watchaccout);
		param.put(FAMILYMEMBER_MEMBERACCOUT_KEY, account);
		String familymsg = CommonUtil.htmlEncode(msg);
		param.put(FAMILYMEMBER_MSG_KEY, familymsg);
		LogWriter.d("SendMessage", "ModifyFamilyMember watch account" + watchaccout + ",account = " + account + ", msg = " + familymsg);
		PackItem packItem = PackManager.getInstance(mService).createPackItem(28674, mSender, receiver, param, sendwhith);
		return mService.sendData(packItem);
	}
	/**
	 * The type is stored as an Integer, and packToData writes it as a decimal string. 28675 is the
	 * only command for which packToData sets no destination.
	 */
	public boolean UpdataFamilyMember(int type, String watchaccout, int sendwhith, String receiver) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put(FAMILYMEMBER_TYPE_KEY, type);
		param.put(FAMILYMEMBER_WATCHACCOUT_KEY, watchaccout);
		LogWriter.d("SendMessage", "UpdataFamilyMember watch account" + watchaccout + ",type = " + type);
		PackItem packItem = PackManager.getInstance(mService).createPackItem(28675, mSender, receiver, param, sendwhith);
		return mService.sendData(packItem);
	}
	/**
	 * Whatever the type, the value travels under the "phone" key; the receiver uses the type to
	 * pick the baby field to store it in.
	 */
	public boolean UpdataBaByInfo(int type,String watchphone ,int sendwhith, String receiver){

		Map<String, Object> param = new HashMap<String, Object>();
		param.put(FAMILY_PHONE_NUMBER_KEY, watchphone);
		param.put(FAMILYMEMBER_TYPE_KEY, type);
		PackItem packItem = PackManager.getInstance(mService).createPackItem(28677, mSender, receiver, param, sendwhith);
		return mService.sendData(packItem);
	
	}
	
	@Override
	public void receiveData(PackItem packItem) {
		Map<String, Object> param = packItem.mParam;
		Intent intent = new Intent();
		// With no service, every command is dropped silently.
		if (mService != null) {
			switch (packItem.mCommand) {
			case 28672: // a family member was added
				String watchaccout = (String) param.get(FAMILYMEMBER_WATCHACCOUT_KEY);		
				String familyMsg = (String) param.get(FAMILYMEMBER_MSG_KEY);
	
				intent.setAction("com.zenrivo.watchcontrol.ACTION_FAMILYMEMBER");
				intent.putExtra("family_tpye", 1);
				intent.putExtra("watchaccout", watchaccout);
				intent.putExtra("family_msg", familyMsg);
				// The offline flag must be present here, because unboxing it from the map requires
				// it; unPackFromData always sets it for this command. Offline replays only
				// broadcast, so an old add never registers the watch a second time.
				if ((Boolean) param.get(OFFLINEMSG_KEY)) {
					intent.putExtra(OFFLINEMSG_KEY, true);
					mService.getApplicationContext().sendBroadcast(intent);
					return;
				}	
				// The jid looked up from the watch phone may be null, in which case the item keeps
				// no jid.
				WatchInfoItem infoItem = new WatchInfoItem();
				String jid=mService.getDataManager().getJidFromPhone(watchaccout);
				if(jid!=null){
					infoItem.setWatchJid(jid);
				}
				infoItem.setWatchImei(watchaccout);
				infoItem.setWatchName((mService.getString(R.string.watchinfo_settings_nickname_pre)));
				infoItem.setIsMemberUpdate(true);
					
								
				// Registers the watch, joins its group chat and stores the default nickname for
				// it, in that order, before any broadcast.
				mService.getWatchManager().addWatchAccount(infoItem);	
				mService.getDataManager().joinMultiUserChat(watchaccout,CommonUtil.getCurrentClientAccount());
				DataBaseManager.getInstance().changeNickName(mService.getApplicationContext(),ClientAccountManager.getInstance().getLoginPhonenumber(),ClientAccountManager.getInstance().getLoginAccount(), watchaccout, mService.getString(R.string.watchinfo_settings_nickname_pre),jid);	
	
				// A newly added watch becomes the current one only when none is selected yet; its
				// info and online state are then synced.
				if(CommonUtil.isCurrentWatchAccountEmpty()==true){
				mService.getWatchManager().setCurrentWatch(infoItem);	
				CommonUtil.setObserveWatchIMEI(mService.getApplicationContext(), infoItem.getWatchImei());
				
				CommonUtil.syscCurrentWatchInfo(mService.getApplicationContext());	
				CommonUtil.getWatchOnLineState(mService.getApplicationContext(), CommonUtil.getCurrentWatchJid());
				}
				mService.getApplicationContext().sendBroadcast(intent);

				break;

			case 28673: // a family member was deleted
				watchaccout = (String) param.get(FAMILYMEMBER_WATCHACCOUT_KEY);
					// A missing or empty watch account ends the command with no broadcast.
					if(watchaccout==null||watchaccout.isEmpty())  return;
				familyMsg = (String) param.get(FAMILYMEMBER_MSG_KEY);		
				String childname = null;
				// The notice text is the stored nickname, or the default nickname when none is
				// stored, followed by the familymember_list_of string and the server's message.
				childname = DataBaseManager.getInstance().getNickName(mService,CommonUtil.getCurrentClientPhone(),watchaccout);
				if(childname==null||childname.isEmpty()){
				childname =mService.getApplicationContext().getString(R.string.watchinfo_settings_nickname_pre);
				}
				intent.setAction("com.zenrivo.watchcontrol.ACTION_FAMILYMEMBER");
				intent.putExtra("watchaccout", watchaccout);
				intent.putExtra("family_tpye", 2);		
				intent.putExtra("family_msg", childname+mService.getApplicationContext().getString(R.string.familymember_list_of )+familyMsg);
				if ((Boolean) param.get(OFFLINEMSG_KEY)) {
					intent.putExtra(OFFLINEMSG_KEY, true);
					mService.getApplicationContext().sendBroadcast(intent);
					return;
				}				
				// The list is fetched once and reused for the jid lookup, the Bluetooth check and
				// the choice of the next current watch.
				List<WatchInfoItem> infoItems = mService.getWatchManager().getAllWatches();
				
				mService.getDataManager().leaveRoom(watchaccout);
				String watchjid=null;
				if(infoItems!=null){
					// If several entries match, the jid of the last one wins; with no match
					// watchjid stays null when passed to setBabyNick.
					for(int i=0;i<infoItems.size();i++){
						if(infoItems.get(i).getWatchImei().equalsIgnoreCase(watchaccout)){
							watchjid = infoItems.get(i).getWatchJid();
						}
					}

				}
				mService.getDataManager().setBabyNick(watchjid, "");
				DataBaseManager.getInstance().deleteNickName(mService.getApplicationContext(),ClientAccountManager.getInstance().getLoginAccount(), watchaccout);
				// The preference file named after the watch account holds that watch's settings,
				// and commit() clears it synchronously.
				SharedPreferences sharedPreferences =mService.getApplicationContext().getSharedPreferences(watchaccout, Context.MODE_MULTI_PROCESS);
				sharedPreferences.edit().clear().commit();
				// The deleted watch is the current one: the Bluetooth link is dropped when needed,
				// the current watch is removed, and the first watch in the fetched list becomes
				// current.
				if (CommonUtil.getCurrentWatchAccount().equalsIgnoreCase(watchaccout) == true) {
					if(infoItems!=null){
						for (int i = 0; i < infoItems.size(); i++) {
							if (infoItems.get(i).getWatchImei().equalsIgnoreCase(watchaccout)) {
								// drop the Bluetooth link if this client was following the removed watch
								if (infoItems.get(i).getWatchMode().modetype == 1&& infoItems.get(i).getWatchMode().followid.equalsIgnoreCase(CommonUtil.getCurrentClientAccount())) 
								{
									if(WatchControlApplication.getInstance().getBluetoothLeService()!=null)
									WatchControlApplication.getInstance().getBluetoothLeService().disconnectGatt();
								}
							}
						}
					}
					mService.getWatchManager().removeCurrentWatch();
                 
					if (infoItems != null && infoItems.size() > 0) {
						mService.getWatchManager().setCurrentWatch(infoItems.get(0));
						CommonUtil.setObserveWatchIMEI(mService.getApplicationContext(), infoItems.get(0).getWatchImei());
						CommonUtil.syscCurrentWatchInfo(mService.getApplicationContext());
					}
					// The listener is told only when the current watch was the one deleted.
					if(mListsner!=null) mListsner.onDelFamilyMember();
					}else if(infoItems!=null){
						// For other watches, entries whose IMEI contains the account are removed
						// from the fetched list.
						for(int i=0;i<infoItems.size();i++){
							if(infoItems.get(i).getWatchImei().contains(watchaccout)){
								  infoItems.remove(i);
							}
						}
					}
				
				mService.getApplicationContext().sendBroadcast(intent);

				break;
			// Unlike add and delete, an offline result only tags the intent and is still broadcast
			// in full.
			case 28674: // result of a family member request
				watchaccout = (String) param.get(FAMILYMEMBER_WATCHACCOUT_KEY);
				familyMsg = (String) param.get(FAMILYMEMBER_MSG_KEY);
				
			 childname = DataBaseManager.getInstance().getNickName(mService,CommonUtil.getCurrentClientPhone(),watchaccout);
			if(childname==null||childname.isEmpty()){
					childname =mService.getApplicationContext().getString(R.string.watchinfo_settings_nickname_pre);
				}
			
			intent.setAction("com.zenrivo.watchcontrol.ACTION_FAMILYMEMBER");
				intent.putExtra("watchaccout", watchaccout);
				intent.putExtra("family_tpye", 3);
				intent.putExtra("family_msg", 
							childname+mService.getApplicationContext().getString(R.string.familymember_list_of)+familyMsg);
				if ((Boolean) param.get(OFFLINEMSG_KEY)) {
					intent.putExtra(OFFLINEMSG_KEY, true);			
				}
				mService.getApplicationContext().sendBroadcast(intent);
				break;
			case 28675: // family member list changed
				watchaccout = (String) param.get(FAMILYMEMBER_WATCHACCOUT_KEY);
				// Acts only on the current watch: it marks the member fetch unfinished, requests
				// family members and emergency contacts again, merges them and flags the watch as
				// updated before notifying the listener with the type.
				if ((CommonUtil.getCurrentWatchAccount().equalsIgnoreCase(watchaccout) == true)) {
					mService.getWatchManager().getCurrentWatch().setGetMemberFinished(false);
					CommonUtil.getWatchFamilyMember(mService.getApplicationContext(), CommonUtil.getCurrentWatchAccount());	
					CommonUtil.getEmergencyContacts(mService.getApplicationContext(), CommonUtil.getCurrentWatchAccount());
					CommonUtil.mergeFamilyMember();
					mService.getWatchManager().getCurrentWatch().setIsMemberUpdate(true);
					int type = (Integer) param.get(FAMILYMEMBER_TYPE_KEY);
					if (mListsner!=null)
						mListsner.onUpdataFamilyMember(type);
				}
				break;
			case 28676: // a member's phone number changed
				// The jid variable here is the one declared in the 28672 case, since all cases
				// share one switch scope.
				String phone= (String) param.get(FAMILY_PHONE_NUMBER_KEY);
				jid = (String) param.get(FAMILY_PHONE_JID_KEY);
				
				// Callbacks always receive the fixed type 8 for this command.
				int type=8;
				List<FamilyMemberItem> list = ConntectService.getInstance().getWatchManager().getCurrentWatch().getAllFamilyMember();
				for(int i=0;i<list.size();i++){
					// Both member ids and emergency-contact jids are compared with the normalized
					// form returned by getJid, case-insensitively.
					if(list.get(i).getMemberId().equalsIgnoreCase(mService.getDataManager().getJid(jid))){
						list.get(i).setMemberPhone(phone);
					}
				}
				List<EmergencyContactItem> list1=mService.getWatchManager().getCurrentWatch().getEmergencyContacts();
				for(int i=0;i<list1.size();i++){
					if(list1.get(i).getContactJid().equalsIgnoreCase(mService.getDataManager().getJid(jid))){
						list1.get(i).setContactPhone(phone);
					}
				}
			
				if (mListsner!=null){

				mListsner.onUpdataFamilyMember(type);

				}
				break;
			case 28677: // one field of the baby info changed
				// For example, type 2 with "120" stores "120" through setCurrentBabyInfo under
				// HEIGHT_INDEX and then calls onUpdataWatchPhone(2, "120"). Type 5 stores the
				// value as the current phone number. Other types store nothing but still reach the
				// listener.
				String msg = (String) param.get(FAMILY_PHONE_NUMBER_KEY);
				 int familyType = (Integer) param.get(FAMILYMEMBER_TYPE_KEY);
				
				if(familyType==BIRTH_INDEX){
					CommonUtil.setCurrentBabyInfo(mService.getApplicationContext(), BIRTH_INDEX, msg);

				}else if(familyType==GENDER_INDEX){
					CommonUtil.setCurrentBabyInfo(mService.getApplicationContext(), GENDER_INDEX, msg);

				}else if(familyType == HEIGHT_INDEX){
					CommonUtil.setCurrentBabyInfo(mService.getApplicationContext(), HEIGHT_INDEX, msg);

				}else if(familyType == WEIGHT_INDEX){
					CommonUtil.setCurrentBabyInfo(mService.getApplicationContext(), WEIGHT_INDEX, msg);

				}else if(familyType ==GRADE_INDEX ){
					CommonUtil.setCurrentBabyInfo(mService.getApplicationContext(), GRADE_INDEX, msg);

				}else if(familyType ==NUMBER_INDEX ){
					CommonUtil.setCurrentPhoneNumber(mService.getApplicationContext(), msg,false);

				}
				// An empty or missing value skips the callback, though a field may already have
				// been stored.
				if (mListsner!=null&&msg!=null&&!msg.isEmpty()){
					mListsner.onUpdataWatchPhone(familyType,msg);

				}				 
				 break;
			
			case 28679: // full base info of the baby
		        // unPackFromData always puts six distinct keys for this command, null values
		        // included, so only a map built another way fails this check.
		        if (param.size() != NUMBER_INDEX+1)
		            break; 
		        // The six fields are persisted through a VCard before the listener sees it.
		        VCard userVCard = new VCard();                  
		        userVCard.setField("BDAY", (String)param.get("BDAY"));
		        userVCard.setField("SEX", (String)param.get("SEX"));
		        userVCard.setField("HEIGHT", (String)param.get("HEIGHT"));
		        userVCard.setField("WEIGHT", (String)param.get("WEIGHT"));
		        userVCard.setField("GRADE", (String)param.get("GRADE"));
		        userVCard.setField("PHONENUMBER", (String)param.get("PHONENUMBER"));
	            CommonUtil.setMemberInfoToFile(mService.getApplicationContext(), userVCard);
	            if (mListsner!=null) mListsner.onUpdateBaseInfo(userVCard);
			// Command 28679 runs on into this branch, which does nothing.
			default:
				
				break;
			}
		}

	}

	/**
	 * Only one listener is held, and setting it replaces the previous one. Every use checks for
	 * null, so passing null turns callbacks off.
	 */
	public void setReceiveFamilyMemberListener(DataControlListener.FamilyMemberControlListener listener) {
		mListsner = listener;
	}
	
	/**
	 * This manager sends nothing over Bluetooth.
	 */
	@Override
	public byte[] packToBT(PackItem item) {
		return null;
	}

	@Override
	public Message packToData(PackItem packItem) {
		Message msg = new Message();
		// With no current watch selected, no message is built, and null is returned for every
		// command.
		if(CommonUtil.isCurrentWatchAccountEmpty()==true){
		return null;
		}
		// The destination comes from the member account; senders that omit it, such as the phone
		// and baby-info commands, leave a null destination.
		if(packItem.mCommand!=28675){
				String memberaccout = (String) packItem.mParam.get(FAMILYMEMBER_MEMBERACCOUT_KEY);
				msg.setTo(memberaccout);
		}	
		// The command is written as a decimal string, so 28675 becomes "28675" and unPackFromData
		// parses it back with Integer.valueOf.
		DefaultPacketExtension extension = new DefaultPacketExtension("zzdc", "message-attribute");
		extension.setValue("command", Integer.toString(packItem.mCommand));
		extension.setValue("sender", packItem.mSender);
		extension.setValue("receiver", packItem.mReceiver);
		
		
		// Each optional key is copied only when the map contains it, so each command carries just
		// the attributes its sender filled.
		if (packItem.mParam.containsKey(FAMILYMEMBER_TYPE_KEY)) {
			extension.setValue(FAMILYMEMBER_TYPE_KEY, Integer.toString((Integer) packItem.mParam.get(FAMILYMEMBER_TYPE_KEY)));
		}
		if (packItem.mParam.containsKey(FAMILYMEMBER_WATCHACCOUT_KEY)) {
			extension.setValue(FAMILYMEMBER_WATCHACCOUT_KEY, (String) packItem.mParam.get(FAMILYMEMBER_WATCHACCOUT_KEY));
		}
		if (packItem.mParam.containsKey(FAMILYMEMBER_MSG_KEY)) {
			extension.setValue(FAMILYMEMBER_MSG_KEY, (String) packItem.mParam.get(FAMILYMEMBER_MSG_KEY));
		}
		if (packItem.mParam.containsKey(WATCH_IMEI_KEY)) {
			extension.setValue(WATCH_IMEI_KEY, (String) packItem.mParam.get(WATCH_IMEI_KEY));
		}
		if (packItem.mParam.containsKey(FAMILY_PHONE_NUMBER_KEY)) {
			extension.setValue(FAMILY_PHONE_NUMBER_KEY, (String) packItem.mParam.get(FAMILY_PHONE_NUMBER_KEY));
		}if (packItem.mParam.containsKey(FAMILY_PHONE_JID_KEY)) {
			extension.setValue(FAMILY_PHONE_JID_KEY, (String) packItem.mParam.get(FAMILY_PHONE_JID_KEY));
		}
		msg.addExtension(extension);
		return msg;
	}

	@Override
	public PackItem unPackFromBT(byte[] data) {
		return null;
	}

	@Override
	public PackItem unPackFromData(Message msg) {
		PackItem packItem = null;
		Map<String, Object> param = new HashMap<String, Object>();
		String watchaccout = null;
		String familyMsg = null;

		DefaultPacketExtension extension = (DefaultPacketExtension) msg.getExtension("zzdc",
				"message-attribute");
		// a delay extension marks a message delivered from offline storage
		DefaultPacketExtension delayExtension = (DefaultPacketExtension) msg.getExtension("delay", "urn:xmpp:delay");
		// The flag is set before the extension check, so even messages that are not for this
		// manager change it.
		if (delayExtension == null) {
			isOfflineMsg = false;
		} else {
			isOfflineMsg = true;
		}
		// Messages without this manager's extension are not handled here.
		if (extension == null) {
			return null;
		} else {
			String sender = extension.getValue("sender");
			// Missing sender or receiver attributes drop the message, and null is returned.
			if (sender == null || sender.isEmpty()) {
				return packItem;
			}
			String receiver = extension.getValue("receiver");
			if (receiver == null || receiver.isEmpty()) {
				return packItem;
			}
			String commandStr = extension.getValue("command");
			// A missing or non-numeric command attribute makes Integer.valueOf throw
			// NumberFormatException.
			int command = Integer.valueOf(commandStr);
			switch (command) {
			// Commands 28672 to 28674 carry the same two fields plus the offline flag that
			// receiveData needs.
			case 28672:
				watchaccout = extension.getValue(FAMILYMEMBER_WATCHACCOUT_KEY);
				familyMsg = extension.getValue(FAMILYMEMBER_MSG_KEY);
				param.put(FAMILYMEMBER_MSG_KEY, familyMsg);
				param.put(FAMILYMEMBER_WATCHACCOUT_KEY, watchaccout);

				param.put(OFFLINEMSG_KEY, isOfflineMsg);

				break;

			case 28673:
				watchaccout = extension.getValue(FAMILYMEMBER_WATCHACCOUT_KEY);
				familyMsg = extension.getValue(FAMILYMEMBER_MSG_KEY);
				param.put(FAMILYMEMBER_MSG_KEY, familyMsg);
				param.put(FAMILYMEMBER_WATCHACCOUT_KEY, watchaccout);
				param.put(OFFLINEMSG_KEY, isOfflineMsg);
				break;
			case 28674:
				watchaccout = extension.getValue(FAMILYMEMBER_WATCHACCOUT_KEY);
				familyMsg = extension.getValue(FAMILYMEMBER_MSG_KEY);
				param.put(FAMILYMEMBER_MSG_KEY, familyMsg);
				param.put(FAMILYMEMBER_WATCHACCOUT_KEY, watchaccout);
				param.put(OFFLINEMSG_KEY, isOfflineMsg);
				break;
			case 28675:
				// A list change sent by this client is ignored, so it does not refresh in response
				// to its own notice.
				if (CommonUtil.isMessageSendBySelf(msg) == true)
					return packItem;
				watchaccout = extension.getValue(FAMILYMEMBER_WATCHACCOUT_KEY);
				param.put(FAMILYMEMBER_WATCHACCOUT_KEY, watchaccout);
				// The type attribute is required; if it is absent, Integer.valueOf throws
				// NumberFormatException.
				param.put(FAMILYMEMBER_TYPE_KEY, Integer.valueOf(extension.getValue(FAMILYMEMBER_TYPE_KEY)));
				break;
			case 28676:
				String phone= extension.getValue(FAMILY_PHONE_NUMBER_KEY);
				String jid =  extension.getValue(FAMILY_PHONE_JID_KEY);
				param.put(FAMILY_PHONE_JID_KEY, jid);
				param.put(FAMILY_PHONE_NUMBER_KEY, phone);
				break;
			case 28677:
				String  watchphone =extension.getValue(FAMILY_PHONE_NUMBER_KEY);
				int familytype = Integer.valueOf(extension.getValue(FAMILYMEMBER_TYPE_KEY));
				param.put(FAMILYMEMBER_TYPE_KEY, familytype);
				param.put(FAMILY_PHONE_NUMBER_KEY, watchphone);
				break;
			case 28679:
			    // Missing attributes are stored as null values, so the map still holds exactly six
			    // keys and passes the size check in receiveData.
			    param.put("HEIGHT", extension.getValue("HEIGHT"));
			    param.put("PHONENUMBER", extension.getValue("PHONENUMBER"));
			    param.put("GRADE", extension.getValue("GRADE"));
			    param.put("SEX", extension.getValue("SEX"));
			    param.put("BDAY", extension.getValue("BDAY"));
			    param.put("WEIGHT", extension.getValue("WEIGHT"));				
				break;
			// Unknown commands still yield a PackItem with an empty map, which receiveData's
			// default branch ignores.
			default:
				break;
			}
			if (familyMsg != null) {
				LogWriter.d("ReceiveMessage", "msg from " + msg.getFrom() + " ,account = " + watchaccout + ", msg = " + familyMsg);
			} else {
				LogWriter.d("ReceiveMessage", "msg from " + msg.getFrom() + " ,account = " + watchaccout);
			}
			// Every incoming item is created with way 2, whichever command it carries.
			packItem = PackManager.getInstance(mService).createPackItem(command, sender, receiver, param, 2);
		}
		return packItem;
	}

}
