/*
 * Keeps a most-recent-first list of addresses, stored as JSON in private shared preferences.
 * getInstance creates the single instance and loads the stored list. add and clear change the
 * static list and write it back at once.
 */
package com.seldalio.conf;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.LOG;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Recents implements Serializable{

	private static final long serialVersionUID = -5091913534713375511L;
	
	/**
	 * This per-instance cap is read only by add; setMax trims nothing until the next add.
	 */
	int maxRecents = 20;
	
	private static Recents instance = null;

    static final String RECENT_FILE = "sb3_rec";
    static final String RECENTS = "recents";
    
    static ArrayList<Address> recentList;
	
	public static void load()
	{
		try {
			String jsonRecents = SeldalioSharedApplication.getInstance().getSharedPreferences(RECENT_FILE,
			        Context.MODE_PRIVATE).getString(RECENTS, "");

			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<Address>>(){}.getType();
		    // A missing preference reads as "", which Gson turns into null, so the fallback below
		    // gives an empty list.
		    recentList = gson.fromJson(jsonRecents, listType);
		} catch (Exception e) { }
		
		if (recentList == null)
			recentList = new ArrayList<Address>();
	}
	
	public void clear()
	{
		recentList = new ArrayList<Address>();
		save();
	}
	
	/** Get the recent addresses
	 * @return list of addresses
	 */
	public List<Address> getRecents() { return recentList; }
	
	/** Set the max numbers of recents allowed (default 20)
	 */
	public void setMax(int max)
	{
		maxRecents = max;
	}
	
	private void save()
	{
		Gson gson = new Gson();
		String jsonRecents = gson.toJson(recentList);
	
		SharedPreferences prefs = SeldalioSharedApplication.getInstance().getSharedPreferences(RECENT_FILE, Context.MODE_PRIVATE);
		// commit writes synchronously, so the list is stored before add or clear returns.
		prefs.edit().putString(RECENTS, jsonRecents).commit();
	}
	
	/** Add a new/existing Recent to the list (will be added to the top of the list, or if existing, simply ignored)
	 */
	public void add(Address address)
	{
		try {
			boolean found = false;

			if (recentList != null)
			{
                for (Address add : recentList)
                {
                	// Duplicates are judged by Address.isEqualTo; a match leaves the list and its
                	// order unchanged.
                	if (add.isEqualTo(address))
                	{
                		found = true;
                		break;
                	}
        		}
			}
                
            // With the default cap of 20 and a full list, the entry at index 19 is dropped and the
            // new one goes to index 0, keeping 20 entries.
            if (!found)
            {
            	// drop the oldest entry when the list is full
            	if (recentList.size() >= maxRecents)
            		recentList.remove(recentList.size() - 1);
            	recentList.add(0, address);

            	save();
            }
		} catch (Exception e) {
			LOG.i("BOOKER", "Error in add recent address");
		}
	}
	
	public static Recents getInstance()
	{
		if (instance == null)
		{
			instance = new Recents();
			load();
		}
		
		return instance;
	}
}
