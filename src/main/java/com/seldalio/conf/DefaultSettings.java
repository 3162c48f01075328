/*
 * Keeps one process-wide Settings object as JSON in a private shared-preferences file: getInstance
 * loads it on first use, callers change the object returned by getSettings, and update writes the
 * whole object back.
 */
package com.seldalio.conf;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.google.gson.Gson;

public class DefaultSettings {

	private static DefaultSettings instance = null;

	static final String SETTINGS_FILE = "sb3_set";
	static final String SETTINGS = "settings";

	Settings settings = new Settings();

	public void load()
	{
		try {
			String jsonSet = SeldalioSharedApplication.getInstance().getSharedPreferences(SETTINGS_FILE,
			        Context.MODE_PRIVATE).getString(SETTINGS, "");

			// With nothing stored the key yields an empty string, which Gson turns into null; a
			// parse error leaves the earlier object in place.
			settings = new Gson().fromJson(jsonSet, Settings.class);
		} catch (Exception e) { }

		if (settings == null)
			settings = new Settings();
	}

	/** Save the current settings to the persistent store
	 */
	public void update()
	{
		String jsonSet = new Gson().toJson(settings);

		SharedPreferences prefs = SeldalioSharedApplication.getInstance().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		prefs.edit().putString(SETTINGS, jsonSet).commit();
	}

	public Settings getSettings() { return settings; }

	public static DefaultSettings getInstance()
	{
		if (instance == null)
		{
			instance = new DefaultSettings();
			instance.load();
		}

		return instance;
	}
}
