/*
 * Shows an alert dialog whose title, message, icon, button layout and request id come from the
 * arguments bundle built by instance(). It reports each button press and any cancellation to the
 * AlertDialogListener as (requestId, button layout, result). showNeedHelpMsg and showHtmlText are
 * static and shared by all instances. instance() resets them, so SetHideNeedHelpMsg and
 * ShowHtmlText only take effect if called after instance() and before the dialog is built. The
 * listener is a plain field set through setClickListener.
 */
package com.seldalio.seldalioShared;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.widget.Button;

public class SeldalioSharedAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Button-layout codes stored under "alert-buttons"; any other value falls through to a single
     * OK button.
     */
    public static int BUTTON_OK = 0;
    public static int BUTTON_OKCANCEL = 1;
    public static int BUTTON_YESNO = 2;
    public static int BUTTON_OKCALL = 3;

    /**
     * CANCEL and NO share 0, and OK and YES share 1, so a listener tells them apart only through
     * the dialogCode argument.
     */
    public static int ALERT_CANCEL = 0;
    public static int ALERT_NO = 0;
    public static int ALERT_OK = 1;
    public static int ALERT_YES = 1;
    public static int ALERT_CALL = 2;


    /**
     * Static, so a change here affects every instance built afterwards until the next instance()
     * call.
     */
    private static boolean showNeedHelpMsg = true;
    private static boolean showHtmlText = false;

    /**
     * Applied in onCreate only on first creation; it is not kept in the arguments bundle.
     */
    private boolean allowCancel = true;

    AlertDialogListener listener = null;

    public interface AlertDialogListener {
        void onAlertDialogDone(int requestId, int dialogCode, int result);
    }


    public static SeldalioSharedAlertDialogFragment instance(int requestId, String message, String title, int buttons, int iconId) {
        return instance(requestId, message, title, buttons, iconId, true);
    }

    /**
     * Everything the dialog shows goes into the arguments bundle so onCreateDialog can read it
     * again after the fragment is recreated.
     */
    public static SeldalioSharedAlertDialogFragment instance(int requestId, String message, String title, int buttons, int iconId, boolean allowCancel) {
        SeldalioSharedAlertDialogFragment adf = new SeldalioSharedAlertDialogFragment();
        adf.setAllowCancel(allowCancel);
        Bundle bundle = new Bundle();
        bundle.putString("alert-message", message);
        bundle.putString("alert-title", title);
        bundle.putInt("alert-buttons", buttons);
        bundle.putInt("alert-icon", iconId);
        bundle.putInt("request-id", requestId);
        adf.setArguments(bundle);
        showNeedHelpMsg = true;
        showHtmlText = false;
        return adf;
    }

    public void setAllowCancel(boolean allow){
        allowCancel = allow;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // which is mapped as negative to 0, positive to 1 and neutral to 2, with ALERT_OK as the
        // default. For the BUTTON_OK layout the only button is negative, so pressing it reports
        // ALERT_NO, which is 0.
        int rid = this.getArguments().getInt("request-id");
        int buttons = this.getArguments().getInt("alert-buttons");

        if(listener != null) {
            int clicked = ALERT_OK;
            if (which == DialogInterface.BUTTON_NEGATIVE ) {
                if(buttons == BUTTON_OKCANCEL)
                    clicked = ALERT_CANCEL;
                else
                    clicked = ALERT_NO;
            }
            if (which == DialogInterface.BUTTON_POSITIVE ) {
                if(buttons == BUTTON_OKCANCEL)
                    clicked = ALERT_OK;
                else
                    clicked = ALERT_YES;
            }
            if (which == DialogInterface.BUTTON_NEUTRAL )
                clicked = ALERT_CALL;
            listener.onAlertDialogDone(rid, buttons, clicked);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancellation, such as back or a touch outside, is reported as the negative button,
        // which is result 0.
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }


    public void SetHideNeedHelpMsg ()
    {
        showNeedHelpMsg = false;
    }

    public void ShowHtmlText ()
    {  showHtmlText = true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // once recreated, the dialog fragment keeps its own saved cancel setting
        if (savedInstanceState == null)
            this.setCancelable(allowCancel);
        setStyle(STYLE_NORMAL, R.style.SeldalioAppCompat_AlertDialog);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());


        String title = this.getArguments().getString("alert-title");
        String msg = this.getArguments().getString("alert-message");
        int buttons = this.getArguments().getInt("alert-buttons");
        int icon = this.getArguments().getInt("alert-icon");

        // Telephony support gates both the appended help line and the call button.
        boolean canCall = SeldalioSharedApplication.getInstance().isTelephonySupported();

        if (title != null)
            b.setTitle(title);

        String nh = getString(R.string.need_help) + " " + getString(R.string.call_us);

        if (msg != null) {
            CharSequence m = msg;
            // The help line is appended only for BUTTON_OKCALL with telephony and showNeedHelpMsg
            // set, after "<br/>" in HTML mode or a newline otherwise.
            if(buttons == BUTTON_OKCALL && canCall && showNeedHelpMsg) {
                msg += (showHtmlText) ? "<br/>" : "\n";
                msg += nh;
                m = msg;
            }
            // In HTML mode the whole message, help line included, is parsed by Html.fromHtml;
            // otherwise it is shown as plain text.
            b.setMessage(showHtmlText ? Html.fromHtml(msg) : m);
        } else if (buttons == BUTTON_OKCALL && canCall && showNeedHelpMsg)
            b.setMessage(nh);

        if (icon != 0)
            b.setIcon(icon);

        if (buttons == this.BUTTON_OKCANCEL) {
            b.setPositiveButton(R.string.ok, this);
            b.setNegativeButton(R.string.cancel, this);
        } else if (buttons == this.BUTTON_YESNO) {
            b.setPositiveButton(R.string.yes, this);
            b.setNegativeButton(R.string.no, this);
        } else if (buttons == this.BUTTON_OKCALL) {
            b.setPositiveButton(R.string.ok, this);
            if(canCall)
                b.setNeutralButton(R.string.call_us, this);
        }
        else
            b.setNegativeButton(R.string.ok, this);

        AlertDialog ad = b.create();
        if(buttons == BUTTON_OKCALL && canCall) {
            // AlertDialog buttons only exist once the dialog is shown, so their icons are set in
            // the show listener.
            ad.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button pButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    pButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tick,0,0,0);
                    Button nButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
                    nButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.call,0,0,0);
                }
            });
        }

        return ad;
    }


    /**
     * The listener is not part of the arguments, so a recreated fragment has none until this is
     * called again.
     */
    public void setClickListener(AlertDialogListener listener) {
        this.listener = listener;
    }

}
