/*
 * Builds the "hello" request that identifies the device, app and user, and parses the reply
 * describing what the server offers: vehicle types, payment methods, feature switches and links.
 * request serializes req through the Verb base, and response parses text into a new HelloResponse;
 * the resp and herr fields are separate instances that response does not fill.
 */
package com.seldalio.verbs;

import com.seldalio.common.AccountUser;
import com.seldalio.common.References;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.util.ArrayList;
import java.util.List;

public class Hello extends Verb {
	public HelloRequest req = new HelloRequest();
	public HelloResponse resp = new HelloResponse();
	/**
	 * Holds only an access code; response never parses into this type.
	 */
	public HelloError herr = new HelloError();

	public Hello() {
		super("hello");
	}

	@Override
	public String request() {
		return JSONString(req);
	}

	@Override
	public Object response(String _resp) {
		return GetObject(_resp, HelloResponse.class);
	}
	
	public class HelloResponse {
		public String phone;
		public List<String> vehicleTypes;
		public List<String> vehicleImages;
		public List<Integer> vehicleLuggage;
		public List<Integer> vehiclePassengers;
		public int advanceTimeLimit;
		public boolean card;
		public boolean card3d;
		public boolean account;
		public boolean cash;
		public boolean cardQuotation;
		public boolean cashQuotation;
		public boolean accountQuotation;
		public boolean ringback;
		public boolean textback;
		public int access;
		public List<References> references;
		public List<String> cancelReason;
		public String cardInfoText;
		public String offlineMessage;
		public String vehicleImageVersion;
		public boolean freeVehicles;
		public String addressShortcutVersion;
		public boolean canCancel;
		public boolean canEdit;
		public boolean buddy;
		public boolean trackme;
		public boolean voucher;
		public boolean route;
		public boolean buddyArriveText;
		public boolean buddyCompleteText;
		public String facebookLink;
		public String twitterLink;
		public String tandcURL;
		public String addressShortcutFilename;
		public String session;
		public boolean jobFeedback;
		public int activeJobLimit;
		public boolean needDestinationCard;

		public boolean needDestination;
		/**
		 * Every feature flag starts false and every list empty, except jobFeedback and
		 * needDestinationCard, which start true; session and addressShortcutVersion start as ""
		 * while the other strings stay null.
		 */
		public HelloResponse() {
			jobFeedback=true;
			session="";
			vehicleTypes = new ArrayList<String>();
			vehicleImages = new ArrayList<String>();
			vehicleLuggage = new ArrayList<Integer>();
			vehiclePassengers = new ArrayList<Integer>();
			references = new ArrayList<References>();
			cancelReason = new ArrayList<String>();
			this.cash = false;
			this.card = false;
			this.card3d = false;
			this.account = false;
			this.cashQuotation = false;
			this.cardQuotation = false;
			this.accountQuotation = false;
			this.ringback = false;
			this.textback = false;
			this.advanceTimeLimit = 0;
			this.freeVehicles = false;
			this.addressShortcutVersion = "";
			this.canCancel = false;
			this.canEdit = false;
			this.buddy = false;
			this.trackme = false;
			this.voucher = false;
			this.route = false;
			this.buddyArriveText = false;
			this.buddyCompleteText = false;
			needDestinationCard=true;
		}
	}

	public class HelloRequest {
		public String id;
		public String version;
		public int userID;
		public String session;
		public String app;
		public String device;
		public AccountUser user;
		/**
		 * Fills version and package name from the application and fixes the device name; id,
		 * userID and session are left to the caller, and user starts null.
		 */
		HelloRequest() {
			this.user = null;
			this.version = SeldalioSharedApplication.getInstance().versionName();
			this.app = SeldalioSharedApplication.getInstance().packageName();
			this.device = "AndroidPhone";
		}
	}

	public class HelloError {
		public int access;
	}
}
