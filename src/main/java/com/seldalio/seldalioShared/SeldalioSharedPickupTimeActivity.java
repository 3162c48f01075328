/*
 * Lets the user choose a taxi pickup time, either ASAP or a specific date and time, and hands it
 * back to the caller in the result intent's PICKUP_TIME extra: "" for a cancel, "ASAP" with result
 * code 1, or a yyMMddHHmmss string in the configured time zone with result code 2. onCreate seeds
 * pickupDateTime from the incoming extra, from now plus the advance time limit, or from a live
 * clock that re-reads the current time every second until the user touches the date or time
 * dialog. Submitting a set time checks it against now, the advance limit and a one-year ceiling.
 * Every third rejected attempt offers to call the taxi company, which goes through the CALL_PHONE
 * permission flow first.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldalio.utils.LOG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedPickupTimeActivity extends FragmentActivity
        implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        EasyPermissions.PermissionCallbacks{

    Button buttonAsap;
    Button buttonSetTime;
    LinearLayout linDateTimeHolder;
    ScrollView svPickupTime;
    SeldalioSharedSaveCancelView viewSaveCancelPickupTime;

    Locale locale;
    TimeZone timeZone;
    SimpleDateFormat serverTimeFormatter;

    /**
     * Counts rejected set-time attempts; reaching CALL_ERR_MAX resets it to 0 and switches the
     * error alert to the OK/Call variant.
     */
    int userErrCount = 0;
    final int CALL_ERR_MAX=3;
    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME = 801;

    /**
     * The time being edited; while the clock runs it is replaced by a fresh Calendar on each tick,
     * so any reference held to the old one goes stale.
     */
    Calendar pickupDateTime;

    TimePickerDialog tpDialog = null;
    DatePickerDialog dpDialog = null;

    /**
     * True while pickupDateTime tracks the current time; secs flips on each display so the
     * hour/minute colon blinks.
     */
    boolean runningClock = false;
    boolean secs = false;
    boolean editBooking = false;
    Handler timerHandler = new Handler();
    /**
     * Reposts itself every 1000 ms, so the chain ends only when removeCallbacks is called in
     * onPause, stopRunningClock or onClick.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onBackPressed() {
        // Same result as the in-layout back button, so callers see one cancel shape.
        Intent i = new Intent();
        i.putExtra("PICKUP_TIME", "");
        setResult(Activity.RESULT_CANCELED, i);
        finish();
    }

    @Override
    protected void onPause() {
        // Stops ticking while hidden; onResume restarts it only if the user has not picked a date
        // or time yet.
        timerHandler.removeCallbacks(timerRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (runningClock) {
            // Removing first keeps a second runnable chain from being queued, which would double
            // the tick rate.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 0);
        }
    }

    private void stopRunningClock() {
        if (runningClock) {
            timerHandler.removeCallbacks(timerRunnable);
            runningClock = false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Defaults mean any click id not matched below finishes with RESULT_CANCELED and no
        // PICKUP_TIME extra.
        Intent i = new Intent();
        String pickupTimeStr = "";
        int result = Activity.RESULT_CANCELED;
        boolean timeOk = true;
        String error = "";
        if (id == R.id.imageButtonBack) {
            result = Activity.RESULT_CANCELED;
            i.putExtra("PICKUP_TIME", "");
        }
        else if (id == R.id.buttonPickupTimeAsap) {
            // Codes 1 and 2 are custom and differ from RESULT_OK (-1) and RESULT_CANCELED (0), so
            // callers must test for them directly.
            result = 1;
            i.putExtra("PICKUP_TIME", "ASAP");
        }
        else if (id == R.id.buttonPickupTimeSetTime) {
            result = 2;
            // Same pattern and zone as the parser in onCreate, so a returned value can be passed
            // back in to edit it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
            sdf.setTimeZone(timeZone);

            Calendar c = getCalender();

            // Truncates now to the minute (milliseconds are left as they are), e.g. 10:15:42
            // becomes 10:15:00, so a time picked in the current minute is not counted as past.
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0);

            int atl = SeldalioSharedApplication.getInstance().advanceTimeLimit();
            if (pickupDateTime.before(c)) {
                error = getString(R.string.pickup_time_passed);
                timeOk = false;
            }
            else
            if (atl > 0 && !editBooking) {
                try {
                    c.add(Calendar.MINUTE, atl);
                    if (pickupDateTime.before(c)) {
                        timeOk = false;
                        error = getString(R.string.book_in_advance, atl);
                    }
                    else
                        c.add(Calendar.MINUTE, -atl);
                }
                catch(Exception e) {

                }
            }
            if (timeOk) {
                // Upper bound: a pickup more than one year after the current minute is rejected.
                c.add(Calendar.YEAR, 1);
                if (pickupDateTime.after(c)) {
                    error = getString(R.string.pickup_time_over_year_old);
                    timeOk = false;
                } else {
                    // Seconds are zeroed because the time dialog only sets hour and minute, and
                    // the string carries ss.
                    pickupDateTime.set(Calendar.SECOND, 0);
                    pickupTimeStr = sdf.format(pickupDateTime.getTime());
                    i.putExtra("PICKUP_TIME", pickupTimeStr);
                }
            }
        }

        if (timeOk) {
            if (runningClock) {
                timerHandler.removeCallbacks(timerRunnable);
                runningClock = false;
            }
            setResult(result, i);
            finish();
        }
        else {
            userErrCount++;
            SeldalioSharedAlertDialogFragment adf;
            // Triggers on every third failure in a row within this screen, since a success
            // finishes the activity.
            if (userErrCount >= CALL_ERR_MAX) {
                userErrCount = 0;
                adf = SeldalioSharedAlertDialogFragment.instance(
                        0, // requestId
                        error,
                        null, // title
                        SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, // buttons
                        0); // iconId
                // Only this variant registers the activity as click listener, which is how the
                // Call button reaches onAlertDialogDone.
                adf.setClickListener(this);
            }
            else {
                adf = SeldalioSharedAlertDialogFragment.instance(
                        0, // requestId
                        error,
                        null, // title
                        SeldalioSharedAlertDialogFragment.BUTTON_OK, // buttons
                        0); // iconId
            }
            adf.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * A new Calendar at the current instant in the resource time zone, the same zone stored in
     * timeZone.
     */
    private Calendar getCalender() {
        TimeZone tz = TimeZone.getTimeZone(getString(R.string.timezone));
        return Calendar.getInstance(tz);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pickuptime);

        // The language resource affects only the display formatter; the transfer format uses the
        // default locale.
        locale = new Locale(getString(R.string.language));
        LOG.i("BOOKER", "locale = " + locale);
        timeZone = TimeZone.getTimeZone(getString(R.string.timezone));
        serverTimeFormatter = new SimpleDateFormat("HH:mm, EEE, dd MMM yyyy", locale);
        serverTimeFormatter.setTimeZone(timeZone);

        String pickupTimeStr = getIntent().getStringExtra("PICKUP_TIME");
        boolean returnBooking = getIntent().getBooleanExtra("RETURN_BOOKING", false);
        // The extra key must match the caller's spelling exactly, or editBooking stays false.
        editBooking = getIntent().getBooleanExtra("EDIT_BOKKING", false);

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(timeZone);

        int atl = SeldalioSharedApplication.getInstance().advanceTimeLimit();

        pickupDateTime = getCalender();
        try {
            Calendar c = getCalender();
            if (pickupTimeStr.length() > 0) {
                Date parsedDate = sdf.parse(pickupTimeStr);
                if (editBooking) {
                    // An edited booking whose time has already passed starts from now instead.
                    if (parsedDate.before(c.getTime())) {
                        pickupDateTime.setTime(c.getTime());
                    }
                    else
                        pickupDateTime.setTime(parsedDate);
                }
                else
                    pickupDateTime.setTime(parsedDate);
            }
            else {
                // New booking with an advance limit: starts at now plus atl, e.g. 10:15:20 with 30
                // gives 10:45:20, and no clock runs.
                if (!editBooking && atl > 0) {
                    c.add(Calendar.MINUTE, atl); // add minimum advance time
                    pickupDateTime.setTime(c.getTime());
                }
                else {
                    // Otherwise the live clock shows the current time each second until the user
                    // chooses a date or time.
                    timerHandler.postDelayed(timerRunnable, 0);
                    runningClock = true;
                }
            }
        }
        catch(ParseException e) {
            // On a parse failure pickupDateTime stays at now and the clock is not started.
            LOG.i("BOOKER", "Error in parsing pickup time set :" + pickupTimeStr);
        }

        viewSaveCancelPickupTime = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPickupTime);
        viewSaveCancelPickupTime.SetClickListener(this);

        viewSaveCancelPickupTime.SetSubTitle(returnBooking?getString(R.string.return_time):getString(R.string.pickup_time));

        buttonAsap = (Button)findViewById(R.id.buttonPickupTimeAsap);
        buttonAsap.setOnClickListener(this);

        // ASAP is not offered whenever an advance limit applies.
        if (atl > 0)
            buttonAsap.setVisibility(View.GONE);

        buttonSetTime = (Button)findViewById(R.id.buttonPickupTimeSetTime);
        buttonSetTime.setOnClickListener(this);

        // Must come after pickupDateTime is initialised above.
        showFormattedTime();

        Button buttonChooseTime = (Button) findViewById(R.id.buttonPickupTimeChooseTime);
        buttonChooseTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });

        Button buttonChooseDate = (Button) findViewById(R.id.buttonPickupTimeChooseDate);
        buttonChooseDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
    }

    private void showTimeDialog() {
        // 24-hour picker opened at the current selection; the result arrives in onTimeSet.
        tpDialog = new TimePickerDialog(this,
                this,
                pickupDateTime.get(Calendar.HOUR_OF_DAY),
                pickupDateTime.get(Calendar.MINUTE),
                true);
        tpDialog.show();
    }

    private void showDateDialog() {
        // Months are zero-based here as in Calendar, so values pass through unchanged.
        dpDialog = new DatePickerDialog(this,
                        this,
                        pickupDateTime.get(Calendar.YEAR),
                        pickupDateTime.get(Calendar.MONTH),
                        pickupDateTime.get(Calendar.DAY_OF_MONTH));
        dpDialog.show();
    }

    private void showFormattedTime() {
        try {
            TextView tvSelectedTime = (TextView) findViewById(R.id.textViewPickupTimeSelectedTime);
            String ft = serverTimeFormatter.format(pickupDateTime.getTime());

            if (runningClock) {
                // Wraps the first colon in a font tag, e.g. "10<font color=grey>:</font>15, Mon,
                // ...", alternating grey and white per tick.
                int idx = ft.indexOf(':');
                String first = ft.substring(0, idx);
                String last = ft.substring(idx+1);
                ft = first + "<font color=" + (secs?"grey":"white") +">:</font>" + last;
                secs = !secs?true:false;
            }

            // fromHtml is needed to render the font tag; without the clock the text is plain.
            tvSelectedTime.setText(Html.fromHtml(ft));
        }
        catch(Exception e) {
            LOG.i("BOOKER", "formattedTime " + e.getMessage());
        }
    }

    private void updateTime() {
        // Each tick overwrites any earlier value with the current time.
        pickupDateTime = getCalender();
        showFormattedTime();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the settings screen is only logged; the call is not retried here.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            LOG.d("BOOKER", "returned from settings dialog");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAlertDialogDone(int requestId, int buttons, int clicked) {
        if (buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL) {
            // Only the Call button of the OK/Call alert starts the call flow.
            if (clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
                contactTaxiCompany();
            }
        }
    }

    /**
     * EasyPermissions calls this again after a grant with the matching request code.
     */
    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME)
    private void contactTaxiCompany() {
        String[] perms = {android.Manifest.permission.CALL_PHONE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
                    RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME,
                    perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions dispatch to onPermissionsGranted/Denied and to the annotated
        // contactTaxiCompany.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // The settings screen reports back through onActivityResult with
            // DEFAULT_SETTINGS_REQ_CODE.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Sets only the date; hour, minute and seconds are kept. Stopping the clock afterwards
        // keeps the next tick from overwriting the choice.
        pickupDateTime.set(year, monthOfYear, dayOfMonth);
        showFormattedTime();
        stopRunningClock();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Seconds are left as they were and get zeroed only on submit.
        pickupDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        pickupDateTime.set(Calendar.MINUTE, minute);
        showFormattedTime();
        stopRunningClock();
    }
}
