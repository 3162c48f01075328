/*
 * Sends a latitude, longitude and precision under the "location" verb and parses the reply into a
 * match count and a list of candidate addresses.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;

import java.util.List;

public class Location extends Verb {
	
	public LocationRequest req;
	public LocationResponse resp;
	
	public Location() {
		super("location");
		req = new LocationRequest();
		resp = new LocationResponse();
	}
	
	@Override
	public String request() {
		return JSONString(req);
	}
	
	@Override
	public Object response(String _resp) {
		return GetObject(_resp, LocationResponse.class);
	}
	
	public class LocationRequest {
		public String version;
		public boolean premise; 
		public double latitude;
		public double longitude;
		public int precision;
		/**
		 * Premise defaults to true and version to "1.0"; coordinates and precision start at zero.
		 */
		public LocationRequest() {
			version = "1.0";
			premise = true;
		}
	}
	
	public class LocationResponse {
		public int count;
		public List<Address> match;
	}
}
