package com.seldalio.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/** Pages of the main screen: the fragments it is given, in that order
 */
public class SeldalioSharedViewStatePagerAdapter extends FragmentStatePagerAdapter {

	ArrayList<Fragment> fragments;

	/** A page that refreshes its controls on demand
	 */
	public interface UpdatableFragment {
		void update();
	}

	public SeldalioSharedViewStatePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
