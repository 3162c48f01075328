// Stand-in for Google Maps' UiSettings (com.google.android.gms.maps): only keeps what is set.
package com.google.android.gms.maps;

/**
 * Public fields stand in for Google Maps' isCompassEnabled-style getters.
 */
public final class UiSettings {
	public boolean compass = true, mapToolbar = true, zoomGestures = true, scrollGestures = true,
			tiltGestures = true, rotateGestures = true, zoomControls, myLocationButton = true;

	public void setCompassEnabled(boolean on) { compass = on; }
	public void setMapToolbarEnabled(boolean on) { mapToolbar = on; }
	public void setZoomGesturesEnabled(boolean on) { zoomGestures = on; }
	public void setScrollGesturesEnabled(boolean on) { scrollGestures = on; }
	public void setTiltGesturesEnabled(boolean on) { tiltGestures = on; }
	public void setRotateGesturesEnabled(boolean on) { rotateGestures = on; }
	public void setZoomControlsEnabled(boolean on) { zoomControls = on; }
	public void setMyLocationButtonEnabled(boolean on) { myLocationButton = on; }
}
