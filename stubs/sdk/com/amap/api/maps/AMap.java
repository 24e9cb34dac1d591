/*
 * Stand-in for the AMap maps SDK's AMap (the map controller of a MapView), written from the
 * app's callers. It keeps the markers, circles and camera it is given and has its MapView show
 * them; there is no map server behind it.
 */
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	// The zoom range of the map, the one the app's screens bound their zoom buttons by.
	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 19;
	private static final float START_ZOOM = 10;

	private final MapView mView;
	private final UiSettings mUiSettings;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Circle> mCircles = new ArrayList<Circle>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), START_ZOOM);
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;

	AMap(MapView view) {
		mView = view;
		mUiSettings = new UiSettings(view);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		mView.addMarkerView(marker, options);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, mView);
		mCircles.add(circle);
		mView.invalidate();
		return circle;
	}

	/** Removes every marker, circle and info window. */
	public void clear() {
		mMarkers.clear();
		mCircles.clear();
		mView.removeMapViews();
		mView.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.mTarget != null ? update.mTarget : mCamera.target;
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
		mCamera = new CameraPosition(target, zoom);
		mView.requestLayout();
		mView.invalidate();
		if (mCameraChangeListener != null) {
			mCameraChangeListener.onCameraChange(mCamera);
			mCameraChangeListener.onCameraChangeFinish(mCamera);
		}
	}

	/** A plain view has no frames to animate through, so the camera lands at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	/**
	 * Shows the adapter's window above a marker of this map: getInfoWindow, or getInfoContents
	 * when that gives none. Called by Marker.showInfoWindow.
	 */
	public void showInfoWindow(Marker marker) {
		if (!mMarkers.contains(marker) || mInfoWindowAdapter == null) {
			return;
		}
		View window = mInfoWindowAdapter.getInfoWindow(marker);
		if (window == null) {
			window = mInfoWindowAdapter.getInfoContents(marker);
		}
		if (window != null) {
			mView.showInfoWindowView(marker, window);
		}
	}

	/** A tap on a marker: the listener's, and unless it consumes the tap, the info window. */
	void onMarkerTapped(Marker marker) {
		if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	List<Circle> getCircles() {
		return mCircles;
	}
}
