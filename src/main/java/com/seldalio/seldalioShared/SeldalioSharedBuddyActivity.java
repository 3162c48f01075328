/*
 * Edits the default buddy stored in Settings. onCreate fills the phone field, name label and two
 * checkboxes from the stored values, hiding each checkbox the application does not offer; a
 * contact pick or a typed number updates the name label; saveAndReturn copies the controls back
 * into Settings, persists them and finishes with result code 1. OK, Back and the back button all
 * save, while Cancel finishes without touching Settings.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.utils.LOG;

/** The default buddy (Settings): phone, name and which texts the buddy gets. Back or OK saves, Cancel leaves it.
 */
public class SeldalioSharedBuddyActivity extends Activity implements View.OnClickListener {

	SeldalioSharedSaveCancelView viewSaveCancelBuddy;
	EditText editBuddyPhone;
	TextView tvBuddyName;
	CheckBox checkArriveText, checkCompleteText;

	final int REQ_CONTACT_PHONE = 33;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddy_activity);

		viewSaveCancelBuddy = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBuddy);
		viewSaveCancelBuddy.SetSubTitle("Buddy");
		viewSaveCancelBuddy.SetClickListener(this);

		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		Settings s = DefaultSettings.getInstance().getSettings();
		((TextView) findViewById(R.id.textViewBuddyInfo)).setText(Html.fromHtml(app.getBuddyInfoTextHtml()));

		editBuddyPhone = (EditText) findViewById(R.id.editTextBuddyPhone);
		editBuddyPhone.setHint(R.string.phone);
		tvBuddyName = (TextView) findViewById(R.id.textViewBuddyName);
		if (s.buddy_phone != null)
			editBuddyPhone.setText(s.buddy_phone);
		if (s.buddyName != null)
			tvBuddyName.setText(s.buddyName);
		// The watcher is attached only after the stored phone is set, so opening the screen keeps
		// the saved name instead of replacing it with a contact lookup.
		editBuddyPhone.addTextChangedListener(buddyPhoneTextWatcher);

		checkArriveText = (CheckBox) findViewById(R.id.checkBoxBuddyArriveText);
		checkArriveText.setChecked(s.buddyArriveText);
		// A hidden checkbox still holds its stored value and is saved back unchanged.
		checkArriveText.setVisibility(app.buddyArriveText() ? View.VISIBLE : View.GONE);
		checkCompleteText = (CheckBox) findViewById(R.id.checkBoxBuddyCompleteText);
		checkCompleteText.setChecked(s.buddyCompleteText);
		checkCompleteText.setVisibility(app.buddyCompleteText() ? View.VISIBLE : View.GONE);

		findViewById(R.id.imageButtonBuddyContacts).setOnClickListener(this);
		findViewById(R.id.buttonBuddyOk).setOnClickListener(this);
		findViewById(R.id.buttonBuddyCancel).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		saveAndReturn();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageButtonBuddyContacts) {
			Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(i, REQ_CONTACT_PHONE);
		} else if (id == R.id.buttonBuddyOk || id == R.id.imageButtonBack) {
			saveAndReturn();
		} else if (id == R.id.buttonBuddyCancel) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CONTACT_PHONE && resultCode == Activity.RESULT_OK && data != null) {
			Cursor c = null;
			try {
				// Columns are requested as name then number, so index 0 is the display name and
				// index 1 the number; only the first row of the picked URI is used.
				c = getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
				if (c != null && c.moveToFirst()) {
					// The number must be set first: setText fires the watcher, which overwrites
					// the label with a contact-list lookup, and the next line then puts the picked
					// contact's own name back.
					editBuddyPhone.setText(c.getString(1));
					tvBuddyName.setText(c.getString(0));
				}
			} catch (Exception e) {
				// A failed query is only logged; the fields keep their previous text.
				LOG.i("BOOKER", "Error in selected phone " + e.getMessage());
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	// a typed number takes its name from the contact list
	TextWatcher buddyPhoneTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// An unknown number clears the label, so a stale name does not stay next to an edited
			// number.
			String name = SeldalioSharedApplication.getInstance().getContactListName(s.toString().trim());
			tvBuddyName.setText((name != null) ? name : "");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	private void saveAndReturn() {
		Settings s = DefaultSettings.getInstance().getSettings();
		s.buddy_phone = editBuddyPhone.getText().toString().trim();
		// The name comes from the label, so it is whatever the last contact pick or lookup put
		// there.
		s.buddyName = tvBuddyName.getText().toString();
		s.buddyArriveText = checkArriveText.isChecked();
		s.buddyCompleteText = checkCompleteText.isChecked();
		DefaultSettings.getInstance().update();
		LOG.i("BOOKER", "Buddy saved: " + s.buddy_phone + " " + s.buddyName);
		setResult(1);
		finish();
	}
}
