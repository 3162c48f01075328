// Stand-in for Google Maps' PolylineOptions (com.google.android.gms.maps.model).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points come only through addAll; Google Maps also has add.
 */
public final class PolylineOptions {
	public final List<LatLng> points = new ArrayList<LatLng>();
	public float width = 10;
	public int color = 0xff000000;
	public boolean geodesic;

	public PolylineOptions width(float width) { this.width = width; return this; }
	public PolylineOptions color(int color) { this.color = color; return this; }
	public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points)
			this.points.add(p);
		return this;
	}
}
