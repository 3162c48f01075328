/*
 * Shows the welcome screen with login and register buttons and no back control. Each button asks
 * the parent SeldalioSharedRegistrationActivity to switch to another screen by index.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SeldalioSharedEndUserWelcomeFragment extends Fragment implements View.OnClickListener {

    SeldalioSharedRegistrationActivity parentActivity;
    SeldalioSharedSaveCancelView saveCancel;

    Button loginButton;
    Button registerButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.end_user_reg_welcome, container, false);

        saveCancel = rootView.findViewById(R.id.saveCancel);
        saveCancel.SetSubTitle(getString(R.string.welcome));
        saveCancel.HideBack();

        loginButton = rootView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        registerButton = rootView.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(this);

        parentActivity = (SeldalioSharedRegistrationActivity) getActivity();

        return rootView;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.loginButton) {
            parentActivity.setFrag(1);
        } else if (id == R.id.registerButton) {
            // Resets the activity's registration state before switching to screen 2, so data from
            // an earlier attempt is not carried over.
            parentActivity.resetRegister();
            parentActivity.setFrag(2);
        }
    }
}
