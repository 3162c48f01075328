/*
 * Runs the sign-up and login flow. It keeps four fragments in a list with fixed positions
 * (welcome, login, register, verify) and shows one at a time in a frame. It sends a Register
 * request through JsonReqRespHandler and handles the server reply in onTaskComplete. Depending on
 * the reply, the activity shows a fragment with highlighted errors, shows a dialog, or starts a
 * server sync whose ServerSynched callback opens the main activity. Three fields carry state
 * between calls: selectedFrag (the shown fragment), currentPass (the last non-empty password sent)
 * and fgtpwd (set when a phase 5 request was sent). setFragments must fill the list before any
 * setFrag call, because every call reads the list by position.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;

//primeros pasos para el registro/login
public class SeldalioSharedRegistrationActivity extends AppCompatActivity implements AsyncTaskCompleteListener, SeldalioSharedApplication.SyncServerListener {
    /**
     * Position of the fragment last passed to setFrag; onBackPressed reads it.
     */
    int selectedFrag = 0;
    /**
     * Set by sendRegistrationRequest and written onto the stored user when a reply succeeds.
     */
    String currentPass = "";
    /**
     * True only while a phase 5 request is pending; onTaskComplete reads it to skip the login
     * switch and the error toast.
     */
    boolean fgtpwd = false;

    FrameLayout fragHolder;
    RelativeLayout splashView;

    ArrayList<Fragment> fragments;

    JsonReqRespHandler jsonRegistrationReqHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.end_user_reg_base);

        LOG.i("BOOKER", "OnCreate Registration activity *****");

        splashView = (RelativeLayout) findViewById(R.id.splashHolder);

        fragHolder = (FrameLayout) findViewById(R.id.endUserFrame);
        fragments = new ArrayList<>();
        setFragments();

        Register register = new Register();

        // SHOW_LOGIN is tested first, so it wins when both extras are true.
        boolean showVerify = getIntent().getBooleanExtra("SHOW_VERIFY", false);
        boolean showLogin = getIntent().getBooleanExtra("SHOW_LOGIN", false);

        if(showLogin) {
            splashView.setVisibility(View.GONE);
            // Adds the fragment to the frame rather than replacing it; the splash is hidden first
            // because no request is sent on this path.
            setFrag(1, true);
        } else if(showVerify) {
            splashView.setVisibility(View.GONE);
            ((SeldalioSharedEndUserVerifyFragment)fragments.get(3)).register = register;
            setFrag(3, true);
        }else
        {
            // The splash stays visible on this path until a branch below hides it or the reply
            // arrives.
            setFrag(0);
            LOG.i("BOOKER", "OnCreate Registration activity checking email");
            if (register.req.email != null) {
                LOG.i("BOOKER", "OnCreate Registration activity checking email not null");
                // Only a non-empty email together with a positive userID counts as an earlier
                // registration; the request is then sent as phase 4 and the splash stays up until
                // onTaskComplete.
                if(register.req.email.length() > 0 && register.req.userID > 0) {
                    LOG.i("BOOKER", "OnCreate Registration activity user registred earlier");
                    setFrag(1);
                    register.req.phase = 4;
                    LOG.i("BOOKER", "USER: " + UserInfo.getInstance().getUser().email);
                    sendRegistrationRequest(register); //already registred
                }
                else {
                    LOG.i("BOOKER", "OnCreate Registration activity user not registred");
                    splashView.setVisibility(View.GONE);
                }
            }else {
                splashView.setVisibility(View.GONE);
                LOG.i("BOOKER", "OnCreate Registration activity user not registred");
            }
        }
    }

    public void setFrag(int id)
    {
        setFrag(id,false);
    }

    /**
     * With add true, the fragment is stacked onto whatever the frame holds; otherwise it replaces
     * the frame's current fragments. The same fragment instances from the list are reused on every
     * call.
     */
    public void setFrag(int id,boolean add)
    {
        LOG.i("BOOKER", "SETTING FRAG: " + id);
        selectedFrag = id;
        FragmentManager fragManager = getSupportFragmentManager();
        if(add) {
            FragmentTransaction fragTransaction = fragManager.beginTransaction().add(R.id.endUserFrame, fragments.get(id));
            fragTransaction.commit();
        }
        else
        {
            FragmentTransaction fragTransaction = fragManager.beginTransaction().replace(R.id.endUserFrame, fragments.get(id));
            fragTransaction.commit();
        }

    }

    /**
     * The order of adds fixes the positions 0 to 3 that every cast in this class relies on.
     * Reordering them makes those casts fail at run time.
     */
    public void setFragments()
    {
        fragments.add(Fragment.instantiate(this, SeldalioSharedEndUserWelcomeFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, SeldalioSharedEndUserLoginFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, SeldalioSharedEndUserRegisterFragment.class.getName()));
        fragments.add(Fragment.instantiate(this, SeldalioSharedEndUserVerifyFragment.class.getName()));
    }

    /**
     * Switches the request to phase 3, then passes it to the register fragment so that fragment
     * works on this object when shown.
     */
    public void editDetails(Register register)
    {
        register.req.phase = 3;
        register.UpdateRegisterID();
        ((SeldalioSharedEndUserRegisterFragment) fragments.get(2)).register = register;
        LOG.i("BOOKER", "EDIT DETAILS1: " + register.req.email);
        LOG.i("BOOKER", "EDIT DETAILS2: " + ((SeldalioSharedEndUserRegisterFragment) fragments.get(2)).register.req.email);
        setFrag(2);
    }

    /**
     * Drops the Register that editDetails handed to the register fragment.
     */
    public void resetRegister()
    {
        ((SeldalioSharedEndUserRegisterFragment) fragments.get(2)).register = null;
    }

    @Override
    public void onBackPressed()
    {
        //exit only if no other fragments are there
        if(selectedFrag != 0) //0 is Welcome always
        {
            setFrag(0);
        } else {
            super.onBackPressed();
        }
    }


    public void sendRegistrationRequest(Register register)
    {
        LOG.i("BOOKER", "*** sendRegistrationRequest phase =" + register.req.phase);
        // Cleared on every send, so only a request that is itself phase 5 leaves the flag set.
        fgtpwd = false;
        if (register.req.phase == 4) {
            register.req.session = "";
        } else if (register.req.phase == 5) {
            register.req.password = "";
            fgtpwd = true;
        }

        // Only a non-empty password replaces currentPass, so a phase 5 send keeps the password
        // cached from earlier.
        if(register.req.password.length() > 0)
        {
            currentPass = register.req.password;
        }

        // A new handler is made for each send, with this activity as the listener that receives
        // onTaskComplete.
        jsonRegistrationReqHandler = new JsonReqRespHandler(this);

        jsonRegistrationReqHandler.sendJSON(this, register, getString(R.string.please_wait_message));

        // Called after sendJSON has been handed the request.
        register.req.updatewithCurrent();
    }

    @Override
    public void onTaskComplete(String result)
    {
        LOG.i("BOOKER", "REGISTRATION RESPONSE RECIEVED: " + result);
        boolean clearSplash = true;
        // The reply is parsed by a fresh Register, not by the one that was sent, so request fields
        // such as the password are not available here.
        Register register = new Register();
        Object obj = register.response(result);

        if(obj == null)
        {
            Log.i("BOOKER", "REGISTER RESPONSE NULL");
            LOG.i("BOOKER", "SYSTEM OFFLINE");
            SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0,
                    getString(R.string.error_in_connection), null,
                    SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            //no need to listen for OK button in activity
            adf.show(getSupportFragmentManager(), null);
        }
        else if(register.isOfflineObj(obj))
        {
            LOG.i("BOOKER", "SYSTEM OFFLINE");
            SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.system_offline), null,
                    SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            //no need to listen for OK button in activity
            adf.show(getSupportFragmentManager(), null);
        }
        else if(register.isErrorObj(obj))
        {
            // After a forgot-password request, the screen and toast are left alone; the flag is
            // cleared either way.
            if(!fgtpwd) {
                setFrag(1);
                Toast.makeText(this, R.string.error_in_connection, Toast.LENGTH_LONG).show();
            }
            fgtpwd = false;
        }
        else if(!register.isErrorObj(obj))
        {
            register.resp = (Register.RegisterResponse)obj;
            int errorNum = register.resp.registerError;
            // Any code above 1 is routed by code and reply phase. A pairing not listed leaves the
            // current fragment in place; for example, code 8 with phase 1 changes no screen and
            // only hides the splash.
            if (errorNum > 1) {
                LOG.i("BOOKER", "SESSION ERROR");

                switch(errorNum)
                {
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                        if(register.resp.phase == 0 ||
                                register.resp.phase == 3 ) {
                            //show the register screen again with error
                            setFrag(2);
                            ((SeldalioSharedEndUserRegisterFragment) fragments.get(2)).highlightErrors(register.resp.registerError, register.resp.lockedMins);
                        }
                        break;
                    case 12:
                    case 2:
                    case 5:
                        // For these codes only phases 1 and 2 re-show the verify fragment; here
                        // its errors are set before it is shown.
                        if((register.resp.phase == 1 ||
                                register.resp.phase == 2)) {
                            //show the verify screen again with error
                            ((SeldalioSharedEndUserVerifyFragment)fragments.get(3)).highlightErrors(register.resp.registerError, register.resp.lockedMins);
                            setFrag(3);
                        }
                        break;
                    case 8:
                        if(register.resp.phase == 3) {
                            setFrag(2);
                            ((SeldalioSharedEndUserRegisterFragment) fragments.get(2)).highlightErrors(register.resp.registerError, register.resp.lockedMins);
                        }else if(register.resp.phase == 4)
                        {
                            setFrag(1);
                            ((SeldalioSharedEndUserLoginFragment) fragments.get(1)).highlightErrors(register.resp.registerError, register.resp.lockedMins);
                        }
                        break;
                    case 13:
                    case 11:
                    case 10:
                    case 9:
                        if(register.resp.phase == 4)
                        {
                            //show the Login screen again with error
                            setFrag(1);
                            ((SeldalioSharedEndUserLoginFragment) fragments.get(1)).highlightErrors(register.resp.registerError, register.resp.lockedMins);
                        } else if((register.resp.phase == 1 ||
                                register.resp.phase == 2)) {
                            //show the verify screen again with error
                            setFrag(3);
                            ((SeldalioSharedEndUserVerifyFragment)fragments.get(3)).highlightErrors(register.resp.registerError, register.resp.lockedMins);
                        }else if(register.resp.phase == 3)
                        {
                            setFrag(2);
                            ((SeldalioSharedEndUserRegisterFragment) fragments.get(2)).highlightErrors(register.resp.registerError, register.resp.lockedMins);
                        }else if(register.resp.phase == 5)
                        {
                            // For phase 5, code 9 also shows a toast at the top of the screen
                            // before the login errors are highlighted.
                            setFrag(1);
                            if(register.resp.registerError == 9) {
                                Toast t = Toast.makeText(this, R.string.unknown_user, Toast.LENGTH_LONG);
                                t.setGravity(Gravity.TOP,0,0);
                                t.show();
                            }
                            ((SeldalioSharedEndUserLoginFragment)fragments.get(1)).highlightErrors(register.resp.registerError, register.resp.lockedMins);
                        }
                        break;
                }
            } else if (register.resp.userStatus == 2) {
                compareUsers(register);
                register.resp.updatewithCurrent();

                UserInfo.getInstance().getUser().password = currentPass;
                UserInfo.getInstance().update();
                ((SeldalioSharedEndUserVerifyFragment) fragments.get(3)).register = register;
                setFrag(3);
            } else if ((register.resp.phase == 4 ||
                    register.resp.phase == 2 ||
                    register.resp.phase == 7 ||
                    register.resp.phase == 0) &&
                    register.resp.registerError == 1 &&
                    register.resp.userStatus == 3) {

                compareUsers(register);
                UserInfo.getInstance().getUser().password = currentPass;
                register.resp.updatewithCurrent();

                LOG.i("BOOKER", "SESSION: " + register.resp.session);

                clearSplash = false;
                if(register.resp.phase == 4) {
                    Analytics.trackEvent(getString(R.string.aca_user_login));
                } if(register.resp.phase == 2)
                {
                    Analytics.trackEvent(getString(R.string.aca_reg_wf_complete));
                }

                // The early return skips hiding the splash; the activity leaves through
                // ServerSynched instead.
                SeldalioSharedApplication.getInstance().SyncServer(this, true);
                //using the callback on the interface
                return;
            } else if (register.resp.phase == 5 &&
                    register.resp.registerError == 1)
            {
                User u = UserInfo.getInstance().getUser();
                u.session = "";
                u.password = "";
                UserInfo.getInstance().update();
                SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0,
                        getString(R.string.email_has_been_sent_to, register.resp.email), null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
                //no need to listen for OK button in activity
                adf.show(getSupportFragmentManager(), null);
            }
        }

        // Hides the splash after every path that does not return early.
        if(clearSplash) {
            splashView.setVisibility(View.GONE);
        }
    }


    /**
     * When the reply's userID differs from the stored user's userID, all job bookings are deleted,
     * so bookings kept for another account are not carried over.
     */
    public void compareUsers(Register register) {
        if (register.resp.userID != UserInfo.getInstance().getUser().userID)
        {
            JobBookings.getInstance().deleteAll();
        }
    }

    public void goToMain()
    {
        LOG.i("BOOKER", "*** gotoMain from RegistratonActivity");
        Intent i = new Intent(this, SeldalioSharedActivity.class);
        //this clears all activity stack
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        //so that mainactivity know if was started from the registration screen
        i.putExtra("FROM_SPLASH_SCREEN", true);
        startActivity(i);
    }

    @Override
    public void ServerSynched(boolean isSynched) {
        goToMain();
    }
}
