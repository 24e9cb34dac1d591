/*
 * Runs as a long-lived Android service that is the app's communication hub. On creation it
 * publishes itself through a static instance, fetches singleton managers, builds the per-appId
 * feature managers listed in ConntectUtil, and registers broadcast receivers. Outgoing PackItems
 * go through sendData, which picks Bluetooth or network by the pack's way value. Incoming packs go
 * through receiveData, which forwards each one to the feature manager registered under the pack's
 * sender or receiver id. Feature managers live in eight maps keyed by appId and are created on
 * demand by getSerivce, while a one-minute countdown started through the handler or
 * setCountDownTimer broadcasts the remaining sleep minutes.
 */
package com.zenrivo.watchcontrol.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zenrivo.watchcontrol.MainActivity;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.manager.ActivateManager;
import com.zenrivo.watchcontrol.manager.AppUpdateManager;
import com.zenrivo.watchcontrol.manager.AttentionInfoManager;
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.ControlManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.ElectronicFenceManager;
import com.zenrivo.watchcontrol.manager.FamilyMemberManager;
import com.zenrivo.watchcontrol.manager.ModelManager;
import com.zenrivo.watchcontrol.manager.MyBluetoothManager;
import com.zenrivo.watchcontrol.manager.PackManager.PackItem;
import com.zenrivo.watchcontrol.manager.RequestLocationManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.manager.WatchUpdateManager;
import com.zenrivo.watchcontrol.receiver.AttentionInfoReceiver;
import com.zenrivo.watchcontrol.receiver.ConnectionChangeReceiver;
import com.zenrivo.watchcontrol.ui.WatcherActivity;
import com.zenrivo.watchcontrol.utils.ConntectUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.MyCountDownTimer;
import com.zenrivo.watchcontrol.utils.WCLog;

import java.util.HashMap;
import java.util.Map;

public class ConntectService extends Service {
    /**
     * Message code for mHandler; a message with this code must carry a Long in obj, which becomes
     * the countdown length.
     */
    public static final int START_SLEEP_TIME_IN_UI = 0;
    private static final String TAG = "ConntectService";
    private DataManager mDataManager;
    private AppUpdateManager mAppUpdateManager;
    private MyBluetoothManager mBluetoothManager;
    private WatchManager mWatchManager;
    private ClientAccountManager mAccountManager;

    private AttentionInfoReceiver mAttentionReceiver = new AttentionInfoReceiver();
    private ConnectionChangeReceiver mConnetionReceiver = new ConnectionChangeReceiver();

    /**
     * Each map holds at most one manager per appId for its feature kind; getSerivce fills them
     * lazily and receiveData looks packs up in them by id.
     */
    private Map<String, ElectronicFenceManager> mElectronicServiceMap;
    private Map<String, ControlManager> mControlServiceMap;
    private Map<String, RequestLocationManager> mLocationServiceMap;
    private Map<String, ActivateManager> mActivateServiceMap;
    private Map<String, AttentionInfoManager> mInfoServiceMap;
    private Map<String, FamilyMemberManager> mFamilyServiceMap;
    private Map<String, ModelManager> mModelServiceMap;
    private Map<String, WatchUpdateManager> mWatchUpdateServiceMap;

    /**
     * Holds at most one live timer; setCountDownTimer replaces it and cancelCountDownTimer clears
     * it.
     */
    private MyCountDownTimer mCountDownTimer;

    /**
     * Points at the first created instance and is cleared in onDestroy, so getInstance returns
     * null before onCreate and after destruction; feature managers are constructed with this
     * reference.
     */
    private static ConntectService sMe = null;

    /**
     * Uses the no-argument Handler, so messages run on the looper of the thread that constructs
     * the service, which for a Service is the main thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case START_SLEEP_TIME_IN_UI:
                    // obj must be a Long; its value goes unchanged to setCountDownTimer, which
                    // treats it as milliseconds.
                    long minutes = (Long) msg.obj;
                    setCountDownTimer(minutes);
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initManager because the feature managers built there are constructed
        // with sMe; a later instance does not replace one already stored.
        if (sMe == null) {
            sMe = this;
        }
        // Seven maps are created here; mModelServiceMap is created lazily by getModelService
        // instead.
        if (mElectronicServiceMap == null) {
            mElectronicServiceMap = new HashMap<String, ElectronicFenceManager>();
        }
        if (mControlServiceMap == null) {
            mControlServiceMap = new HashMap<String, ControlManager>();
        }
        if (mLocationServiceMap == null) {
            mLocationServiceMap = new HashMap<String, RequestLocationManager>();
        }
        if (mActivateServiceMap == null) {
            mActivateServiceMap = new HashMap<String, ActivateManager>();
        }
        if (mInfoServiceMap == null) {
            mInfoServiceMap = new HashMap<String, AttentionInfoManager>();
        }
        if (mFamilyServiceMap == null) {
            mFamilyServiceMap = new HashMap<String, FamilyMemberManager>();
        }
        if (mWatchUpdateServiceMap == null) {
            mWatchUpdateServiceMap = new HashMap<String, WatchUpdateManager>();
        }
        initManager();
        WCLog.i(TAG, "Service onCreate");
        IntentFilter atIntentFilter = new IntentFilter();
        atIntentFilter.addAction("com.zenrivo.watchcontrol.ACTION_ATTENTION");
        atIntentFilter.addAction("com.zenrivo.watchcontrol.ACTION_LOGIN_ERROR");
        atIntentFilter.addAction("com.zenrivo.watchcontrol.ACTION_FAMILYMEMBER");
        atIntentFilter.addAction("com.zenrivo.watchcontrol.ACTION_LOGIN_OK");
        // This receiver listens for the same login-error action that accountLoginError broadcasts,
        // so errors raised by this service reach it too; both receivers are unregistered in
        // onDestroy.
        registerReceiver(mAttentionReceiver, atIntentFilter);
        IntentFilter connec = new IntentFilter();
        connec.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnetionReceiver, connec);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // intent can be null when the system restarts the service, so extras are read only when it
        // exists.
        if (intent != null) {
            // The login extra takes precedence: when it is set, showactivity is not checked.
            if (intent.getBooleanExtra("login", false)) {
                mDataManager.reConnect();
            } else if (intent.getBooleanExtra("showactivity", false)) {
                Log.d(TAG, "show activity");
                Intent intent1 = new Intent(this, WatcherActivity.class);
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
            }
        }
        // Runs on every start command; repeating startForeground with the same id replaces the one
        // notification rather than adding another.
        setServiceAsForeground();
        WCLog.i(TAG, "Service onStartCommand");
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    private void setServiceAsForeground() {
        Notification notification = new Notification(R.drawable.swatch,
                getString(R.string.app_name), System.currentTimeMillis());
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Tapping the notification opens MainActivity; CLEAR_TOP brings an existing instance
        // forward by closing the activities above it.
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
                intent, 0);
        notification.setLatestEventInfo(this, getString(R.string.app_name),

        getString(R.string.baby_guard_is_running), pendingintent);
        // The notification was built with swatch, but this reassignment before posting means
        // ab_icon is the icon shown.
        notification.icon = R.drawable.ab_icon;

        // startForeground needs a nonzero id; 273 is the id this notification is posted under.
        startForeground(273, notification);
    }

    /**
     * Fetches the shared singletons, passing the application context to those that take one, then
     * builds the default feature managers.
     */
    public void initManager() {
        mAppUpdateManager = AppUpdateManager.getInstance(getApplicationContext());
        mDataManager = DataManager.getInstance(getApplicationContext());
        mAccountManager = ClientAccountManager.getInstance();
        mWatchManager = WatchManager.getInstance();
        mBluetoothManager = MyBluetoothManager.getInstance(getApplicationContext());
        initDefaultManager();
    }

    /**
     * Each row of INIT_MANAGER_ARRAY is read as appId then serviceName and passed to getSerivce,
     * so those managers exist and can receive packs before anyone asks for them; rows with an
     * unknown name are ignored by getSerivce.
     */
    public void initDefaultManager() {
        final int NUM = ConntectUtil.INIT_MANAGER_ARRAY.length;
        for (int i = 0; i < NUM; i++) {
            String appId = ConntectUtil.INIT_MANAGER_ARRAY[i][0];
            String serviceName = ConntectUtil.INIT_MANAGER_ARRAY[i][1];
            getSerivce(appId, serviceName);
        }
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public AppUpdateManager getAppUpdateManager() {
        return mAppUpdateManager;
    }

    public MyBluetoothManager getBTManager() {
        return mBluetoothManager;
    }

    public WatchManager getWatchManager() {
        return mWatchManager;
    }

    public static ConntectService getInstance() {
        return sMe;
    }

    /**
     * Dispatches case-insensitively on serviceName to the lazy getter for that kind and returns
     * the cached manager for appId, creating it on first request. Returns null when either
     * argument is null or the name matches no kind. Example: calling getSerivce(id,
     * "ControlService") twice yields the same ControlManager both times.
     */
    public Object getSerivce(String appId, String serviceName) {
        Object serivce = null;
        if (appId == null || serviceName == null) {
            return serivce;
        }
        if (serviceName.equalsIgnoreCase("familyservice")) {
            serivce = getFamilyService(appId);
        } else if (serviceName.equalsIgnoreCase("electronicservice")) {
            serivce = getElectronicService(appId);
        } else if (serviceName.equalsIgnoreCase("controlservice")) {
            serivce = getControlService(appId);
        } else if (serviceName.equalsIgnoreCase("requestlocationservice")) {
            serivce = getRequestLocationService(appId);
        } else if (serviceName.equalsIgnoreCase("activateservice")) {
            serivce = getActivateService(appId);
        } else if (serviceName.equalsIgnoreCase("modelservice")) {
            serivce = getModelService(appId);
        } else if (serviceName.equalsIgnoreCase("infoservice")) {
            serivce = getInfoService(appId);
        } else if (serviceName.equalsIgnoreCase("watchupdateservice")) {
            serivce = getWatchUpdateService(appId);
        }
        return serivce;
    }

    /**
     * Drops the cached manager so the next getSerivce call builds a new one. Only the electronic,
     * control, request-location, info and watch-update kinds are handled here; any other name
     * leaves the maps unchanged.
     */
    public void removeService(String appId, String serviceName) {
        if (appId == null || serviceName == null) {
            return;
        }
        if (serviceName.equalsIgnoreCase("electronicservice")) {
            if (mElectronicServiceMap != null && mElectronicServiceMap.containsKey(appId)) {
                mElectronicServiceMap.remove(appId);
            }
        } else if (serviceName.equalsIgnoreCase("controlservice")) {
            if (mControlServiceMap != null && mControlServiceMap.containsKey(appId)) {
                mControlServiceMap.remove(appId);
            }
        } else if (serviceName.equalsIgnoreCase("requestlocationservice")) {
            if (mLocationServiceMap != null && mLocationServiceMap.containsKey(appId)) {
                mLocationServiceMap.remove(appId);
            }
        } else if (serviceName.equalsIgnoreCase("infoservice")) {
            if (mInfoServiceMap != null && mInfoServiceMap.containsKey(appId)) {
                mInfoServiceMap.remove(appId);
            }
        } else if (serviceName.equalsIgnoreCase("watchupdateservice")) {
            if (mWatchUpdateServiceMap != null && mWatchUpdateServiceMap.containsKey(appId)) {
                mWatchUpdateServiceMap.remove(appId);
            }
        }
    }

    /**
     * Proceeds only when a DataManager exists, the user is logged in and the pack is non-null.
     * mWay must hold exactly one transport flag, as checkWay returns; a combined value such as 3
     * reaches the default branch and fails.
     */
    public boolean sendData(PackItem pack) {
        if (mDataManager == null || !mDataManager.isLogedIn() || pack == null) {
            return false;
        }
        boolean send = true;
        // way flags: 1 = bluetooth, 2 = network, 4 = sms, 0 = none
        switch (pack.mWay) {
            case 0:
                send = false;
                WCLog.e(TAG, "No way can send the data!");
                break;
            case 1:
                send = sendDataFromBt(pack);
                break;
            case 2:
                send = sendDataFromNet(pack);
                break;
            case 4:
                send = sendDataFromSms(pack);
                break;
            default:
                send = false;
                WCLog.e(TAG, "We didn't found the way of : " + pack.mWay);
                break;
        }
        if (send) {
            WCLog.e(TAG, "Send data success!");
        } else {
            WCLog.e(TAG, "Send data fail!");
        }
        return send;
    }

    /**
     * isRefresh selects which id of the pack names the local manager: the receiver when true, the
     * sender otherwise. Maps are tried in a fixed order and the first one holding that id gets the
     * pack; an id found in no map drops the pack without notice.
     */
    public void receiveData(PackItem pack, boolean isRefresh) {
        if (pack == null) {
            return;
        }
        String service = "";
        if (isRefresh) {
            service = pack.mReceiver;
        } else {
            service = pack.mSender;
        }
        if (mFamilyServiceMap.containsKey(service)) {
            mFamilyServiceMap.get(service).receiveData(pack);
        } else if (mElectronicServiceMap.containsKey(service)) {
            mElectronicServiceMap.get(service).receiveData(pack);
        } else if (mControlServiceMap.containsKey(service)) {
            mControlServiceMap.get(service).receiveData(pack);
        } else if (mLocationServiceMap.containsKey(service)) {
            mLocationServiceMap.get(service).receiveData(pack);
        } else if (mActivateServiceMap.containsKey(service)) {
            mActivateServiceMap.get(service).receiveData(pack);
        } else if (mInfoServiceMap.containsKey(service)) {
            mInfoServiceMap.get(service).receiveData(pack);
        } else if (mModelServiceMap.containsKey(service)) {
            mModelServiceMap.get(service).receiveData(pack);
        } else if (mWatchUpdateServiceMap.containsKey(service)) {
            mWatchUpdateServiceMap.get(service).receiveData(pack);
        }

    }

    /**
     * Reduces a bitmask of allowed transports to the single flag to use, preferring Bluetooth,
     * then network, then SMS. Bluetooth and network count only while connected, and SMS is chosen
     * whenever its bit is set. Example: ways 7 with Bluetooth down and data up gives 2; ways 3
     * with both down gives 0.
     */
    public int checkWay(int ways) {
        int way = 0;
        if ((ways & 1) != 0 && mBluetoothManager.isBTConnected()) {
            way = 1;
        } else if ((ways & 2) != 0 && mDataManager.isDataConnected()) {
            way = 2;
        } else if ((ways & 4) != 0) {
            way = 4;
        }
        return way;
    }

    /**
     * This and the getters below share one shape: create the map if it is null, build a manager
     * with sMe and appId when none is cached, then return the cached one.
     */
    private Object getFamilyService(String appId) {
        if (mFamilyServiceMap == null) {
            mFamilyServiceMap = new HashMap<String, FamilyMemberManager>();
        }
        if (mFamilyServiceMap.isEmpty() || !mFamilyServiceMap.containsKey(appId)) {
            FamilyMemberManager familyManager = new FamilyMemberManager(sMe, appId);
            mFamilyServiceMap.put(appId, familyManager);
        }
        return mFamilyServiceMap.get(appId);
    }

    private Object getElectronicService(String appId) {
        if (mElectronicServiceMap == null) {
            mElectronicServiceMap = new HashMap<String, ElectronicFenceManager>();
        }
        if (mElectronicServiceMap.isEmpty() || !mElectronicServiceMap.containsKey(appId)) {
            ElectronicFenceManager electronicManager = new ElectronicFenceManager(sMe, appId);
            mElectronicServiceMap.put(appId, electronicManager);
        }
        return mElectronicServiceMap.get(appId);
    }

    private Object getControlService(String appId) {
        if (mControlServiceMap == null) {
            mControlServiceMap = new HashMap<String, ControlManager>();
        }
        if (mControlServiceMap.isEmpty() || !mControlServiceMap.containsKey(appId)) {
            ControlManager controlManager = new ControlManager(sMe, appId);
            mControlServiceMap.put(appId, controlManager);
        }
        return mControlServiceMap.get(appId);
    }

    private Object getRequestLocationService(String appId) {
        if (mLocationServiceMap == null) {
            mLocationServiceMap = new HashMap<String, RequestLocationManager>();
        }
        if (mLocationServiceMap.isEmpty() || !mLocationServiceMap.containsKey(appId)) {
            RequestLocationManager locationManager = new RequestLocationManager(sMe, appId);
            mLocationServiceMap.put(appId, locationManager);
        }
        return mLocationServiceMap.get(appId);
    }

    private Object getActivateService(String appId) {
        if (mActivateServiceMap == null) {
            mActivateServiceMap = new HashMap<String, ActivateManager>();
        }
        if (mActivateServiceMap.isEmpty() || !mActivateServiceMap.containsKey(appId)) {
            ActivateManager activateManager = new ActivateManager(sMe, appId);
            mActivateServiceMap.put(appId, activateManager);
        }
        return mActivateServiceMap.get(appId);
    }

    private Object getInfoService(String appId) {
        if (mInfoServiceMap == null) {
            mInfoServiceMap = new HashMap<String, AttentionInfoManager>();
        }
        if (mInfoServiceMap.isEmpty() || !mInfoServiceMap.containsKey(appId)) {
            AttentionInfoManager infoManager = new AttentionInfoManager(sMe, appId);
            mInfoServiceMap.put(appId, infoManager);
        }
        return mInfoServiceMap.get(appId);
    }

    private Object getModelService(String appId) {
        if (mModelServiceMap == null) {
            mModelServiceMap = new HashMap<String, ModelManager>();
        }
        if (mModelServiceMap.isEmpty() || !mModelServiceMap.containsKey(appId)) {
            ModelManager modelManager = new ModelManager(sMe, appId);
            mModelServiceMap.put(appId, modelManager);
        }
        return mModelServiceMap.get(appId);
    }

    private Object getWatchUpdateService(String appId) {
        if (mWatchUpdateServiceMap == null) {
            mWatchUpdateServiceMap = new HashMap<String, WatchUpdateManager>();
        }
        if (mWatchUpdateServiceMap.isEmpty() || !mWatchUpdateServiceMap.containsKey(appId)) {
            WatchUpdateManager watchUpdateManager = new WatchUpdateManager(sMe, appId);
            mWatchUpdateServiceMap.put(appId, watchUpdateManager);
        }
        return mWatchUpdateServiceMap.get(appId);
    }

    @Override
    public void onDestroy() {
        WCLog.i(TAG, "Service onDestroy");
        // Unregisters the two receivers registered in onCreate; clearing sMe makes getInstance
        // return null from here on.
        unregisterReceiver(mAttentionReceiver);
        unregisterReceiver(mConnetionReceiver);
        sMe = null;
        // Stops the sleep countdown together with the service.
        cancelCountDownTimer();
        super.onDestroy();
    }

    private boolean sendDataFromBt(PackItem pack) {
        boolean send = false;
        // Checks the link again at send time, so a pack routed to way 1 fails if Bluetooth dropped
        // after checkWay ran.
        if (mBluetoothManager != null && mBluetoothManager.isBTConnected()) {
            send = mBluetoothManager.sendData(pack);
        } else {
            send = false;
        }
        return send;
    }

    private boolean sendDataFromNet(PackItem pack) {
        boolean send = false;
        // Same re-check for the data connection; a failure here is also written to LogWriter.
        if (mDataManager != null && mDataManager.isDataConnected()) {
            send = mDataManager.sendFromData(pack);
        } else {
            send = false;
            LogWriter.d("SendMessage", "Data is not connected ,send message failed");
        }
        return send;
    }

    private boolean sendDataFromSms(PackItem pack) {
        return false;
    }

    /**
     * Broadcasts ACTION_LOGIN_ERROR with the code in error_type; mAttentionReceiver, registered
     * for this action in onCreate, receives it.
     */
    public void accountLoginError(int errortype) {
        Intent intent = new Intent();
        intent.putExtra("error_type", errortype);
        intent.setAction("com.zenrivo.watchcontrol.ACTION_LOGIN_ERROR");
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Does nothing when no timer is running; clearing the field lets setCountDownTimer start
     * afresh.
     */
    public void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Callers post START_SLEEP_TIME_IN_UI messages here to start the countdown on the handler's
     * thread.
     */
    public Handler getServiceHandler() {
        return mHandler;
    }

    /**
     * Cancels any running countdown first, so only one timer broadcasts at a time; the second
     * constructor argument sets a one-minute tick.
     */
    public void setCountDownTimer(long millisInFuture) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownTimer = new MyCountDownTimer(millisInFuture, 1000 * 60) {
            @Override
            public void onFinish() {
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Counts a partial minute as a whole one: 150000 ms left gives 150000 / 60000 = 2,
                // plus 1 = 3.
                int lastsleepminutes = (int) (millisUntilFinished / (1000 * 60)) + 1;
                // Each tick sends the remaining minutes under sleep_time to any registered
                // listener.
                Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_UPDATE_SLEEP_TIME");
                intent.putExtra("sleep_time", lastsleepminutes);
                getApplicationContext().sendBroadcast(intent);

            }
        };
        mCountDownTimer.start();
    }
}
