/*
 * Holds the constants used for app and watch-image updates: query URLs that take a version
 * appended at the end, a 10-second timeout in milliseconds, integer status codes, JSON and message
 * keys, and download types. It also holds one process-wide flag recording whether a download is in
 * progress.
 */
package com.zenrivo.watchcontrol.utils;

public class UpdateUtil {

	/** APP更新URL 参数为当前APP的VersionCode **/
	public final static String APP_SERVER_URL = "http://www.ota-server.example/OtaApi/appupdate/showupdate?versionCode=";
	
	/** server access timeout : 10s **/
	public final static int TIMEOUT = 10 * 1000;

	//URL连接错误
	public final static int URL_CONNECT_TIMEOUT = 4;
	
	// download
	public final static int DOWN_ERROR = 0;
	public final static int DOWNING = 1;
	public final static int NEWVERSION = 2;
	public final static int DOWN_OK = 3;
	//Wifi网络不可用
	public final static int WIFI_ONLY = 7;
	//网络异常
	public final static int NETWORK_UNAVAILABLE = 8;
	//手表电池电量过低
	public final static int WATCH_BATTERY_LOW = 9;
	public final static int WATCH_RESTART = 10;
	//升级失败
	public final static int WATCH_UPDATE_FAIL = 11;
	
	// ota json string
	public final static String JSON_KEY_UPDATEURL = "updateurl";
	public final static String JSON_KEY_UPDATEMUST = "updatemust";
	public final static String JSON_KEY_FILENAME = "apkfilename";
	public final static String JSON_KEY_ECODE = "ecode";
	public final static String JSON_KEY_FILESIZE = "filesize";
	public final static String JSON_KEY_DOWNLOADURL = "downloadurl";
	public final static String JSON_KEY_UPDATEVERSION = "updateversion";
	public final static String JSON_KEY_UPDATEDESC = "updatedesc";
	
	// download info
	public final static String MSG_KEY_DOWNLOADPERCENT = "downloadpercent";
	public final static String MSG_KEY_DOWNLOADTOTALSIZE = "totalsize";
	public final static String MSG_KEY_DOWNLOADEDSIZE = "downloadedsize";

	// ota
	public final static String DOWNLOAD_TYPE = "downloadtype";
	/**
	 * 5 and 6 fill the gap between URL_CONNECT_TIMEOUT and WIFI_ONLY, so every int constant from 0
	 * to 11 in this class is distinct.
	 */
	public final static int APP_TYPE = 5;
	public final static int IMAGE_TYPE = 6;
	
	/**
	 * Like APP_SERVER_URL, this is used by appending the version value to the end of the string.
	 */
	public static final String WATCH_IMAGE_URL = "http://www.ota-server.example/OtaApi/imageupdate/showupdate?version=";
	public static final String WATCH_VERSION = "watchversion";

	/**
	 * A single static flag shared by the whole process, set through setIsDownloading and read
	 * through isDownLoading.
	 */
	private static boolean mIsDownLoading = false;

	public static boolean isDownLoading() {
		return mIsDownLoading;
	}

	public static void setIsDownloading(boolean bValue) {
		mIsDownLoading = bValue;
	}
}
