/*
 * Supplies a list with one row per address, each row a single TextView built in code with a right
 * chevron, 10 dp padding and the secondary colour. setData replaces the whole list and redraws,
 * and until it is called the adapter reports zero rows. getView builds a row only when no recycled
 * view is passed in, and otherwise reuses the holder kept in the view's tag.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedAddressListAdapter extends BaseAdapter {
	
	LayoutInflater inflator;  
	Context context;
	List<Address> addList=null;  
	int textColor, padding;
	
	public SeldalioSharedAddressListAdapter(Context context)  
	      {  
	         inflator = LayoutInflater.from (context);
	         this.context=context;
	         textColor=context.getResources().getColor(R.color.SeldalioSecondaryColor);
	         // Converts 10 dp to whole pixels for the screen density; at density 2.0 this gives 20
	         // px, and the int cast drops any fraction.
	         padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
	      }  

	@Override
	public int getCount() {		
		return (addList==null) ? 0 : addList.size();
	}

	@Override
	public Object getItem(int position) {
		return (addList==null) ? null : addList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also the id, so ids do not follow an address when setData changes the
		// order.
		return position;
	}
	
    static class ViewHolder  
    {  
    	TextView tvAddRow;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        if (convertView == null)  
        {    
           ViewHolder holder;
           TextView tvAddRow=new TextView(context);
           tvAddRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
           tvAddRow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevronrightwhite, 0);
           tvAddRow.setPadding(padding, padding, padding, padding);
           tvAddRow.setTextColor(textColor);
           convertView=tvAddRow;
           holder = new ViewHolder();
           holder.tvAddRow = tvAddRow;
          // Storing the holder in the tag lets recycled rows skip building the TextView again.
          convertView.setTag(holder); 
        } 
        
        if (addList!=null) {
	        ViewHolder holder = (ViewHolder) convertView.getTag();
	         Address add=addList.get(position);
	         // Text is chosen in this order: a non-empty title uses the HTML from toHtmlString,
	         // else a non-empty name uses the HTML from toHtmlNameString, else plain toString with
	         // no HTML parsing.
	         if (add.title!=null && add.title.length()>0) holder.tvAddRow.setText(Html.fromHtml(add.toHtmlString()));
	         else if (add.name!=null && add.name.length()>0) holder.tvAddRow.setText(Html.fromHtml(add.toHtmlNameString()));
	         else holder.tvAddRow.setText(add.toString());
        }

        return convertView;
	}
	
	public void setData(List<Address> addresses) {
		// The caller's list is stored as given, so getCount and getView read whatever it holds at
		// redraw time.
		addList=addresses;
		notifyDataSetChanged();
	}

}
