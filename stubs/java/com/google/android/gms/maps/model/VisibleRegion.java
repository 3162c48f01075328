// Stand-in for Google Maps' VisibleRegion (com.google.android.gms.maps.model): the screen's corners.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps' VisibleRegion, there is no nearLeft, farRight or latLngBounds here.
 */
public final class VisibleRegion {
	public final LatLng farLeft;	// top left
	public final LatLng nearRight;	// bottom right

	public VisibleRegion(LatLng farLeft, LatLng nearRight) {
		this.farLeft = farLeft;
		this.nearRight = nearRight;
	}
}
