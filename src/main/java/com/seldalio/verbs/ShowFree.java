/*
 * Sends the "showfree" verb with a position and a radius. response() parses the reply into a
 * FreeVehicleResponse holding vehicle, vehicleType and eta lists, or into one of Verb's error or
 * offline objects.
 */
package com.seldalio.verbs;

import java.util.ArrayList;
import java.util.List;

public class ShowFree extends Verb {

	public FreeVehicleRequest req;
	
	public FreeVehicleResponse resp;

	public ShowFree() {
		super("showfree");
		req=new FreeVehicleRequest();
		resp=new FreeVehicleResponse();
	}

	@Override
	public String request()
	{
		String js=JSONString(req);
		return js;
	}

	


	@Override
	public Object response(String _resp)
	{
		return GetObject(_resp,FreeVehicleResponse.class);
	}

	// INNER CLASSES
	
	public class FreeVehicleRequest {
		public double latitude;
		public double longitude;
		public int radius;
	}	
	
	public class FreeVehicleResponse {
		public List<FreeVehicle> vehicle;
		public List<String> vehicleType;
		public List<Integer> eta;
		/**
		 * The lists start empty rather than null, so a response built by this constructor can be
		 * iterated without null checks.
		 */
		public FreeVehicleResponse() {
			vehicle = new ArrayList<FreeVehicle>();
			vehicleType = new ArrayList<String>();
			eta = new ArrayList<Integer>();		
		}
	}
	
	public class FreeVehicle {
		public double lat;
		public double lng;
		public String desc;
		public int mask;
		public int dir;
		public int vel;
	}
}
