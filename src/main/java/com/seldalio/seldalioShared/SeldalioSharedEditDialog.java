/*
 * Builds and shows a modal text-entry dialog in code: a vertical layout with an optional title and
 * message, a three-line main text field, an optional checkbox row and an optional second notes
 * field. Callers construct it and call the setters before show(), because show() reads those
 * fields only while it builds the views. On OK, the trimmed main text and the notes go through
 * handleClick to the registered listener, together with position and groupPosition. The OK handler
 * is replaced once the dialog is visible, so a rejected entry keeps the dialog open instead of
 * closing it.
 */
package com.seldalio.seldalioShared;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SeldalioSharedEditDialog {
    /**
     * Full form: every text value is given and groupPosition stays at its default of -1.
     */
    public SeldalioSharedEditDialog(Context context, String title,
                            String msg, int position, String defVal, String notes) {
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.position = position;
        this.defVal = defVal;
        this.notes = notes;
        inflator = LayoutInflater.from(context);
    }
    /**
     * Same as the full form but with empty notes, so the notes field starts blank.
     */
    public SeldalioSharedEditDialog(Context context, String title,
            String msg, int position, String defVal) {
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.position = position;
        this.defVal = defVal;
        notes = "";
        inflator = LayoutInflater.from(context);
    }
    /**
     * Default value and notes both start empty, and groupPosition stays -1.
     */
    public SeldalioSharedEditDialog(Context context, String title,
                            String msg, int position) {
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.position = position;
        defVal = "";
        notes = "";
        inflator = LayoutInflater.from(context);
    }
    /**
     * The only constructor that sets groupPosition, which handleClick passes back unchanged;
     * default value and notes start empty.
     */
    public SeldalioSharedEditDialog(Context context, String title,
                            String msg, int position, int groupPosition) {
        this.context = context;
        this.title = title;
        this.msg = msg;
        this.position = position;
        this.groupPosition = groupPosition;
        defVal = "";
        notes = "";
        inflator = LayoutInflater.from(context);
    }
    /**
     * Common supertype so setClickListener can take either listener variant; handleClick chooses
     * which one to cast to.
     */
    interface EDDL {
    } //empty interface

    interface EditDialogDoneListener extends EDDL {
        public void OnEditDialogDone(int response, String editText, String notes, int position, int groupPosition);
    }

    interface EditDialogDoneListener2 extends EDDL {
        public void OnEditDialogDone(int response, String editText, String notes, int position, int groupPosition, boolean checked);
    }

    /**
     * The showSetHome flag decides the cast, so the listener must implement
     * EditDialogDoneListener2 when the checkbox row is on and EditDialogDoneListener otherwise. A
     * listener of the other variant throws ClassCastException. chkSetHome exists only after show()
     * has built it, so the checkbox branch relies on show() having run. With no listener set,
     * nothing happens.
     */
    public void handleClick(int whichButton, String editText, String notes) {
        if(listener != null) {
            if(showSetHome)
                ((EditDialogDoneListener2)listener).OnEditDialogDone(whichButton, editText, notes, position, groupPosition, chkSetHome.isChecked());
            else
                ((EditDialogDoneListener)listener).OnEditDialogDone(whichButton, editText, notes, position, groupPosition);
        }
    }

    /**
     * Takes either listener variant; it must match the showSetHome setting at the time of the
     * click.
     */
    public void setClickListener(EDDL listener) {
        this.listener = listener;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    /**
     * When on, the title becomes a label above the main field instead of a centred heading, and a
     * second notes field is added below.
     */
    public void showNotesFields(boolean show) {
        _showNotesFields = show;
    }

    /**
     * Turning this on also changes the listener type that handleClick expects.
     */
    public void showSetHome(boolean show) {
        showSetHome = show;
    }

    /**
     * Initial state of the checkbox, used only when show() builds the checkbox row.
     */
    public void setSetHomeState(boolean checked) {
        setHomeStateChecked = checked;
    }

    /**
     * Passing false leaves the dialog without a Cancel button; the show listener then gets null
     * for the negative button and skips it.
     */
    public void setNegativeButton(boolean showNegativeButton)
    { this.showNegativeButton = showNegativeButton; }

    /**
     * One-way switch: once called, OK rejects main text that has no letter or digit.
     */
    public void warnIfPremiseWrong()
    { warnPremiseWrong = true; }

    /**
     * Shows a short toast at the top of the screen, shakes the given view sideways through offsets
     * that shrink from 25 to 0 over 100 ms, and vibrates for the same 100 ms. Any exception from
     * this feedback is swallowed, so a failure here never stops the dialog from working.
     */
    private void warnPremiseWrong(View v) {
        try {
            Toast t = Toast.makeText(context , R.string.invalid_address, Toast.LENGTH_SHORT); //invalid_address
            t.setGravity(Gravity.TOP, 0, 0);
            t.show();

            int duration = 100;
            //start shake animation
            ObjectAnimator.ofFloat(v, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0)
                    .setDuration(duration)
                    .start();
            Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(duration);
        } catch(Exception e) {}
    }

    /**
     * (?s) lets . match line breaks, so a letter or digit on any line is enough. Example: "-\n12"
     * matches, while "- ,." and "" do not.
     */
    private boolean isPremiseValid(String premise) {
        String pattern = "(?s).*[a-zA-Z0-9]+.*"; // REGEX, at least one alphanumeric to be present, on any line
        return (premise.matches(pattern));
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    final int MAX_LENGTH = 200;
    /**
     * Maximum number of characters for the notes field, enforced by its length filter.
     */
    final int DRIVER_NOTES_MAX_LEN = 255;
    /**
     * Creates new views and a new AlertDialog on every call and stores the dialog in ad, replacing
     * any earlier one.
     */
    public void show() {
        AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.SeldalioAppCompat_AlertDialog));
        b.setCancelable(false);  //means will not be cancelled by clicking outside dialog box.
                                    // Different to click of negative button

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Converts 300 dp to pixels for the current screen; at a density of 2.0 this gives 600 px
        // of minimum width.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics());
        layout.setMinimumWidth(px);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));
        // The same conversion gives 5 dp of padding on all sides.
        px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
        layout.setPadding(px, px, px, px);

        // A centred heading is used only when the notes fields are off; the block further down
        // places the title otherwise.
        if(title != null && _showNotesFields==false) {
            TextView tvTitle = new TextView(context);
            tvTitle.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvTitle.setText(title);
            tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            tvTitle.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
            tvTitle.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

            layout.addView(tvTitle);
        }

        // Skipped for a null or empty message, so no blank row appears.
        if(msg != null && msg.length() > 0) {
            TextView tvMsg = new TextView(context);
            tvMsg.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            tvMsg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvMsg.setText(msg);
            tvMsg.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
            tvMsg.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

            layout.addView(tvMsg);
        }

        // With notes fields on, the title comes after the message and sits as a plain label
        // directly above the main field.
        if(title != null && _showNotesFields==true) {
            tvHouseNoFriendlyName = new TextView(context);
            tvHouseNoFriendlyName.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            tvHouseNoFriendlyName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvHouseNoFriendlyName.setText(title);
            tvHouseNoFriendlyName.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
            tvHouseNoFriendlyName.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

            layout.addView(tvHouseNoFriendlyName);
        }

        // Main entry field: multi-line text with suggestions turned off.
        editHouseNoFriendlyName = new EditText(new android.view.ContextThemeWrapper(context, R.style.SeldalioAppCompat_EditText));
        editHouseNoFriendlyName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editHouseNoFriendlyName.setInputType(
                InputType.TYPE_CLASS_TEXT  // 0x1
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE // 0x20000
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // 0x80000

        // Input, including pasted text, is cut off at 255 characters.
        editHouseNoFriendlyName.setFilters( new InputFilter[] { new InputFilter.LengthFilter(255) } );
        editHouseNoFriendlyName.setLines(3);
        // By default, text sits at the bottom of the three-line field.
        editHouseNoFriendlyName.setGravity(Gravity.BOTTOM);
        //only for BookJobDriverNotes
        if(notes == "bookJobDriverNotes") {
            editHouseNoFriendlyName.setGravity(Gravity.TOP + Gravity.LEFT);
        }

        // The main field gets the hint only when it is non-empty; the notes field further down
        // uses the same hintText whenever it is non-null.
        if(hintText != null && hintText.length() > 0) {
            editHouseNoFriendlyName.setHintTextColor(context.getResources().getColor(R.color.SeldalioHintColor));
            editHouseNoFriendlyName.setHint(hintText);
        }
        // Prefills the field and puts the cursor at the end; for example, a 10-character default
        // leaves the cursor at position 10.
        if(defVal != null && defVal.length() > 0) {
            editHouseNoFriendlyName.setText(defVal);
            editHouseNoFriendlyName.setSelection(defVal.length());
        }

        layout.addView(editHouseNoFriendlyName);
        // The row shows the label first and then the toggle, which starts in the state from
        // setSetHomeState.
        if(showSetHome) {
            chkSetHome = new CheckBox(context);
            chkSetHome.setChecked(setHomeStateChecked);
            chkSetHome.setButtonDrawable(R.drawable.toggle_right);
            chkSetHome.setPadding(10, 10, 10, 10);

            tvSetHome = new TextView(context);
            tvSetHome.setTextAppearance(context, android.R.style.TextAppearance_Medium);

            LinearLayout linHome = new LinearLayout(context);
            linHome.setOrientation(LinearLayout.HORIZONTAL);
            linHome.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

            tvSetHome.setText(context.getString(R.string.home_address) + "?");
            tvSetHome.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
            tvSetHome.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));

            linHome.addView(tvSetHome);
            linHome.addView(chkSetHome);

            layout.addView(linHome);
        }

        // The second field is shorter (2 lines), top-aligned and capped at DRIVER_NOTES_MAX_LEN.
        if(_showNotesFields==true) {
            tvDriverNotes = new TextView(context);
            tvDriverNotes.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            tvDriverNotes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tvDriverNotes.setText(context.getString(R.string.driver_notes) + "?");
            tvDriverNotes.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
            tvDriverNotes.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));
            layout.addView(tvDriverNotes);

            editDriverNotes = new EditText(new android.view.ContextThemeWrapper(context, R.style.SeldalioAppCompat_EditText));
            editDriverNotes.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            editDriverNotes.setInputType(
                    InputType.TYPE_CLASS_TEXT  // 0x1
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE // 0x20000
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // 0x80000
            editDriverNotes.setFilters( new InputFilter[] { new InputFilter.LengthFilter(DRIVER_NOTES_MAX_LEN) } );
            editDriverNotes.setLines(2);
            editDriverNotes.setGravity(Gravity.TOP + Gravity.LEFT);

            if(hintText != null) {
                editDriverNotes.setHintTextColor(context.getResources().getColor(R.color.SeldalioHintColor));
                editDriverNotes.setHint(hintText);
            }

            // Prefills the notes field with whatever notes the constructor or setNotes supplied.
            if(notes != null && notes.length() > 0) {
                editDriverNotes.setText(notes);
            }
            layout.addView(editDriverNotes);
        }

        b.setView(layout);

        // Placeholder listener; the real OK handling is attached in the show listener below, once
        // the buttons exist.
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });

        if(showNegativeButton) {
            b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { }
            });
        }
        // The final local copy lets the listeners below refer to this dialog, while the field
        // keeps the same reference.
        final AlertDialog ad = this.ad =  b.create();

        // Each time the main field gains focus, the keyboard is forced visible and the window
        // pans, so the field stays on screen.
        editHouseNoFriendlyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        });

        // AlertDialog buttons can be fetched only after the dialog is shown, so styling and
        // handlers are set here.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // button listeners are replaced here so the dialog stays open when the input is rejected
                Button bp= ad.getButton(AlertDialog.BUTTON_POSITIVE);
                bp.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
                bp.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));
                bp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Trimmed, so input made only of spaces counts as empty.
                        String editText = editHouseNoFriendlyName.getText().toString().trim();

                        // isMandatory starts false; when it is true, an empty entry makes OK do
                        // nothing and the dialog stays open.
                        if (editText.length() > 0 || isMandatory == false ){
                            // Stays empty when the notes fields are hidden, because
                            // editDriverNotes is then never created.
                            String driverNotes = "";
                            if(_showNotesFields) {
                                driverNotes = editDriverNotes.getText().toString().trim();
                            }
                            //For BookJobDriverNotes
                            if(notes=="bookJobDriverNotes") {
                                driverNotes = notes;
                            }

                            // Example: after warnIfPremiseWrong(), the entry "---" has no letter
                            // or digit, so the field shakes, the listener is not called and the
                            // dialog stays open for correction.
                            boolean dismiss = true;
                            if (warnPremiseWrong && !isPremiseValid(editText)) {
                                warnPremiseWrong(editHouseNoFriendlyName); //shake the edit field and show a warning
                                dismiss = false;
                            }

                            if (dismiss) {
                                // The listener is notified before the dialog closes.
                                handleClick(DialogInterface.BUTTON_POSITIVE, editText, driverNotes);
                                ad.dismiss();
                            }
                        }
                    }
                });

                // Cancel only dismisses the dialog; the listener is never told about it.
                Button bn = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
                if(bn != null) { // not showing the negative button for some edit fields
                    bn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ad.dismiss();
                        }
                    });
                    bn.setTextColor(context.getResources().getColor(R.color.SeldalioSecondaryColor));
                    bn.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColor));
                }
            }
        });
        ad.show();
    }

    Context context;
    String title;
    String msg;
    String defVal;
    /**
     * Must implement the listener variant that matches showSetHome, because handleClick casts it.
     */
    EDDL listener;
    String hintText = null;
    EditText editHouseNoFriendlyName;
    EditText editDriverNotes;
    CheckBox chkSetHome;
    TextView tvHouseNoFriendlyName;
    TextView tvDriverNotes;
    TextView tvSetHome;
    int position;
    /**
     * Stays -1 unless the constructor that takes groupPosition is used.
     */
    int groupPosition = -1;
    String notes;
    boolean _showNotesFields = false;
    boolean showSetHome = false;
    boolean setHomeStateChecked = false;
    boolean showNegativeButton = true;
    boolean isMandatory = false;
    /**
     * Set only through warnIfPremiseWrong() and never reset.
     */
    private  boolean warnPremiseWrong = false;
    /**
     * Most recent dialog created by show().
     */
    AlertDialog ad;
    LayoutInflater inflator;
}
