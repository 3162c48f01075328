/*
 * A login dialog that builds phase-numbered Register requests, sends them through
 * JsonReqRespHandler and reacts to the string reply when it arrives later. The OK button, Cancel
 * button and forgot-password link all route through onClick. OK sends a phase 4 login, or, once
 * setPasswordChange has switched modes, checks the fields locally and sends phase 3. Replies are
 * parsed by a fresh Register and shown as toasts or field errors. Success updates the shared
 * UserInfo user, notifies the optional listener and dismisses. Views are looked up only in
 * onCreate, so setPasswordChange and the request methods need the dialog to have been created
 * first.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;

public class SeldalioSharedLoginDialog extends Dialog
		implements android.view.View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {

	SeldalioSharedAlertDialogFragment adf;
	/**
	 * Set by sendLoginRequest to the handler of the latest login or password-change request; the
	 * forgot-password path keeps its own local handler instead.
	 */
	JsonReqRespHandler jsonRegistrationReqHandler;
	/**
	 * Supplied through setSupportFragmentManager, but replaced in showEmailSentMsgAndDismiss
	 * whenever the context is an AppCompatActivity.
	 */
	FragmentManager fragmentManager;
	Context context;
	Button buttonOk, buttonCancel;
	EditText userNameField, passwordField, passwordConfirmField;
	TextInputLayout userLabel, passwordLabel, passwordConfLabel;
	TextView tvForgotPwd;

	/**
	 * Chooses what OK does and tells registerListener whether to store the new password on
	 * success.
	 */
	boolean passwordChange = false;
	boolean showADF = false;
	/**
	 * May stay null; it is called only on a successful login or password change.
	 */
	LoginDialogResponseListener loginDialogResponseListener = null;

	public SeldalioSharedLoginDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	public SeldalioSharedLoginDialog(Context context, int theme, LoginDialogResponseListener loginDialogResponseListener) {
		super(context, theme);
		this.loginDialogResponseListener = loginDialogResponseListener;
		init(context);
	}

	/**
	 * An owner activity is set only when the context is an Activity; otherwise the dialog has
	 * none.
	 */
	private void init(Context context) {
		this.context = context;

		if (this.context instanceof Activity) {
			setOwnerActivity((Activity) this.context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
		this.setCancelable(true);
		// Runs after setContentView so the full-width, content-height layout applies to the
		// inflated window.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);

		userNameField = (EditText) findViewById(R.id.userNameInput);
		passwordField = (EditText) findViewById(R.id.passwordInput);
		passwordConfirmField = (EditText) findViewById(R.id.passwordConfInput);
		userLabel = (TextInputLayout) findViewById(R.id.userNameLabel);
		passwordLabel = (TextInputLayout) findViewById(R.id.passInputLabel);
		passwordConfLabel = (TextInputLayout) findViewById(R.id.passConfInputLabel);
		tvForgotPwd = (TextView) findViewById(R.id.textViewLoginDlgForgotPwd);
		tvForgotPwd.setOnClickListener(this);


	}

	/**
	 * The request carries only phase 5 and an empty password; its reply goes to updateUser, not to
	 * registerListener.
	 */
	private void sendForgotPwdReq() {
		ResetErrors();

		// Send Phase 5 to request a password reset
		try {
			Register register = new Register();
			register.req.password = "";
			register.req.phase = 5;

			AsyncTaskCompleteListener responseListener = new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {
					updateUser(result);
				}
			};

			JsonReqRespHandler jsonRegistrationReqHandler = new JsonReqRespHandler(
					responseListener);
			jsonRegistrationReqHandler.sendJSON(this.context, register,
					this.context.getString(R.string.please_wait_message));

		} catch (Exception ex) {
		}

	}

	/**
	 * Error and null replies are checked before the offline reply. Success needs all three of
	 * phase 5, registerError 1 and emailSent > 0; any other reply shows the generic failure toast.
	 */
	private void updateUser(String result) {
		LOG.i("BOOKER", "REGISTRATION RESPONSE RECIEVED: " + result);

		Register register = new Register();

		Object obj = register.response(result);
		if (obj == null || register.isErrorObj(obj)) {
			Toast.makeText(this.context, this.context.getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
			return;
		}

		if (register.isOfflineObj(obj)) {
			Toast.makeText(this.context, this.context.getString(R.string.system_offline), Toast.LENGTH_LONG).show();
			return;
		}

		register.resp = (Register.RegisterResponse) obj;

		if (register.resp.phase == 5 && register.resp.registerError == 1 && register.resp.emailSent > 0) {
			// Clears the stored session and password, then shows the email held on the local user
			// record, not one taken from the reply.
			User u = UserInfo.getInstance().getUser();
			u.session = "";
			u.password = "";
			UserInfo.getInstance().update();
			Toast.makeText(this.context, this.context.getString(R.string.email_has_been_sent_to, u.email), Toast.LENGTH_LONG).show();

			// The Handler is bound to the looper of the calling thread, so the registration
			// activity opens 250 ms later on that thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					gotoMainLoginPage();
				}
			}, 250);
		}
		else
			Toast.makeText(this.context, this.context.getString(R.string.unknown_failure_try_later), Toast.LENGTH_LONG).show();
	}


	private void gotoMainLoginPage(){
		try{
			// SHOW_LOGIN asks the registration activity to open on its login view; failures are
			// only logged.
			Intent i = new Intent(this.context, SeldalioSharedRegistrationActivity.class);
			i.putExtra("SHOW_LOGIN", true);
			this.context.startActivity(i);
		}catch(Exception ex){
			LOG.i("BOOKER", "error in gotoMainLoginPage "+ex.getMessage());
		}

	}

	/**
	 * Repurposes the user-name field as the old-password field. The two input-type constants
	 * occupy separate bits, so adding them gives the same value as OR-ing them.
	 */
	public void setPasswordChange() {
		passwordConfLabel.setVisibility(View.VISIBLE);
		userLabel.setHint(this.context.getString(R.string.old_password));
		userNameField.setInputType(InputType.TYPE_CLASS_TEXT
				+ InputType.TYPE_TEXT_VARIATION_PASSWORD);

		passwordConfirmField.setImeOptions(EditorInfo.IME_ACTION_DONE);

		passwordChange = true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.buttonCancel) {
			dismiss();
		} else if (id == R.id.buttonOk) {
			// The confirm label's error is cleared only here, because ResetErrors touches just the
			// user and password labels.
			passwordLabel.setError(null);
			passwordConfLabel.setError(null);
			userLabel.setError(null);
			if (!passwordChange) {
				sendLoginRequest();
			} else {
				checkPassword();
			}
		}
		else if (id == R.id.textViewLoginDlgForgotPwd) {
			sendForgotPwdReq();
		}
	}

	/**
	 * Only the first failing check is shown, in this order: mismatch, wrong old password, then
	 * length. For example, "abc12" typed twice with a correct old password fails the six-character
	 * minimum, since its length is 5.
	 */
	public void checkPassword() {
		// Check that password matches conformation password, old password
		// and min of 6chars

		ResetErrors();

		if (!passwordField.getText().toString()
				.equals(passwordConfirmField.getText().toString())) {
			passwordLabel.setError(this.context.getString(R.string.password_must_match));
		} else if (!userNameField.getText().toString()
				.equals(UserInfo.getInstance().getUser().password)) {
			userLabel.setError(this.context.getString(R.string.incorrect_password));
		} else if (passwordConfirmField.getText().toString().length() < 6) {
			passwordLabel.setError(this.context.getString(R.string.password_minimum_six));
		} else {
			sendLoginRequest();
		}
	}

	/**
	 * For each of the two labels: turn error display off, rebuild the background from its constant
	 * state, turn error display back on, and clear the message.
	 */
	public void ResetErrors() {

		userLabel.setErrorEnabled(false);
		if (userLabel.getBackground() != null)
			userLabel.setBackground(userLabel.getBackground()
					.getConstantState().newDrawable());
		userLabel.setErrorEnabled(true);
		userLabel.setError(null);

		passwordLabel.setErrorEnabled(false);
		if (passwordLabel.getBackground() != null)
			passwordLabel.setBackground(passwordLabel.getBackground()
					.getConstantState().newDrawable());
		passwordLabel.setErrorEnabled(true);
		passwordLabel.setError(null);
	}

	/**
	 * Required by AlertDialogListener; the email-sent alert uses its own anonymous listener
	 * instead.
	 */
	@Override
	public void onAlertDialogDone(int requestId, int buttons, int clicked) {
	}

	public void sendLoginRequest() {
		ResetErrors();

		Register register = new Register();

		// A login sends the field's text as the email. A password change sends only the new
		// password, so the old password is checked locally and never sent.
		if (!passwordChange) {
			register.req.phase = 4;
			register.req.email = userNameField.getText().toString();
			register.req.password = passwordField.getText().toString();
		} else {
			register.req.phase = 3;
			register.req.password = passwordField.getText().toString();
		}

		registerListener listener = new registerListener();
		jsonRegistrationReqHandler = new JsonReqRespHandler(listener);
		jsonRegistrationReqHandler.sendJSON(this.context, register,
				this.context.getString(R.string.please_wait_message));
	}

	/**
	 * The reply is checked in this order: null, offline, error object, then a parsed response.
	 * registerError 1 means success and values above 1 are error codes. Codes outside the switch,
	 * and values of 1 or below other than 1, leave the dialog unchanged with no message.
	 */
	private class registerListener implements AsyncTaskCompleteListener {
		@Override
		public void onTaskComplete(String result) {

			Log.i("BOOKER", "Session: " + result);
			Register register = new Register();

			Object obj = register.response(result);
			if (obj == null) {
				Log.i("BOOKER", "REGISTER RESPONSE NULL");
				Toast.makeText(context, R.string.conn_server_failed, Toast.LENGTH_LONG).show();
			} else if (register.isOfflineObj(obj)) {
				LOG.i("BOOKER", "SYSTEM OFFLINE");
				Toast.makeText(context, R.string.system_offline, Toast.LENGTH_LONG).show();
			} else if (register.isErrorObj(obj)) {
				LOG.i("BOOKER", "SESSION RENEWED");
				Toast.makeText(context, R.string.error_in_connection, Toast.LENGTH_LONG).show();
			} else {
				// May be a good response
				register.resp = (Register.RegisterResponse) obj;
				if (register.resp.registerError > 1) {
					LOG.i("BOOKER", "SESSION ERROR");
					// Some error has occurred - show the right message to user
					switch (register.resp.registerError) {
						case 8:
							passwordLabel.setError(context.getString(R.string.user_blacklisted));
							break;
						case 9:
							passwordLabel.setError(context.getString(R.string.incorrect_user_details));
							break;
						case 10:
							passwordLabel.setError(context.getString(R.string.too_many_login_attempts));
							break;
						case 11:
							passwordLabel.setError(context.getString(R.string.login_session_failed));
							break;
						case 13:
							passwordLabel.setError(context.getString(R.string.user_locked, register.resp.lockedMins));
							break;
					}
				} else if (register.resp.registerError == 1) {
					// Store the new password on the user record
					if (passwordChange)
						UserInfo.getInstance().getUser().password = passwordField.getText().toString();

					// A phase 5 reply takes the email-sent path with the email returned by the
					// server.
					if (register.resp.phase == 5)
						showEmailSentMsgAndDismiss(register.resp.emailSent, register.resp.email);
					else {
						// The listener is notified before dismiss runs.
						register.resp.updatewithCurrent();
						if (loginDialogResponseListener != null)
							loginDialogResponseListener.OnLoginOk();
						dismiss();
					}
				}
			}

		}
	}

	public void setSupportFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/**
	 * Clears the stored session and password, then shows an OK alert that opens the registration
	 * activity whichever button is clicked. Any failure, including no fragment manager, falls back
	 * to a toast and opens the activity at once.
	 */
	private void showEmailSentMsgAndDismiss(int emailSent, String email) {
		User u = UserInfo.getInstance().getUser();
		u.session = "";
		u.password = "";
		UserInfo.getInstance().update();

		String emailMsg = this.context.getString(R.string.email_has_been_sent_to, email);

		try {

			if (this.context instanceof AppCompatActivity)
				fragmentManager = ((AppCompatActivity) this.context).getSupportFragmentManager();

			if (fragmentManager == null)
				throw new Exception("fragment manager is null");
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, emailMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {

				@Override
				public void onAlertDialogDone(int requestId, int buttons, int clicked) {
					gotoRegisterActivity();
				}
			});


			adf.show(fragmentManager, null);
		} catch (Exception ex) {
			LOG.i("BOOKER", "Error in showEmailSentMsgAndDismiss " + ex.getMessage());

			Toast.makeText(this.context, emailMsg, Toast.LENGTH_LONG).show();
			gotoRegisterActivity();
		}
	}

	/**
	 * Builds the same intent as gotoMainLoginPage, but ignores any exception.
	 */
	private void gotoRegisterActivity(){
		try{
			Intent i = new Intent(this.context, SeldalioSharedRegistrationActivity.class);
			i.putExtra("SHOW_LOGIN", true);
			this.context.startActivity(i);
		}catch(Exception ex){

		}

	}

	/**
	 * Implemented by callers that need to know when a login or password change has succeeded.
	 */
	public interface LoginDialogResponseListener {
		void OnLoginOk();
	}
}
