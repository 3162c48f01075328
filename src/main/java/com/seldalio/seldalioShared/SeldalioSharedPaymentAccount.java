/*
 * Collects a payment account number, user name and password, checks them with the server through
 * the Credentials verb, and stores them in either the default settings or the current job. The
 * "LOAD_DEF_SET" intent extra picks the target and is kept in loadDefSettings, which decides both
 * where populateAccountDetails reads the values from and where onTaskComplete writes them. The OK
 * button runs validateAndFinish, which checks the fields locally and then sends the request
 * asynchronously. The reply arrives in onTaskComplete, which either saves and finishes with result
 * 1 or shows a dialog whose answer comes back through onAlertDialogDone.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.seldalio.common.AccountUser;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.CustomTextWatcher;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Verb;

public class SeldalioSharedPaymentAccount extends FragmentActivity  implements 
	View.OnClickListener, AsyncTaskCompleteListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {
	
	/**
	 * Request codes handed to the alert dialog and returned in onAlertDialogDone, so the handler
	 * can tell which dialog was answered.
	 */
	final int		REQ_ERROR = 0;
	final int		REQ_TRY_AGAIN = 1;
	
	//UI Items
	EditText editAccNumber;
	EditText editAccUserName;
	EditText editAccPwd;
	Button	 okButton;

	SeldalioSharedSaveCancelView viewSaveCancelPaymentAcc;
	
	/**
	 * Set in onCreate from the intent extras; false means the values belong to the current job.
	 */
	boolean	 loadDefSettings;
	
	@Override
	public void onAlertDialogDone(int requestCode, int button, int item) {

		// Only two answers close the screen: "no" to the try-again prompt, or OK on an error or
		// offline message. Any other answer, such as "yes" to try again, leaves the form open with
		// its values so the user can edit them and press OK again.
		if((requestCode == REQ_TRY_AGAIN && item == SeldalioSharedAlertDialogFragment.ALERT_NO) ||
			(requestCode == REQ_ERROR && item == SeldalioSharedAlertDialogFragment.ALERT_OK))
		{	setResult(Activity.RESULT_CANCELED);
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

		if (v.getId() == R.id.okButton)
			validateAndFinish();
		else if	(v.getId() == R.id.imageButtonBack)
		{
			setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
		
	}
	
	@Override
	public void onTaskComplete(String result)
	{
		LOG.i("Booker", "Credentials :" + result);
		
		
		// Parse the response of the Credentials verb
		Credentials cr = new Credentials();
		// The parsed reply is null when it cannot be read, or else an error object, an offline
		// object or a CredentialsResponse. The branches test these in that order because only the
		// last one casts.
		Object obj = cr.response(result);
		
		// If obj is null then we have not received proper respose
		if  (obj == null || cr.isErrorObj(obj))
		{
			SeldalioSharedAlertDialogFragment adf = 
					SeldalioSharedAlertDialogFragment.instance(REQ_ERROR, getString(R.string.error_in_connection),
											null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}
		// If there is offline response
		else if (cr.isOfflineObj(obj))
		{
			Verb.Offline off = (Verb.Offline) obj;
			String offMsg = off.getOfflineMessage(getString(R.string.system_offline));

			SeldalioSharedAlertDialogFragment adf = 
					SeldalioSharedAlertDialogFragment.instance(REQ_ERROR, offMsg,
							null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);			
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}
		// We actually have property response
		else
		{	cr.resp = (Credentials.CredentialsResponse)obj;
		
			if (cr.resp.valid)
			{	
				// Update the references and account user
				Job j 		 = SeldalioSharedApplication.getInstance().currentJob();				
				AccountUser ac = accDetails();

				// In job context with no current job, nothing is stored, yet the screen still
				// finishes with result 1.
				if (!loadDefSettings)
				{	if (j != null)
					{	j.user 			= ac;
						j.references 	= cr.resp.references;
					}
				}
				else
				{	SeldalioSharedApplication.getInstance().setAccRefs(cr.resp.references);
					saveAccountDetails(ac);
				}
    			
    			// A result of 1 equals Activity.RESULT_FIRST_USER, so it is a separate code from
    			// RESULT_OK (-1) and RESULT_CANCELED (0).
    			setResult(1);
    			finish();
			}
			else 
			{
				LOG.i("Booker", "Credentials are not valid");
				SeldalioSharedAlertDialogFragment adf = 
						SeldalioSharedAlertDialogFragment.instance(REQ_TRY_AGAIN, getString(R.string.invalid_acc_details_try_again),
								getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);				
			}			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.account);		 
         
		 viewSaveCancelPaymentAcc = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelPaymentAccount);
		 viewSaveCancelPaymentAcc.SetSubTitle(getString(R.string.acc_details));
		 viewSaveCancelPaymentAcc.SetClickListener(this);
         
         // This activity can be used in two context. In first context we are going to update the values in 
		 // default settings but in second case we want to update the values in Job.  
		 
		loadDefSettings 		= false;
		// The extras may be missing. Both flags then stay false, which means job context and no
		// immediate validation.
		boolean invokeValidation = false;
		
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			loadDefSettings = getIntent().getExtras().getBoolean("LOAD_DEF_SET", false);
			invokeValidation = getIntent().getExtras().getBoolean("INVOKE_VALIDATION", false);
		}
		
		 // Acc Number
		editAccNumber = (EditText) findViewById(R.id.editTextAccNumber);		
		editAccNumber.addTextChangedListener(new CustomTextWatcher(editAccNumber));
		editAccNumber.requestFocus();		
		// Makes the soft keyboard appear at start, because the account number field already has
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Acc User Name
		editAccUserName = (EditText) findViewById(R.id.editTextAccUserName);		
		editAccUserName.addTextChangedListener(new CustomTextWatcher(editAccUserName));		

		// Acc Password
		editAccPwd = (EditText) findViewById(R.id.editTextAccPassword);		
		editAccPwd.addTextChangedListener(new CustomTextWatcher(editAccPwd));		

		// Buttons
		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(this);
		
        // Account Detail
        populateAccountDetails();
        
        // Show the validation errors straight away when the caller asks for it
        if (invokeValidation)
	 		validateAccountDetails();
	}	
	
	/**
	 * Builds a fresh AccountUser from the trimmed field text. These are the same values
	 * verifyAccountDetails sends.
	 */
	private AccountUser accDetails()
	{	AccountUser ac = new AccountUser();
		
		ac.account   = editAccNumber.getText().toString().trim();
		ac.username  = editAccUserName.getText().toString().trim();
    	ac.password  = editAccPwd.getText().toString().trim();
    	
    	return ac;
	}
	
	/**
	 * Tests for content, not for change. A form pre-filled from stored values therefore counts as
	 * dirty, and pressing OK verifies those values with the server again.
	 */
	private boolean isDirty()
	{
		String acc 	= editAccNumber.getText().toString().trim();
		String un  	= editAccUserName.getText().toString().trim();
		String pwd  = editAccPwd.getText().toString().trim();		
		
		return (acc.length() > 0 || un.length() > 0 || pwd.length() > 0);		
	}
        
	/**
	 * Starts from empty strings. In job context with no current job, all three fields are cleared.
	 */
	private void populateAccountDetails()
	{	
		// Account Detail
		String account 		 = "";
		String accout_user 	 = "";
		String account_pwd	 = "";
		
		if (loadDefSettings)
		{	Settings s   = DefaultSettings.getInstance().getSettings();
			
			// We are updating default settings
			account      = s.acc_name;
			accout_user  = s.acc_user_name;
			account_pwd  = s.acc_user_pwd;
		}
		else
		{	// We are updating settings of currently active Job
			Job j = SeldalioSharedApplication.getInstance().currentJob();
			
			if (j != null)
			{
				account 	 = j.user.account;
				accout_user  = j.user.username;
				account_pwd	 = j.user.password;
			}			
		}
		
        editAccNumber.setText(account);
        editAccUserName.setText(accout_user);
        editAccPwd.setText(account_pwd);		
	}

	private void saveAccountDetails(AccountUser ac)
	{	Settings s = DefaultSettings.getInstance().getSettings();

		// Update the values
		s.def_payment_type  = 2;
		s.acc_name       	= ac.account;
		s.acc_user_name		= ac.username;
		s.acc_user_pwd   	= ac.password;
		
		// Update to persistent store
		DefaultSettings.getInstance().update();		
	}
	
	/**
	 * Checks every field, so each empty field gets its own error marker, and focus goes to the
	 * first empty field in the order number, user name, password. For example, with the user name
	 * and password empty, errCount is 2, focus goes to the user name and the result is false.
	 */
	private boolean validateAccountDetails() 
	{	int errCount = 0;
		boolean reqFocus = false;
		
		String accNum = editAccNumber.getText().toString().trim();
		String accUn  = editAccUserName.getText().toString().trim();
		String accPwd = editAccPwd.getText().toString().trim();
		
		if (accNum.length() == 0)
		{	editAccNumber.setError(getString(R.string.invalid_acc_number));		
			errCount++;
			
			if (!reqFocus)
			{	editAccNumber.requestFocus();
				reqFocus = true;			
			}
		}

		if (accUn.length() == 0)
		{	editAccUserName.setError(getString(R.string.invalid_acc_user_name));		
			errCount++;
			
			if (!reqFocus)
			{	editAccUserName.requestFocus();
				reqFocus = true;			
			}
		}

		if (accPwd.length() == 0)
		{	editAccPwd.setError(getString(R.string.invalid_acc_pwd));		
			errCount++;
			
			if (!reqFocus)
			{	editAccPwd.requestFocus();
				reqFocus = true;			
			}
		}
		
		return (errCount == 0);
	}
	
        
    /**
     * If every field is blank, the screen cancels without contacting the server. If some fields
     * are filled but not all, errors are shown and the screen stays open. If all are filled, the
     * server check starts and the outcome is handled in onTaskComplete.
     */
    private void validateAndFinish()
    {
		// if some fields are changed then validate it
		if (isDirty())
		{		
			// Validate all the fields
			if  (validateAccountDetails())
			{	// Fields are filled in, verify them with the server
				verifyAccountDetails();								
			}
		}
		// If no fields are changed then let user navigate without updating anything
		else
		{
			setResult(Activity.RESULT_CANCELED);
			finish();		
		}
    }

    /**
     * The request runs asynchronously, with the verifying_credentials string as its message.
     * Because this activity is the completion listener, the reply comes back through
     * onTaskComplete.
     */
    private void verifyAccountDetails()
    {
    	// Prepae JSON request for Credentials verb
		Credentials cr = new Credentials();
		cr.req.account 	= editAccNumber.getText().toString().trim();
		cr.req.username	= editAccUserName.getText().toString().trim();
		cr.req.password	= editAccPwd.getText().toString().trim();

		JsonReqRespHandler jsonReQ = new JsonReqRespHandler(this);
		jsonReQ.sendJSON(this, cr, getString(R.string.verifying_credentials));
    }	
}
