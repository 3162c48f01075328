package com.seldalio.common;

import java.io.Serializable;

public class AccountUser implements Serializable {

	private static final long serialVersionUID = -4926125355614676431L;

	/** Construct a default Account
	 */
	public AccountUser()
	{
		// Empty strings rather than null, so a new object fails isValid without throwing.
		password = "";
		username = "";
		account = "";
	}

	/** Copy constructor
	 * @param au: AccountUser object to copy
	 */
	public AccountUser(AccountUser au)
    {
		account = au.account;
		username = au.username;
		password = au.password;
    }
	
	/** Account Name
	 */
	public String account;

	/** User name or code
	 */
	public String username;

	/** User's password
	 */
	public String password;
	
	/** Validates the current Account object
	 * @return : True if all fields are filled out, False otherwise
	 */
	public boolean isValid()
	{
		// The fields are public; if any was set to null this throws instead of returning false.
		return account.length() != 0 && username.length() != 0 && password.length() != 0;
	}
}
