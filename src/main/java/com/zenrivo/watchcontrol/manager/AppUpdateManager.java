/*
 * Checks an update server for a newer build of this app, asks the user through dialog activities,
 * then downloads the package with resumable HTTP and hands it to the system installer.
 * getPhoneStateInfo gathers version and device values, checkVersionFormServer sends them from a
 * pooled AsyncTask, and parseJsonData turns the reply into a map. Background work never touches
 * the UI directly: it posts numbered messages to mHandler, which updates one status-bar
 * notification (id 16) or starts activities. startDownload must run first, because it sets the
 * strings the handler shows and creates the notification objects that the handler later changes.
 */
package com.zenrivo.watchcontrol.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.PhoneStateItem;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.UpdateDialogActivity;
import com.zenrivo.watchcontrol.ui.UpdateWifiAlertDialogActivity;
import com.zenrivo.watchcontrol.ui.WatcherActivity;
import com.zenrivo.watchcontrol.utils.FileUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;
import com.zenrivo.watchcontrol.utils.UpdateUtil;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance is normally reached through getInstance. Its notification objects and
 * download counters are instance fields, so two downloads running at the same time would overwrite
 * each other's state.
 */
public class AppUpdateManager {
    
    private static final String TAG = "UpdateAPKManager";
    private Context mContext;

    /**
     * Created lazily by getInstance and kept for the life of the process, together with the
     * context passed on the first call.
     */
    private static AppUpdateManager sUpdateAPKManager = null;
    /**
     * These notification objects are null until createNotification runs. Handler cases 0, 1, 3 and
     * 4 use them without null checks, so a download must only be started through startDownload or
     * after createNotification.
     */
    private NotificationManager mNotificationManager = null; // 状态栏消息管理器
    private Notification mNotification = null; // 状态栏通知
    private Intent mUpdateIntent = null; // 跳转的intent
    private PendingIntent mPendingIntent = null; // 启动intent的句柄
    private RemoteViews mContentView = null; // 布局
    /**
     * Stays null until setReceiveControlListener is called. The version-check task tests for null
     * before notifying it of any server reply.
     */
    private DataControlListener.OperationControlListener mListener;

    /**
     * These device fields are filled as a side effect of getPhoneStateInfo and are kept after it
     * returns.
     */
    private int localVersion; // 版本号
    private String packageName; // 包名
    private String deviceName; // 设备类型:品牌名-型号名
    private String modelName; // 系统构建显示名
    private String imei; // 设备唯一标识
    private String locale; // 国家地区简写:语言名-国家名

    /**
     * Expected final file length in bytes, set by downloadUpdateFile as the response's content
     * length plus any bytes kept from an earlier partial download. createDownloadFileThread
     * compares the returned byte count against it.
     */
    private int totalSize; // 文件总大小
    /**
     * Last percentage posted to the handler. It is never reset in this class, so on the singleton
     * it carries over from one download to the next.
     */
    private int downloadPercent = 0; // 文件下载百分比
    /**
     * Set in startDownload and read by the handler and createNotification as notification title
     * and result text.
     */
    private String app_name;
    private String mDownOK;
    private String mDownFail;

    /**
     * 下载进度、下载结果及服务器返回消息处理
     */
    private Handler mHandler = new Handler() {
        // Runs on the looper of the thread that built this manager. Codes: 1 progress, 0 failure,
        // 3 done, 4 timeout, 2 server offers an update, 7 download would use a non-Wi-Fi link.
        // Codes 0, 1, 3 and 4 reuse notification id 16, so each one replaces the same status-bar
        // entry rather than adding a new one.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // 下载进度

                // Set again on every progress tick, so the downloading flag stays true while
                // progress keeps arriving.
                UpdateUtil.setIsDownloading(true);

                // msg.arg1 holds the whole percentage computed in downloadUpdateFile, for example
                // 42 gives the text "42%" and a bar at 42 of 100.
                mContentView.setTextViewText(R.id.notificationPercent, msg.arg1
                        + "%");
                mContentView.setProgressBar(R.id.notificationProgress, 100,
                        msg.arg1, false);

                // Stops the user from swiping the notification away while the transfer is running.
                mNotification.flags |= Notification.FLAG_NO_CLEAR; 

                mNotificationManager.notify(16,
                        mNotification);
                break;
            case 0: // 下载失败
                UpdateUtil.setIsDownloading(false);
                WCLog.d(TAG, "download error,pls check network or others");
                // Clearing this flag lets a later startDownload over Wi-Fi begin a new download,
                // because startDownload only starts one while the flag is false.
                WatchControlApplication.getInstance().setIsAppNotification(false);
                // Assigning the flag, rather than OR-ing it in, drops the no-clear flag set during
                // progress, so the failure notice can be dismissed by tapping it.
                mNotification.flags = Notification.FLAG_AUTO_CANCEL; 
                // setLatestEventInfo swaps the custom progress layout for the standard
                // title-and-text view, so the progress bar disappears from this point on.
                mNotification.setLatestEventInfo(mContext, app_name,
                        mDownFail, mPendingIntent);
                mNotificationManager.notify(16,
                        mNotification);

                break;
            case 3: // 下载完成
                // Same preference file, opened multi-process, that the version check writes its
                // OTA flag into.
                SharedPreferences sharedPreferences = WatchControlApplication.getInstance()
                        .getApplicationContext()
                        .getSharedPreferences("com.zenrivo.watchcontrol.preference",
                                Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor=sharedPreferences.edit();
                // Clears the saved update state so that a finished download is not offered again.
                // The three removals are committed in a single commit.
                editor.remove("OTA").remove("downloadurl").remove("apkfilename");
                editor.commit();
                UpdateUtil.setIsDownloading(false);
                WCLog.d(TAG, "download complete!");
                WatchControlApplication.getInstance().setIsAppNotification(false);
                // The install target is FileUtil.updateFile, the same path that
                // createDownloadFileThread wrote to.
                Uri uri = Uri.fromFile(FileUtil.updateFile);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(uri,
                        "application/vnd.android.package-archive");
                // This replaces the pending intent from createNotification, so tapping the
                // finished notification opens the package installer instead of WatcherActivity.
                mPendingIntent = PendingIntent.getActivity(mContext, 0, installIntent,
                        0);

                mNotification.flags = Notification.FLAG_AUTO_CANCEL; 

                if (mPendingIntent == null) {
                    WCLog.d(TAG, "mPendingIntent is null");
                } else {
                    mNotification.setLatestEventInfo(mContext, app_name,
                            mDownOK, mPendingIntent);
                    mNotificationManager.notify(16,
                            mNotification);
                }
                break;
                
            case 4: // 连接超时
                UpdateUtil.setIsDownloading(true);
                WCLog.d(TAG, "download connect timout");
                WatchControlApplication.getInstance().setIsAppNotification(false);
                // OR-ing keeps any flags already present, including the no-clear flag from
                // progress updates.
                mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotification.setLatestEventInfo(
                        mContext,
                        app_name,
                        mContext.getResources().getString(
                                R.string.connection_time_out), mPendingIntent);
                mNotificationManager.notify(16,
                        mNotification);

                break;
                
            /**由服务器返回，提示是否更新版本**/    
            case 2:
                WCLog.d(TAG, "receive correct response from server,start download!");
                // The bundle keys are the ones UpdateParseStateInfoFromServer fills for ecode 1.
                // Missing keys come back as null for strings and 0 for ints.
                String downloadurl = msg.getData().getString(
                        "updateurl");

                String updateversion = msg.getData().getString(
                        "updateversion");
                String apkfilename = msg.getData().getString(
                        "apkfilename");
                String updatedesc = msg.getData().getString(
                        "updatedesc");
                
                int updatemust = msg.getData().getInt(
                        "updatemust");

                int filesize = msg.getData().getInt(
                        "filesize");
                Intent intent = new Intent();
                intent.setClass(mContext, UpdateDialogActivity.class);
                // A new-task flag is required to start an activity from a context that may not be
                // an Activity, such as the application context held by the singleton.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("updateurl", downloadurl);
                intent.putExtra("updateversion",
                        updateversion);
                intent.putExtra("apkfilename", apkfilename);
                intent.putExtra("updatedesc",
                        updatedesc);
                intent.putExtra("updatemust", updatemust);
                intent.putExtra("filesize", filesize);
                intent.putExtra("downloadtype",
                        5); 
                mContext.startActivity(intent);
                break;
                
            /**非wifi连接时弹出提示**/    
            case 7:
                // Passes the file name and the full download URL, already carrying oldversion, so
                // that the alert activity has what it needs to start the same download.
                Intent intentWifiAlert = new Intent();
                intentWifiAlert.setClass(mContext,
                        UpdateWifiAlertDialogActivity.class);
                intentWifiAlert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentWifiAlert.putExtra("filename",
                        msg.getData().getString("filename"));
                intentWifiAlert.putExtra("url", msg.getData()
                        .getString(("url")));
                mContext.startActivity(intentWifiAlert);
                break;

            default:
                // Any code not listed above is only logged. This includes the message that
                // sendConnectTimeout posts with code 4, which instead lands in the timeout case.
                WCLog.d(TAG, "handle non-knowed message!");
                break;
            }
        }
    };

    /**
     * Only stores the context. The handler is created with the instance and is bound to the
     * calling thread's looper.
     */
    public AppUpdateManager(Context context) {
        mContext = context;
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still yield a single instance.
     * Contexts passed on later calls are ignored.
     */
    public static synchronized AppUpdateManager getInstance(Context context) {
        if (sUpdateAPKManager == null) {
            sUpdateAPKManager = new AppUpdateManager(context);
        }
        return sUpdateAPKManager;
    }

    /**
     * Returns null if package info or the telephony service is unavailable, or if the package
     * lookup throws. Callers that chain a method call onto the result will then fail.
     */
    public PhoneStateItem getPhoneStateInfo() {
        PackageInfo packageInfo = null;
        TelephonyManager tManager = null;
        PhoneStateItem item = null;
        try {
            packageInfo = mContext
                    .getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);

            tManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (packageInfo == null || tManager == null) {
                LogWriter.e(TAG,
                        "[AppUpdateManager][getPhoneStateInfo]packageInfo = "
                                + packageInfo + " tManager = " + tManager);
                return null;
            }
            localVersion = packageInfo.versionCode;
            // Spaces are stripped from each value because checkVersionFormServer appends them into
            // the query string without URL encoding.
            packageName = packageInfo.packageName.replaceAll(" ", "");
            // Device name is brand and model joined by a hyphen. A brand "Acme" with model "W 1"
            // gives "Acme-W1".
            deviceName = Build.BRAND.replaceAll(" ", "") + "-"
                    + Build.MODEL.replaceAll(" ", "");
            modelName = Build.DISPLAY.replaceAll(" ", "");

            imei = tManager.getDeviceId();
            if (imei != null) {
                imei.replaceAll(" ", "");
            } else { 
                // With no device id from telephony, a fixed literal is sent in its place.
                imei = "860955027924862";
            }
            // Language and country joined by a hyphen. An English, United States default locale
            // gives "en-US".
            locale = Locale.getDefault().getLanguage().replaceAll(" ", "")
                    + "-" + Locale.getDefault().getCountry().replaceAll(" ", "");
            WCLog.d(TAG, "[AppUpdateManager][getPhoneStateInfo] "
                    + "localVersion:" + localVersion + " packageName:"
                    + packageName + " deviceName:" + deviceName + " modelName:"
                    + modelName + " imei:" + imei + " locale:" + locale);
            item = new PhoneStateItem(localVersion, packageName, deviceName,
                    modelName, imei, locale);
        } catch (PackageManager.NameNotFoundException e) {
            LogWriter
                    .e(TAG, "getPhoneStateInfo " + e.getMessage());
        }
        return item;

    }

    /** 从服务器检查软件是否有更新或升级 */
    public void checkVersionFormServer(PhoneStateItem item) {
        // 生成请求的字符串
        StringBuilder sb = new StringBuilder();
        // Values go in as they are, without encoding. This is why getPhoneStateInfo strips spaces
        // beforehand.
        sb.append("http://update.example/OtaApi/appupdate/showupdate?").append("versionCode=")
                .append(item.getLocalVersion()).append("&packageName=")
                .append(item.getPackageName()).append("&returnType=j")
                .append("&foxNo=").append(item.getDeviceName())
                .append("&area=").append(item.getModelName()).append("&IMEI=")
                .append(item.getImei()).append("&locale=")
                .append(item.getLocale()).append("&arcDown=Y");
        LogWriter.d(TAG, "request string : " + sb.toString());

        UpdateParseStateInfoFromServer updateParseStateInfoFromServer = new UpdateParseStateInfoFromServer();
        updateParseStateInfoFromServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                sb.toString());
    }
    
    /**
     * Runs the version check off the main thread and reports back only through mHandler, toasts,
     * preferences and the listener. It has no result type and no onPostExecute.
     */
    class UpdateParseStateInfoFromServer extends AsyncTask<Object, Void, Void>{

        @Override
        protected Void doInBackground(Object... params) {

            HttpResponse httpResponse;
            String url = (String) params[0];
            WCLog.d(TAG, "doInBackgroud start! url:" + url);
            HttpGet httpRequest = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            // 设置请求超时10秒
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
                    10 * 1000);
            // 设置等待数据超时10秒
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10 * 1000);
            Map<String, Object> ret = new HashMap<String, Object>();
            Message msg = new Message();
            WCLog.d(TAG, "====UpdateParseStateInfoFromServer start====");
            try {
                // With no network, only a toast is shown. No request is made and the listener is
                // not called.
                if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    WatchControlApplication.getInstance().showCommonToast(mContext.getResources().getString(R.string.check_the_network_settings));
                }else {
                    httpResponse = httpClient.execute(httpRequest);
                    LogWriter.d(TAG, "the response code = "
                            + httpResponse.getStatusLine().getStatusCode());

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        // The listener is told on any reply, 200 here and any other status in the
                        // else branch, but not when no network was found or an exception was
                        // thrown.
                        if (mListener != null) {
                            mListener.onAppUpgradResponse();
                        }
                        WatchControlApplication.getInstance().setIsAppUpdate(true);
                        String strResult = EntityUtils.toString(httpResponse
                                .getEntity());
                        WCLog.d(TAG, "receive server response: " + strResult);
                        if (strResult != null && strResult.length() > 0) {
                             // A reply that is not a one-element JSON array, or that fails to
                             // parse, yields null and falls to the request-failed toast.
                             ret = parseJsonData(strResult);
                          if (ret != null && ret.size() > 0) {
                            // The cast is safe whenever parseJsonData returns a non-empty map,
                            // because that map always contains ecode.
                            int eCode = (Integer) ret.get("ecode");
                            WCLog.d(TAG,
                            "receive server response ecode = " + eCode);
                            SharedPreferences sharedPreferences = WatchControlApplication.getInstance()
                                    .getApplicationContext().getSharedPreferences("com.zenrivo.watchcontrol.preference",
                                    Context.MODE_MULTI_PROCESS);
                            
                            switch (eCode) {
                            case 1:/**版本需要更新**/
                                Bundle data = new Bundle();
                                data.putString("updateversion",
                                        (String) ret
                                                .get("updateversion"));
                                data.putString("updateurl",
                                        (String) ret
                                                .get("updateurl"));
                                data.putString("apkfilename",
                                        (String) ret
                                                .get("apkfilename"));
                                data.putString("updatedesc",
                                        (String) ret
                                                .get("updatedesc"));
                                data.putInt("updatemust",
                                        (Integer) ret
                                                .get("updatemust"));
                                data.putInt("filesize",
                                        (Integer) ret
                                                .get("filesize"));
                                msg.setData(data);
                                // Code 2 hands the update details to the handler thread, which
                                // starts UpdateDialogActivity with them.
                                msg.what = 2;
                                mHandler.sendMessage(msg);
                                break;
                            case 0:/**不需要更新**/
                                WCLog.d(TAG, "local software version is latest");
                                // With no update pending, the OTA flag is stored as false. The
                                // toast appears only when the check came from a user click, and
                                // the click flag is reset so later automatic checks stay silent.
                                sharedPreferences.edit()
                                .putBoolean("OTA"
                                        , false).commit();
                                if (WatchControlApplication.getInstance().getIsClickAppUpdate()) {
                                    WatchControlApplication.getInstance().setIsClickAppUpdate(false);
                                    WatchControlApplication.getInstance().showCommonToast(R.string.update_latest_version);
                                }
                                break;
                            case -1:/** params请求参数错误 **/
                                LogWriter.e(TAG,
                                        "the params error of request string! url:"
                                                + url);
                                break;
                            case -2:/** 服务器系统错误 **/
                                LogWriter.e(TAG,
                                        "the server system error! url:"
                                                + url);
                                break;

                            default:
                                break;
                            }
                          } else {
                            WCLog.d(TAG, "strResult is null or length less than 0");
                            WatchControlApplication.getInstance().showCommonToast(R.string.update_request_fail);
                          }
                        } else {
                            WatchControlApplication.getInstance().showCommonToast(R.string.update_request_fail);
                        }

                    } else {
                        if (mListener != null) {
                            mListener.onAppUpgradResponse();
                        }
                        WatchControlApplication.getInstance().showCommonToast(R.string.update_request_fail);
                        WCLog.d(TAG,
                                "get server response error,statuscode = "
                                        + httpResponse.getStatusLine()
                                                .getStatusCode());
                    }

                }

            } catch (Exception e) {
               LogWriter.d(
                        TAG,
                        "[UpdateParseStateInfoFromServer]CheckVersionFormServer "
                                + e.getMessage());
            }
            return null;
        }

    }
  
    /**
     * Replaces any earlier listener. Passing null turns off the reply callbacks.
     */
    public void setReceiveControlListener(DataControlListener.OperationControlListener listener) {
        this.mListener = listener;
    }

    /**
     * Expects a JSON array holding exactly one object. For example, [{"ecode":0}] gives a map with
     * only ecode=0, while [] or a two-element array gives null.
     */
    public Map<String, Object> parseJsonData(String data) {
        Map<String, Object> result = null;
        JSONException jsonException = null;
        try {
            result = new HashMap<String, Object>();
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray.length() == 1) {
                jsonObject = jsonArray.getJSONObject(0);
                int ecode = jsonObject.getInt("ecode");
                result.put("ecode", ecode);
                // For ecode 1 all six fields are required. If any is missing, getString or getInt
                // throws and the whole result becomes null.
                if (1 == ecode) {
                    String updatedesc = jsonObject
                            .getString("updatedesc");
                    String updateversion = jsonObject
                            .getString("updateversion");
                    String updateurl = jsonObject
                            .getString("updateurl");
                    String filename = jsonObject
                            .getString("apkfilename");
                    int updatemust = jsonObject
                            .getInt("updatemust");
                    int filesize = jsonObject
                            .getInt("filesize");
                    result.put("updatedesc", updatedesc);
                    result.put("updateversion", updateversion);
                    result.put("updateurl", updateurl);
                    result.put("apkfilename", filename);
                    result.put("updatemust", updatemust);
                    result.put("filesize", filesize);
    
                    WCLog.d(TAG,
                            "[AppUpdateManager][parseJsonData]" + "updatedesc="
                                    + updatedesc + " ecode=" + ecode
                                    + " updateversion=" + updateversion
                                    + " updateurl=" + updateurl + " filename="
                                    + filename + " updatemust=" + updatemust + " filesize="
                                    + filesize);
                }
            } else {
                result = null;
                WCLog.d(TAG, "[UpdateAPKManager][parseJsonData]"
                        + "server response json data great than one object");
            }
        } catch (JSONException e) {
            jsonException = e;
            LogWriter
                    .e(TAG, "[AppUpdateManager][parseJsonData]"
                            + "exception:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // Any parse error turns the result into null, even if some entries were already added.
            // Callers therefore see either a complete map or null.
            if(jsonException != null){
                result = null;
            }
        }
        return result;
    }

    /** 下载文件前检测网络是否可用及是否为wifi连接 */
    public void startDownload(String url, String filename) {
        // These strings are read by the handler when showing progress and results, so they have to
        // be set here before any download message is posted.
        app_name = mContext.getResources().getString(R.string.app_name);
        // A null file name falls back to the app's display name.
        if (null == filename) {
            filename = (mContext.getResources().getString(R.string.app_name));
        }
        mDownOK = mContext.getResources()
                .getString(R.string.update_download_ok);
        mDownFail = mContext.getResources().getString(
                R.string.update_download_fail);

        // Adds the installed version code to the URL, which is assumed to already contain a query
        // part. getPhoneStateInfo must succeed here, or the chained call throws.
        String downloadURL = url + "&oldversion="
                + getPhoneStateInfo().getLocalVersion();
        if (!NetworkUtil.isNetworkAvailable(mContext)) {/** 无网络连接 **/
            WatchControlApplication.getInstance().showCommonToast(mContext.getResources().getString(R.string.check_the_network_settings));
        }else if (NetworkUtil.isWifiConnect(mContext)) {/** wifi连接 **/
            // The flag turns true once the server answers 200 or 206 and false on failure, timeout
            // or completion. This prevents a second download from starting while one is active.
            if (!WatchControlApplication.getInstance().getIsAppNotification()) {
                // The order matters: the file is prepared first, then the notification the handler
                // will update, and only then the thread that posts progress to it.
                FileUtil.createFile(filename);
                createNotification();
                createDownloadFileThread(downloadURL);
            }
            return;
        }else {
            WCLog.d(TAG, "[startDownload][isnotWifiConnect] is not WifiConnect");
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("filename", filename);
            data.putString("url", downloadURL);
            msg.setData(data);
            // Off Wi-Fi, nothing is downloaded here. Code 7 passes the file name and URL to an
            // alert activity for the user to decide.
            msg.what = 7;
            mHandler.sendMessage(msg);

        }
    }

    /**
     * Downloads on a plain thread into FileUtil.updateFile. It judges success by comparing the
     * returned byte count with totalSize, which downloadUpdateFile sets during the same call.
     */
    public void createDownloadFileThread(String url) {
        // 启动新线程下载软件
        final Message message = new Message();
        final String downloadURL = url;
        // down new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long downloadSize = downloadUpdateFile(downloadURL, FileUtil.updateFile.toString());

                    WCLog.d(TAG, "downloadSize = " + downloadSize);
                    // A short count posts failure (0), and a count that reaches totalSize posts
                    // completion (3). For example, 1000 of 1000 bytes is complete, while 950 of
                    // 1000 is a failure.
                    if (downloadSize < totalSize) {
                        LogWriter.d(TAG, "downloadSize < totalSize , downloadSize = " + downloadSize);
                        message.what = 0;
                        mHandler.sendMessage(message);
                    } else if (downloadSize == 0) {
                    } else {
                        message.what = 3;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    // send error Message
                    WCLog.d(TAG, "exception: " + e.getMessage());
                    message.what = 0;
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Builds the progress notification at 0%, which opens WatcherActivity when tapped, and posts
     * it under id 16. Each early return leaves the remaining fields as they were.
     */
    public void createNotification() {
        // create notification
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mNotification = new Notification();
        if (mNotification == null) {
            WCLog.d(TAG, "mNotification is null");
            return;
        }
        mNotification.icon = R.drawable.ab_icon;
        mNotification.tickerText = mContext.getResources().getString(
                R.string.update_notify_tick);

        // set remoteview
        mContentView = new RemoteViews(mContext.getPackageName(),
                R.layout.notification_item);
        if (mContentView == null) {
            WCLog.d(TAG, "mContentView is null");
            return;
        }

        // The title is the ticker text followed by app_name, so startDownload has to set app_name
        // before this runs.
        mContentView.setTextViewText(
                R.id.notificationTitle,
                mContext.getResources().getString(R.string.update_notify_tick)
                        + app_name);
        mContentView.setTextViewText(R.id.notificationPercent, "0%");
        mContentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
        mNotification.contentView = mContentView;

        mUpdateIntent = new Intent(mContext, WatcherActivity.class);

        if (mUpdateIntent == null) {
            WCLog.d(TAG, "mUpdateIntent is null");
            return;
        }

        // Single-top means that tapping the notification reuses a WatcherActivity that is already
        // on top instead of stacking a new one.
        mUpdateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 最前一个activity

        mPendingIntent = PendingIntent.getActivity(mContext, 0, mUpdateIntent,
                0);

        if (mPendingIntent == null) {
            WCLog.d(TAG, "mPendingIntent is null");
        }

        mNotification.contentIntent = mPendingIntent;

        if (mNotificationManager == null) {
            WCLog.d(TAG, "mNotificationManager is null");
            return;
        }

        mNotificationManager.notify(16, mNotification);
    }

    /**
     * Looks up the notification service on demand, so cancelling works even if createNotification
     * never ran.
     */
    public void cancelNotification() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.cancel(16);
    }

    /**
     * Appends to or restarts the file at the given path and returns the byte count on disk,
     * counting bytes kept from before. It posts progress messages (1) itself, and posts failure
     * (0) or timeout (4) when the URL or I/O fails.
     */
    public long downloadUpdateFile(String down_url, String file) {
    int down_step = 1;
    long downloadCount = 0;
    int updateCount = 0;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    URL url = null;
    HttpURLConnection httpURLConnection = null;
    try {
        url = new URL(down_url);
        httpURLConnection = (HttpURLConnection) url.openConnection();
        if (httpURLConnection != null) {
            File out = new File(file);
            httpURLConnection.setConnectTimeout(10000);
            httpURLConnection.setReadTimeout(10000);
            // Asks for the bytes from the file's current length onward. A file already holding 300
            // bytes requests "bytes=300-", and an empty or new file requests everything from 0.
            httpURLConnection.setRequestProperty("Range",
                    "bytes=" + out.length() + "-");

            LogWriter.d(TAG, "out.length = " + out.length());
            // Earlier bytes are kept only when the server honours the range with 206. On a 200
            // reply, existing is 0 and the file is later cut back to empty and rewritten from the
            // start.
            long existing = httpURLConnection.getResponseCode() == 206 ? out.length() : 0;
            // On 206 the content length covers only the remaining part. Kept 300 bytes plus a
            // 700-byte reply gives a totalSize of 1000.
            totalSize = httpURLConnection.getContentLength() + (int) existing;
            WCLog.d(TAG,
                    "[downloadUpdateFile] download response code = "
                            + httpURLConnection.getResponseCode()
                            + "totalsize = " + totalSize);
            if (httpURLConnection.getResponseCode() == 200 || httpURLConnection.getResponseCode() == 206) {
                // Set here, before any bytes arrive, so that a second startDownload over Wi-Fi is
                // blocked as soon as the server accepts.
                WatchControlApplication.getInstance().setIsAppNotification(true);
               inputStream = httpURLConnection.getInputStream();
                RandomAccessFile fos = new RandomAccessFile(out, "rw");
                Message msg;
                byte buffer[] = new byte[1024];
                int readsize = 0;
                downloadCount = existing;
                if (inputStream == null || fos == null) {
                    WCLog.d(TAG,
                            "[downloadUpdateFile] inputStream or outputStream is null ");
                } else {
                    // Cutting the file to the kept length and seeking to its end makes sure the
                    // writes continue right after the bytes already confirmed by the 206 reply.
                    fos.setLength(downloadCount);
                    fos.seek(downloadCount);
                    // The starting percentage follows from the bytes kept: 300 of 1000 gives 30,
                    // so a resumed download does not post percentages below 30.
                    updateCount = (int) (downloadCount * 100 / totalSize);
                    while ((readsize = inputStream.read(buffer)) != -1) {
                        msg = mHandler.obtainMessage();
                        fos.write(buffer, 0, readsize);
                        downloadCount += readsize;
                        // updateCount rises by at most one per 1024-byte chunk, and only once the
                        // real percentage is at least one past it. At 320 of 1000 bytes, 32 minus
                        // 1 is at least 30, so updateCount becomes 31.
                        if (updateCount == 0
                                || (downloadCount * 100 / totalSize - down_step) >= updateCount) {
                            updateCount += down_step; // 变化量大于1才更新
                            // A percentage is posted only when it is higher than the last one
                            // posted. Repeated values therefore do not flood the handler.
                            if (downloadPercent < updateCount) {// 当前百分比增大才更新
                                msg.what = 1;
                                msg.arg1 = updateCount;
                                mHandler.sendMessage(msg);
                            }
                            downloadPercent = updateCount;
                        }
                    }
                }
            } else {
                // Any status other than 200 or 206 shows a toast and returns a count of 0.
                // createDownloadFileThread then reports a failure whenever totalSize is positive.
                WatchControlApplication.getInstance().showCommonToast(R.string.download_timeout);
                WCLog.d(TAG,
                        "[downloadUpdateFile] connect timeout , please check network! responsecode = "
                                + httpURLConnection.getResponseCode());
            }
        } else {
            WCLog.d(TAG,
                    "[downloadUpdateFile] httpURLConncet is null");
        }
    } catch (MalformedURLException e) {
        LogWriter.d(TAG,
                "[downloadUpdateFile]MalformedURLException" + e.getMessage());
        e.printStackTrace();
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        mHandler.sendMessage(msg);
    } catch (SocketTimeoutException e) {
        LogWriter.d(TAG, "[downloadUpdateFile]SocketTimeoutException !"
                + e.getMessage());
        e.printStackTrace();
        Message msg = mHandler.obtainMessage();
        msg.what = 4;
        mHandler.sendMessage(msg);
    } catch (IOException e) {
        LogWriter.d(TAG,
                "[downloadUpdateFile]IOException" + e.getMessage());
        e.printStackTrace();
        Message msg = mHandler.obtainMessage();
        msg.what = 0;
        mHandler.sendMessage(msg);
    } finally {
        // The connection and the input stream are released whether the transfer finished or threw.
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    return downloadCount;
}
    /** install new apk */

    public void installApk(File fileName) {
        Uri uri = Uri.fromFile(fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /** Send timeout message */
    private static void sendConnectTimeout(Handler handler,
            HttpURLConnection conn) {
        if (conn != null) {
            WCLog.d(TAG, "sendConnectTimeout start");
            Message msg = handler
                    .obtainMessage(4);
            msg.obj = conn;
            handler.sendMessage(msg);
        }
    }

    /** Remove connect timer message */
    private static void removeTimerMessage(Handler handler) {
        Log.d(TAG, "[removeTimerMessage] remove timer message");
        handler.removeMessages(4);
    }
}
