/*
 * Edits per-booking options and hands them back to the caller: driver notes, ring-back and
 * text-back toggles, and a buddy phone with arrival and completion text toggles. onCreate reads
 * feature flags from SeldalioSharedApplication and the caller's "INPUT_MODE" extra to decide which
 * sections appear. It pre-fills them from the same extras that setDataAndReturn writes back. Back
 * press and the back button both go through setDataAndReturn, so the result code is always 1. The
 * buddy number can be typed, which is validated by a TextWatcher, or picked through
 * showContactList, onActivityResult and setBuddyPhone.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.seldalio.utils.LOG;

public class SeldalioSharedAdvSettingsActivity extends Activity implements View.OnClickListener {

	SeldalioSharedSaveCancelView viewSaveCancelAdvSettings;
	EditText editDriverNotes;
	EditText editBuddyPhone;
	TextView tvBuddyName;

	Button bShowContactList;

	String driverNotes = "";
	boolean ringBackSupported;
	boolean textBackSupported;
	boolean canContactBuddy;
	boolean textBack = false;
	boolean ringBack = false;
	ToggleButton toggleRingBack = null;
	ToggleButton toggleTextBack = null;

	String buddyPhone = "";
	/**
	 * Request code that onActivityResult matches to recognise the contact picker's reply.
	 */
	final int REQ_CONTACT_PHONE = 33;
	/**
	 * Zero or more leading plus signs followed by one or more digits or spaces; "+12 345" matches,
	 * but "12-345" does not because of the dash.
	 */
	String phone_pattern = "^[+]*[ 0-9]+";
	ToggleButton toggleBuddyArrText = null;
	ToggleButton toggleBuddyCompText = null;

    /**
     * Back is treated as save, not cancel: the current values are returned just as with the back
     * button.
     */
    @Override
    public void onBackPressed() {
        setDataAndReturn();

    }

    @Override
	public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.imageButtonBack)
            setDataAndReturn();
		else if(id == R.id.buttonAdvSettingShowContactList) {
			showContactList();
		} else if(id == R.id.toggleButtonBookRingBack) {
			// Clicking either toggle unchecks the other, so a user click never leaves both
			// ring-back and text-back on.
			if(toggleTextBack != null && toggleTextBack.isChecked()) {
				 toggleTextBack.setChecked(false);
			}
		} else if(id == R.id.ToggleButtonBookTextBack) {
			if(toggleRingBack != null && toggleRingBack.isChecked()) {
				 toggleRingBack.setChecked(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and missing data are ignored, and the current buddy
		// phone is kept.
		if (requestCode == REQ_CONTACT_PHONE && resultCode == Activity.RESULT_OK && data != null) {
			Cursor c = null;
			try {
				Uri contactData = data.getData();
				// The projection asks for display name then number, which is why columns 0 and 1
				// are read below.
				c =  getContentResolver().query(contactData, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
				 // Only the first row of the picked contact is used.
				 if (c != null && c.moveToFirst()){
				    String name = c.getString(0);
				    String phone = c.getString(1);

					setBuddyPhone(phone, name);
				 }
			} catch (Exception e) {
				LOG.i("BOOKER", "Error in selected phone "+e.getMessage());
		    } finally {
                // The cursor is closed on every path, including after an exception.
                if(c != null)
			        c.close();
		    }
		}

	}

	
	private void showContactList() {
		// The phone content type makes the picker return a phone-number row that the query above
		// can read.
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.ContactsContract.Contacts.CONTENT_URI);
		i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		startActivityForResult(i, REQ_CONTACT_PHONE);
	}
	private void setBuddyPhone(String phone, String name) {
		if(phone != null) {
			// setText runs buddyPhoneTextWatcher at once, which may set a looked-up name; the
			// picked name assigned next then replaces it. A null phone changes nothing, and a null
			// name keeps whatever the watcher set.
			editBuddyPhone.setText(formatPhone(phone));
			if(name != null)
				tvBuddyName.setText(name);
		}
	}
	// Strips brackets and dashes; a bracketed trunk zero such as "(0)" is dropped when not at the start
	private String formatPhone(String phone) {
		if(phone.contains("(") && phone.contains(")")) {
			// idx is -1 when "(0" is absent and 0 when it is at the start; both cases only strip
			// brackets. For example "+44 (0)20 1234-5678" has idx 4, so it becomes "+44 20
			// 12345678".
			int idx = phone.indexOf("(0");
			if(idx <= 0)
				phone = phone.replace("(", "").replace(")", "");
			else
				phone = phone.replace("(0", "").replace(")", "");
				
		}
		// Also covers input with only one kind of bracket, which skips the branch above.
		phone = phone.replace("(", "").replace(")", "");
		phone = phone.replace("-", "");
		return phone;
	}


	/**
	 * Empty input clears the shown name, a string not matching phone_pattern gets an error, and a
	 * valid one shows the matching contact name or blank.
	 */
	TextWatcher buddyPhoneTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			String bp = s.toString().trim();
			if(bp.length() == 0)
				tvBuddyName.setText("");
			else if(!bp.matches(phone_pattern))
				editBuddyPhone.setError(getString(R.string.invalid_user_phone));
			else {
				String name = SeldalioSharedApplication.getInstance().getContactListName(bp);
				tvBuddyName.setText((name != null)? name : "");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// The previous error is cleared before each edit, so only the new text's check decides
			// whether an error shows.
			editBuddyPhone.setError(null);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	};

	/**
	 * Extras are written under the same keys onCreate reads. Ring-back and text-back are only
	 * added under the same INPUT_MODE 0 condition that created their toggles. getExtras() is
	 * dereferenced directly, so the launching intent must carry extras.
	 */
	private void setDataAndReturn() {
		Intent data = new Intent();
		data.putExtra("DR_NOTE", editDriverNotes.getText().toString());
		if(ringBackSupported && getIntent().getExtras().getInt("INPUT_MODE", 0) == 0)	
			data.putExtra("RING_BK", toggleRingBack.isChecked());
		if(textBackSupported && getIntent().getExtras().getInt("INPUT_MODE", 0) == 0)	
			data.putExtra("TEXT_BK", toggleTextBack.isChecked());
		if(canContactBuddy)	 {
			// These views stay null when the buddy section was hidden in onCreate, so only the
			// parts that were set up are returned.
			if(editBuddyPhone != null)
				data.putExtra("BUDDY_PHONE", editBuddyPhone.getText().toString());
			if (toggleBuddyArrText != null)
				data.putExtra("BUDDY_ARR_TEXT", toggleBuddyArrText.isChecked());
			if (toggleBuddyCompText != null)
				data.putExtra("BUDDY_COMP_TEXT", toggleBuddyCompText.isChecked());
		}

		setResult(1, data);
		finish();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advsetting);

		viewSaveCancelAdvSettings = (SeldalioSharedSaveCancelView)findViewById(R.id.viewSaveCancelAdvSettings);
		viewSaveCancelAdvSettings.SetSubTitle(this.getString(R.string.adv_settings));
		viewSaveCancelAdvSettings.SetClickListener(this);

		ringBackSupported = SeldalioSharedApplication.getInstance().isRingBackSupported();
		textBackSupported = SeldalioSharedApplication.getInstance().isTextBackSupported();
		canContactBuddy = SeldalioSharedApplication.getInstance().canContactBuddy();

		// A missing "INPUT_MODE" counts as 0; only mode 0 shows the ring-back toggle.
		if(ringBackSupported && getIntent().getExtras().getInt("INPUT_MODE", 0) == 0) {
			toggleRingBack = (ToggleButton)findViewById(R.id.toggleButtonBookRingBack);
			toggleRingBack.setOnClickListener(this);
	        // Without a "RING_BK" extra the toggle starts unchecked.
	        ringBack = getIntent().getBooleanExtra("RING_BK", ringBack);
	        toggleRingBack.setChecked(ringBack);
		} else
			findViewById(R.id.linLayoutAdvSettingRingBack).setVisibility(View.GONE);

        if(textBackSupported && getIntent().getExtras().getInt("INPUT_MODE", 0) == 0) {
            toggleTextBack = (ToggleButton)findViewById(R.id.ToggleButtonBookTextBack);
            toggleTextBack.setOnClickListener(this);
            textBack = getIntent().getBooleanExtra("TEXT_BK", textBack);
            toggleTextBack.setChecked(textBack);
        } else
            findViewById(R.id.linLayoutAdvSettingTextBack).setVisibility(View.GONE);


        editDriverNotes = (EditText)findViewById(R.id.editBookDriverNotes);
        // Mode 2 only hides the notes field; "DR_NOTE" is still loaded below and returned, so an
        // existing note passes through unchanged.
        if(getIntent().getExtras().getInt("INPUT_MODE", 0) == 2)
            editDriverNotes.setVisibility(View.GONE);
        driverNotes = getIntent().getStringExtra("DR_NOTE");
        if(driverNotes != null)
            editDriverNotes.append(driverNotes);

		// The buddy section needs the buddy feature and any mode except 1; it then depends on at
		// least one of the arrival or completion texts being enabled.
		if(canContactBuddy &&  getIntent().getExtras().getInt("INPUT_MODE", 0) != 1) {
			boolean bat = SeldalioSharedApplication.getInstance().buddyArriveText();
			boolean bct = SeldalioSharedApplication.getInstance().buddyCompleteText();
			// With both texts off the whole section is hidden and editBuddyPhone stays null.
			if(!bat && !bct )
					findViewById(R.id.linLayoutAdvSettingBuddyPhone).setVisibility(View.GONE);
			else {
				editBuddyPhone = (EditText)findViewById(R.id.editTextAdvSettingBuddyPhone);
				editBuddyPhone.addTextChangedListener(buddyPhoneTextWatcher);

				bShowContactList = (Button)findViewById(R.id.buttonAdvSettingShowContactList);
				bShowContactList.setOnClickListener(this);
				tvBuddyName = (TextView)findViewById(R.id.textViewAdvSettingBuddyName);

				if (!bat) {
					findViewById(R.id.linLayoutAdvSettingBuddyArriveText).setVisibility(View.GONE);
					findViewById(R.id.viewAdvSettingBuddyArriveText).setVisibility(View.GONE);
				} else {
					toggleBuddyArrText = (ToggleButton)findViewById(R.id.toggleButtonAdvSettingBuddyArriveText);
					boolean jbat = getIntent().getBooleanExtra("BUDDY_ARR_TEXT", false);
					toggleBuddyArrText.setChecked(jbat);
				}
				if (!bct) {
					findViewById(R.id.linLayoutAdvSettingBuddyCompleteText).setVisibility(View.GONE);
				} else {
					toggleBuddyCompText = (ToggleButton)findViewById(R.id.toggleButtonAdvSettingBuddyCompleteText);
					boolean jbct = getIntent().getBooleanExtra("BUDDY_COMP_TEXT", false);
					toggleBuddyCompText.setChecked(jbct);
				}

				// A phone passed in is formatted and shown together with its contact-list name, if
				// one is found.
				buddyPhone = getIntent().getStringExtra("BUDDY_PHONE");
				if(buddyPhone != null) {
					String bn = SeldalioSharedApplication.getInstance().getContactListName(buddyPhone);
					setBuddyPhone(buddyPhone, bn);
				}
			}
		} else
			findViewById(R.id.linLayoutAdvSettingBuddyPhone).setVisibility(View.GONE);
    }
}
