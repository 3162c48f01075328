/*
 * Holds the signed-in User as one process-wide object saved as JSON in a private
 * shared-preferences file; it is loaded on the first getInstance call and saved only when update
 * is called after changing the object from getUser.
 */
package com.seldalio.conf;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.google.gson.Gson;

public class UserInfo {

	private static UserInfo instance = null;

	static final String USER_FILE = "sb3_user";
	static final String USER = "user";

	User user = new User();

	public void load()
	{
		try {
			String jsonUser = SeldalioSharedApplication.getInstance().getSharedPreferences(USER_FILE,
			        Context.MODE_PRIVATE).getString(USER, "");

			user = new Gson().fromJson(jsonUser, User.class);
		} catch (Exception e) { }

		// Covers a missing, empty or unparsable stored entry, so getUser never returns null.
		if (user == null)
			user = new User();
	}

	/** Save the current user to the persistent store
	 */
	public void update()
	{
		String jsonUser = new Gson().toJson(user);

		SharedPreferences prefs = SeldalioSharedApplication.getInstance().getSharedPreferences(USER_FILE, Context.MODE_PRIVATE);
		prefs.edit().putString(USER, jsonUser).commit();
	}

	public User getUser() { return user; }

	public static UserInfo getInstance()
	{
		if (instance == null)
		{
			instance = new UserInfo();
			instance.load();
		}

		return instance;
	}
}
