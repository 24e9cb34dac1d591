/*
 * Shows the current watch's location on an AMap map view, with one marker and a custom info
 * window, and offers buttons to zoom, recenter, request a fresh fix, call the watch or start a
 * monitoring call. Location data comes from the per-watch SharedPreferences cache
 * (getLastLocation, setFragmentShowFollowing), from RequestLocationManager callbacks through
 * MyRequestLocationListener, or from the phone's own network fix in startLocation. Each source
 * fills the shared mCurrent* fields and battery value, then posts messages to mHandler, which
 * draws on the handler's thread. A missing address is filled by an asynchronous reverse-geocode
 * that trims the result, saves it back to preferences and opens the info window. Delayed messages
 * act as timeouts for locating (40 s) and monitoring (10 s), and the request listener is attached
 * only while the fragment is resumed and shown.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.lbs.BaseStationInfo;
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.RequestLocationManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener.RequestLocationListener;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.MarqueeTextView;
import com.zenrivo.watchcontrol.ui.view.MarqueeTextView.SizeChangeListener;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class ProfileLocateFragment extends Fragment implements OnClickListener, InfoWindowAdapter, OnGeocodeSearchListener,
        OnMarkerClickListener {
    private static final String TAG = "ProfileLocateFragment";
    private MapView mMapView = null; // 高德地图
    private FrameLayout mMapViewContainer = null;
    private AMap mAMap;

    private GeocodeSearch mGeoSearch;

    private LocationManagerProxy mLocationManager = null;
    private Marker mMarker = null;
    private Context mContext = null;
    /**
     * Start-up bounds only: initAMap replaces both with the map's real limits, and zoomInAndOutMap
     * and refreshZoomButtonStatus clamp to them and disable the matching button when a bound is
     * reached.
     */
    private float ZOOM_LEVEL_MAX = 20;
    private float ZOOM_LEVEL_MIN = 3;
    private static final int DEFAULT_ZOOM_LEVEL = 15;
    /**
     * What-codes for mHandler. MSG_SHOW_GET_LOCATION_BUTTON doubles as the 40-second locate
     * timeout and MSG_MONITOR_WATCH_CALL as the 10-second monitor timeout, so success paths remove
     * them before they fire.
     */
    private static final int MSG_SHOW_MAKER = 0;
    private static final int MSG_SHOW_INFOWINDOW = 1;
    private static final int MSG_SHOW_TOAST = 2;
    private static final int MSG_SHOW_GET_LOCATION_BUTTON = 3;
    private static final int MSG_SHOW_POSITIONING_BUTTON = 4;
    private static final int MSG_SHOW_LOCATION_SUCCESS_BUTTON = 5;
    private static final int MSG_SHOW_FOLLOW_MAKER = 6;
    private static final int MSG_SHOW_FOLLOW_INFOWINDOW = 7;
    private static final int MSG_MONITOR_WATCH_CALL = 8;
    private static final int MSG_MONITOR_CALL_WATCH = 9;

    /**
     * Time of the shown fix, as passed to CommonUtil.getTimeStringByMS; 0 means no fix yet, and
     * addLocationInfoWindow refuses to open the window while it is 0.
     */
    private long mCurrentTime;

    /**
     * Stays null until a cached address or a reverse-geocode result arrives; the info window is
     * opened only once it is non-null.
     */
    private String mAddress = null;

    /**
     * Location mode from the cache or a callback: 1 labels the window as accurate, 2 as vague and
     * also lets addLocationMaker show the state-size text; -1 in preferences marks an absent cache
     * entry.
     */
    private int mCurrentType;
    private int mCityId = 0;

    /**
     * Written by cache reads, request callbacks and the phone's own fix, and read by the handler
     * when drawing, so the latest writer decides what gets marked.
     */
    private LatLng mCurrentLatLng;

    private ImageView mZoomInButton;
    private ImageView mZoomOutButton;
    private ImageView mLocationMe;
    private ImageView mPositionIcon;
    private ImageView mMonitorImage;

    private TextView mPositionText;
    private TextView mMonitorText;
    private TextView mShowGpsText;

    private ProgressBar mPositionProgress;

    /**
     * The enabled state doubles as the "locate in progress" flag: onClick disables it before
     * requesting, and success, timeout or failure re-enable it; onSendLocateFail and
     * sendLocationFailed check it.
     */
    private LinearLayout mLocationButton;
    private LinearLayout mCallButton;
    private LinearLayout mMonitorButton;

    /**
     * Looked up from ConntectService in onCreateView and null when that service instance is
     * absent; every use checks for null first.
     */
    private RequestLocationManager mRequestManager = null;
    /**
     * Shown as "10%" until a cached or reported battery value replaces it.
     */
    private int mBatteryPercent = 10;

    private boolean mIsMapAdded = false;// 标志是否已经添加地图到view

    // 根据Handler传过来的消息更新UI
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Runs on the handler's thread, so every view change from the async callbacks is
            // routed through here.
            switch (msg.what) {
                case MSG_SHOW_MAKER:
                    // arg1 is 1 only for the phone's own fix posted by startLocation, which gets a
                    // marker without a title; every other sender leaves arg1 at 0 and gets the
                    // titled marker.
                    if (msg.arg1 == 1) {
                        addLocationMaker(false);
                    } else {
                        addLocationMaker(true);
                    }
                    break;
                case MSG_SHOW_INFOWINDOW:
                    addLocationInfoWindow();
                    break;
                case MSG_SHOW_TOAST:
                    // 最后没有成功定位到，显示toast
                    WatchControlApplication.getInstance().showCommonToast(R.string.request_watch_location_failed);
                    break;
                // Reached either as the 40-second timeout or from a failure path; restores the
                // idle locate button, and toasts only while the hosting WatcherActivity has a
                // handle. Removing queued copies keeps a pending timeout from firing a second
                // time.
                case MSG_SHOW_GET_LOCATION_BUTTON:
                    mLocationButton.setEnabled(true);
                    mPositionIcon.setVisibility(View.VISIBLE);
                    mPositionProgress.setVisibility(View.INVISIBLE);
                    if (getActivity() != null && ((WatcherActivity) getActivity()).getActivityHandle() != null) {
                        // 最后没有成功定位到，显示toast
                        WatchControlApplication.getInstance().showCommonToast(R.string.request_watch_location_failed);
                    }
                    mHandler.removeMessages(MSG_SHOW_GET_LOCATION_BUTTON);
                    mPositionText.setText(R.string.watchsettings_location);
                    break;
                // Removing the old timeout before arming a new one restarts the timer rather than
                // stacking it: a request at t=0 and another at t=10 s give one timeout at t=50 s.
                case MSG_SHOW_POSITIONING_BUTTON:
                    mHandler.removeMessages(MSG_SHOW_GET_LOCATION_BUTTON);
                    mPositionIcon.setVisibility(View.INVISIBLE);
                    mPositionProgress.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_GET_LOCATION_BUTTON, 40 * 1000);
                    mPositionText.setText(R.string.watchprofile_is_positioning);
                    break;
                // A fix arrived, so the spinner is replaced by the icon and the pending 40-second
                // timeout is cancelled.
                case MSG_SHOW_LOCATION_SUCCESS_BUTTON:
                    mLocationButton.setEnabled(true);
                    mPositionIcon.setVisibility(View.VISIBLE);
                    mPositionProgress.setVisibility(View.INVISIBLE);
                    mHandler.removeMessages(MSG_SHOW_GET_LOCATION_BUTTON);
                    mPositionText.setText(R.string.watchsettings_location);
                    break;
                // Following mode always draws the titled marker so that its info window can be
                // opened.
                case MSG_SHOW_FOLLOW_MAKER:
                    mHandler.removeMessages(MSG_SHOW_FOLLOW_MAKER);
                    addLocationMaker(true);
                    break;
                case MSG_SHOW_FOLLOW_INFOWINDOW:
                    addLocationInfoWindow();
                    break;
                // Fires only if showMonitorResponse did not cancel it within 10 seconds of the
                // monitor click; stops the pulsing icon, which also ends the "waiting" state that
                // showMonitorResponse checks.
                case MSG_MONITOR_WATCH_CALL:
                    mHandler.removeMessages(MSG_MONITOR_WATCH_CALL);
                    // 监听超时，显示toast
                    WatchControlApplication.getInstance().showCommonToast(R.string.watchsettings_monitor_fail);
                    mMonitorText.setText(R.string.watchsettings_monitor);
                    mMonitorImage.clearAnimation();
                    break;
                case MSG_MONITOR_CALL_WATCH:
                    mMonitorText.setText(R.string.watchsettings_monitor);
                    mMonitorImage.clearAnimation();
                    // The watch number comes in the message's Bundle from showMonitorResponse; the
                    // dialog's positive button dials it through gotoCallWatch and then closes the
                    // dialog.
                    final String watchnumber = msg.getData().getString("watchnumber");
                    final CommonDialog dialog = new CommonDialog(mContext);
                    dialog.setContextText(getString(R.string.watchcontrol_montior_attention,
                            CommonUtil.getCurrentClientPhone()));
                    dialog.setContextShowAll();
                    dialog.setTitle(R.string.watchcontrol_montior_attention_title);
                    dialog.setPositiveButtonText(R.string.watchcontrol_montior_attention_listen_rightnow);
                    dialog.setNegativeButtonText(R.string.watchcontrol_montior_attention_listen_after);
                    dialog.setOnPositiveButtonClick(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            gotoCallWatch(watchnumber);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
    private List<BaseStationInfo> mList = new ArrayList<BaseStationInfo>();
    private int mStateSize = 0;
    private boolean isFollowingMode = false;
    private String followingJid = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mContext must be assigned before initAMap, because the GeocodeSearch created there takes
        // it, and initButton must run first because the map and location code touch those views.
        View view = inflater.inflate(R.layout.profile_locate_fragment, container, false);
        mMapViewContainer = (FrameLayout) view.findViewById(R.id.bmapView);
        mContext = getActivity();
        // Fetches the location manager once per view creation; if the service instance is missing,
        // locate and monitor requests are skipped wherever they check for null.
        if (ConntectService.getInstance() != null) {
            mRequestManager = (RequestLocationManager) ConntectService.getInstance().getSerivce(
                    "4", "requestlocationservice");
        }
        initButton(view);
        initAMap(savedInstanceState);
        Log.d(TAG, "OnCreateView");
        return view;
    }

    @Override
    public void onResume() {

        // A fresh listener is attached on every resume, and onPause detaches it, so callbacks only
        // reach a visible fragment.
        if (mRequestManager != null) {
            mRequestManager.setRequestLocationListener(new MyRequestLocationListener());
        }
        // Redraws from the cache each time the fragment returns, falling back to the phone's own
        // fix when the cache is incomplete.
        getLastLocation();
        // 根据不同版的，显示监听手表按钮。
        setMonitorButtonVisibility();
        // The AMap MapView needs the host's lifecycle calls forwarded to it; onPause, onDestroy
        // and onSaveInstanceState forward the rest.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Forwarding lets the map view keep its own state across recreation, matching the bundle
        // handed to mMapView.onCreate in initAMap.
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * 根据不同版的，显示监听手表按钮。
     */
    public void setMonitorButtonVisibility() {
        // The monitor button is shown only for watch firmware that isNewVersion accepts.
        if (isNewVersion()) {
            mMonitorButton.setVisibility(View.VISIBLE);
        } else {
            mMonitorButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The listener follows visibility as well as pause and resume, so a fragment hidden in a
        // transaction stops receiving location callbacks.
        if (!hidden) {
            if (mRequestManager != null) {
                mRequestManager.setRequestLocationListener(new MyRequestLocationListener());
            }
        } else {
            if (mRequestManager != null) {
                mRequestManager.setRequestLocationListener(null);
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * 初始化地图，添加到控件
     * 
     * @param bundle
     */
    private void initAMap(Bundle bundle) {
        // 初始化地图
        AMapOptions options = new AMapOptions().zoomControlsEnabled(false).scaleControlsEnabled(true);
        // Zoom controls are off because the layout has its own zoom buttons. The map stays
        // invisible until a marker is drawn or a phone fix attempt finishes.
        mMapView = new MapView(getActivity(), options);
        mMapView.setVisibility(View.INVISIBLE);

        // The saved-state bundle from onCreateView is forwarded so the map view can restore itself
        // before it is added and used.
        mMapView.onCreate(bundle);
        mMapViewContainer.addView(mMapView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mMapViewContainer.animate();
        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);

        // mapChaListener keeps the zoom buttons in step with zoom changes made by gestures as well
        // as by the buttons.
        mAMap.setOnCameraChangeListener(mapChaListener);

        mAMap.setOnMarkerClickListener(this);
        mAMap.setInfoWindowAdapter(this);

        // Replaces the start-up bounds with the map's own limits, so clamping matches what the map
        // accepts.
        ZOOM_LEVEL_MIN = mAMap.getMinZoomLevel();
        ZOOM_LEVEL_MAX = mAMap.getMaxZoomLevel();

        mGeoSearch = new GeocodeSearch(mContext);
        // Reverse-geocode results come back to this fragment through onRegeocodeSearched.
        mGeoSearch.setOnGeocodeSearchListener(this);
    }

    // 根据手表版本号，显示监听按钮UI的代码。
    private boolean isNewVersion() {
        // Takes the text before the first underscore and compares it as a decimal number: "1.16_x"
        // gives 1.16 and true, "1.15_x" false, "1.2_x" true since 1.2 > 1.15, and text with no
        // underscore or an unparsable prefix gives false.
        boolean result = false;
        String watchversion = CommonUtil.getWatchVersion(mContext);
        if (watchversion != null && watchversion.contains("_")) {
            watchversion = watchversion.substring(0, watchversion.indexOf("_"));
            float versionvalue = 0;
            try {
                versionvalue = Float.parseFloat(watchversion);
            } catch (NumberFormatException e) {

            }
            if (versionvalue > 1.15) {
                result = true;
            }
        }
        return result;
    }

    // 获取最后一次上报位置信息和成功请求的上一次的位置信息
    public void getLastLocation() {
        // The preferences file is named after the current watch account, and every value in it is
        // stored as a string; the defaults "0" and "-1" mark missing entries.
        SharedPreferences pref = mContext.getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
                Context.MODE_MULTI_PROCESS);
        Double lon = Double.parseDouble(pref.getString("longitude", "0"));
        Double lat = Double.parseDouble(pref.getString("latitude", "0"));
        long time = Long.parseLong(pref.getString("locationtimestamp", "0"));
        int type = Integer.parseInt(pref.getString("locationmode", "-1"));
        int percent = Integer.parseInt(pref.getString("batterypercent", "0"));
        String address = pref.getString("address", "");
        Log.d(TAG, "getLastLocation, longitude = " + lon + ",latitude = " + lat + ",time = " + time + ",type = "
                + type);
        // All four values must be present to use the cache; a zero coordinate, time or a missing
        // mode sends control to the phone's own fix instead.
        if (lon != 0 && lat != 0 && time != 0 && type != -1) {
            mBatteryPercent = percent;
            mCurrentTime = time;
            mCurrentType = type;
            mCurrentLatLng = new LatLng(lat, lon);
            mHandler.sendEmptyMessage(MSG_SHOW_MAKER);
            // With no cached address, the reverse-geocode callback later opens the window and
            // resets the button. Otherwise the window is opened 500 ms later, after MSG_SHOW_MAKER
            // has created mMarker, which addLocationInfoWindow needs.
            if (address.isEmpty()) {
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mCurrentLatLng.latitude,
                        mCurrentLatLng.longitude), 200, GeocodeSearch.AMAP);
                mGeoSearch.getFromLocationAsyn(query);
            } else {
                mAddress = address;
                mHandler.sendEmptyMessageDelayed(MSG_SHOW_INFOWINDOW, 500);
                mHandler.sendEmptyMessage(MSG_SHOW_LOCATION_SUCCESS_BUTTON);
            }
            Log.d(TAG, "getLastLocation, mCurrentTime = " + mCurrentTime + ",mCurrentType = " + mCurrentType);
        } else {
            // The thread only calls startLocation, which posts the actual request back onto
            // mHandler, so the request itself is made on the handler's thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    startLocation();
                }
            }).start();
        }
    }

    /**
     * Every clickable control is wired to this fragment's onClick, which dispatches on the view
     * id.
     */
    private void initButton(View view) {
        mMonitorButton = (LinearLayout) view.findViewById(R.id.watchmonitor);
        mMonitorButton.setOnClickListener(this);
        mMonitorText = (TextView) view.findViewById(R.id.monitortext);
        mMonitorImage = (ImageView) view.findViewById(R.id.monitorimage);
        mCallButton = (LinearLayout) view.findViewById(R.id.watchCall);
        mCallButton.setOnClickListener(this);
        mLocationButton = (LinearLayout) view.findViewById(R.id.location);
        mLocationButton.setOnClickListener(this);
        mZoomInButton = (ImageView) view.findViewById(R.id.zoomin);
        mZoomInButton.setOnClickListener(this);
        mZoomOutButton = (ImageView) view.findViewById(R.id.zoomout);
        mZoomOutButton.setOnClickListener(this);
        mLocationMe = (ImageView) view.findViewById(R.id.positionme);
        mLocationMe.setOnClickListener(this);
        mPositionText = (TextView) view.findViewById(R.id.positiontext);
        mPositionProgress = (ProgressBar) view.findViewById(R.id.positionprogress);
        mPositionIcon = (ImageView) view.findViewById(R.id.positionicon);
        mShowGpsText = (TextView) view.findViewById(R.id.showgpsinfo);
    }

    // 请求手表最新定位信息
    private void requestWatchLocation() {
        // A missing manager counts the same as a refused request: a toast is shown and the locate
        // button is re-enabled at once. Only an accepted request moves to the spinner with its
        // 40-second timeout.
        boolean requestresult = false;
        if (mRequestManager != null) {
            requestresult = mRequestManager.requestLocation(2, "4");
        }
        if (!requestresult) {
            // send request failed
            WatchControlApplication.getInstance().showCommonToast(R.string.request_watch_location_failed);
            mLocationButton.setEnabled(true);
        } else {
            // show current state
            mHandler.sendEmptyMessage(MSG_SHOW_POSITIONING_BUTTON);
        }
    }

    @Override
    public void onClick(View arg0) {
        // 监听所有按钮响应事件
        switch (arg0.getId()) {
            case R.id.zoomin:
                zoomInAndOutMap(true);
                break;
            case R.id.zoomout:
                zoomInAndOutMap(false);
                break;
            case R.id.watchCall:
                // Calling needs a current watch account and a stored phone number for that watch;
                // each missing piece gets its own toast.
                if (CommonUtil.isCurrentWatchAccountEmpty()) {
                    WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.login_error_no_watch));
                    return;
                }
                String phonenumber = CommonUtil.getCurrentPhoneNumber(mContext);
                if (phonenumber != null && !phonenumber.isEmpty()) {
                    gotoCallWatch(phonenumber);
                } else {
                    WatchControlApplication.getInstance().showCommonToast(R.string.watchprofile_no_watch_phonenumber);
                }
                break;
            case R.id.watchmonitor:
                // send a request to get watchphone state
                // show the whole layout and procedure to make a call
                if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.check_the_network_settings));
                    return;
                }
                if (CommonUtil.isCurrentWatchAccountEmpty()) {
                    WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.login_error_no_watch));
                    return;
                }
                // Monitoring requires the online status to be exactly 1; any other value is
                // rejected with the same toast.
                if (CommonUtil.getCurrentWatchOnline() != 1) {
                    WatchControlApplication.getInstance().showCommonToast(R.string.current_watch_unavailable);
                    return;
                }
                // The login phone number is used unless a non-empty SHORTNUMBER preference is
                // present, which replaces it as the number sent with the monitor request.
                String clientnumber = ClientAccountManager.getInstance().getLoginPhonenumber();
                SharedPreferences preference = mContext.getSharedPreferences("com.zenrivo.watchcontrol.preference",
                        Context.MODE_MULTI_PROCESS);
                String shortnumber = preference.getString("SHORTNUMBER", "");
                if (shortnumber != null && !shortnumber.isEmpty()) {
                    clientnumber = shortnumber;
                }
                if (clientnumber != null && !clientnumber.isEmpty()) {
                    String watchnumber = CommonUtil.getCurrentPhoneNumber(mContext);
                    // The request is sent only when the watch has a number and the manager exists;
                    // otherwise the "no watch phone number" toast is shown.
                    if (watchnumber != null && !watchnumber.isEmpty() && mRequestManager != null) {
                        mRequestManager.requestMonitorWatch(clientnumber, "4", 2);
                        mMonitorText.setText(R.string.watchsettings_prepare_monitor);
                        // Pulses the icon from half to full size around its centre every 2
                        // seconds, forever. showMonitorResponse treats a running animation as the
                        // sign that a monitor request is still waiting.
                        ScaleAnimation am = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                                Animation.RELATIVE_TO_SELF, 0.5f);
                        am.setRepeatCount(Animation.INFINITE);
                        am.setDuration(2000);
                        mMonitorImage.startAnimation(am);
                        // 发起定时器，预防错误
                        mHandler.sendEmptyMessageDelayed(MSG_MONITOR_WATCH_CALL, 10 * 1000);
                    } else {
                        WatchControlApplication.getInstance().showCommonToast(R.string.watchprofile_no_watch_phonenumber);
                    }
                }
                break;
            case R.id.location:
                if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.check_the_network_settings));
                    return;
                }
                if (CommonUtil.isCurrentWatchAccountEmpty()) {
                    WatchControlApplication.getInstance().showCommonToast(
                            getResources().getString(R.string.login_error_no_watch));
                    return;
                }
                // Online status 0 and 2 are refused with different toasts; any other value
                // proceeds to the request.
                if (CommonUtil.getCurrentWatchOnline() == 0) {
                    WatchControlApplication.getInstance().showCommonToast(R.string.current_watch_network_error);
                    return;
                }
                if (CommonUtil.getCurrentWatchOnline() == 2) {
                    WatchControlApplication.getInstance().showCommonToast(R.string.current_watch_unavailable);
                    return;
                }
                // Disabled before requesting so that a second tap cannot start a parallel request;
                // requestWatchLocation or a later reset enables it again.
                mLocationButton.setEnabled(false);
                requestWatchLocation();
                break;
            case R.id.positionme:
                moveMapToCurrentPosition();
                break;
            default:
                break;
        }
    }

    private void moveMapToCurrentPosition() {
        // Recentres on the last marked position and keeps the current zoom; it does nothing before
        // any fix is known.
        if (mCurrentLatLng != null) {
            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, mAMap.getCameraPosition().zoom));
        }
    }

    /**
     * 打电话到手表
     */
    private void gotoCallWatch(final String phonenumber) {
        // Places the call with ACTION_CALL and a tel: URI, which dials at once rather than opening
        // the dialer and needs the CALL_PHONE permission; the activity is started from a new
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phonenumber));
                startActivity(intent);
            }

        }).start();
    }

    /**
     * 放大、缩小地图
     * 
     * @param isZoomIn
     */
    private void zoomInAndOutMap(boolean isZoomIn) {
        // Steps one level from the camera's current zoom and clamps it: with a maximum of 20 and a
        // zoom of 19.5, zooming in gives 20.5, clamped to 20, and the zoom-in button is disabled.
        // Moving either way re-enables the opposite button.
        float zoomlevel = mAMap.getCameraPosition().zoom;
        if (isZoomIn) {
            if (!mZoomOutButton.isEnabled()) {
                mZoomOutButton.setEnabled(true);
            }
            zoomlevel += 1;
            if (zoomlevel >= ZOOM_LEVEL_MAX) {
                zoomlevel = ZOOM_LEVEL_MAX;
                mZoomInButton.setEnabled(false);
            }
        } else {
            if (!mZoomInButton.isEnabled()) {
                mZoomInButton.setEnabled(true);
            }
            zoomlevel -= 1;
            if (zoomlevel <= ZOOM_LEVEL_MIN) {
                zoomlevel = ZOOM_LEVEL_MIN;
                mZoomOutButton.setEnabled(false);
            }
        }
        mAMap.animateCamera(CameraUpdateFactory.zoomTo(zoomlevel));
    }

    // 为手机当前位置添加标记（高德基站定位）
    private void startLocation() {
        // The provider proxy is kept in mLocationManager so onDestroy can release it. The request
        // is posted to mHandler, so startLocation can be called from a worker thread.
        mLocationManager = LocationManagerProxy.getInstance(mContext);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the AMapLocation callback does anything; the plain Location and
                // provider-status callbacks are empty.
                mLocationManager.requestLocationData("lbs", -1, 0, new AMapLocationListener() {

                    @Override
                    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

                    }

                    @Override
                    public void onProviderEnabled(String arg0) {

                    }

                    @Override
                    public void onProviderDisabled(String arg0) {

                    }

                    @Override
                    public void onLocationChanged(Location arg0) {

                    }

                    @Override
                    public void onLocationChanged(AMapLocation arg0) {
                        // A null result or a failed fix still makes the map visible, so the user
                        // sees an empty map rather than a blank area.
                        if (arg0 == null) {
                            if (mMapView.getVisibility() != View.VISIBLE) {
                                mMapView.setVisibility(View.VISIBLE);
                            }
                        } else {

                            Log.d(TAG, "AMap location update");

                            // A fix is used only with error code 0 and non-zero coordinates; it
                            // overwrites mCurrentLatLng and is drawn as an untitled marker via
                            // arg1 = 1.
                            if (arg0.getAMapException().getErrorCode() == 0 && arg0.getLatitude() != 0
                                    && arg0.getLongitude() != 0) {
                                mCurrentLatLng = new LatLng(arg0.getLatitude(), arg0.getLongitude());
                                Message m = new Message();
                                m.what = MSG_SHOW_MAKER;
                                m.arg1 = 1;
                                mHandler.sendMessage(m);
                            } else {
                                if (mMapView.getVisibility() != View.VISIBLE) {
                                    mMapView.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        // Detaching the listener and calling closePositioningProgress clear any spinner, pulsing
        // icon and pending timeouts, so a paused fragment shows no stale "locating" or
        // "monitoring" state.
        if (mRequestManager != null) {
            mRequestManager.setRequestLocationListener(null);
        }
        mMapView.onPause();
        closePositioningProgress();
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Releases the map view and, if startLocation ever ran, the location proxy, then drops the
        // queued UI messages so none run after destruction.
        mMapView.onDestroy();
        if (mLocationManager != null) {
            mLocationManager.destroy();
        }
        // 移除所有handle消息
        removeAllHandlers();
        super.onDestroy();
    }

    private void removeAllHandlers() {
        mHandler.removeMessages(MSG_SHOW_MAKER);
        mHandler.removeMessages(MSG_SHOW_INFOWINDOW);
        mHandler.removeMessages(MSG_SHOW_TOAST);
        mHandler.removeMessages(MSG_SHOW_GET_LOCATION_BUTTON);
        mHandler.removeMessages(MSG_SHOW_POSITIONING_BUTTON);
        mHandler.removeMessages(MSG_SHOW_LOCATION_SUCCESS_BUTTON);
        mHandler.removeMessages(MSG_SHOW_FOLLOW_MAKER);
        mHandler.removeMessages(MSG_SHOW_FOLLOW_INFOWINDOW);
        mHandler.removeMessages(MSG_MONITOR_WATCH_CALL);
    }

    /**
     * Recentres the camera at the current zoom before drawing; if that move throws, nothing is
     * drawn. clear() removes every earlier marker, so the map shows at most one marker.
     */
    private void addLocationMaker(boolean isshowwindow) {
        if (mCurrentLatLng != null && mAMap != null) {
            try {
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLatLng, mAMap.getCameraPosition().zoom));
            } catch (Exception e) {
                return;
            }
            MarkerOptions ooA = new MarkerOptions().position(mCurrentLatLng).icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.ic_watch_location_yuan));
            mAMap.clear();
            mMarker = mAMap.addMarker(ooA);
            if (isshowwindow) {
                // Only titled markers are meant to carry the info window; the phone's own fix is
                // drawn without a title.
                mMarker.setTitle("locator");
            }
            if (mMapView.getVisibility() != View.VISIBLE) {
                mMapView.setVisibility(View.VISIBLE);
            }
            SharedPreferences preference = mContext.getSharedPreferences("com.zenrivo.watchcontrol.preference",
                    Context.MODE_MULTI_PROCESS);
            // The "stateinfo" preference controls the state-size text: when on, it is shown for
            // mode-2 fixes and otherwise left as it was; when off, it is hidden.
            boolean isShow = preference.getBoolean("stateinfo", false);
            if (isShow) {
                if (mCurrentType == 2) {
                    if (!mShowGpsText.isShown()) {
                        mShowGpsText.setVisibility(View.VISIBLE);
                    }
                    mShowGpsText.setText("State size is " + mStateSize);
                }
            } else {
                if (mShowGpsText.isShown()) {
                    mShowGpsText.setVisibility(View.GONE);
                }
            }

        }
    }

    private void addLocationInfoWindow() {
        // All four conditions must hold: a marker, an address, an attached activity and a non-zero
        // time. showInfoWindow then makes the map ask this fragment's InfoWindowAdapter methods
        // for the view.
        if (mMarker != null && mAddress != null && getActivity() != null && mCurrentTime != 0) {
            mMarker.showInfoWindow();
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        Log.d("AMap", "getInfoContents");
        // Builds the same content as getInfoWindow except for the watch name, reading the shared
        // fields at the moment the map asks for it.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);

        TextView address = (TextView) view.findViewById(R.id.info_address);
        address.setText(mAddress);
        SharedPreferences preference = mContext.getSharedPreferences("com.zenrivo.watchcontrol.preference",
                Context.MODE_MULTI_PROCESS);
        boolean isShow = preference.getBoolean("stateinfo", false);
        TextView time = (TextView) view.findViewById(R.id.info_time);
        time.setVisibility(View.GONE);
        // With "stateinfo" on and a non-empty station list, the time gets a count prefix: three
        // stations give "count:3," followed by the formatted time.
        if (mList == null || mList.size() == 0 || !isShow) {
            time.setText(CommonUtil.getTimeStringByMS(mContext, mCurrentTime));
        } else {
            time.setText("count:" + mList.size() + "," + CommonUtil.getTimeStringByMS(mContext, mCurrentTime));
        }

        TextView battery = (TextView) view.findViewById(R.id.battery_percent);
        battery.setText(mBatteryPercent + "%");
        final MarqueeTextView type = (MarqueeTextView) view.findViewById(R.id.locationtype);
        // In following mode the time line stays hidden and its text is appended to a sentence
        // naming the watch and the followed member; otherwise the time is shown and the label
        // follows mCurrentType.
        if (followingJid != null && !followingJid.isEmpty() && isFollowingMode) {
            type.setText(CommonUtil.getCurrentWatchName(mContext) + mContext.getString(R.string.watchcontrol_with)
                    + getSetterNickName(followingJid) + mContext.getString(R.string.watchcontrol_together)
                    + time.getText().toString());
            type.setSizeChangeListener(new SizeChangeListener() {

                @Override
                public void sizeChanged(int w, int h, int oldw, int oldh) {

                    // The marquee needs its real width, which is known only after layout, so
                    // scrolling is restarted each time the label's size changes.
                    type.init(type.getWidth());
                    type.startScroll();
                }
            });
        } else {
            time.setVisibility(View.VISIBLE);
            if (mCurrentType == 1) {
                type.setText(R.string.watchcontrol_position_accurate);
            } else if (mCurrentType == 2) {
                type.setText(R.string.watchcontrol_position_vague);
            }
            type.setSizeChangeListener(new SizeChangeListener() {

                @Override
                public void sizeChanged(int w, int h, int oldw, int oldh) {

                    type.init(type.getWidth());
                    type.startScroll();
                }
            });
        }
        return view;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        Log.d("AMap", "getInfoWindow");
        // The map shows this view as the whole window, built fresh on every call from mAddress,
        // mCurrentTime, mBatteryPercent and mCurrentType.
        final View view = getActivity().getLayoutInflater().inflate(R.layout.info_window_layout, null);

        TextView watchname = (TextView) view.findViewById(R.id.watchname);
        // The watch name is filled only when one is stored; otherwise the layout's own text stays.
        if (!CommonUtil.isCurrentWatchNameEmpty()) {
            watchname.setText(CommonUtil.getCurrentWatchName(mContext));
        }
        TextView address = (TextView) view.findViewById(R.id.info_address);
        address.setText(mAddress);
        SharedPreferences preference = mContext.getSharedPreferences("com.zenrivo.watchcontrol.preference",
                Context.MODE_MULTI_PROCESS);
        boolean isShow = preference.getBoolean("stateinfo", false);
        TextView time = (TextView) view.findViewById(R.id.info_time);
        time.setVisibility(View.GONE);
        if (mList == null || mList.size() == 0 || !isShow) {
            time.setText(CommonUtil.getTimeStringByMS(mContext, mCurrentTime));
        } else {
            time.setText("count:" + mList.size() + "," + CommonUtil.getTimeStringByMS(mContext, mCurrentTime));
        }

        TextView battery = (TextView) view.findViewById(R.id.battery_percent);
        battery.setText(mBatteryPercent + "%");
        final MarqueeTextView type = (MarqueeTextView) view.findViewById(R.id.locationtype);
        // Same two branches as getInfoContents: in following mode the hidden time text is folded
        // into the marquee sentence, otherwise the accuracy label is set from mCurrentType.
        if (followingJid != null && !followingJid.isEmpty() && isFollowingMode) {
            type.setText(CommonUtil.getCurrentWatchName(mContext) + mContext.getString(R.string.watchcontrol_with)
                    + getSetterNickName(followingJid) + mContext.getString(R.string.watchcontrol_together)
                    + time.getText().toString());
            type.setSizeChangeListener(new SizeChangeListener() {

                @Override
                public void sizeChanged(int w, int h, int oldw, int oldh) {
                    type.init(type.getWidth());
                    type.startScroll();
                }
            });
        } else {
            time.setVisibility(View.VISIBLE);
            if (mCurrentType == 1) {
                type.setText(R.string.watchcontrol_position_accurate);
            } else if (mCurrentType == 2) {
                type.setText(R.string.watchcontrol_position_vague);
            }
            type.setSizeChangeListener(new SizeChangeListener() {

                @Override
                public void sizeChanged(int w, int h, int oldw, int oldh) {
                    type.init(type.getWidth());
                    type.startScroll();
                }
            });
        }
        return view;
    }

    private String getSetterNickName(String setteraccount) {
        // Starts from a generic relation string and scans the current watch's family members,
        // matching the member id case-insensitively against the JID that DataManager derives from
        // the account; the last match with a non-empty name wins.
        String nickname = getString(R.string.familymember_list_relation);
        if (!CommonUtil.isCurrentWatchAccountEmpty()) {
            List<FamilyMemberItem> itemlist = WatchManager.getInstance().getCurrentWatch().getAllFamilyMember();
            for (int i = 0; i < itemlist.size(); i++) {
                if (itemlist.get(i).getMemberId() != null
                        && itemlist.get(i).getMemberId().equalsIgnoreCase(
                                DataManager.getInstance(
                                        WatchControlApplication.getInstance().getApplicationContext()).getJid(
                                        setteraccount))) {
                    if (itemlist.get(i).getMemberName() != null && !itemlist.get(i).getMemberName().isEmpty()) {
                        nickname = itemlist.get(i).getMemberName();
                    }
                }
            }
            return nickname;
        } else {
            return nickname;
        }
    }

    /**
     * 显示跟随者的最新位置
     */
    private void showFollowingInfoWindow() {
        if (mMarker != null && mAddress != null && getActivity() != null) {
            LatLng point = new LatLng(mMarker.getPosition().latitude, mMarker.getPosition().longitude);
            View infoView = View.inflate(getActivity(), R.layout.info_window_layout, null);
            TextView address = (TextView) infoView.findViewById(R.id.info_address);
            address.setText(mAddress);
            TextView battery = (TextView) infoView.findViewById(R.id.battery_percent);
            battery.setText(CommonUtil.getTimeStringByMS(mContext, mCurrentTime));
            TextView type = (TextView) infoView.findViewById(R.id.locationtype);
            if (followingJid != null && !followingJid.isEmpty() && isFollowingMode) {
                type.setText(CommonUtil.getCurrentWatchName(mContext) + mContext.getString(R.string.watchcontrol_with)
                        + getSetterNickName(followingJid) + mContext.getString(R.string.watchcontrol_together));
            }
            TextView time = (TextView) infoView.findViewById(R.id.info_time);
            time.setVisibility(View.INVISIBLE);
        }

    }

    // 切换手表的时候，显示对应的手表数据。
    // jid为跟随者的地址，不为空的话显示跟随者的最新位置。
    public void setFragmentShowFollowing(boolean isfollow, String jid) {
        // Stores the mode before anything else, because the marker, geocode and info-window paths
        // below branch on isFollowingMode and followingJid.
        this.isFollowingMode = isfollow;
        this.followingJid = jid;
        if (mRequestManager != null) {
            mRequestManager.setRequestLocationListener(new MyRequestLocationListener());
        }
        Log.d(TAG, "setFragmentShowFollowing");
        if (isFollowingMode) {
            if (!CommonUtil.isCurrentWatchAccountEmpty()) {
                SharedPreferences pref = mContext.getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
                        Context.MODE_MULTI_PROCESS);
                double lon = Double.parseDouble(pref.getString("longitude", "0"));
                double lat = Double.parseDouble(pref.getString("latitude", "0"));
                long time = Long.parseLong(pref.getString("locationtimestamp", "0"));
                int type = Integer.parseInt(pref.getString("locationmode", "-1"));
                int percent = Integer.parseInt(pref.getString("batterypercent", "0"));
                String address = pref.getString("address", "");
                // With an incomplete cache in following mode, a fresh watch location is requested,
                // and the phone's own fix is used only when the manager exists but refuses the
                // request; with no manager, neither happens.
                if (lon == 0 || lat == 0 || time == 0 || type == -1) {
                    // restart startLocation method
                    if (mRequestManager != null && !mRequestManager.requestLocation(2, "4")) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                startLocation();
                            }
                        }).start();
                    }
                } else {
                    mCurrentLatLng = new LatLng(lat, lon);
                    mBatteryPercent = percent;
                    mCurrentType = type;
                    mCurrentTime = time;
                    // A complete cache is drawn at once as a titled marker; the window opens 500
                    // ms later if the address is cached, or after the reverse-geocode result
                    // otherwise.
                    mHandler.sendEmptyMessage(MSG_SHOW_FOLLOW_MAKER);
                    if (address.isEmpty()) {
                        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mCurrentLatLng.latitude,
                                mCurrentLatLng.longitude), 200, GeocodeSearch.AMAP);
                        mGeoSearch.getFromLocationAsyn(query);
                    } else {
                        mAddress = address;
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_FOLLOW_INFOWINDOW, 500);
                    }
                }
            }
        } else {
            if (!CommonUtil.isCurrentWatchAccountEmpty()) {
                SharedPreferences pref = mContext.getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
                        Context.MODE_MULTI_PROCESS);
                double lon = Double.parseDouble(pref.getString("longitude", "0"));
                double lat = Double.parseDouble(pref.getString("latitude", "0"));
                long time = Long.parseLong(pref.getString("locationtimestamp", "0"));
                int type = Integer.parseInt(pref.getString("locationmode", "-1"));
                int percent = Integer.parseInt(pref.getString("batterypercent", "0"));
                String address = pref.getString("address", "");
                // Outside following mode an incomplete cache goes straight to the phone's own fix,
                // without asking the watch for a location.
                if (lon == 0 || lat == 0 || time == 0 || type == -1) {
                    // restart startLocation method
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            startLocation();
                        }
                    }).start();
                } else {
                    mCurrentLatLng = new LatLng(lat, lon);
                    mBatteryPercent = percent;
                    mCurrentType = type;
                    mCurrentTime = time;
                    // Unlike getLastLocation, this path does not post
                    // MSG_SHOW_LOCATION_SUCCESS_BUTTON when the address is cached, so the locate
                    // button keeps its current state.
                    mHandler.sendEmptyMessage(MSG_SHOW_MAKER);
                    if (address.isEmpty()) {
                        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mCurrentLatLng.latitude,
                                mCurrentLatLng.longitude), 200, GeocodeSearch.AMAP);
                        mGeoSearch.getFromLocationAsyn(query);
                    } else {
                        mAddress = address;
                        mHandler.sendEmptyMessageDelayed(MSG_SHOW_INFOWINDOW, 500);
                    }
                }
            }
        }
    }

    // 关闭定位进度条UI显示。并把定位按钮也修改为初始化的模样。
    public void closePositioningProgress() {
        // Resets both the locate and the monitor controls to idle and cancels their timeouts and
        // pending button messages. Queued marker and info-window messages are left in place, so a
        // fix already queued is still drawn.
        mPositionText.setText(R.string.watchsettings_location);
        mPositionProgress.setVisibility(View.INVISIBLE);
        mPositionIcon.setVisibility(View.VISIBLE);
        if (!mLocationButton.isEnabled()) {
            mLocationButton.setEnabled(true);
        }
        mMonitorImage.clearAnimation();
        mMonitorText.setText(R.string.watchsettings_monitor);
        mHandler.removeMessages(MSG_MONITOR_WATCH_CALL);
        mHandler.removeMessages(MSG_SHOW_GET_LOCATION_BUTTON);
        mHandler.removeMessages(MSG_SHOW_POSITIONING_BUTTON);
        mHandler.removeMessages(MSG_SHOW_LOCATION_SUCCESS_BUTTON);
        mHandler.removeMessages(MSG_SHOW_TOAST);
    }

    // 发送定位失败通知
    public void sendLocationFailed() {
        if (mHandler != null) {
            // Posts the reset (and with it the failure toast) only while the spinner is visible,
            // that is while a request is pending; the button is re-enabled in any case.
            if (mPositionProgress.getVisibility() == View.VISIBLE) {
                mHandler.sendEmptyMessage(MSG_SHOW_GET_LOCATION_BUTTON);
            }
            if (!mLocationButton.isEnabled()) {
                mLocationButton.setEnabled(true);
            }
        }
    }

    // Gaode Map
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regFCResult, int rCode) {

        // rCode is not checked; a result is used whenever it has a non-empty formatted address.
        if (regFCResult != null && regFCResult.getRegeocodeAddress() != null
                && !TextUtils.isEmpty(regFCResult.getRegeocodeAddress().getFormatAddress())) {
            mAddress = regFCResult.getRegeocodeAddress().getFormatAddress();
            String province = regFCResult.getRegeocodeAddress().getProvince();
            int proLen = 0;
            if (province != null) {
                proLen = province.length();
            }
            String city = regFCResult.getRegeocodeAddress().getCity();
            int cityLen = 0;
            if (city != null) {
                cityLen = city.length();
            }
            String dist = regFCResult.getRegeocodeAddress().getDistrict();
            int distLen = 0;
            if (dist != null) {
                distLen = dist.length();
            }
            String town = regFCResult.getRegeocodeAddress().getTownship();
            int townLen = 0;
            if (town != null) {
                townLen = town.length();
            }
            // Strips the leading administrative parts in order (province, city, district,
            // township), each only when the remaining text starts with it, ignoring case. With
            // province "ProvA", city "CityB", district "DistC", township "TownD" and formatted
            // "ProvACityBDistCTownDMain St", the result is "Main St".
            if (proLen != 0 && mAddress.contains(province)) {
                String temp = mAddress.substring(0, proLen);
                if (temp.equalsIgnoreCase(province)) {
                    int num = mAddress.length();
                    mAddress = mAddress.substring(proLen, num);

                }
            }

            if (cityLen != 0 && mAddress.contains(city)) {
                String temp = mAddress.substring(0, cityLen);
                if (temp.equalsIgnoreCase(city)) {
                    int num = mAddress.length();
                    mAddress = mAddress.substring(cityLen, num);
                }
            }

            if (distLen != 0 && mAddress.contains(dist)) {
                String temp = mAddress.substring(0, distLen);
                if (temp.equalsIgnoreCase(dist)) {
                    int num = mAddress.length();
                    mAddress = mAddress.substring(distLen, num);
                }
            }
            if (townLen != 0 && mAddress.contains(town)) {
                String temp = mAddress.substring(0, townLen);
                if (temp.equalsIgnoreCase(town)) {
                    int num = mAddress.length();
                    mAddress = mAddress.substring(townLen, num);
                }
            }
            // If stripping left nothing, the most specific non-empty part is used instead:
            // township, then district, city, province. For formatted "ProvACityB" with township
            // "TownD", the shown address becomes "TownD".
            if (mAddress.isEmpty()) {
                if (townLen != 0) {
                    mAddress = town;
                } else if (distLen != 0) {
                    mAddress = dist;
                } else if (cityLen != 0) {
                    mAddress = city;
                } else if (proLen != 0) {
                    mAddress = province;
                }
            }
            // Saving the trimmed address under the watch's preferences lets getLastLocation and
            // setFragmentShowFollowing show it later without a new geocode.
            if (!CommonUtil.isCurrentWatchAccountEmpty()) {
                SharedPreferences pref = mContext.getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
                        Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("address", mAddress);
                edit.commit();
            }
            // In following mode only the follow window is opened; otherwise the window is opened
            // and the locate button is reset to its idle state.
            if (isFollowingMode) {
                mHandler.sendEmptyMessage(MSG_SHOW_FOLLOW_INFOWINDOW);
            } else {
                mHandler.sendEmptyMessage(MSG_SHOW_INFOWINDOW);
                mHandler.sendEmptyMessage(MSG_SHOW_LOCATION_SUCCESS_BUTTON);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker arg0) {
        // Opens the window straight away, and returning false keeps the map's default marker-click
        // handling in place too.
        arg0.showInfoWindow();
        return false;
    }

    private void refreshZoomButtonStatus(float zoomlevel) {
        // Each button is set on every call, not only toggled: at zoom 3 with a minimum of 3,
        // zoom-out is disabled and zoom-in enabled.
        if (zoomlevel >= ZOOM_LEVEL_MAX) {
            mZoomInButton.setEnabled(false);
        } else {
            mZoomInButton.setEnabled(true);
        }
        if (zoomlevel <= ZOOM_LEVEL_MIN) {
            mZoomOutButton.setEnabled(false);
        } else {
            mZoomOutButton.setEnabled(true);
        }
    }

    OnCameraChangeListener mapChaListener = new OnCameraChangeListener() {

        @Override
        public void onCameraChangeFinish(CameraPosition arg0) {
            // Runs once a camera move finishes, so the zoom buttons also follow pinch gestures and
            // animated zooms.
            refreshZoomButtonStatus(arg0.zoom);

        }

        @Override
        public void onCameraChange(CameraPosition arg0) {
        }
    };

    /**
     * Receives RequestLocationManager callbacks; a new instance is registered on resume, on show
     * and on watch switch. Views are changed only through mHandler messages or posts, so they run
     * on the thread that created the fragment.
     */
    public class MyRequestLocationListener implements RequestLocationListener {

        // 定位失败
        @Override
        public void onSendLocateFail() {
            // Acts only while a locate request is pending, that is while the button is disabled; a
            // failure arriving after the timeout or after a success is ignored.
            if (!mLocationButton.isEnabled()) {
                mHandler.sendEmptyMessage(MSG_SHOW_GET_LOCATION_BUTTON);
                mHandler.sendEmptyMessage(MSG_SHOW_TOAST);
            }
        }

        // 返回定位信息
        @Override
        public void onSendLocation(double lon, double lat, long time, int type, int percent, int statesize) {
            Log.d(TAG, "onSendLocation");
            // Stores the whole fix, including the state size shown by addLocationMaker, before
            // posting, so the handler draws the new values.
            mCurrentLatLng = new LatLng(lat, lon);
            mCurrentTime = time;
            mCurrentType = type;
            mBatteryPercent = percent;
            mStateSize = statesize;
            mHandler.sendEmptyMessage(MSG_SHOW_LOCATION_SUCCESS_BUTTON);
            mHandler.sendEmptyMessage(MSG_SHOW_MAKER);
            // Reverse-geocodes every reported fix, even if an address is cached; the 200 passed
            // with the point is the query radius.
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mCurrentLatLng.latitude,
                    mCurrentLatLng.longitude), 200, GeocodeSearch.AMAP);
            mGeoSearch.getFromLocationAsyn(query);

        }

        @Override
        public void onSendIsLocation() {

        }

        @Override
        public void onSendLocation(double lon, double lat, long time, int type, int percent,
                List<BaseStationInfo> list, double gpslon, double gpslat, int size, String location) {
            Log.d(TAG, "onSendLocation");
            // This variant marks the gpslat and gpslon coordinates, not lat and lon, and keeps the
            // station list that getInfoWindow counts in its time text.
            mCurrentLatLng = new LatLng(gpslat, gpslon);
            mCurrentTime = time;
            mCurrentType = type;
            mBatteryPercent = percent;
            mList = list;
            mHandler.sendEmptyMessage(MSG_SHOW_LOCATION_SUCCESS_BUTTON);
            mHandler.sendEmptyMessage(MSG_SHOW_MAKER);
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(mCurrentLatLng.latitude,
                    mCurrentLatLng.longitude), 200, GeocodeSearch.AMAP);
            mGeoSearch.getFromLocationAsyn(query);

        }

        // 接收到监听手表的响应.
        @Override
        public void onGetMonitorResponse() {
            // Posted so that the response, which may arrive off the handler's thread, changes the
            // views on it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMonitorResponse();
                }
            });
        }

        private void showMonitorResponse() {
            // Cancels the 10-second timeout. If the icon is no longer animating, the wait has
            // already ended through the timeout or closePositioningProgress, so only the label is
            // reset and no dialog appears.
            mHandler.removeMessages(MSG_MONITOR_WATCH_CALL);
            if (mMonitorImage.getAnimation() == null) {
                mMonitorText.setText(R.string.watchsettings_monitor);
            } else {
                if (!CommonUtil.isCurrentWatchAccountEmpty()) {
                    String phonenumber = CommonUtil.getCurrentPhoneNumber(mContext);
                    if (phonenumber != null && !phonenumber.isEmpty()) {
                        // The watch number travels in the message Bundle so the
                        // MSG_MONITOR_CALL_WATCH case can dial it from the confirmation dialog.
                        Message msg = new Message();
                        msg.what = MSG_MONITOR_CALL_WATCH;
                        Bundle bundle = new Bundle();
                        bundle.putString("watchnumber", phonenumber);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    } else {
                        WatchControlApplication.getInstance().showCommonToast(R.string.watchprofile_no_watch_phonenumber);
                    }
                } else {
                    WatchControlApplication.getInstance().showCommonToast(R.string.watchprofile_no_watch_phonenumber);
                }
                mMonitorText.setText(R.string.watchsettings_monitor);
                mMonitorImage.clearAnimation();
            }
        }
    }

}
