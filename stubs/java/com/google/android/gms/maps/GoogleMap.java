// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): draws nothing, keeps what the app
// sets (camera, markers, polylines, circles, listeners) so screens run and tests can read it.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnCameraMoveStartedListener {
		int REASON_GESTURE = 1, REASON_API_ANIMATION = 2, REASON_DEVELOPER_ANIMATION = 3;
		void onCameraMoveStarted(int reason);
	}
	public interface OnCameraMoveListener { void onCameraMove(); }
	public interface OnCameraMoveCanceledListener { void onCameraMoveCanceled(); }
	public interface OnCameraIdleListener { void onCameraIdle(); }
	public interface OnMapClickListener { void onMapClick(LatLng point); }

	static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

	public CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	public final List<Circle> circles = new ArrayList<Circle>();
	public final UiSettings uiSettings = new UiSettings();
	public OnCameraMoveStartedListener moveStartedListener;
	public OnCameraMoveListener moveListener;
	/**
	 * Kept but never called in this stub, whereas Google Maps calls it when a camera move is
	 * interrupted.
	 */
	public OnCameraMoveCanceledListener moveCanceledListener;
	public OnCameraIdleListener idleListener;
	public OnMapClickListener mapClickListener;
	View view;	// the fragment's view, for the screen size

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStartedListener = l; }
	public void setOnCameraMoveListener(OnCameraMoveListener l) { moveListener = l; }
	public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener l) { moveCanceledListener = l; }
	public void setOnCameraIdleListener(OnCameraIdleListener l) { idleListener = l; }
	public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }

	public UiSettings getUiSettings() { return uiSettings; }
	public CameraPosition getCameraPosition() { return camera; }
	/**
	 * Fixed at 21 here; in Google Maps the largest zoom depends on the map type and location.
	 */
	public float getMaxZoomLevel() { return MAX_ZOOM; }
	public Projection getProjection() { return new Projection(camera, width(), height()); }

	public void moveCamera(CameraUpdate u) { move(u, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }
	/**
	 * The camera jumps at once and each listener hears of it only once, while Google Maps moves it
	 * over time with repeated onCameraMove calls.
	 */
	public void animateCamera(CameraUpdate u) { move(u, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }

	// sets the camera at once; the listeners hear of the move on the main thread, as it ends
	// (a test can pass REASON_GESTURE to play a user's drag)
	public void move(CameraUpdate u, final int reason) {
		LatLng target = camera.target;
		float zoom = camera.zoom;
		if (u.bounds != null) {
			target = u.bounds.getCenter();
			zoom = fitZoom(u.bounds, u.padding);
		}
		if (u.target != null)
			target = u.target;
		if (!Float.isNaN(u.zoom))
			zoom = u.zoom;
		camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(reason);
				if (moveListener != null) moveListener.onCameraMove();
				if (idleListener != null) idleListener.onCameraIdle();
			}
		});
	}

	public Marker addMarker(MarkerOptions o) {
		Marker m = new Marker(o, markers);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions o) {
		Polyline p = new Polyline(o, polylines);
		polylines.add(p);
		return p;
	}

	public Circle addCircle(CircleOptions o) {
		Circle c = new Circle(o, circles);
		circles.add(c);
		return c;
	}

	// largest zoom at which the bounds fit inside the view less the padding
	float fitZoom(LatLngBounds b, int padding) {
		double dx = Projection.x(b.northeast.longitude) - Projection.x(b.southwest.longitude);
		double dy = Projection.y(b.southwest.latitude) - Projection.y(b.northeast.latitude);
		// Before layout this uses a 1080x1920 size, where Google Maps throws IllegalStateException
		// for a bounds update on a map with no size yet.
		double fit = Math.min((width() - 2 * padding) / (256 * Math.max(dx, 1e-9)), (height() - 2 * padding) / (256 * Math.max(dy, 1e-9)));
		return (float) (Math.log(Math.max(fit, 1e-9)) / Math.log(2));
	}

	// the view's size once laid out, else a phone screen's
	int width() { return view != null && view.getWidth() > 0 ? view.getWidth() : 1080; }
	int height() { return view != null && view.getHeight() > 0 ? view.getHeight() : 1920; }
}
