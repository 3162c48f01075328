// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps): a camera change that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	public final LatLng target;		// null: keep the target
	public final float zoom;		// NaN: keep the zoom
	public final LatLngBounds bounds;	// when set, fit these in the view
	public final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
