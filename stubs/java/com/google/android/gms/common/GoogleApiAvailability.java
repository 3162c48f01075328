// Stand-in for Play services' GoogleApiAvailability (com.google.android.gms.common): Play services are
// always reported present, so there is never an error to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() { return instance; }

	/**
	 * Always SUCCESS, unlike the real device check.
	 */
	public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

	public boolean isUserResolvableError(int errorCode) { return false; }

	// no dialog, as no error can be resolved
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) { return null; }
}
