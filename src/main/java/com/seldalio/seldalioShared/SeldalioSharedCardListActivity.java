/*
 * Shows the saved payment cards in a list and returns the user's choice to the calling activity as
 * a result. Launch extras (CAN_REMOVE, HIDE_NEW_CARD, PROMPT_MAKE_DEFAULT, BOOK_MODE, SEL_CARD)
 * are read once in onCreate and drive both the list adapter and the click handlers. A row click
 * either goes through promptMakeDefaultAndFinish or straight to finishhh.
 * promptMakeDefaultAndFinish may first ask whether to make the card the default, and then rewrites
 * the stored default flags. The new-card button finishes with a null card, and finishhh packs the
 * card and a NEW_CARD flag into the result intent.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.seldalio.adapters.SeldalioSharedCardsListAdapter;
import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;

import java.util.List;

public class SeldalioSharedCardListActivity extends FragmentActivity {

	/**
	 * Launch options with these defaults; onCreate overwrites each from the intent extra of the
	 * same meaning, falling back to the value here when the extra is absent.
	 */
	boolean canRemove = false;
	boolean hideNewCard = false;
	boolean promptMakeDefault = false;//if this is true and user select a card then (if the card is not default) prompt and ask if user wishes to make this new card as default
	boolean bookMode = false;//If bookMode is enabled then selecting a card finishes with that card
	/**
	 * Card passed in as SEL_CARD and handed to the adapter; stays null when the extra is missing
	 * or is not a CreditCard.
	 */
	CreditCard selectedCard = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.card_list);
		canRemove = getIntent().getBooleanExtra("CAN_REMOVE", canRemove);
		hideNewCard = getIntent().getBooleanExtra("HIDE_NEW_CARD", hideNewCard);
		promptMakeDefault = getIntent().getBooleanExtra("PROMPT_MAKE_DEFAULT", promptMakeDefault);
		bookMode = getIntent().getBooleanExtra("BOOK_MODE", bookMode);
		try {
			selectedCard = (CreditCard) getIntent().getSerializableExtra("SEL_CARD");
		}
		catch(Exception e){
			selectedCard = null;
		}
		final SeldalioSharedCardsListAdapter adapter = new SeldalioSharedCardsListAdapter(this, canRemove, selectedCard);
		ListView lvCards = (ListView) findViewById(R.id.listPaymentCards);

		lvCards.setAdapter(adapter);

		lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				CreditCard card = (CreditCard) adapter.getItem(i);
				// With neither promptMakeDefault nor bookMode set, a row click has no effect.
				if (promptMakeDefault) {
					promptMakeDefaultAndFinish(card);
				}
				else
				{
					if (bookMode)
					{
						finishhh(true, card);
					}
				}

			}
		});
		Button buttonNewCard = (Button) findViewById(R.id.buttonPaymentNewCard);
		buttonNewCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null card means "add a new card"; finishhh turns it into NEW_CARD=true.
				finishhh(true, null);
			}
		});
		buttonNewCard.setVisibility( hideNewCard ? View.GONE: View.VISIBLE);

		TextView tvTitle = (TextView) findViewById(R.id.textViewPaymentCardTitle);

		// In book mode the title from the layout is kept unchanged.
		if (!bookMode) {
			tvTitle.setText(getString(R.string.card_list));
		}
	}

	private void finishhh(boolean cardSelected, CreditCard card) {
		// Result code 1, not Activity.RESULT_OK (-1), so callers must test for 1. Example: picking
		// card X yields code 1 with SEL_CARD=X and NEW_CARD=false.
		final int resultOk = 1;
		Intent data = new Intent();
		if (cardSelected) {
			data.putExtra("SEL_CARD", card);
			data.putExtra("NEW_CARD", card == null ? true : false);
		}
		setResult(cardSelected ? resultOk : RESULT_CANCELED, data);

		this.finish();
	}

	@Override
	public void onBackPressed(){
		// Back press returns RESULT_CANCELED without a data intent.
		setResult(RESULT_CANCELED);
		this.finish();
	}

	private void promptMakeDefaultAndFinish(final CreditCard card) {
		CreditCard defCard = DefaultSettings.getInstance().getSettings().getDefaultCard();
		// Prompt only when the picked card's pan differs from the stored default's pan; with no
		// default set, any non-null card prompts.
		boolean bYes = card != null;
		if (bYes && defCard != null)
			bYes = defCard.pan.compareTo(card.pan) != 0;
		if (bYes)
			{
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.set_as_def_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
			adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
				@Override
				public void onAlertDialogDone(int requestId, int buttons, int clicked) {
					// Either answer still finishes in book mode; only Yes changes the stored
					// default.
					if (clicked == SeldalioSharedAlertDialogFragment.ALERT_YES) {
						setDefaultCard(card);
					}
					if (bookMode) // if a new card has been selected in book mode then finish here
					{
						finishhh(true, card);
					}
				}
			});
			adf.show(getSupportFragmentManager(), null);
		}
		else
		{
			if (bookMode) //if a new card has been selected in book mode then finish here
			{
				finishhh(true, card);
			}
		}
	}

	private void setDefaultCard(CreditCard card) {
		List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
		if (cards != null) {
			for (CreditCard cc : cards) {
				// Flags as default every card whose pan matches ignoring case and clears the flag
				// on all others; update() then persists the settings.
				cc.isDefault = cc.pan.equalsIgnoreCase(card.pan);
			}
		}
		DefaultSettings.getInstance().update();
	}
}
