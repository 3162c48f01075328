package com.seldalio.conf;

import java.io.Serializable;

/** The signed-in user (kept by UserInfo)
 */
public class User implements Serializable {

	private static final long serialVersionUID = 8341172301664523418L;

	public int userID = 0;

	public String name = "";

	public String phone = "";

	public String email = "";

	public String password = "";

	/** Login session from the server
	 */
	public String session = "";

	private boolean allowMarketingEmails = false;

	public boolean getAllowMarketingEmails() { return allowMarketingEmails; }

	public void setAllowMarketingEmails(boolean allow) { allowMarketingEmails = allow; }

	/** Count the user details still missing
	 * @return : 0 if the user is registered with name, phone and email
	 */
	public int isUserInfoMissing() {
		int missing = 0;
		if (name == null || name.trim().length() == 0)
			missing++;
		if (phone == null || phone.trim().length() == 0)
			missing++;
		if (email == null || email.trim().length() == 0)
			missing++;
		if (userID <= 0)
			missing++;
		return missing;
	}

	/** Validates the current user
	 * @return : True if no details are missing
	 */
	public boolean IsUserValid() {
		return isUserInfoMissing() <= 0;
	}
}
