package com.seldalio.job;

import android.content.Context;

import com.seldalio.common.AccountUser;
import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.common.Status;
import com.seldalio.common.Vias;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * A booking as the app holds it, sent to the server and saved in JobBookings. A new Job takes the
 * signed-in user's details and the default settings at the moment it is built. Changes made to the
 * settings afterwards do not reach a Job that already exists.
 */
public class Job implements Serializable {

	/**
	 * Fixed so that serialized Jobs stay readable. Changing it makes Java reject any Job
	 * serialized under the old value.
	 */
	private static final long serialVersionUID = 5523076129834106271L;

	/** Construct a new job, ready to book, with the user's details and default settings
	 */
	public Job() {
		// A new id for every Job. A booking without a job number is matched by this uuid alone.
		jobuuid = UUID.randomUUID().toString();
		deviceid = SeldalioSharedApplication.getInstance().getDeviceGuid();

		User u = UserInfo.getInstance().getUser();
		name = u.name;
		email = u.email;
		phone = u.phone;

		Settings s = DefaultSettings.getInstance().getSettings();
		paymentType = s.def_payment_type;
		vehicleType = s.def_vehicle_type;
		ringback = s.ring_back;
		textback = s.text_back;
		// Account credentials are copied only when the default payment is account. Otherwise user
		// stays the empty AccountUser built with the field.
		if (paymentType == 2) {
			user.account = s.acc_name;
			user.username = s.acc_user_name;
			user.password = s.acc_user_pwd;
		}
		// A card job with no stored card keeps the empty CreditCard from the field initialiser.
		if (paymentType == 1 && s.card != null)
			card = new CreditCard(s.card);
		// The buddy text flags are taken only together with a non-empty buddy phone. A null or ""
		// phone leaves buddy null and both flags false.
		if (s.buddy_phone != null && s.buddy_phone.length() > 0) {
			buddy = s.buddy_phone;
			buddyArriveText = s.buddyArriveText;
			buddyCompleteText = s.buddyCompleteText;
		}
	}

	/** Server job number
	 */
	public int jobid;

	/** Client id of the job, to resolve it before the job number is known
	 */
	public String jobuuid;

	/** Key in the JobBookings store
	 */
	public int dbId;

	public String deviceid;

	/** Passenger
	 */
	public String name;
	public String email;
	public String phone;

	public Status jobStatus = new Status();

	public Address pickup = new Address();
	public Address dropoff = new Address();
	public Vias vias = new Vias();

	/** -1 none, 0 cash, 1 card, 2 account
	 */
	public int paymentType = -1;

	/** "cash", "card" or "account"
	 */
	public String paymentTypeStr;

	public AccountUser user = new AccountUser();
	public CreditCard card = new CreditCard();
	public List<References> references = new ArrayList<References>();

	public String vehicleType;
	public int passengerCapacity;
	public int luggageCapacity;

	/** yyMMddHHmmss, "" = as soon as possible
	 */
	public String pickuptime = "";
	public String bookedTime;

	/** Driver notes
	 */
	public String notes = "";

	/** Job number this one replaces (edit)
	 */
	public int replaces;

	public boolean ringback;
	public boolean textback;

	/** Buddy phone
	 */
	public String buddy;
	public boolean buddyArriveText;
	public boolean buddyCompleteText;

	public Integer voucherID;
	public double voucherVal;
	public double voucherValue;

	/** -1 none, 0 not available, 1 fixed, 2 or 4 estimated
	 */
	public int priceAvailable = -1;
	public double price;
	public double basePrice;
	public double surcharge;
	public double quoteValue;
	public String jwtQuote;

	public boolean authorised;
	public String payUrl;
	public String payID;

	/** Receipt / feedback url
	 */
	public String review;
	public String error;
	public boolean feedbackLeft;
	public int trackMeCount;

	/** Get the text for the job status
	 */
	public String getStatusString(Context context) {
		int id;
		// Statuses 1, 2 and any value not listed all show as booked.
		switch (jobStatus.status) {
			case -1: id = R.string.status_failed; break;
			case 0: id = R.string.status_unresolved; break;
			case 3: id = R.string.status_accepted; break;
			case 4: id = R.string.status_arrived; break;
			case 5: id = R.string.status_pob; break;
			case 6: id = R.string.status_completed; break;
			case 7: id = R.string.status_cancelled; break;
			default: id = R.string.status_booked; break;
		}
		return context.getString(id);
	}

	/** Format a yyMMddHHmmss time for display
	 * @return : "" if the time is invalid
	 */
	public String getFormattedTime(Context context, String time) {
		String fmt = "";
		try {
			// Parsing and formatting use the same zone, taken from resources, so the clock time is
			// not shifted. In English, "240101120000" gives "12:00, Mon, 01 Jan 2024".
			TimeZone tz = TimeZone.getTimeZone(context.getString(R.string.timezone));
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			sdf.setTimeZone(tz);
			SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm, EEE, dd MMM yyyy", new Locale(context.getString(R.string.language)));
			sdf1.setTimeZone(tz);
			fmt = sdf1.format(sdf.parse(time));
		} catch (Exception e) { }
		return fmt;
	}

	/** Get the pickup time for display
	 * @return : "" for as soon as possible
	 */
	public String getFormattedPickupTime(Context context) {
		// Null and "" both mean as soon as possible.
		return (pickuptime == null || pickuptime.length() == 0) ? "" : getFormattedTime(context, pickuptime);
	}

	public String getFormattedPrice(Context context) {
		// With a currency symbol of £, a price of 12.5 gives "£12.50". The decimal mark comes from
		// the device's default locale, not from the language resource.
		return context.getString(R.string.currency_sym) + String.format("%.2f", price);
	}

	/** Get the notes, ring back, text back and buddy as text
	 */
	public String getFormattedAdvSettings(Context context) {
		String txt = "";
		if (notes != null && notes.length() > 0)
			txt += context.getString(R.string.driver_notes) + ": " + notes + "\n";
		if (ringback)
			txt += context.getString(R.string.ring_back) + "\n";
		if (textback)
			txt += context.getString(R.string.text_back) + "\n";
		if (buddy != null && buddy.length() > 0)
			txt += context.getString(R.string.buddy) + ": " + buddy + "\n";
		// Trimming removes the final newline. The result is "" when no option is set.
		return txt.trim();
	}

	public boolean isPredictedRouteAvailable() {
		// A null or empty route counts as unavailable. getPredictedRoute returns the list
		// unchecked, null included.
		return jobStatus != null && jobStatus.route != null && jobStatus.route.size() > 0;
	}

	public List<Integer> getPredictedRoute() {
		return jobStatus.route;
	}
}
