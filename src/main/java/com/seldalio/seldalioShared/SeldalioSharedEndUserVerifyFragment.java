/*
 * Handles the SMS code step of registration: it shows the phone number stored in the held Register
 * and lets the user send a code, request a new one, or go back to edit details. Each send builds a
 * fresh Register carrying only the code and a phase number, and passes it to the parent activity.
 * Error codes that come back are shown on the code input or the verify button through
 * highlightErrors.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;

public class SeldalioSharedEndUserVerifyFragment extends Fragment implements View.OnClickListener {

    Register register;
    SeldalioSharedRegistrationActivity parentActivity;
    SeldalioSharedSaveCancelView saveCancel;

    Button verifyButton;
    Button retryButton;
    Button editButton;
    TextView tvSelectedPhoneNum;
    EditText smsCodeInput;
    TextInputLayout smsInputLabel;

    /**
     * Error code waiting to be shown when the view is built, with -1 meaning none.
     */
    int highlightedErrors = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.end_user_reg_sms_verification, container, false);

        saveCancel = rootView.findViewById(R.id.saveCancel);
        saveCancel.SetSubTitle(getString(R.string.sms_verification));
        saveCancel.SetClickListener(this);

        verifyButton = rootView.findViewById(R.id.bVerify);
        verifyButton.setOnClickListener(this);
        retryButton = rootView.findViewById(R.id.bRetry);
        retryButton.setOnClickListener(this);
        editButton = rootView.findViewById(R.id.bEdit);
        editButton.setOnClickListener(this);

        tvSelectedPhoneNum = rootView.findViewById(R.id.tvSelectedPhoneNum);
        if (register != null) tvSelectedPhoneNum.setText(register.req.phone);

        smsCodeInput = rootView.findViewById(R.id.verCodeInput);
        smsInputLabel = rootView.findViewById(R.id.verCodeLabel);

        parentActivity = (SeldalioSharedRegistrationActivity) getActivity();
        // Passes 0 for lockedMins, so codes 5 and 13 change the button text here but show no
        // toast.
        if (highlightedErrors != -1) highlightErrors(highlightedErrors, 0);
        return rootView;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageButtonBack) {
            parentActivity.editDetails(register);
        } else if (id == R.id.bVerify) {
            // Puts the verify button's label back before each attempt, undoing the
            // too-many-requests text set by highlightErrors.
            verifyButton.setText(getString(R.string.verify));
            tryRegister(false);
        } else if (id == R.id.bRetry) {
            verifyButton.setText(getString(R.string.verify));
            tryRegister(true);
        } else if (id == R.id.bEdit) {
            parentActivity.editDetails(register);
        }
    }

    public void tryRegister(boolean retry) {
        // Turning the error off and back on, and giving the field a new drawable from its
        // background's constant state, clears the previous error look before the new check runs.
        smsInputLabel.setErrorEnabled(false);
        if (smsCodeInput.getBackground() != null) {
            smsCodeInput.setBackground(smsCodeInput.getBackground().getConstantState().newDrawable());
        }
        smsInputLabel.setErrorEnabled(true);
        smsInputLabel.setError(null);


        // An empty code blocks a verify, but a retry is sent even with no code entered.
        if (smsCodeInput.getText().toString().equals("") && !retry) {
            LOG.i("BOOKER", "REGISTER CODE MISMATCH");
            smsInputLabel.setError(getString(R.string.mandatory));
        } else {
            // Builds a new request instead of reusing the held register, setting only smsCode and
            // the phase: 2 for verify, 1 for retry.
            Register register = new Register();
            register.req.smsCode = smsCodeInput.getText().toString();
            if (!retry) register.req.phase = 2;
            else register.req.phase = 1;

            LOG.i("BOOKER", "REGISTERING:" + register.req.email);
            parentActivity.sendRegistrationRequest(register);
        }
    }

    public void highlightErrors(int errorIndex, int lockedMins) {
        switch (errorIndex) {
            case 2: {
                smsInputLabel.setError(getString(R.string.incorrect_verify_code));
                break;
            }
            // Codes 5 and 13 share one branch. A toast with the lock time appears only when
            // lockedMins is above zero.
            case 5:
            case 13: {
                verifyButton.setText(getString(R.string.too_many_verify_requests));
                if (lockedMins>0)Toast.makeText(getActivity(),getString(R.string.user_locked,lockedMins),Toast.LENGTH_LONG).show();
                break;
            }
        }
    }
}
