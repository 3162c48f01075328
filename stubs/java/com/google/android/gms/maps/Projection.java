// Stand-in for Google Maps' Projection (com.google.android.gms.maps): Web Mercator around the camera,
// 256 px tiles, for a view of the given size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	final CameraPosition camera;
	final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(fromScreen(0, 0), fromScreen(width, height));
	}

	public Point toScreenLocation(LatLng p) {
		double s = scale(camera.zoom);
		return new Point((int) Math.round((x(p.longitude) - x(camera.target.longitude)) * s + width / 2.0),
				(int) Math.round((y(p.latitude) - y(camera.target.latitude)) * s + height / 2.0));
	}

	LatLng fromScreen(int px, int py) {
		double s = scale(camera.zoom);
		double fx = x(camera.target.longitude) + (px - width / 2.0) / s;
		double fy = Math.max(0, Math.min(1, y(camera.target.latitude) + (py - height / 2.0) / s));
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fy)))), fx * 360 - 180);
	}

	// world size in px at a zoom, and a point's place in the world (0..1)
	static double scale(float zoom) { return 256 * Math.pow(2, zoom); }
	static double x(double lng) { return (lng + 180) / 360; }
	static double y(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}
}
