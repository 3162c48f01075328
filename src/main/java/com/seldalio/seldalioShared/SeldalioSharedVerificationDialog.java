/*
 * Asks the logged-in user to re-enter their password and compares it with the password stored
 * locally in UserInfo. On a match it sets passwordValid and dismisses; otherwise it shows an error
 * under the password field. The user-name and confirm fields of the shared login layout are
 * hidden. A "forgot password" link sends a Register request with phase 5 through
 * JsonReqRespHandler, and the reply comes back to updateUser. On success, updateUser clears the
 * stored session and password, shows a toast saying an email was sent, and opens the registration
 * activity shortly afterwards.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;

public class SeldalioSharedVerificationDialog extends Dialog implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {
    Context context;
    SeldalioSharedAlertDialogFragment adf;
    Button buttonCancel, buttonOk;
    EditText userNameField, passwordField, passwordConfirmField;
    TextInputLayout userLabel, passwordLabel, passwordConfLabel;
    /**
     * passwordValid is set to true only just before a dismiss that follows a correct password, so
     * after dismissal it tells a match apart from a cancel.
     */
    boolean passwordValid = false, showADF = false;
    JsonReqRespHandler jsonRegistrationReqHandler;
    TextView tvForgotPwd;


    /**
     * The owner activity is set only when the context is an Activity; otherwise getOwnerActivity
     * stays null.
     */
    private void init(Context context) {
        this.context = context;
        if (this.context instanceof Activity) {
            setOwnerActivity((Activity) this.context);
        }
    }

    public SeldalioSharedVerificationDialog(final Context context, int theme) {
        super(context, theme);
        init(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog);
        setCancelable(true);

        // The window is set to full width and content height after setContentView, so the inflated
        // layout is sized that way.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        userNameField = (EditText)findViewById(R.id.userNameInput);
        passwordField = (EditText)findViewById(R.id.passwordInput);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        passwordConfirmField = (EditText)findViewById(R.id.passwordConfInput);

        userLabel = (TextInputLayout)findViewById(R.id.userNameLabel);
        passwordLabel = (TextInputLayout)findViewById(R.id.passInputLabel);
        passwordConfLabel = (TextInputLayout)findViewById(R.id.passConfInputLabel);

        // Only the password input stays visible from the shared login layout.
        userLabel.setVisibility(View.GONE);
        passwordConfLabel.setVisibility(View.GONE);

        tvForgotPwd = (TextView)findViewById(R.id.textViewLoginDlgForgotPwd);
        tvForgotPwd.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonCancel) {
            dismiss();
        } else if (id == R.id.buttonOk) {
            passwordLabel.setError(null);
            // The confirm label is cleared here because ResetErrors resets only the user and
            // password labels.
            passwordConfLabel.setError(null);
            userLabel.setError(null);
            checkPassword();
        }else if (id == R.id.textViewLoginDlgForgotPwd){
            sendForgotPwdReq();
        }
    }

    @Override
    public void onAlertDialogDone(int requestId, int buttons, int clicked) {

    }

    /**
     * The request carries an empty password and phase 5, the phase that updateUser expects back in
     * a successful reply. Any exception while building or sending is swallowed, so the dialog
     * stays open with no message.
     */
    private void sendForgotPwdReq(){

        ResetErrors();
        try{

            Register register = new Register();
            register.req.password = "";
            register.req.phase = 5;

            JsonReqRespHandler jsonRegistrationReqHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener<String>(){
                @Override
                public void onTaskComplete(String result) {
                    updateUser(result);
                }
            });

            jsonRegistrationReqHandler.sendJSON(context, register, context.getString(R.string.please_wait_message));

        }
        catch (Exception e){}
    }

    /**
     * There are three outcomes: a null or error object gives a connection-error toast, an offline
     * object gives a system-offline toast, and anything else is treated as a RegisterResponse and
     * checked for success.
     */
    private void updateUser(String result){
        LOG.i("BOOKER", "REGISTRATION RESPONSE RECIEVED: " + result);
        Register register = new Register();
        Object obj = register.response(result);

        if (obj != null && !register.isErrorObj(obj)) {

            if (register.isOfflineObj(obj)) {
                Toast.makeText(context, context.getString(R.string.system_offline), Toast.LENGTH_LONG).show();
            }
            else {

                register.resp = (Register.RegisterResponse)obj;
                // Success needs all three values. For example, phase 5, registerError 1 and
                // emailSent 1 clears the credentials, while emailSent 0 shows the unknown-failure
                // toast instead.
                if(register.resp.phase == 5 && register.resp.registerError == 1 && register.resp.emailSent > 0){
                    User u = UserInfo.getInstance().getUser();
                    // The session and password are blanked and saved with update(), so the stored
                    // credentials no longer hold the old login.
                    u.session = "";
                    u.password = "";
                    UserInfo.getInstance().update();

                    Toast.makeText(context, context.getString(R.string.email_has_been_sent_to, u.email), Toast.LENGTH_LONG).show();
                    // new Handler() binds to the calling thread's looper, and navigation runs 250
                    // ms after the toast is shown.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            gotoMainLoginPage();
                        }
                    }, 250);
                }
                else{
                    Toast.makeText(context, context.getString(R.string.unknown_failure_try_later), Toast.LENGTH_LONG).show();
                }
            }
        }
        else{

            Toast.makeText(context, context.getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
        }
    }

    private void gotoMainLoginPage(){
        try {
            // The activity is started from the dialog's context with SHOW_LOGIN set. Any failure
            // is only logged, which leaves the user on the current screen.
            Intent i = new Intent(context, SeldalioSharedRegistrationActivity.class);
            i.putExtra("SHOW_LOGIN", true);
            context.startActivity(i);
        }
        catch (Exception e){
            LOG.i("BOOKER", "error in gotoMainLoginPage " + e.getMessage());
        }
    }

    public void checkPassword(){

        ResetErrors();
        // The check is an exact, case-sensitive string match against the locally stored password,
        // with no network call.
        if(!passwordField.getText().toString().equals(UserInfo.getInstance().getUser().password)){
            passwordLabel.setError(context.getString(R.string.incorrect_password));
        }
        else{
            passwordValid = true;
            dismiss();
        }
    }

    /**
     * Turning errors off and back on, and replacing each background with a new drawable from its
     * constant state, drops any error styling left on the old background. The null checks are
     * needed because getConstantState is called on the background.
     */
    public void ResetErrors(){

        userLabel.setErrorEnabled(false);
        if(userLabel.getBackground() != null)
            userLabel.setBackground(userLabel.getBackground().getConstantState().newDrawable());
        userLabel.setErrorEnabled(true);
        userLabel.setError(null);

        passwordLabel.setErrorEnabled(false);
        if(passwordLabel.getBackground() != null)
            passwordLabel.setBackground(passwordLabel.getBackground().getConstantState().newDrawable());
        passwordLabel.setErrorEnabled(true);
        passwordLabel.setError(null);
    }
}
