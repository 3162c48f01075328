/*
 * Wraps the platform LocationManager to stream position fixes to a LocationChangedListener,
 * forwarding a fix only when it beats the best one seen so far. init records which of the GPS,
 * network and passive providers are enabled, creates the internal listener and calls resume, which
 * registers that listener with each enabled provider; stop unregisters it. resume and stop rely on
 * the flags and listener that init sets, so init must run first, while getLastKnownLocation works
 * on its own.
 */
package com.seldalio.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.seldalio.conf.SeldalioDefs;

public class MapLocationHelper {

	public interface LocationChangedListener {
		void onLocationChanged(double lat, double lon, int accuracy,
		                       boolean bestLocation);
	}

	Context context = null;
	LocationChangedListener locationChangedListener = null;
	LocationManager locationManager = null;
	MapLocationListener mapLocationListener = null;
	boolean passiveEnabled = false;
	boolean networkEnabled = false;
	boolean gpsEnabled = false;
	boolean running = false;


	/**
	 * The activity itself must implement LocationChangedListener, or the cast below throws
	 * ClassCastException.
	 */
	public MapLocationHelper(Activity activity) {
		context = activity;
		locationChangedListener = (LocationChangedListener) context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public MapLocationHelper(Context context,
	                         LocationChangedListener locationChangedListener) {
		this.context = context;
		this.locationChangedListener = locationChangedListener;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Tries GPS, then network, then passive, returning the first cached fix found, or null when
	 * none of the three has one.
	 */
	public Location getLastKnownLocation() {
		Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) {
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc == null) {
				loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
		}
		return loc;
	}

	public boolean init() {
		boolean res = false;

		if (locationManager != null) {
			gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			passiveEnabled = locationManager
					.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);

			// True when at least one provider is on; with none, no listener is created and false
			// is returned.
			res = gpsEnabled || networkEnabled || passiveEnabled;
		}
		if (res) {
			mapLocationListener = new MapLocationListener();
			resume();
		}
		return res;
	}

	public boolean isRunning() {
		return running;
	}

	public void resume() {
		// Reset first, so running ends true only if at least one provider was registered in this
		// call.
		running = false;
		if (gpsEnabled) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS,
					SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, mapLocationListener);
			running = true;
		}
		if (networkEnabled) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS,
					SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, mapLocationListener);
			running = true;
		}
		if (passiveEnabled) {
			locationManager.requestLocationUpdates(
					LocationManager.PASSIVE_PROVIDER,
					SeldalioDefs.LOCATION_UPDATE_TIME_INTERVAL_MILLISECS,
					SeldalioDefs.LOCATION_UPDATE_DISTANCE_INTERVAL_METERS, mapLocationListener);
			running = true;
		}
	}

	public void stop() {
		running = false;
		locationManager.removeUpdates(mapLocationListener);
	}


	private class MapLocationListener implements LocationListener {

		/**
		 * Best fix so far, held by this listener and never cleared, so it carries over across stop
		 * and resume.
		 */
		Location _currentBestLocation = null;

		@Override
		public void onLocationChanged(Location loc) {
			if (isBetterLocation(loc, _currentBestLocation)) {
				_currentBestLocation = loc;
				// The last argument is always true, since only improving fixes reach the callback;
				// accuracy is truncated to whole metres.
				locationChangedListener.onLocationChanged(loc.getLatitude(),
						loc.getLongitude(), (int) loc.getAccuracy(), true);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}


		/**
		 * Determines whether one Location reading is better than the current Location fix
		 *
		 * @param location            The new Location that you want to evaluate
		 * @param currentBestLocation The current Location fix, to which you want to compare the new one
		 */
		private boolean isBetterLocation(Location location, Location currentBestLocation) {
			// Lower accuracy values mean a tighter radius, so a negative delta is an improvement.
			// A more accurate fix always wins, even if older; a newer fix wins if it is no less
			// accurate; a newer but worse fix wins only from the same provider and only when worse
			// by no more than GPS_SEARCH_ACCURACY_PRECISION_METERS. A fix with an equal or older
			// time that is not more accurate is rejected. For example, current 20 m and new 35 m
			// give a delta of 15, accepted only if newer, same provider and within that limit.
			boolean result = false;

			if (currentBestLocation == null) {
				// A new location is always better than no location
				result = true;
			} else {

				// Check whether the new location fix is newer or older
				boolean isNewer = (location.getTime() - currentBestLocation.getTime()) > 0;


				// Check whether the new location and the previous are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),
						currentBestLocation.getProvider());

				// Check whether the new accuracy is better
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS;

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					result = true;
				}
			}
			return result;
		}

		private boolean isSameProvider(String provider1, String provider2) {
			// Two null providers count as the same; null against a non-null name does not.
			if (provider1 == null) {
				return provider2 == null;
			}
			return provider1.equals(provider2);
		}


	}

}
