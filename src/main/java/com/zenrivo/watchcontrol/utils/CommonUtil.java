/*
 * Static helpers that tie the phone app to the watch it controls. Most per-watch data lives in a
 * SharedPreferences file named after the current watch's IMEI, which is why nearly every accessor
 * first checks isCurrentWatchAccountEmpty. App-wide state lives in WATCHCONTROL_PREFERENCE, and
 * both files are opened with MODE_MULTI_PROCESS. syscAllObserveWatches rebuilds the in-memory
 * watch list from the joined chat rooms and picks the current watch. syscCurrentWatchInfo then
 * pulls that watch's vCard, members, contacts, safe areas and settings in a fixed order. The rest
 * format notification text and times and convert encoded schedule strings.
 */
package com.zenrivo.watchcontrol.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.item.SleepTimeItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.ControlManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.FamilyMemberManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.muccontact.MUCContact;
import com.zenrivo.watchcontrol.muccontact.MUCSetting;
import com.zenrivo.watchcontrol.muccontact.SafeArea;
import com.zenrivo.watchcontrol.muccontact.WatchLocation;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.provider.sql.ProviderCommonAttribute;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.ui.view.QuietTimeItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Holds no instance state; the only mutable statics are defaultstarttime and defaultendtime, and
 * every method reads shared state through the WatchManager, ClientAccountManager, DataManager and
 * ConntectService singletons.
 */
public class CommonUtil {

    private static final String TAG = "CommonUtil";

    /**
     * Name of the app-wide preferences file. It holds login data, the selected watch IMEI, the
     * host override and one-way UI flags, as opposed to the per-watch file named by the IMEI.
     */
    public static final String WATCHCONTROL_PREFERENCE = "com.zenrivo.watchcontrol.preference";

    /**
     * Selector keys accepted by setWatchControlTestState and getWatchControlTestState; each one
     * maps to one of the SHOW_* boolean keys stored in the per-watch file.
     */
    private static final String BT_STATES = "bt_states";
    private static final String GPS_STATES = "gps_states";
    private static final String GPRS_STATES = "gprs_states";
    private static final String SCREEN_STATES = "screen_states";
    private static final String GSENSOR_STATES = "gsensor_states";

    /**
     * Key in the app-wide file for the IMEI of the selected watch; syscAllObserveWatches and
     * loadLocalWatchList read it to restore the selection after the list is rebuilt.
     */
    public static final String CURRENT_WATCH_IMEI = "watchimei";

    public static final String MTK_PLATFORM_KEY = "ro.mediatek.platform";

    public static final String AUTO_ANSWER_CALL = "AutoAnswerCall";

    public static final String SHOW_BLUETOTH_STATE = "ShowBluetoothState";
    public static final String SHOW_GSENSOR_STATE = "ShowGSensorState";
    public static final String SHOW_GPS_STATE = "ShowGPSState";
    public static final String SHOW_GPRS_STATE = "ShowGPRSState";
    public static final String SHOW_SCREEN_STATE = "ShowScreenState";

    public static final String SHOW_STATE_INFO_KEY = "stateinfo";

    public static final String SCREEN_ALWAYS_ON = "ScreenAlwaysOn";

    public static final String AUTO_SLEEP_DATA = "AutoSleepData";

    public static final String QUIET_TIME_DATA = "QuietTimeData";
    public static final String QUIET_TIME_REPEAT = "repeat";

    public static final String ACCOUNT_STATE = "account_state";

    /**
     * Separate private preferences file for a four-value device snapshot; unlike the others it is
     * opened without MODE_MULTI_PROCESS.
     */
    private static final String USER_INFO = "user_info";
    private static final String USER_INFO_MODLE = "model";
    private static final String USER_INFO_OS_VERSION = "os_version";
    private static final String USER_INFO_APP_VERSION = "app_version";
    private static final String USER_INFO_OPERATOR = "operator";

    public static final String LOG_TO_FILE = "LogToFile";

    /**
     * These names serve twice: as field names read from the server vCard and as keys in the
     * per-watch preferences file, so renaming one changes both.
     */
    public static final String VCARD_FIELD_HEIGHT = "HEIGHT";
    public static final String VCARD_FIELD_WEIGHT = "WEIGHT";
    public static final String VCARD_FIELD_SEX = "SEX";
    public static final String VCARD_FIELD_BDAY = "BDAY";
    public static final String VCARD_FIELD_GRADE = "GRADE";

    public static final String VCARD_FIELD_PHONENUMBER = "PHONENUMBER";

    public static final String SLEEP_START_TIME = "starttime";
    public static final String SLEEP_END_TIME = "endtime";
    public static final String SLEEP_CURRENT_TIME = "curtime";

    public static final String IS_REMEMBER_PASSWORD = "isRememberPassword";
    
    public static int defaultstarttime = 72000;
    public static int defaultendtime = 115200;

    // indices of the baby info fields used by setCurrentBabyInfo
    private static final int GENDER_INDEX = 1;
    private static final int HEIGHT_INDEX = 2;
    private static final int WEIGHT_INDEX = 3;
    private static final int GRADE_INDEX = 4;
    private static final int NUMBER_INDEX = 5;
    /**
     * setCurrentBabyInfo switches on these values; a type of -1 is rejected before the switch, and
     * any other unlisted value commits without writing anything.
     */
    private static final int BIRTH_INDEX = 0;
    
    /**
     * Key for the watch's Bluetooth address, kept in the per-watch file so each watch remembers
     * its own address.
     */
    public static final String WATCH_BT_ADDRESS = "watchbtaddress";

    /**
     * The password is stored in encrypted form; connectWhenRestartAP decrypts it with
     * EncryptAndDecryptUtil before logging in.
     */
    public static final String LOGIN_PASSWORD = "loginpassword";
    public static final String LOGIN_ACCOUNT = "loginaccount";
    public static final String LOCATION_FREQUENCY = "locationfrequency";
    public static final String WATCH_VERSION = "watchversion";
    public static final String RECHARGE_WATCH_ORDER_INFO = "orderinfo";
    public static final String QUERY_ACCOUNT_LOGIN = "accountQueryLogin";
    /**
     * Returns the "HOST" override from the app-wide file when the service is running and the value
     * is non-empty; otherwise it returns the built-in default. Before ConntectService exists the
     * override is never consulted, so early callers always get the default.
     */
    public static String getHost() {
           String Url = "chat.server.example";
           if (ConntectService.getInstance() != null) {
                 SharedPreferences pre = ConntectService
                               .getInstance()
                               .getApplicationContext()
                               .getSharedPreferences(
                                             WATCHCONTROL_PREFERENCE,
                                             Context.MODE_PRIVATE
                                                        | Context.MODE_MULTI_PROCESS);
                 if (!pre.getString("HOST", "").isEmpty()) {
                        
                              Url = pre.getString("HOST", "");
                        
                 }
           }
           return Url;
     }
    
    public static final int PORT = 1899;
    
    
    /**
     * Fixed default host, independent of any override that getHost reads; connectWhenRestartAP
     * logs this constant.
     */
    public static final String HOST = "chat.server.example";

    
    /**
     * True when there is no current watch or when its IMEI or JID is null or empty. Passing this
     * guard is what lets callers use the IMEI as a preferences file name and dereference the
     * current watch without further checks.
     */
    public static boolean isCurrentWatchAccountEmpty() {
        return (WatchManager.getInstance().getCurrentWatch() == null
                || WatchManager.getInstance().getCurrentWatch().getWatchImei() == null
                || WatchManager.getInstance().getCurrentWatch().getWatchImei().isEmpty()
                || WatchManager.getInstance().getCurrentWatch().getWatchJid() == null
                ||WatchManager.getInstance().getCurrentWatch().getWatchJid().isEmpty()) ? true : false;
    }
    
    /**
     * Checks only the watch name, so a current watch with a name but no JID still passes;
     * setCurrentWatchMode depends on this weaker check.
     */
    public static boolean isCurrentWatchNameEmpty(){
		
		return (WatchManager.getInstance().getCurrentWatch() == null
                || WatchManager.getInstance().getCurrentWatch().getWatchName() == null
                || WatchManager.getInstance().getCurrentWatch().getWatchName().isEmpty()
              )? true : false;
	}

	/**
	 * Returns the current watch's IMEI, or null when no watch is selected. Most per-watch
	 * preference calls use this value as the file name.
	 */
	public static String getCurrentWatchAccount() {
        String watchname = null;
        if (WatchManager.getInstance().getCurrentWatch() != null) {
            watchname = WatchManager.getInstance().getCurrentWatch().getWatchImei();
        }
        return watchname;
    }
    
    public static String getCurrentWatchJid() {
        String watchaccount = null;
        if (WatchManager.getInstance().getCurrentWatch() != null) {
            watchaccount = WatchManager.getInstance().getCurrentWatch().getWatchJid();
        }
        return watchaccount;
    }

    /**
     * Reads through ConntectService's WatchManager instead of WatchManager.getInstance(). It falls
     * back to the localized default nickname when the service, manager or current watch is
     * missing, or when the name is null or empty.
     */
    public static String getCurrentWatchName(Context context) {
        String watchname = null;
        if (ConntectService.getInstance() != null
            && ConntectService.getInstance().getWatchManager() != null
            && ConntectService.getInstance().getWatchManager().getCurrentWatch() != null) {
            watchname = ConntectService.getInstance().getWatchManager()
                    .getCurrentWatch().getWatchName();
            if (watchname == null || watchname.isEmpty()) {
                watchname = context
                        .getString(R.string.watchinfo_settings_nickname_pre);
            }
        } else {
            watchname = context
                    .getString(R.string.watchinfo_settings_nickname_pre);
        }
        return watchname;
    }

    /**
     * Updates only the in-memory WatchMode of the current watch; nothing is persisted, and the
     * call does nothing when there is no current watch or no name.
     */
    public static void setCurrentWatchMode(int type, String followjid,int totaltime,int sleeptime){
    	if(!isCurrentWatchNameEmpty()){
	    	WatchManager.getInstance().getCurrentWatch().getWatchMode().modetype=type;
	    	WatchManager.getInstance().getCurrentWatch().getWatchMode().followid=followjid;
	    	WatchManager.getInstance().getCurrentWatch().getWatchMode().totaltime=totaltime;
	    	WatchManager.getInstance().getCurrentWatch().getWatchMode().sleeptime=sleeptime;
    	}
    }
    
    /**
     * Returns the name of the first watch in the list, possibly the current one, whose modetype is
     * 1 and whose followid matches the login account ignoring case. A list of exactly one watch
     * returns null before the loop, and an empty list falls through to null.
     */
    public static String getOtherWatchFollowMode(){
    	if(!isCurrentWatchAccountEmpty()){
			if(WatchManager.getInstance().getAllWatches()==null||WatchManager.getInstance().getAllWatches().size()==1){
				return null;
			}
			int size = WatchManager.getInstance().getAllWatches().size();
        
			for(int i=0;i<size;i++){
				// modetype 1 is the value this class treats as following; setWatchToUnFollowMode
				// resets it to 0 and clears followid.
				if((WatchManager.getInstance().getAllWatches().get(i).getWatchMode().modetype==1)
					&&(WatchManager.getInstance().getAllWatches().get(i).getWatchMode().followid.equalsIgnoreCase(getCurrentClientAccount()))){
					return WatchManager.getInstance().getAllWatches().get(i).getWatchName();
				}
			}
		}
		return null;
    }
    
    /**
     * True when any watch, including a lone current watch, has modetype 1 and follows the login
     * account. Watches with a null followid are skipped, and an empty or null list returns false.
     */
    public static boolean isInFollowMode(){
    	if(!isCurrentWatchAccountEmpty()){
			if(WatchManager.getInstance().getAllWatches()==null||WatchManager.getInstance().getAllWatches().size()==0){
				return false;
			}
			int size = WatchManager.getInstance().getAllWatches().size();
        
			for(int i=0;i<size;i++){
				if((WatchManager.getInstance().getAllWatches().get(i).getWatchMode().modetype==1)
					&&(WatchManager.getInstance().getAllWatches().get(i).getWatchMode().followid!=null)
					&&(WatchManager.getInstance().getAllWatches().get(i).getWatchMode().followid.equalsIgnoreCase(getCurrentClientAccount()))){
					return true;
				}
			}
		}
		return false;
    }
    
    /**
     * The three client getters delegate to ClientAccountManager and return whatever it holds for
     * the logged-in user, which may be null before login.
     */
    public static String getCurrentClientAccount() {
    	return ClientAccountManager.getInstance().getLoginAccount(); 
    }

    public static String getCurrentClientPassword() {
        return ClientAccountManager.getInstance().getLoginPassword();
    }
    
    public static String getCurrentClientPhone(){
    	return ClientAccountManager.getInstance().getLoginPhonenumber();
    }
    /**
     * Returns 0 when there is no current watch, the same value sendAccountStatusChange stores when
     * status 2 arrives.
     */
    public static int getCurrentWatchOnline() {
        int isonline = 0;
        WatchInfoItem item = WatchManager.getInstance().getCurrentWatch();
        if (item != null) {
            isonline = item.getWatchOnlineState();
        }
        return isonline;
    }

    public static void setCurrentWatchOnline(int isonline) {
        WatchInfoItem item = WatchManager.getInstance().getCurrentWatch();
        if (item != null) {
            item.setWatchOnlineState(isonline);
        }
    }

    public static boolean getCurrentWatchHasNewVersion() {
        boolean returnboo = false;
        WatchInfoItem item = WatchManager.getInstance().getCurrentWatch();
        if (item != null) {
            returnboo = item.getIsNewVersion();
        }
        return returnboo;
    }

    /**
     * The flag is set only when a current watch exists, but the attention broadcast goes out
     * whenever the service and its manager exist, so receivers should re-read the flag through
     * getCurrentWatchHasNewVersion.
     */
    public static void setCurrentWatchHasNewVersion(boolean isNewVersion) {
        if (ConntectService.getInstance() != null && ConntectService.getInstance().getWatchManager() != null) {
            WatchInfoItem item = ConntectService.getInstance().getWatchManager().getCurrentWatch();
            if (item != null) {
                item.setIsNewVersion(isNewVersion);
            }
            ConntectService
                    .getInstance()
                    .sendBroadcast(
                            new Intent("com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_ATTENTION"));
        }
    }

    /**
     * Builds "nick (phone)"; for example, nick "Mum" and phone "123" give "Mum (123)".
     * getCurrentNick never returns null, but a null phone is appended as the text "null".
     */
    public static String getMsg(Context cotext) {
        String currentNick = getCurrentNick(cotext);
        return new StringBuilder(currentNick).append(" (")
                                   .append(getCurrentClientPhone()).append(")").toString();
    }

    /**
     * Returns the part after the first '='. "a=b" gives "b" and "a=b=c" gives "b". For "a=",
     * String.split drops the trailing empty piece, leaving one element, so the result is null.
     * "=b" gives "b", and null input gives null.
     */
    public static String getValue(String contentString){
        String returnvalue = null;
        if(contentString != null){
            String values[] = contentString.split("=");

            if(values != null && values.length > 1){
                returnvalue = values[1];
            }
        }
        return returnvalue;
    }

   /**
    * A value of 0 means now. A time on today's date shows as HH:mm. A time one day earlier in the
    * same year and month shows the localized yesterday label followed directly by HH:mm. Anything
    * else shows as yyyy-MM-dd HH:mm with the first two characters cut, which leaves a two-digit
    * year. Because the yesterday test compares day numbers within one month, the last day of the
    * previous month falls into the full form.
    */
   public static String getTimeStringByMS(Context context, long millisecond){
		SimpleDateFormat formatter;
		String timeString = null;
		Calendar locationdate = Calendar.getInstance();
		locationdate.setTimeInMillis(millisecond==0?System.currentTimeMillis():millisecond);

		Calendar currentdate = Calendar.getInstance();
		currentdate.setTimeInMillis(System.currentTimeMillis());

		if((locationdate.get(Calendar.YEAR)==currentdate.get(Calendar.YEAR))&&
				(locationdate.get(Calendar.MONTH)==currentdate.get(Calendar.MONTH))&&
				(locationdate.get(Calendar.DAY_OF_MONTH)==currentdate.get(Calendar.DAY_OF_MONTH))){
			formatter =  new SimpleDateFormat("HH:mm");
			timeString = formatter.format(locationdate.getTime());

		}else if((locationdate.get(Calendar.YEAR)==currentdate.get(Calendar.YEAR))&&
				(locationdate.get(Calendar.MONTH)==currentdate.get(Calendar.MONTH))&&
				(locationdate.get(Calendar.DAY_OF_MONTH)==currentdate.get(Calendar.DAY_OF_MONTH)-1)){
			formatter =  new SimpleDateFormat("HH:mm");
			timeString = context.getString(R.string.watchsettings_yesterday)+formatter.format(locationdate.getTime());

		}else{
			formatter =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	// substring(2) drops the century digits of the four-digit year, turning the yyyy-MM-dd
        	// HH:mm output into yy-MM-dd HH:mm.
        	timeString = formatter.format(locationdate.getTime()).substring(2);

		}
		return timeString;
	}

	 /**
	  * Same three-way formatting as getTimeStringByMS, except that the yesterday form puts a space
	  * between the label and the time.
	  */
	 public static String getTimeStringByMSForAttention(Context context, long millisecond){
			SimpleDateFormat formatter;
			String timeString = null;
			Calendar locationdate = Calendar.getInstance();
			locationdate.setTimeInMillis(millisecond==0?System.currentTimeMillis():millisecond);

			Calendar currentdate = Calendar.getInstance();
			currentdate.setTimeInMillis(System.currentTimeMillis());

			if((locationdate.get(Calendar.YEAR)==currentdate.get(Calendar.YEAR))&&
					(locationdate.get(Calendar.MONTH)==currentdate.get(Calendar.MONTH))&&
					(locationdate.get(Calendar.DAY_OF_MONTH)==currentdate.get(Calendar.DAY_OF_MONTH))){
				formatter =  new SimpleDateFormat("HH:mm");
				timeString = formatter.format(locationdate.getTime());

			}else if((locationdate.get(Calendar.YEAR)==currentdate.get(Calendar.YEAR))&&
					(locationdate.get(Calendar.MONTH)==currentdate.get(Calendar.MONTH))&&
					(locationdate.get(Calendar.DAY_OF_MONTH)==currentdate.get(Calendar.DAY_OF_MONTH)-1)){
				formatter =  new SimpleDateFormat("HH:mm");
				timeString = context.getString(R.string.watchsettings_yesterday)+" "+formatter.format(locationdate.getTime());

			}else{
				formatter =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
            	timeString = formatter.format(locationdate.getTime()).substring(2);

			}
			return timeString;
	}

    /**
     * Compares the package of the top activity in the single most recent task with this app's
     * package. An empty task list returns false.
     */
    public static boolean isApplicationForeground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * inKeyguardRestrictedInputMode is queried twice, once for the log line and once for the
     * result, so the two can differ if the lock state changes in between.
     */
    public static final boolean isScreenLocked(Context c) {
        KeyguardManager mKeyguardManager = (KeyguardManager) c
	            .getSystemService(Context.KEYGUARD_SERVICE);
	    LogWriter.d("isScreenLocked", "isScreenLocked="
                +mKeyguardManager.inKeyguardRestrictedInputMode());
	    return mKeyguardManager.inKeyguardRestrictedInputMode();
    }
    
    /**
     * Runs the per-watch sync in a fixed order on the calling thread. The two flags are reset
     * first so observers can tell a refresh is in progress. The vCard comes next, then members and
     * emergency contacts, which mergeFamilyMember needs before it pairs them and sets
     * getMemberFinished back to true. Safe areas and settings follow. Without a current watch with
     * an IMEI and JID, nothing runs.
     */
    public static void syscCurrentWatchInfo(Context context){
    	if(!isCurrentWatchAccountEmpty()){

			WatchManager.getInstance().getCurrentWatch().setIsMemberUpdate(false);
    	    CommonUtil.syscWatchVcard(context,CommonUtil.getCurrentWatchAccount());
        
			WatchManager.getInstance().getCurrentWatch().setGetMemberFinished(false);
			CommonUtil.getWatchFamilyMember(context, CommonUtil.getCurrentWatchAccount());
			CommonUtil.getEmergencyContacts(context, CommonUtil.getCurrentWatchAccount());
			CommonUtil.mergeFamilyMember();
			CommonUtil.requestSafeArae();
			CommonUtil.getAllWatchSettings(context);
    	}
    }
    
    /**
     * Reconciles the in-memory watch list, the selected watch and the local database with the chat
     * rooms the account has joined on the server, then joins each watch's room. It runs only when
     * DataManager exists and reports a login.
     */
    public static void syscAllObserveWatches(Context context){
		if(DataManager.getInstance(context) != null 
				&& DataManager.getInstance(context).isLogedIn()){
        	// A null room list and an empty one are handled differently: null takes the
        	// local-database fallback below, while an empty list means the server has no watches
        	// and clears the local list.
        	List<String> rooms = DataManager.getInstance(context).getJoinedRooms(ClientAccountManager.getInstance().getLoginAccount());
			WatchManager manager = WatchManager.getInstance();
			if(rooms == null){
				LogWriter.d("DataManager", "get joined rooms is null");
				// Fallback path: loads watches from the database, keyed by the stored login
				// account, then joins each watch's room and returns. loadLocalWatchList does
				// nothing if the list already has watches.
				SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
	        	String loginaccount = pref.getString(LOGIN_ACCOUNT, null);
	        	loadLocalWatchList(context,loginaccount);
	        	for(int j=0;j<manager.getAllWatches().size();j++){
                    DataManager.getInstance(context).joinMultiUserChat(manager.getAllWatches().get(j).getWatchImei(),ClientAccountManager.getInstance().getLoginAccount());
	            }
				return;
			}
			// databaselist starts as every stored watch for the login phone. Each room found below
			// is removed from it, and whatever is left at the end is deleted from the database as
			// no longer joined.
			List<WatchInfoItem> databaselist = new ArrayList<WatchInfoItem>();
			if (ClientAccountManager.getInstance().getLoginPhonenumber() != null && !ClientAccountManager.getInstance().getLoginPhonenumber().isEmpty()) {
			
			    // sync with local db.
				databaselist = DataBaseManager.getInstance()
                        .getAllOberveWatches(context,
                                ClientAccountManager.getInstance()
                                        .getLoginPhonenumber());
			}else {
						// With no phone number, the login is reset and the number checked again;
						// if it is still empty, databaselist stays empty and no database rows are
						// deleted later.
						DataManager.getInstance(context).resetLogin();
					if (ClientAccountManager.getInstance().getLoginPhonenumber() != null 
							&& !ClientAccountManager.getInstance().getLoginPhonenumber().isEmpty()) {

						databaselist = DataBaseManager
								.getInstance().getAllOberveWatches(
										context,
										ClientAccountManager
												.getInstance()
												.getLoginPhonenumber());
					}
			}
			
			// Missing watches are collected first and removed afterwards, because the loop indexes
			// the list up to a size captured before any removal.
			ArrayList<WatchInfoItem> mNotContain = new ArrayList<WatchInfoItem>();
			
			// remove the local watches that are no longer in the joined rooms
			if(rooms != null && manager != null && manager.getAllWatches() != null){
				int alllocalwatchsize = manager.getAllWatches().size();
				int allroomsize = rooms.size();
				if(allroomsize == 0){
					// Zero joined rooms clears every local watch, so the add loop below is skipped
					// and nothing is joined.
					manager.removeWatches();
				}else if(alllocalwatchsize != 0){
					
					for(int i=0;i<alllocalwatchsize;i++){
						boolean isexist=false;
						for(int j=0;j<allroomsize;j++){
							if(manager.getAllWatches().get(i).getWatchImei().equalsIgnoreCase(rooms.get(j))){
								isexist=true;
								break;
							}
						}
						if(!isexist){
							mNotContain.add(manager.getAllWatches().get(i));
						}
					}
				
					for(int i=0;i<mNotContain.size();i++){
						manager.getAllWatches().remove(mNotContain.get(i));
					}
				}
			}
			// add a watch for every joined room
			if(rooms != null && rooms.size() !=0){
				// For each room, the name from getName is used as the watch IMEI. A JID is
				// resolved from it, and a server nickname is fetched only when that JID is
				// non-null; otherwise the localized default nickname is used.
				for(int i=0;i<rooms.size();i++){
					WatchInfoItem watchItem = new WatchInfoItem();
					String watchname = DataManager.getInstance(context).getName(rooms.get(i));
					watchItem.setWatchImei(watchname);
                  
					String watchjid = DataManager.getInstance(context).getJidFromPhone(watchname);
					String nickname = null;
					if(watchjid != null){
						watchItem.setWatchJid(watchjid);
						nickname = DataManager.getInstance(context).getBabyNick(watchjid);
					}
					if (nickname != null && !nickname.isEmpty()) {
						// A non-empty server nickname is written to the database record for this
						// watch before the item is added to the manager.
						DataBaseManager.getInstance()
								.changeNickName(
										context,
										ClientAccountManager
												.getInstance()
												.getLoginPhonenumber(),
										ClientAccountManager
												.getInstance()
												.getLoginAccount(),
										watchname, nickname, watchjid);
						watchItem.setWatchName(nickname);
					} else {
						watchItem
								.setWatchName(context
										.getString(R.string.watchinfo_settings_nickname_pre));
					}
					manager.addWatchAccount(watchItem);
					
					//update database according to the current.
					if (watchjid != null
							&& (!watchjid.isEmpty() || !watchjid
									.equalsIgnoreCase("netError"))) {
						// Writes the JID and nickname, which may be null here, to the database
						// record of this watch.
						DataBaseManager.getInstance().changeNickName(
								context,
								ClientAccountManager.getInstance()
										.getLoginPhonenumber(),
								ClientAccountManager.getInstance()
										.getLoginAccount(), watchname,
								nickname, watchjid);

					}

					// drop the still joined watch from the stale database list
					for(int j=0;j<databaselist.size();j++){
						// Only the first entry with the same IMEI, ignoring case, is removed; the
						// break means the index shift from remove never affects the scan.
						if(databaselist.get(j).getWatchImei().equalsIgnoreCase(watchname)){
							databaselist.remove(j);
							break;
						}
					}
				}
                 
                 // getObserveWatchIMEI returns "" when nothing is stored, never null, so the
                 // isEmpty test is enough. The saved choice is applied only when no watch is
                 // already current.
                 String currentImei = getObserveWatchIMEI(context);// get the current observeWatch from setting;

				if (!currentImei.isEmpty() && manager.getCurrentWatch() == null) {
					for (int i = 0; i < manager.getAllWatches().size(); i++) {
						if (manager.getAllWatches().get(i).getWatchImei()
								.equalsIgnoreCase(currentImei)) {
							manager.setCurrentWatch(manager.getAllWatches()
									.get(i));
							break;
						}
					}
				}
				
				//no choose happen,we should set current as the first one.
				if(manager.getCurrentWatch() == null){
					// When no watch has been chosen, the first watch in the list becomes current
					// and its IMEI is saved so the choice survives the next sync.
					manager.setCurrentWatch(manager.getAllWatches().get(0));
					setObserveWatchIMEI(context, manager.getAllWatches().get(0).getWatchImei());
				}
				// The current watch may be an object from before this sync. It is re-pointed to
				// the list entry with the same IMEI, ignoring case, so later updates reach the
				// live item; if that IMEI is gone, the first watch is selected and saved. For
				// example, a current IMEI of A with a list of [B, a] selects the second entry.
				int size = manager.getAllWatches().size();
				if(!(manager.getCurrentWatch() == null || size == 0)){
					String currentimei = manager.getCurrentWatch().getWatchImei();
					boolean isContain = false;
                
					for(int i=0;i<size;i++){
						String imei = manager.getAllWatches().get(i).getWatchImei();
						if(currentimei != null && imei != null && currentimei.equalsIgnoreCase(imei)){
							isContain = true;
							manager.setCurrentWatch(manager.getAllWatches().get(i));
							break;
						}
						
					}
					if(!isContain){
						manager.setCurrentWatch(manager.getAllWatches().get(0));
						setObserveWatchIMEI(context, manager.getAllWatches().get(0).getWatchImei());
					}
				}
			}

			// Removes database rows for watches that the server no longer lists in the joined
			// rooms.
			if (databaselist.size() != 0) {
				for (int j = 0; j < databaselist.size(); j++) {
					String imei = databaselist.get(j).getWatchImei();
					DataBaseManager.getInstance().deleteWatchItemInDB(
							context,
							ClientAccountManager.getInstance()
									.getLoginPhonenumber(), imei);
				}
			}

			// Joins the room of every watch left in the list, under the login account.
			for(int j=0;j<manager.getAllWatches().size();j++){
				DataManager.getInstance(context).joinMultiUserChat(manager.getAllWatches().get(j).getWatchImei(),ClientAccountManager.getInstance().getLoginAccount());
            }
        } else {
            // Logged when DataManager is missing or not logged in; no list or database change
            // happens on this path.
            LogWriter.d("DataManager",
                    "ConntectService.getInstance() == null "
                            + ConntectService.getInstance());
        }
    }
    
	/**
	 * Fetches the vCard for the given member through DataManager and stores it in the current
	 * watch's file. The card stays null when member is null or the service is missing, and
	 * setMemberInfoToFile ignores a null card.
	 */
	public static void syscWatchVcard(Context context, String member) {
		VCard card = null;
		if (!isCurrentWatchAccountEmpty()) {
			if (member != null && ConntectService.getInstance() != null) {
				card = ConntectService.getInstance().getDataManager()
						.getMemberInfo(member);
			}
			setMemberInfoToFile(context, card);
		}
	}

	/**
	 * Writes all six fields in one commit, using "" for any missing or empty field, so values left
	 * from an earlier card are cleared rather than kept.
	 */
	public static void setMemberInfoToFile(Context context, VCard card) {
		if (card != null) {
			String phonenumber = card.getField(VCARD_FIELD_PHONENUMBER);
			String height = card.getField(VCARD_FIELD_HEIGHT);
			String weight = card.getField(VCARD_FIELD_WEIGHT);
			String sex = card.getField(VCARD_FIELD_SEX);
			String bday = card.getField(VCARD_FIELD_BDAY);
			String grade = card.getField(VCARD_FIELD_GRADE);
			SharedPreferences pref = context
					.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			if (phonenumber != null && !phonenumber.isEmpty()) {
				editor.putString(VCARD_FIELD_PHONENUMBER, phonenumber);
			} else {
				LogWriter.d("CommonUtil", "setMemberInfoToFile vcard = null");
				editor.putString(VCARD_FIELD_PHONENUMBER, "");
			}

			if (height != null && !height.isEmpty()) {
				editor.putString(VCARD_FIELD_HEIGHT, height);
			} else {
				editor.putString(VCARD_FIELD_HEIGHT, "");
			}

			if (weight != null && !weight.isEmpty()) {
				editor.putString(VCARD_FIELD_WEIGHT, weight);
			} else {
				editor.putString(VCARD_FIELD_WEIGHT, "");
			}

			if (sex != null && !sex.isEmpty()) {
				editor.putString(VCARD_FIELD_SEX, sex);
			} else {
				editor.putString(VCARD_FIELD_SEX, "");
			}

			if (bday != null && !bday.isEmpty()) {
				editor.putString(VCARD_FIELD_BDAY, bday);
			} else {
				editor.putString(VCARD_FIELD_BDAY, "");
			}

			if (grade != null && !grade.isEmpty()) {
				editor.putString(VCARD_FIELD_GRADE, grade);
			} else {
				editor.putString(VCARD_FIELD_GRADE, "");
			}
			editor.commit();
		}
	}

	/**
	 * Stores one profile field in the current watch's file, picked by the index constants. For
	 * example, type 2 with "120" sets HEIGHT to "120". A type of -1, null or empty text, or a
	 * missing current watch writes nothing.
	 */
	public static void setCurrentBabyInfo(Context context, int type,
			String babyinfo) {
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			if (type == -1 || babyinfo == null || babyinfo.isEmpty()) {
				return;
			}
			SharedPreferences pref = context.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(), Context.MODE_PRIVATE
							| Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			switch (type) {
			case BIRTH_INDEX:
				editor.putString(VCARD_FIELD_BDAY, babyinfo);
				break;
			case GENDER_INDEX:
				editor.putString(VCARD_FIELD_SEX, babyinfo);
				break;
			case HEIGHT_INDEX:
				editor.putString(VCARD_FIELD_HEIGHT, babyinfo);
				break;
			case WEIGHT_INDEX:
				editor.putString(VCARD_FIELD_WEIGHT, babyinfo);
				break;
			case GRADE_INDEX:
				editor.putString(VCARD_FIELD_GRADE, babyinfo);
				break;
			case NUMBER_INDEX:
				editor.putString(VCARD_FIELD_PHONENUMBER, babyinfo);
				break;
			}
			editor.commit();
		}
	}

	/**
	 * Reads PHONENUMBER from the current watch's file, returning "" when it is unset or was
	 * cleared.
	 */
	public static String getCurrentPhoneNumber(Context context) {
		return context.getSharedPreferences(
				CommonUtil.getCurrentWatchAccount(),
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getString(
				VCARD_FIELD_PHONENUMBER, "");
	}

	/**
	 * With isClear false, a null or empty number is ignored. With isClear true, the given value is
	 * written even if null, and SharedPreferences treats a null putString as removing the key, so
	 * getCurrentPhoneNumber then returns "".
	 */
	public static void setCurrentPhoneNumber(Context context, String phonenumber,boolean isClear) {
		if (CommonUtil.isCurrentWatchAccountEmpty()) {
			LogWriter.d("CommonUtil", "setCurrentPhoneNumber isCurrentWatchAccountEmpty");
			return;
		} else if (!isClear && (phonenumber == null || phonenumber.isEmpty())) {
			LogWriter.d("CommonUtil", "setCurrentPhoneNumber phonenumber = null");
			return;
		} else {
			SharedPreferences pref = context.getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
											Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(VCARD_FIELD_PHONENUMBER, phonenumber);
			editor.commit();
		}
	}
	
	/**
	 * Stores the version, which may be null, and broadcasts ACTION_WATCH_VERSION_CHANGED only when
	 * a current watch exists; without one, only a log line is written.
	 */
	public static void setWatchVersion(Context context, String version) {
		if (CommonUtil.isCurrentWatchAccountEmpty()) {
			LogWriter.d("CommonUtil", "setCurrentPhoneNumber isCurrentWatchAccountEmpty");
		} else {
			SharedPreferences pref = context
					.getSharedPreferences(
							CommonUtil.getCurrentWatchAccount(),
							Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(WATCH_VERSION, version);
			editor.commit();
			context.sendBroadcast(new Intent(
					"com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_CHANGED"));
		}
	}
	
	/**
	 * Returns null when there is no current watch and "" when one exists but no version is stored,
	 * so callers can tell the two apart.
	 */
	public static String getWatchVersion(Context context) {
		String version = null;
		if (CommonUtil.isCurrentWatchAccountEmpty()) {
			
		} else {
			 version =  context.getSharedPreferences(
						CommonUtil.getCurrentWatchAccount(),
						Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getString(
						WATCH_VERSION, "");;
		}
		return version;
	}
	
	/**
	 * Persists the selected watch IMEI in the app-wide file; the list rebuild paths read it back
	 * to choose the current watch.
	 */
	public static void setObserveWatchIMEI(Context context, String imei) {
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(CURRENT_WATCH_IMEI, imei);
		editor.commit();
	}
	public static String getObserveWatchIMEI(Context context) {
		return context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS)
			.getString(CURRENT_WATCH_IMEI,"");
	}
	
	/**
	 * Values outside 0..3 are stored as 3, so 5 and -1 both become 3. getAllWatchSettings calls
	 * this with the server's first number minus one.
	 */
	public static void setLocationFrequency(Context context, int frequency) {
		if (frequency < 0 || frequency > 3) {
			frequency = 3;
		}
		if (CommonUtil.isCurrentWatchAccountEmpty()) {
			LogWriter.d("CommonUtil", "setCurrentPhoneNumber isCurrentWatchAccountEmpty");
		} else {
			SharedPreferences pref = context.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(), Context.MODE_PRIVATE
							| Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(LOCATION_FREQUENCY, frequency);
			editor.commit();
		}
	}

	/**
	 * Defaults to 3 both when no current watch exists and when nothing has been stored.
	 */
	public static int getLocationFrequency(Context context) {
		int frequency = 3;
		if (CommonUtil.isCurrentWatchAccountEmpty()) {

		} else {
			  frequency = context.getSharedPreferences(
						CommonUtil.getCurrentWatchAccount(),
						Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
					.getInt(LOCATION_FREQUENCY, 3);
		}
		return frequency;
	}
	/**
	 * Pads month and day to two digits but leaves the year as given; month 3 and day 7 become 03
	 * and 07, while 12 and 25 stay as they are. The month is used unchanged, so callers must pass
	 * a 1-based month.
	 */
	public static String getDateString(int year, int monthofyear, int dayofmonth) {
		StringBuilder builder = new StringBuilder();
		String yearStr = Integer.toString(year);
		String monthStr;
		if (monthofyear < 10) {
			monthStr = "0" + Integer.toString(monthofyear);
		} else {
			monthStr = Integer.toString(monthofyear);
		}
		String dayStr;
		if (dayofmonth < 10) {
			dayStr = "0" + Integer.toString(dayofmonth);
		} else {
			dayStr = Integer.toString(dayofmonth);
		}
		builder.append(yearStr).append("-").append(monthStr).append("-")
				.append(dayStr);
		return builder.toString();
	}
	/**
	 * Returns null when not logged in, when the server lists no affiliates, or when no watch JID
	 * can be found. Otherwise it returns one item per affiliate except the watch's own JID and
	 * replaces the current watch's member list with it.
	 */
	public static List<FamilyMemberItem> getWatchFamilyMember(Context context, String watchname){
		List<FamilyMemberItem> listData = null;
		if(ConntectService.getInstance() != null 
				&& ConntectService.getInstance().getDataManager().isLogedIn()){
			Collection<Affiliate> affiliates = ConntectService.getInstance().getDataManager().getFamilyMember(watchname);
			listData = new ArrayList<FamilyMemberItem>();
			if(affiliates ==null || affiliates.isEmpty()){
				listData = null;
			}else{
				String watchjid = CommonUtil.getCurrentWatchJid();
				// When the current watch has no JID, one is resolved from watchname; if that
				// fails, or DataManager is missing, the method returns null without touching the
				// stored member list.
				if(watchjid==null||watchjid.isEmpty()){
					if(ConntectService.getInstance() != null && ConntectService.getInstance().getDataManager() != null){
						watchjid = ConntectService.getInstance().getDataManager().getJidFromPhone(watchname);
						if(watchjid != null && !watchjid.isEmpty()){
		
						}else{
							return null;
						}
					}else{
						return null;
					}
				}else{
				
				}
                    
                 Iterator<Affiliate> iterator = affiliates.iterator();
				while (iterator.hasNext()) {
					Affiliate member = iterator.next();
					FamilyMemberItem item = new FamilyMemberItem();
					// The watch itself appears among the room affiliates; its JID is skipped so
					// only people are listed.
					if(member.getJid().equalsIgnoreCase(watchjid)){
						continue;
					}else{
						item.setMemberId(member.getJid());
					}
					// Admin status depends on the owner resource string equalling the affiliation
					// text, ignoring case, so changing or translating that resource changes who
					// counts as admin.
					if(member.getAffiliation() != null && member.getAffiliation().equalsIgnoreCase(context.getString(R.string.familymember_owner))){
						item.setIsMemberAdmin(true);
					}else{
						item.setIsMemberAdmin(false);
					}
					listData.add(item);
				}
				if(ConntectService.getInstance() != null && ConntectService.getInstance().getWatchManager() != null && ConntectService.getInstance().getWatchManager().getCurrentWatch()!=null){
					ConntectService.getInstance().getWatchManager().getCurrentWatch().clearFamilyMember();
					ConntectService.getInstance().getWatchManager().getCurrentWatch().addFamilyMembers(listData);
				}
			}
		}
		return listData;
	}

	/**
	 * Returns null when not logged in or when the room has no contacts. An XMPPException is
	 * printed and leaves items as the initial empty list, so it also yields null. Otherwise it
	 * builds one entry per contact and replaces the current watch's contact list.
	 */
	public static List<EmergencyContactItem> getEmergencyContacts(Context context,String roomname){
		List<EmergencyContactItem> listData = null;
		if(ConntectService.getInstance() != null && ConntectService.getInstance().getDataManager().isLogedIn()){
			listData = new ArrayList<EmergencyContactItem>();
			List<MUCContact.Item> items = new ArrayList<MUCContact.Item>();
			try {
				items = ConntectService.getInstance().getDataManager().getContacts(roomname);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
			if(items == null || items.isEmpty()){
				listData = null;
			}else{
                    Iterator<MUCContact.Item> iterator = items.iterator();
				while (iterator.hasNext()) {
					MUCContact.Item item = iterator.next();
					EmergencyContactItem contactItem = new EmergencyContactItem();
					contactItem.setContactJid(item.getJid().toString());
					contactItem.setContactPhone(item.getPhone().toString());
					// Contacts without a nickname get the generic relation label, the same
					// fallback getCurrentNick uses.
					if (item.getNick() != null && !item.getNick().isEmpty()) {
						contactItem.setNick(item.getNick().toString());
					} else {
						contactItem.setNick(context
								.getString(R.string.familymember_list_relation));
					}
					listData.add(contactItem);
				}
				if(ConntectService.getInstance() != null && ConntectService.getInstance().getWatchManager().getCurrentWatch()!=null){
					ConntectService.getInstance().getWatchManager().getCurrentWatch().clearEmergencyContact();
					ConntectService.getInstance().getWatchManager().getCurrentWatch().addEmergencyContacts(listData);
				}
			}
		}
		return listData;
	}
	/**
	 * Pairs family members with emergency contacts so that index i in both lists refers to the
	 * same person, copying each contact's phone and nickname onto the member. Every exit sets
	 * getMemberFinished to true, which syscCurrentWatchInfo reset to false before the fetches.
	 */
	public static void mergeFamilyMember(){
	    if(ConntectService.getInstance() != null && ConntectService.getInstance().getWatchManager().getCurrentWatch()!=null){
	    
				List<FamilyMemberItem> memberlist = ConntectService.getInstance().getWatchManager().getCurrentWatch().getAllFamilyMember();
				List<EmergencyContactItem> contactlist = ConntectService.getInstance().getWatchManager().getCurrentWatch().getEmergencyContacts();
				// When the counts differ, both lists are fetched again once; if they still differ,
				// pairing is abandoned and the member list keeps its old order.
				if(memberlist.size() != contactlist.size()){
					getWatchFamilyMember(ConntectService.getInstance().getApplicationContext(),CommonUtil.getCurrentWatchAccount());
					getEmergencyContacts(ConntectService.getInstance().getApplicationContext(), CommonUtil.getCurrentWatchAccount());
					memberlist = ConntectService.getInstance().getWatchManager().getCurrentWatch().getAllFamilyMember();
					contactlist = ConntectService.getInstance().getWatchManager().getCurrentWatch().getEmergencyContacts();
					if(memberlist.size() != contactlist.size()){
						ConntectService.getInstance().getWatchManager().getCurrentWatch().setGetMemberFinished(true);
						return;
					}else{
					}
				}else{
				}
				
				if(memberlist.size() == 0 || contactlist.size() == 0){
					ConntectService.getInstance().getWatchManager().getCurrentWatch().setGetMemberFinished(true);
					return;
				}
			
			
				int i=0,j=0;
				// If the first member is an admin and is not the first contact, the matching
				// contact is moved to the front; contacts [C1, Admin, C3] become [Admin, C1, C3].
				if (!memberlist.get(0).getMemberId()
						.equals(contactlist.get(0).getContactJid())) {
					if (memberlist.get(0).getIsMemberAdmin()) {
						for (i = 0; i < contactlist.size(); i++) {
							if (contactlist
									.get(i)
									.getContactJid()
									.equals(memberlist.get(0).getMemberId())) {
								EmergencyContactItem item = contactlist
										.get(i);
								contactlist.remove(i);
								contactlist.add(0, item);
							}
						}
					}
				}
				
				boolean isSame = true;
				if (memberlist == null || memberlist.size() <= 0) {
				}else {
				 
						// Each contact's matching member is moved to the contact's index. Contacts
						// [X, Y] with members [Y, X]: i=0 finds X at j=1 and moves it to 0, giving
						// [X, Y]; i=1 then finds Y in place. A contact with no matching member
						// ends the pass, leaving earlier positions paired.
						for (i = 0; i < contactlist.size(); i++) {
							isSame = false;
							for (j = 0; j < memberlist.size(); j++) {
								if (memberlist
										.get(j)
										.getMemberId()
										.equalsIgnoreCase(
												contactlist.get(i).getContactJid())) {
									isSame = true;
									FamilyMemberItem item = memberlist.get(j);
									item.setMemberPhone(contactlist.get(i)
											.getContactPhone());
									item.setMemberName(contactlist.get(i).getNick());
									memberlist.remove(j);
									memberlist.add(i, item);
									break;
								}
							}
							if (!isSame) {
								ConntectService.getInstance().getWatchManager().getCurrentWatch().setGetMemberFinished(true);
								return;
							}
						}
				}
				ConntectService.getInstance().getWatchManager().getCurrentWatch().setGetMemberFinished(true);
	       }
		
	}
	
	/**
	 * Looks up this account's own entry among the current watch's emergency contacts by comparing
	 * JIDs. Because there is no break, the last match wins; with no match or an empty nickname,
	 * the generic relation label is returned, never null.
	 */
	public static String getCurrentNick(Context context){
		String nick =null;
		if (ConntectService.getInstance() != null
				&& ConntectService.getInstance().getWatchManager() != null
				&& ConntectService.getInstance().getWatchManager()
						.getCurrentWatch() != null) {
			List<EmergencyContactItem> list = ConntectService.getInstance()
					.getWatchManager().getCurrentWatch().getEmergencyContacts();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i)
						.getContactJid()
						.equalsIgnoreCase(
								ConntectService.getInstance()
										.getDataManager()
										.getJid(CommonUtil
												.getCurrentClientAccount()))) {
					nick = list.get(i).getNick();
				}
			}
			if (nick == null || nick.isEmpty()) {
				nick = context
						.getString(R.string.familymember_list_relation);
			}
			return nick;
		}else{
			nick = context
					.getString(R.string.familymember_list_relation);
		}
		return nick;
	}
	/**
	 * Deletes every locally stored fence row for the current watch before fetching, so a server
	 * answer with no areas leaves this watch with none locally. Each fetched area is then saved
	 * through DataBaseManager.
	 */
	public static void requestSafeArae(){
		if (ConntectService.getInstance() != null) {
			ContentResolver resolver = ConntectService.getInstance().getApplicationContext().getContentResolver();
			resolver.delete(ProviderCommonAttribute.URI_ELECTRONIC_FENCE,"watch_id = ?",new String[] { CommonUtil.getCurrentWatchAccount() });
			List<SafeArea.Item> list = ConntectService.getInstance().getDataManager().getSafeArea(CommonUtil.getCurrentWatchAccount());
			if(list != null && list.size() > 0){
				for(int i=0;i<list.size();i++){
					DataBaseManager.getInstance().saveElectronicFence(ConntectService.getInstance().getApplicationContext(),
							list.get(i), false, null, null);
				}
			}
		}
	}
	/**
	 * Copies the server settings for the current watch into its preferences file, then stores the
	 * watch version and requests its location. The frequency is used only when it has exactly two
	 * comma-separated parts: "2,30" stores 1. A non-numeric first part makes Integer.parseInt
	 * throw out of this method.
	 */
	public static void getAllWatchSettings(Context context){
		if(ConntectService.getInstance() != null){
			MUCSetting.Item item = ConntectService.getInstance().getDataManager().getWatchSetting(CommonUtil.getCurrentWatchAccount());
			if (item != null) {
				if (ConntectService.getInstance() != null) {
					if (item.getFrequency() != null) {
						String frequency = item.getFrequency();
						if (frequency.contains(",")) {
							String[] fre = frequency.split(",");
							if (fre.length == 2) {
								CommonUtil.setLocationFrequency(context,
										Integer.parseInt(fre[0]) - 1);
							}
						}
					}
					// Sleep and quiet time strings are stored as received, possibly null;
					// convertDataToItems and convertQuietTimeToItems decode them later.
					CommonUtil.setAutoSleepTime(context, item.getTime());
					CommonUtil.setQuietTime(context, item.getQuiettime());
					if(item.getAutoanswer() != null){
						// Boolean.parseBoolean yields true only for "true", ignoring case, so any
						// other text turns auto-answer off.
						CommonUtil.setAutoAnswerCall(context, Boolean.parseBoolean(item.getAutoanswer()));
					}
				}
			}
			
			if(ConntectService.getInstance() != null
					&& ConntectService.getInstance().getDataManager() != null){
				// The version is stored even when null, and setWatchVersion broadcasts the change;
				// the location request's return value is not used here.
				String watchversion = ConntectService.getInstance().getDataManager().getWatchVersion(CommonUtil.getCurrentWatchJid(),CommonUtil.getCurrentWatchAccount());
				CommonUtil.setWatchVersion(context,watchversion);
				if(ConntectService.getInstance() != null
						&& ConntectService.getInstance().getDataManager() != null){
					ConntectService.getInstance().getDataManager().getWatchLocation(CommonUtil.getCurrentWatchAccount());
				}
			}
		}
	}
	
	public static void getAllWatchTests(){
		if(ConntectService.getInstance() != null){
			// Fetches the control service by its two lookup keys and casts it; the result of
			// getAllWatchTests is not used here.
			ControlManager instance = (ControlManager) ConntectService
					.getInstance().getSerivce(
							"3", "controlservice");
			instance.getAllWatchTests(2, "3");
		}
	}
	
	public static void requestCurrentWatchMode(){
		if(ConntectService.getInstance() != null){
			ConntectService.getInstance().getDataManager().getWatchMode(CommonUtil.getCurrentWatchAccount());
		}
	}

	
	/**
	 * Writes the mode type, peer JID and start and end times to the current watch's file through
	 * the service context, and broadcasts ACTION_UPDATE_WATCH_MODE only when isSendBroadcast is
	 * set. It does nothing without a current watch or a running service.
	 */
	public static void saveModeData(boolean isSendBroadcast,String modeltype, String jid, long starttime,long endtime){
		if (CommonUtil.isCurrentWatchAccountEmpty() || ConntectService.getInstance() == null) {
			return;
		}else{
			 SharedPreferences pref = ConntectService.getInstance().getApplicationContext().getSharedPreferences(CommonUtil.getCurrentWatchAccount(), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			 SharedPreferences.Editor editor = pref.edit();
			 editor.putString("modetype", modeltype);
			 editor.putString("connectjid", jid);
			 editor.putLong("starttime", starttime);
			 editor.putLong("endtime", endtime);
			 editor.commit();
			 LogWriter.d("CommonUtil", "saveModeData:modeltype="+modeltype+",jid"+jid+",starttime"+starttime+",endtime"+endtime);
			 if(isSendBroadcast){
				 Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_UPDATE_WATCH_MODE");
				 ConntectService.getInstance().getApplicationContext().sendBroadcast(intent);
				 LogWriter.d("CommonUtil", "sendBroadcast:ACTION_UPDATE_WATCH_MODE");
			 }
		}
	}
	 /**
	  * Each of latitude, longitude, mode, time and battery must be non-null or nothing is saved.
	  * The same coordinates go into both the source and the current keys, the address is reset to
	  * "", and the time is stored as a millisecond string from convertInfoTimeToMS.
	  */
	 public static void saveLocationData(WatchLocation.Item item) {
		if (CommonUtil.isCurrentWatchAccountEmpty()
				|| ConntectService.getInstance() == null || item == null
				|| item.getLatitude() == null || item.getLongitude() == null
				|| item.getMode() == null || item.getTime() == null
				|| item.getBattery() == null) {
			return;
		} else {
			SharedPreferences pref = ConntectService
					.getInstance()
					.getApplicationContext()
					.getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
							Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("sourcelongitude",
					item.getLongitude());
			editor.putString("sourcelatitude",
					item.getLatitude());
			editor.putString("longitude",
					item.getLongitude());
			editor.putString("latitude",
					item.getLatitude());
			editor.putString("locationtimestamp",
					Long.toString(CommonUtil.convertInfoTimeToMS(item
							.getTime())));
			editor.putString("locationmode",
					item.getMode());
			editor.putString("batterypercent",
					item.getBattery());
			editor.putString("address",
					"");
						
			editor.commit();
			Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_WATCH_LOCATION");
			ConntectService.getInstance().getApplicationContext()
					.sendBroadcast(intent);
		}
	}

	 /**
	  * Delegates to the family-member service fetched from ConntectService; it does nothing while
	  * the service is not running.
	  */
	 public static void updatePhoneNumber(String jid, String phoneNumber, String watchImei, int way, String receiver){
		if(ConntectService.getInstance() != null){
            FamilyMemberManager manager = (FamilyMemberManager)ConntectService.
            		getInstance().getSerivce("7", "familyservice");
           manager.updatePhoneNumber(jid, phoneNumber, watchImei, way, receiver);
		}
	}
	
	/**
	 * Returns the admin flag of the first member whose JID matches the login account's JID,
	 * ignoring case; false when no watch, no service or no match.
	 */
	public static boolean isCurrentMemberAdmin(){
		boolean isAdmin = false;
		if (CommonUtil.isCurrentWatchAccountEmpty()||ConntectService.getInstance()==null ) {
			isAdmin = false;
		}else{
			List<FamilyMemberItem> list = WatchManager.getInstance().getCurrentWatch().getAllFamilyMember();
			if(list!=null){
				for(int i=0;i<list.size();i++){
					if(list.get(i).getMemberId().equalsIgnoreCase(ConntectService.getInstance().getDataManager().getJid(ClientAccountManager.getInstance().getLoginAccount()))){
						isAdmin = list.get(i).getIsMemberAdmin();
						return isAdmin;
					}
				}
            }
        }
		return isAdmin;
	}
	 
	/**
	 * Starts with the watch's nickname, then appends a message chosen by type (0 to 14) with
	 * content and contenttwo filled in. For example, type 4 with "60" gives nickname, high-speed
	 * text, "60", speed unit. An unknown type returns just the nickname.
	 */
	public static String getContentByType(Context context,String watchaccount, int type,String content,String contenttwo){
		StringBuilder result = new StringBuilder();
		result.append(getWacthNickName(context,watchaccount));;
		switch (type) {
		case 0:
			result.append(context.getResources().getString(R.string.attention_residual_batterypercent));
			result.append(content);
			break;
		case 1:
			result.append(context.getResources().getString(R.string.attention_batterycharging));
			break;
		case 2:
			result.append(context.getResources().getString(R.string.attention_safe_arrival));
			result.append(content);
			break;
		case 3:
			result.append(context.getResources().getString(R.string.attention_out_of_safety));
			result.append(content);
			break;
		case 4:
			result.append(context.getResources().getString(R.string.attention_high_speed));
			result.append(content);
			result.append(context.getResources().getString(R.string.attention_speed_unit));
			break;
		case 5:
			result.append(context.getResources().getString(R.string.attention_sos));
			break;
		case 6:
			result.append(context.getResources().getString(R.string.attention_out_follow_area));
			result.append(content);
			result.append(context.getResources().getString(R.string.attention_length_unit));
			break;
		case 7:
			result.append(context.getResources().getString(R.string.attention_model_premodel));
			result.append(content);
			result.append(context.getResources().getString(R.string.attention_model_nextmodel));
			result.append(contenttwo);
			break;
		case 8:
			result.append(context.getResources().getString(R.string.attention_unknonwn_area));
			result.append(content);
			result.append("\n ");
			result.append(context.getResources().getString(R.string.attention_stay_time));
			result.append(contenttwo);
			result.append(context.getResources().getString(R.string.attention_min_unit));
			break;
		case 9:
			result.append(context.getResources().getString(R.string.attention_unknonwn_street));
			result.append(content);
			result.append("\n ");
			result.append(context.getResources().getString(R.string.attention_stay_time));
			result.append(contenttwo);
			result.append(context.getResources().getString(R.string.attention_min_unit));
			break;
		case 10:
			result.append(context.getResources().getString(R.string.attention_unwear));
			break;
		case 11:
			// Type 11 treats null, empty or "0" as the watch having no number and uses the
			// no-number message.
			if(content != null && !content.isEmpty() &&!content.equalsIgnoreCase("0")){
				result.append(context.getResources().getString(R.string.attention_watch_phone_changed_has_number));
				result.append(content);
			}else{
				result.append(context.getResources().getString(R.string.attention_watch_phone_changed_no_number));
			}
			break;
		case 12:
			result.append(context.getString(R.string.attention_current_watch_online));
			break;
		case 13:
			result.append(context.getString(R.string.attention_current_watch_offline));
			break;
		case 14:
			result
					.append(
							context.getResources()
									.getString(
											R.string.attention_watch_update_sucess))
					.append("\n")
					.append(context.getResources().getString(
							R.string.attention_watch_update_version))
					.append(content);
			break;
		default:
			break;
		}
		return result.toString();
	}
	 
	/**
	 * Same messages as the other overload, but values come from intent extras keyed by type, and
	 * it adds -3 to -1 for upgrade failures. For type 11, a number that is null or "0" selects the
	 * no-number message; an empty string counts as a number and is appended after a newline.
	 */
	public static String getContentByType(Context context, int type,Intent intent){
		StringBuilder result = new StringBuilder();
		result.append(getWacthNickName(context,intent.getExtras().getString("watchaccount")));
		switch (type) {

		case -3:
			result.append(context.getResources().getString(R.string.attention_watch_update_battery_low));
			break;
		case -2:
			result.append(context.getResources().getString(R.string.attention_watch_update_fail));
			break;
		case -1:
			result.append(context.getResources().getString(R.string.attention_watch_download_fail));
			break;
		case 0:
			result.append(context.getResources().getString(R.string.attention_residual_batterypercent));
			result.append(intent.getExtras().getString("batterypercent"));
			break;
		case 1:
			result.append(context.getResources().getString(R.string.attention_batterycharging));
			break;
		case 2:
			result.append(context.getResources().getString(R.string.attention_safe_arrival));
			result.append(intent.getExtras().getString("saveareaname"));
			break;
		case 3:
			result.append(context.getResources().getString(R.string.attention_out_of_safety));
			result.append(intent.getExtras().getString("saveareaname"));
			break;
		case 4:
			result.append(context.getResources().getString(R.string.attention_high_speed));
			result.append(intent.getExtras().getString("highspeed"));
			result.append(context.getResources().getString(R.string.attention_speed_unit));
			break;
		case 5:
			result.append(context.getResources().getString(R.string.attention_sos));
			break;
		case 6:
			result.append(context.getResources().getString(R.string.attention_out_follow_area));
			result.append(intent.getExtras().getString("followdistance"));

			result.append(context.getResources().getString(R.string.attention_length_unit));
			break;
		case 7:
			result.append(context.getResources().getString(R.string.attention_model_premodel));
			result.append(intent.getExtras().getString("premodel"));
			result.append(context.getResources().getString(R.string.attention_model_nextmodel));
			result.append(intent.getExtras().getString("nextmodel"));
			break;
		case 8:
			result.append(context.getResources().getString(R.string.attention_unknonwn_area));
			result.append(intent.getExtras().getString("unknownarea"));
			result.append("\n ");
			result.append(context.getResources().getString(R.string.attention_stay_time));
			result.append(intent.getExtras().getString("staytime"));
			result.append(context.getResources().getString(R.string.attention_min_unit));
			break;
		case 9:
			result.append(context.getResources().getString(R.string.attention_unknonwn_street));
			result.append(intent.getExtras().getString("unknownstreet"));
			result.append("\n ");
			result.append(context.getResources().getString(R.string.attention_stay_time));
			result.append(intent.getExtras().getString("staytime"));
			result.append(context.getResources().getString(R.string.attention_min_unit));
			break;
		case 10:
			result.append(context.getResources().getString(R.string.attention_unwear));
			break;
		case 11:
			String number = intent.getExtras().getString("watchnumber");
			if(number != null && !number.equalsIgnoreCase("0")){
				result.append(context.getResources().getString(R.string.attention_watch_phone_changed_has_number));
				result.append("\n ");
				result.append(intent.getExtras().getString("watchnumber"));
			}else{
				result.append(context.getResources().getString(R.string.attention_watch_phone_changed_no_number));
			}
			break;
		case 12:
			result.append(context.getString(R.string.attention_current_watch_online));
			break;
		case 13:
			result.append(context.getString(R.string.attention_current_watch_offline));
			break;
		case 14:
			result
					.append(
							context.getResources()
									.getString(
											R.string.attention_watch_update_sucess))
					.append("\n")
					.append(context.getResources().getString(
							R.string.attention_watch_update_version))
					.append(intent.getExtras().getString("watchversion"));
			break;
		default:
			break;
		}
		return result.toString();
	}

	/**
	 * Logs in again with the stored account when there is no data connection and no attempt in
	 * progress. It does so only if the user chose to remember the password; once logged in, the
	 * watches and the current watch's data are synced again.
	 */
	public static void connectWhenRestartAP(Context context, Intent intent){
		if(ConntectService.getInstance() != null){
			DataManager manager = ConntectService.getInstance().getDataManager();
			LogWriter.d("DataManager", "manager.isDataConnected() = "+manager.isDataConnected());
			LogWriter.d("DataManager", "manager.getConnectionStatus() = "+manager.getConnectionStatus());
			// status 1: a connection attempt is already running
			if(!manager.isDataConnected() && manager.getConnectionStatus() != 1){
				SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
				boolean isRemember = pref.getBoolean(IS_REMEMBER_PASSWORD, false);
				String account = pref.getString(LOGIN_ACCOUNT, null);
				String password = pref.getString(LOGIN_PASSWORD, null);     	
				if(isRemember){
					// If decryption throws, the exception is printed and the stored string is
					// passed to login unchanged; account may also be null if none was saved.
					if(password!=null){
						try {
							EncryptAndDecryptUtil encryptAndDecryptUtil = new EncryptAndDecryptUtil();
							password = encryptAndDecryptUtil.decrypt(password);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					manager.login(account, password, new DataManager.ActionCallBack() {
						@Override
						public void actionSuccess(Object reg) {
							LogWriter.d("DataManager", "reconnect actionSuccess - HOST LOGIN = "+HOST);
							// A successful reconnect is handed to SyncActionCallback, which drives
							// the same sync as a normal login.
							new SyncActionCallback(context).actionSuccess(reg);
						}
						
						@Override
						public void actionFail(String message) {
							LogWriter.d("DataManager", "reconnect actionFail message = "+message);
						}
					});
				}
			}
			
			
		}
	}
	
	/**
	 * Maps the selector key to its SHOW_* boolean; for example, "gps_states" writes ShowGPSState.
	 * An unknown key commits with no change, and nothing is written without a current watch.
	 */
	public static void setWatchControlTestState(Context context, String key,boolean isOpen) {
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			SharedPreferences pref = context.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(), Context.MODE_PRIVATE
							| Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			if (key.equals(BT_STATES)) {
				editor.putBoolean(SHOW_BLUETOTH_STATE, isOpen);
			}
			if (key.equals(GPS_STATES)) {
				editor.putBoolean(SHOW_GPS_STATE, isOpen);
			}
			if (key.equals(GPRS_STATES)) {
				editor.putBoolean(SHOW_GPRS_STATE, isOpen);
			}
			if (key.equals(SCREEN_STATES)) {
				editor.putBoolean(SHOW_SCREEN_STATE, isOpen);
			}
			if (key.equals(GSENSOR_STATES)) {
				editor.putBoolean(SHOW_GSENSOR_STATE, isOpen);
			}
			editor.commit();
		}
	}
	
	/**
	 * Returns false for an unknown key, a missing value, or no current watch.
	 */
	public static boolean getWatchControlTestState(Context context, String key) {
		boolean isOpen = false;
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			 SharedPreferences pref = context.getSharedPreferences(CommonUtil.getCurrentWatchAccount(), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			if (key.equals(BT_STATES)) {
				isOpen = pref.getBoolean(SHOW_BLUETOTH_STATE, false);
			} else if (key.equals(GPS_STATES)) {
				isOpen = pref.getBoolean(SHOW_GPS_STATE, false);
			} else if (key.equals(GPRS_STATES)) {
				isOpen = pref.getBoolean(SHOW_GPRS_STATE, false);
			} else if (key.equals(SCREEN_STATES)) {
				isOpen = pref.getBoolean(SHOW_SCREEN_STATE, false);
			} else if (key.equals(GSENSOR_STATES)) {
				isOpen = pref.getBoolean(SHOW_GSENSOR_STATE, false);
			}
		}
		return isOpen;
	}
	
	/**
	 * Stores the encoded sleep schedule as given; the expected format is the one
	 * convertItemsToData produces.
	 */
	public static void setAutoSleepTime(Context context, String data) {
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			SharedPreferences pref = context
					.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(AUTO_SLEEP_DATA, data);
			editor.commit();
		}
	}
	/**
	 * Stores the encoded quiet-time schedule as given, in the four-field form produced by
	 * convertQuietTimeItemsToData.
	 */
	public static void setQuietTime(Context context, String data) {
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			SharedPreferences pref = context
					.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(QUIET_TIME_DATA, data);
			editor.commit();
		}
	}
	public static void setAutoAnswerCall(Context context, boolean isauto) {
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			SharedPreferences pref = context
					.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(AUTO_ANSWER_CALL, isauto);
			editor.commit();
		}
	}
	/**
	 * Returns false both when there is no current watch and when the value was never stored.
	 */
	public static boolean getAutoAnswerCall(Context context) {

		if (CommonUtil.isCurrentWatchAccountEmpty()) {

		} else {
			return context.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
					.getBoolean(AUTO_ANSWER_CALL, false);
		}
		return false;
	}

	/**
	 * Reads the update flag from the current watch held by ConntectService's WatchManager; false
	 * without a current watch or service.
	 */
	public static boolean getWatchIsUpdateVersion() {
		if (isCurrentWatchAccountEmpty() || ConntectService.getInstance() == null) {
			return false;
		} else {
				return ConntectService
						.getInstance()
						.getWatchManager()
						.getCurrentWatch()
						.getIsUpDate();
			}
	}
	/**
	 * Returns "" when there is no current watch or no stored schedule, which convertDataToItems
	 * turns into an empty list.
	 */
	public static String getAutoSleepTime(Context context) {
		if (CommonUtil.isCurrentWatchAccountEmpty()) {

		}else{
			
			return context.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
					.getString(AUTO_SLEEP_DATA, "");
		}
		return "";
	}
	public static String getQuietTime(Context context) {
		if (CommonUtil.isCurrentWatchAccountEmpty()) {

		}else{
        return context.getSharedPreferences(
				CommonUtil.getCurrentWatchAccount(),
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
				.getString(QUIET_TIME_DATA, "");
		}
		return "";
	}

	public static void setScreenAlwaysOn(Context context, boolean isOpen) {
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			SharedPreferences pref = context
					.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(SCREEN_ALWAYS_ON, isOpen);
			editor.commit();
		}
	}
	
	public static boolean getScreenAlwaysOn(Context context) {
		if (CommonUtil.isCurrentWatchAccountEmpty()) {

		} else{
			return context.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
					.getBoolean(SCREEN_ALWAYS_ON, false);
		}
		return false;
	}
	/**
	 * Hours of 24 or more mean the next day: the second-day label is prefixed and 24 subtracted.
	 * Minutes below 10 get the zero resource in front. For example, 25 and 5 give label, "1",
	 * colon, zero, "5". Hours are never padded.
	 */
	public static String converTimeToString(Context context, int hour, int minute) {
		String timeStr = "";
		if (minute < 10) {
			if(hour>=24){
				timeStr = context.getString(R.string.second_day)+Integer.toString(hour-24) +context.getString(R.string.colon)+context.getString(R.string.zero)
						+Integer.toString(minute);
			}else{
				timeStr = Integer.toString(hour) +context.getString(R.string.colon)+context.getString(R.string.zero)
						+Integer.toString(minute);
			}

		} else {
			if (hour >= 24) {
				timeStr = context.getString(R.string.second_day)+Integer.toString(hour-24) +context.getString(R.string.colon)+Integer.toString(minute);
			} else {
				timeStr = Integer.toString(hour) +context.getString(R.string.colon)+ Integer.toString(minute);
			}
		}
		return timeStr;
	}
	/**
	 * Splits a minute count into hour and minute and formats it like converTimeToString; 90 gives
	 * 1, colon, 30, and 1505 gives hour 25 and minute 5, shown with the next-day label as 1,
	 * colon, zero, 5.
	 */
	public static String convertMinutesToString(Context context, int minutes) {
		int hour = minutes / 60;
		int minute = minutes % 60;
		String timeStr = "";
		if (minute < 10) {
			if(hour >= 24){
				hour = hour-24;
				timeStr = context.getString(R.string.second_day)+ Integer.toString(hour)+context.getString(R.string.colon)
						+context.getString(R.string.zero)+ Integer.toString(minute);
			}else{
				timeStr = Integer.toString(hour) +context.getString(R.string.colon)+context.getString(R.string.zero)
						+Integer.toString(minute);
			}

		} else {
			if(hour >= 24){
				hour = hour-24;
				timeStr = context.getString(R.string.second_day)+Integer.toString(hour) +context.getString(R.string.colon)
						+Integer.toString(minute);
			}else{
				timeStr = Integer.toString(hour) +context.getString(R.string.colon)
						+ Integer.toString(minute);
			}
		}
		return timeStr;
	}

	/**
	 * Encodes each item as start*60,end*60,enabled and joins entries with "|"; a start of 480 and
	 * an end of 1020, enabled, give "28800,61200,1". A null or empty list gives "".
	 */
	public static String convertItemsToData(List<SleepTimeItem> items) {
		StringBuilder data = new StringBuilder("");
		if (items == null || items.size() == 0) {
			return data.toString();
		}
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (data.length() != 0) {
				data.append("|");
			}
			data.append(items.get(i).startTime * 60).append(",")
					.append(items.get(i).endTime * 60).append(",")
					.append(items.get(i).isEnabled ? 1 : 0);
		}
		return data.toString();
	}
	
	/**
	 * Same encoding as convertItemsToData with repeat appended as a fourth field, for example
	 * "28800,61200,1,5".
	 */
	public static String convertQuietTimeItemsToData(List<QuietTimeItem> items) {
		StringBuilder data = new StringBuilder("");
		if (items == null || items.size() == 0) {
			return data.toString();
		}
		int size = items.size();
		for (int i = 0; i < size; i++) {
			if (data.length() != 0) {
				data.append("|");
			}
			data.append(items.get(i).startTime * 60).append(",")
					.append(items.get(i).endTime * 60).append(",")
					.append(items.get(i).isEnabled ? 1 : 0).append(",")
					.append(items.get(i).repeat);
		}
		return data.toString();
	}
	/**
	 * Reverses convertItemsToData. Integer division by 60 truncates values that are not multiples
	 * of 60. There is no try block here, so a segment with fewer than three fields or non-numeric
	 * text throws out of the method. Null or empty input gives an empty list.
	 */
	public static List<SleepTimeItem> convertDataToItems(String data) {
		List<SleepTimeItem> items = new ArrayList<SleepTimeItem>();
		// data format: startTime,endTime,isEnabled|startTime,endTime,isEnable
		SleepTimeItem item = null;
		if (data == null || data.isEmpty()) {
			return items;
		}
		String[] splits = data.split("\\|");
		int timesize = splits.length;
		for (int i = 0; i < timesize; i++) {
			if (splits[i] == null || splits.length == 0) {
				continue;
			} else {
                  String datastr = splits[i];
                  String[] datasplit = datastr.split(",");
                  item = new SleepTimeItem();
                  item.startTime = Integer.parseInt(datasplit[0]) / 60;
                  item.endTime = Integer.parseInt(datasplit[1]) / 60;
                  item.isEnabled = (Integer.parseInt(datasplit[2]) == 1) ? true
                               : false;
                  items.add(item);
			}
		}
			return items;
	}
	
	/**
	 * Reverses convertQuietTimeItemsToData. The try block wraps the whole loop, so the first
	 * malformed segment stops parsing and only the items decoded before it are returned.
	 */
	public static List<QuietTimeItem> convertQuietTimeToItems(String data) {
		List<QuietTimeItem> items = new ArrayList<QuietTimeItem>();
		// data format: startTime,endTime,isEnabled,repeat|startTime,endTime,isEnabled,repeat
		QuietTimeItem item = null;
		if (data == null || data.isEmpty()) {
			return items;
		}
		String[] splits = data.split("\\|");
		try {
			int timesize = splits.length;
			for (int i = 0; i < timesize; i++) {
				if (splits[i] == null || splits.length == 0) {
					continue;
				} else {
					String datastr = splits[i];
					String[] datasplit = datastr.split(",");
					item = new QuietTimeItem();
					item.startTime = Integer.parseInt(datasplit[0]) / 60;
					item.endTime = Integer.parseInt(datasplit[1]) / 60;
					item.isEnabled = (Integer.parseInt(datasplit[2]) == 1) ? true
							: false;
					item.repeat = Integer.parseInt(datasplit[3]);
					items.add(item);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}
    /**
     * Calls the hidden SystemProperties.get through reflection with MTK_PLATFORM_KEY and returns
     * true when the value starts with "MT" or "mt". Because get is static, the receiver passed to
     * invoke is ignored.
     */
    public static boolean isMediatekPlatform() {
          String platform = null;
          Class<?> clazzSystemProperties = null;
          Method m = null;
          try {
                clazzSystemProperties = Class.forName("android.os.SystemProperties");
                try {
					m = clazzSystemProperties.getMethod("get",
					            new Class[] { String.class });
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
                try {
					platform = ((String) m.invoke(clazzSystemProperties, new Object[] { MTK_PLATFORM_KEY }));
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
          } catch (ClassNotFoundException e) {
                e.printStackTrace();
          }
          return platform.startsWith("MT")||platform.startsWith("mt");
    }
    /**
     * These setters store only true; the matching getters default to false until the setter has
     * run once.
     */
    public static void setMTKUseBTAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isMTKUseBTAddress", true);
		editor.commit();
	}
	public static boolean getMTKUseBTAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		return pref.getBoolean("isMTKUseBTAddress", false);
	}
	public static boolean getMTKAlwaysUseBLEAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		return pref.getBoolean("isMTKAlwaysUseBLEAddress", false);
	}
	public static void setMTKAlwaysUseBLEAddress(Context context) {
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isMTKAlwaysUseBLEAddress", true);
		editor.commit();
	}
	
	/**
	 * Finds the watch whose IMEI matches watchaccount, ignoring case, and returns its name. A null
	 * account, no match, an empty list or a stopped service yields the localized default nickname.
	 */
	public static String getWacthNickName(Context context, String watchaccount){
		if (ConntectService.getInstance() == null) {
			return context
					.getString(R.string.watchinfo_settings_nickname_pre);
		} else {
			List<WatchInfoItem> lists = ConntectService.getInstance()
					.getWatchManager().getAllWatches();
			if (lists == null || lists.size() == 0) {

			} else {
				for (int i = 0; i < lists.size(); i++) {
					if (lists.get(i).getWatchImei()
							.equalsIgnoreCase(watchaccount)) {
						return lists.get(i).getWatchName();
					}
				}
			}
           return context.getString(R.string.watchinfo_settings_nickname_pre);
		}
	}
	
	public static void setNetworkAttention(Context context){
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isShowNetworkAttention", true);
		editor.commit();
	}
	public static boolean getNetworkAttention(Context context){
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		return pref.getBoolean("isShowNetworkAttention", false);
	}
	
	/**
	 * The key here, isShowRebindPhoneNumberBefore, differs from hasShowRebindPhoneNumberBefore
	 * used by setShowRebindPhoneNumberBefore, so the two pairs of methods track separate flags.
	 */
	public static void setShowRebindPhoneNumber(Context context,boolean value){
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isShowRebindPhoneNumberBefore", value);
		editor.commit();
	}
	public static boolean getShowRebindPhoneNumber(Context context){
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		return pref.getBoolean("isShowRebindPhoneNumberBefore", false);
	}
	
	public static void setShowRebindPhoneNumberBefore(Context context,boolean isshow){
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("hasShowRebindPhoneNumberBefore", isshow);
		editor.commit();
	}
	public static boolean getShowRebindPhoneNumberBefore(Context context){
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		return pref.getBoolean("hasShowRebindPhoneNumberBefore", false);
	}
	
	/**
	 * The rebind number is kept in the app-wide file, not per watch; the getter returns null when
	 * none was stored.
	 */
	public static void setRebindPhoneNumber(Context context, String phone){
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("RebindPhoneNumber", phone);
		editor.commit();
	}
	public static String getRebindPhoneNumber(Context context){
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE,Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		return pref.getString("RebindPhoneNumber", null);
	}
	
	/**
	 * get safe area  exist
	 * @param context
	 * @return
	 */
	public static boolean isGeoFenceExist(Context context){
		// Counts the fence rows for the current watch and closes the cursor before returning; a
		// null cursor counts as no fence.
		ContentResolver resolver = context.getContentResolver();
		
		String selection = "watch_id = ?";
		
		String currentWatch = getCurrentWatchAccount();
		String[] selectionArgs = new String[] { currentWatch };
		
		Cursor cursor = resolver.query(ProviderCommonAttribute.URI_ELECTRONIC_FENCE, GeoFenceUtil.projection, selection, selectionArgs, null);
		boolean result = false;
		if (cursor == null) {
			result = false;
		}else {
			int count = cursor.getCount();
			cursor.close();
			result = count == 0 ? false : true;
		}
		return result;
	}
	
	// watch time format: year:month:day:hour:minute:second
	public static long convertWatchTimeToMS(String watchtime) {
		long time = System.currentTimeMillis();
		String[] splitStr = watchtime.split(":");
		if (splitStr == null || splitStr.length != 6) {
			return time;
		}
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.set(Integer.parseInt(splitStr[0]),
					Integer.parseInt(splitStr[1]) - 1,
					Integer.parseInt(splitStr[2]),
					Integer.parseInt(splitStr[3]),
					Integer.parseInt(splitStr[4]),
					Integer.parseInt(splitStr[5]));
			time = calendar.getTimeInMillis();
		} catch (Exception e) {

		}
		return time;
	}

	// info time format: yyyy-MM-dd HH:mm:ss
	public static long convertInfoTimeToMS(String infotime) {
		long timemillis = System.currentTimeMillis();
		String[] splitStr = infotime.split(" ");
		if (splitStr == null || splitStr.length != 2) {
			return timemillis;
		}
		Calendar calendar = Calendar.getInstance();
		String[] date = splitStr[0].split("-");
		String[] time = splitStr[1].split(":");
		if (date == null || date.length != 3 || time == null || time.length != 3) {
			return timemillis;
		}
		try {
			calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2])
					, Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]));
			timemillis = calendar.getTimeInMillis();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return timemillis;
	}
	
	/**
	 * Returns the "me" label when the setter is the login account, otherwise the name of the last
	 * member whose JID matches. That test runs inside the member loop, so with no members even the
	 * login account gets the relation label. A null or empty result also falls back to that label.
	 */
	public static String getSetterNickName(Context context, String setteraccount) {
		String name = context
				.getResources()
				.getString(R.string.familymember_list_relation);
		if (ConntectService.getInstance() != null) {
			if (!isCurrentWatchAccountEmpty()) {
				List<FamilyMemberItem> familyMembers = ConntectService
						.getInstance().getWatchManager().getCurrentWatch()
						.getAllFamilyMember();
				for (int i = 0; i < familyMembers.size(); i++) {
					if (ClientAccountManager.getInstance().getLoginAccount()
							.equalsIgnoreCase(setteraccount)) {
						name = context.getResources().getString(
								R.string.familymember_me);
					} else if (familyMembers
							.get(i)
							.getMemberId()
							.equalsIgnoreCase(
									ConntectService.getInstance()
											.getDataManager()
											.getJid(setteraccount))) {
						name = familyMembers.get(i).getMemberName();

					}
				}
			}
			if (name == null || name.isEmpty()) {
				name = context
						.getResources()
						.getString(R.string.familymember_list_relation);
			}
		}
		return name;
	}
	
	/**
	 * Asks DataManager for the watch's online state and turns the callback into an
	 * ACTION_WATCH_ONLINE broadcast whose watchstate extra is true on success and false on
	 * failure.
	 */
	public static void getWatchOnLineState(final Context context,String watchjid){
		if (ConntectService.getInstance() != null) {
			ConntectService.getInstance().getDataManager().getWatchOnlineState(watchjid, new DataManager.ActionCallBack() {
				
				@Override
				public void actionSuccess(Object reg) {
					Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_WATCH_ONLINE");
					intent.putExtra("watchstate", true);
					context.sendBroadcast(intent);
				}
				
				@Override
				public void actionFail(String message) {
					LogWriter.d("CommonUtil", "getWatchOnLineState actionFail: " + message);
					Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_WATCH_ONLINE");
					intent.putExtra("watchstate", false);
					context.sendBroadcast(intent);
				}
			});
		}
	}
	
	/**
	 * Only broadcasts the given state; it does not change the stored state the way
	 * setCurrentWatchOnline does.
	 */
	public static void setWatchOnlineState(boolean isonline) {
		if (ConntectService.getInstance() != null) {
			Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_WATCH_ONLINE");
			intent.putExtra("watchstate", isonline);
			ConntectService.getInstance().getApplicationContext()
					.sendBroadcast(intent);
		}
	}
	public static void sendAccountStatusChange(Context context, int status) {
		// status 2: account failure, the watch is no longer reachable
		if (status == 2) {
			if (WatchManager.getInstance().getCurrentWatch() != null) {
				WatchManager.getInstance().getCurrentWatch()
						.setWatchOnlineState(0);
			}
		}
		// The state-change broadcast is sent for every status, not just status 2.
		Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_ACCOUNT_STATE_CHANGED");
		intent.putExtra(ACCOUNT_STATE, status);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Compares the resource after the first '/' in the sender with the part before '@' in the
	 * recipient, ignoring case; "r@c/abc" to "abc@h" counts as sent by self. A sender ending in
	 * '/' or without one never matches.
	 */
	public static boolean isMessageSendBySelf(Message msg) {
		boolean result = false;
		String from = null;
		String to = null;
		if (msg != null) {
			if(msg.getFrom() != null 
					&& msg.getFrom().contains("/")
					&& (msg.getFrom().indexOf("/")<msg.getFrom().length()-1)){
				from = msg.getFrom().substring( msg.getFrom().indexOf("/")+1);
            }
			if (msg.getTo() != null && msg.getTo().contains("@")) {
				to = msg.getTo().substring(0, msg.getTo().indexOf("@"));
			}
			if (from != null && to != null && from.equalsIgnoreCase(to)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Requires exactly four values, in the order model, OS version, app version, operator; any
	 * other size writes nothing.
	 */
	public static void setUserInfoToFile(Context context, List<String> list) {
		if (list != null && list.size() == 4) {
			SharedPreferences preferences = context.getSharedPreferences(
					USER_INFO, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(USER_INFO_MODLE, list.get(0));
			editor.putString(USER_INFO_OS_VERSION, list.get(1));
			editor.putString(USER_INFO_APP_VERSION, list.get(2));
			editor.putString(USER_INFO_OPERATOR, list.get(3));
			editor.commit();
		}
	}
	
	/**
	 * True when any of the four stored values differs from the list. Missing values read as "", so
	 * the first call with non-empty values reports a change. A list that is not exactly four long
	 * returns false.
	 */
	public static boolean compareUserInfo(Context context, List<String> list) {
		boolean result = false;
		if (list != null && list.size() == 4) {
			SharedPreferences preferences = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
			if(!preferences.getString(USER_INFO_MODLE, "").equals(list.get(0))
					||!preferences.getString(USER_INFO_OS_VERSION, "").equals(list.get(1))
					||!preferences.getString(USER_INFO_APP_VERSION, "").equals(list.get(2))
					||!preferences.getString(USER_INFO_OPERATOR, "").equals(list.get(3))){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns "0" when there is no current watch or no stored value.
	 */
	public static String getCurrentBabySex(Context context){
		if (CommonUtil.isCurrentWatchAccountEmpty()) {
			return "0";
		}else{
			return context.getSharedPreferences(CommonUtil.getCurrentWatchAccount(),Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getString(
					VCARD_FIELD_SEX, "0");
		}
	}
	
	/**
	 * Rebuilds the watch list from the database only when the list is empty. A JID that is null or
	 * "netError" is looked up again, and is left unset if the lookup fails. Selection then keeps
	 * an existing current watch by IMEI, otherwise restores the saved IMEI, otherwise picks and
	 * saves the first watch.
	 */
	public static void loadLocalWatchList(Context context,String phonenumber){
		WatchManager manager = WatchManager.getInstance();
		if(manager.getAllWatches() == null || manager.getAllWatches().size() == 0){
		}else{
			return;
		}
		List<WatchInfoItem> watchlist = DataBaseManager.getInstance().getAllOberveWatches(context, phonenumber);
		if(watchlist == null || watchlist.size() == 0){
			return;
		}else{
	    	for(int i=0;i<watchlist.size();i++){
	    		WatchInfoItem watchItem = new WatchInfoItem();
	    		watchItem.setWatchImei(watchlist.get(i).getWatchImei());
	    		String nickname = watchlist.get(i).getWatchName();
	    		if(nickname != null && !nickname.isEmpty()){
	    			watchItem.setWatchName(nickname);
	    		}else{
	    			watchItem.setWatchName(context.getString(R.string.watchinfo_settings_nickname_pre));
	    		}
	    		String watchjid = watchlist.get(i).getWatchJid();
	    		if(watchjid != null && !(watchjid.equalsIgnoreCase("netError"))){
	    			watchItem.setWatchJid(watchjid);
	    		}else{
	    			//here we should reset the watch jid.
	    			String watchjid1 = DataManager.getInstance(context).getJidFromPhone(watchlist.get(i).getWatchImei());
	    			if(watchjid1 !=null && !watchjid1.equalsIgnoreCase("netError")){
	    				watchItem.setWatchJid(watchjid1);
	    			}
	    		}
	    		manager.addWatchAccount(watchItem);
	    		// Re-points an existing current watch to the freshly built item with the same
	    		// IMEI, so later updates reach the object held in the list.
	    		if(manager.getCurrentWatch()!=null && manager.getCurrentWatch().getWatchImei().equalsIgnoreCase(watchItem.getWatchImei())){
	    			manager.setCurrentWatch(watchItem);
	    		}
	    	}
	    	
	    	if(manager.getCurrentWatch()==null){
	    		String currentImei = getObserveWatchIMEI(context);
	    		for(int i=0;i<manager.getAllWatches().size();i++){
	    			if(manager.getAllWatches().get(i).getWatchImei().equalsIgnoreCase(currentImei)){
	    				manager.setCurrentWatch(manager.getAllWatches().get(i));
	    				break;
	    			}
	    		}
	    	}
	    	
	    	//no choose happen,we should set current as the first one.
	    	if(manager.getCurrentWatch() == null){
	    		if(manager.getAllWatches().size()==0){
	    		}else{
	    			manager.setCurrentWatch(manager.getAllWatches().get(0));
					setObserveWatchIMEI(context, manager.getAllWatches().get(0).getWatchImei());
	    		}
	    	}
		}
    }

	/**
	 * Calls BluetoothDevice.getType through reflection; if the lookup or call fails, the exception
	 * is logged and 1 is returned.
	 */
	public static int getDeviceTypeFromDevice(BluetoothDevice device){
    	int type = 1;
    	   Class clazzBluetoothDevice = BluetoothDevice.class;
    	        try {
    	            Method method = clazzBluetoothDevice.getMethod(
    	                    "getType");
    	            type = (Integer) method.invoke(device);
    	        } catch (NoSuchMethodException e) {
    	        	WCLog.d("invoke-->NoSuchMethodException");
    	            e.printStackTrace();
    	        } catch (IllegalArgumentException e) {
    	        	WCLog.d("invoke-->IllegalArgumentException");
    	            e.printStackTrace();
    	        } catch (IllegalAccessException e) {
    	        	WCLog.d("invoke-->IllegalAccessException");
    	            e.printStackTrace();
    	        } catch (InvocationTargetException e) {
    	        	WCLog.d("invoke-->InvocationTargetException");
    	            e.printStackTrace();
    	        }
    	        return type;
    }
	
	/**
	 * Turns off following on every watch in memory by setting modetype 0 and clearing followid;
	 * nothing is persisted or sent.
	 */
	public static void setWatchToUnFollowMode(){
		if(ConntectService.getInstance() == null ||ConntectService.getInstance().getWatchManager()==null
				|| ConntectService.getInstance().getWatchManager().getAllWatches()==null){
			return;
		}
		int size = ConntectService.getInstance().getWatchManager().getAllWatches().size();
        
		for(int i=0;i<size;i++){
			if(ConntectService.getInstance().getWatchManager().getAllWatches().get(i).getWatchMode().modetype==1){
				ConntectService.getInstance().getWatchManager().getAllWatches().get(i).getWatchMode().modetype=0;
				ConntectService.getInstance().getWatchManager().getAllWatches().get(i).getWatchMode().followid=null;
		}
		}
		return;
	}
	
	/**
	 * Returns "" when there is no current watch or no stored address.
	 */
	public static String getCurrentWatchBTAddress(Context context) {
		String address = "";
		if (CommonUtil.isCurrentWatchAccountEmpty()) {

		} else {
			return context.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(),
					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
					.getString(WATCH_BT_ADDRESS, "");
		}
		return address;
	}

	public static void setCurrentWatchBTAddress(Context context, String address) {
		if (CommonUtil.isCurrentWatchAccountEmpty()) {
			return;
		} else {
			SharedPreferences pref = context.getSharedPreferences(
					CommonUtil.getCurrentWatchAccount(), Context.MODE_PRIVATE
							| Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(WATCH_BT_ADDRESS, address);
			editor.commit();
		}
	}
	
	
	 /**
	  * htmlEncode never returns null, so the empty-check only maps "" to "".
	  */
	 public static String escapedString(String sendToserver){
		 String escapedName = CommonUtil.htmlEncode(sendToserver);;
      	   if(escapedName==null || escapedName.isEmpty()){
      		   escapedName = "";
      	   }
         return escapedName;
	 }

	/**
	 * Replaces the five XML special characters with entities one character at a time; "a<b & 'c'"
	 * becomes "a&lt;b &amp; &apos;c&apos;". Existing entities are encoded again, so "&amp;"
	 * becomes "&amp;amp;".
	 */
	public static String htmlEncode(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
      
  	/**
  	 * Stores the account under accountQueryLogin in the app-wide file; getIsRequireAccountLogin
  	 * returns "" when none was set.
  	 */
  	public static void SetRequireAccountLogin(Context context, String account) {
		SharedPreferences pref = context.getSharedPreferences(WATCHCONTROL_PREFERENCE, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(QUERY_ACCOUNT_LOGIN, account);
		editor.commit();
	}
  	
   	public static String getIsRequireAccountLogin(Context context) {
		return context.getSharedPreferences(WATCHCONTROL_PREFERENCE, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
				.getString(QUERY_ACCOUNT_LOGIN, "");
	}

	/**
	 * Matches the IMEI with case-sensitive equals, unlike the case-insensitive lookups elsewhere
	 * in this class, and returns null when no watch matches.
	 */
	public static String getWatchJidFromImei(String imei) {
		List<com.zenrivo.watchcontrol.item.WatchInfoItem> lists = WatchManager.getInstance().getAllWatches();

		for (int i = 0; i < lists.size(); i++) {

			if (lists.get(i).getWatchImei()
					.equals(imei)) {
				return lists.get(i).getWatchJid();
			}
		}
		return null;
	}
}
