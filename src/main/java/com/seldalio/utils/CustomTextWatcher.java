package com.seldalio.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/** Watches an input field and clears its validation error as soon as the user types
 */
public class CustomTextWatcher implements TextWatcher {

	protected EditText editText;

	public CustomTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		editText.setError(null);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
