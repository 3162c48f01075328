// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

/**
 * Public fields replace most of Google Maps' getters, such as getTitle.
 */
public final class MarkerOptions {
	public LatLng position;
	public String title, snippet;
	public BitmapDescriptor icon;
	public float anchorU = 0.5f, anchorV = 1f;

	public MarkerOptions position(LatLng position) { this.position = position; return this; }
	public MarkerOptions title(String title) { this.title = title; return this; }
	public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
	public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
	public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

	public LatLng getPosition() { return position; }
}
