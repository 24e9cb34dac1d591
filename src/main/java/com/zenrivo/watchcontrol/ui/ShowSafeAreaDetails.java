/*
 * Shows one saved safe area on an AMap map. The fence string, address, name and time values arrive
 * as intent extras; GeoFenceData parses the fence string into a center and radius, and a marker
 * plus a circle are drawn there. Drawing is queued through mHandler from initButton, and the map
 * stays invisible until addLocationMaker succeeds. The zoom buttons step the camera one level at a
 * time between 3 and 19 around the fence center, and the camera-change listener re-syncs their
 * enabled state after any camera move. The details button forwards the name and time values to
 * SetEFInfoActivity.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.GeoFenceData;
import com.zenrivo.watchcontrol.service.ConntectService;

public class ShowSafeAreaDetails extends CommonActivity implements
View.OnClickListener, AMap.InfoWindowAdapter {

    private Context mContext;

    private String mData;

    private String mAddress;
    
    private String mName;
    
    /**
     * mEnter, mExit and mEffective hold the effecttime, ineffecttime and effectivedate extras;
     * they stay 0 when absent and are passed on unchanged by the details button.
     */
    private int mEnter;
    
    private int mExit;
    
    private int mEffective;
    
    /**
     * Set only by addLocationMaker, so handler message 1 requires that a fence has already been
     * drawn.
     */
    private Circle mCircle;

    private MapView mMapView = null;
    private AMap mAMap;

    /**
     * Fence center; it stays null without an efdata extra, in which case nothing is drawn and the
     * zoom buttons never move the camera.
     */
    private LatLng mLl = null;

    private int mCityId = -1;

    /**
     * Radius in meters (the info window appends m); it is 100 until replaced by the parsed fence.
     */
    private int mRadius = 100;
    private static final int ZOOM_LEVEL_MIN = 3;
    private static final int ZOOM_LEVEL_MAX = 19;
    private static final int DEFAULT_ZOOM_LEVEL = 15;

    private Marker mMarker;
    /**
     * Only recycled in onDestroy; addMarkersToMap creates its own descriptor from the same
     * drawable for the marker.
     */
    private BitmapDescriptor mBitmap = BitmapDescriptorFactory
            .fromResource(R.drawable.ic_watch_location_yuan);

    private ImageView mZoomOutButton;
    private ImageView mZoomInButton;
    private TextView mNextButton;
    private TextView mSafeAreaAddress;
    private TextView mSafeName;
    private FrameLayout mMapViewContainer;

    private static final String TAG = ShowSafeAreaDetails.class
            .getSimpleName();

    /**
     * Message 0 draws the fence from mLl and mRadius; message 1 only resizes the existing circle
     * to mRadius. The handler is created on the UI thread during construction, so its messages run
     * there after the current callback returns.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    addLocationMaker(mLl, mRadius);
                break;
                case 1:
                    mCircle.setRadius(mRadius);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_safe_area_details);
        mContext = this;
        mMapViewContainer = (FrameLayout) findViewById(R.id.bmapView);
        AMapOptions opts = new AMapOptions();
        opts.zoomControlsEnabled(false).scaleControlsEnabled(true);
        
        // The MapView is built in code with zoom controls off and a scale bar on, and it starts
        // invisible; addLocationMaker reveals it only once a valid fence is drawn.
        mMapView = new MapView(ShowSafeAreaDetails.this, opts);
        mMapView.setVisibility(View.INVISIBLE);
        // The MapView must receive onCreate with the saved state; onResume, onPause,
        // onSaveInstanceState and onDestroy below forward the rest of its lifecycle.
        mMapView.onCreate(savedInstanceState);
        mMapViewContainer.addView(mMapView,
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
        // getInfoWindow supplies the whole info window view, so the marker shows the custom radius
        // bubble.
        mAMap.setInfoWindowAdapter(this);
        mAMap.setOnCameraChangeListener(mapChaListener);
        initButton();
        
    }
    
   
    private void initButton() {
        Intent i = getIntent();
        Bundle data = i.getExtras();
        // data comes from the first getExtras call; when the intent has no extras, the guard stops
        // before data.containsKey is reached. Each key is optional and leaves its field at null or
        // 0.
        if((getIntent() != null && getIntent().getExtras() != null
                && data.containsKey("efdata"))){
            mData = data.getString("efdata");
            GeoFenceData item = new GeoFenceData(0, mData);
            mLl = item.getPointLatLng();
            mRadius = item.getRadius();
            // Drawing is posted rather than run now, so it happens after onCreate has finished
            // wiring the views.
            mHandler.sendEmptyMessage(0);
        }
        
        if((getIntent() != null && getIntent().getExtras() != null
                && data.containsKey("address"))){
            mAddress = data.getString("address");
        }
        
        if((getIntent() != null && getIntent().getExtras() != null
                && data.containsKey("effectivedate"))){
            mEffective = data.getInt("effectivedate");
        }
        
        if((getIntent() != null && getIntent().getExtras() != null
                && data.containsKey("name"))){
            mName = data.getString("name");
        }
        
        if((getIntent() != null && getIntent().getExtras() != null
                && data.containsKey("effecttime"))){
            mEnter = data.getInt("effecttime");
        }
        
        if((getIntent() != null && getIntent().getExtras() != null
                && data.containsKey("ineffecttime"))){
            mExit = data.getInt("ineffecttime");
        }
        mSafeAreaAddress = (TextView)findViewById(R.id.safeArea);
        mSafeAreaAddress.setText(mAddress);
        mSafeName = (TextView)findViewById(R.id.tv_location);
        mSafeName.setText(mName);
        mNextButton = (TextView)findViewById(R.id.ShowDetailsButton);
        mNextButton.setOnClickListener(this);
        mZoomInButton = (ImageView) findViewById(R.id.zoomin);
        mZoomInButton.setOnClickListener(this);
        mZoomOutButton = (ImageView) findViewById(R.id.zoomout);
        mZoomOutButton.setOnClickListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    private void addLocationMaker(LatLng ll, int radius) {

        // A null center, or one with either coordinate exactly 0.0, is treated as unset: nothing
        // is drawn and the map stays invisible. For example, (0.0, 116.4) is skipped.
        if (ll == null || ll.latitude == 0.0 || ll.longitude == 0.0) {
            return;
        }
        // Centers the camera on mLl at zoom 15; the handler passes mLl as ll, so both are the same
        // point.
        this.moveMapToCurrentPosition(mLl, DEFAULT_ZOOM_LEVEL);
        
        CircleOptions ooCircle = new CircleOptions().fillColor(0x3357BECD)
                .center(ll).strokeWidth(1).strokeColor(0xFF5FC6D5).zIndex(9f)
                .radius(radius);
        // clear removes any earlier marker and circle so a redraw does not stack shapes; mCircle
        // is then replaced with the new circle.
        mAMap.clear();
        this.addMarkersToMap(ll);
        mCircle = mAMap.addCircle(ooCircle);
        mMapView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        // Drops the two service registrations keyed by the ElectronicFenceMapLocation names, but
        // only if the ConntectService instance exists.
        if (ConntectService.getInstance() != null) {
            ConntectService
                    .getInstance()
                    .removeService(
                            ElectronicFenceMapLocation.class.getSimpleName(),
                            "electronicservice");
            ConntectService
                    .getInstance()
                    .removeService(
                            ElectronicFenceMapLocation.class.getSimpleName()
                                    + "Locate",
                            "requestlocationservice");
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zoomin:
                zoomInAndOutMap(true);
                break;
            case R.id.zoomout:
                zoomInAndOutMap(false);
                break;
            case R.id.ShowDetailsButton:
                // Only the name, the three time values and a CheckSafeArea marker are forwarded;
                // the fence string and address are not.
                Intent i = new Intent();
                i.putExtra("name", mName);
                i.putExtra("effecttime", mEnter);
                i.putExtra("ineffecttime", mExit);
                i.putExtra("effectivedate", mEffective);
                i.putExtra("CheckSafeArea", "Check the safety area");
                i.setClass(this, SetEFInfoActivity.class);
                this.startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * Steps the current camera zoom by one and clamps it. For example, 18.5 + 1 = 19.5 is clamped
     * to 19 and disables zoom-in, while 3.7 - 1 = 2.7 becomes 3 and disables zoom-out. Moving in
     * one direction first re-enables the opposite button.
     */
    private void zoomInAndOutMap(boolean isZoomIn) {
        float update = mAMap.getCameraPosition().zoom;
        if (isZoomIn) {
            if (!mZoomOutButton.isEnabled()) {
                mZoomOutButton.setEnabled(true);
            }
            update = update + 1;
            if (update >= ZOOM_LEVEL_MAX) {
                update = ZOOM_LEVEL_MAX;
                mZoomInButton.setEnabled(false);
            }
        } else {
            if (!mZoomInButton.isEnabled()) {
                mZoomInButton.setEnabled(true);
            }
            update = update - 1;
            if (update <= ZOOM_LEVEL_MIN) {
                update = ZOOM_LEVEL_MIN;
                mZoomOutButton.setEnabled(false);
            }
        }

        // Recenters on the fence at the new level; with mLl null the camera does not move, though
        // the button states above have already changed.
        moveMapToCurrentPosition(mLl, update);

    }

    private void moveMapToCurrentPosition(LatLng desLatLng, float zoom) {
        if (desLatLng != null) {
            // A null target is ignored, and any exception from moveCamera is discarded, leaving
            // the camera where it was.
            try {
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(desLatLng,
                        zoom));
            } catch (Exception e) {

            }
        }
    }

    @Override
    public View getInfoContents(Marker arg0) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker arg0) {
        // Inflated fresh on every call, so the label always reflects the current mRadius; a radius
        // of 100 reads as the fence-radius label followed by :100m.
        View rightDialog = getLayoutInflater().inflate(
                R.layout.safearea_info_window_layout, null);
        rightDialog
                .setBackgroundResource(R.drawable.bg_watch_dianzizhalan_banjing);
        
        TextView radiuTV = (TextView) rightDialog
                .findViewById(R.id.info_radius);
        radiuTV.setText(getResources()
                .getString(R.string.electronic_fence_radius)
                + ":" + mRadius + "m");
        return rightDialog;
    }
    
    private void addMarkersToMap(LatLng ll) {
        MarkerOptions ooA = new MarkerOptions()
                .position(ll)
                .title("")
                .icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_watch_location_yuan))
                .anchor(0.515f, 0.5f);
        mMarker = mAMap.addMarker(ooA);
        // Opening the info window right away shows the radius label without a tap.
        mMarker.showInfoWindow();
        mMapView.setVisibility(View.VISIBLE);

    }
    
    AMap.OnCameraChangeListener mapChaListener = new AMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition arg0) {

        }

        @Override
        public void onCameraChangeFinish(CameraPosition arg0) {
            // Runs after any camera move, including gestures and zoomInAndOutMap, so the buttons
            // match the actual zoom.
            refreshZoomButtonStatus(arg0.zoom);
        }
    };
    
    /**
     * Each button depends only on the given zoom: at 19 or above zoom-in is disabled, at 3 or
     * below zoom-out is disabled, and otherwise both are enabled. For example, zoom 10 enables
     * both.
     */
    private void refreshZoomButtonStatus(float zoom) {
        if (zoom >= ZOOM_LEVEL_MAX) {
            mZoomInButton.setEnabled(false);
        } else {
            mZoomInButton.setEnabled(true);
        }
        if (zoom <= ZOOM_LEVEL_MIN) {
            mZoomOutButton.setEnabled(false);
        } else {
            mZoomOutButton.setEnabled(true);
        }
    }
}
