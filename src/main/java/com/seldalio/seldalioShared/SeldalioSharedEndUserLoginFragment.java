/*
 * Login screen shown inside the registration activity; it forwards every request to that parent
 * activity. onCreateView wires the OK button, the header's click handling and the forgot-password
 * link to the methods below. A login checks that both fields are filled, then sends a phase 4
 * Register request, and forgot-password sends phase 5. highlightErrors turns numeric error codes
 * into messages on the input labels; a code stored in highlightedErrors before the view exists is
 * applied once the views have been found.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.conf.UserInfo;
import com.seldalio.verbs.Register;

public class SeldalioSharedEndUserLoginFragment extends Fragment implements View.OnClickListener {
    SeldalioSharedSaveCancelView saveCancel;
    Button okButton;
    SeldalioSharedRegistrationActivity parentActivity;
    EditText userNameinput;
    EditText passwordInput;
    TextInputLayout userNameLabel;
    TextInputLayout passInputLabel;
    TextView tvForgotPwd;
    public int highlightedErrors = -1; // error to highlight once the view is created, -1 for none

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root;
        root = inflater.inflate(R.layout.end_user_reg_login, container, false);

        saveCancel = root.findViewById(R.id.saveCancel);
        saveCancel.SetSubTitle(getString(R.string.login));
        saveCancel.SetClickListener(this);

        okButton = root.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(this);

        userNameinput = root.findViewById(R.id.userNameInput);
        passwordInput = root.findViewById(R.id.passwordInput);

        userNameLabel = root.findViewById(R.id.userNameLabel);
        passInputLabel = root.findViewById(R.id.passInputLabel);

        tvForgotPwd = root.findViewById(R.id.textViewUserLoginForgotPwd);
        tvForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendForgotPwdRequest();
            }
        });

        // The hosting activity must be a SeldalioSharedRegistrationActivity, or this cast throws.
        parentActivity = (SeldalioSharedRegistrationActivity) getActivity();

        // lockedMins is passed as 0 here, so code 13 shows 0 minutes when applied this way.
        if(highlightedErrors != -1) {
            highlightErrors(highlightedErrors, 0);
        }

        return root;
    }

    /**
     * For an unknown user (userID 0), the email comes from the trimmed username field; for a known
     * user, this method does not set the email.
     */
    private void sendForgotPwdRequest() {
        Register register = new Register();
        //if userID == 0 the user is unknown, so the email address is taken from the input
        if(UserInfo.getInstance().getUser().userID == 0) {
           //if email has not been entered
           if (userNameinput.getText().length() == 0) {
               // Shows the toast 100 px below the top of the screen and sends nothing.
               Toast t = Toast.makeText(getActivity(), R.string.email_not_valid, Toast.LENGTH_SHORT);
               t.setGravity(Gravity.TOP, 0, 100);
               t.show();
               return;
           } else
               register.req.email = userNameinput.getText().toString().trim();
        }
        // Uses phase 5, whereas login uses phase 4, through the same parent method.
        register.req.phase = 5;
        parentActivity.sendRegistrationRequest(register);
    }

    @Override
    public void onClick(View view) {
        // OK sends a login; the back button tells the parent to switch to fragment 0.
        int id = view.getId();
        if (id == R.id.buttonOk ) {
            sendLogin();
        } else if (id == R.id.imageButtonBack) {
            parentActivity.setFrag(0);
        }
    }

    public void sendLogin() {
        // Turning error display off and on again, then clearing the text, removes messages left by
        // an earlier attempt or by highlightErrors.
        userNameLabel.setErrorEnabled(false);
        userNameLabel.setErrorEnabled(true);
        passInputLabel.setErrorEnabled(false);
        passInputLabel.setErrorEnabled(true);
        userNameLabel.setError(null);
        passInputLabel.setError(null);

        // Only the first empty field is flagged, and the password is checked only once the
        // username is filled. Unlike the forgot-password path, these values are not trimmed.
        if (userNameinput.getText().toString().equals("")) {
           userNameLabel.setError(getString(R.string.mandatory));
        }
        else if (passwordInput.getText().toString().equals("")) {
            passInputLabel.setError(getString(R.string.mandatory));
        }
        else {
            // phase 4 is a login request
            Register register = new Register();
            register.req.phase = 4;
            register.req.email = userNameinput.getText().toString();
            register.req.password = passwordInput.getText().toString();
            // A login sends only the email and password; name and phone are left null.
            register.req.name = null;
            register.req.phone = null;
            parentActivity.sendRegistrationRequest(register);
        }
    }

    /**
     * Codes 8, 9, 11 and 13 mark the username and code 10 marks the password; any other code
     * leaves both labels unchanged. Code 13 puts lockedMins into the message, for example 15
     * minutes.
     */
    public void highlightErrors(int errorIndex, int lockedMins) {
        switch (errorIndex) {
            case 8:
                userNameLabel.setError(getString(R.string.user_blacklisted));
                break;
            case 9:
                userNameLabel.setError(getString(R.string.incorrect_user_details));
                break;
            case 10:
                passInputLabel.setError(getString(R.string.too_many_login_attempts));
                break;
            case 11:
                userNameLabel.setError(getString(R.string.login_session_failed));
                break;
            case 13:
                userNameLabel.setError(getString(R.string.user_locked, lockedMins));
                break;
        }
    }

}
