/*
 * Lets the user choose cash, card or account as the payment type, either for the current job or
 * for the stored default settings, depending on the launch extras. onCreate sets the layout and
 * InitControls reads the extras, wires the buttons, hides unsupported options and ticks the
 * current choice. Clicks then either return at once or detour through account verification
 * (answered in onTaskComplete), card setup or card list, voucher entry or confirmation dialogs,
 * whose answers arrive in onAlertDialogDone or anonymous listeners. Child activity results come
 * back through onActivityResult and a flag that onPostResume acts on. Every return path ends in
 * setResultAndReturn and finishMe, which hand back PAY_TYPE with result code 1.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.seldalio.common.AccountUser;
import com.seldalio.common.CreditCard;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Verb;

import java.util.Iterator;
import java.util.List;

public class SeldalioSharedPayTypeActivity extends FragmentActivity 
							implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, AsyncTaskCompleteListener {

	SeldalioSharedSaveCancelView viewSaveCancel;
	/**
	 * 16 dp converted to pixels in onCreate; at a density of 1.5 this gives 24.
	 */
	int padding;
	ImageButton buttonAccClear;
	ImageButton buttonAccSetup;
	ImageButton buttonCardClear;
	ImageButton buttonCardSetup;
	Button buttonAccount;
	Button buttonCard;
	Button buttonCardDummy;
	Button buttonCash;
	Button buttonVoucher;
	
	// 0 = cash, 1 = card, 2 = account
	int selectedPayType = -1;
	/**
	 * True when the intent has a LOAD_DEF_SET key at all, whatever its value; edits then go to
	 * DefaultSettings instead of the current Job.
	 */
	boolean loadDefSettings;
	/**
	 * Not used for decisions here; it is only forwarded to the account and card setup activities.
	 */
	boolean invokeValidation;
	/**
	 * When true, InitControls jumps straight into the account or card flow for the preselected
	 * type, and a child result of 0 makes the activity return on resume.
	 */
	boolean quick_set = false;
	
	/**
	 * These ids serve both as alert dialog ids checked in onAlertDialogDone and as request codes
	 * for startActivityForResult.
	 */
	final int REQ_ACC_CLR           = 0;
	final int REQ_CARD_CLR          = 1;
	final int REQ_ACC_DEF_PT        = 2;
	final int REQ_CASH_DEF_PT       = 3;
	final int REQ_CARD_DEF_PT       = 4;
	final int REQ_SHOW_ACC          = 5;
	final int REQ_SHOW_CC_CHARGES   = 6;
	final int REQ_VOUCHER			= 7;
	
	/**
	 * Results carrying this request code only refresh the tick in onActivityResult; the flags are
	 * left alone.
	 */
	final int REQ_CODE_CARD_LIST	= 101;
	
	/**
	 * Set in onActivityResult and consumed once in onPostResume, so the return happens only after
	 * the activity is resumed again.
	 */
	boolean saveAndFinishAfterActivityResult = false;
	
	/**
	 * Set in InitControls when card 3D mode is on and no cards are stored; the card button then
	 * shows a help dialog instead of the card list.
	 */
	boolean showCardHelp = false;
	
	@Override
	public void onAlertDialogDone(int id, int button_res, int alert_selection) {
		// Dispatches on the dialog id passed to instance(); dialogs created with id 0 or no
		// listener never reach this method.
		Settings s = DefaultSettings.getInstance().getSettings();
		if(id == REQ_ACC_CLR){
			if(alert_selection == SeldalioSharedAlertDialogFragment.ALERT_YES){
				// Confirmed account clear: all three credential fields are blanked, then persisted
				// by update().
				s.acc_name = "";
				s.acc_user_pwd = "";
				s.acc_user_name = "";
				DefaultSettings.getInstance().update();
			}
		} else if(id == REQ_CARD_CLR){
			if(alert_selection == SeldalioSharedAlertDialogFragment.ALERT_YES){
				// Confirmed card clear: the stored card is replaced with a fresh CreditCard and
				// persisted.
				s.card = new CreditCard();
				DefaultSettings.getInstance().update();
			}
		} else if(id == REQ_SHOW_ACC){
			// The invalid credentials dialog was dismissed, so the account setup screen is
			// reopened for correction.
			showAccView();
		} else if(id == REQ_SHOW_CC_CHARGES){
			// The card charges text was acknowledged, so the deferred return from
			// setResultAndReturn finally happens.
			finishMe();
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns the current selection instead of cancelling; in default mode that also
		// saves it as the default.
		setResultAndReturn();
	}

	@Override
	public void onClick(View v) {
		int v_id = v.getId();
		
		// Stays true for cash and for any view id matching no branch, such as clicks from the
		// save/cancel view, so those return at once.
		boolean finish = true;
		if(v_id == R.id.buttonPayTypeAccount){
			uncheckAll();
			selectedPayType = 2;
			setPaymentType();
			
			// The tick shows at once, but returning waits until the server accepts the credentials
			// in onTaskComplete.
			handleAccClick();
			finish = false;
		} else if(v_id == R.id.buttonPayTypeCard){
			// In 3D mode the card is not ticked here; selection happens later through the card
			// list and promptMakeDefaultAndFinish.
			if (SeldalioSharedApplication.getInstance().isCard3dSupported()){
				finish = false;
				if (showCardHelp) {
					showCardUseHelp();
				} 
				else {
					showCardList();
				}
				
			} 
			else{
				uncheckAll();
				selectedPayType = 1;
				setPaymentType();
				
				CreditCard card = new CreditCard();
				Job j = SeldalioSharedApplication.getInstance().currentJob();
				
				// The card comes from default settings or from the current job; with no job, an
				// empty CreditCard is checked instead, and an invalid card opens card setup rather
				// than returning.
				if(loadDefSettings){
					card = DefaultSettings.getInstance().getSettings().card;
				} else {
					if(j != null)
						card = j.card;
				}
				if(!card.isValid()){
					showCardView();
					finish = false;
				}
			}
		} else if(v_id == R.id.buttonPayTypeCash){
			uncheckAll();
			selectedPayType = 0;
			setPaymentType();
		} else if(v_id == R.id.buttonPaytypeAccClear){
			finish = false;
			// The user's answer arrives in onAlertDialogDone under REQ_ACC_CLR.
			SeldalioSharedAlertDialogFragment alert = SeldalioSharedAlertDialogFragment.instance(
					REQ_ACC_CLR, 
					getString(R.string.r_u_sure_clear_payment_type), 
					null, 
					SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 
					0);
			alert.setClickListener(this);
			alert.show(getSupportFragmentManager(), null);
		} else if(v_id == R.id.buttonPaytypeCardClear){
			finish = false;
			SeldalioSharedAlertDialogFragment alert = SeldalioSharedAlertDialogFragment.instance(
					REQ_CARD_CLR, 
					getString(R.string.r_u_sure_clear_payment_type), 
					null, 
					SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 
					0);
			alert.setClickListener(this);
			alert.show(getSupportFragmentManager(), null);
		} else if(v_id == R.id.buttonPaytypeAccSetup){
			finish = false;
			showAccView();
		} else if(v_id == R.id.buttonPaytypeCardSetup){
			finish = false;
			showCardView();
		} else if(v_id == R.id.voucher_button){
			finish = false;
			showVoucherView();
		} 
		if(finish){
			setResultAndReturn();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onTaskComplete(String result) {
		// Receives the raw reply to the credentials request sent by handleAccClick.
		LOG.i("Booker", "Credentials :"+result);

		Credentials cr = new Credentials();
		Object obj = cr.response(result);
		
		// A missing or error reply shows a plain OK dialog without a listener, so the activity
		// stays open.
		if(obj == null || cr.isErrorObj(obj)){
			SeldalioSharedAlertDialogFragment alert;
			alert = SeldalioSharedAlertDialogFragment.instance(
					REQ_ACC_CLR, 
					getString(R.string.error_in_connection), 
					null, 
					SeldalioSharedAlertDialogFragment.BUTTON_OK, 
					0);
			alert.show(getSupportFragmentManager(), null);
		} else {
			if(cr.isOfflineObj(obj)){
				// Offline reply: the server's message is shown, with system_offline passed as the
				// fallback text.
				String offMsg = ((Verb.Offline)obj).getOfflineMessage(getString(R.string.system_offline));
				SeldalioSharedAlertDialogFragment df = SeldalioSharedAlertDialogFragment.instance(
		    			0, 
		    			offMsg, 
		    			null, 
		    			SeldalioSharedAlertDialogFragment.BUTTON_OK, 
		    			0);
		    	df.show(getSupportFragmentManager(), null);
			} else {
				cr.resp = (Credentials.CredentialsResponse) obj;
				
				// Valid credentials: their references go to the current job, or to the application
				// in default mode, and the account choice is returned.
				if(cr.resp.valid){
					Job j = SeldalioSharedApplication.getInstance().currentJob();
					if(!loadDefSettings){
						if(j != null)
							j.references = cr.resp.references;
					} else {
						SeldalioSharedApplication.getInstance().setAccRefs(cr.resp.references);
					}
					
					setResultAndReturn();
				} else {
					// Invalid credentials: dismissing this dialog reaches onAlertDialogDone under
					// REQ_SHOW_ACC, which reopens account setup.
					SeldalioSharedAlertDialogFragment alert = SeldalioSharedAlertDialogFragment.instance(
							REQ_SHOW_ACC, 
							getString(R.string.invalid_acc_info), 
							null, 
							SeldalioSharedAlertDialogFragment.BUTTON_OK, 
							0);
					alert.setClickListener(this);
					alert.show(getSupportFragmentManager(), null);
				}
			}
		}
	}
	
	private int getPaymentType(){
		return selectedPayType;
	}
	
	private void handleAccClick(){
		// Credentials come from default settings or the current job's user; with no job, the empty
		// AccountUser remains and fails validation. Valid ones are sent asynchronously with a
		// progress message, and because this activity is the listener the reply lands in
		// onTaskComplete.
		AccountUser userCredentials = new AccountUser();
		if(loadDefSettings){
			Settings s = DefaultSettings.getInstance().getSettings();
			userCredentials.account = s.acc_name;
			userCredentials.username = s.acc_user_name;
			userCredentials.password = s.acc_user_pwd;
		} else {
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			if(j != null)
				userCredentials = j.user;
		}
		
		if(userCredentials.isValid()){
			Credentials cr = new Credentials();
			cr.req.account = userCredentials.account;
			cr.req.username = userCredentials.username;
			cr.req.password = userCredentials.password;
			JsonReqRespHandler jsonReQ = new JsonReqRespHandler (this);
			jsonReQ.sendJSON(this, cr, getString(R.string.verifying_credentials));
		} else {
			showAccView();
		}
	}
	
	private void InitControls(Bundle savedInstanceState) {
		Bundle b = getIntent().getExtras();

		LOG.i("BOOKER","PaytypeActivity init controls");
		// getInt yields 0 (cash) when PAY_TYPE is absent.
		selectedPayType = b.getInt("PAY_TYPE");
		loadDefSettings = b.containsKey("LOAD_DEF_SET");
		invokeValidation = false;
		// getBoolean yields false when QUICK_SET is absent.
		quick_set = b.getBoolean("QUICK_SET");
		if(b.containsKey("INVOKE_VALIDATION"))
			invokeValidation = b.getBoolean("INVOKE_VALIDATION");
		
		viewSaveCancel = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPayType);
		viewSaveCancel.SetSubTitle(getString(R.string.default_pay_type));
		viewSaveCancel.SetClickListener(this);
		
		buttonAccount = (Button) findViewById(R.id.buttonPayTypeAccount);
		buttonAccount.setOnClickListener(this);
		buttonAccClear = (ImageButton) findViewById(R.id.buttonPaytypeAccClear);
		buttonAccClear.setOnClickListener(this);
		buttonAccSetup = (ImageButton) findViewById(R.id.buttonPaytypeAccSetup);
		buttonAccSetup.setOnClickListener(this);
		buttonCard = (Button) findViewById(R.id.buttonPayTypeCard);
		buttonCard.setOnClickListener(this);
		buttonCardSetup = (ImageButton) findViewById(R.id.buttonPaytypeCardSetup);
		buttonCardSetup.setOnClickListener(this);
		buttonCardClear = (ImageButton) findViewById(R.id.buttonPaytypeCardClear);
		buttonCardClear.setOnClickListener(this);

		boolean isCard3DSupported = SeldalioSharedApplication.getInstance().isCard3dSupported();
		// In 3D mode cards are picked from a list, so the single-card setup and clear buttons are
		// hidden.
		buttonCardSetup.setVisibility(isCard3DSupported ? View.GONE : View.VISIBLE);
		buttonCardClear.setVisibility(isCard3DSupported ? View.GONE : View.VISIBLE);

		buttonCardDummy = (Button) findViewById(R.id.buttonPayTypeCardDummy);
		
		buttonVoucher = (Button) findViewById(R.id.voucher_button);
		buttonVoucher.setOnClickListener(this);
		
		// Clear buttons only act on stored defaults, so they are hidden and disabled when editing
		// a job.
		if(!loadDefSettings){
			buttonAccClear.setVisibility(View.INVISIBLE);
			buttonAccClear.setEnabled(false);
			buttonCardClear.setVisibility(View.INVISIBLE);
			buttonCardClear.setEnabled(false);
		}
		
		buttonCash = (Button) findViewById(R.id.buttonPayTypeCash);
		buttonCash.setOnClickListener(this);
		
		if(!SeldalioSharedApplication.getInstance().isAccountSupported())
			findViewById(R.id.relLayoutPayTypeAccount).setVisibility(View.GONE);
		if(!SeldalioSharedApplication.getInstance().isCardSupported())
			findViewById(R.id.relLayoutPayTypeCard).setVisibility(View.GONE);
		else { 
			if (SeldalioSharedApplication.getInstance().isCard3dSupported()){
				showCardHelp = false;
				Settings settings = DefaultSettings.getInstance().getSettings();
				// Stored cards give a chevron leading to the list; with none, an info icon and the
				// help dialog.
				if ((settings.cards!=null) && (settings.cards.size()!=0)){
				    buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.chevron_right, 0);
				}
				else{
					showCardHelp = true;
					buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.info_small, 0);					
				}
			}
		}
		if(!SeldalioSharedApplication.getInstance().isCashSupported())
			findViewById(R.id.relLayoutPayTypeCash).setVisibility(View.GONE);
		
		if(!SeldalioSharedApplication.getInstance().voucherAccepted())
			findViewById(R.id.relativeLayoutVoucher).setVisibility(View.GONE);
		
		// Applies the tick for the incoming PAY_TYPE; uncheckAll must come first because
		// setPaymentType only adds a tick.
		uncheckAll();
		setPaymentType();
		
		// Quick set starts the chosen flow immediately: account verification, or card setup when
		// the card is invalid.
		if(quick_set && selectedPayType == 2){
			handleAccClick();
		}
		else if (quick_set && selectedPayType == 1) {
			CreditCard card = new CreditCard();
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			
			if(loadDefSettings){
				card = DefaultSettings.getInstance().getSettings().card;
			} else {
				if(j != null)
					card = j.card;
			}
			if(!card.isValid()){
				showCardView();
			}
		}
	}
	
	private void showCardUseHelp(){
		 // Id 0 and no listener, so dismissing it only closes the dialog.
		 SeldalioSharedAlertDialogFragment df = SeldalioSharedAlertDialogFragment.instance(
	    			0, 
	    			getString(R.string.setup_card_at_next_booking), 
	    			null, 
	    			SeldalioSharedAlertDialogFragment.BUTTON_OK, 
	    			0);
	    	df.show(getSupportFragmentManager(), null);
	}

	private void setPaymentType() {
		// Only the selected button gains a tick; -1 or any other value leaves all unticked.
		if (selectedPayType == 2) {
			buttonAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked, 0);
			buttonAccount.setPressed(true);
		} 
		else if (selectedPayType == 1) {
			buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked, 0);
			buttonCard.setPressed(true);
		} 
		else if (selectedPayType == 0) {
			buttonCash.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked, 0);
			buttonCash.setPressed(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	private void setResultAndReturn() {
		int paymentType = getPaymentType();
		// In default mode the choice is persisted; for account (2) or cash (0) every stored card
		// also loses its default flag.
		if (loadDefSettings) {
			DefaultSettings.getInstance().getSettings().def_payment_type = paymentType;

			if ((paymentType == 2) || (paymentType == 0)){
				removeCardDefaultType();
			}
			DefaultSettings.getInstance().update();
		} 
		boolean finish = true;
		// For card (1), non-blank card info text is shown first and finishMe waits for its
		// dismissal via REQ_SHOW_CC_CHARGES; a null or whitespace-only text returns at once.
		if(paymentType == 1){
			String s = SeldalioSharedApplication.getInstance().cardInfoText();
			if(s != null && s.trim().length()>0){
				SeldalioSharedAlertDialogFragment alert = SeldalioSharedAlertDialogFragment.instance(
						REQ_SHOW_CC_CHARGES, 
						s, 
						null, 
						SeldalioSharedAlertDialogFragment.BUTTON_OK, 
						0);
				alert.setClickListener(this);
				alert.show(getSupportFragmentManager(), null);
				finish = false;
			}
		}
		if(finish){
			finishMe();
		}
	}
	
	private void removeCardDefaultType(){
		try {
			// Clears isDefault on the single stored card and on every listed card, then persists;
			// any exception is ignored, so the caller continues to return.
			CreditCard current_card = DefaultSettings.getInstance().getSettings().card;
			if (current_card != null) {
				current_card.isDefault = false;
			}
			List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
			if (cards != null && cards.size() > 0) {
				Iterator<CreditCard> it = cards.iterator();
				while (it.hasNext()) {
					it.next().isDefault = false;
				}
			}
			DefaultSettings.getInstance().update();
		}
		catch(Exception e){}
	}
	
	private void finishMe() {
		Intent data = new Intent();
		int paymentType = getPaymentType();
		data.putExtra("PAY_TYPE", paymentType);
		// Result code 1 with the PAY_TYPE extra; -1 is passed back when nothing was chosen.
		setResult(1, data);
		finish();
	}

	private void showCardList(){
		// The current default card is handed to the dialog, the new-card option is hidden, and a
		// selection continues in promptMakeDefaultAndFinish.
		final CreditCard default_card = DefaultSettings.getInstance().getSettings().getDefaultCard();
		SeldalioSharedCardListDialog dfl = new SeldalioSharedCardListDialog(new SeldalioSharedCardListDialog.CardListSelectListener() {
			
			@Override
			public void OnCardSelected(CreditCard card) {
				promptMakeDefaultAndFinish(card);
			}
		}, true, default_card);
		dfl.hideNewCardOption();
		dfl.setDlgTitle(getString(R.string.card_list));
		dfl.show(getSupportFragmentManager(), null);		
	}
	
	private void promptMakeDefaultAndFinish(final CreditCard card){
		CreditCard def_card = DefaultSettings.getInstance().getSettings().getDefaultCard();
		// A prompt is needed only for a non-null card whose pan differs from the default card's,
		// or when there is no default; picking the current default returns directly with type 1,
		// and a null card does nothing.
		boolean prompt_make_default = false;
		if (card != null)
			prompt_make_default = true;
		if(prompt_make_default){
			if(def_card != null){
				if(def_card.pan.compareTo(card.pan) != 0)
					prompt_make_default = true;
				else
					prompt_make_default = false;	
			}
		}
		if(prompt_make_default){
			SeldalioSharedAlertDialogFragment alert = SeldalioSharedAlertDialogFragment.instance(
					0, 
					getString(R.string.set_as_def_payment_type), 
					null, 
					SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 
					0);
			alert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
				
				@Override
				public void onAlertDialogDone(int id, int buttons, int button_clicked) {
					// Either answer selects card and returns; yes also makes the chosen card the
					// default first.
					if(button_clicked == SeldalioSharedAlertDialogFragment.ALERT_YES)
						setDefaultCard(card);
					selectedPayType = 1;
					uncheckAll();
					setPaymentType();
					setResultAndReturn();
				}
			});
			alert.show(getSupportFragmentManager(), null);
		} else if(card != null){
			selectedPayType = 1;
			setResultAndReturn();
		}
	}
	
	private void setDefaultCard(CreditCard card) {	
		List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
		if (cards!=null){
			Iterator<CreditCard> it = cards.iterator();
			while (it.hasNext()){
				CreditCard c = it.next();
				// Each listed card whose pan matches case-insensitively becomes default and every
				// other card loses the flag, so at most matching pans stay flagged.
				c.isDefault = c.pan.equalsIgnoreCase(card.pan);
			}
		}
		DefaultSettings.getInstance().update();
	}
	
	private void showAccView(){
		// The caller's mode flags are passed on; the result returns under REQ_ACC_DEF_PT.
		Intent intent = new Intent(this, SeldalioSharedPaymentAccount.class);
		intent.putExtra("LOAD_DEF_SET", loadDefSettings);
		intent.putExtra("INVOKE_VALIDATION", invokeValidation);
		startActivityForResult(intent, REQ_ACC_DEF_PT);
	}
	
	private void showCardView(){
		Intent intent = new Intent(this, SeldalioSharedPaymentCard.class);
		intent.putExtra("LOAD_DEF_SET", loadDefSettings);
		intent.putExtra("INVOKE_VALIDATION", invokeValidation);
		startActivityForResult(intent, REQ_CARD_DEF_PT);
	}
	
	private void showVoucherView(){
		// The voucher result is handled in onActivityResult like the setup screens' results.
		Intent intent = new Intent(this, SeldalioSharedVoucher.class);
		startActivityForResult(intent, REQ_VOUCHER);
	}

	private void uncheckAll(){
		// Cash and account revert to empty checkboxes; in 3D mode the card button keeps its
		// chevron or info icon, because it is not a checkbox there.
		buttonCash.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.checkbox, 0);
		buttonAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox, 0);
		
		if (SeldalioSharedApplication.getInstance().isCard3dSupported()){
			if (showCardHelp){
				buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.info_small, 0);	
			}
			else{
				buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_right, 0);				
			}
		}
		else {		
			buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox, 0);
		}
		
		buttonAccount.setPressed(false);
		buttonCard.setPressed(false);
		buttonCash.setPressed(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Re-applies the tick for the current selection after a child screen closes.
		setPaymentType();
		
		if(requestCode != REQ_CODE_CARD_LIST){
			// Result 1: any pending return is dropped, and a successful account setup while
			// account is not selected prompts to make it the default.
			if(resultCode == 1){
				saveAndFinishAfterActivityResult = false;
				if(requestCode == REQ_ACC_DEF_PT && selectedPayType != 2)
					promptAccPayTypeDefault();
			} 
			// Result 0, which equals Activity.RESULT_CANCELED, in quick set mode makes
			// onPostResume return the current selection.
			if(resultCode == 0){
				if(quick_set){
					saveAndFinishAfterActivityResult = true;
				}
			}
		}
	}
	
	private void promptAccPayTypeDefault(){
		SeldalioSharedAlertDialogFragment alert = SeldalioSharedAlertDialogFragment.instance(
				0, 
				getString(R.string.set_as_def_payment_type), 
				null, 
				SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 
				0);
		// Yes selects account; both answers call onPostResume, but the flag was already cleared,
		// so the activity stays open.
		alert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
			
			@Override
			public void onAlertDialogDone(int id, int buttons, int button_clicked) {
				if(button_clicked == SeldalioSharedAlertDialogFragment.ALERT_YES){
					saveAndFinishAfterActivityResult = false;
					selectedPayType = 2;
					uncheckAll();
					setPaymentType();
					onPostResume();
				} else {
					onPostResume();
				}
			}
		});
		alert.show(getSupportFragmentManager(), null);
	}
	
	@Override
    protected void onPostResume() {
		super.onPostResume();
		 
		// One-shot: the flag is cleared before returning so a later resume does not repeat it.
		if(saveAndFinishAfterActivityResult){
			saveAndFinishAfterActivityResult = false;
			setResultAndReturn();
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.paytype);
		
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		
		// The layout must be set first, because InitControls looks up its views.
		InitControls(savedInstanceState);
	}
}
