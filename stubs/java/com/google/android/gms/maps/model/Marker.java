// Stand-in for Google Maps' Marker (com.google.android.gms.maps.model): a copy of its options, kept in GoogleMap.markers.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	public final LatLng position;
	public final String title, snippet;
	public final BitmapDescriptor icon;
	final List<Marker> owner;

	public Marker(MarkerOptions o, List<Marker> owner) {
		position = o.position;
		title = o.title;
		snippet = o.snippet;
		icon = o.icon;
		this.owner = owner;
	}

	public LatLng getPosition() { return position; }

	public void remove() { owner.remove(this); }
}
