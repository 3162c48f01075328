/*
 * Edits the current user's first name, last name, phone, email and marketing consent. On open it
 * sends a phase 4 Register request and fills the form from the response. Saving validates the
 * fields, checks that something changed, and asks for the password through a verification dialog.
 * Only then does it send a phase 3 Register request carrying a capitalised full name.
 * onTaskComplete handles both kinds of response. It uses the phase of registerRequest to decide
 * whether a failure closes the screen with an alert (phase 4) or only shows a toast (phase 3). A
 * successful save either returns to the main settings screen or sends the user to registration for
 * verification or login.
 */
package com.seldalio.seldalioShared;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.Verb;
import com.microsoft.appcenter.analytics.Analytics;

public class SeldalioSharedUserInfoActivity extends AppCompatActivity implements View.OnClickListener,AsyncTaskCompleteListener{

    EditText editUserName;
    EditText editPhone;
    EditText editEmail;
    EditText editLastName;
    Button   okButton;
    SeldalioSharedSaveCancelView viewSaveCancelUser;
    Button changePassButton;
    CheckBox allowMarketingCheckbox;

    /**
     * This is the last request sent; onTaskComplete reads its phase to choose how to react, so it
     * must be replaced before each new send.
     */
    Register registerRequest = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user);
        InitControls();
        registerRequest = new Register();
        // A phase 4 request is sent as soon as the form opens; its success refreshes the form, and
        // any failure closes the screen via showAlertAndFinish.
        registerRequest.req.phase = 4;
        JsonReqRespHandler jsonRegistrationReqHandler = new JsonReqRespHandler(this);
        jsonRegistrationReqHandler.sendJSON(this, registerRequest, getString(R.string.please_wait_message));

    }

    @Override
    public void onTaskComplete(String result)
    {
        LOG.i("BOOKER","REGISTRATION RESPONSE RECIEVED: "+ result);
        Register registerResponse = new Register();
        Object obj = registerResponse.response(result);
        // Each failure branch follows the same rule: in phase 4 it shows an alert and then returns
        // to settings, and in any other phase it shows a toast and stays on the form.
        if(obj == null)
        {
            LOG.i("BOOKER"," UserInfoActivity register resp NULL");
            if (registerRequest.req.phase == 4)
                showAlertAndFinish(getString(R.string.conn_server_failed));
            else
                Toast.makeText(this, R.string.conn_server_failed, Toast.LENGTH_LONG).show();
        }
        else if(registerResponse.isOfflineObj(obj))
        {
            LOG.i("BOOKER", "UserInfoActivity  system offline");
            Verb.Offline offlineObj = (Verb.Offline) obj;
            String offMsg=offlineObj.getOfflineMessage(this.getString(R.string.system_offline));

            if (registerRequest.req.phase == 4 )
                showAlertAndFinish(offMsg);
            else
                Toast.makeText(this, offMsg, Toast.LENGTH_LONG).show();

        }
        else if(registerResponse.isErrorObj(obj)) {

            LOG.i("BOOKER", "UserInfoActivity ERROR obj");
            // This default message is kept only when the error object carries no text.
            String errorMsg = getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name);
            Verb.Error objError = (Verb.Error) obj;
            if (objError != null && objError.error != null && objError.error.length() > 0)
            {
                errorMsg = objError.error;
            }
            if (registerRequest.req.phase == 4)
                showAlertAndFinish(errorMsg);
            else
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
        else {
            registerResponse.resp = (Register.RegisterResponse)obj;

            // After updatewithCurrent the form is filled again, so the fields show the response's
            // values.
            if (registerResponse.resp.registerError == 1) {
                // Success Case
                registerResponse.resp.updatewithCurrent();
                populateControlsWithUserData();
                if (registerRequest.req.phase == 3) {
                    // After a save (phase 3), the screen closes only if the returned phone equals
                    // the stored user's phone and smsSent is zero or less; for example smsSent 1
                    // shows the verification alert.
                    if (registerResponse.resp.phone.equals(UserInfo.getInstance().getUser().phone)
                            && registerResponse.resp.smsSent <= 0) {
                        // No more verification required
                        Analytics.trackEvent(getString(R.string.aca_user_update_details));
                        _finish();
                    }
                    else {
                        // Notify and go to verification
                        showAlertAndGotoVerification(registerResponse.resp.phone);
                    }
                }
            } else if (registerResponse.resp.registerError == 11) {
                // Code 11 marks the phone field, then the alert sends the user to registration
                // with SHOW_LOGIN.
                editPhone.setError(getString(R.string.login_session_failed));
                showAlertAndGotoLogin();
            }
            else { // Failure Cases. Populate the editText errors
                String errorMsg;
                // Codes 3, 6, 8, 9, 10 and 13 mark the phone field and codes 4 and 7 mark the
                // email field; any other code gives only the generic message. Code 13 puts
                // lockedMins into the user_locked format string.
                switch (registerResponse.resp.registerError) {
                    case 3:
                        errorMsg = getString(R.string.phone_already_in_use);
                        editPhone.setError(errorMsg);
                        break;
                    case 4:
                        errorMsg = getString(R.string.email_exists);
                        editEmail.setError(errorMsg);
                        break;
                    case 6:
                        errorMsg = getString(R.string.phone_num_not_valid);
                        editPhone.setError(errorMsg);
                        break;
                    case 7:
                        errorMsg = getString(R.string.email_not_valid);
                        editEmail.setError(errorMsg);
                        break;
                    case 8:
                        errorMsg = getString(R.string.user_blacklisted);
                        editPhone.setError(errorMsg);
                        break;
                    case 9:
                        errorMsg = getString(R.string.incorrect_user_details);
                        editPhone.setError(errorMsg);
                        break;
                    case 10:
                        errorMsg = getString(R.string.too_many_login_attempts);
                        editPhone.setError(errorMsg);
                        break;
                    case 13:
                        errorMsg = getString(R.string.user_locked, registerResponse.resp.lockedMins);
                        editPhone.setError(errorMsg);
                        break;
                    default: // Failure in other cases.
                        errorMsg = getString(R.string.unknown_failure_try_later);
                        break;
                }
                if (registerRequest.req.phase == 4)
                    showAlertAndFinish(errorMsg);
                else
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The alert's button opens registration with SHOW_VERIFY, and gotoRegisterActivity finishes
     * this activity.
     */
    private void showAlertAndGotoVerification(String phone) {
        String msg = getString(R.string.sms_msg_has_been_sent_to) + " " + phone;
        SeldalioSharedAlertDialogFragment adf =
                SeldalioSharedAlertDialogFragment.instance(0, msg, null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestId, int buttons, int clicked) {
                gotoRegisterActivity(true);
            }
        });

        adf.show(getSupportFragmentManager(), null);
    }

    private void showAlertAndGotoLogin() {
        SeldalioSharedAlertDialogFragment adf =
                SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.login_session_failed), null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestId, int buttons, int clicked) {
                gotoRegisterActivity(false);
            }
        });
        adf.show(getSupportFragmentManager(), null);
    }

    /**
     * Pressing the alert's button returns to the main settings screen through _finish.
     */
    private void showAlertAndFinish(String msg) {
        SeldalioSharedAlertDialogFragment adf =
                SeldalioSharedAlertDialogFragment.instance(0, msg, null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestId, int buttons, int clicked) {
                _finish();
            }
        });
        adf.show(getSupportFragmentManager(), null);
    }

    /**
     * Exactly one of SHOW_VERIFY or SHOW_LOGIN is set; finish() afterwards removes this screen, so
     * Back does not return to it.
     */
    private void gotoRegisterActivity(boolean showVerification) {
        Intent i = new Intent(SeldalioSharedUserInfoActivity.this, SeldalioSharedRegistrationActivity.class);

        if (showVerification)
            i.putExtra("SHOW_VERIFY", true);
        else
            i.putExtra("SHOW_LOGIN", true);

        startActivity(i);

        this.finish();
    }


    /**
     * Back acts like OK: it validates, may ask for the password before saving, and returns to
     * settings only when nothing changed.
     */
    public void onBackPressed() {
        setValuesAndFinish();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The back image button sets result code 1 and returns to settings without saving or
        // validating.
        if (id == R.id.imageButtonBack) {
            setResult(1,null);
            _finish();
        } else if (id == R.id.okButton) {
            // Field errors left from an earlier server response are cleared before validating
            // again.
            editPhone.setError(null);
            editEmail.setError(null);
            setValuesAndFinish();
        } else if (id == R.id.passwordButton) {
            SeldalioSharedLoginDialog CSLD = new SeldalioSharedLoginDialog(this, R.style.SeldalioAppCompat_AlertDialog
                    ,new SeldalioSharedLoginDialog.LoginDialogResponseListener() {
                @Override
                public void OnLoginOk() {
                    Toast.makeText(SeldalioSharedUserInfoActivity.this, R.string.pwd_is_updated, Toast.LENGTH_SHORT).show();
                }
            });

            CSLD.show();
            // setPasswordChange is called after show(), so it acts on a dialog that is already
            // displayed.
            CSLD.setPasswordChange();
        }

    }

    private void InitControls()
    {

        // Finds the views, wires OK, password change and the save/cancel view to this listener,
        // and fills the fields from the stored user.
        viewSaveCancelUser = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelUser);
        viewSaveCancelUser.SetClickListener(this);
        viewSaveCancelUser.SetSubTitle(getString(R.string.user_details));

        editUserName = (EditText) findViewById(R.id.editUserName);
        editPhone = (EditText) findViewById(R.id.editUserPhone);
        editEmail=(EditText) findViewById(R.id.editUserEmail);
        editLastName=(EditText) findViewById(R.id.editLastName);
        changePassButton = (Button) findViewById(R.id.passwordButton);
        changePassButton.setTransformationMethod(null);
        changePassButton.setOnClickListener(this);

        okButton = (Button) findViewById(R.id.okButton);
        okButton.setTransformationMethod(null);
        okButton.setOnClickListener(this);

        allowMarketingCheckbox = (CheckBox) findViewById(R.id.checkBoxAllowMarketing);

        populateControlsWithUserData();

        User u = UserInfo.getInstance().getUser();
        // When the stored user fails IsUserValid, the first-name field gets focus and the soft
        // keyboard is shown.
        if ((u != null) && (! u.IsUserValid())) {
            editUserName.requestFocus();
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

    }

    /**
     * Splits u.name at its last space, so every word before it becomes the first name. For example
     * "Anna Maria Smith" has its last space at index 10, giving "Anna Maria" and " Smith", which
     * is trimmed to "Smith". A name with no space goes wholly into the first name, and the last
     * name is empty.
     */
    private void populateControlsWithUserData() {
        User u = UserInfo.getInstance().getUser();

        if (u != null) {
            String firstName="";
            String lastName="";
            if (u.name != null) {
                firstName = u.name.substring(0, u.name.lastIndexOf(" ") == -1 ? u.name.length() : u.name.lastIndexOf(" "));
                lastName = u.name.substring(u.name.lastIndexOf(" ") == -1 ? u.name.length() : u.name.lastIndexOf(" "));
                editUserName.setText(firstName.trim());
                editLastName.setText(lastName.trim());
            }
            editPhone.setText(u.phone);
            editEmail.setText(u.email);
            allowMarketingCheckbox.setChecked(u.getAllowMarketingEmails());
        }
    }

    /**
     * Uppercases the character just after each occurrence of str. For example, with str " " on
     * "Anna smith", the match at 4 makes index 5 'S', and the search resumes at 5 until indexOf
     * returns -1.
     */
    private void capitalizeAfterCharacter(StringBuilder nameSB, String str) {
        int ruleIndex = 0;
        while (ruleIndex > -1) {
            ruleIndex = nameSB.indexOf(str, ruleIndex);
            LOG.i("BOOKER", str + " AT: " + ruleIndex + "/" + str.length());
            if (ruleIndex > -1) {
                // The rule may sit at the very end of the name
                if (ruleIndex + str.length() < nameSB.length())
                    nameSB.setCharAt(ruleIndex + str.length(), Character.toUpperCase(nameSB.charAt(ruleIndex + str.length())));
                // Moving past the match is needed; without it indexOf would find the same index
                // again and the loop would never end.
                ruleIndex += str.length();
            }
        }
    }

    /**
     * Lowercases the first character of each occurrence of str. The search is case-sensitive, so
     * an entry must match the text as it stands after capitalisation.
     */
    private void decapitalizeCharacter(StringBuilder nameSB, String str) {
        int ruleIndex = 0;
        while (ruleIndex > -1) {
            ruleIndex = nameSB.indexOf(str, ruleIndex);
            LOG.i("BOOKER", str + " AT: " + ruleIndex);
            if (ruleIndex > -1) {
                nameSB.setCharAt(ruleIndex, Character.toLowerCase(nameSB.charAt(ruleIndex)));
                ruleIndex += str.length();
            }
        }
    }
    
    /**
     * Joins first and last name with one space and applies the capitalisation rules. The result is
     * used both for sending and for change detection.
     */
    public StringBuilder getName() {
        StringBuilder nameSB = new StringBuilder();
        nameSB.append(editUserName.getText().toString());
        nameSB.append(" ");
        nameSB.append(editLastName.getText().toString());
        // Because a space is always appended, charAt(0) exists even when both fields are empty; a
        // leading space is left as it is by toUpperCase.
        nameSB.setCharAt(0, Character.toUpperCase(nameSB.charAt(0)));

        // Capitalize inputs after certain characters
        String[] rules = getResources().getStringArray(R.array.NAME_RULES);
        for (int i = 0; i < rules.length; i++) {
            capitalizeAfterCharacter(nameSB, rules[i]);
        }

        String ruleWithSpaceSeparator = " ";
        // The space rule runs after the NAME_RULES entries, so each word's first letter is
        // capitalised as well.
        capitalizeAfterCharacter(nameSB, ruleWithSpaceSeparator);

        // Decapitalize certain letters
        rules = getResources().getStringArray(R.array.NAME_RULES_LC);

        // Lowercasing runs after every capitalisation step, so a NAME_RULES_LC match ends up
        // lowercase even where a capitalisation rule touched the same letter. For example, an
        // entry "De" turns "Anna De Luca" into "Anna de Luca".
        for (int i = 0; i < rules.length; i++) {
            decapitalizeCharacter(nameSB, rules[i]);
        }

        return nameSB;
    }

    /**
     * Replaces registerRequest with a phase 3 request, so the response is handled as a save. The
     * phone is sent exactly as typed; formatPhone output is used only for validation.
     */
    private void saveUserInfo() {
        StringBuilder nameSB = getName();

        registerRequest = new Register();
        registerRequest.req.email = editEmail.getText().toString();
        registerRequest.req.phone= editPhone.getText().toString();
        registerRequest.req.name=nameSB.toString();
        registerRequest.req.phase = 3;
        registerRequest.req.setAllowMarketingEmails(allowMarketingCheckbox.isChecked());
        JsonReqRespHandler jsonRegistrationReqHandler = new JsonReqRespHandler(this);
        jsonRegistrationReqHandler.sendJSON(this, registerRequest, getString(R.string.please_wait_message));

    }


    private boolean areFieldsNonEmpty(){

        // The last-name field is not checked here; only first name, phone and email must be
        // non-empty.
        if((editUserName.getText().toString().length()>0) && (editPhone.getText().toString().length()>0) && (editEmail.getText().toString().length()>0))
            return true;

        return false;
    }

    private boolean areDetailschanged(){
        User u = UserInfo.getInstance().getUser();
        // The trimmed, capitalised name is compared with the stored u.name, so typing only a case
        // change that the rules undo does not count as a change.
        String str_name= getName().toString().trim();
        boolean allowMarketingEmails = allowMarketingCheckbox.isChecked();
        if((!editPhone.getText().toString().equals(u.phone))||(!editEmail.getText().toString().equals(u.email))||
                (!str_name.equals(u.name)) || (allowMarketingEmails != u.getAllowMarketingEmails()) )return true;

        return false;
    }

    /**
     * With valid fields there are three outcomes. If all required fields are filled and something
     * changed, the password dialog opens. If nothing changed, the screen returns to settings. If
     * something changed but a required field is empty, nothing happens and the form stays.
     */
    private void setValuesAndFinish(){
        if(validateUserDetails()){
            if(areFieldsNonEmpty() && areDetailschanged())
            {
                _setValuesAndFinish();
            }
            else if(!areDetailschanged())
                _finish();
        }
    }

    /**
     * This is kept as a field so the dismiss listener can read passwordValid from the same dialog
     * instance.
     */
    SeldalioSharedVerificationDialog cvd;

    private void _setValuesAndFinish(){

        cvd=new SeldalioSharedVerificationDialog(this,R.style.SeldalioAppCompat_AlertDialog
                );
        cvd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                     @Override
                                     public void onDismiss(DialogInterface dialog) {
                                         // Dismissing without a valid password sends nothing and
                                         // leaves the form as it is.
                                         if(cvd.passwordValid)
                                             saveUserInfo();

                                     }
                                 });

        cvd.show();

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP returns to an existing main activity in the task, closing the
     * activities above it. SET_FRAG asks it to show the settings page; this activity does not call
     * finish() itself.
     */
    private void _finish(){
        Intent i= new Intent(getApplicationContext(), SeldalioSharedActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_SETTINGS);
        startActivity(i);
    }

    /**
     * Removes brackets and dashes so the result can be checked against the phone pattern. If "(0"
     * appears after the start, that pair is dropped: "+61 (0)3 555-1234" becomes "+61 3 5551234".
     * If "(0" is at the start, or absent, only the brackets go: "(03) 555-1234" becomes "03
     * 5551234".
     */
    private String formatPhone(String phone) {
        String _ph = phone;
        if (phone.contains("(") && phone.contains(")")) {
            int idx = phone.indexOf("(0");
            String ph;
            if (idx <= 0) {
                ph = phone.replace("(", "");
                ph = ph.replace(")", "");
            }
            else {
                ph = phone.replace("(0", "");
                ph = ph.replace(")", "");
            }
            _ph  = ph;
        }

        _ph = _ph.replace("(","");
        _ph = _ph.replace(")", "");
        _ph = _ph.replace("-","");

        return _ph;
    }

    private boolean validateUserDetails(){
        int errCount = 0;
        boolean reqFocus = false;
        String email_pattern = "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
        String phone_pattern = "^[+]*[ 0-9]+";
        String phone = editPhone.getText().toString();
        String email = editEmail.getText().toString();

        // Empty phone or email passes here; emptiness is checked separately in areFieldsNonEmpty.
        // String.matches needs the whole formatted phone to fit, so any letter fails it.
        if (phone.length() > 0 && !formatPhone(phone).matches(phone_pattern) ) {
            editPhone.setError(getString(R.string.invalid_user_phone));
            errCount++;
            if (!reqFocus) {
                editPhone.requestFocus();
                reqFocus = true;
            }
        }

        if (email.length() > 0 && !email.matches(email_pattern) ) {
            editEmail.setError(getString(R.string.invalid_user_email));
            errCount++;
            // Focus goes to the first invalid field only, so email gets focus only when the phone
            // field was valid.
            if (!reqFocus) {
                editEmail.requestFocus();
                reqFocus = true;
            }
        }

        return (errCount == 0);
    }

}
