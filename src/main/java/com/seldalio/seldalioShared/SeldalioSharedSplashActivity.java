/*
 * Shows the splash logo animation, checks whether location is available, and then asks the
 * application object to sync with the server. The application reports back through ServerSynched.
 * That callback either shows a blocking offline or blacklist alert that ends the process, or
 * routes to the main screen or to registration. Registration is opened only once Google Play
 * Services reports it is available. onTaskComplete handles a separate Register response string and
 * applies its own routing rules built on userStatus, registerError and phase.
 */
package com.seldalio.seldalioShared;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class SeldalioSharedSplashActivity extends FragmentActivity implements SeldalioSharedApplication.SyncServerListener, AsyncTaskCompleteListener,
        SeldalioSharedAlertDialogFragment.AlertDialogListener {

    /**
     * Request code for the Play Services error dialog in checkPlayServices; onActivityResult here
     * reacts only to REQUEST_LOCATION_SETTINGS.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 9000;
    static final int REQUEST_LOCATION_SETTINGS = 9001;
    long startTime;
    final long WAIT_TIME_MILLIS = 3000;

    JsonReqRespHandler jsonRegistrationReqHandler;
    /**
     * Ids passed to the alert fragment so onAlertDialogDone can tell which alert closed; reqId
     * holds the one last shown and is reset to 0 on every sync result.
     */
    final int REQ_ID_OFFLINE = 1;
    final int REQ_ID_BLACKLIST = 2;
    int reqId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full Screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash);

        ImageView imgView = (ImageView)findViewById(R.id.imageViewSplashLogo);
        Animation zoom = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
        zoom.setFillAfter(true);
        imgView.startAnimation(zoom);

        // Both flags start false, so a provider whose check throws is treated as disabled.
        boolean gps_enabled = false;
        boolean network_enabled = false;

        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }

        try {
            network_enabled = lm
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }

        // The prompt appears only when neither GPS nor network location is on. It is not
        // cancelable, so the user must pick Settings or Cancel, and both paths end in a server
        // sync.
        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setCancelable(false);
            dialog.setMessage("GPS network not enabled");
            dialog.setPositiveButton("Settings",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent myIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The outcome arrives in onActivityResult, which syncs whether or not
                            // the user actually enabled location.
                            SeldalioSharedSplashActivity.this.startActivityForResult(myIntent, REQUEST_LOCATION_SETTINGS);
                        }
                    });

            final SeldalioSharedSplashActivity activity = this;
            dialog.setNegativeButton(
                            this.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                                    int which) {
                                    //continue without location...
                                    SeldalioSharedApplication.getInstance().SyncServer(activity);
                                }
                            }
                    );
            dialog.show();
        } else {
            // When location is available, the sync is posted to this thread's looper and runs 500
            // ms later instead of at once.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            }, 500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from the location settings
        if (requestCode == REQUEST_LOCATION_SETTINGS)
            sync();
    }

    /**
     * Starts the sync through the two-argument SyncServer and records when it began; this activity
     * is the listener, so the result comes back in ServerSynched.
     */
    private void sync() {
        SeldalioSharedApplication.getInstance().SyncServer(this, true);
        Toast.makeText(this, R.string.syncing_with_server, Toast.LENGTH_LONG).show();
        startTime = System.currentTimeMillis();
    }

    @Override
    public void ServerSynched(boolean isSynched) {
        reqId = 0;

        SeldalioSharedApplication csa = SeldalioSharedApplication.getInstance();
        LOG.i("Booker", "Synched in the splash screen "+ isSynched);

        String alertText = "";
        boolean showAlert = false;
        // Offline is checked first, so a device that is both offline and blacklisted gets only the
        // offline alert; a null or blank server message falls back to the system_offline string.
        if (csa.isOffline()) {
            showAlert = true;
            reqId = REQ_ID_OFFLINE;
            alertText = csa.getOfflineMessage();
            if (alertText == null || alertText.trim().length() == 0) {
                alertText = this.getString(R.string.system_offline);
            }
        }
        else if (csa.isBlackListed()) {
            showAlert = true;
            reqId = REQ_ID_BLACKLIST;
            alertText = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
        }

        // On this path nothing navigates; the alert's button reaches onAlertDialogDone with reqId,
        // which exits the process.
        if (showAlert) {
            SeldalioSharedAlertDialogFragment adf =
                    SeldalioSharedAlertDialogFragment.instance(reqId, alertText, null,
                            SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            adf.setClickListener(this);
            adf.show(getSupportFragmentManager(), null);
        }
        else {
            int userInfoMissing = UserInfo.getInstance().getUser().isUserInfoMissing();
            // The main screen opens only with a valid session, an activated user and
            // isUserInfoMissing at zero or below; for example a value of 1 sends the user to
            // registration.
            if ( (!csa.isSessionInvalid() && !csa.isUserNotActivated() && userInfoMissing<=0) )
                startMainActivity(true);
            else
                goToRegistration();
        }
    }

    private void startMainActivity(boolean synced){
        Intent i = new Intent(SeldalioSharedSplashActivity.this, SeldalioSharedActivity.class);
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back from the main screen
        // does not return to the splash.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("FROM_SPLASH_SCREEN",true);
        i.putExtra("SPLASH_SYNCED",synced);
        startActivity(i);

    }

    public void goToRegistration()
    {
        Intent i = new Intent(SeldalioSharedSplashActivity.this, SeldalioSharedRegistrationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // If Play Services is not ready, no activity starts and the splash stays on screen.
        if (checkPlayServices()) {
            startActivity(i);
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false; the error dialog is shown only for
        // resolvable errors, and otherwise the failure has no visible effect.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        REQUEST_GOOGLE_PLAY_SERVICES).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onTaskComplete(String result) {
        LOG.i("BOOKER", "SPLASH SCREEN LOGIN RESPONSE: " + result);
        Register register = new Register();
        Object obj = register.response(result);
        if (obj == null)
            Log.i("BOOKER", "REGISTER RESPONSE NULL");
        else if (register.isOfflineObj(obj))
            LOG.i("BOOKER", "SYSTEM OFFLINE");
        else if (register.isErrorObj(obj)) {
            // Start the registration activity
            goToRegistration();
        }
        else if (!register.isErrorObj(obj)) {
            register.resp = (Register.RegisterResponse)obj;
            // Any userStatus other than 3 copies the response into the current user and goes to
            // registration.
            if (register.resp.userStatus != 3) {
                // User is not activated, so go to registration screen
                register.resp.updatewithCurrent();
                goToRegistration();
            }
            else if (register.resp.registerError > 1) {
                goToRegistration();
            }
            else if ((register.resp.registerError == 1) &&
                    ((register.resp.phase == 4)
                    || (register.resp.phase == 7))) {
                // Update the UserInfo values
                register.resp.updatewithCurrent();
                Intent i = new Intent(SeldalioSharedSplashActivity.this, SeldalioSharedActivity.class);
                i.putExtra("FROM_SPLASH_SCREEN",true);
                startActivity(i);

            }
        }
    }

    @Override
    public void onAlertDialogDone(int requestId, int buttons, int clicked) {
        // Either alert ends the process with System.exit(0) whatever button was pressed; other
        // request ids are ignored.
        if ((requestId == REQ_ID_BLACKLIST) || (requestId == REQ_ID_OFFLINE))
            System.exit(0);
    }
}
