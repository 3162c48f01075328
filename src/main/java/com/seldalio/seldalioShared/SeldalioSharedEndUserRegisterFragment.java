/*
 * Drives the sign-up form where an end user enters name, email, phone and password, and hands a
 * filled-in Register request to the parent SeldalioSharedRegistrationActivity. Checks run in two
 * places: focus-loss listeners flag a single field as the user moves on, and tryRegister walks
 * every field in a fixed order before anything is sent. The register field lives across view
 * recreation, so a later onCreateView can prefill the inputs from its response via setFields.
 * Errors reported back as a numeric code are shown through highlightErrors, both when the view is
 * built and again in onStart.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldalio.utils.CustomEditText;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.microsoft.appcenter.analytics.Analytics;

public class SeldalioSharedEndUserRegisterFragment extends Fragment implements View.OnClickListener {

    SeldalioSharedRegistrationActivity parentActivity;
    SeldalioSharedSaveCancelView saveCancel;
    Register register;

    CheckBox allowMarketingCheckbox;
    CheckBox tcCheckbox;
    CustomEditText firstNameInput;
    CustomEditText lastNameInput;
    CustomEditText emailInput;
    CustomEditText passwordInput;
    CustomEditText passwordConfirmInput;
    CustomEditText phoneNumInput;
    Button okButton;
    TextView tvTermsLink;

    /**
     * Error code waiting to be shown, with -1 meaning none. Any other value is passed to
     * highlightErrors, and codes it has no case for leave every field unchanged.
     */
    public int highlightedErrors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        highlightedErrors = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads register.resp, so it assumes register and its response are set whenever
        // highlightedErrors is not -1.
        if (highlightedErrors != -1) highlightErrors(highlightedErrors, register.resp.lockedMins);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.end_user_reg_register, container, false);

        saveCancel = rootView.findViewById(R.id.saveCancel);
        saveCancel.SetSubTitle(getString(R.string.register));
        saveCancel.SetClickListener(this);

        okButton = rootView.findViewById(R.id.registerConfirmButton);
        okButton.setOnClickListener(this);

        firstNameInput = rootView.findViewById(R.id.firstNameInput);
        lastNameInput = rootView.findViewById(R.id.lastNameInput);
        passwordInput = rootView.findViewById(R.id.passInput);
        // Clears the email and password errors first, so leaving this field shows only its own
        // length check. Fewer than 6 characters is flagged.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    resetPasswordAndEmailErrors();
                    LOG.i("BOOKER", "FOCUS CHANGED");
                    if (passwordInput.getText().toString().length() < 6) {
                        passwordInput.setError(getString(R.string.password_minimum_six));
                    }
                }
            }
        });
        passwordConfirmInput = rootView.findViewById(R.id.passConfirmInput);
        passwordConfirmInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    resetPasswordAndEmailErrors();
                    LOG.i("BOOKER", "FOCUS CHANGED");
                    // Compares the two password fields as exact strings, so a trailing space makes
                    // them differ.
                    if (!passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
                        LOG.i("BOOKER", "REGISTER PASSWORD MISMATCH");
                        passwordConfirmInput.setError("Passwords must match");
                    }
                }
            }
        });
        phoneNumInput = rootView.findViewById(R.id.phoneNumInput);
        emailInput = rootView.findViewById(R.id.emailInput);
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    resetPasswordAndEmailErrors();
                    LOG.i("BOOKER", "FOCUS CHANGED");
                    if (!checkEmail()) {
                        emailInput.setError(getString(R.string.email_not_valid));
                    }
                }
            }
        });

        allowMarketingCheckbox = rootView.findViewById(R.id.checkBoxAllowMarketing);
        tcCheckbox = rootView.findViewById(R.id.checkBoxTC);

        tvTermsLink = rootView.findViewById(R.id.tvTermsLink);
        tvTermsLink.setOnClickListener(this);

        parentActivity = (SeldalioSharedRegistrationActivity) getActivity();

        // The first creation gets an empty Register. If one survives from an earlier view, its
        // response is copied back into the new inputs.
        if (register == null) register = new Register();
        else {
            setFields();
        }

        LOG.i("BOOKER", "HIGHLIGHT: " + highlightedErrors);
        if (highlightedErrors != -1) {
            highlightErrors(highlightedErrors, register.resp.lockedMins);
        }

        return rootView;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageButtonBack) {
            parentActivity.setFrag(0);
        } else if (id == R.id.registerConfirmButton) {
            tryRegister();
        } else if (id == R.id.tvTermsLink) {
            try {
                String url = SeldalioSharedApplication.getInstance().termsAndConditionsLink();
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                Uri fbUri = Uri.parse(url);
                Intent fb = new Intent(Intent.ACTION_VIEW, fbUri);
                fb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(fb);
            } catch (Exception e) {
            }
        }
    }

    public void setFields() {
        if (register.resp != null) {
            LOG.i("BOOKER", "REGISTER DETAILS: " + register.responseString());
            if (register.resp.name != null) {
                // Splits the full name at its last space: "Mary Ann Lee" gives first "Mary Ann"
                // and last "Lee". A name with no space, such as "Cher", gives first "Cher" and an
                // empty last name, because substring(length) returns "".
                firstNameInput.setText(register.resp.name.substring(0,register.resp.name.lastIndexOf(" ")==-1?register.resp.name.length():register.resp.name.lastIndexOf(" ")));
                lastNameInput.setText(register.resp.name.substring(register.resp.name.lastIndexOf(" ")==-1?register.resp.name.length():register.resp.name.lastIndexOf(" ")+1));
            }
            emailInput.setText(register.resp.email);
            phoneNumInput.setText(register.resp.phone);

            // Runs only when a response exists, moving the stored request to phase 3 and
            // refreshing its register ID for the next send.
            register.req.phase = 3;
            register.UpdateRegisterID();
        }
    }

    public void resetErrors() {
        firstNameInput.setError(null);
        lastNameInput.setError(null);
        emailInput.setError(null);
        phoneNumInput.setError(null);
        passwordInput.setError(null);
        passwordConfirmInput.setError(null);
    }

    public void resetPasswordAndEmailErrors() {
        emailInput.setError(null);
        passwordInput.setError(null);
        passwordConfirmInput.setError(null);
    }

    public boolean checkEmail() {
        StringBuilder email = new StringBuilder();
        email.append(emailInput.getText().toString());
        return email.indexOf("@", 0) != -1 && email.indexOf(".", email.indexOf("@", 0)) != -1;
    }

    /**
     * Only the first failing check is reported, in this order: first name, last name, email,
     * phone, password length, password match, terms box. Nothing is sent until every check passes.
     */
    public void tryRegister() {
        resetErrors();

        if (firstNameInput.getText().toString().equals("")) {
            firstNameInput.requestFocus();
            firstNameInput.setError(getString(R.string.mandatory));
        } else if (lastNameInput.getText().toString().equals("")) {
            lastNameInput.requestFocus();
            lastNameInput.setError(getString(R.string.mandatory));
        } else if (emailInput.getText().toString().equals("")) {
            emailInput.requestFocus();
            emailInput.setError(getString(R.string.mandatory));
        } else if (phoneNumInput.getText().toString().equals("")) {
            phoneNumInput.requestFocus();
            phoneNumInput.setError(getString(R.string.mandatory));
        } else if (passwordInput.getText().toString().length() < 6) {
            passwordInput.requestFocus();
            passwordInput.setError(getString(R.string.password_minimum_six));
        } else if (!passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
            LOG.i("BOOKER", "REGISTER PASSWORD MISMATCH");
            passwordConfirmInput.requestFocus();
            passwordConfirmInput.setError(getString(R.string.password_must_match));
        } else if (!tcCheckbox.isChecked()) {
            LOG.i("BOOKER", "REGISTER TC INVALID");
            tcCheckbox.requestFocus();
            tcCheckbox.setError(getString(R.string.please_accept_t_and_c));
        } else {
            // Joins first and last name with one space, which setFields splits at the last space.
            // A last name "Van Dyke" with first "Jo" comes back as first "Jo Van" and last "Dyke".
            register.req.name = firstNameInput.getText().toString() + " " + lastNameInput.getText().toString();
            register.req.phone = phoneNumInput.getText().toString();
            register.req.email = emailInput.getText().toString();
            // Takes the password from the confirm field, which equals the password field once the
            // match check above has passed.
            register.req.password = passwordConfirmInput.getText().toString();
            register.req.setAllowMarketingEmails(allowMarketingCheckbox.isChecked());

            Analytics.trackEvent(getString(R.string.aca_reg_wf_start));
            LOG.i("BOOKER", "REGISTERING:" + register.req.email);
            parentActivity.sendRegistrationRequest(register);
        }
    }

    /**
     * Maps a returned error code to a message on the phone or email input and moves focus there.
     * Only code 13 uses lockedMins, formatted into the locked-user message.
     */
    public void highlightErrors(int errorIndex, int lockedMins) {
        switch (errorIndex) {
            case 3: {
                phoneNumInput.requestFocus();
                phoneNumInput.setError(getString(R.string.phone_already_in_use));
                break;
            } case 4: {
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.email_exists));
                break;
            } case 6: {
                phoneNumInput.requestFocus();
                phoneNumInput.setError(getString(R.string.phone_num_not_valid));
                break;
            } case 7: {
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.email_not_valid));
                break;
            } case 8: {
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.user_blacklisted));
                break;
            } case 9:{
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.unknown_user));
                break;
            }case 13: {
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.user_locked,lockedMins));
                break;
            }
        }
    }
}
