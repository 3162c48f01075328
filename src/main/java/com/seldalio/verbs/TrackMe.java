/*
 * Sends the "trackme" verb. Building TrackMe fills the request from the current user, the shared
 * application and the default settings, so these must be ready first. The caller then sets the
 * position with setLatLng before request() serializes it. The reply parses into TrackMeResponse or
 * into one of Verb's error or offline objects.
 */
package com.seldalio.verbs;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

public class TrackMe extends Verb  { 
	// let's keep fields public for simplicity

	public TrackMeRequest req;
	public TrackMeResponse resp;

	public TrackMe() {
		super("trackme");
		req=new TrackMeRequest();
		resp=new TrackMeResponse();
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
		return GetObject(_resp,TrackMeResponse.class);
	}

	// INNER CLASSES
	
	public class TrackMeRequest {
		public double latitude;
		public double longitude;
		public String name;
		public String phone;
		public String email;
		public String session;
		public int userID;
		public int job;
		public String id;
		public String device;
		public String app; 
		public String buddy;

		public  TrackMeRequest() {
			// sets latitude/longitude to dummy. you should call setLatLng after contructor
			latitude=0;
			longitude=0;
			buddy = null;
			id = SeldalioSharedApplication.getInstance().getDeviceGuid();

			device = "AndroidPhone";
			// this is the user/session info
			User u = UserInfo.getInstance().getUser();
			name = u.name;
			phone = u.phone;
			email = u.email;
			session = u.session;
			userID = UserInfo.getInstance().getUser().userID;
			app = SeldalioSharedApplication.getInstance().packageName();
			// current job from running task
			job = SeldalioSharedApplication.getInstance().currentJob().jobid;
			// buddy stays null unless the application allows contacting the buddy and the saved
			// buddy phone is non-blank; a phone of "   " leaves it null.
			String buddyph = DefaultSettings.getInstance().getSettings().buddy_phone;

			if ( SeldalioSharedApplication.getInstance().canContactBuddy() &&
					buddyph!=null && buddyph.trim().length()>0) {
				buddy = buddyph;
			}
			
			
		}

		/**
		 * Overwrites the zero position set by the constructor; request() serializes whatever
		 * values are present when it runs.
		 */
		public void setLatLng(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude= longitude;
		}

	}


	public class TrackMeResponse {
		public int p;
	}
}
