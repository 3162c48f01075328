// Stand-in for Google Maps' Polyline (com.google.android.gms.maps.model): a copy of its options, kept in GoogleMap.polylines.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the Google Maps Polyline, which has setters, this one's points, width and color are fixed
 * once added.
 */
public final class Polyline {
	public final List<LatLng> points;
	public final float width;
	public final int color;
	final List<Polyline> owner;

	public Polyline(PolylineOptions o, List<Polyline> owner) {
		points = new ArrayList<LatLng>(o.points);
		width = o.width;
		color = o.color;
		this.owner = owner;
	}

	public void remove() { owner.remove(this); }
}
