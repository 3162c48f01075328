package com.seldalio.common;

import java.io.Serializable;

public class CreditCard implements Serializable {

	private static final long serialVersionUID = -2931740958120664803L;

	/** Construct an empty (invalid) card
	 */
	public CreditCard() {
	}

	/** Copy Constructor
	 */
	public CreditCard(CreditCard cc) {
		pan = cc.pan;
		expiry = cc.expiry;
		cvv = cc.cvv;
		issueNumber = cc.issueNumber;
		issueDate = cc.issueDate;
		address = cc.address;
		postcode = cc.postcode;
		isDefault = cc.isDefault;
		token = cc.token;
	}

	/** Card number (for 3-D cards, the card string the server sent back)
	 */
	public String pan = "";

	/** Expiry date MM/YY
	 */
	public String expiry = "";

	public String cvv = "";

	public String issueNumber = "";

	public String issueDate = "";

	/** Billing address
	 */
	public String address = "";

	/** Billing postcode
	 */
	public String postcode = "";

	public boolean isDefault = false;

	/** Stored card reference sent instead of the pan (3-D cards)
	 */
	public String token = "";

	/** Validates the current card
	 * @return : True if the card number and expiry are filled out
	 */
	public boolean isValid() {
		return pan != null && pan.length() > 0 && expiry != null && expiry.length() > 0;
	}

	/** Get the card number with all but the last 4 digits masked
	 */
	public String getMaskedPan() {
		if (pan == null || pan.length() <= 4)
			return pan;
		return mask(pan.length() - 4) + pan.substring(pan.length() - 4);
	}

	/** Get the CVV fully masked
	 */
	public String getMaskedCVV() {
		return (cvv == null) ? null : mask(cvv.length());
	}

	/** Get the card for display, e.g. "************1234 12/25"
	 * @param card3d : True if the pan is the card string sent by the server (already masked)
	 */
	public String getDisplayString(boolean card3d) {
		return (card3d ? pan : getMaskedPan()) + " " + expiry;
	}

	/** Is this the card the server sent back (resolvestatus card)
	 */
	public boolean isPanEquals(String card) {
		return pan != null && pan.equalsIgnoreCase(card);
	}

	/** The server's card string is the token of a stored 3-D card
	 */
	public void updateToken() {
		token = pan;
	}

	/** Get what to send as the pan: the token if there is one
	 */
	public String getPan() {
		return (token != null && token.length() > 0) ? token : pan;
	}

	private String mask(int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append('*');
		return sb.toString();
	}
}
