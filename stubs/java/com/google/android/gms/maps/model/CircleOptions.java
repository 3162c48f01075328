// Stand-in for Google Maps' CircleOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

/**
 * Only centre, radius and stroke colour are kept.
 */
public final class CircleOptions {
	public LatLng center;
	public double radius;
	public int strokeColor = 0xff000000;

	public CircleOptions center(LatLng center) { this.center = center; return this; }
	public CircleOptions radius(double radius) { this.radius = radius; return this; }
	public CircleOptions strokeColor(int color) { strokeColor = color; return this; }
}
