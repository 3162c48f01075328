/*
 * Builds the body of the "book" verb from a Job and parses the server reply into a BookResponse. A
 * caller fills req through initReq, request then serializes it through the Verb base, and response
 * maps the reply text onto a new BookResponse. Any field that initReq does not touch keeps the
 * default from the BookRequest constructor, such as the user ID and package name read when the
 * request was created.
 */
package com.seldalio.verbs;

import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book extends Verb {
	public BookRequest req;
	public BookResponse resp;

	public Book() {
		super("book");
		req = new BookRequest();
		resp = new BookResponse();
	}

	/**
	 * Call once per Book: account references are appended to the list made in the constructor, so
	 * a second call would duplicate them.
	 */
	public void initReq(Job job, boolean book) {
		req.device = "AndroidPhone";
		req.id = job.deviceid;
		req.book = book;
		req.uuid = job.jobuuid;
		req.payment = job.paymentTypeStr;
		req.pushID=DefaultSettings.getInstance().getSettings().fcm_registration_token;
		LOG.i("BOOKER", "PUSHID = " + req.pushID);
		// Only payment type 2 with a valid account user sends the user and references; every other
		// case sets both to null.
		if (job.paymentType == 2 && job.user.isValid()) {
			req.user = job.user;
			for (References r : job.references) {

				BookRefs b = new BookRefs();
				b.name = r.reference;
				b.value = r.refValue;

				req.references.add(b);
			}
		} else {
			req.user = null;
			req.references = null;
		}

		// Card data goes only with payment type 1. With 3D card support on, the token is refreshed
		// before copying, the copy's pan is set from getPan, and the card is dropped when the
		// token is still empty. With type 1 and no card on the job, the empty card from the
		// constructor stays.
		if (job.paymentType == 1) {
			if (job.card != null) {
				if (SeldalioSharedApplication.getInstance().isCard3dSupported())
					job.card.updateToken();
				req.card = new CreditCard(job.card);
				if (SeldalioSharedApplication.getInstance().isCard3dSupported()) {
					req.card.pan = req.card.getPan();
					if (job.card.token == null || job.card.token.length() == 0) {
						req.card = null;
					}
				}
			}
		} else {
			req.card = null;
		}
		req.version = "1.0";
		req.name = job.name;
		req.email = job.email;
		req.phone = job.phone;
		req.pickup = new Address(job.pickup, true);
		parseAddWithPremise(req.pickup);
		// An invalid drop-off is skipped, leaving the empty Address made in the constructor.
		if (job.dropoff.isValid()) {
			req.dropoff = new Address(job.dropoff, true);
			parseAddWithPremise(req.dropoff);
		}
		
		// Vias are copied only when present and non-empty; otherwise via stays the constructor's
		// empty list.
		if (job.vias != null) {
			int vc = job.vias.getCount();
			if (vc > 0) {
				req.via = new ArrayList<Address>();
				Address via;
				for (int i = 0; i < vc; i++) {
					via = new Address(job.vias.getAddress(i));
					parseAddWithPremise(via);
					req.via.add(via);
				}
			}
		} 
		
		req.vehicleType = job.vehicleType;
		req.localTime = job.pickuptime;
		req.ringback = job.ringback;
		req.textback = job.textback;

		req.notes = job.notes;
		req.buddy = job.buddy;
		req.buddyArriveText = job.buddyArriveText;
		req.buddyCompleteText = job.buddyCompleteText;
		if (job.voucherID != null) {
			req.voucherID = job.voucherID;
		}
		// The quote token and replaced job ID go out only when actually booking; otherwise
		// jwtQuote stays "" and replaces stays null, and replaces is also left null unless
		// positive.
		if (book) {
			req.jwtQuote = job.jwtQuote;
		}
		if (book) {
			if (job.replaces > 0) {
				req.replaces = job.replaces;
			}
		}
		// Re-read here so the current session overrides the one captured when the request was
		// built.
		req.session = UserInfo.getInstance().getUser().session;
	}

	/**
	 * Prefixes the premise to the street text in place, so premise "12" with address "High St"
	 * becomes "12 High St". Skipped for a null address, an empty premise, or when the no-premise
	 * form already begins with the premise and a space.
	 */
	private void parseAddWithPremise(Address add) {
		if (add != null) {
			if (add.premise != null && add.premise.length() > 0) {
				if (!add.toStringNoPremise().startsWith(add.premise + " ")) {
					add.address = add.premise + " " + add.address;
				}
			}
		}
	}

	@Override
	public String request() {
		return JSONString(req);
	}

	@Override
	public Object response(String _resp) {
		return GetObject(_resp, BookResponse.class);
	}

	public class BookRequest implements Serializable {
		private static final long serialVersionUID = 1L;
		public String device;
		public String id;
		public String time;
		public Integer replaces;
		public String uuid;
		public String pushID;
		public boolean book;
		public String payment;
		public AccountUser user;
		public CreditCard card;
		public List<BookRefs> references;
		public String name;
		public String phone;
		public String email;
		public Address pickup;
		public Address dropoff;
		public List<Address> via;
		public String vehicleType;
		public String localTime;
		public boolean ringback;
		public boolean textback;
		public String buddy;
		public String notes;
		public boolean buddyArriveText;
		public boolean buddyCompleteText;
		public Integer voucherID;
		public String session;
		public int userID;
		public String app;
		public String version;
		public String jwtQuote;

		public BookRequest() {
			replaces = null;
			buddy = null;
			voucherID = null;
			version = null;
			user = new AccountUser();
			card = new CreditCard();
			references = new ArrayList<BookRefs>();
			pickup = new Address();
			dropoff = new Address();
			via = new ArrayList<Address>();
			userID = UserInfo.getInstance().getUser().userID;
			session = UserInfo.getInstance().getUser().session;
			app = SeldalioSharedApplication.getInstance().packageName();
			jwtQuote = "";
		}
	}

	/**
	 * One account reference as a name and value pair, copied from a job reference in initReq.
	 */
	private class BookRefs {
		public String name;
		public String value;
	}

	public class BookResponse implements Serializable {
		private static final long serialVersionUID = 2L;
		public String error;
		public String review;
		public Address pickup;
		public Address dropoff;
		public List<Address> via;
		public double basePrice;
		public double voucherValue;
		public double surcharge;
		public double price;
		public int priceAvailable;
		public boolean authorised;
		public String authCode;
		public String payUrl;
		public String payID;
		public int access;
		public int jobID;
		public String guruLink;
		public String guruText;
		public String jwtQuote;

		/**
		 * Review, pay URL, pay ID and quote token start as empty strings, the guru fields and
		 * addresses as null, and via as an empty list.
		 */
		public BookResponse() {
			this.review = "";
			pickup = null;
			dropoff = null;
			via = new ArrayList<Address>();

			this.payUrl = "";
			this.payID = "";
			this.guruLink = null;
			this.guruText = null;
			jwtQuote = "";
		}
	}
}
