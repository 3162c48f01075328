package com.seldalio.conf;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class FavAddress {

	int maxFavs = 20;

	private static FavAddress instance = null;

	static final String FAV_FILE = "sb3_fav";
	static final String FAVS = "favs";

	/** Favourite addresses by id (ids from 1, in display order)
	 */
	LinkedHashMap<Integer, Address> favList;

	public void load()
	{
		try {
			String jsonFavAdd = SeldalioSharedApplication.getInstance().getSharedPreferences(FAV_FILE,
			        Context.MODE_PRIVATE).getString(FAVS, "");

			Type mapType = new TypeToken<LinkedHashMap<Integer, Address>>(){}.getType();
			favList = new Gson().fromJson(jsonFavAdd, mapType);
		} catch (Exception e) { }

		if (favList == null)
			favList = new LinkedHashMap<Integer, Address>();
	}

	private void save()
	{
		String jsonFavAdd = new Gson().toJson(favList);

		SharedPreferences prefs = SeldalioSharedApplication.getInstance().getSharedPreferences(FAV_FILE, Context.MODE_PRIVATE);
		prefs.edit().putString(FAVS, jsonFavAdd).commit();
	}

	/** Get the favourite addresses
	 * @return map of id to address
	 */
	public Map<Integer, Address> getFavAddress() { return favList; }

	/** Get the id of the home address
	 * @return id, or -1 if no home address is set
	 */
	public int getHomeAddressId()
	{
		for (Map.Entry<Integer, Address> entry : favList.entrySet())
		{
			if (entry.getValue().isHome)
				return entry.getKey();
		}
		return -1;
	}

	/** Add a new favourite at the end of the list
	 * @return the new id
	 */
	public int insert(Address address)
	{
		int id = 1;
		for (Integer key : favList.keySet())
		{
			if (key >= id)
				id = key + 1;
		}
		favList.put(id, address);
		save();
		return id;
	}

	/** Replace the favourite with this id
	 */
	public void update(Address address, int id)
	{
		favList.put(id, address);
		save();
	}

	public void delete(int id)
	{
		favList.remove(id);
		save();
	}

	public boolean isMaxLimitReached()
	{
		return favList.size() >= maxFavs;
	}

	public static FavAddress getInstance()
	{
		if (instance == null)
		{
			instance = new FavAddress();
			instance.load();
		}

		return instance;
	}
}
