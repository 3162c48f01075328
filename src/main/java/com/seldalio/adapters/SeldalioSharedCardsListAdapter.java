/*
 * Lists the saved credit cards held in DefaultSettings, one horizontal row per card showing its
 * display text, with an optional delete button. The card list and the 3D support flag are read
 * once in the constructor. Deleting removes the card from the settings list, persists it with
 * update and redraws. The row whose pan matches the selected card, ignoring case, gets a visible
 * border.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

import java.util.List;

public class SeldalioSharedCardsListAdapter extends BaseAdapter {
	
	Context context;
	List<CreditCard> cards;
	CreditCard selectedCard;
	/**
	 * canRemove adds a delete button to each row; card3d is passed to getDisplayString to shape
	 * each card's text.
	 */
	boolean canRemove, card3d;

	public SeldalioSharedCardsListAdapter(Context context, boolean canRemove, CreditCard selectedCard) {
		super();
		this.context = context;
		this.canRemove = canRemove;
		this.selectedCard=selectedCard;
		cards=DefaultSettings.getInstance().getSettings().cards;
		card3d=SeldalioSharedApplication.getInstance().isCard3dSupported();
	}

	@Override
	public int getCount() {
		return (cards==null) ? 0 : cards.size();
	}

	@Override
	public Object getItem(final int position) {
		return (cards==null) ? null : cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// convertView is ignored and a fresh row is built on every call, so each row's delete
		// listener holds the position it was built for.
		LinearLayout layout=new LinearLayout(context);
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		int padding=padPixel(2);
		layout.setPadding(padding, padding, padding, padding);
		
		// Weight 1 lets the card text take the width left after the delete button.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		TextView tvCardDetails=new TextView(context);
		tvCardDetails.setLayoutParams(params);
		tvCardDetails.setPadding(padding, padding, padding, padding);
		layout.addView(tvCardDetails);
		CreditCard creditCard=(CreditCard)getItem(position);
		tvCardDetails.setText(creditCard.getDisplayString(card3d));

		if (canRemove) {
			final Button buttonRemove=new Button(context);
			// Not focusable, so the button does not take focus from the list row and row clicks
			// still reach the list.
			buttonRemove.setFocusable(false);
			buttonRemove.setText(context.getResources().getString(R.string.delete));
			params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonRemove.setLayoutParams(params);
				     
			buttonRemove.setBackground(context.getResources().getDrawable(R.drawable.element_border));
			   
			buttonRemove.setPadding(padding, padding, padding, padding);
			layout.addView(buttonRemove);
			
			buttonRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Uses the position captured when this row was built; after
					// notifyDataSetChanged the rows are rebuilt with positions that match the
					// shortened list.
					removeCardAndRefresh(position);
				}
			});

		}
		
		// Cards match by pan, ignoring case, not by object identity; every other row gets the
		// invisible border.
		boolean selected = (selectedCard!=null && creditCard.pan.equalsIgnoreCase(selectedCard.pan));
		layout.setBackground(context.getResources().getDrawable((selected) ? R.drawable.element_border : R.drawable.element_border_invis));
		
		return layout;

	}
	
	private void removeCardAndRefresh(int position) {
		DefaultSettings.getInstance().getSettings().cards.remove(position);
		// update runs after the removal so the change is stored before the list redraws.
		DefaultSettings.getInstance().update();
		notifyDataSetChanged();
	}
	
	private int padPixel(int dip) {
		// Converts dip to whole pixels; padPixel(2) at density 3.0 gives 6.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

}
