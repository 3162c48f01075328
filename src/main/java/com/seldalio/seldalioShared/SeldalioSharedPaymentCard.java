/*
 * Collects card details (number, expiry, CVV, optional issue number and issue date, billing
 * address and post code), checks them locally with CardValidator, and stores them in either the
 * default settings or the current job. No server call is made. onCreate reads the "LOAD_DEF_SET"
 * and "INVOKE_VALIDATION" extras and fills the form. The number and CVV are shown masked, and the
 * full stored card is kept as the tag of the number field. cardDetails and validateCardDetails
 * swap the real values back in whenever the text still equals its masked form. In job context, a
 * successful save asks whether the card should also become the default, and onAlertDialogDone
 * finishes the screen once that question is answered.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.CardValidator;
import com.seldalio.utils.CustomTextWatcher;

public class SeldalioSharedPaymentCard extends FragmentActivity  implements View.OnClickListener,
	SeldalioSharedAlertDialogFragment.AlertDialogListener {

	//UI Items
	EditText editCardNum;
	EditText editCardExpDate;
	EditText editCardCvv;
	EditText editCardIssueNum;
	EditText editCardIssueDate;
	EditText editCardBillAdd;
	EditText editCardBillPostCode;
	Button	 okButton;


	SeldalioSharedSaveCancelView viewSaveCancelPaymentCard;
	
	boolean	 loadDefSettings;
	
	/**
	 * Request codes for the two dialogs this screen shows, matched in onAlertDialogDone.
	 */
	final int		REQ_SET_AS_DEF 	= 0;
	final int		REQ_TRY_AGAIN  	= 1;
	
	@Override
	public void onAlertDialogDone(int requestCode, int button, int item) {
		
		// Either answer to the set-as-default question finishes with result 1. Only "yes" copies
		// the card into the settings, and j.card is the card validateAndFinish has just stored in
		// the job.
		if (requestCode == REQ_SET_AS_DEF)
		{	if (item == SeldalioSharedAlertDialogFragment.ALERT_YES)
			{	Settings s = DefaultSettings.getInstance().getSettings();
				// Card details always write 1 here, while the account screen writes 2.
				s.def_payment_type = 1;

				// Card details are available in Job object
				Job j = SeldalioSharedApplication.getInstance().currentJob();
	
				if (j != null)
					s.card = j.card;
				
				DefaultSettings.getInstance().update();
			}

			setResult(1);
			this.finish();
		}
		else if (requestCode == REQ_TRY_AGAIN && item == SeldalioSharedAlertDialogFragment.ALERT_NO)
		{
			setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
	}
	
	// Overrides
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		this.finish();		
	}

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.imageButtonBack)
		{	setResult(Activity.RESULT_CANCELED);
			this.finish();		
		}
		else if	(v.getId() == R.id.okButton)
			validateAndFinish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.card);
         
		 viewSaveCancelPaymentCard = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelPaymentCard);
		 viewSaveCancelPaymentCard.SetSubTitle(getString(R.string.card_details));
		 viewSaveCancelPaymentCard.SetClickListener(this);

         // This activity can be used in two context. In first context we are going to update the values in 
		 // default settings but in second case we want to update the values in Job.  
		 
		 loadDefSettings 	  = getIntent().getExtras().getBoolean("LOAD_DEF_SET");
		 boolean invokeValidation = getIntent().getExtras().getBoolean("INVOKE_VALIDATION");
		 
		 // Card Number
		 editCardNum = (EditText) findViewById(R.id.editTextCardNum);		
		 editCardNum.addTextChangedListener(new CustomTextWatcher(editCardNum));		
		 editCardNum.requestFocus();
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
		 // Card Expiry Date
		 editCardExpDate = (EditText) findViewById(R.id.editTextCardExpDate);		
		 // The expiry and issue-date fields use the date watcher, which inserts the MM/YY
		 // separator.
		 editCardExpDate.addTextChangedListener(new CustomTextWatcherDate(editCardExpDate));		
		
		 // Card CVV Number
		 editCardCvv = (EditText) findViewById(R.id.editTextCardCvv);
		 editCardCvv.addTextChangedListener(new CustomTextWatcher(editCardCvv));		
		 
		 // Card Issue Number
		 editCardIssueNum = (EditText) findViewById(R.id.editTextCardIssueNum);		
		 editCardIssueNum.addTextChangedListener(new CustomTextWatcher(editCardIssueNum));		

		 // Card Issue Date
		 editCardIssueDate = (EditText) findViewById(R.id.editTextCardIssueDate);		
		 editCardIssueDate.addTextChangedListener(new CustomTextWatcherDate(editCardIssueDate));		

		 // Card Billing Address
		 editCardBillAdd = (EditText) findViewById(R.id.editTextCardBillAdd);		
		 editCardBillAdd.addTextChangedListener(new CustomTextWatcher(editCardBillAdd));		

		 // Card Billing Post Code
		 editCardBillPostCode = (EditText) findViewById(R.id.editTextCardBillPostCode);		
		 editCardBillPostCode.addTextChangedListener(new CustomTextWatcher(editCardBillPostCode));		

		 // Buttons
		 okButton = (Button) findViewById(R.id.okButton);
		 okButton.setOnClickListener(this);
		 
		 // Card Details
		 populateCardDetails();

		 // Show the validation errors straight away when the caller asks for it
		 if (invokeValidation)
			 validateCardDetails();
	}

	// Text watcher for MM/YY date fields
	
	private class CustomTextWatcherDate extends CustomTextWatcher {
		
	    public CustomTextWatcherDate(EditText editText) {
	        super(editText);
	    }
	
	  @Override
	  public void onTextChanged(CharSequence s, int start, int before, int count) {
	         // start == 1 with before == 0 means one character was inserted at index 1 without
	         // replacing anything, which is the second month digit. For example, typing "0" then
	         // "5" gives "05/". Deleting has before > 0, so no slash is added. The append fires
	         // the watcher again with start == 2, so it adds only one slash.
	         super.onTextChanged(s, start, before, count);
	        // Add the separator once the second month digit has been typed
	        if  ((start == 1) && (before == 0))
	        	editText.append("/");
	    }		
	}		
    
	private CreditCard cardDetails() {

		CreditCard ccUpdated    = new CreditCard();
		
		// Set in populateCardDetails. It is null when no stored card was loaded.
		CreditCard card = (CreditCard)editCardNum.getTag();
		String pan = editCardNum.getText().toString();
		
		// If the shown number still equals the masked form, the user has not changed it, so the
		// stored full number is used instead of the masked text.
		if (card != null && pan.equalsIgnoreCase(card.getMaskedPan()))
				pan = card.pan;
		
		ccUpdated.pan 			= pan.trim();
    	ccUpdated.expiry  		= editCardExpDate.getText().toString().trim();
    	String cvv = editCardCvv.getText().toString();
    	
		// Unmasks the CVV in the same way as the number.
		if (card != null && cvv.equalsIgnoreCase(card.getMaskedCVV()))
			cvv = card.cvv;
		
    	ccUpdated.cvv			= cvv.trim();
   		ccUpdated.issueNumber 	= editCardIssueNum.getText().toString().trim();
   		ccUpdated.issueDate		= editCardIssueDate.getText().toString().trim();
   		ccUpdated.address 		= editCardBillAdd.getText().toString().trim();
   		ccUpdated.postcode 		= editCardBillPostCode.getText().toString().trim();
		
		return ccUpdated;
	}
	
	/**
	 * Only the number, expiry, CVV, address and post code count. A form with only the issue number
	 * or issue date filled is treated as empty and cancels. Pre-filled stored values also count as
	 * content.
	 */
	private boolean isDirty()
	{
		String pan 		 = editCardNum.getText().toString();
		String exp 		 = editCardExpDate.getText().toString();
		String cvv 		 = editCardCvv.getText().toString();
		String address   = editCardBillAdd.getText().toString();
		String postcode  = editCardBillPostCode.getText().toString();
		
		return (pan.length() > 0 || exp.length() > 0 || cvv.length() > 0 
				|| address.length() > 0 || postcode.length() > 0);
		
	}
	
	private void populateCardDetails() {		
		// The card stays null when no card is stored or there is no current job. The exception
		// that follows is swallowed, so the remaining fields keep their layout text and no tag is
		// set.
		try {
            CreditCard card  = null;

            if (loadDefSettings)
    			card =	DefaultSettings.getInstance().getSettings().card;
            else
    			// Card details are available in Job object
    			{	Job j = SeldalioSharedApplication.getInstance().currentJob();

    				if (j != null)
    					card = j.card;
    			}
           
            editCardNum.setText(card.getMaskedPan());
            // Keeps the full card so the masked number and CVV can be swapped back later.
            editCardNum.setTag(card);
           
            editCardExpDate.setText(card.expiry);
            editCardCvv.setText(card.getMaskedCVV());
            editCardIssueNum.setText(card.issueNumber);
            editCardIssueDate.setText(card.issueDate);
            editCardBillAdd.setText(card.address);
            editCardBillPostCode.setText(card.postcode);
            
        } catch (Exception e) {}		
	}

	/**
	 * Makes the card the default payment type and writes the settings to the persistent store.
	 */
	private void saveCardDetailsToDefault(CreditCard cc)
	{	// We are updating default settings
		Settings s = DefaultSettings.getInstance().getSettings();
	
		// Update the values
		s.def_payment_type 	= 1;
		s.card 	  			= cc;
		
		// Update to persistent store
		DefaultSettings.getInstance().update();		
	}	
	
    /**
     * If nothing is filled, the screen cancels. Invalid input shows the try-again dialog. Valid
     * input in defaults context is saved and finishes with 1. In job context with a current job,
     * the card is stored in the job and the set-as-default dialog is shown. Without a current job,
     * the screen finishes with 1 and stores nothing.
     */
    private void validateAndFinish()
    {
		// if some fields are changed then validate it
		if (isDirty())
		{		
			// Validate all the fields
			if  (validateCardDetails())
			{	// Save card details into Default Settings or Current Running Job
				CreditCard cc = cardDetails();

				if (loadDefSettings)
					saveCardDetailsToDefault(cc);
				else
				{	Job j = SeldalioSharedApplication.getInstance().currentJob();
					if (j != null)
					{	j.card = cc;

						// Ask whether the card should also become the default
						SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(
								REQ_SET_AS_DEF, 
								getString(R.string.save_card_as_default), null, 
								SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
						adf.setClickListener(this);
						adf.show(getSupportFragmentManager(), null);						
						// Returns without finishing so the screen stays open until the dialog
						// answer reaches onAlertDialogDone.
						return;
					}
				}
				
				setResult(1);
				finish();
			}
			else
			{
				SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(
						REQ_TRY_AGAIN, getString(R.string.invalid_card_details_try_again), null, 
						SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);		
			}
		}
		else
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
    }

	/**
	 * Each check runs on its own and errors add up, so every bad field gets a marker. Focus goes
	 * to the first failing field in the order number, expiry, CVV, issue number, issue date,
	 * address, post code. For example, with a bad number and a bad CVV, errCount is 2, focus goes
	 * to the number and the result is false.
	 */
	private boolean validateCardDetails() 
	{
		int errCount = 0;
		boolean reqFocus 		 = false;

		CreditCard card = (CreditCard)editCardNum.getTag();
		String cardNum = editCardNum.getText().toString().trim();

		// Uses the stored full number when the text is still the masked form, so an untouched
		// pre-filled card passes the number check.
		if (card != null && cardNum.equalsIgnoreCase(card.getMaskedPan()))
				cardNum = card.pan;
		
		String cardExp 		 = editCardExpDate.getText().toString().trim();
		
		String cardCVV = editCardCvv.getText().toString().trim();
    	
		if (card != null && cardCVV.equalsIgnoreCase(card.getMaskedCVV()))
			cardCVV = card.cvv;
		
		String cardIssDt	 = editCardIssueDate.getText().toString().trim();
		String cardIssNum	 = editCardIssueNum.getText().toString().trim();
		
		String cardBillAdd 	 = editCardBillAdd.getText().toString().trim();
		String cardBillPc	 = editCardBillPostCode.getText().toString().trim();
		
		if (!CardValidator.validateCardNum(cardNum))
		{	editCardNum.setError(getString(R.string.invalid_card_num));		
			errCount++;
			
			if (!reqFocus)
			{	editCardNum.requestFocus();
				reqFocus = true;			
			}
		}

		// Mandatory date format is MM/YY
		if (!CardValidator.isValidMMYYFormat(cardExp))
		{	editCardExpDate.setError(getString(R.string.invalid_date_format));		
			errCount++;
			
			if (!reqFocus)
			{	editCardExpDate.requestFocus();
				reqFocus = true;			
			}
		}
		else if (!CardValidator.validateCardExpDate(cardExp))
		{	editCardExpDate.setError(getString(R.string.invalid_exp_date));		
			errCount++;
			
			if (!reqFocus)
			{	editCardExpDate.requestFocus();
				reqFocus = true;			
			}
		}

		if (!CardValidator.validateCardCVV(cardCVV))
		{	editCardCvv.setError(getString(R.string.invalid_card_cvv));		
			errCount++;
			
			if (!reqFocus)
			{	editCardCvv.requestFocus();
				reqFocus = true;			
			}
		}
		
		// This is optional
		if (cardIssNum.length() > 0)
		{	// Validate noly if length is greater than zero
			if (!CardValidator.validateIssueNum(cardIssNum))
			{	editCardIssueNum.setError(getString(R.string.invalid_issue_num));		
				errCount++;
				
				if (!reqFocus)
				{	editCardIssueNum.requestFocus();
					reqFocus = true;			
				}				
			}
		}

        // Mandatory date format is MM/YY
		// This is optional
		// Validate noly if length is greater than zero
		if (cardIssDt.length() > 0)
		{	
			if (!CardValidator.isValidMMYYFormat(cardIssDt))
			{	editCardIssueDate.setError(getString(R.string.invalid_date_format));		
				errCount++;
				
				if (!reqFocus)
				{	editCardIssueDate.requestFocus();
					reqFocus = true;			
				}
			}
			else if (!CardValidator.validateCardIssueDate(cardIssDt))
			{	editCardIssueDate.setError(getString(R.string.invalid_issue_date));		
				errCount++;
				
				if (!reqFocus)
				{	editCardIssueDate.requestFocus();
					reqFocus = true;			
				}
			}
		}
		
		if (!CardValidator.validateBillingAddress(cardBillAdd))
		{	editCardBillAdd.setError(getString(R.string.invalid_card_bill_add));		
			errCount++;
			
			if (!reqFocus)
			{	editCardBillAdd.requestFocus();
				reqFocus = true;			
			}
		}
		
		if (!CardValidator.validateBillingPostCode(cardBillPc))
		{	editCardBillPostCode.setError(getString(R.string.invalid_card_bill_pc));		
			errCount++;
			
			if (!reqFocus)
			{	editCardBillPostCode.requestFocus();
				reqFocus = true;			
			}
		}
		
		return (errCount == 0);
	}
}
