/*
 * Shows a non-cancellable progress dialog while a job's card payment is pending, polling the
 * server with ResolveStatus requests until the job's status turns non-zero. It then merges the
 * result into the stored job and saved cards and reports a DISMISS_STATUS to the listener. Polling
 * starts in onResume and stops in onPause through a Handler and Runnable pair, gated by
 * canContinuePolling. A Cancel button asks for confirmation and sends a Cancel request, going
 * through a login step and retrying when the server rejects the session. The static askCardDefault
 * flag lets updateResolveStatus ask for a "set as default card" prompt, which the poll callback
 * then shows.
 */
package com.seldalio.seldalioShared;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.Status;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Cancel;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.ResolveStatus;

import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class SeldalioSharedCardPayProgressDialog extends DialogFragment {
    /**
     * Compared with registerError in the Register response; only this value lets loginAndTryCancel
     * retry the cancel.
     */
    public static final int REG_ERROR_REGISTRATION_OK = 1;
    /**
     * Sent as the phase of the Register request that renews the login before a cancel retry.
     */
    public static final int REG_PHASE_LOGIN = 4;
    /**
     * When the resolved status carries this cancelReason, the dialog reports
     * JOB_STATUS_CARD_DECLINED instead of JOB_STATUS_UPDATED.
     */
    public static final int PUSH_NOTIF_CANCEL_REASON_CARD_DECLINED = 4;
    /**
     * Static, so it is shared by every instance; updateResolveStatus sets it when an authorised
     * card is added while no cards are stored, and it is cleared in onCreateView, before the
     * prompt and by resetPromotCardFlag.
     */
    static boolean askCardDefault = false;
    Handler handlerPoll = null;
    Runnable runnablePoll = null;
    boolean isPolling = false;
    /**
     * Set false once the server reports offline or a non-zero status; the poll runnable then stops
     * rescheduling itself.
     */
    boolean canContinuePolling = true;
    /**
     * Delay between polls; the first poll runs after REFRESH_UNRES_JOB_FIRST_INT_MILLI, so
     * requests go out at about 0.5 s, 5.5 s, 10.5 s and so on.
     */
    int REFRESH_UNRES_JOB_INTERVAL_MILLI = 5000;
    int REFRESH_UNRES_JOB_FIRST_INT_MILLI = 500;
    //used in poll check
    int _exception = 0;
    /**
     * The check runs before the increment, so the dialog gives up on the fourth caught exception:
     * counts 0, 1 and 2 pass, and at 3 it stops.
     */
    final int MAX_EXCEPTION = 3;
    /**
     * Kept so the confirmation can be closed when a status arrives or the dialog itself is
     * dismissed.
     */
    SeldalioSharedAlertDialogFragment cancelWarnAlert = null;
    SeldalioSharedLoginDialog seldalioSharedLoginDialog = null;
    SeldalioSharedAlertDialogFragment displayAlert = null;
    /**
     * Replaced by the job that updateResolveStatus returns once a status is resolved.
     */
    Job job;
    ICardProgressDismissListener iCardProgressDismissListener;

    /**
     * Constructor to instantiate CardPayProgressDialog
     *
     */
    @SuppressLint("ValidFragment")
    public SeldalioSharedCardPayProgressDialog(Job _job, ICardProgressDismissListener listener) {
        job = _job;
        iCardProgressDismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove the default top title bar
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SeldalioAppCompat_AlertDialog);

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Back presses are ignored, so the dialog closes only on a resolved status, a cancel
        // result or repeated poll errors.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // do nothing
            }
        };
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.card_progress, container, false);
        Button canceljob = (Button) v.findViewById(R.id.buttonCardProgressCancel);
        canceljob.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                warnAndCancelJob();
            }
        });
        // Clears any prompt request left over from an earlier dialog, since the flag is static.
        askCardDefault = false;
        return v;
    }

    @Override
    public void onResume() {
        LOG.i("BOOKER", "CardPayProgress dialog onResume");
        // Set on every resume so the dialog stays centred and cannot be dismissed by touching
        // outside or by cancel.
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        super.onResume();

        // check if the status was cancelled - ie if it was a cancel request then we can stop right here
        if (job.jobStatus.status != 7 && job.jobStatus.status != 6)
            startPolling();
        else {
            // The job is already cancelled (status 7 or 6), so the listener is told
            // JOB_CANCELLED_OK and no polling starts.
            iCardProgressDismissListener.OnProgressDismissed(DISMISS_STATUS.JOB_CANCELLED_OK);
            getDialog().dismiss();
        }
    }

    @Override
    public void onPause() {
        // onResume builds a fresh Handler and Runnable, so a pause followed by a resume restarts
        // the first short delay.
        stopPolling();
        super.onPause();

    }

    private void startPolling() {
        LOG.i("BOOKER", "CardPayProgressDialog startPolling");
        // A Handler built with no arguments posts to the looper of the thread that calls
        // startPolling.
        handlerPoll = new Handler();
        runnablePoll = new Runnable() {
            public void run() {
                try {
                    // The next tick is posted right after the request is sent, not after its
                    // reply, so a slow reply can overlap the next request.
                    if (canContinuePolling) {
                        refreshUnresolvedJobStatus();
                        handlerPoll.postDelayed(runnablePoll, REFRESH_UNRES_JOB_INTERVAL_MILLI);
                    } else
                        handlerPoll.removeCallbacks(runnablePoll);
                } catch (Exception e) {
                    LOG.i("BOOKER", "Error in card prog dlg startPolling removeCallbacks ~" + e.getMessage());
                }

            }
        };
        handlerPoll.postDelayed(runnablePoll, REFRESH_UNRES_JOB_FIRST_INT_MILLI);
    }

    private void refreshUnresolvedJobStatus() {
        try {
            isPolling = true;
            ResolveStatus rs = new ResolveStatus();
            rs.req.uuid = job.jobuuid;
            // The uuid is always sent; the job id is added only once the server has assigned a
            // positive one.
            if (job.jobid > 0)
                rs.req.job = job.jobid;
            JsonReqRespHandler jsonRSHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {

                    LOG.i("BOOKER", "card prog dlg refreshUnresolvedJobStatus result =" + result);
                    isPolling = false;

                    ResolveStatus rs = new ResolveStatus();
                    Object resp = rs.response(result);
                    // A missing or error reply leaves canContinuePolling true, so the next tick
                    // simply asks again.
                    if (resp == null || rs.isErrorObj(resp))
                        return;
                    // Offline stops polling but leaves the dialog open.
                    if (rs.isOfflineObj(resp)) {
                        canContinuePolling = false;
                        return;
                    }
                    rs.resp = (ResolveStatus.ResolveStatusResponse) resp;
                    // Only the first status entry is read.
                    Status status = rs.resp.status.get(0);

                    // Zero means the job is still unresolved; any other value ends polling and
                    // leads to a dismiss.
                    if (status.status != 0) {
                        canContinuePolling = false;

                        // Closes a pending "cancel job?" confirmation so the user cannot cancel a
                        // job that has just resolved; failures here are ignored.
                        if (cancelWarnAlert != null)
                            try {
                                cancelWarnAlert.dismiss();
                            } catch (Exception ee) { // kill all exception

                            }
                        // Also writes the result into JobBookings and may set askCardDefault, so
                        // it must run before the flag is checked below.
                        job = updateResolveStatus(rs.resp);
                        DISMISS_STATUS dismiss_status;
                        if (status.cancelReason == PUSH_NOTIF_CANCEL_REASON_CARD_DECLINED)
                            dismiss_status = DISMISS_STATUS.JOB_STATUS_CARD_DECLINED;
                        else
                            dismiss_status = DISMISS_STATUS.JOB_STATUS_UPDATED;

                        // ask to set card as def if the job success and no default card
                        if (SeldalioSharedCardPayProgressDialog.askCardDefault && dismiss_status == DISMISS_STATUS.JOB_STATUS_UPDATED) {
                            SeldalioSharedCardPayProgressDialog.askCardDefault = false;
                            askCardDefaultAndDismiss(dismiss_status);
                        } else {
                            iCardProgressDismissListener.OnProgressDismissed(dismiss_status);
                            getDialog().dismiss();
                        }


                    }
                }
            });

            jsonRSHandler.sendJSON(getActivity(), rs, false, null);

        } catch (Exception e) {
            // Exceptions raised while building or sending the request are counted; replies that
            // fail never reach this catch.
            if (_exception >= MAX_EXCEPTION) {
                LOG.i("BOOKER", "Error in card prog dlg refreshUnresolvedJobStatus " + e.getMessage());
                stopPolling();
                getDialog().dismiss();
                iCardProgressDismissListener.OnProgressDismissed(DISMISS_STATUS.PROGRESS_ERROR);
            }
            _exception++;
        }

    }


    /**
     * Asks whether to make the card the default payment; either answer then reports dismiss_status
     * and closes this dialog.
     */
    private void askCardDefaultAndDismiss(final DISMISS_STATUS dismiss_status) {


        SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.set_as_def_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestId, int buttons, int clicked) {
                if (clicked == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                    List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
                    if (null != cards) {
                        // Yes marks the first stored card as default and sets def_payment_type to
                        // 1 before persisting the settings.
                        cards.get(0).isDefault = true;
                        DefaultSettings.getInstance().getSettings().def_payment_type = 1;
                        DefaultSettings.getInstance().update();  // persist changes
                    }
                }
                iCardProgressDismissListener.OnProgressDismissed(dismiss_status);
                getDialog().dismiss();

            }
        });
        adf.show(getFragmentManager(), null);

    }


    /**
     * Lets other code see whether a default-card prompt is pending.
     */
    public static boolean promptCardDefault() {

        return askCardDefault;

    }

    public static void resetPromotCardFlag() {

        askCardDefault = false;

    }


    /**
     * Copies the first status of the reply into JobBookings' unresolved job, then merges the first
     * resolve entry: authorisation, price, review, valid addresses, vias and card. It expects an
     * unresolved job to exist, because the lines before the try are unguarded. It returns that
     * job.
     */
    public static Job updateResolveStatus(ResolveStatus.ResolveStatusResponse rsResp) {
        JobBookings jb = JobBookings.getInstance();
        Map.Entry<Integer, Job> entry = jb.getUnresolvedJob();
        Status status = rsResp.status.get(0);
        Job rj = entry.getValue();
        Integer key = entry.getKey();
        // Status and job id are set even when the reply has no resolve list; jb.update is reached
        // only when a resolve entry is present.
        rj.jobStatus = status;
        rj.jobid = status.job;
        rj.jobStatus.cancelReason = status.cancelReason;
        LOG.i("BOOKER", "updateResolveStatus status = " + rj.jobStatus.status + " job id =" + status.job);
        try {


            if (rsResp.resolve != null) {
                ResolveStatus.Resolve r = rsResp.resolve.get(0);
                if (r != null) {
                    rj.authorised = r.authorised;
                    rj.priceAvailable = r.priceAvailable;
                    rj.price = r.price;
                    rj.review = r.review;
                    // Pickup and dropoff are replaced only by valid addresses, so an incomplete
                    // reply keeps the booked ones.
                    if (r.pickup != null && r.pickup.isValid())
                        rj.pickup = r.pickup;
                    if (r.dropoff != null && r.dropoff.isValid())
                        rj.dropoff = r.dropoff;

                    // Vias are written by index; a null entry leaves the existing via at that
                    // position.
                    if (r.via != null && (r.via.size() > 0)) {
                        for (int i = 0; i < r.via.size(); i++) {
                            Address viaadd = r.via.get(i);
                            if (viaadd != null)
                                rj.vias.setVia(i, viaadd);
                        }
                    }

                    // update card
                    if (r.authorised) {
                        // An empty or missing card string skips all card handling, leaving rj.card
                        // as it was.
                        if (r.card != null && r.card.length() > 0) {
                            // check to see if this is a card in our system
                            boolean found = false;
                            List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
                            if (null != cards)
                                for (CreditCard cc : cards) {
                                    // Stored cards are matched by PAN; on a match, a missing or
                                    // different expiry is overwritten with the server's and saved.
                                    if (cc.isPanEquals(r.card)) {
                                        found = true;
                                        if (cc.expiry == null || !cc.expiry.equalsIgnoreCase(r.expiry)) {
                                            // update the default settings cc with newer expiry
                                            cc.expiry = r.expiry;
                                            DefaultSettings.getInstance().update();
                                        }

                                        break;

                                    }

                                }
                            // if not found, add it to the stored cards
                            CreditCard c = new CreditCard();
                            c.pan = r.card;
                            c.expiry = r.expiry;


                            // The job always gets a new CreditCard with the server's PAN and
                            // expiry, whether or not a stored card matched.
                            rj.card = c;
                            if (!found) {
                                // When no card was stored before this one is added, askCardDefault
                                // is raised so the dialog can offer to make it the default.
                                if(DefaultSettings.getInstance().getSettings().initCards().size()<=0)
                                    askCardDefault = true;
                                DefaultSettings.getInstance().getSettings().cards.add(c);
                                DefaultSettings.getInstance().update();
                            }
                        }


                    } else {
                        //Update Job status to 7 (Job cancelled) since we have job.authorised=false
                        rj.jobStatus.status = 7;
                    }
                    // Writes the merged job back under the key it was read with.
                    jb.update(rj, key);
                }
            }

        } catch (Exception ee) {
            // Errors during the merge are only logged; the job returns with whatever fields were
            // set before the failure.
            LOG.i("BOOKER", "CardProgressDialog updateResolveStatus error " + ee.getMessage());

        }

        return rj;
    }


    /**
     * Can be called more than once: the null check skips removal when polling never started, and
     * both references are cleared afterwards.
     */
    private void stopPolling() {
        if (null != handlerPoll)
            handlerPoll.removeCallbacks(runnablePoll);
        runnablePoll = null;
        handlerPoll = null;

    }

    /**
     * Runs from the Cancel button and sends the cancel request only after the user confirms.
     */
    protected void warnAndCancelJob() {

        cancelWarnAlert = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.r_u_sure_cancel_job), getString(R.string.cancel_job), SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        cancelWarnAlert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestId, int buttons, int clicked) {
                if (clicked == SeldalioSharedAlertDialogFragment.ALERT_YES)
                    cancelJob();
            }
        });
        cancelWarnAlert.show(getFragmentManager(), null);
    }

    /**
     * Builds a Cancel request from the job id, a fixed reason and the current user's session and
     * id; it is called again after a successful login.
     */
    private void cancelJob() {

        Cancel c = new Cancel();
        c.req.job = job.jobid;
        c.req.reason = getString(R.string.card_progress_job_cancel_reason);
        c.req.session = UserInfo.getInstance().getUser().session;
        c.req.userID = UserInfo.getInstance().getUser().userID;
        JsonReqRespHandler jsonReq = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                LOG.i("BOOKER", "Cancel req (from card pay progress dialog) result : " + result);
                Cancel cancel = new Cancel();
                Object obj = cancel.response(result);
                // Polling stops on any reply, before the outcome is known, so a status cannot
                // arrive while the cancel result is shown.
                stopPolling();
                boolean cancelled = true;
                if ((obj != null) && !cancel.isErrorObj(obj) && !cancel.isOfflineObj(obj)) {
                    cancel.resp = (Cancel.CancelResponse) obj;
                    // access 0 means the request was accepted; 3 and 4 show a message and a login
                    // dialog, and 5 renews the login silently and retries.
                    if (cancel.resp.access == 0) {

                        // Either status 7 or 6 counts as a successful cancel; any other status is
                        // reported as a failed cancel.
                        if (cancel.resp.status == 7
                                || cancel.resp.status == 6) {
                            String okMsg = getString(R.string.cancel_booking_success);
                            // For paymentType 1, when the server says a refund is needed, a line
                            // asking the user to contact the company is added.
                            if ((job.paymentType == 1) && cancel.resp.needsRefund) {
                                okMsg += "\n";
                                okMsg += getString(R.string.please_contact_for_cc_refund, getString(R.string.company_name));
                            }
                            displayMessageAndDismiss(okMsg, cancelled);


                        } else {
                            displayMessageAndDismiss(getString(R.string.cancel_booking_failed), false);
                        }

                    } else if (cancel.resp.access == 3) {
                        String msg = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
                        displayMessageAndLogin(msg);
                    } else if (cancel.resp.access == 4) {
                        displayMessageAndLogin(getString(R.string.user_not_activated));
                    } else if (cancel.resp.access == 5) {
                        loginAndTryCancel();
                    }

                } else {
                    // Covers a missing, error or offline reply; the connection-failure note is
                    // added and the result is reported as not cancelled.
                    String msg = getString(R.string.cancel_booking_failed) + "\n(" + getString(R.string.conn_server_failed) + ")";
                    displayMessageAndDismiss(msg, false);
                }
            }
        });

        jsonReq.sendJSON(getActivity(), c, getString(R.string.requesting_job_cancel));
    }

    /**
     * Renews the session with a login-phase Register request; on success the cancel is sent again,
     * otherwise the user is sent to the login dialog.
     */
    private void loginAndTryCancel() {
        Register register = new Register();
        register.req.phase = REG_PHASE_LOGIN;
        JsonReqRespHandler jsonRegistrationReqHandler = new JsonReqRespHandler(
                new AsyncTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(String result) {
                        Register register = new Register();
                        Object obj = register.response(result);
                        if ((obj != null) && !register.isOfflineObj(obj) && !register.isErrorObj(obj)) {
                            register.resp = (Register.RegisterResponse) obj;
                            if (register.resp.registerError == REG_ERROR_REGISTRATION_OK) {
                                cancelJob();
                            } else {
                                displayMessageAndLogin(getString(R.string.user_login_session_failed));
                            }
                        } else {
                            displayMessageAndLogin(getString(R.string.user_login_session_failed));
                        }
                    }
                }
        );
        jsonRegistrationReqHandler.sendJSON(getActivity(), register,
                getString(R.string.please_wait_message));
    }

    /**
     * Shows the message as a toast, then opens the login dialog; a successful login sends the
     * cancel again.
     */
    private void displayMessageAndLogin(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        try {
            seldalioSharedLoginDialog = new SeldalioSharedLoginDialog(getActivity(),
                    R.style.SeldalioAppCompat_AlertDialog, new SeldalioSharedLoginDialog.LoginDialogResponseListener() {
                @Override
                public void OnLoginOk() {
                    cancelJob();
                }
            });
        } catch (Exception ee) {
            LOG.i("BOOKER", "Error in displayMessageAndLogin " + ee.getMessage());
        }
        seldalioSharedLoginDialog.setSupportFragmentManager(getFragmentManager());
        seldalioSharedLoginDialog.show();
    }

    /**
     * Shows the message with a single OK button; pressing it reports the cancel result and
     * dismisses this dialog.
     */
    private void displayMessageAndDismiss(String message, final boolean cancelled) {
        displayAlert = SeldalioSharedAlertDialogFragment.instance(0, message, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        displayAlert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestId, int buttons, int clicked) {
                handleCancelJobMessage(cancelled);

            }
        });
        displayAlert.show(getFragmentManager(), null);
    }

    private void handleCancelJobMessage(boolean cancelled) {
        // true maps to JOB_CANCELLED_OK and false to JOB_CANCELLED_ERROR.
        iCardProgressDismissListener.OnProgressDismissed(cancelled ? DISMISS_STATUS.JOB_CANCELLED_OK : DISMISS_STATUS.JOB_CANCELLED_ERROR);
        getDialog().dismiss();

    }

    /**
     * Closes any alert or login dialog this fragment opened so none outlives it; any exception
     * while closing them is ignored.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        try {
            if(null!=cancelWarnAlert) {
                cancelWarnAlert.dismiss();
                cancelWarnAlert=null;
            }
            if(null!=displayAlert) {
                displayAlert.dismiss();
                displayAlert = null;
            }
            if(null!=seldalioSharedLoginDialog) {
                seldalioSharedLoginDialog.dismiss();
                seldalioSharedLoginDialog = null;
            }
        }catch(Exception e)
        {

        }
    }


    /**
     * Receives a single outcome when the dialog closes.
     */
    interface ICardProgressDismissListener {
        void OnProgressDismissed(SeldalioSharedCardPayProgressDialog.DISMISS_STATUS status);
    }

    /**
     * Outcomes reported to the listener: resolved, card declined, cancel succeeded, cancel failed,
     * or polling gave up after repeated errors.
     */
    public enum DISMISS_STATUS {JOB_STATUS_UPDATED, JOB_STATUS_CARD_DECLINED, JOB_CANCELLED_OK, JOB_CANCELLED_ERROR, PROGRESS_ERROR}


}
