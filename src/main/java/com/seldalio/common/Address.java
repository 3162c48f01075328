package com.seldalio.common;

import android.text.TextUtils;

import java.io.Serializable;

public class Address implements Serializable {

	private static final long serialVersionUID = 3120512745109843263L;

	/** Construct an empty (invalid) Address
	 */
	public Address() {
	}

	/** Copy Constructor
	 */
	public Address(Address add) {
		this(add, false);
	}

	/** Copy Constructor
	 * @param forRequest : True to copy only the fields the server needs (no title, notes or home flag)
	 */
	public Address(Address add, boolean forRequest) {
		address = add.address;
		premise = add.premise;
		name = add.name;
		numbered = add.numbered;
		latitude = add.latitude;
		longitude = add.longitude;
		if (!forRequest) {
			title = add.title;
			notes = add.notes;
			isHome = add.isHome;
		}
	}

	/** Street text (may already start with the premise)
	 */
	public String address = "";

	/** House number or name
	 */
	public String premise;

	/** Friendly label (favourites)
	 */
	public String title;

	/** Place name, as sent by the server
	 */
	public String name;

	/** Notes for the driver
	 */
	public String notes;

	/** True if the address needs a house number
	 */
	public boolean numbered;

	/** True for the home address (favourites)
	 */
	public boolean isHome;

	public double latitude;

	public double longitude;

	/** Validates the current Address
	 * @return : True if there is some address text
	 */
	public boolean isValid() {
		return address != null && address.length() > 0;
	}

	public boolean isNumbered() {
		return numbered;
	}

	/** Same place: same text and same position
	 */
	public boolean isEqualTo(Address add) {
		return add != null && toString().equalsIgnoreCase(add.toString())
				&& latitude == add.latitude && longitude == add.longitude;
	}

	/** Get the display text, with the premise first
	 */
	@Override
	public String toString() {
		String s = toStringNoPremise();
		if (premise != null && premise.length() > 0 && !s.startsWith(premise + " "))
			s = premise + " " + s;
		return s;
	}

	/** Get the display text without adding the premise
	 */
	public String toStringNoPremise() {
		return (address == null) ? "" : address;
	}

	/** Get the title (bold) and the address, for Html.fromHtml
	 */
	public String toHtmlString() {
		return toHtml(title);
	}

	/** Get the name (bold) and the address, for Html.fromHtml
	 */
	public String toHtmlNameString() {
		return toHtml(name);
	}

	private String toHtml(String head) {
		String s = TextUtils.htmlEncode(toString());
		if (head != null && head.length() > 0)
			s = "<b>" + TextUtils.htmlEncode(head) + "</b><br/>" + s;
		return s;
	}
}
