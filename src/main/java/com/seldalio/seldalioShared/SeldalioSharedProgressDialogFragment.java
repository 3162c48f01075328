/*
 * Shows an indeterminate progress dialog whose message comes from the fragment arguments, using
 * the please_wait string when none is given. Unless the arguments mark it cancelable, the user
 * cannot dismiss it by back key or outside touch.
 */
package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

public class SeldalioSharedProgressDialogFragment extends DialogFragment {

    /**
     * Leaves "cancelable" unset, so onCreateDialog reads false and the dialog cannot be dismissed
     * by the user.
     */
    public static SeldalioSharedProgressDialogFragment instance(String message) {
        SeldalioSharedProgressDialogFragment pdf = new SeldalioSharedProgressDialogFragment();
        Bundle b = new Bundle();
        b.putString("pd_message", message);
        pdf.setArguments(b);
        return pdf;
    }

    public static SeldalioSharedProgressDialogFragment instance(String message, boolean cancelable) {
        SeldalioSharedProgressDialogFragment pdf = new SeldalioSharedProgressDialogFragment();
        Bundle b = new Bundle();
        b.putString("pd_message", message);
        b.putBoolean("cancelable", cancelable);
        pdf.setArguments(b);
        return pdf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("pd_message");
        // Null and empty both fall back to the default text.
        if(message == null || message.length() == 0)
            message = getString(R.string.please_wait_message);

        ProgressDialog dialog  = new ProgressDialog(new ContextThemeWrapper(getActivity(),
                R.style.SeldalioAppCompat_AlertDialog));

        dialog.setMessage(message);
        dialog.setIndeterminate(true);

        boolean cancelable = getArguments().getBoolean("cancelable", false);
        if (!cancelable) {
            // setCancelable on the fragment blocks back-dismissal through the fragment, and
            // setCanceledOnTouchOutside blocks taps outside the dialog.
            setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consumes both down and up events of the back key; every other key goes on to
                // normal handling.
                if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
                    return true; // Consume the event.  Just don't dismiss the dialog.
                } else {
                    return false; // Let the system handle the key
                }
            }

        };

        // Installed only for non-cancelable dialogs, so a cancelable one still closes on back.
        if (!cancelable)
            dialog.setOnKeyListener(keyListener);

        return dialog;
    }
}
