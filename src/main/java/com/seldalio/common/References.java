package com.seldalio.common;

import java.io.Serializable;

public class References implements Serializable {

	private static final long serialVersionUID = 6214870215586303137L;

	/** Reference label (from the server)
	 */
	public String reference = "";

	/** The user's value for it
	 */
	public String refValue = "";

	/** True if a value must be given
	 */
	public boolean mandatory;

	/** Validates the reference
	 * @return : False if mandatory and no value given
	 */
	public boolean isValid() {
		return !mandatory || (refValue != null && refValue.trim().length() > 0);
	}
}
