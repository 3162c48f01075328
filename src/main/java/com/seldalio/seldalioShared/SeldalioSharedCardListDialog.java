/*
 * Dialog form of the card list: it shows the same adapter-driven list and reports the choice
 * through a CardListSelectListener callback instead of an activity result. Constructor arguments
 * and the two setters fill plain fields that onCreate and onCreateView read, so hideNewCardOption
 * and setDlgTitle must be called before the view is created to take effect. A row click passes
 * that row's card and the new-card button passes null; both then dismiss the dialog.
 */
package com.seldalio.seldalioShared;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.seldalio.adapters.SeldalioSharedCardsListAdapter;
import com.seldalio.common.CreditCard;

/**
 * The lint suppression allows the argument constructors. Their values live only in fields, so an
 * instance rebuilt by the system through the no-argument constructor has no listener and default
 * options.
 */
@SuppressLint("ValidFragment")
public class SeldalioSharedCardListDialog extends DialogFragment {

	public SeldalioSharedCardListDialog(CardListSelectListener cardListSelectListener, boolean canRemove,
									  CreditCard selectedCard) {
		this.cardListSelectListener = cardListSelectListener;
		this.canRemove = canRemove;
		this.selectedCard = selectedCard;
	}

	/**
	 * Receives the selected card, or null when the user asks for a new card.
	 */
	public interface CardListSelectListener {
		void OnCardSelected(CreditCard card);
	}
	CardListSelectListener cardListSelectListener = null;

	boolean canRemove = false;
	CreditCard selectedCard = null;
	boolean hideNewCard = false;
	boolean fullScreen = false;
	String dlgTitle = null;

	public SeldalioSharedCardListDialog() {
	}

	public SeldalioSharedCardListDialog(CardListSelectListener cardListSelectListener, boolean canRemove,
									  CreditCard selectedCard, boolean fullScreen) {
		this.cardListSelectListener = cardListSelectListener;
		this.canRemove = canRemove;
		this.selectedCard = selectedCard;
		this.fullScreen = fullScreen;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fullScreen chooses between the two themes. It can only come from the constructor,
		// because onCreate reads it before any view exists.
		setStyle(DialogFragment.STYLE_NO_TITLE, fullScreen?R.style.SeldalioAppCompat_AlertDialog:R.style.ViaDialogSlide);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.card_list, container, false);
		final SeldalioSharedCardsListAdapter adapter = new SeldalioSharedCardsListAdapter(getActivity(), canRemove, selectedCard);
		ListView lvCards = (ListView) v.findViewById(R.id.listPaymentCards);

		lvCards.setAdapter(adapter);

		lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Without a listener, a click only dismisses the dialog.
				if (cardListSelectListener !=null) {
					CreditCard card = (CreditCard) adapter.getItem(i);
					cardListSelectListener.OnCardSelected(card);
				}
				SeldalioSharedCardListDialog.this.getDialog().dismiss();
			}
		});
		Button buttonNewCard = (Button) v.findViewById(R.id.buttonPaymentNewCard);
		buttonNewCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cardListSelectListener !=null) {
					cardListSelectListener.OnCardSelected(null);
				}
				SeldalioSharedCardListDialog.this.getDialog().dismiss();
			}
		});

		TextView tvTitle = (TextView) v.findViewById(R.id.textViewPaymentCardTitle);
		// A title given through setDlgTitle replaces the default choose-or-new string.
		tvTitle.setText(dlgTitle==null?getString(R.string.choose_or_new_card):dlgTitle);
		buttonNewCard.setVisibility( hideNewCard ? View.GONE: View.VISIBLE);

		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public void hideNewCardOption() {
		hideNewCard = true;
	}

	public void setDlgTitle(String title) {
		dlgTitle = title;
	}
}
