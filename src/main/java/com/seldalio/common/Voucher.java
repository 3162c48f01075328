package com.seldalio.common;

import android.content.Context;

import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Voucher implements Serializable {

	/** Construct a default Voucher
	 */
	public Voucher() {
	}
	
	/** Copy Constructor
	 */ 
	public Voucher(Voucher v) {
		voucherID = v.voucherID;
		voucherType = v.voucherType;
		validFrom = v.validFrom;
		expiresOn = v.expiresOn;
		value = v.value;
		basis = v.basis;
		description = v.description;
		promoCode = v.promoCode;
		icon = v.icon;
		iconversion = v.iconversion;
		referredName = v.referredName;
	}
	
	/** iconversion
	 */
	public int iconversion = 0;

	/** fixed basis
	 */
	public int basis = 0;

	/** voucherID
	 */
	public int voucherID = 0;
	
	/** name of referred, or a message for one-off registration voucher
	 */
	public String referredName = "";
	
	/** icon
	 */
	public String icon = "";
	
	/** promo code
	 */
	public String promoCode = "";
	
	/** message describing voucher eg "Only valid on certain trips, see debtor terms for details"
	 */
	public String description = "";

	/** expires
	 */
	public String expiresOn = "";
	
	/** validFrom
	 */
	public String validFrom = "";

	/** voucherType
	 */
	public String voucherType = "";

	/** value
	 */
	public double value = 0.0;
	
	/**
	 * Turns a yyMMddHHmmss string into "HH:mm, dd/MM/yyyy". "Register" and empty input each get
	 * their own fixed string, an unparseable value gives "", and null throws.
	 */
	public String getFormattedTime(Context context, String time)
	{
		String fmtpt = "";
		if( time.equals("Register") ){
			fmtpt = "59:59, 30/12/3000";
		}
		else{
			if( time.length() > 0 ){
				Locale _locale = new Locale(context.getString(R.string.language));
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", _locale);
				TimeZone timeZone = TimeZone.getTimeZone(context.getString(R.string.timezone));
				sdf.setTimeZone(timeZone);
        		try {
        			Date pickupDateTime = sdf.parse(time);

        			//account for DST offset
        			int offsetFromUTC = timeZone.getRawOffset()
        				    + (timeZone.inDaylightTime( pickupDateTime )?timeZone.getDSTSavings() : 0);

        			// DST is judged at the parsed instant, so times on either side of a changeover
        			// get different offsets.
        			Calendar c = Calendar.getInstance(timeZone, _locale);
        			c.setTime(pickupDateTime);

        			// The parsed instant is shifted by the zone's UTC offset before being
        			// formatted in that same zone. A stored 14:30 therefore shows as 15:30 in a
        			// zone one hour ahead of UTC with no DST.
        			c.add(Calendar.MILLISECOND, offsetFromUTC);


        			SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm, dd/MM/yyyy", _locale);
        			sdf1.setTimeZone(timeZone);
        			fmtpt = sdf1.format(c.getTime());
        		} catch (Exception e) {
        			//if time invalid
        			// fmtpt stays ""
        		}
			}
			else{
				fmtpt = "59:58, 30/12/3000";
			}
		}
		LOG.i("BOOKER","FORMATTED VOUCHER TIME: " + fmtpt);
		return fmtpt;
	}
}
