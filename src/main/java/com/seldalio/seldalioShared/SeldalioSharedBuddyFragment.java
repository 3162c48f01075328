/*
 * Shows and edits a buddy for one booking: the caller sets the public fields before the dialog is
 * first shown, because onCreate copies them into the controls, and reads the outcome back after
 * dismissal.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

/** Buddy of one booking: phone, name and which texts the buddy gets. A Dialog despite its name.
 * The contact list is opened through the owner activity (REQ_CONTACT_PHONE), which fills
 * buddyName and phoneNumberField on return. confirmed is set when the user presses OK.
 */
public class SeldalioSharedBuddyFragment extends Dialog implements View.OnClickListener {

	public boolean buddyArriveText = false;
	public boolean buddyCompleteText = false;
	public String phoneNumberString = "";
	public String buddyNameString = "";
	/**
	 * Stays false on Cancel or any other dismissal, so callers can tell OK apart.
	 */
	public boolean confirmed = false;

	public EditText phoneNumberField;
	public TextView buddyName;
	CheckBox checkArriveText, checkCompleteText;

	/**
	 * The same request code as the buddy settings screen; the result goes to the owner activity's
	 * onActivityResult, not to this dialog.
	 */
	final int REQ_CONTACT_PHONE = 33;

	public SeldalioSharedBuddyFragment(Activity activity, int theme, FragmentManager fm) {
		super(activity, theme);
		setOwnerActivity(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddy_dialog);
		// Stretches the dialog window to full width, with its height fitting the content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		((TextView) findViewById(R.id.textViewBuddyInfo)).setText(Html.fromHtml(app.getBuddyInfoTextHtml()));

		phoneNumberField = (EditText) findViewById(R.id.editTextBuddyPhone);
		phoneNumberField.setHint(R.string.phone);
		buddyName = (TextView) findViewById(R.id.textViewBuddyName);
		if (phoneNumberString != null)
			phoneNumberField.setText(phoneNumberString);
		// With no name given, the name is looked up from the phone number; a null lookup shows as
		// an empty label.
		if (buddyNameString == null || buddyNameString.length() == 0)
			buddyNameString = app.getContactListName(phoneNumberString);
		buddyName.setText(buddyNameString != null ? buddyNameString : "");

		checkArriveText = (CheckBox) findViewById(R.id.checkBoxBuddyArriveText);
		checkArriveText.setChecked(buddyArriveText);
		checkArriveText.setVisibility(app.buddyArriveText() ? View.VISIBLE : View.GONE);
		checkCompleteText = (CheckBox) findViewById(R.id.checkBoxBuddyCompleteText);
		checkCompleteText.setChecked(buddyCompleteText);
		checkCompleteText.setVisibility(app.buddyCompleteText() ? View.VISIBLE : View.GONE);

		findViewById(R.id.imageButtonBuddyContacts).setOnClickListener(this);
		findViewById(R.id.buttonBuddyOk).setOnClickListener(this);
		findViewById(R.id.buttonBuddyCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageButtonBuddyContacts) {
			Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			// Launched from the owner activity because a Dialog cannot receive activity results
			// itself.
			getOwnerActivity().startActivityForResult(i, REQ_CONTACT_PHONE);
		} else if (id == R.id.buttonBuddyOk) {
			// OK copies the checkbox states into the public flags before confirming; Cancel leaves
			// the flags as they were.
			buddyArriveText = checkArriveText.isChecked();
			buddyCompleteText = checkCompleteText.isChecked();
			confirmed = true;
			dismiss();
		} else if (id == R.id.buttonBuddyCancel) {
			dismiss();
		}
	}
}
