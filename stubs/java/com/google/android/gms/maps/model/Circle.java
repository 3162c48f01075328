// Stand-in for Google Maps' Circle (com.google.android.gms.maps.model): a copy of its options, kept in GoogleMap.circles.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
	public final LatLng center;
	public final double radius;
	public final int strokeColor;
	final List<Circle> owner;

	public Circle(CircleOptions o, List<Circle> owner) {
		center = o.center;
		radius = o.radius;
		strokeColor = o.strokeColor;
		this.owner = owner;
	}

	public void remove() { owner.remove(this); }
}
