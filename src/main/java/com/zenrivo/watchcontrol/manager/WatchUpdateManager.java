/*
 * Drives watch firmware updates from the phone side: it asks an update server over HTTP whether a
 * newer version exists, sends update commands to the watch as chat messages, and turns the watch's
 * progress and status replies into status-bar notifications. A server check runs in an AsyncTask;
 * a positive reply is parsed by parseJsonData and posted to mHandler, which opens the update
 * dialog. Outgoing commands pass through packToData, and incoming ones through unPackFromData and
 * receiveData, which post numbered messages to the same handler. The handler and the two
 * create*Notification methods share the notification fields. Each watch keeps one notification
 * slot, numbered by its account id plus 20, and later messages update that slot in place.
 */
package com.zenrivo.watchcontrol.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.zenrivo.watchcontrol.MainActivity;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.WatchUpdateBatteryLowDialogActivity;
import com.zenrivo.watchcontrol.ui.WatchUpdateDialogActivity;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mService and mSender from BaseManager, and fills in its packing hooks. Only the
 * data-message path does any work here; both Bluetooth hooks return null.
 */
public class WatchUpdateManager extends BaseManager {
	private final static String TAG = "WatchUpdateManager";
	//消息属性
	public static final String WATCH_DOWNLOAD_URL = "url";
	/**
	 * These keys name entries in PackItem parameter maps. WATCH_VERSION, WATCH_DOWNLOAD_TOTAL_SIZE
	 * and DOWNLOADCOUNT are also written as attribute names on the outgoing packet extension.
	 */
	public static final String WATCH_VERSION = "watchversion";
	public static final String WATCH_DOWNLOAD_TOTAL_SIZE = "totalsize";
	public static final String DOWNLOADCOUNT = "count";
	public static final String WATCH_DOWNLOAD_PERCENT = "downloadpercent";
	public static final String DOWNLOAD_WATCH_NAME = "downloadwatchname";
	public static final String WATCH_ACCOUNT_KEY = "watchaccount";
	public static final String DOWNLOAD_WATCH_ACCOUNT = "downloadwatchaccount";
	/**
	 * Holds the raw "infotime" attribute of an incoming message, which may be null.
	 */
	public static final String INFO_TIME_KEY = "infotime";
	public static final String INFO_TYPE_KEY = "infotype";
	
    /**
     * Both are written by parseJsonData when the server reports ecode 1, and read back through the
     * getters below.
     */
    private String watchVersion = null;
    private String downloadUrl = null;
    /**
     * Receives onWatchVersionResponse once the server has answered the version check with any HTTP
     * status; it may be null.
     */
    private DataControlListener.OperationControlListener mListener;
	/**
	 * Shared between mHandler and the create*Notification methods. Once
	 * createWatchUpgradeNotification has set mContentView, the handler edits the existing
	 * mNotification instead of building a new one.
	 */
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private RemoteViews mContentView = null;
	private Intent mUpdateIntent = null;
	private PendingIntent mPendingIntent = null;

	public String getWatchVersion() {
		return watchVersion;
	}

	public void setWatchVersion(String watchVersion) {
		this.watchVersion = watchVersion;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	/**
	 * Built with no Looper argument, so it runs messages on the thread that constructed this
	 * manager. The AsyncTask and receiveData both post here, so dialogs and notifications are
	 * raised from that thread. Message fields: what is the event code, arg1 is the percent, arg2
	 * is the account id, and obj is the watch's display name.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Starts as the user_name string resource. Each case that shows a notification
			// overwrites it with msg.obj.
			String stringDownloadError = mService.getApplicationContext().getResources().getString(R.string.user_name);
			if (mService != null) {
				switch (msg.what) {
				// Code 0 marks a failed download. notifyWatchOffline sends it with arg2 0, so that
				// notification lands under id 20.
				case 0:
					WCLog.d(TAG, "download error,pls check network or others");
					stringDownloadError = (String) msg.obj;
					if (mContentView == null) {
						createCancelableNotification(WatchControlApplication.getInstance().getApplicationContext(), Integer.toString(msg.arg2), stringDownloadError, 0);
					} else {
						// Assigning the flags (rather than OR-ing them in) drops the FLAG_NO_CLEAR
						// set for the progress view, so the user can swipe the entry away.
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotification.setLatestEventInfo(mService.getApplicationContext(), stringDownloadError,
								stringDownloadError + mService.getApplicationContext().getApplicationContext().getResources().getString(R.string.watch_update_download_fail),
								mPendingIntent);
						// The id arg2 + 20 matches the id used by the create methods,
						// parseAccountId(account) + 20, so this call replaces that watch's
						// existing entry instead of adding a second one.
						mNotificationManager.notify(msg.arg2 + 20, mNotification);
                    }
					break;
				// Code 1 is a progress update below 100 percent. The first one builds the custom
				// progress layout; later ones only edit its views.
				case 1:
					WCLog.d(TAG, "watch download percent= " + msg.arg1);
					LogWriter.d(TAG, "handler  watch download percent=" + msg.arg1);
					stringDownloadError = (String) msg.obj;
					if (mContentView == null) {
						createWatchUpgradeNotification(mService.getApplicationContext(), Integer.toString(msg.arg2), stringDownloadError, msg.arg1);
					} else {
						mContentView.setTextViewText(R.id.notificationTitle, stringDownloadError + mService.getApplicationContext().getResources().getString(R.string.watch_update_notify_tick));
						mContentView.setTextViewText(R.id.notificationPercent, Integer.toString(msg.arg1) + "%");
						// The bar's maximum is 100, so arg1 is used directly. For example, arg1 42
						// shows "42%" and fills 42 of 100.
						mContentView.setProgressBar(R.id.notificationProgress, 100, msg.arg1, false);
						// Keeps the notification from being cleared while the download is still in
						// progress.
						mNotification.flags |= Notification.FLAG_NO_CLEAR;
						mNotificationManager.notify(msg.arg2 + 20, mNotification);
                    }
					break;
				// Code 2 is sent by the AsyncTask when the server reports ecode 1. The Bundle keys
				// read here are the ones it wrote.
				case 2:
					WCLog.d(TAG, "receive correct response from server,start download!");
					String downloadurl = msg.getData().getString("downloadurl");
					String version = msg.getData().getString("updateversion");
					String updatedesc = msg.getData().getString("updatedesc");
					int isMust = msg.getData().getInt("updatemust");
					int filesize = msg.getData().getInt("filesize");
                    //启动更新下载窗口
                    Intent intentUpdateDialogActivity = new Intent();
                    intentUpdateDialogActivity.setClass(mService.getApplicationContext(), WatchUpdateDialogActivity.class);
                	intentUpdateDialogActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	intentUpdateDialogActivity.putExtra("downloadurl",downloadurl);
                	intentUpdateDialogActivity.putExtra("updateversion",version);
                	intentUpdateDialogActivity.putExtra("updatedesc",updatedesc);
                	intentUpdateDialogActivity.putExtra("updatemust",isMust);
                	intentUpdateDialogActivity.putExtra("filesize",filesize);
                	// The update dialog gets a fixed download type of 6. The battery and attention
                	// dialogs get the handler's message code instead.
                	intentUpdateDialogActivity.putExtra("downloadtype", 6);
                	
                	// Marks the current watch as having a newer version before the dialog opens.
                	// createWatchUpgradeNotification clears this mark once progress arrives for
                	// that watch.
                	CommonUtil.setCurrentWatchHasNewVersion(true);
                	mService.getApplicationContext().startActivity(intentUpdateDialogActivity);
					break;
				// Code 3 means the watch finished downloading, i.e. receiveData saw 100 percent.
				case 3:
					WCLog.d(TAG, "watch upgrade download complete!");
					stringDownloadError = (String) msg.obj;
					if (mContentView == null) {
						createCancelableNotification(WatchControlApplication.getInstance().getApplicationContext(), Integer.toString(msg.arg2), stringDownloadError, 3);
					} else {
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotification.setLatestEventInfo(mService.getApplicationContext(), stringDownloadError,
								stringDownloadError + mService.getApplicationContext().getResources().getString(R.string.watch_update_download_ok), mPendingIntent);
						mNotificationManager.notify(msg.arg2 + 20, mNotification);
                    }
					break;
				// Code 8 shows the network-settings text instead of a watch-specific message, and
				// then clears the application's watch-notification flag.
				case 8:
					WCLog.d(TAG, "download error,pls check network or others");
					stringDownloadError = (String) msg.obj;
					if (mContentView == null) {
						createCancelableNotification(WatchControlApplication.getInstance().getApplicationContext(), Integer.toString(msg.arg2), stringDownloadError, 8);
					} else {
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotification.setLatestEventInfo(mService.getApplicationContext(), stringDownloadError,
								mService.getApplicationContext().getResources().getString(R.string.check_the_network_settings), mPendingIntent);
						mNotificationManager.notify(msg.arg2 + 20, mNotification);
                    }
					WatchControlApplication.getInstance().setIsWatchNotification(false);
					break;
				// Codes 9, 10 and 11 follow one pattern. An attention dialog appears only while
				// the app is in the foreground, and a notification is posted whether or not it is.
				case 9:{
					if (CommonUtil.isApplicationForeground(mService.getApplicationContext())) {
						showAttentionDialog(9,(String)msg.obj);
					}
					stringDownloadError = (String) msg.obj;
					if (mContentView == null) {
						createCancelableNotification(WatchControlApplication.getInstance().getApplicationContext(), Integer.toString(msg.arg2), stringDownloadError, 9);
					} else {
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotification.setLatestEventInfo(mService.getApplicationContext(), stringDownloadError,
								stringDownloadError + mService.getApplicationContext().getApplicationContext().getResources().getString(R.string.watch_update_battery_low), mPendingIntent);
						mNotificationManager.notify(msg.arg2 + 20, mNotification);
                    }
					break;
				}
				case 10:{
					if (CommonUtil.isApplicationForeground(mService.getApplicationContext())) {
						showAttentionDialog(10,(String)msg.obj);
					}
					stringDownloadError = (String) msg.obj;
					if (mContentView == null) {
						createCancelableNotification(WatchControlApplication.getInstance().getApplicationContext(), Integer.toString(msg.arg2), stringDownloadError, 10);
					} else {
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotification.setLatestEventInfo(mService.getApplicationContext(), stringDownloadError,
								stringDownloadError + mService.getApplicationContext().getApplicationContext().getResources().getString(R.string.watch_update_restart), mPendingIntent);
						mNotificationManager.notify(msg.arg2 + 20, mNotification);
                    }
					break;
					}
				case 11:{
					if (CommonUtil.isApplicationForeground(mService.getApplicationContext())) {
						showAttentionDialog(11,(String)msg.obj);
					}
					stringDownloadError = (String) msg.obj;
					if (mContentView == null) {
						createCancelableNotification(WatchControlApplication.getInstance().getApplicationContext(), Integer.toString(msg.arg2), stringDownloadError, 11);
					} else {
						mNotification.flags = Notification.FLAG_AUTO_CANCEL;
						mNotification.setLatestEventInfo(mService.getApplicationContext(), stringDownloadError,
								stringDownloadError + mService.getApplicationContext().getApplicationContext().getResources().getString(R.string.watch_update_download_error), mPendingIntent);
						mNotificationManager.notify(msg.arg2 + 20, mNotification);
                    }
					break;
				}
				default:
					WCLog.d(TAG, "handle non-knowed message!");
					break;
				}
			}
		}
	};
	/**
	 * Passes the service and sender straight to BaseManager. No notification state exists until
	 * the first handler message or create call.
	 */
	public WatchUpdateManager(ConntectService service, String sender) {
		super(service, sender);
	}
	/**
	 * An empty message carries no obj and arg2 0, so the failure notification uses id 20.
	 */
	public void notifyWatchOffline() {
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * Puts the URL, version and total size under the same keys that packToData reads for command
	 * 36864. Returns whatever mService.sendData reports for the packed item.
	 */
	public boolean requestWacthUpdate(int mode,String receiver, String url,
			String version, int totalsize) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(WATCH_DOWNLOAD_URL, url);
		map.put(WATCH_VERSION, version);
		map.put(WATCH_DOWNLOAD_TOTAL_SIZE, totalsize);
		PackManager.PackItem item = PackManager.getInstance(mService).createPackItem(36864, mSender, receiver, map, mode);
		return mService.sendData(item);
	}
	
	/**
	 * Sends command 36866 with an empty map. packToData writes only the command, sender and
	 * receiver attributes for it.
	 */
	public boolean requestWacthFunet(int mode,String receiver){ 
		Map<String, Object> map = new HashMap<String, Object>();
		PackManager.PackItem item = PackManager.getInstance(mService).createPackItem(36866, mSender, receiver, map, mode);
		return mService.sendData(item);
	}
	/**
	 * Opens the battery-low style dialog. It passes the handler code as "downloadtype" so the
	 * dialog can tell codes 9, 10 and 11 apart, plus the watch name to show.
	 */
	public void showAttentionDialog(int mode,String watchname){
		if (mService != null) {
			Intent intentUpdateDialogActivity = new Intent();
			intentUpdateDialogActivity.setClass(mService.getApplicationContext(), WatchUpdateBatteryLowDialogActivity.class);
			intentUpdateDialogActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentUpdateDialogActivity.putExtra("downloadtype", mode);
			intentUpdateDialogActivity.putExtra("downloadwatchname",watchname);
			mService.getApplicationContext().startActivity(intentUpdateDialogActivity);
		}
	}
    /**
     * 功能：发送联网请求获取手表版本信息 
     * @param swversion 手表当前版本
     * @param projectname 手表固件产品名称
     * @param imei 手表登录账号
     */
	public void checkWatchVersionFormServer(String swversion, String projectname, String imei,String dns){
		// Builds a GET query string. For example, version V1, project P, IMEI 123 and locale en-US
		// give ...?version=V1&project=P&returnType=j&IMEI=123&locale=en-US. A dns_support
		// parameter is added only when dns is non-empty. The values are appended without URL
		// encoding.
		StringBuilder urlBuilder = new StringBuilder();
		// Language and country joined with a hyphen, for example "en" and "US" become "en-US".
		String languageCode = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		if(dns!=null&&!dns.isEmpty()){
			urlBuilder.append("http://www.update.example/OtaApi/imageupdate/showupdate?").append("version=").append(swversion);
	        urlBuilder.append("&");
	        urlBuilder.append("project=").append(projectname);
	        urlBuilder.append("&");
	        urlBuilder.append("returnType=j");
	        urlBuilder.append("&");
	        urlBuilder.append("IMEI=").append(imei);
	        urlBuilder.append("&");
	        urlBuilder.append("locale=").append(languageCode);
	        urlBuilder.append("&");
	        urlBuilder.append("dns_support=").append(dns);
		}else{
			urlBuilder.append("http://www.update.example/OtaApi/imageupdate/showupdate?").append("version=")
	           .append(swversion).append("&").append("project=").append(projectname).append("&")
	           .append("returnType=j").append("&")
	           .append("IMEI=").append(imei).append("&").append("locale=").append(languageCode);
		}
        
        WCLog.d(TAG, "[WatchUpdateManager][checkWatchVersionFormServer]request string : " + urlBuilder.toString());
        parseWatchUpdateInfoFromServer parseData = new parseWatchUpdateInfoFromServer();
        // Uses the thread-pool executor, so this check can run at the same time as other
        // AsyncTasks instead of waiting in the serial queue.
        parseData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,urlBuilder.toString());
	}
	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setReceiveControlListener(DataControlListener.OperationControlListener listener) {
    	mListener = listener;
    }
	
	/**
	 * Does the whole HTTP round trip in doInBackground. Its only way back to the UI flow is
	 * mHandler message 2, plus the toasts and application flags it sets directly.
	 */
	class parseWatchUpdateInfoFromServer extends AsyncTask<Object, Void, Void> 
	{

		@Override
		protected Void doInBackground(Object... params) {
         // The first parameter must be the URL string built by checkWatchVersionFormServer.
         String urlRequest = (String)params[0];
			
			WCLog.d(TAG, "[ParseWatchUpdateInfoFromServer]doInBackgroud start! url:" + urlRequest);

			if (mService != null) {
				
				// 创建HttpClient对象
				HttpGet httpRequest = new HttpGet(urlRequest);
				HttpClient httpClient = new DefaultHttpClient();
				// Both connect and read time out after 10000 ms. A timeout throws and ends in the
				// catch block below.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
				
				Map<String, Object> map = new HashMap<String, Object>();
				// This Message is sent only on ecode 1. The other outcomes show toasts or log and
				// return without posting.
				Message msg = new Message();
				Context context = mService.getApplicationContext();
				WCLog.d(TAG, "====ParseWatchUpdateInfoFromServer start====");
				try {
					// Checks connectivity first. Without a network, no request is made; the click
					// flag is cleared and the network-settings toast is shown.
					if (NetworkUtil.isNetworkAvailable(context)) {
						// 获取HttpResponse实例
						HttpResponse httpResponse = httpClient.execute(httpRequest);
						WCLog.d(TAG, "[ParseWatchUpdateInfoFromServer]the response code = " + httpResponse.getStatusLine().getStatusCode());
						// 如果返回的HTTP请求响应成功
						if (httpResponse.getStatusLine().getStatusCode() == 200) {
							// On HTTP 200, the click flag and the listener are handled before the
							// body is read, so they fire even if parsing later fails.
							WatchControlApplication.getInstance().setIsClickWatchUpdate(false);
							if (mListener != null) {
								mListener.onWatchVersionResponse();
							}
							String strResult = EntityUtils.toString(httpResponse.getEntity());
							WCLog.d(TAG, "[ParseWatchUpdateInfoFromServer]receive server response: " + strResult);

							// An empty body, a null map from parseJsonData, or an empty map all
							// end in the same request-failed toast.
							if (strResult != null && strResult.length() > 0) {
								map = parseJsonData(strResult);
								if (map != null && map.size() > 0) {
									// parseJsonData puts "ecode" whenever it returns a non-null
									// map, so the size check above guarantees this key is present.
									int ecode = (Integer) map.get("ecode");
									WCLog.d(TAG, "[ParseWatchUpdateInfoFromServer]receive server response ecode = " + ecode);
									// Only ecode 0 and 1 change state. Codes -1 and -2 are just
									// logged, and any other value falls through silently.
									switch (ecode) {
									//0  本地软件版本为最新
									case 0: {
										WCLog.d(TAG, "[ParseWatchUpdateInfoFromServer]local software version is lastest");
										CommonUtil.setCurrentWatchHasNewVersion(false);
										WatchControlApplication.getInstance().showCommonToast(R.string.watch_update_latest);
										break;
									}
									//1 返回正确的升格文件下载地址
									case 1: {
										// Copies the fields parseJsonData stored for ecode 1 into
										// the Bundle keys that handler case 2 reads.
										Bundle b = new Bundle();
										b.putString("updateversion", (String) map.get("updateversion"));
										b.putString("downloadurl", (String) map.get("downloadurl"));
										b.putString("updatedesc", (String) map.get("updatedesc"));
										b.putInt("updatemust", (Integer) map.get("updatemust"));
										b.putInt("filesize", (Integer) map.get("filesize"));
										msg.setData(b);
										msg.what = 2;
										mHandler.sendMessage(msg);
										break;
									}
									
									//-1 请求的参数错误
									case -1: {
										LogWriter.e(TAG, "[ParseWatchUpdateInfoFromServer]the params error of request string! url:" + urlRequest);
										break;
									}
									//-2服务器内部错误
									case -2: {
										LogWriter.e(TAG, "[ParseWatchUpdateInfoFromServer]the server system error! url:"+ urlRequest);
										break;
									}
									}
								} else {
									WatchControlApplication.getInstance().showCommonToast(R.string.update_request_fail);
									WCLog.d(TAG, "[ParseWatchUpdateInfoFromServer]strResult is null or length less than 0");
								}
							} else {
								WatchControlApplication.getInstance().showCommonToast(R.string.update_request_fail);
							}
						} else {
							// For a non-200 status, the listener is still told a response arrived,
							// and the request-failed toast is shown.
							if (mListener != null) {
								mListener.onWatchVersionResponse();
							}
							WatchControlApplication.getInstance().showCommonToast(R.string.update_request_fail);
							WatchControlApplication.getInstance().setIsClickWatchUpdate(false);
							WCLog.d(TAG, "[ParseWatchUpdateInfoFromServer]get server response error,statuscode = " + httpResponse.getStatusLine().getStatusCode());
						}
					} else {
						WatchControlApplication.getInstance().setIsClickWatchUpdate(false);
						WatchControlApplication.getInstance().showCommonToast(context.getResources().getString(R.string.check_the_network_settings));
					}

				} catch (Exception e) {
					WatchControlApplication.getInstance().setIsClickWatchUpdate(false);
					LogWriter.d(TAG, "[ParseWatchUpdateInfoFromServer]CheckVersionFormServer " + e.getMessage());
				}

			}
			return null;
        }
    }

    /**
     * Expects a top-level JSON array holding exactly one object. For example, [{"ecode":0}] yields
     * {ecode=0}. [{"ecode":1,...}] also yields updatedesc, updateversion, downloadurl, updatemust
     * and filesize. Returns null on malformed JSON or a missing field.
     */
    public Map<String, Object> parseJsonData(String jsonStr) {
	      Map<String, Object> map = null;
	      JSONObject jsonbject = null;
	       
	      try {
	           map = new HashMap<String, Object>();
	           jsonbject = new JSONObject();
	           JSONArray jsonArray = new JSONArray(jsonStr);  
               if(jsonArray.length() == 1) {
                   JSONObject json = (JSONObject)jsonArray.getJSONObject(0);
                   int ecode = json.getInt("ecode");
                   map.put("ecode", ecode);
                   // The other fields are read only for ecode 1. If any of them is absent, a
                   // JSONException skips to the catch, and the method returns null even though
                   // ecode was already put into the map.
                   if(1 == ecode) {
                       String updatedesc = json.getString("updatedesc");
                       String updateversion = json.getString("updateversion");
                       String downloadurl = json.getString("downloadurl");
                       int updatemust = json.getInt("updatemust");
                       int filesize = json.getInt("filesize");

                       // Side effect: stores the offered version and URL in this manager's fields,
                       // where the getters can read them later.
                       setWatchVersion(updateversion);
                       setDownloadUrl(downloadurl);

                       map.put("updatedesc", updatedesc);
                       map.put("updateversion", updateversion);
                       map.put("downloadurl", downloadurl);
                       map.put("updatemust", updatemust);
                       map.put("filesize", filesize);
                       
                       WCLog.d(TAG, "[WatchUpdateManager][parseJsonData] updatedesc="+updatedesc + " ecode=" + ecode + " updateversion="+updateversion+" donwloadurl="+downloadurl+" isMustUpdate="+updatemust);
                   }
               } else {
            	   // Any array length other than one, including an empty array, shows this toast
            	   // and returns null.
            	   WatchControlApplication.getInstance().showCommonToast("server response json data great than one object");
            	   map = null;
               }   
	      } catch(JSONException e) {
	           e.printStackTrace();
	           map = null;
	      }
	       
	      return map;
	}

		/**
		 * Returns null, so these items get no Bluetooth payload.
		 */
		@Override
		public byte[] packToBT(PackManager.PackItem item) {
			return null;
		}

		/**
		 * Turns an outgoing PackItem into a chat message addressed to the current watch's JID.
		 * Header attributes go into a "zzdc"/"message-attribute" extension. A null return means no
		 * message is built.
		 */
		@Override
		public org.jivesoftware.smack.packet.Message packToData(PackManager.PackItem item) {// 重写是从产品的parammap到数据包的转换和解析
			org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
			String url,watchversion,count,totalsize;
			// A message needs both a current watch account and a live service, because the
			// recipient JID is looked up through the service's data manager.
			if(!CommonUtil.isCurrentWatchAccountEmpty()&&mService!=null){
                message.setTo(mService.getDataManager().getJidFromPhone(CommonUtil.getCurrentWatchAccount()));
            }else{
                message = null;
                return message;
            }

			// The body is a fixed text; the payload travels in the extension attributes.
			message.setBody("foxconn");
			DefaultPacketExtension extension = new DefaultPacketExtension(
					"zzdc", "message-attribute");
			extension.setValue("command", Integer.toString(item.mCommand));
			extension.setValue("sender", item.mSender);
			extension.setValue("receiver", item.mReceiver);
			// Only command 36864 adds attributes beyond command, sender and receiver. Any other
			// command, such as 36866, goes out with just that header.
			switch (item.mCommand) {
			case 36864:
				url = (String) item.mParam.get(WATCH_DOWNLOAD_URL);
				watchversion = (String) item.mParam.get(WATCH_VERSION);
				// String concatenation turns the boxed Integer into text, for example 1024 becomes
				// "1024". A missing entry would become "null".
				totalsize = "" + item.mParam.get(WATCH_DOWNLOAD_TOTAL_SIZE);

                WCLog.d(TAG, "[WatchUpdateManager][packToData]downloadurl=" + url + " watchversion=" + watchversion + " totalsize=" + totalsize);
				// Without a version, no message is produced at all.
				if (watchversion == null || watchversion.isEmpty()) {
					WCLog.d(TAG, "[WatchUpdateManager][packToData]get watchversion is null or empty");
					return null;
				} else {
					extension.setValue(WATCH_VERSION, watchversion);
				}

				// The url parameter is a JSON array of objects, each holding a "content" string.
				// For example, two entries produce count "2", url0 and url1. A null or empty url
				// writes neither a count nor any urlN attributes.
				if(url != null && !url.isEmpty()){
				    try{
					    JSONArray jsonArray = new JSONArray(url);  
					    JSONObject json = new JSONObject();
					    count = "" + jsonArray.length();
						extension.setValue(DOWNLOADCOUNT, count);	
					    for(int i=0;i<jsonArray.length();i++) {
					    	json = (JSONObject)jsonArray.getJSONObject(i);
					    	WCLog.d(TAG, "[WatchUpdateManager][packToData] url" + i + ": " + json.getString("content"));
							// The ampersand is escaped by hand, for example "a?x=1&y=2" becomes
							// "a?x=1&amp;y=2".
							extension.setValue("url"+i, json.getString("content").replaceAll("&", "&amp;"));
					    }		
				    }catch(JSONException e){
					      LogWriter.d(TAG, "[WatchUpdateManager][packToData]" + e.getMessage());
					      e.printStackTrace();
					      return null;
				    }
				}
				extension.setValue(WATCH_DOWNLOAD_TOTAL_SIZE, totalsize);
				break;
			}

			message.addExtension(extension);
			WCLog.d(TAG, "[packToData] message = " + message.toString());
			return message;
		}

		@Override
		public PackManager.PackItem unPackFromBT(byte[] packet) {
			return null;
		}

		@Override
		public PackManager.PackItem unPackFromData(org.jivesoftware.smack.packet.Message message) {

			Map<String, Object> map = new HashMap<String, Object>();
			PackManager.PackItem item = null;
			String command, sender, receiver;

			DefaultPacketExtension dp = (DefaultPacketExtension) message
					.getExtension("zzdc", "message-attribute");

				    if (dp != null && mService != null) {

					 sender = dp.getValue("sender");
							
					if (sender != null && !sender.isEmpty()) {
						map.put("sender", sender);
					} else {
						return null;
					}

					receiver = dp.getValue("receiver");
					if (receiver != null && !receiver.isEmpty()) {
						map.put("receiver", receiver);
					} else {
						return null;
					}

					command = dp.getValue("command");
					if (command != null && !command.isEmpty()) {

					} else {
						return null;
					}
					// Stored even when the attribute is absent, so the map may hold a null time.
					String infotime = dp.getValue("infotime");
					map.put(INFO_TIME_KEY, infotime);
					String watchjid ;
					// The command attribute, already known to be non-empty, is parsed as a decimal
					// int.
					int int_command = Integer
							.valueOf(dp.getValue("command").toString());
					switch (int_command) {
					// The sender's full JID minus its resource is kept as the account, for example
					// "123@host/res" becomes "123@host". receiveData compares this against each
					// watch's JID.
					case 36868:
					case 36870:
						watchjid = message.getFrom();
		                map.put(WATCH_ACCOUNT_KEY, watchjid.substring(0, watchjid.lastIndexOf('/')));
						break;
					// Also carries the raw percent string, which receiveData parses later.
					case 36867:
						String downloadpercent = dp.getValue("downloadpercent");
						map.put(WATCH_DOWNLOAD_PERCENT, downloadpercent);
		                watchjid = message.getFrom();
		                map.put(WATCH_ACCOUNT_KEY, watchjid.substring(0, watchjid.lastIndexOf('/')));
						break;
					// Keeps only the user part of the sender. receiveData compares it against each
					// watch's IMEI rather than its JID.
					case 36869:
	                    map.put(WATCH_ACCOUNT_KEY, getName(message.getFrom()));
						break;
					}
					WCLog.d(TAG, "[unPackFromData] commandStr =" + command + "updateType = " +map.get(INFO_TYPE_KEY));

					// Every decoded item is created with mode 2. Commands outside the four cases
					// still get an item, just without an account entry.
					item = PackManager.getInstance(mService).createPackItem(int_command,sender, receiver, map, 2);
				}
			return item;
		}
		 /**
		  * Returns the text before the first "@", for example "123@host/res" gives "123". It falls
		  * back to the current watch account when the input is null, empty or has no "@".
		  */
		 private String getName(String from) { 
			 String watchName = "";
			 if (from != null && !from.isEmpty() && from.contains("@")) {
				 watchName = from.substring(0, from.indexOf("@"));
			 }else {
		    	 watchName = CommonUtil.getCurrentWatchAccount();
			 }
			 return watchName;
	    }
		/**
		 * Numeric accounts map to their own value, for example "123" gives 123. Anything else maps
		 * to its String hashCode, and a null account hashes the text "null". The result, plus 20,
		 * becomes the notification id.
		 */
		private int parseAccountId(String account) {
			try {
				return Integer.parseInt(account);
			} catch (NumberFormatException e) {
				return String.valueOf(account).hashCode();
			}
		}
		/**
		 * Looks up the watch named in an incoming item, finds its display name and numeric id, and
		 * posts the matching handler code. 36867 gives 1 or 3, 36868 gives 9, 36869 gives 10, and
		 * 36870 gives 11.
		 */
		@Override
		public void receiveData(PackManager.PackItem item) {
			if (mService != null) {
				Map<String, Object> map = item.mParam;
				int percent = 0;
				// Read only for logging in the progress case.
				Boolean isWatchNotify = WatchControlApplication.getInstance().getIsWatchNotification();				
				String stringDownloadError = mService.getApplicationContext().getResources().getString(R.string.user_name);
				String watchAccount = (String)map.get(WATCH_ACCOUNT_KEY);
				LogWriter.d(TAG, "watchAccount=" + watchAccount);
				// Every matching watch in this list overwrites the name and account, so the last
				// match wins.
				List<WatchInfoItem> watchList = WatchManager.getInstance().getAllWatches();
				switch (item.mCommand) {
				case 36867:{
					LogWriter.d(TAG, "COMMAND_WATCH_UPGRADE_DOWNLOAD_PROGRESS_RESPONSE");
					WCLog.d(TAG, "[WatachUpdateManager][ReceiveDate]watchupdatedownload isWatchNotify=" + isWatchNotify);				
					// The percent arrives as text and is parsed as an int here.
					percent = Integer.parseInt((String)map.get(WATCH_DOWNLOAD_PERCENT));
					LogWriter.d(TAG, "percent=" + percent);
					for (int i = 0; i < watchList.size(); i++) {
						// Matches by full JID (without resource), the form unPackFromData stored
						// for this command.
						if (watchList.get(i).getWatchJid().equals(watchAccount)) {
							LogWriter.d(TAG, "list.get(i).getWatchJid()=" + watchList.get(i).getWatchJid());
							stringDownloadError = watchList.get(i).getWatchName();
							if(stringDownloadError == null || stringDownloadError.isEmpty()) {
								stringDownloadError = mService.getApplicationContext().getResources().getString(R.string.user_name);
							}
			                // Swaps the JID for its user part, so parseAccountId later yields the
			                // same id the create methods use.
			                watchAccount = getName(watchList.get(i).getWatchJid());
							// The watch's update flag marks that a progress notification already
							// exists. The first non-100 report creates it and sets the flag, and a
							// 100 report clears the flag. For example, reports of 10, 50 and 100
							// percent build the view at 10, update it at 50, and finish at 100.
							if (!watchList.get(i).getIsUpDate() ) {
								if(percent != 100){
				    			 createWatchUpgradeNotification(WatchControlApplication.getInstance().getApplicationContext(),
										watchAccount, stringDownloadError, percent);
							     watchList.get(i).setIsUpDate(true);
				    			}else{
				    				createCancelableNotification(WatchControlApplication.getInstance().getApplicationContext(),watchAccount, stringDownloadError, 3);
				    			} 
							}else {//是否已经开始升级了
								if (percent == 100) {
									watchList.get(i).setIsUpDate(false);   //升级完毕取消
								}
							}
						}
					}
					WCLog.d(TAG, "[WatachUpdateManager][ReceiveDate]percent=" + percent);
					// Below 100 percent the handler shows progress (code 1); at exactly 100 it
					// shows completion (code 3). Both use the same id, so the finished entry
					// replaces the progress entry.
					if (percent != 100) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = percent;
						msg.arg2 = parseAccountId(watchAccount);
						msg.obj = stringDownloadError;
						LogWriter.d(TAG, "DOWNING percent=" + percent + ",watchAccount=" + watchAccount + ",watchName=" + stringDownloadError);
						mHandler.sendMessage(msg);
					}else{
						Message msg = mHandler.obtainMessage();
		                msg.what = 3;
		                msg.arg1 = percent;
		                msg.arg2 = parseAccountId(watchAccount);
		                msg.obj = stringDownloadError;
		                mHandler.sendMessage(msg);
					}

					break;
				}
				case 36868:{
					LogWriter.d(TAG, "receive from data COMMAND_WATCH_UPGRADE_LOW_BATTERY ");
					Message msg = mHandler.obtainMessage();
	                msg.what = 9;
	                for (int i = 0; i < watchList.size(); i++) {
	                	// Matches by JID, then reduces the account to its user part for the
	                	// notification id.
	                	if(watchList.get(i).getWatchJid().equals(watchAccount)){
	                		stringDownloadError = watchList.get(i).getWatchName();
	                		watchAccount = getName(watchAccount); 
	                		if(stringDownloadError == null || stringDownloadError.isEmpty()) {
	    						stringDownloadError = mService.getApplicationContext().getResources().getString(R.string.user_name);
	    					}
	                	}
					}
	                msg.obj = stringDownloadError;
	                msg.arg2 = parseAccountId(watchAccount);
	                mHandler.sendMessage(msg);
				
					break;
				}
				case 36869:{
					LogWriter.d(TAG, "receive from data COMMAND_WATCH_UPGRADE_RESTART ");
					Message msg = mHandler.obtainMessage();
	                msg.what = 10;
	                for (int i = 0; i < watchList.size(); i++) {
	                	// This command stored only the user part of the sender, so the watch is
	                	// matched by IMEI, and the id comes from that watch's JID user part.
	                	if(watchList.get(i).getWatchImei().equals(watchAccount)){
	                		stringDownloadError = watchList.get(i).getWatchName();
	                		watchAccount = getName(watchList.get(i).getWatchJid()); 
	                		if(stringDownloadError == null || stringDownloadError.isEmpty()) {
	    						stringDownloadError = mService.getApplicationContext().getResources().getString(R.string.user_name);
	    					}
	                	}
					}
	                msg.obj = stringDownloadError;
	                // Here the account goes through Integer.parseInt rather than parseAccountId.
	                msg.arg2 = Integer.parseInt(watchAccount);
	                mHandler.sendMessage(msg);
					break;
				}
				case 36870:{
					LogWriter.d(TAG, "receive from data COMMAND_WATCH_UPGRADE_FAIL ");
					Message msg = mHandler.obtainMessage();
	                msg.what = 11;
	                for (int i = 0; i < watchList.size(); i++) {
	                	// Same lookup as the low-battery case, but the handler posts code 11
	                	// instead of 9.
	                	if(watchList.get(i).getWatchJid().equals(watchAccount)){
	                		stringDownloadError = watchList.get(i).getWatchName();
	                		watchAccount = getName(watchAccount); 
	                		if(stringDownloadError == null || stringDownloadError.isEmpty()) {
	    						stringDownloadError = mService.getApplicationContext().getResources().getString(R.string.user_name);
	    					}
	                	}
					}
	                msg.obj = stringDownloadError;
	                msg.arg2 = parseAccountId(watchAccount);
	                mHandler.sendMessage(msg);
					break;
				}
				
				}
			}
		}
		
		/**
		 * Builds a plain, dismissable notification for a handler code and posts it under
		 * parseAccountId(watchAccount) + 20. It replaces the shared mNotification and
		 * mNotificationManager, so later handler messages edit this one. The context argument is
		 * not used; all resources come from mService.
		 */
		public void createCancelableNotification(Context context,String watchAccount,
				String watchName, int mode) {
			if (mService != null) {
				mNotificationManager = (NotificationManager) mService.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				mNotification = new Notification();
				String tickerText = "";
				mNotification.icon = R.drawable.ab_icon;
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				// mode is a handler code. The text chosen here is used as the content text below,
				// not as the ticker. Any code without a case leaves it empty.
				switch (mode) {
				case 0:
					tickerText = watchName + mService.getApplicationContext().getApplicationContext().getResources().getString(R.string.watch_update_download_fail);
					break;
				case 3:
					tickerText = watchName + mService.getApplicationContext().getResources().getString(R.string.watch_update_download_ok);
					break;
					
				case 11:
					tickerText = watchName + mService.getApplicationContext().getResources().getString(R.string.watch_update_download_error);
					break;
				case 8:
					tickerText = mService.getApplicationContext().getResources().getString(R.string.check_the_network_settings);
					break;
				case 9:
					tickerText = watchName + mService.getApplicationContext().getResources().getString(R.string.watch_update_battery_low);
					break;
				case 10:
					tickerText = watchName + mService.getApplicationContext().getResources().getString(R.string.watch_update_restart);
					break;
				}

				// Tapping the notification brings MainActivity forward, reusing it when it is
				// already on top of the stack.
				mUpdateIntent = new Intent(mService.getApplicationContext(), MainActivity.class);
				if (mUpdateIntent == null) {
					WCLog.d(TAG, "mUpdateIntent is null");
					return;
				}
				
				mUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    // Request code 0 with flags 0 on the same intent gives every notification from
			    // this manager the same PendingIntent.
			    mPendingIntent = PendingIntent.getActivity(mService.getApplicationContext(), 0, mUpdateIntent, 0);
				if (mPendingIntent == null) {
					WCLog.d(TAG, "mPendingIntent is null");
				}
				mNotification.contentIntent = mPendingIntent;

				mNotification.setLatestEventInfo(mService.getApplicationContext(), watchName, tickerText, mPendingIntent);
				mNotificationManager.notify(parseAccountId(watchAccount) + 20, mNotification);
			}
		}
		
		/**
		 * Builds the custom progress notification and stores it in mContentView. From then on,
		 * handler codes 0 to 11 edit this object instead of creating new ones.
		 */
		public void createWatchUpgradeNotification(Context context,String watchAccount,
				String watchName, int percent) {
			if (mService != null) {
				mNotificationManager = (NotificationManager) mService.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				mNotification = new Notification();
					// Clears the new-version mark only when the watch being updated is the current
					// one. The JIDs are compared without regard to case.
					if (!CommonUtil.isCurrentWatchAccountEmpty() && CommonUtil.getCurrentWatchJid() != null && CommonUtil.getCurrentWatchJid().equalsIgnoreCase(watchAccount)) {
						CommonUtil.setCurrentWatchHasNewVersion(false);
					}
					
					if (mNotification == null) {
						WCLog.d(TAG, "mNotification is null");
						return;
					}
					mNotification.icon = R.drawable.ab_icon;
					mNotification.tickerText = mService.getApplicationContext().getResources().getString(R.string.update_notify_tick);
					// Unlike the cancelable variant, this entry cannot be swiped away while in
					// progress. The handler replaces the flags with FLAG_AUTO_CANCEL on a final
					// state.
					mNotification.flags |= Notification.FLAG_NO_CLEAR;

					// Uses the notification_item layout. Its title, percent text and progress bar
					// are the same views the handler edits for code 1.
					mContentView = new RemoteViews(mService.getApplicationContext().getPackageName(), R.layout.notification_item);
					if (mContentView == null) {
						WCLog.d(TAG, "mContentView is null");
						return;
					}

					mContentView.setTextViewText(R.id.notificationTitle, watchName+ mService.getApplicationContext().getResources().getString(R.string.watch_update_notify_tick));
					mContentView.setTextViewText(R.id.notificationPercent, Integer.toString(percent)+ "%");
					// Maximum 100, so percent is used as is, for example 30 fills 30 of 100.
					mContentView.setProgressBar(R.id.notificationProgress, 100,percent, false);
					mNotification.contentView = mContentView;
					mUpdateIntent = new Intent(mService.getApplicationContext(), MainActivity.class);
					if (mUpdateIntent == null) {
						WCLog.d(TAG, "mUpdateIntent is null");
						return;
					}

					mUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				    mPendingIntent = PendingIntent.getActivity(mService.getApplicationContext(), 0, mUpdateIntent, 0);
					if (mPendingIntent == null) {
						WCLog.d(TAG, "mPendingIntent is null");
					}
					mNotification.contentIntent = mPendingIntent;
					if (mNotificationManager == null) {
						WCLog.d(TAG, "mNotificationManager is null");
					} else {
						// Posted under parseAccountId(watchAccount) + 20, the same id the handler
						// later uses with arg2 + 20.
						mNotificationManager.notify(parseAccountId(watchAccount) + 20, mNotification);
					}
			}
		}
}
