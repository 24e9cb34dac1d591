/*
 * Lets the user place a circular fence area on an AMap map and passes its centre, radius and
 * address to SetEFInfoActivity. The centre comes from an area being modified, the watch position
 * saved in preferences, one phone location request, or a geocode search in a dialog built on first
 * use. Each source ends in setCenter, which redraws marker and circle and starts a reverse geocode
 * when no address is known. The seek bar sets the radius from 100 to 1000 m and resizes the circle
 * as it moves. MapView gets each lifecycle call forwarded, and onDestroy ends the location request
 * and its timeout.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.GeoFenceData;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.GeoFenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the centre and radius of a safe area: the centre comes from the watch's last reported
 * position, the phone's position or an address search, the radius from the seek bar. Next opens
 * SetEFInfoActivity with them; when modifying, the area's other values are passed on too.
 */
public class ElectronicFenceMapLocation extends CommonActivity implements View.OnClickListener,
        AMap.InfoWindowAdapter, GeocodeSearch.OnGeocodeSearchListener {

    private static final int MSG_PHONE_LOCATION = 0;
    private static final int MSG_PHONE_LOCATION_TIMEOUT = 1;
    /**
     * Radius bounds in metres; the seek bar runs 0 to 900 and its progress is the radius minus
     * 100, so progress 250 means 350 m.
     */
    private static final int MIN_RADIUS = 100;
    private static final int MAX_RADIUS = 1000;
    /**
     * Bounds for the zoom buttons; the camera itself starts at level 15 on every new centre.
     */
    private static final int ZOOM_LEVEL_MIN = 3;
    private static final int ZOOM_LEVEL_MAX = 19;
    private static final int DEFAULT_ZOOM_LEVEL = 15;

    private Context mContext;
    private MapView mMapView;
    private AMap mAMap;
    private Marker mMarker;
    private Circle mCircle;
    /**
     * The chosen centre; it stays null until some source supplies one, and Next refuses to go on
     * while it is null.
     */
    private LatLng mLl;
    private int mRadius = MIN_RADIUS;
    /**
     * Cleared whenever a new centre has no address yet and set by showAddress; Next passes
     * whatever it holds.
     */
    private String mAddress = "";
    private TextView mAddressText;
    private TextView mRadiusText;
    private View mPhonePositionIcon;
    private ProgressBar mPhonePositionProgress;
    private GeocodeSearch mGeocodeSearch;
    /**
     * Non-null exactly while a phone location request is open; startPhoneLocation uses it to
     * refuse a second request.
     */
    private LocationManagerProxy mLocationManager;
    private Dialog mSearchDialog;
    private ProgressBar mSearchingProgress;
    private TextView mSearchAttention;
    /**
     * Kept in the same order as the adapter's strings, so the position of a tapped row indexes the
     * matching geocode address.
     */
    private List<GeocodeAddress> mSearchResult = new ArrayList<GeocodeAddress>();
    private ArrayAdapter<String> mSearchAdapter;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PHONE_LOCATION:
                    // The position came before the timeout, so the pending timeout is cancelled.
                    removeMessages(MSG_PHONE_LOCATION_TIMEOUT);
                    showPhoneLocating(false);
                    setCenter((LatLng) msg.obj, null);
                    break;
                case MSG_PHONE_LOCATION_TIMEOUT:
                    showPhoneLocating(false);
                    // Ends the open request and frees mLocationManager, so the phone button can
                    // start a new one.
                    stopPhoneLocation();
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.request_phone_location_failes);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geo_fence_map);
        mContext = this;
        FrameLayout mapViewContainer = (FrameLayout) findViewById(R.id.bmapView);
        AMapOptions opts = new AMapOptions();
        opts.zoomControlsEnabled(false).scaleControlsEnabled(true);
        mMapView = new MapView(this, opts);
        // MapView must receive onCreate with the saved state before getMap is used; the other
        // lifecycle calls are forwarded further down.
        mMapView.onCreate(savedInstanceState);
        mapViewContainer.addView(mMapView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
        mAMap.setInfoWindowAdapter(this);
        mGeocodeSearch = new GeocodeSearch(this);
        mGeocodeSearch.setOnGeocodeSearchListener(this);

        mAddressText = (TextView) findViewById(R.id.tv_location);
        mRadiusText = (TextView) findViewById(R.id.safeArea);
        mPhonePositionIcon = findViewById(R.id.phonepositionicon);
        mPhonePositionProgress = (ProgressBar) findViewById(R.id.phonepositionprogress);
        findViewById(R.id.inputlocation).setOnClickListener(this);
        findViewById(R.id.zoomin).setOnClickListener(this);
        findViewById(R.id.zoomout).setOnClickListener(this);
        findViewById(R.id.watchlocation).setOnClickListener(this);
        findViewById(R.id.phonelocation).setOnClickListener(this);
        findViewById(R.id.nextButton).setOnClickListener(this);

        // An area being modified starts from its own centre, radius and address.
        Bundle data = getIntent().getExtras();
        LatLng start = null;
        if (data != null && data.containsKey(GeoFenceUtil.ELECTRONICFENCE_DATA_KEY)
                && data.getString(GeoFenceUtil.ELECTRONICFENCE_DATA_KEY) != null) {
            GeoFenceData fenceData = new GeoFenceData(GeoFenceUtil.EF_DATA_TYPE_LOCATION,
                    data.getString(GeoFenceUtil.ELECTRONICFENCE_DATA_KEY));
            start = fenceData.getPointLatLng();
            // A stored radius outside the bar's range is clamped: 1500 becomes 1000 and 50 becomes
            // 100, so the progress set below stays within 0 to 900.
            mRadius = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, fenceData.getRadius()));
        }
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setMax(MAX_RADIUS - MIN_RADIUS);
        // The progress is set before the listener is attached, so this first value does not go
        // through onProgressChanged; showRadius below prints it instead.
        seekBar.setProgress(mRadius - MIN_RADIUS);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mRadius = MIN_RADIUS + progress;
                showRadius();
                if (mCircle != null) {
                    // Null until the first setCenter; the circle is then drawn with the new
                    // radius.
                    mCircle.setRadius(mRadius);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        showRadius();

        // A zero latitude or longitude counts as no position here, as it does for the watch and
        // phone sources; data is non-null whenever start is.
        if (start != null && start.latitude != 0.0 && start.longitude != 0.0) {
            setCenter(start, data.getString(GeoFenceUtil.ELECTRONICFENCE_ADDRESS_KEY));
        } else {
            LatLng watch = getWatchLatLng();
            if (watch != null) {
                setCenter(watch, null);
            } else {
                // With neither an existing area nor a saved watch position, the phone is asked,
                // which can take up to the 15-second timeout.
                startPhoneLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The timeout is dropped first so it cannot show a toast after the screen is gone; then
        // any open request is ended before the map is destroyed.
        mHandler.removeMessages(MSG_PHONE_LOCATION_TIMEOUT);
        stopPhoneLocation();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.electronic_fence_map_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                showSearchDialog();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.inputlocation:
                showSearchDialog();
                break;
            case R.id.zoomin:
                zoomMap(1);
                break;
            case R.id.zoomout:
                zoomMap(-1);
                break;
            case R.id.watchlocation:
                LatLng watch = getWatchLatLng();
                if (watch != null) {
                    setCenter(watch, null);
                } else {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.request_watch_location_failed);
                }
                break;
            case R.id.phonelocation:
                startPhoneLocation();
                break;
            case R.id.nextButton:
                // Without a centre there are no coordinates to send, so Next stops with a toast.
                if (mLl == null) {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.safe_area_information_not_enough);
                    break;
                }
                Intent intent = new Intent(this, SetEFInfoActivity.class);
                // The name, times, repeat days and the modify mark of an existing area go on to
                // the editor unchanged.
                Bundle data = getIntent().getExtras();
                if (data != null) {
                    intent.putExtras(data);
                    // The packed centre-and-radius string is dropped; the new centre and radius go
                    // as separate extras below, and the address extra is overwritten with the
                    // current one.
                    intent.removeExtra(GeoFenceUtil.ELECTRONICFENCE_DATA_KEY);
                }
                intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_LATITUDE_KEY, mLl.latitude);
                intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_LONGITUDE_KEY, mLl.longitude);
                intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_RADIUS_KEY, mRadius);
                intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_ADDRESS_KEY, mAddress);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The watch position last stored for the current watch, or null when none was reported.
     */
    private LatLng getWatchLatLng() {
        if (CommonUtil.isCurrentWatchAccountEmpty()) {
            return null;
        }
        // Positions are kept as decimal strings in a preference file named after the watch
        // account; a missing key reads as "0".
        SharedPreferences pref = getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
                MODE_PRIVATE | MODE_MULTI_PROCESS);
        double lon = Double.parseDouble(pref.getString("longitude", "0"));
        double lat = Double.parseDouble(pref.getString("latitude", "0"));
        // A zero in either coordinate, including from a missing key, means no reported position,
        // so the caller falls back to another source.
        if (lat == 0 || lon == 0) {
            return null;
        }
        return new LatLng(lat, lon);
    }

    /**
     * Moves the area's centre and redraws it. Without a known address the address is looked up
     * from the position.
     */
    private void setCenter(LatLng ll, String address) {
        mLl = ll;
        // clear() removes the previous marker and circle so only one area is drawn; both are then
        // added again at the new centre with the current radius.
        mAMap.clear();
        mMarker = mAMap.addMarker(new MarkerOptions().position(ll).title("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_watch_location_yuan))
                .anchor(0.515f, 0.5f));
        mCircle = mAMap.addCircle(new CircleOptions().fillColor(0x3357BECD).center(ll)
                .strokeWidth(1).strokeColor(0xFF5FC6D5).zIndex(9f).radius(mRadius));
        // The camera jumps straight to the new centre at level 15, whatever the zoom was before.
        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, DEFAULT_ZOOM_LEVEL));
        if (address != null && !address.isEmpty()) {
            showAddress(address);
        } else {
            // The old address is cleared so the info window and Next never show the previous
            // centre's address while the lookup runs.
            mAddress = "";
            mAddressText.setText(R.string.searching_address);
            // Reverse geocode within 200 m of the point in AMap coordinates; the answer arrives in
            // onRegeocodeSearched.
            mGeocodeSearch.getFromLocationAsyn(new RegeocodeQuery(
                    new LatLonPoint(ll.latitude, ll.longitude), 200, GeocodeSearch.AMAP));
        }
    }

    private void showAddress(String address) {
        mAddress = address;
        mAddressText.setText(address);
        if (mMarker != null) {
            // The info window is built by getInfoWindow from mAddress, so mAddress must be set
            // before this call.
            mMarker.showInfoWindow();
        }
    }

    private void showRadius() {
        // Shows the label, a colon and the radius with an "m" after it, so 350 shows as ":350m"
        // after the label.
        mRadiusText.setText(getString(R.string.electronic_fence_radius) + ":" + mRadius + "m");
    }

    private void zoomMap(int step) {
        // One step in or out from the current zoom, then clamped: at 18.5 a zoom in gives 19.5,
        // which becomes 19; at 3.2 a zoom out gives 2.2, which becomes 3.
        float zoom = mAMap.getCameraPosition().zoom + step;
        if (zoom > ZOOM_LEVEL_MAX) {
            zoom = ZOOM_LEVEL_MAX;
        } else if (zoom < ZOOM_LEVEL_MIN) {
            zoom = ZOOM_LEVEL_MIN;
        }
        mAMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    private void showPhoneLocating(boolean isLocating) {
        // The spinner and the phone icon swap places, so exactly one of them is visible.
        mPhonePositionProgress.setVisibility(isLocating ? View.VISIBLE : View.INVISIBLE);
        mPhonePositionIcon.setVisibility(isLocating ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Asks once for the phone's position; the answer or a 15-second timeout ends the request.
     */
    private void startPhoneLocation() {
        // A request that is already running is left alone, so repeated taps do not stack timeouts
        // or listeners.
        if (mLocationManager != null) {
            return;
        }
        showPhoneLocating(true);
        // Posted before the request starts, so a location manager that never answers still ends in
        // the failure toast after 15000 ms.
        mHandler.sendEmptyMessageDelayed(MSG_PHONE_LOCATION_TIMEOUT, 15 * 1000);
        mLocationManager = LocationManagerProxy.getInstance(mContext);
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
            public void onLocationChanged(AMapLocation location) {
                // Readings with an error code or a zero coordinate are ignored, and the request
                // stays open until a good one arrives or the timeout fires.
                if (location != null && location.getAMapException().getErrorCode() == 0
                        && location.getLatitude() != 0 && location.getLongitude() != 0) {
                    // The request ends here, and the position goes to the handler, which cancels
                    // the timeout and moves the centre.
                    stopPhoneLocation();
                    mHandler.obtainMessage(MSG_PHONE_LOCATION,
                            new LatLng(location.getLatitude(), location.getLongitude())).sendToTarget();
                }
            }
        });
    }

    private void stopPhoneLocation() {
        if (mLocationManager != null) {
            // destroy() ends the request, and the field is nulled so startPhoneLocation can start
            // another.
            mLocationManager.destroy();
            mLocationManager = null;
        }
    }

    /**
     * The address search: every change of the typed text starts a search, and a tapped result
     * becomes the centre.
     */
    private void showSearchDialog() {
        // Built once and kept; later calls only show it again, with the last query and results
        // still in place.
        if (mSearchDialog == null) {
            mSearchDialog = new Dialog(mContext, android.R.style.Theme_Light_NoTitleBar);
            mSearchDialog.setContentView(R.layout.geo_fence_search);
            EditText input = (EditText) mSearchDialog.findViewById(R.id.inputAddress);
            mSearchingProgress = (ProgressBar) mSearchDialog.findViewById(R.id.searching_progress);
            mSearchAttention = (TextView) mSearchDialog.findViewById(R.id.search_attention);
            ListView list = (ListView) mSearchDialog.findViewById(R.id.searchlist);
            mSearchAdapter = new ArrayAdapter<String>(mContext, R.layout.search_keyword_item,
                    R.id.address);
            list.setAdapter(mSearchAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dialog is dismissed before setCenter, and the result's formatted address
                    // is passed so no reverse geocode is needed.
                    GeocodeAddress address = mSearchResult.get(position);
                    mSearchDialog.dismiss();
                    setCenter(new LatLng(address.getLatLonPoint().getLatitude(),
                            address.getLatLonPoint().getLongitude()), address.getFormatAddress());
                }
            });
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String name = s.toString().trim();
                    // Blank or space-only text starts no search and leaves the previous results on
                    // screen.
                    if (name.isEmpty()) {
                        return;
                    }
                    mSearchingProgress.setVisibility(View.VISIBLE);
                    // Each edit sends its own query, and results are handled in onGeocodeSearched
                    // as they arrive.
                    mGeocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(name, ""));
                }
            });
        }
        if (!isFinishing()) {
            mSearchDialog.show();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
        // The dialog's views are only assigned once it exists, so a result that comes before it is
        // dropped.
        if (mSearchDialog == null) {
            return;
        }
        mSearchingProgress.setVisibility(View.GONE);
        mSearchResult.clear();
        mSearchAdapter.clear();
        // A null result or list is reported as a network failure and an empty list as no match;
        // both leave the list empty.
        if (result == null || result.getGeocodeAddressList() == null) {
            mSearchAttention.setText(R.string.search_address_fail_for_net);
            mSearchAttention.setVisibility(View.VISIBLE);
        } else if (result.getGeocodeAddressList().isEmpty()) {
            mSearchAttention.setText(R.string.searching_address_for_null);
            mSearchAttention.setVisibility(View.VISIBLE);
        } else {
            mSearchAttention.setVisibility(View.GONE);
            // Results and their formatted addresses are added in the same order, which keeps
            // positions aligned for onItemClick.
            mSearchResult.addAll(result.getGeocodeAddressList());
            for (int i = 0; i < mSearchResult.size(); i++) {
                mSearchAdapter.add(mSearchResult.get(i).getFormatAddress());
            }
        }
        mSearchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // If any part of the reverse geocode is missing, mAddress stays empty and the not-found
        // text shows instead of an address.
        if (result != null && result.getRegeocodeAddress() != null
                && result.getRegeocodeAddress().getFormatAddress() != null) {
            showAddress(result.getRegeocodeAddress().getFormatAddress());
        } else {
            mAddressText.setText(R.string.searching_address_for_null);
        }
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Builds a new view on each call, showing whatever mAddress holds when the window opens.
        View window = getLayoutInflater().inflate(R.layout.geofence_map_location, null);
        ((TextView) window.findViewById(R.id.address)).setText(mAddress);
        return window;
    }
}
