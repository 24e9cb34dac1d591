/*
 * Holds the shared constants for talking to the watch: broadcast action strings, service names and
 * the sender ids paired with them, message keys, and integer command codes. Command codes are
 * grouped by their top hex digit, and the names show 0x1xxx for mode, 0x2xxx for fences, 0x3xxx
 * for watch settings, 0x4xxx for location and monitoring, 0x5xxx for activation and IMEI, 0x7xxx
 * for family members, 0x9xxx for updates and 0xAxxx for activation codes and rooms.
 * INIT_MANAGER_ARRAY links each sender id to one service name. The class has no methods, and every
 * field is a static final constant.
 */
package com.zenrivo.watchcontrol.utils;

/**
 * 
 * 各类操作指令
 * 
 *
 */
public class ConntectUtil {

    /**
     * Every action string carries the same package prefix, and all fifteen values in this group
     * differ from one another, so each can be told apart by value alone.
     */
    public static final String ACTION_BLE_SERVICE_CONNECTED = "com.zenrivo.watchcontrol.ACTION_BLE_SERVICE_CONNECTED";

	public static final String ACTION_LOGIN_OK="com.zenrivo.watchcontrol.ACTION_LOGIN_OK";
	
	/**
	 * The value ends in ACTION_WATCH_VERSION, not in the constant's own name, and it differs from
	 * ACTION_WATCH_VERSION_CHANGED; anything that matches on the string sees this value.
	 */
	public static final String ACTION_SHOW_WATCH_VERSION="com.zenrivo.watchcontrol.ACTION_WATCH_VERSION";
	
	public static final String ACTION_ATTENTION="com.zenrivo.watchcontrol.ACTION_ATTENTION";
	
	public static final String ACTION_LOGIN_ERROR="com.zenrivo.watchcontrol.ACTION_LOGIN_ERROR";
	
	/**
	 * The value drops the SEND part of the constant's name and ends in ACTION_FOLLOW_POSITION.
	 */
	public static final String ACTION_SEND_FOLLOW_POSITION="com.zenrivo.watchcontrol.ACTION_FOLLOW_POSITION";
	
	public static final String ACTION_FAMILYMEMBER="com.zenrivo.watchcontrol.ACTION_FAMILYMEMBER";
	
	public static final String ACTION_WATCH_CHANGED="com.zenrivo.watchcontrol.ACTION_WATCH_CHANGED";
	
	public static final String ACTION_ACCOUNT_STATE_CHANGED="com.zenrivo.watchcontrol.ACTION_ACCOUNT_STATE_CHANGED";
	
	public static final String ACTION_WATCH_LOCATION="com.zenrivo.watchcontrol.ACTION_WATCH_LOCATION";
	
	public static final String ACTION_WATCH_ONLINE = "com.zenrivo.watchcontrol.ACTION_WATCH_ONLINE";
	
	public static final String ACTION_UPDATE_SLEEP_TIME = "com.zenrivo.watchcontrol.ACTION_UPDATE_SLEEP_TIME";
	
	public static final String ACTION_UPDATE_WATCH_MODE = "com.zenrivo.watchcontrol.ACTION_UPDATE_WATCH_MODE";
	
	public static final String ACTION_WATCH_VERSION_CHANGED = "com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_CHANGED";
	
	public static final String ACTION_WATCH_VERSION_ATTENTION = "com.zenrivo.watchcontrol.ACTION_WATCH_VERSION_ATTENTION";
	
	public static final String ELEMENT_NAME = "zzdc";
	
	/**
	 * Each of these eight service names appears in exactly one row of INIT_MANAGER_ARRAY;
	 * INFO_SERVICE is paired with ATTENTION_DEFAULT_SENDER ("6"), not with a sender named after
	 * it.
	 */
	public static final String ACTIVATE_SERVICE="activateservice";
	
	public static final String CONTROL_SERVICE = "controlservice";
	
	public static final String ELECTRONIC_SERVICE = "electronicservice";
	
	public static final String MODEL_SERVICE="modelservice";
	
	public static final String REQUEST_LOCATION_SERVICE="requestlocationservice";
	
	public static final String FAMILY_SERVICE="familyservice";
	
	public static final String INFO_SERVICE = "infoservice";
	
	public static final String WATCH_UPDATE_SERVICE="watchupdateservice";
	
	public static final int SUCCESS_RESPONSE_KEY = 1;
	
	public static final int FAIL_RESPONSE_KEY = 0;
	
	/**
	 * The plain latitude and longitude keys and the source ones are separate strings, so both
	 * pairs can be stored side by side without one overwriting the other.
	 */
	public static final String LOCATE_LATITUDE_KEY="latitude";
		
	public static final String LOCATE_LONGITUDE_KEY="longitude";
	
	public static final String LOCATE_SOURCE_LATITUDE_KEY="sourcelatitude";
	
	public static final String LOCATE_SOURCE_LONGITUDE_KEY="sourcelongitude";
	
	public static final String LOCATE_ADDRESS_KEY="address";
	
	public static final String LOCATE_POSITION_MODE_KEY="locationmode";
	
	public static final String LOCATE_TIMESTAMP_KEY="locationtimestamp";
	
	public static final String LOCATE_BATTERY_PERCENT="batterypercent";
	
	public static final String LOCATE_GPS_FIX_TIME="gpsfixtime";
	
	public static final String LOCATE_CELL_INFO_KEY="cellinfo";
	
	public static final String LOCATE_CELL_SIZE_KEY="cellcount";
	
	public static final String LOCATE_GPS_IN_VIEW="gpsinview";
	
	public static final String NAMESPACE = "message-attribute";
	
	/**
	 * These four keys are the generic fields that hold a message's command code, response status,
	 * sender id and receiver.
	 */
	public static final String COMMON_COMMAND_KEY="command";
	
	public static final String COMMON_RESPONSE_KEY="response";
	
	public static final String COMMON_SENDER_KEY="sender";
	
	public static final String COMMON_RECEIVER_KEY="receiver";
	
	public static final String WATCH_STATE_KEY = "watchstate";
	
	public static final String WATCH_ACTIVATE_CODE = "activatecode";
	
	public static final String LAST_SLEEP_TIME = "sleep_time";
	
	/**4096**/
	public static final int COMMAND_CHANGE_MODEL=0x1000;
	/**4097**/
	public static final int COMMAND_CHANGE_MODEL_RESPONSE=0x1001;
	/**4098**/
	public static final int COMMAND_REQUEST_MODEL=0x1002;
	/**4099**/
	public static final int COMMAND_REQUEST_MODEL_RESOPNSE=0x1003;
	/**4100**/
	public static final int COMMAND_REQUEST_BT_ADDRESS=0x1004;
	/**4101**/
	public static final int COMMAND_REQUEST_BT_ADDRESS_RESPONSE=0x1005;
	
	/**IMEI号请求**/
	public static final int COMMAND_REQUEST_IMEI_NUMBER = 0x5001;
	
	/**
	 * The IMEI request/response pair follows the request + 1 pattern: 0x5001 gets 0x5002. 0x5000,
	 * 0x5003, 0x5004 and 0x5005 fill the rest of the 0x500x range.
	 */
	public static final int COMMAND_IMEI_NUMBER_RESPONSE = 0x5002;
	
	public static final int COMMAND_ACTIVATE_NUMBER = 0x5000;
	
	/**
	 * 添加电子围栏
	 * 8192
	 */
	public static final int COMMAND_ADD_ELECTRONICFENCE = 0x2000;
	
	/**
	 * 8195
	 */
	public static final int COMMAND_ADD_ELECTRONICFENCE_RESPONSE = 0x2003;
	
	/**
	 * 校园网端发送电子围栏的指令
	 * 8194
	 */
	public static final int COMMAND_MODIFY_ELECTRONICFENCE =  0x2002;

	/**
	 * 校园网端发送电子围栏的指令
	 * 8197
	 */
	public static final int COMMAND_DEL_ELECTRONICFENCE_RESPONSE =  0x2005;
	
	/**
	 * 校园网端发送电子围栏的指令
	 * 8196
	 */	
	public static final int COMMAND_MOD_ELECTRONICFENCE_RESPONSE =  0x2004;

	/**
	 * Fence responses do not sit at request + 1. Add 0x2000 answers with 0x2003, delete 0x2001
	 * with 0x2005 and modify 0x2002 with 0x2004. Only the watch-side request 0x2006 follows the +1
	 * pattern, with 0x2007.
	 */
	public static final int COMMAND_DEL_ELECTRONICFENCE = 0x2001;
	
	/**
	 * Family commands take 0x7000 through 0x7007 with no gaps, and no response codes are defined
	 * for them here.
	 */
	public static final int COMMAND_ADD_FAMILYMEMBER = 0x7000;
	
	public static final int COMMAND_DEL_FAMILYMEMBER = 0x7001;
	
	public static final int COMMAND_MODIFY_ADMIN = 0x7002;
	
	/**幼儿信息发生改变**/
	public static final int COMMAND_FAMILYMENEBR_CHANGE = 0x7003;
	
	public static final int COMMAND_FAMILYMENEBR_NUMBER_CHANGE = 0x7004;
	
	public static final int COMMAND_BABYINFO_CHANGE = 0x7005;	
	
	/**幼儿信息修改**/
	public static final int COMMAND_BABYINFO_UPDATE = 0x7007;	
	
	/**家长被幼儿取消关注 **/
	public static final int COMMAND_FAMILYMEMBER_CANCEL = 0x7006;
	
	/**
	 * The key text is matched exactly as written, so it must stay byte for byte the same on both
	 * sides.
	 */
	public static final String FAMILYMEMBER_WATCHACCOUT_KEY = "watchaccout";
	
	public static final String FAMILY_TPYE_KEY = "family_tpye";
	
	/**
	 * The family type codes run from 0 to 8 without gaps or repeats, so a new type needs 9 or
	 * higher to stay distinct.
	 */
	public static final int FAMILY_TPYE_DEL_PUP = 0;
	
	public static final int FAMILY_TPYE_ADD = 1;
	
	public static final int FAMILY_TPYE_DEL = 2;
	
	public static final int FAMILY_TPYE_MOD = 3;
	
	public static final int FAMILY_TPYE_CANCLE = 4;
	
	public static final int FAMILY_TPYE_CONTACT = 5;
	
	public static final int FAMILY_TPYE_MOD_PUP = 6;
	
	public static final int FAMILY_TPYE_CHANGE = 7;
	//修改幼儿手机号码
	public static final int FAMILY_TPYE_UPDATE_PHONE_NUMBER = 8;
	
	
	
	
	public static final String FAMILY_ISTRUE_KEY = "family_istrue";
	
	public static final String FAMILY_ISCONCACT_KEY = "family_iscontact";
	
	/**被关注的家长名**/
	public static final String FAMILY_MEMBERNAME_KEY = "family_membername";
	
	/**手表中被加入到通讯录里的家长手机号**/
	public static final String FAMILY_CONTACT_PHONE_KEY = "family_number";
	
	/**手表中被加入到通讯录里的家长名字**/
	public static final String FAMILY_CONTACT_NAME_KEY = "family_name";
	
	
	public static final String FAMILY_MOD_POSITION_KEY = "family_position";
	
	public static final String IS_FIRST_LOGIN_KEY="firstlogin";
	
	/**
	 * These are single-character separators, an ampersand and an equals sign.
	 */
	public static final String AND_SIGN_KEY="&";
	
	public static final String EQUALITY_SIGN_KEY="=";

	/**8198**/
	public static final int COMMAND_REQUEST_ELECTRONICFENCE_FROM_WATCH = 0x2006;
	/**8199**/
	public static final int COMMAND_REQUEST_ELECTRONICFENCE_FROM_WATCH_RESPONSE = 0x2007;
	
	public static final String FAMILY_MSG_KEY = "family_msg";

	/**
	 * 定位指令
	 * 16384
	 * */
	public static final int COMMAND_REQUEST_LOCATION = 0x4000;
	
	/**
	 * 定位消息返回
	 * 16385
	 */
	public static final int COMMAND_RETURN_LOCATION = 0x4001;
	
	/**
	 * 0x3001 sits between 0x3000 for basic info and 0x3002 for the screen-on time. Every code in
	 * the 0x3000 to 0x3010 range is used once.
	 */
	public static final int COMMAND_FIND_WATCH = 0x3001;
	
	/**
	 * The watch-state pair follows request + 1: 0x8000 is answered by 0x8001.
	 */
	public static final int COMMAND_CONTROL_WATCH_STATE = 0x8000;
	
	public static final int COMMAND_CONTROL_WATCH_STATE_RESPONSE = 0x8001;
	
	/**
	 * This is written as a string literal, unlike the other senders, which are built as int + "".
	 * It fills slot "3" in the run of sender ids 1 to 8.
	 */
	public static final String CONTROL_DEFAULT_SENDER = "3";
	
	/**
	 * Sleep, follow, location-frequency and get-all-settings each pair a request with a response
	 * one higher, for example 0x3008 with 0x3009.
	 */
	public static final int COMMAND_AUTO_ENTER_SLEEP_MODEL = 0x3004;
	
	public static final int COMMAND_AUTO_ENTER_SLEEP_MODEL_RESPONSE = 0x3005;
	
	public static final int COMMAND_AUTO_ENTER_FOLLOW_MODEL = 0x3006;
	
	public static final int COMMAND_AUTO_ENTER_FOLLOW_MODEL_RESPONSE = 0x3007;
	
	public static final int COMMAND_MUTE_TIME_RESPONSE = 0x3010;
	
	public static final int COMMAND_LOCATION_FREQUENCY = 0x3008;
	
	public static final int COMMAND_LOCATION_FREQUENCY_RESPONSE = 0x3009;
	
	public static final int COMMAND_GET_ALL_WATCH_SETTINGS = 0x300A;
	
	public static final int COMMAND_GET_ALL_WATCH_SETTINGS_RESPONSE = 0x300B;
	
	/**
	 * 设置手表基本信息指令
	 */
	public static final int COMMAND_SET_BASIC_INFORMATION = 0x3000;

	/**
	 * 设置长亮屏幕时间指令
	 */
	public static final int COMMAND_SCREEN_ALWAYS_ON = 0x3002;
	/**
	 * 设置长亮屏幕时间指令，返回的指令
	 */
	public static final int COMMAND_SCREEN_ALWAYS_ON_RESPONSE = 0x3003;

	/**
	 * 监听指令
	 * 16386
	 */
	public static final int COMMAND_MONITOR_WATCH=0x4002;
	/**
	 * 16393
	 */
	public static final int COMMAND_MONITOR_WATCH_RESPONSE = 0x4009;
	
	/**
	 * 关注手机端版本相关请求和相应
	 * 24576
	 */
	public static final int COMMAND_ATTENTION_INFO=0x6000;
	
	/**
	 * 正在定位
	 * 16387
	 */
	public static final int COMMAND_RETURN_IS_LOCATIONING = 0x4003;
	
	/**
	 * 16388
	 */
	public static final int COMMAND_RETURN_IS_TRANSFER = 0x4004;
	
	/**
	 * 激活结果
	 */
	public static final int COMMAND_ACTIVATE_RESULT = 0x5003;
	
	/**
	 * 开始激活
	 */
	public static final int COMMAND_ACTIVATE_START = 0x5004;
	public static final int COMMAND_ACTIVATE_START_RESPONSE = 0x5005;

	/**
	 * 获取手表激活码
	 * 0xA000(40960)
	 */
	public static final int COMMAND_WATCH_ACTIVATE_CODE = 0xA000;
	/**
	 * 获取手表激活码的返回值
	 * 0xA001
	 */
	public static final int COMMAND_WATCH_ACTIVATE_CODE_RESPONSE = 0xA001;
	/**
	 * 获取与手表的房间号指令
	 */
	public static final int COMMAND_WATCH_JOIN_ROOM = 0xA002;
	/**
	 * 获取与手表的房间号后，相应的返回值
	 * 0xA003
	 */
	public static final int COMMAND_WATCH_JOIN_ROOM_RESPONSE = 0xA003;

	/**
	 * 取消激活
	 * 0xA004
	 */
	public static final int COMMAND_WATCH_CANCEL_ACTIVATE = 0xA004;
	
	/**
	 * Auto-answer follows request + 1, 0x300E with 0x300F. The version pair is declared response
	 * first, but the request is 0x300C and the response is 0x300D.
	 */
	public static final int COMMAND_WATCH_AUTO_ANSWER = 0x300E;
	
	public static final int COMMAND_WATCH_AUTO_ANSWER_RESPONSE = 0x300F;
	
	public static final int COMMAND_WATCH_VERSION_RESPONSE = 0x300D;
	
	public static final int COMMAND_REQUEST_WATCH_VERSION = 0x300C;

	/**
	 * 检查手表更新指令
	 * 0x9000
	 */
	public static final int COMMAND_WATCH_UPDATE_REQUEST = 0x9000;

	/**
	 * 手表升级下载进度返回
	 * 0x9003
	 */
	public static final int COMMAND_WATCH_UPGRADE_DOWNLOAD_PROGRESS_RESPONSE = 0x9003;

	/**
	 * The upgrade codes from 0x9003 to 0x9006 have no matching request here, and 0x9001 is not
	 * assigned anywhere in this class.
	 */
	public static final int COMMAND_WATCH_UPGRADE_LOW_BATTERY = 0x9004;

	public static final int COMMAND_WATCH_UPGRADE_RESTART = 0x9005;

	public static final int COMMAND_WATCH_UPGRADE_FAIL = 0x9006;

	/**
	 * 0x9002
	 */
	public static final int COMMAND_WATCH_FUNET_REQUEST = 0x9002;
	
	/**没有互动方式**/
	public static final int WAY_NONE = 0x00;
	/**蓝牙互动**/
	public static final int WAY_BT = 0x01;
	/**网络互动**/
	public static final int WAY_NET = 0x02;
	/**短信互动**/
	public static final int WAY_SMS = 0x04;

	/**
	 * 每项为 {发送者, 服务名}
	 */
	public static final String[][] INIT_MANAGER_ARRAY = {
		{ConntectUtil.FAMILY_DEFAULT_SENDER,FAMILY_SERVICE},
		{CONTROL_DEFAULT_SENDER,CONTROL_SERVICE},
		{ConntectUtil.ELECTRONIC_DEFAULT_SENDER,ELECTRONIC_SERVICE},
		{ConntectUtil.REQUEST_LOCATION_DEFAULT_SENDER,REQUEST_LOCATION_SERVICE},
		{ConntectUtil.ACTIVATE_DEFAULT_SENDER,ACTIVATE_SERVICE},
		{ConntectUtil.ATTENTION_DEFAULT_SENDER,INFO_SERVICE},
		{ConntectUtil.MODEL_DEFAULT_SENDER,MODEL_SERVICE},
		{ConntectUtil.WATCH_UPDATE_DEFAULT_SENDER,WATCH_UPDATE_SERVICE}
	};

	/**
	 * These sender ids are compile-time constants, because an int literal plus "" folds at compile
	 * time. INIT_MANAGER_ARRAY, declared above them, therefore already holds "5", "7" and so on.
	 * If any became a non-constant expression, its slot in that array would be null, since the
	 * array is set up first. The eight ids 1 to 8 are all distinct.
	 */
	public static final String ACTIVATE_DEFAULT_SENDER=5+"";
	public static final String FAMILY_DEFAULT_SENDER=7+"";
	public static final String REQUEST_LOCATION_DEFAULT_SENDER=4+"";
	public static final String ELECTRONIC_DEFAULT_SENDER=2+"";
	public static final String MODEL_DEFAULT_SENDER=1+"";
	public static final String ATTENTION_DEFAULT_SENDER=6+"";
	public static final String WATCH_UPDATE_DEFAULT_SENDER=8+"";
	
	/**
	 * The error types are distinct codes from 0 to 3.
	 */
	public static final int ERROR_TYPE_CONFLICT=0;
	public static final int ERROR_TYPE_OFFLINE=1;
	public static final int ERROR_TYPE_LOGIN_ERROR=2;
	public static final int ERROR_TYPE_NO_WATCH=3;

	public static final String ERROR_TYPE = "error_type";

	/**
	 * 定位频率类型
	 * 2高频
	 * 1中频
	 * 0低频
	 */
	public static final int LOCATION_FREQUENCY_HIGH = 2;
	public static final int LOCATION_FREQUENCY_MIDDLE = 1;
	public static final int LOCATION_FREQUENCY_LOW = 0;

}
