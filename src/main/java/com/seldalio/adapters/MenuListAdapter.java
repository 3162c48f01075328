/*
 * Feeds a ListView one text row per title string, using the platform's simple one-line list item;
 * position, item and id all map to the same array index.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Rows of the drawer menu, one per title; the row position is the page position
 */
public class MenuListAdapter extends BaseAdapter {

	Context context;
	String[] titles;

	public MenuListAdapter(Context context, String[] titles) {
		this.context = context;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are and only relabelled, so a row is inflated once per
		// visible slot rather than on every scroll.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(titles[position]);
		return convertView;
	}
}
