/*
 * Sends location and monitoring commands to a watch and handles its replies as XMPP messages.
 * requestLocation and requestMonitorWatch build PackItems through PackManager and pass them to the
 * service. packToData turns items with command 16384 or 16386 into messages, and unPackFromData
 * turns incoming messages into PackItems with typed param maps, which receiveData then dispatches
 * by command. A successful location reply is saved to per-watch SharedPreferences and then passed
 * to the registered listener. The inner HandlerThread checks a posted location against the stored
 * electronic fences and broadcasts entry or exit notices, keeping an unconfirmed cell-based fix in
 * a static field that all instances share.
 */
package com.zenrivo.watchcontrol.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.amap.api.maps.model.LatLng;
import com.zenrivo.watchcontrol.item.AttentionInfoItem;
import com.zenrivo.watchcontrol.item.ElectronicFenceItem;
import com.zenrivo.watchcontrol.lbs.BaseStationInfo;
import com.zenrivo.watchcontrol.manager.PackManager.PackItem;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.GeoFenceUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class RequestLocationManager extends BaseManager {

    private static final String TAG = "RequestLocationManager";

    /**
     * Set through setRequestLocationListener and may be null, so every callback in receiveData
     * checks it first.
     */
    private DataControlListener.RequestLocationListener mListener;

    // 监护儿童手机号码
    private static final String MONITOR_PHONE_NUMBER_KEY = "phonenumber";

    // 目标 Watch 的 jid
    private static final String CONNECT_JID_KEY = "connectjid";

    private static final String ENVIRONMENT_KEY = "Environment";
    private static final String SIGNAL_KEY = "Signal";

    // 手表坐标
    private static final String GPS_BAIDU_LONGITUDE_KEY = "gpsbaidulon";
    private static final String GPS_BAIDU_LATITUDE_KEY = "gpsbaidulat";

    // follow 功能对方手机
    private static final String FOLLOW_LONGITUDE_KEY = "followlon";
    private static final String FOLLOW_LATITUDE_KEY = "followlat";

    public RequestLocationManager(ConntectService service, String sender) {
        super(service, sender);
    }

    /**
     * 请求孩子的手机或手表定位
     */
    public boolean requestLocation(int locmode, String receiver) {

        // The request carries no parameters, and packToData addresses command 16384 to the current
        // watch's JID rather than to receiver, which only appears as an attribute; the answer
        // comes back as command 16385 through unPackFromData and receiveData.
        Map<String, Object> param = new HashMap<String, Object>();
        PackItem packItem = PackManager.getInstance(mService).createPackItem(
                16384, mSender, receiver, param, locmode);

        return mService.sendData(packItem);
    }

    /**
     * 向手表发起监护请求
     */
    public boolean requestMonitorWatch(String monitornumber, String receiver, int method) {

        Map<String, Object> param = new HashMap<String, Object>();
        // The monitoring number is the only parameter; packToData copies it to the phonenumber
        // attribute only when this key is present.
        param.put(MONITOR_PHONE_NUMBER_KEY, monitornumber);

        PackItem item = PackManager.getInstance(mService).createPackItem(
                16386, mSender, receiver, param, method);

        return mService.sendData(item);
    }

    /**
     * Expects items from unPackFromData, whose param values are already typed (Boolean response,
     * Double coordinates, Long timestamp, Integer mode, battery and cell count), so a missing key
     * makes the cast or unboxing throw instead of being skipped; commands other than 16385, 16387
     * and 16393 are ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void receiveData(PackItem item) {

        boolean res = false;

        Map<String, Object> param = item.mParam;
        switch (item.mCommand) {
            case 16385:

                // unPackFromData stores true only when the response attribute parses to 1, so a
                // reply carrying 0 ends in onSendLocateFail.
                res = (Boolean) param.get("response");
                if (res) {
                    // 手表回复了该指令

                    double longitude,
                    latitude,
                    gpslongitude,
                    gpslatitude;
                    long sourcetimestamp;
                    int locationmode,
                    batterylevel,
                    cellcount;
                    longitude = (Double) param.get("longitude");
                    latitude = (Double) param.get("latitude");
                    // The reported coordinates are saved unchanged both as the source pair and as
                    // the plain longitude/latitude pair.
                    gpslongitude = longitude;
                    gpslatitude = latitude;
                    // Already in milliseconds, because unPackFromData converted the attribute with
                    // CommonUtil.convertInfoTimeToMS.
                    sourcetimestamp = (Long) param.get("locationtimestamp");
                    batterylevel = (Integer) param.get("batterypercent");
                    locationmode = (Integer) param.get("locationmode");
                    cellcount = (Integer) param.get("cellcount");
                    String cellInfo = (String) param.get("cellinfo");

                    int gpsfixtime = 0;
                    String gpsinview = null;
                    boolean isGPS = false;
                    // Mode 1 is the satellite case; its fix time arrives as a string and is parsed
                    // here, so a missing or non-numeric gpsfixtime throws NumberFormatException.
                    if (locationmode == 1) {
                        // gps定位
                        isGPS = true;
                        String gpsfixtimestr = (String) param.get("gpsfixtime");
                        gpsfixtime = Integer.parseInt(gpsfixtimestr);
                        gpsinview = (String) param.get("gpsinview");
                    }

                    LatLng ll = new LatLng(latitude, longitude);

                    // Saved before the listener is told, so the per-watch preferences hold this
                    // fix even when no listener is registered; nothing is saved if no watch
                    // account is current.
                    saveData(gpslongitude, gpslatitude, longitude, latitude, sourcetimestamp,
                            locationmode, batterylevel);

                    if (mListener != null) {

                        // A satellite fix passes 0.0, 0.0 in the leading pair and its coordinates
                        // in the trailing arguments, along with the cell list, fix time and
                        // satellites string; other modes use the shorter overload with the cell
                        // count.
                        if (isGPS) {
                            mListener.onSendLocation(0.0, 0.0, sourcetimestamp, locationmode,
                                    batterylevel, mListCellInfo,
                                    ll.longitude, ll.latitude, gpsfixtime, gpsinview);
                        } else {
                            if (mListener != null) {
                                mListener.onSendLocation(ll.longitude, ll.latitude, sourcetimestamp, locationmode,
                                        batterylevel, cellcount);
                            }
                        }
                    }

                } else {
                    // 当前不能定位

                    if (mListener != null) {
                        mListener.onSendLocateFail();
                    }
                }

                break;

            // 孩子手机向本机回复它正在定位
            case 16387:
                if (mListener != null) {
                    mListener.onSendIsLocation();
                }
                break;

            case 16393:
                // 需要判断手机号码是不是 关注儿童， 管理员是本机。
                String phonenumber = (String) param.get(MONITOR_PHONE_NUMBER_KEY);

                // MODE_MULTI_PROCESS reloads the file, so a short number written from another
                // process of the app is seen.
                SharedPreferences pre = mService.getSharedPreferences(
                        "com.zenrivo.watchcontrol.preference",
                        Context.MODE_MULTI_PROCESS);
                String shortNumber = pre.getString("SHORTNUMBER", "");

                // Reported only when the echoed number equals the current client phone, ignoring
                // case, or equals the stored short number; an empty stored short number could
                // match only an empty phonenumber, which unPackFromData already rejects.
                if (mListener != null
                        && (CommonUtil.getCurrentClientPhone().equalsIgnoreCase(phonenumber)
                        || (shortNumber != null && shortNumber.equals(phonenumber)))) {
                    mListener.onGetMonitorResponse();
                }
                break;

        }
    }

    private List<BaseStationInfo> mListCellInfo = new ArrayList<>();

    /**
     * Static, so the pending cell-based fix is shared by every instance and thread; judge sets it
     * to defer a decision and clears it when a GPS fix arrives or a notice is broadcast.
     */
    private static LatLng mLastLocation = null;

    /**
     * Reads back the source coordinates that saveData stored for the current watch account,
     * returning them only when coordinates and timestamp were all written and the fix is at most
     * 30 minutes old, and null otherwise; e.g. a timestamp 1,800,001 ms before now exceeds
     * 1000*60*30 = 1,800,000 and gives null.
     */
    private LatLng getLastSourceLatLon() {

        LatLng ll = null;

        if (CommonUtil.isCurrentWatchAccountEmpty() == false) {
            SharedPreferences pref = mService.getApplicationContext().getSharedPreferences(
                    CommonUtil.getCurrentWatchAccount(), Context.MODE_MULTI_PROCESS);
            String lon = pref.getString("sourcelongitude", "-1");
            String lat = pref.getString("sourcelatitude", "-1");
            String timestamp = pref.getString("locationtimestamp", "0");
            String locationmode = pref.getString("locationmode", "0");
            LogWriter.d(TAG, "Last location:lon = " + lon + ",lat = " + lat);
            // -1 and 0 are the defaults passed above, so these checks mean the keys were never
            // written.
            if (!lon.equalsIgnoreCase("-1") && !lat.equalsIgnoreCase("-1")
                    && !timestamp.equalsIgnoreCase("0")) {
                double deltatime = (System.currentTimeMillis()
                        - Double.parseDouble(timestamp));
                if (deltatime > 1000 * 60 * 30) {
                    // 限定距离当前时间为30分钟
                    return ll;
                } else {
                    ll = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                }
            }
        }
        return ll;
    }

    // 保存关注用户的定位数据
    private void saveData(double sourcelon, double sourcelat, double longitude, double latitude,
                          long timestamp, int locationmode, int batterypercent) {
        // Every value is stored as a string in a preferences file named after the current watch
        // account, so each watch keeps its own last fix; the address is reset to empty each time.
        if (CommonUtil.isCurrentWatchAccountEmpty() == false) {
            SharedPreferences pref = mService.getApplicationContext().getSharedPreferences(
                    CommonUtil.getCurrentWatchAccount(), Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("sourcelongitude", Double.toString(sourcelon));
            editor.putString("sourcelatitude", Double.toString(sourcelat));
            editor.putString("longitude", Double.toString(longitude));
            editor.putString("latitude", Double.toString(latitude));
            editor.putString("locationtimestamp", Long.toString(timestamp));
            editor.putString("locationmode", Integer.toString(locationmode));
            editor.putString("batterypercent", Integer.toString(batterypercent));
            editor.putString("address", "");

            // commit writes synchronously on the calling thread, so the fix is stored before
            // receiveData calls the listener.
            editor.commit();
        }
    }

    public void setRequestLocationListener(DataControlListener.RequestLocationListener l) {
        mListener = l;
    }

    @Override
    public byte[] packToBT(PackItem item) {
        byte[] data = null;

        return data;
    }

    @Override
    public Message packToData(PackItem item) {
        // Builds one message with a single extension in the zzdc / message-attribute namespace,
        // whose attribute names unPackFromData reads back. It returns null when no watch account
        // is current, and for any other command it returns an empty message with no recipient or
        // extension.
        Message msg = new Message();
        DefaultPacketExtension packetEx = new DefaultPacketExtension("zzdc",
                "message-attribute");

        switch (item.mCommand) {
            case 16384:
                // 请求该用户定位
                if (CommonUtil.isCurrentWatchAccountEmpty()) {
                    return null;
                }

                // The destination is always the current watch's JID, whatever item.mReceiver
                // holds.
                msg.setTo(CommonUtil.getCurrentWatchJid());
                packetEx.setValue("command", Integer.toString(item.mCommand));
                packetEx.setValue("sender", item.mSender);
                packetEx.setValue("receiver", item.mReceiver);
                msg.addExtension(packetEx);

                break;

            case 16386:
                if (CommonUtil.isCurrentWatchAccountEmpty()) {
                    return null;
                }

                msg.setTo(CommonUtil.getCurrentWatchJid());
                packetEx.setValue("command", Integer.toString(item.mCommand));
                packetEx.setValue("sender", item.mSender);
                packetEx.setValue("receiver", item.mReceiver);

                // requestMonitorWatch always puts this key, but the check keeps items built
                // elsewhere without a number from adding the attribute.
                if (item.mParam.containsKey(MONITOR_PHONE_NUMBER_KEY)) {
                    packetEx.setValue("phonenumber",
                            (String) item.mParam.get(MONITOR_PHONE_NUMBER_KEY));
                }

                msg.addExtension(packetEx);
                break;

        }

        return msg;
    }

    @Override
    public PackManager.PackItem unPackFromBT(byte[] data) {
        PackItem item = null;

        return item;
    }

    @Override
    public PackManager.PackItem unPackFromData(Message message) {
        PackItem item = null;
        Map<String, Object> param = new HashMap<String, Object>();

        // Returns null when the extension, sender, receiver or a required location field is
        // missing; unparseable numbers throw NumberFormatException instead, as does a missing or
        // non-numeric command at the parseInt below.
        DefaultPacketExtension packetEx = (DefaultPacketExtension) message.getExtension("zzdc",
                "message-attribute");
        if (packetEx == null) {
            return null;
        }

        String fromJid = message.getFrom();
        String sender = packetEx.getValue("sender");
        if (sender == null || sender.isEmpty()) {
            return null;
        }

        String receiver = packetEx.getValue("receiver");
        if (receiver == null || receiver.isEmpty()) {
            return null;
        }

        // 转包为 PackItem 对象

        String commandstr = packetEx.getValue("command");
        if (receiver == null || receiver.isEmpty()) {
            return null;
        }

        LogWriter.d("ReceiveMessage", "msg from " + fromJid + ", command = " + commandstr);
        if (Integer.parseInt(commandstr) == 16385) {
            // 是请求定位回复
            // 根据不同的定位类型，解析不同通讯返回的数据包

            String responsestr = packetEx.getValue("response");
            if (responsestr == null || responsestr.isEmpty()) {
                return null;
            }
            // Only 1 counts as success, e.g. "0" stores false and skips every location field, so
            // receiveData reports a failed locate.
            param.put("response", Integer.parseInt(responsestr) == 1);
            if (Integer.parseInt(responsestr) == 1) {
                // 定位成功的响应数据包
                String locationmodestr = packetEx.getValue("locationmode");
                if (locationmodestr == null || locationmodestr.isEmpty()) {
                    return null;
                }
                param.put("locationmode", Integer.parseInt(locationmodestr));

                // gpsfixtime and gpsinview are stored unchecked as strings; receiveData parses
                // gpsfixtime when it handles mode 1.
                if (Integer.parseInt(locationmodestr) == 1) {
                    // 卫星定位

                    String gpsfixtimestr = packetEx.getValue("gpsfixtime");
                    param.put("gpsfixtime", gpsfixtimestr);
                    String gpsinview = packetEx.getValue("gpsinview");
                    param.put("gpsinview", gpsinview);
                }

                String longitudestr = packetEx.getValue("longitude");
                if (longitudestr == null || longitudestr.isEmpty()) {
                    return null;
                }
                param.put("longitude", Double.parseDouble(longitudestr));

                String latitudestr = packetEx.getValue("latitude");
                if (latitudestr == null || latitudestr.isEmpty()) {
                    return null;
                }
                param.put("latitude", Double.parseDouble(latitudestr));

                String cellcount = packetEx.getValue("cellcount");
                // A missing cellcount makes parseInt throw, while cellinfo may be stored as null.
                param.put("cellcount", Integer.parseInt(cellcount));

                String cellinfo = packetEx.getValue("cellinfo");
                param.put("cellinfo", cellinfo);

                String timestampstr = packetEx.getValue("locationtimestamp");
                if (timestampstr == null || timestampstr.isEmpty()) {
                    return null;
                }
                param.put("locationtimestamp", CommonUtil.convertInfoTimeToMS(timestampstr));

                String batterypercentstr = packetEx.getValue("batterypercent");
                if (batterypercentstr == null || batterypercentstr.isEmpty()) {
                    return null;
                }
                param.put("batterypercent", Integer.parseInt(batterypercentstr));

                LogWriter.d("ReceiveMessage", "mode = " + locationmodestr + ", longitude = "
                        + longitudestr + ", latitude = " + latitudestr
                        + ",batterypercent = " + batterypercentstr + " , timestamp = "
                        + timestampstr);
            }

        } else if (Integer.parseInt(commandstr) == 16393) {
            String phoneNumberValue = packetEx.getValue("phonenumber");
            if (phoneNumberValue == null || phoneNumberValue.isEmpty()) {
                return null;
            }
            param.put("phonenumber", phoneNumberValue);
            LogWriter.d("ReceiveMessage", "number = " + phoneNumberValue);

        }

        // Every parsed item gets 2 in the last slot, and any other command passes through with an
        // empty param map.
        item = PackManager.getInstance(mService).createPackItem(Integer.parseInt(commandstr),
                sender, receiver, param, 2);

        return item;
    }

    /**
     * Runs fence checks on its own looper so database reads and geometry stay off the caller's
     * thread.
     */
    class AnalyseEFThread extends HandlerThread {

        Handler mHandler = null;

        public AnalyseEFThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The handler exists only after the thread is started and its looper prepared;
            // startAnalyse calls made before that are dropped silently because mHandler is still
            // null.
            mHandler = new Handler(getLooper());
        }

        public void startAnalyse(final LatLng latlng, final boolean isGPS) {

            if (mHandler != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        judge(latlng, isGPS);
                    }
                });
            }
        }

        /**
         * Decides whether a fix means entering a fence or leaving the fence of the last alert,
         * broadcasting ACTION_ATTENTION with infotype 2 for entry or 3 for exit. A GPS fix acts at
         * once, while a cell-based fix must be confirmed by the pending fix in mLastLocation lying
         * in, or out of, the same fence. Example: a first cell fix with nothing pending is stored
         * and a new location is requested; a second cell fix inside the same fence then triggers
         * the entry broadcast.
         */
        private void judge(LatLng mLocation, boolean isGPSLocation) {

            // 判断当前位置在哪个区域中

            // 获取上次警报数据
            AttentionInfoItem attentionItem = DataBaseManager.getInstance()
                    .getLastEFAttention(mService.getApplicationContext());
            // 获取这个用户中保存的所有电子围栏
            List<ElectronicFenceItem> list = DataBaseManager.getInstance().getElectronicFenceData(
                    mService.getApplicationContext(),
                    CommonUtil.getCurrentWatchAccount());

            // With no fences nothing is decided and mLastLocation is left unchanged.
            if (list == null || list.size() == 0) {
                return;
            }

            // Sends a fresh location request through requestLocation before returning, so the
            // decision waits for the next fix.
            if (isGPSLocation == false && mLastLocation == null) {
                // 如果是基站定位，而且上次通知没有，则取GPS定位，避免与上次的GPS定位进行匹配
                mLastLocation = mLocation;
                requestLocation(2, "4");
                return;
            } else if (isGPSLocation) {
                mLastLocation = null;
            }

            int length = list.size();
            ElectronicFenceItem lastEFI = null;
            // A last alert of type 2 names its fence; when several fences share that name,
            // ignoring case, the last one is used, and when none does the alert is dropped so the
            // entry search below runs as if no alert existed.
            if (attentionItem != null && Integer.parseInt(attentionItem.getAttentiontype()) == 2) {
                // find the area
                for (int i = 0; i < length; i++) {
                    if (list.get(i).getEFName().equalsIgnoreCase(attentionItem.getAttentioncontent())) {
                        lastEFI = list.get(i);
                    }
                }
                if (lastEFI == null) {
                    attentionItem = null;
                }
            }

            // With no usable entry alert, or a last alert of type 3, the first fence that contains
            // the fix and is confirmed gets an entry broadcast.
            if (attentionItem == null || Integer.parseInt(attentionItem.getAttentiontype()) == 3) {

                for (int i = 0; i < length; i++) {
                    if (GeoFenceUtil
                            .isWatchInSafeArea(list.get(i), mLocation)) {

                        if (isGPSLocation
                                ||
                                (mLastLocation != null
                                        && GeoFenceUtil.isWatchInSafeArea(list.get(i),
                                        mLastLocation))) {

                            // 开始广播函数提醒孩子进入指定区域之内
                            mLastLocation = null;
                            Intent intent = new Intent();
                            intent.setAction("com.zenrivo.watchcontrol.ACTION_ATTENTION");
                            Bundle bundle = new Bundle();
                            bundle.putInt("infotype", 2);
                            bundle.putString("infotime", Long.toString(System.currentTimeMillis()));
                            bundle.putString("saveareaname", list.get(i).getEFName());
                            intent.putExtras(bundle);
                            mService.getApplicationContext().sendBroadcast(intent);
                            return;
                        }
                    }
                }

                // An unconfirmed cell fix becomes the pending one for the next call.
                if (!isGPSLocation) {
                    mLastLocation = mLocation;
                }
                return;
            } else {

                // The fix is outside the fence of the last entry alert, so first look for another
                // fence it has entered, skipping lastEFI by reference.
                if (!GeoFenceUtil.isWatchInSafeArea(lastEFI, mLocation)) {

                    for (int i = 0; i < length; i++) {
                        ElectronicFenceItem item = list.get(i);
                        if (item != lastEFI && GeoFenceUtil
                                .isWatchInSafeArea(item, mLocation)) {

                            if (isGPSLocation
                                    ||
                                    (mLastLocation != null
                                            && GeoFenceUtil.isWatchInSafeArea(item, mLastLocation))) {

                                // 开始广播函数提醒孩子进入指定区域之内
                                mLastLocation = null;
                                Intent intent = new Intent();
                                intent.setAction("com.zenrivo.watchcontrol.ACTION_ATTENTION");
                                Bundle bundle = new Bundle();
                                bundle.putInt("infotype", 2);
                                bundle.putString("infotime",
                                        Long.toString(System.currentTimeMillis()));
                                bundle.putString("saveareaname", list.get(i).getEFName());
                                intent.putExtras(bundle);
                                mService.getApplicationContext().sendBroadcast(intent);
                                return;
                            }
                        }
                    }

                    // 需要判断lastEFI是否已经结束
                    if (GeoFenceUtil.isStartAndEndTimeEffective(lastEFI)) {
                        if (isGPSLocation
                                ||
                                (mLastLocation != null && !GeoFenceUtil.isWatchInSafeArea(
                                        lastEFI, mLastLocation))) {
                            // 开始广播函数提醒孩子离开区域之内
                            mLastLocation = null;
                            Intent intent = new Intent();
                            intent.setAction("com.zenrivo.watchcontrol.ACTION_ATTENTION");
                            Bundle bundle = new Bundle();
                            bundle.putInt("infotype", 3);
                            bundle.putString("infotime", Long.toString(System.currentTimeMillis()));
                            bundle.putString("saveareaname", lastEFI.getEFName());
                            intent.putExtras(bundle);
                            mService.getApplicationContext().sendBroadcast(intent);
                            return;
                        }
                    }

                    if (!isGPSLocation) {
                        mLastLocation = mLocation;
                    }
                } else {

                    // Still inside the last alerted fence, so no notice is sent; a cell fix is
                    // kept as the pending one.
                    if (!isGPSLocation) {
                        mLastLocation = mLocation;
                    }
                }
            }
        }
    }
}
