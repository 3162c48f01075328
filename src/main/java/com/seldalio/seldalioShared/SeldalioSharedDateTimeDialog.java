/*
 * Shows a full-screen pickup date and time picker in the timezone named by a string resource. When
 * the user confirms, it checks the choice against the current time, the application's advance time
 * limit and a one-year ceiling. A valid choice is stored in dateTimeOutput as yyMMddHHmmss and the
 * dialog dismisses. pickupDateTime is shared state: the picker listeners write into it, a
 * one-second clock replaces it with the current time until the user changes something, and the
 * quick buttons rebuild it. Programmatic picker updates must be wrapped in manualTimeChange so the
 * time listener does not write back. After repeated failed confirmations the error alert offers a
 * call, which requests CALL_PHONE through EasyPermissions before calling
 * SeldalioSharedApplication.callTaxiCompany.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldalio.utils.LOG;

import java.lang.reflect.Field;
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

public class SeldalioSharedDateTimeDialog extends AppCompatDialog implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, EasyPermissions.PermissionCallbacks {
    Context context;

    FragmentManager contextFragmentManager;
    Button buttonOk,buttonCancel, buttonTime10, buttonTime20, buttonTime30;

    SimpleDateFormat serverTimeFormatter;
    /**
     * Read once in onCreate as a preset (yyMMddHHmmss in the resource timezone), and overwritten
     * with the accepted pickup time; cancel resets it to empty.
     */
    String dateTimeOutput = "";
    /**
     * Extra minutes added to each quick button, so an offset of 15 makes the buttons select now
     * plus 25, 35 and 45 minutes.
     */
    int atlOffset = 0;

    DatePicker datePicker;
    TimePicker timePicker;
    TimeZone timeZone;
    Locale locale;
    /**
     * When true, the advance time limit check is skipped and onCreate does not jump the pickers to
     * now plus the limit.
     */
    boolean editBooking = false;
    /**
     * True only while timerRunnable is scheduled on timerHandler.
     */
    boolean runningClock = false;
	int userErrCount = 0;
	/**
	 * Number of failed confirmations after which the error alert also offers the call button.
	 */
	final int CALL_ERR_MAX = 3;
    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME = 601;
	SeldalioSharedAlertDialogFragment adf;

	boolean showADF = false;
    /**
     * Set while code moves the pickers itself, so onTimeChanged neither overwrites pickupDateTime
     * nor stops the clock.
     */
    boolean manualTimeChange = false;
    /**
     * The selected pickup instant, in the resource timezone.
     */
    Calendar pickupDateTime;

    public SeldalioSharedDateTimeDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    /**
     * The owner activity is read later by contactTaxiCompany and onPermissionsDenied, and it is
     * set only when the context is an Activity.
     */
    private void init(Context context){
        this.context = context;
        if(this.context instanceof Activity)
            setOwnerActivity((Activity) context);
    }

    /**
     * Must be called before the dialog is first shown for the button labels to change; onClick
     * reads it each time a quick button is pressed.
     */
    public void setATLoffset(int offset){
        atlOffset = offset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.date_time_fragment);
        // Back press and outside taps cannot close the dialog, so it closes only through cancel or
        // a successful confirmation.
        setCancelable(false);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        buttonTime10 = (Button) findViewById(R.id.button10);
        buttonTime10.setOnClickListener(this);
        // Clears the button's text transformation so the label is shown exactly as formatted.
        buttonTime10.setTransformationMethod(null);

        buttonTime20 = (Button) findViewById(R.id.button20);
        buttonTime20.setOnClickListener(this);
        buttonTime20.setTransformationMethod(null);

        buttonTime30 = (Button) findViewById(R.id.button30);
        buttonTime30.setOnClickListener(this);
        buttonTime30.setTransformationMethod(null);

        // With no offset, the buttons keep the labels from the layout.
        if(atlOffset > 0){
            buttonTime10.setText(context.getString(R.string.in_mins, atlOffset+10));
            buttonTime20.setText(context.getString(R.string.in_mins, atlOffset+20));
            buttonTime30.setText(context.getString(R.string.in_mins, atlOffset+30));
        }

        timePicker = (TimePicker) findViewById(R.id.timePickerView);
        timePicker.setIs24HourView(true);
        // Stops the picker's inner fields from taking focus, so the value changes only by
        // scrolling.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                // Any change the user makes ends the live clock, fixing the chosen time.
                if (!manualTimeChange) {
                    pickupDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    pickupDateTime.set(Calendar.MINUTE, minute);

                    stopRunningClock();
                    LOG.i("BOOKER", "TIME CHANGED:"+pickupDateTime);
                }
            }
        });

        datePicker = (DatePicker)findViewById(R.id.datePicker);
        try{
            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        }
        catch(Exception e) {
        }

        int atl = SeldalioSharedApplication.getInstance().advanceTimeLimit();

        timeZone = TimeZone.getTimeZone(context.getString(R.string.timezone));
        locale = new Locale(context.getString(R.string.language));
        serverTimeFormatter = new SimpleDateFormat("HH:mm, EEE, dd MMM yyyy", locale); //Server format
        serverTimeFormatter.setTimeZone(timeZone);

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(timeZone);
        try {
            // c and pickupDateTime are the same Calendar object, so adding the limit moves both;
            // with a limit of 30 and a current time of 14:00, both read 14:30.
            Calendar c = getCalender();
            pickupDateTime = c;
            c.add(Calendar.MINUTE, SeldalioSharedApplication.getInstance().advanceTimeLimit());

            LOG.i("BOOKER", "onCreate DateTimeDialog: " + dateTimeOutput);
            // The date listener has no manualTimeChange guard, so updateDate calls below also
            // write the date into pickupDateTime and stop the clock.
            datePicker.init(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    pickupDateTime.set(year, monthOfYear, dayOfMonth);
                    stopRunningClock();
                    LOG.i("BOOKER", "DATE CHANGED:"+pickupDateTime);
                }
            });

            if (dateTimeOutput.length() > 0) {
                Date savedTime = sdf.parse(dateTimeOutput);
                LOG.i("BOOKER", "Time: " + savedTime);

                // A preset earlier than now plus the limit is replaced by now plus the limit.
                if (savedTime.before(c.getTime())) {
                    pickupDateTime.setTime(c.getTime());
                    setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
                    pickupDateTime.setTime(c.getTime());
                    setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
                    datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH));
                    stopRunningClock();
                }
                else{
                    // Setting the hour fires onTimeChanged, which also copies the picker's old
                    // minute into pickupDateTime, so savedTime is restored before the minute is
                    // set.
                    pickupDateTime.setTime(savedTime);
                    setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
                    pickupDateTime.setTime(savedTime);
                    setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
                    datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH));
                    stopRunningClock();
                }

            }
            else if (!editBooking && atl > 0) {
                //Display time at advance time limit if not editing a booking
                manualTimeChange = true;
                // manualTimeChange keeps the listener from stopping the clock or editing
                // pickupDateTime, which already holds now plus the limit.
                setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
                setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
                manualTimeChange = false;
                pickupDateTime.setTime(c.getTime());
                datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH));
            }
            else {
                // With no preset and no limit, or when editing, pickupDateTime follows the current
                // time each second until the user touches a picker.
                timerHandler.postDelayed(timerRunnable, 0);
                runningClock = true;
            }

            // The calendar view is hidden so only the spinners show; failures while recolouring
            // are ignored and leave the default colours.
            if (Build.VERSION.SDK_INT >= 11) {
                datePicker.setCalendarViewShown(false);
                try {
                    set_timepicker_text_colour();
                    set_datepicker_text_colour();
                } catch (Exception e) {
                }
            }
        } catch (ParseException e) {
            // A preset that fails to parse skips everything after the parse, including the preset
            // handling and the recolouring.
            LOG.i("BOOKER", "Error in parsing pickup time set :" + dateTimeOutput);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.buttonCancel){
            // Clearing the output before dismissing marks the dialog as cancelled to whoever reads
            // dateTimeOutput.
            dateTimeOutput = "";
            stopRunningClock();
            dismiss();
        }
        else if(id == R.id.buttonOk){
            setDateTimeOutput();
        }
        else if (id == R.id.button10) {
            // Quick buttons start from the current time, not the picked one. With an offset of 0
            // at 23:55, the 10-minute button gives 00:05, and updateDate moves the date to the
            // next day. The choice is then confirmed at once.
            manualTimeChange = true;
            stopRunningClock();
            updateTime();
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 10);
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH));
            manualTimeChange = false;
            LOG.i("BOOKER", "CALENDAR 10 mins to cur time = " + pickupDateTime);
            setDateTimeOutput();
        } else if (id == R.id.button20) {
            manualTimeChange = true;
            stopRunningClock();
            updateTime();
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 20);
            LOG.i("BOOKER", "UPDATED TIME 1"+pickupDateTime.getTime());
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH));
            LOG.i("BOOKER", "UPDATED TIME 2"+pickupDateTime.getTime());
            manualTimeChange = false;
            setDateTimeOutput();
        } else if (id == R.id.button30) {
            manualTimeChange = true;
            stopRunningClock();
            updateTime();
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 30);
            LOG.i("BOOKER", "UPDATED TIME 1" + pickupDateTime.getTime());
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH));
            LOG.i("BOOKER", "UPDATED TIME 2" + pickupDateTime.getTime());
            manualTimeChange = false;
            setDateTimeOutput();
        }
    }

    private boolean isValid(){
        return true;
    }

    /**
     * Validates pickupDateTime and either stores it and dismisses, or shows an error alert and
     * keeps the dialog open.
     */
    public void setDateTimeOutput() {
        boolean success = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(timeZone);
        boolean valid = true;
        String error = "";
        Calendar c = getCalender();
        // Seconds of the current time are set to 0 while milliseconds stay as they are, so the
        // comparisons measure from the start of the current minute.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),	c.get(Calendar.MINUTE), 0); //Calendar time with seconds = 0

        int atl = SeldalioSharedApplication.getInstance().advanceTimeLimit();
        if (pickupDateTime.before(c)) {
            error = context.getString(R.string.pickup_time_passed);
            valid = false;
        }
        else if ((atl <= 0) || editBooking) {
            //Else don't need to check cos 'before current date and time' gets picked up by previous if statement
            valid = true;
        }
        else {
            try {
                // Example: with a limit of 30 at 14:00, a pickup at 14:20 is before 14:30 and
                // fails with the book_in_advance message.
                c.add(Calendar.MINUTE, atl);
                if (pickupDateTime.before(c)) {
                    valid = false;
                    error = context.getString(R.string.book_in_advance, atl);
                } else {
                    // Returns c to the current time so the one-year check below starts from now.
                    c.add(Calendar.MINUTE, -atl);
                    valid = true;
                }
            } catch (Exception e) {
            }
        }
        if (valid) {
            // A pickup later than one year from now fails even though valid is still true.
            c.add(Calendar.YEAR, 1);
            if (pickupDateTime.after(c)) {
                error = context.getString(R.string.pickup_time_over_year_old);
                success = false;
            } else {
                dateTimeOutput = sdf.format(pickupDateTime.getTime());
                LOG.i("BOOKER", "CALENDAR SET: " + pickupDateTime + " dateTimeOutput = " + dateTimeOutput);
                success = true;
            }
        }

        if (success) {
            // Stops the live clock so it no longer replaces pickupDateTime after the dialog
            // closes.
            if (runningClock) {
                timerHandler.removeCallbacks(timerRunnable);
                runningClock = false;
            }
            dismiss();
        } else {
            // Failures are counted across confirmations, so the 3rd, 6th and later failures show
            // the OK and call buttons and reset the count; the others show only OK.
            userErrCount++;
            if (userErrCount >= CALL_ERR_MAX) {
                userErrCount = 0;
                adf = SeldalioSharedAlertDialogFragment.instance(0,
                        error,
                        null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
                // Only this variant registers the dialog as listener, so onAlertDialogDone can
                // react to the call button.
                adf.setClickListener(this);
            } else {
                adf = SeldalioSharedAlertDialogFragment.instance(0,
                        error,
                        null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            }
            // contextFragmentManager must be assigned before a failed confirmation, because the
            // alert is shown through it.
            adf.show(contextFragmentManager, null);
        }
    }

    /**
     * Returns a new Calendar at the current instant in the timezone named by the resource, re-read
     * on each call.
     */
    private Calendar getCalender() {
        TimeZone timeZone = TimeZone.getTimeZone(context.getString(R.string.timezone));
        return Calendar.getInstance(timeZone);
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the dialog.
     */
    Handler timerHandler = new Handler();

    /**
     * Replaces pickupDateTime with a fresh object and does not move the pickers.
     */
    private void updateTime() {
        pickupDateTime = getCalender();
    }

    /**
     * Safe to call repeatedly; it does nothing once the clock is stopped.
     */
    private void stopRunningClock() {
        if (runningClock) {
            timerHandler.removeCallbacks(timerRunnable);
            runningClock = false;
        }
    }

    /**
     * Reschedules itself every 1000 ms, keeping pickupDateTime at the current time until
     * stopRunningClock removes it.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            updateTime();
            timerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Handles alert dialog result
     */
    @Override
    public void onAlertDialogDone(int requestId, int buttons, int clicked) {
        // Reacts only when the call button of the OK and call variant was pressed; other results
        // are ignored.
        if (buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL && clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
            contactTaxiCompany();
        }
    }

    /**
     * EasyPermissions runs this method again once the permission for this request code has been
     * granted, so the call follows the grant without another tap.
     */
    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME)
    private void contactTaxiCompany() {
        String[] perms = {Manifest.permission.CALL_PHONE};
        Activity parentActivity = getOwnerActivity();
        // The call starts only if CALL_PHONE is already held; otherwise the rationale is shown and
        // the request is made on the owner activity.
        if (EasyPermissions.hasPermissions(parentActivity, perms)) {
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else {
            EasyPermissions.requestPermissions(parentActivity,
                    parentActivity.getString(R.string.rationale_call),
                    RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and runs the annotated method for this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        Activity parentActivity = getOwnerActivity();
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(parentActivity, perms)) {
            new AppSettingsDialog.Builder(parentActivity).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs, because the call itself is made by the annotated contactTaxiCompany.
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }


    /**
     * Moves the time picker's hour or minute, chosen by a Calendar field constant; any other field
     * is ignored. Each change fires onTimeChanged, which writes back into pickupDateTime unless
     * manualTimeChange is set. API level 23 and later use setHour and setMinute, and earlier
     * levels use the deprecated setters.
     */
    public void setTime(int what, int setTo) {
        LOG.i("BOOKER", "MINUTE: " + setTo);
        if (what == Calendar.HOUR_OF_DAY) {
            if (Build.VERSION.SDK_INT >= 23) {
                timePicker.setHour(setTo);
            } else {
                //noinspection deprecation
                timePicker.setCurrentHour(setTo);
            }
        } else if (what == Calendar.MINUTE) {
            if (Build.VERSION.SDK_INT >= 23) {
                timePicker.setMinute(setTo);
            } else {
                //noinspection deprecation
                timePicker.setCurrentMinute(setTo);
            }
        }
    }

    @SuppressLint("NewApi")
    private void set_timepicker_text_colour() {
	/* Get the resource identifiers from the Android system.
	 * These are integer values that should never change while
	 * an application is running. */

        Resources system = Resources.getSystem();
        // getIdentifier returns 0 when the framework has no id of that name, and findViewById then
        // returns null.
        int hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
        int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");
        int div_numberpicker_id = system.getIdentifier("divider", "id", "android");


	/* find the NumberPicker views based on their resource identifiers */
        NumberPicker hour_numberpicker =  timePicker.findViewById(hour_numberpicker_id);
        NumberPicker minute_numberpicker =  timePicker.findViewById(minute_numberpicker_id);
        try {
            // Colours the separator between hours and minutes white, when the framework layout
            // contains it.
            TextView tvDivider = (TextView) timePicker.findViewById(div_numberpicker_id);
            if (tvDivider != null) {
                tvDivider.setTextColor(SeldalioSharedApplication.getInstance().getResources().getColor(android.R.color.white));
            }
        } catch (Exception e) {
        }

        // A null picker throws inside set_numberpicker_text_colour and is caught and logged there.
        set_numberpicker_text_colour(hour_numberpicker);
        set_numberpicker_text_colour(minute_numberpicker);

        setDividerColor(hour_numberpicker);
        setDividerColor(minute_numberpicker);
    }


    /**
     * Applies the same recolouring to the day, month and year spinners, found by their framework
     * ids.
     */
    private void set_datepicker_text_colour() {

	/* Get the resource identifiers from the Android system.
	 * These are integer values that should never change while
	 * an application is running. */

        Resources system = Resources.getSystem();
        int day_numberpicker_id = system.getIdentifier("day", "id", "android");
        int month_numberpicker_id = system.getIdentifier("month", "id", "android");
        int year_numberpicker_id = system.getIdentifier("year", "id", "android");


	/* find the NumberPicker views based on their resource identifiers */
        NumberPicker day_numberpicker = datePicker.findViewById(day_numberpicker_id);
        NumberPicker month_numberpicker = datePicker.findViewById(month_numberpicker_id);
        NumberPicker year_numberpicker = datePicker.findViewById(year_numberpicker_id);

        set_numberpicker_text_colour(day_numberpicker);
        set_numberpicker_text_colour(month_numberpicker);
        set_numberpicker_text_colour(year_numberpicker);

        setDividerColor(day_numberpicker);
        setDividerColor(month_numberpicker);
        setDividerColor(year_numberpicker);
    }

    @SuppressLint("NewApi")
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        try {
            // The colour is applied only to EditText children, where the value is typed and shown.
            final int count = number_picker.getChildCount();
            int color1 = SeldalioSharedApplication.getInstance().getResources().getColor(R.color.ex_list_item_text_color);
            for (int i = 0; i < count; i++) {
                View child = number_picker.getChildAt(i);
                // wheel scroll colour
                Field wheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
                wheelpaint_field.setAccessible(true);
                try {
                    // The wheel paint is recoloured only alongside an EditText child, so both
                    // parts of the spinner change together.
                    if (EditText.class.isAssignableFrom(child.getClass())) {
                        ((EditText) child).setTextColor(color1);
                        ((Paint) wheelpaint_field.get(number_picker)).setColor(color1); // scroll wheel
                    }

                } catch (Exception e) {
                    LOG.e("BOOKER", "inner set_numberpicker_text_colour " + e.getMessage());
                }
                // Redraws so the new paint colour shows at once.
                number_picker.invalidate();
            }
        } catch (Exception e) {
            LOG.e("BOOKER", "set_numberpicker_text_colour" + e.getMessage());
        }
    }

    /**
     * Replaces NumberPicker's private selection divider drawable through reflection with a plain
     * colour; a failure is logged and leaves the default divider.
     */
    private void setDividerColor(NumberPicker picker) {
        if (picker == null)
            return;

        final int count = picker.getChildCount();

        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.ex_list_item_text_color));
                dividerField.set(picker, colorDrawable);
                picker.invalidate();
            } catch (Exception e) {
                LOG.e("BOOKER", "setDividerColor" + e.getMessage());
            }

        }
    }
}
