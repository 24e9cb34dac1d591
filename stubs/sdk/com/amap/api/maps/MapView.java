/*
 * Stand-in for the AMap maps SDK's MapView, written from the app's callers: a plain view
 * (FrameLayout) holding an AMap. It draws no map tiles: a plain ground with the map's circles,
 * the markers as image views (a tap goes to the map's marker listener), the info window above
 * its marker, a scale bar and a label, all placed by the Web Mercator projection of the camera.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MapView extends FrameLayout {

	private static final int GROUND_COLOR = 0xFFE6EDDA;
	private static final int LABEL_COLOR = 0xFF55644A;
	private static final String LABEL = "map stand-in";
	private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;

	private static final String SAVED_LATITUDE = "com.amap.api.maps.MapView.latitude";
	private static final String SAVED_LONGITUDE = "com.amap.api.maps.MapView.longitude";
	private static final String SAVED_ZOOM = "com.amap.api.maps.MapView.zoom";

	private final AMap mMap;
	private final boolean mScaleControls;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<MarkerView> mMarkerViews = new ArrayList<MarkerView>();
	private View mInfoWindow;
	private MarkerView mInfoWindowMarker;

	public MapView(Context context, AMapOptions options) {
		super(context);
		mScaleControls = options.mScaleControls;
		mMap = new AMap(this);
		setBackgroundColor(GROUND_COLOR);
		setWillNotDraw(false);
	}

	public AMap getMap() {
		return mMap;
	}

	/** Puts back the camera that onSaveInstanceState kept. */
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_ZOOM)) {
			LatLng target = new LatLng(savedInstanceState.getDouble(SAVED_LATITUDE),
					savedInstanceState.getDouble(SAVED_LONGITUDE));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target,
					savedInstanceState.getFloat(SAVED_ZOOM)));
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = mMap.getCameraPosition();
		outState.putDouble(SAVED_LATITUDE, camera.target.latitude);
		outState.putDouble(SAVED_LONGITUDE, camera.target.longitude);
		outState.putFloat(SAVED_ZOOM, camera.zoom);
	}

	/** A plain view has no renderer to start. */
	public void onResume() {
	}

	/** A plain view has no renderer to stop. */
	public void onPause() {
	}

	public void onDestroy() {
		mMap.clear();
	}

	void addMarkerView(Marker marker, MarkerOptions options) {
		MarkerView view = new MarkerView(marker, options);
		mMarkerViews.add(view);
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void showInfoWindowView(Marker marker, View window) {
		if (mInfoWindow != null) {
			removeView(mInfoWindow);
		}
		for (MarkerView view : mMarkerViews) {
			if (view.mMarker == marker) {
				mInfoWindowMarker = view;
			}
		}
		mInfoWindow = window;
		addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void removeMapViews() {
		for (MarkerView view : mMarkerViews) {
			removeView(view);
		}
		mMarkerViews.clear();
		if (mInfoWindow != null) {
			removeView(mInfoWindow);
		}
		mInfoWindow = null;
		mInfoWindowMarker = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (MarkerView view : mMarkerViews) {
			PointF point = toScreen(view.mMarker.getPosition());
			int w = view.getMeasuredWidth();
			int h = view.getMeasuredHeight();
			int l = Math.round(point.x - view.mAnchorU * w);
			int t = Math.round(point.y - view.mAnchorV * h);
			view.layout(l, t, l + w, t + h);
		}
		if (mInfoWindow != null && mInfoWindowMarker != null) {
			int w = mInfoWindow.getMeasuredWidth();
			int h = mInfoWindow.getMeasuredHeight();
			int l = (mInfoWindowMarker.getLeft() + mInfoWindowMarker.getRight() - w) / 2;
			int b = mInfoWindowMarker.getTop();
			mInfoWindow.layout(l, b - h, l + w, b);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		List<Circle> circles = new ArrayList<Circle>(mMap.getCircles());
		Collections.sort(circles, new Comparator<Circle>() {
			@Override
			public int compare(Circle a, Circle b) {
				return Float.compare(a.getZIndex(), b.getZIndex());
			}
		});
		for (Circle circle : circles) {
			PointF center = toScreen(circle.getCenter());
			float radius = (float) (circle.getRadius() / metersPerPixel(circle.getCenter().latitude));
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(circle.getFillColor());
			canvas.drawCircle(center.x, center.y, radius, mPaint);
			if (circle.getStrokeWidth() > 0) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(circle.getStrokeWidth());
				mPaint.setColor(circle.getStrokeColor());
				canvas.drawCircle(center.x, center.y, radius, mPaint);
			}
		}

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(2 * density);
		mPaint.setColor(LABEL_COLOR);
		mPaint.setTextSize(12 * density);
		float margin = 8 * density;
		if (mScaleControls) {
			// A bar of 80 dp at the top left, with the ground distance it spans.
			float length = 80 * density;
			double metres = length * metersPerPixel(mMap.getCameraPosition().target.latitude);
			String text = metres >= 1000 ? String.format(Locale.US, "%.1f km", metres / 1000)
					: String.format(Locale.US, "%d m", Math.round(metres));
			float y = margin + 16 * density;
			canvas.drawLine(margin, y, margin + length, y, mPaint);
			canvas.drawText(text, margin, y - 4 * density, mPaint);
		}
		float labelX = mMap.getUiSettings().mLogoPosition == AMapOptions.LOGO_POSITION_BOTTOM_RIGHT
				? getWidth() - margin - mPaint.measureText(LABEL) : margin;
		canvas.drawText(LABEL, labelX, getHeight() - margin, mPaint);
	}

	/** Size of the whole world in pixels at the camera's zoom: 256 dp at zoom 0, doubling per level. */
	private double worldSize() {
		return 256 * getResources().getDisplayMetrics().density
				* Math.pow(2, mMap.getCameraPosition().zoom);
	}

	private double metersPerPixel(double latitude) {
		return EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(latitude)) / worldSize();
	}

	/** Where a point falls in this view: its projection's offset from the camera target at the centre. */
	private PointF toScreen(LatLng point) {
		LatLng target = mMap.getCameraPosition().target;
		double world = worldSize();
		float x = (float) ((mercatorX(point) - mercatorX(target)) * world) + getWidth() / 2f;
		float y = (float) ((mercatorY(point) - mercatorY(target)) * world) + getHeight() / 2f;
		return new PointF(x, y);
	}

	private static double mercatorX(LatLng point) {
		return (point.longitude + 180) / 360;
	}

	private static double mercatorY(LatLng point) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, point.latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/** A marker shown as its icon; a tap goes to the map's marker listener. */
	private final class MarkerView extends ImageView {

		final Marker mMarker;
		final float mAnchorU;
		final float mAnchorV;

		MarkerView(Marker marker, MarkerOptions options) {
			super(MapView.this.getContext());
			mMarker = marker;
			mAnchorU = options.getAnchorU();
			mAnchorV = options.getAnchorV();
			BitmapDescriptor icon = options.getIcon();
			if (icon != null && icon.getResourceId() != 0) {
				setImageResource(icon.getResourceId());
			}
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMap.onMarkerTapped(mMarker);
				}
			});
		}
	}
}
