/*
 * Shows favourite addresses from the FavAddress singleton as fav_row rows, each with an icon,
 * three-line text and an edit/delete menu that slides in for the selected row. The map's keys are
 * copied into keys so that a list position maps to a map key, and refreshData must rebuild both
 * after the map changes. setSelectedItem toggles the selection and remembers the previous one, and
 * getView uses that pair to animate the menu in on the new row and out on the old one. Each row
 * also accepts drops and reports its position through favSwapListener.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.conf.FavAddress;
import com.seldalio.seldalioShared.SeldalioSharedFavAddressFragment;
import com.seldalio.seldalioShared.R;

import java.util.Map;

public class SeldalioSharedFavAddressAdapter extends BaseAdapter {
	
	LayoutInflater inflator;
	Context context;
	private Map<Integer, Address> favAddList = null;
	/**
	 * selItemPosition and lastSelectedPosition use -1 for no row.
	 */
	int selItemPosition=-1, textColor, selItemBgColor, lastSelectedPosition=-1, padding;
	boolean applyPadding=false;
	View.OnClickListener clickListener;
	SeldalioSharedFavAddressFragment.favSwapListener favSwapListener;
	/**
	 * Position i reads the address under keys[i], in the map's key iteration order at the time the
	 * array was built.
	 */
	Integer[] keys;

	public SeldalioSharedFavAddressAdapter(Context context, boolean applyPadding, View.OnClickListener clickListener, SeldalioSharedFavAddressFragment.favSwapListener favSwapListener) {
		inflator=LayoutInflater.from(context);		
		selItemBgColor=context.getResources().getColor(R.color.list_selected_item_color);
		textColor=context.getResources().getColor(R.color.SeldalioSecondaryColor);
		favAddList = FavAddress.getInstance().getFavAddress();
		this.applyPadding=applyPadding;
		this.context=context;
		this.favSwapListener=favSwapListener;
		this.clickListener=clickListener;
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // keys stays null when the map is null; getCount then returns 0, so getItem and getItemId
        // never index it.
        if (favAddList!=null) keys = favAddList.keySet().toArray(new Integer[favAddList.size()]);
	}

	@Override
	public int getCount() {
		return (favAddList==null) ? 0 : favAddList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return (position>=0 && position<getCount()) ? favAddList.get(keys[position]) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the map key, so it stays with the address even when positions shift;
		// out-of-range positions give 0.
		return (position>=0 && position<getCount()) ? keys[position] : 0;
	}
	
    static class ViewHolder  
    {  
    	TextView tvFavAdd;
    }
    
    public int getSelectedItemPosition() { return selItemPosition; }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
         final View itemView=inflator.inflate(R.layout.fav_row, null);
         final LinearLayout rowHolder=(LinearLayout)itemView.findViewById(R.id.rowHolder);
         final TextView tvAddRow=(TextView)itemView.findViewById(R.id.tvAddRow);
         tvAddRow.setPadding(padding, padding, padding, padding);        
         tvAddRow.setTextColor(textColor);
         // Exactly three lines keeps every row the same height.
         tvAddRow.setMaxLines(3);
         tvAddRow.setMinLines(3);
         final ImageView ivFavIcon=(ImageView)itemView.findViewById(R.id.ivFavIcon);
         
         itemView.setTag("viewHolderTag");
        
        if (favAddList!=null && favAddList.size()>0) {
	         Address add=favAddList.get(keys[position]);
	         if (add!=null) {
             	tvAddRow.setText(Html.fromHtml(add.toHtmlString()));
             	// Home addresses get the home icon, all others the favourite icon.
             	ivFavIcon.setBackground(context.getResources().getDrawable((add.isHome) ? R.drawable.home : R.drawable.faveicon));
	         }
        }
        
        final LinearLayout rowMenu=(LinearLayout)itemView.findViewById(R.id.linFavButtonHolder);
        Button editButton=(Button)itemView.findViewById(R.id.bFavEdit);
        Button deleteButton=(Button)itemView.findViewById(R.id.bFavDelete);
        // Both buttons share the caller's listener, which has to tell them apart by the clicked
        // view.
        editButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        
		Animation animOut=AnimationUtils.loadAnimation(context, R.anim.right_out);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) { rowMenu.setVisibility(View.GONE); }
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
         
		Animation animIn=AnimationUtils.loadAnimation(context, R.anim.right_enter);         

        // Example: after setSelectedItem(2) and then setSelectedItem(5), row 5 shows its menu with
        // right_enter, row 2 plays right_out and hides when it ends, and all other rows hide the
        // menu at once.
        if (selItemPosition==position) {
         	rowHolder.setBackgroundColor(selItemBgColor);
         	rowMenu.setVisibility(LinearLayout.VISIBLE);
         	rowMenu.startAnimation(animIn);
        } else rowHolder.setBackgroundColor(Color.TRANSPARENT);
        
        if (lastSelectedPosition==position) rowMenu.startAnimation(animOut);
        
        // Rows that are neither selected nor just deselected hide the menu with no animation.
        if (selItemPosition!=position && lastSelectedPosition!=position) rowMenu.setVisibility(LinearLayout.GONE);
		
		// Final copy of the position for the drag listener below.
		final int pos=position;				
		itemView.setOnDragListener(new View.OnDragListener(){
			@Override
			public boolean onDrag(View view, DragEvent dragEvent) {
		        boolean result=false;
				final int action = dragEvent.getAction();
		        switch(action) {
	            case DragEvent.ACTION_DRAG_STARTED:
	            	// Returning true for DRAG_STARTED is what makes this row receive the later
	            	// drag events, including the drop.
	            	result=true;
	                break;
	            case DragEvent.ACTION_DROP:
	            	// Reports this row's position as the drop target; the listener does the actual
	            	// swap.
	            	favSwapListener.swapFavs(pos);
	            	result=true;
	                break;
	            case DragEvent.ACTION_DRAG_ENTERED:
	            	// Highlights the row while a drag hovers over it; DRAG_EXITED sets it back to
	            	// transparent.
	            	rowHolder.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColorDark));
	                break;
	            case DragEvent.ACTION_DRAG_EXITED:
	            	rowHolder.setBackgroundColor(Color.TRANSPARENT);
	            	result=true;
	                break;
	            default:
	                break;
		        }
		  return result;	
			}
		});

        return itemView;
	}
	
	public void refreshData() {
		// The map and keys are reloaded together before the redraw so positions match the new map;
		// if the map is null, keys keeps its old contents but getCount returns 0.
		favAddList=FavAddress.getInstance().getFavAddress();
        if (favAddList!=null) keys = favAddList.keySet().toArray(new Integer[favAddList.size()]);
		notifyDataSetChanged();
	}
	
	public void setSelectedItem(int position) {
		// Choosing the selected row again clears the selection: with row 3 selected, passing 3
		// gives last 3 and selection -1, while passing 4 gives last 3 and selection 4. Nothing is
		// redrawn here, so the change appears on the next getView.
		lastSelectedPosition=selItemPosition;
		selItemPosition = (selItemPosition==position) ? -1 : position;
	}

}
