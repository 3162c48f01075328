package com.seldalio.conf;

import com.seldalio.common.CreditCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The user's default settings (kept by DefaultSettings)
 */
public class Settings implements Serializable {

	private static final long serialVersionUID = -6618823409561527030L;

	/** -1 none, 0 cash, 1 card, 2 account
	 */
	public int def_payment_type = -1;

	public String def_vehicle_type = "";

	/** Default account
	 */
	public String acc_name = "";

	public String acc_user_name = "";

	public String acc_user_pwd = "";

	/** Default buddy
	 */
	public String buddy_phone;

	public String buddyName;

	public boolean buddyArriveText;

	public boolean buddyCompleteText;

	public boolean ring_back;

	public boolean text_back;

	public String fcm_registration_token;

	/** Default card (no 3-D Secure)
	 */
	public CreditCard card = new CreditCard();

	/** Stored cards (3-D Secure)
	 */
	public List<CreditCard> cards;

	/** Get the stored card marked as default
	 * @return : null if none
	 */
	public CreditCard getDefaultCard() {
		if (cards != null) {
			for (CreditCard c : cards) {
				if (c.isDefault)
					return c;
			}
		}
		return null;
	}

	/** Make sure the stored cards list exists
	 */
	public List<CreditCard> initCards() {
		if (cards == null)
			cards = new ArrayList<CreditCard>();
		return cards;
	}
}
