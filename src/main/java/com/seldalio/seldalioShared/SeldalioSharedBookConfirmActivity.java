/*
 * Shows one booked job, taken from the application's current job, and lets the user cancel, edit,
 * rebook, book a return, delete, track, save its addresses as favourites or leave feedback, with a
 * navigation drawer around it. onCreate reads intent extras into mode flags, then builds the
 * screen through InitControls, or first refreshes a completed job's price and addresses with a
 * resolve-status request. A delayed job-status refresh may rebuild the screen again. Cancelling
 * goes through a reason dialog and a cancel request answered in onTaskComplete; a rejected session
 * leads to a register request and login dialog that resend the cancel.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.adapters.SeldalioSharedVehTypeAdapter;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.Answer;
import com.seldalio.common.Question;
import com.seldalio.common.Status;
import com.seldalio.common.Vias;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Cancel;
import com.seldalio.verbs.JobStatus;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.ResolveStatus;
import com.seldalio.verbs.Verb;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedBookConfirmActivity extends FragmentActivity  implements View.OnClickListener,
		AsyncTaskCompleteListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, SeldalioSharedApplication.SyncServerListener, EasyPermissions.PermissionCallbacks {
	/**
	 * Request id given to the alert dialogs that report a cancel reply; onAlertDialogDone logs it
	 * but chooses its action only from the buttons and the clicked result.
	 */
	int CANCEL_REQ = 1;
	
	

	/**
	 * EasyPermissions request code; the AfterPermissionGranted annotation on contactTaxiCompany
	 * uses the same value, so the method runs again once CALL_PHONE is granted.
	 */
	private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK = 401;
	
	/**
	 * Header view; its icon switches between home and exit as the drawer closes and opens.
	 */
	SeldalioSharedSaveCancelView viewSaveCancelBookJob;
	
	
	TextView tvVehType;
	TextView tvPayType;
	TextView tvQuotation;
	TextView tvPickupTime;
	TextView tvPickup;
	TextView tvDropoff;
	TextView tvAdvSettings;
	TextView tvAccRefs;
	TextView tvPayable;
	TextView tvLoyVoucher;
	
	
	TextView tvQuotationTitle;
	
	ImageButton bOverflowMenu;
	LinearLayout lOverflowMenu;

	
	Button bBookAgain;
	Button bBookReturn;
	Button bAddToFav;
	
	
	Button bEditJob;
	Button bDeleteJob;
	Button bCancelJob;
	Button bViewReceipt;
	Button buttonFeedback;
	Button buttonDone;
	Button buttonCancelJob;
	Button buttonTrackJob;
	
	/**
	 * The reason picked from the list and the typed reason; both are reset whenever the reason
	 * dialog opens, and cancelJobWithReason sends the list reason in preference to the typed one.
	 */
	String userCancelReasonFromList = "";
	String userCancelReasonEntered = "";
	
	/**
	 * True when showing a past booking: it is set from the PREV_BOOK_VIEW_MODE extra, or forced
	 * true in InitControls when showDone holds. In this mode edit, track and cancel are hidden,
	 * and delete and receipt may show.
	 */
	boolean prevBookViewMode = false;
	
	TextView tvViewBookingStatus;
	TextView tvViewBookingRefNo;

	
	TextView tvViewjobVia;
	LinearLayout linViewJobVia;
	LinearLayout linViewBookingStatus;
	
	
	Question[] questions;
	Answer[] answers;
	
	boolean showDone = false;
	/**
	 * Set when the REBOOK extra is present; InitControls then at once forwards to the main
	 * activity with rebook extras.
	 */
	boolean isRebook = false;
	
	ImageButton fbButton;
	ImageButton twitterButton;
	
	boolean showFeedbackUrl = false;
	/**
	 * In past-booking mode this holds job.review and is opened by the receipt button;
	 * openViewReceiptLink may prefix it with a scheme.
	 */
	String feedbackUrl = null;
	
	/**
	 * The job shown; refreshJob swaps it for the stored active job with the same id after a status
	 * refresh.
	 */
	Job job;
	/**
	 * When true, gotoHome only finishes this activity and ignores its fragment argument. It is set
	 * by the PREV_BOOK_VIEW_MODE extra and cleared by Done, by a drawer pick and by a successful
	 * cancel.
	 */
	boolean backToBookings = false;
	/**
	 * Chooses where onAlertDialogDone goes: home after a successful cancel, otherwise previous
	 * bookings.
	 */
	boolean bookingCancelled = false;
	
	/**
	 * Key of the job in the JobBookings store; a cancel reply's status is written back only when
	 * this is above zero.
	 */
	Integer jobDbId = -1;
	
	/**
	 * Kept so onStop can dismiss them; a non-null feedDlg also keeps showFeedbackDialogOnStart
	 * from opening a second feedback dialog.
	 */
	SeldalioSharedViaDialog viaDlg = null;
	SeldalioSharedFeedbackDialog feedDlg = null;

	@Override
	public void onAlertDialogDone(int requestId, int buttons, int clicked) {
		LOG.i("BOOKER", "requestIdL: " + requestId + ", buttons: " + buttons + ", clicked: " + clicked);
		// OK or Cancel on a dialog that has an OK-type button set leaves the screen. For example,
		// after a successful card cancel (BUTTON_OKCALL), OK finds bookingCancelled true and
		// backToBookings false, so the main activity opens at home. The Call result instead rings
		// the company and stays here.
		if((clicked == SeldalioSharedAlertDialogFragment.ALERT_CANCEL || clicked == SeldalioSharedAlertDialogFragment.ALERT_OK)&&
				(buttons == SeldalioSharedAlertDialogFragment.BUTTON_OK || buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL ||
				buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL)){
			if(bookingCancelled)
				gotoHome();
			else
				gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		}else if(clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL)
			contactTaxiCompany();

	}

	@AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK)
	private void contactTaxiCompany() {
		String[] perms = {Manifest.permission.CALL_PHONE};
		if (EasyPermissions.hasPermissions(this, perms)) {
			SeldalioSharedApplication.getInstance().callTaxiCompany();
		} else {
			// Ask for one permission
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
					RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK, perms);
		}
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
			mDrawerLayout.closeDrawer(mDrawerContainer);
		} else if(lOverflowMenu != null && lOverflowMenu.getVisibility() == View.VISIBLE){
			lOverflowMenu.setVisibility(View.GONE);
		}else{
			gotoHome(SeldalioDefs.FRAG_POS_HOME);
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		LOG.i("BOOKER", "CLICK ID: " + id);

		if(id == R.id.imageButtonBack){
			if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
				mDrawerLayout.closeDrawer(mDrawerContainer);
			} else {
				mDrawerLayout.openDrawer(mDrawerContainer);
			}
		}else if(id == R.id.buttonDone){
			// Clearing backToBookings makes gotoHome open the main activity at home instead of
			// just finishing.
			backToBookings = false;
			gotoHome();
		}else if(id == R.id.bViewReceipt){
			openViewReceiptLink();
		}else if(id == R.id.buttonFeedback){
			showFeedbackDialog();
		}else if(id == R.id.textViewBookJobVia){
			showViaDialog();
		}else if(id == R.id.buttonCancelJob || id == R.id.bCancelJob){
			cancelJob();
			LOG.i("BOOKER", "CANCEL JOB");
		}else if(id == R.id.buttonBookedViewTrackVehicle){
			// Tracking, rebooking, editing and deleting are all handed to the main activity with
			// CLEAR_TOP, the previous-bookings fragment and a job-id extra that names the action.
			int jobId = job.jobid;
			Intent intent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			intent.putExtra("TRACK_JOB", jobId);
			startActivity(intent);
		}else if(id == R.id.overflowButton){
            lOverflowMenu.setVisibility(lOverflowMenu.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
        }else if(id == R.id.bBookReturn){
			// The two booleans are passed to bookJobAgain as they stand; the voucher check runs
			// first.
			Analytics.trackEvent(getString(R.string.aca_booking_return));
			checkVoucherAvailable();
			SeldalioSharedApplication.getInstance().bookJobAgain(job,true,false,this,getSupportFragmentManager());
		}else if(id == R.id.bBookAgain){
			checkVoucherAvailable();
			int jobId = job.jobid;
			Intent intent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			// REBOOK_JOB and REBOOK_JOB2 both carry the same job id.
			intent.putExtra("REBOOK_JOB", jobId);
			intent.putExtra("REBOOK_JOB2", jobId);
			
			startActivity(intent);
		}else if(id == R.id.bEditJob){
			// Editing is refused for status 0, 3, 4 or 5 with an alert that offers Call; the
			// overflow menu is hidden first so it does not stay open behind the alert.
			if(job.jobStatus.status == 5 || job.jobStatus.status == 0 || 
					job.jobStatus.status == 3 || job.jobStatus.status == 4 ){
				if(lOverflowMenu!= null && lOverflowMenu.getVisibility()==View.VISIBLE)
					lOverflowMenu.setVisibility(View.GONE);
				SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0,
						getString(R.string.unable_to_edit_booking), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), "alert");
			}
			else{
				// The job is marked as replacing its own id before the main activity receives
				// EDIT_JOB.
				job.replaces = job.jobid;
				int jobId = job.jobid;
				Intent intent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				intent.putExtra("EDIT_JOB", jobId);				
				startActivity(intent);
			}
			
		}else if(id == R.id.bDeleteJob){
			int jobId = job.jobid;
			Intent intent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			intent.putExtra("DELETE_JOB", jobId);
			startActivity(intent);
		}else if(id == R.id.bAddToFav){
			// Add address as favourite.
			try{
				// With vias, each valid via not already a favourite is inserted; pickup and
				// dropoff are used only when the job has no vias. Any exception is logged and
				// dropped, and the completed dialog below still shows even if nothing was added.
				Job j = job;
				FavAddress fa = FavAddress.getInstance();
				Map<Integer, Address> fadds = fa.getFavAddress();
				
				if(j != null){
					if(j.vias != null && j.vias.getCount() > 0){
						Address add;
						int ac = j.vias.getCount();
						for(int index=0; index<ac; index++){
							add = j.vias.getAddress(index);
							if(add.isValid())
							if(!favAddressExists(fadds, add)){
								// The title is cut from the address text by getTitle and set on
								// the job's address object before it is inserted.
								add.title = getTitle(add.toString());
								fa.insert(add);
							}
						}
					}else{
						Address temp = j.pickup;
						if(temp.isValid()){
							if(!favAddressExists(fadds, temp)){
								temp.title = getTitle(temp.toString());
								fa.insert(temp);
							}
						}
						temp = j.dropoff;
						if(temp.isValid()){
							if(!favAddressExists(fadds, temp)){
								temp.title = getTitle(temp.toString());
								fa.insert(temp);
							}
						}
					}
				}
			}catch(Exception ex){
				LOG.i("BOOKER", "Error in addAsFav " + ex.getMessage());
			}			
			SeldalioSharedAlertDialogFragment adf =
					SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.status_completed),
							getString(R.string.fav_address), SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
			adf.show(getSupportFragmentManager(), null);
			
		}
			
		
	}
	private void cancelJob(){
		// Cancelling is offered only when the status is not 5 and the application allows cancels;
		// otherwise an alert offers Call, and its OK leaves through onAlertDialogDone.
		if(job.jobStatus.status != 5 && SeldalioSharedApplication.getInstance().canCancelJobs()){
			showCancelReasonDialog();	
		}else{				
			SeldalioSharedAlertDialogFragment adf =
					SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.unable_to_cancel_booking),
							null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);	
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), "alert");
		}
	}
	@Override
	public void ServerSynched(boolean isSynched) {
		LOG.i("BOOKER","SERVER SYNC = "+isSynched+", validating login");
		validateLogin();
	}
	private void openViewReceiptLink(){
		try{
			// The receipt link may arrive without a scheme
			if(!feedbackUrl.startsWith("http://") && !feedbackUrl.startsWith("https://")) {
				feedbackUrl = "http://" + feedbackUrl;
			}
			Uri fbUri = Uri.parse(feedbackUrl);
			Intent fb = new Intent(Intent.ACTION_VIEW, fbUri);
			// NEW_TASK with MULTIPLE_TASK opens the viewer in a task of its own.
			fb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(fb);
		}catch(Exception ex){
			
		}
	}
	private void showViaDialog(){
		// Read-only, full-width list of the job's vias that closes on an outside touch.
		viaDlg = new SeldalioSharedViaDialog(this, R.style.ViaDialogSlide, job);
		viaDlg.setCanceledOnTouchOutside(true);
		viaDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		viaDlg.setRowsEditable(false);
		viaDlg.show();
	}
	private void showFeedbackDialog(){
		// The feedback dialog gets the questions, answers and job id, plus the job itself.
		feedDlg = new SeldalioSharedFeedbackDialog(this, R.style.ViaDialogSlide, questions, answers, job.jobid);
		feedDlg.setCurrentJob(job);
		feedDlg.setCanceledOnTouchOutside(true);
		feedDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		feedDlg.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only logs the return from the app settings screen; the permission is checked again on
		// the next call attempt.
		if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
			LOG.d("BOOKER","returned from settings dialog");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forward results to EasyPermissions
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
		// The settings dialog appears only when a permission is permanently denied, since the
		// system will not ask again.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

	@Override
	protected void onStop() {
		// Open dialogs are dismissed before the activity stops so that they are not left attached
		// to it; errors during dismissal are ignored.
		try{
			if(viaDlg != null)
				viaDlg.dismiss();
			if(feedDlg != null)
				feedDlg.dismiss();
		}catch(Exception ex){
			
		}
		super.onStop();
	}
	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "Cancel req result : " + result);
		
		Cancel cancel = new Cancel();
		Object resp = cancel.response(result);
		if (resp == null) {
			SeldalioSharedAlertDialogFragment adf =
					SeldalioSharedAlertDialogFragment.instance(CANCEL_REQ, getString(R.string.conn_server_failed), getString(R.string.cancel),
							SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, R.drawable.cancel);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
						
		} else if(cancel.isErrorObj(resp)){
			SeldalioSharedAlertDialogFragment adf =
					SeldalioSharedAlertDialogFragment.instance(CANCEL_REQ, getString(R.string.cancel_booking_failed), getString(R.string.cancel),
							SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, R.drawable.cancel);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
			
		}else if(cancel.isOfflineObj(resp)){
			String offMsg = ((Verb.Offline) resp).getOfflineMessage(getString(R.string.system_offline));
			
			SeldalioSharedAlertDialogFragment adf =
					SeldalioSharedAlertDialogFragment.instance(CANCEL_REQ, offMsg, getString(R.string.cancel),
							SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, R.drawable.cancel);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}else{
			try{
				cancel.resp = (Cancel.CancelResponse) resp;
				// A non-zero access value skips the status update; 5 revalidates the login, whose
				// reply can open the login dialog and resend the cancel, and other values do
				// nothing.
				if(cancel.resp.access != 0){
					switch(cancel.resp.access){
					case 5:
						validateLogin();
						break;
					default:
						break;
					}
				}
				else{
					// The reply's status replaces the job's status and is saved when the job has a
					// store key.
					job.jobStatus.status = cancel.resp.status;

					if(jobDbId.intValue() > 0)
						JobBookings.getInstance().update(job, jobDbId);

					// Status 6 or 7 counts as cancelled. The flags are set so that dismissing the
					// alert goes home. Card payment (paymentType 1) with needsRefund adds a refund
					// note, and any card payment gets the Call button; for example, card without
					// needsRefund shows the plain success text with OK and Call.
					if(cancel.resp.status == 7 || cancel.resp.status == 6){
						String okMsg = getString(R.string.cancel_booking_success);
						Analytics.trackEvent(getString(R.string.aca_booking_cancel));
						backToBookings = false;
						bookingCancelled = true;
						
						boolean card = job.paymentType == 1;
						
						if(card && cancel.resp.needsRefund){
							okMsg+="\n";
							okMsg+=(getString(R.string.please_contact_for_cc_refund, getString(R.string.company_name)));
						}
						SeldalioSharedAlertDialogFragment adf =
								SeldalioSharedAlertDialogFragment.instance(CANCEL_REQ, okMsg, getString(R.string.cancel_job),
										card? SeldalioSharedAlertDialogFragment.BUTTON_OKCALL :SeldalioSharedAlertDialogFragment.BUTTON_OK, R.drawable.tick);
						adf.SetHideNeedHelpMsg();
						adf.setClickListener(this);
						adf.show(getSupportFragmentManager(),null);
						checkVoucherAvailable();
					}else{
						// Any other status means the server refused the cancel; exceptions from
						// the cast or the status update are dropped without a dialog.
						SeldalioSharedAlertDialogFragment adf =
								SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.unable_to_cancel_booking),
										null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
						adf.setClickListener(this);
						adf.show(getSupportFragmentManager(), "alert");
					}
				}
			}catch(Exception ex){
			}
		}
	}
	private void checkVoucherAvailable(){
		// Wraps the application voucher check so that its exceptions cannot escape a click or a
		// reply handler.
		try {
			SeldalioSharedApplication.getInstance().checkVoucherAvailable();

	}catch(Exception ex){}}
	JsonReqRespHandler jsonRegistrationReqHandler;
	/**
	 * Phase 7 asks for a session check and phase 4 (validateLogin) a login check; both replies go
	 * to sessionVerificationListener.
	 */
	public void validateSession(){
		Register register = new Register();
		register.req.phase = 7;
		sessionVerificationListener sessVer = new sessionVerificationListener();
		jsonRegistrationReqHandler = new JsonReqRespHandler(sessVer);
		jsonRegistrationReqHandler.sendJSON(this, register, getString(R.string.syncing_with_server));
		register.req.updatewithCurrent();
	
	}
	public void validateLogin(){
		Register register = new Register();
		register.req.phase = 4;
		sessionVerificationListener sessVer = new sessionVerificationListener();
		jsonRegistrationReqHandler = new JsonReqRespHandler(sessVer);
		jsonRegistrationReqHandler.sendJSON(this, register, getString(R.string.please_wait_message));
		register.req.updatewithCurrent();
	}
	public void showLoginDialog(){
		
		SeldalioSharedLoginDialog CSLD = new SeldalioSharedLoginDialog(this, R.style.SeldalioAppCompat_AlertDialog, new SeldalioSharedLoginDialog.LoginDialogResponseListener() {
			
			@Override
			public void OnLoginOk() {
				cancelJobWithReason();
			}
		});
		CSLD.show();
	}
	
	/**
	 * The fragment position is an optional vararg: gotoHome() opens FRAG_POS_HOME,
	 * gotoHome(FRAG_POS_PREV_BOOKINGS) opens previous bookings. CLEAR_TOP removes activities above
	 * an existing main activity.
	 */
	private void gotoHome(int...id){
		if(backToBookings){
			finish();
		}else{
			int fragPos = id.length > 0? id[0]: SeldalioDefs.FRAG_POS_HOME;
			Intent intent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("SET_FRAG", fragPos);

			startActivity(intent);
		}
		
	}
	/**
	 * Drawer titles; a tapped row's index is passed as the fragment position, so this order is
	 * read as fragment positions by the main activity.
	 */
	private String[] titles;
	ListView mDrawerList;
	DrawerLayout mDrawerLayout;
	LinearLayout mDrawerContainer;
	ActionBarDrawerToggle mDrawerToggle;
	MenuListAdapter mMenuAdapter;
	TextView DrawerTitle;

	/**
	 * Runs once from onCreate, or later from the resolve or refresh replies, and may run more than
	 * once; each run finds the views again and sets the listeners again. It reads job in several
	 * places, which onCreate guarantees is non-null before the first call.
	 */
	private void InitControls(){
        viewSaveCancelBookJob = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBooked);
        viewSaveCancelBookJob.SetSubTitle(getString(R.string.review_confirm));
        viewSaveCancelBookJob.SetClickListener(this);
        viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);
		fbButton =(ImageButton)findViewById(R.id.fbButton);
		fbButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				SeldalioSharedApplication.getInstance().openFaceBook();
			}});
		twitterButton =(ImageButton)findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				SeldalioSharedApplication.getInstance().openTwitter();
			}});
		String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
		// Social buttons show only when their link is non-null and non-empty.
		fbButton.setVisibility(link!= null && link.length() > 0? View.VISIBLE: View.GONE);
		link = SeldalioSharedApplication.getInstance().getTwitterLink();
		twitterButton.setVisibility(link!= null && link.length() > 0? View.VISIBLE: View.GONE);

        titles = new String[] {getString(R.string.home), getString(R.string.bookings), getString(R.string.fav_address),
                getString(R.string.settings), getString(R.string.about)};
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerList = (ListView) findViewById(R.id.listview_drawer);
        DrawerTitle = (TextView) findViewById(R.id.drawer_title);
        // The drawer title is the user's name, or the welcome text when the name is empty.
        DrawerTitle.setText(UserInfo.getInstance().getUser().name.length()==0?getString(R.string.welcome):UserInfo.getInstance().getUser().name);
        mMenuAdapter = new MenuListAdapter(this, titles);
        mDrawerContainer = (LinearLayout) findViewById(R.id.drawer_container);

        mDrawerList.setAdapter(mMenuAdapter);
        //Set the click Listener on the Listview object
        mDrawerList.setOnItemClickListener(new SeldalioSharedBookConfirmActivity.DrawerItemClickListener());
        //Create the ActionbarDrawerToggle
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.side_nav_bar, R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                viewSaveCancelBookJob.DisplayBackWithExitIcon();
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

		tvPickupTime = (TextView) findViewById(R.id.TextViewPickupTime);
		tvPickup	 = (TextView) findViewById(R.id.textViewPickup);
		tvDropoff    = (TextView) findViewById(R.id.textViewDropoff);
		tvPayType	 = (TextView) findViewById(R.id.textViewPaytype);
		tvVehType    = (TextView) findViewById(R.id.textViewVehType);


		bOverflowMenu = (ImageButton)findViewById(R.id.overflowButton);
		bOverflowMenu.setOnClickListener(this);
		lOverflowMenu = (LinearLayout)findViewById(R.id.overflowMenu);
		bBookAgain = (Button) findViewById(R.id.bBookAgain);
		bBookAgain.setOnClickListener(this);

		bBookReturn = (Button) findViewById(R.id.bBookReturn);
		bBookReturn.setOnClickListener(this);
		bAddToFav  = (Button) findViewById(R.id.bAddToFav);
		bAddToFav.setOnClickListener(this);
		bEditJob = (Button) findViewById(R.id.bEditJob);
		bEditJob.setOnClickListener(this);

		bDeleteJob = (Button) findViewById(R.id.bDeleteJob);
		bDeleteJob.setOnClickListener(this);
		bCancelJob = (Button) findViewById(R.id.bCancelJob);
		bCancelJob.setOnClickListener(this);
		bViewReceipt = (Button) findViewById(R.id.bViewReceipt);
		bViewReceipt.setOnClickListener(this);
		
		buttonFeedback = (Button) findViewById(R.id.buttonFeedback);
		buttonFeedback.setOnClickListener(this);
		buttonCancelJob = (Button) findViewById(R.id.buttonCancelJob);
		buttonCancelJob.setOnClickListener(this);
		buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(this);
		buttonDone.setVisibility(View.GONE);
		
		buttonTrackJob = (Button) findViewById(R.id.buttonBookedViewTrackVehicle);
		buttonTrackJob.setOnClickListener(this);

		
		// Recomputed from the status here, so a SHOW_DONE extra read in onCreate is replaced
		// whenever a job is present; status 6 or 7 switches on past-booking mode and Done.
		if(job != null)
			showDone = job.jobStatus.status == 7 || job.jobStatus.status == 6;
		
		if (showDone){
			prevBookViewMode = true;
			buttonCancelJob.setVisibility(View.GONE); 
			buttonDone.setVisibility(View.VISIBLE);
			showFeedbackButton(true);
		}
		
		
		tvViewBookingStatus = (TextView) findViewById(R.id.textViewViewBookingStatus);
		tvViewBookingRefNo  = (TextView) findViewById(R.id.textViewViewBookingRefNo);
		linViewJobVia		= (LinearLayout) findViewById(R.id.linViewJobVia);
		tvViewjobVia 		= (TextView) findViewById(R.id.textViewBookJobVia);
		tvViewjobVia.setOnClickListener(this);
		
		tvLoyVoucher = (TextView)findViewById(R.id.tvVoucher); 

		tvQuotation = (TextView) findViewById(R.id.TextViewQuotation);
		tvQuotationTitle = (TextView) findViewById(R.id.textViewQuoteTitle);
		tvPayable = (TextView) findViewById(R.id.tvFinalPrice);

		// Each setter reads fields of job, so they run only when it is present.
		if(job != null){
			setPickupTime(prevBookViewMode);
			setPickup();
			setDropoff();
			setPaymentType2();
			setVehType();
			setQuotation2();
			showVia();
			setLoyaltyVoucher();
		}
		// Past-booking mode shows the receipt only when job.review is non-empty and hides edit,
		// track and both cancel buttons; live mode hides feedback, delete and receipt.
		if(prevBookViewMode){
			showFeedbackUrl = false;
			feedbackUrl = job.review;
			LOG.i("BOOKER","FEEDBACK ="+feedbackUrl);
			if(feedbackUrl != null && feedbackUrl.length() > 0){
				showFeedbackUrl = true;
				bViewReceipt.setVisibility(View.VISIBLE);
			}else{
				bViewReceipt.setVisibility(View.GONE);
			}
			
			
			bEditJob.setVisibility(View.GONE);
			buttonTrackJob.setVisibility(View.GONE);
			buttonCancelJob.setVisibility(View.GONE);
			bCancelJob.setVisibility(View.GONE);
		}
		else{
			showFeedbackButton(false);
			bDeleteJob.setVisibility(View.GONE);
			bViewReceipt.setVisibility(View.GONE);
		}
		// Application-wide permissions are applied after the mode, so they can hide buttons that
		// the mode showed.
		if(! SeldalioSharedApplication.getInstance().canCancelJobs()){
			buttonCancelJob.setVisibility(View.GONE);
			bCancelJob.setVisibility(View.GONE);
		}
		if(! SeldalioSharedApplication.getInstance().canEditJobs())
			bEditJob.setVisibility(View.GONE);
		
		if(job != null){
			tvViewBookingStatus.setText(job.getStatusString(this));
			tvViewBookingRefNo.setText(""+job.jobid); 	
		}
		
		viewSaveCancelBookJob.SetSubTitle(getString(R.string.view_booking));
		// Rebooking does not stay here: once the view is built, the main activity is started with
		// the rebook extras.
		if(isRebook){
			int jobId = job.jobid;
			Intent intent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			intent.putExtra("REBOOK_JOB", jobId);
			intent.putExtra("REBOOK_JOB2", jobId);
			startActivity(intent);
		}
		try {
			SeldalioSharedApplication.getInstance().checkVoucherAvailable();

		}catch(Exception ex){}
	} 
	private void showFeedbackButton(boolean show){
		// When feedback is enabled, Feedback replaces Done; if it is disabled, Done stays visible.
		// The text changes to the feedback string only when feedback was already left, otherwise
		// the layout's text stays.
		if(show){
			if(SeldalioSharedApplication.getInstance().isFeedBackEnabled()){
				buttonFeedback.setVisibility(View.VISIBLE);
				buttonDone.setVisibility(View.GONE);
				if(job.feedbackLeft)
					buttonFeedback.setText(R.string.feedback);
			}
		}else{
			buttonFeedback.setVisibility(View.GONE);
		}
	}
	private void setLoyaltyVoucher(){
		// The voucher row shows only if vouchers are accepted, voucherID is non-null and not -1,
		// and voucherVal is above zero; for example 3.5 shows the currency symbol followed by
		// 3.50, formatted in the default locale.
		if(SeldalioSharedApplication.getInstance().voucherAccepted() && job.voucherID != null){
			if(job.voucherID.intValue() != -1){

				if(job.voucherVal > 0)
					tvLoyVoucher.setText(getString(R.string.currency_sym)+
							String.format("%.2f",job.voucherVal));
				else
					findViewById(R.id.voucherRow).setVisibility(View.GONE);
			}
			else
				findViewById(R.id.voucherRow).setVisibility(View.GONE);
		}else
			findViewById(R.id.voucherRow).setVisibility(View.GONE);	
	}
	private void showVia(){
		// One via shows its full address; several show a count in a bordered, padded box, for
		// example three vias show "+3". With no vias, or a null list, the row is hidden.
		if (job != null && job.vias != null){
			int viaCount = job.vias.getCount();	
			if(viaCount > 0){
				String bText = (getString(R.string.via));
				if(viaCount == 1){
					bText = job.vias.getAddress(0).toString();
				}else{
					bText ="+"+viaCount;
					tvViewjobVia.setBackground(getResources().getDrawable(R.drawable.element_border));
					tvViewjobVia.setPadding(50, 20, 50, 20);
				}
				linViewJobVia.setVisibility(View.VISIBLE);
				tvViewjobVia.setText(bText);
			}else	
				linViewJobVia.setVisibility(View.GONE);
		}else
			linViewJobVia.setVisibility(View.GONE);
	}
	private void setAdvSettings(){
		// The advanced-settings heading goes on its own line above the job's formatted settings.
		String txt = getString(R.string.adv_settings)+"\n";
		txt += job.getFormattedAdvSettings(this);
		tvAdvSettings.setText(txt);
	}
	
	
	private void setDropoff(){
		String txt = job.dropoff.toString();
		// An empty dropoff text shows the no-dropoff message instead.
		if(txt.length() == 0)
			txt = getString(R.string.no_dropoff_selected);
		tvDropoff.setText(txt);
	}
	private void setPaymentType2(){
		// The label depends on whether the status is 6, and the payable view shows the payment
		// type text.
		String txt = getString(job.jobStatus.status == 6? R.string.total_paid_by : R.string.total_to_pay_by);
		String ptStr = getPayTypeString(job.paymentType);
		tvPayType.setText(txt);
		tvPayable.setText(ptStr);
	}
	/**
	 * 2 maps to account, 1 to credit card followed by the card's display text when a card is set,
	 * 0 to cash, and any other value to an empty string.
	 */
	private String getPayTypeString(int pt){
		
		String ptStr;
		if(pt == 2){
			ptStr = getString(R.string.account);
		}
		else
		if(pt == 1){
			ptStr = getString(R.string.credit_card);
			if(job.card != null)
				ptStr += " "+job.card.getDisplayString(SeldalioSharedApplication.getInstance().isCard3dSupported());
		}else 
		if(pt == 0)
			ptStr = getString(R.string.cash);
		else
			ptStr = "";
		return ptStr;
	}
	private void setPickup(){
		String txt = job.pickup.toString();
		tvPickup.setText(txt);
	}
	
	private void setPickupTime(boolean prevBookingViewMode){
		String pickupTime;
		pickupTime = job.getFormattedPickupTime(this);
		// An empty raw pickup time falls back to the booked time, replacing the formatted value.
		if(job.pickuptime.length() == 0)
			pickupTime = job.bookedTime;
		
		tvPickupTime.setText(pickupTime);
	}
	private void setQuotation2(){
		String quoteStr = getString(R.string.quote);
		// A positive priceAvailable picks the title: 2 or 4 give estimated price, 1 gives fixed
		// price, and any other positive value keeps the quote title. For example, 3 shows the
		// quote title with the price, or not available when quotes are unsupported.
		if(job.priceAvailable > 0){
			job.getFormattedPrice(this);
			if(job.voucherValue > 0){
				double ptopay = job.voucherValue<0? -1*job.voucherValue:job.voucherValue;
				ptopay += job.price;
				String.format("%.2f", ptopay);
			}
			if(job.priceAvailable == 2 || job.priceAvailable == 4){
				quoteStr = getString(R.string.estimated_price);
			}else if(job.priceAvailable == 1){
				quoteStr = getString(R.string.fixed_price);
			}
			
			// A surcharge adds an asterisk to the title and makes the title tap show the surcharge
			// toast.
			if(job.surcharge > 0)
			{
				quoteStr+="*";
				tvQuotationTitle.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						showSurchargeInfo();
					}});
			}
			tvQuotationTitle.setText(quoteStr);
			boolean quoteSupported = SeldalioSharedApplication.getInstance().isQuoteSupported() ;
			tvQuotation.setText(quoteSupported? job.getFormattedPrice(this) : getString(R.string.not_available));
		} else if(job.priceAvailable == 0){// no prices available.
			tvQuotationTitle.setText(quoteStr);
			tvQuotation.setText(getString(R.string.price_unavailable));	
			
		}else{
			findViewById(R.id.quoteRow).setVisibility(View.GONE);

		}
	}
	private void showSurchargeInfo(){
		try{
			String sinfo = getString(R.string.surcharge_inc_in_price);
			// The surcharge amount is formatted only when the text has a %1 placeholder; for
			// example 1.5 fills it as 1.50. The toast sits near the top, 100 pixels down.
			if(sinfo.contains("%1"))
				sinfo = getString(R.string.surcharge_inc_in_price, ""+String.format("%.2f", job.surcharge));
			Toast t = Toast.makeText(this, sinfo, Toast.LENGTH_LONG);
			t.setGravity(Gravity.TOP, 0, 100);
			t.show();
		}catch(Exception ex){}
	}
	private void setVehType(){
		String txt = job.vehicleType;
		((ImageView)findViewById(R.id.vehImage)).setImageBitmap(SeldalioSharedApplication.getInstance().getVehicleTypeImage(txt.toLowerCase()));
		((TextView)findViewById(R.id.tvLuggage)).setText(""+job.luggageCapacity);
		((TextView)findViewById(R.id.tvPassenger)).setText(""+job.passengerCapacity);
		tvVehType.setText(txt);
	}






	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.drawer_layout_booked_updated);

		prevBookViewMode = false;
		bookingCancelled = false;
		Bundle bundle = getIntent().getExtras();
		backToBookings = false;
		// The mere presence of the key sets backToBookings, whatever boolean it carries.
		if(bundle != null && bundle.containsKey("PREV_BOOK_VIEW_MODE")){
			prevBookViewMode = bundle.getBoolean("PREV_BOOK_VIEW_MODE");
			backToBookings = true;
		}
		// Only the presence of the REBOOK key counts; its value is not read.
		if(bundle != null && bundle.containsKey("REBOOK")){
			isRebook = true;
		}

		job = SeldalioSharedApplication.getInstance().currentJob();
		if(bundle != null && bundle.containsKey("SHOW_DONE"))
			showDone = bundle.getBoolean("SHOW_DONE");
		else if(job != null)
			showDone = job.jobStatus.status == 7 || job.jobStatus.status == 6;
		
		if(bundle != null && bundle.containsKey("JOB_ID_KEY"))
			jobDbId = bundle.getInt("JOB_ID_KEY", -1);
		
		if(job == null){
			// Without a current job there is nothing to show, so the user is sent home before any
			// view is looked up.
			gotoHome();
			return;
		}
		if(!hasCompletedJobHaveAnEstimatedPrice(job))
			InitControls();
		else{
			refreshAndDisplayCompletedJobByResolveStatus(job);
		}
		boolean refreshJob = bundle != null && bundle.getBoolean("REFRSH_STATUS", false);
		boolean showFeedback = bundle != null && bundle.getBoolean("SHOW_FEEDBACK",false);
		LOG.i("BOOKER","onCreate ConfirmActivity refresh job= "+refreshJob +"  show feedback= "+showFeedback);
		if(refreshJob)
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					refreshJob(showFeedback);
				}}, 100);
		else if(showFeedback)
			showFeedbackDialogOnStart();
	}

	/**
	 * Asks for the resolved status of this one job. On a usable reply with at least one entry, the
	 * first entry's price availability, price and addresses are copied into the job. InitControls
	 * runs whatever the reply, so a failure shows the old values.
	 */
	private void refreshAndDisplayCompletedJobByResolveStatus(Job job) {
		LOG.i("BOOKER","confirm activity, refreshing completed job by resolve status..");
		ResolveStatus rs = new ResolveStatus();
		rs.req.job = job.jobid;
		JsonReqRespHandler jsonReq = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
			@Override
			public void onTaskComplete(String result) {
				if(result != null)
					LOG.i("BOOKER","resolve status="+result);
				ResolveStatus rs= new ResolveStatus();
				Object obj = rs.response(result);
				if(obj == null || rs.isErrorObj(obj) || rs.isOfflineObj(obj)) {

				}else{
					rs.resp = (ResolveStatus.ResolveStatusResponse)obj;
					if(rs.resp.resolve != null && !rs.resp.resolve.isEmpty()){
						ResolveStatus.Resolve r = rs.resp.resolve.get(0);
						job.priceAvailable = r.priceAvailable;
						job.price =  r.price;
						updateAddresses(r, job);
					}
				}
				InitControls();
			}
		});
		jsonReq.sendJSON(this, rs, getString(R.string.getting_job_status));
	}

	/**
	 * Null pickup or dropoff in the reply leaves the job's current address; the vias are updated
	 * between them.
	 */
	private void updateAddresses(ResolveStatus.Resolve r, Job job) {

		if(r.pickup != null)
			job.pickup = r.pickup;
		updateVias(r, job);
		if(r.dropoff != null)
			job.dropoff = r.dropoff;
	}

	private void updateVias(ResolveStatus.Resolve r, Job job) {

		// The vias are replaced as a whole only when the reply lists some; otherwise the existing
		// vias stay.
		if(r.via != null&& !r.via.isEmpty()){
			job.vias = new Vias();
			for(Address addr: r.via){
				job.vias.addVia(addr);
			}
		}
	}

	private boolean hasCompletedJobHaveAnEstimatedPrice(Job currJob) {
		// True only for status 6 with priceAvailable 2 or 4; for example status 6 with
		// priceAvailable 1 returns false and the screen is built directly.
		return (currJob != null) && (currJob.jobStatus.status == 6)
				&&(((currJob.priceAvailable == 4))||
				(currJob.priceAvailable == 2));

	}

	/**
	 * Asks for the status of every active job id, not only this one, and adds route ids when
	 * predicted routes are shown. If there are no active jobs, no request is sent and only
	 * feedback may open.
	 */
	private void refreshJob(final boolean showFeedback) {
		LOG.i("BOOKER","confirm activity, refreshing job..");
		List<Integer> ajid = JobBookings.getInstance().getActiveJobIds();
		if(ajid.size() > 0){
			JobStatus js = new JobStatus();
			js.req.job = ajid;
			if(SeldalioSharedApplication.getInstance().showPredictedRoute()) {
				List<Integer> route = JobBookings.getInstance().getActiveJobRouteIds();
				if (route.size() > 0)
					js.req.route = route;
			}
			JsonReqRespHandler jsonReq = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {
					if(result != null)
						LOG.i("BOOKER","job status="+result);
					JobStatus js= new JobStatus();
					Object obj = js.response(result);
					// On a null, error or offline reply nothing is rebuilt and the feedback dialog
					// is not opened either.
					if(obj == null || js.isErrorObj(obj) || js.isOfflineObj(obj)) {
						//
					}else{
						try{
							JobBookings jb = JobBookings.getInstance();
							js.resp= (JobStatus.JobStatusResponse)obj;
							jb.getActiveJobsCount();
							Map<Integer, Job> ajs = jb.getActiveJobs();
							for (Map.Entry<Integer, Job> entry : ajs.entrySet())
							{
								Job j = entry.getValue();
								int key = entry.getKey();
								for(Status s: js.resp.status){
									if(j.jobid == s.job){
										// The new status object replaces the old one wholesale, so
										// a known predicted route is copied onto it first.
										if(j.isPredictedRouteAvailable())
											s.route = j.getPredictedRoute();	
										j.jobStatus = s;
										jb.update(j, key);
										// The shown job is swapped for the updated stored instance
										// so the rebuild below reads the new status.
										if(job.jobid == j.jobid) {
											job = j;
										}
									}
								}

							}
							if(!hasCompletedJobHaveAnEstimatedPrice(job))
								InitControls();
							else{
								refreshAndDisplayCompletedJobByResolveStatus(job);
							}
						}
						catch(Exception ex){}
						if(showFeedback)
							showFeedbackDialogOnStart();
					}
				}
			});
			jsonReq.sendJSON(this, js, getString(R.string.getting_job_status));
		}else if(showFeedback)
			showFeedbackDialogOnStart();
	}
	
	private void showFeedbackDialogOnStart(){
		// Opens feedback only when it is enabled, the status is 6 and no feedback dialog has been
		// made in this activity.
		if(SeldalioSharedApplication.getInstance().isFeedBackEnabled() && job.jobStatus.status == 6 &&
				feedDlg == null)
			showFeedbackDialog();
	}

	private void showCancelReasonDialog(){
		// The reason dialog: the list is hidden when there are no predefined reasons, and a tap
		// toggles the selection. Yes needs at least one reason; without one an alert appears and
		// the dialog stays open.
		final Dialog crDlg = new Dialog(this, R.style.SeldalioAppCompat_AlertDialog);
		crDlg.setContentView(R.layout.cancelreason);
		crDlg.setCanceledOnTouchOutside(true);
		crDlg.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		userCancelReasonFromList = "";
		userCancelReasonEntered  = "";
		
		ListView listCancelReasons = (ListView) crDlg.findViewById(R.id.listViewCancelReasons);
		final List<String> preDefinedCancelReasons = SeldalioSharedApplication.getInstance().cancelReasons();
		if(preDefinedCancelReasons == null || preDefinedCancelReasons.size() == 0)
			listCancelReasons.setVisibility(View.GONE);
		else{
			final SeldalioSharedVehTypeAdapter adapter = new SeldalioSharedVehTypeAdapter(this, preDefinedCancelReasons);
			listCancelReasons.setAdapter(adapter);
			listCancelReasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
										long id) {
					if(preDefinedCancelReasons != null)
					{
						String temp = preDefinedCancelReasons.get(position);
						 
						// Tapping the selected reason again clears the selection
						if(temp.equalsIgnoreCase(userCancelReasonFromList))
							userCancelReasonFromList = "";
						else
							userCancelReasonFromList = temp;
						
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// The adapter highlights the current choice, or nothing after a
								// second tap cleared it.
								adapter.setSelectedItem(userCancelReasonFromList);
							}
						});
					}
					

				}
			});
		}
			
		
		
			
		final EditText editCancelReason = (EditText) crDlg.findViewById(R.id.editTextCancelReasonText);
		TextView tvCancelWarn = (TextView) crDlg.findViewById(R.id.textViewCancelReasonWarn);
		tvCancelWarn.setText(getString(R.string.r_u_sure_cancel_job));
		Button bCancelReasonYes = (Button) crDlg.findViewById(R.id.buttonCancelBookingReasonYes);
		bCancelReasonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View w) {
				userCancelReasonEntered = editCancelReason.getText().toString();
				if(userCancelReasonFromList.length() > 0 || userCancelReasonEntered.length() > 0){
					cancelJobWithReason();
					crDlg.dismiss();
				}else{
					SeldalioSharedAlertDialogFragment adf =
							SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.u_must_give_cancel_reason),
									getString(R.string.cancel_reason), SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
					adf.show(getSupportFragmentManager(), null);
				}
				


			}
		});

		Button bCancelReasonNo = (Button) crDlg.findViewById(R.id.buttonCancelBookingReasonNo);
		bCancelReasonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View w) {
				crDlg.dismiss();
			}
		});
		
		crDlg.show();
	}
	protected void cancelJobWithReason() {
		// Builds the cancel from the job id plus the session and user id held by UserInfo; with
		// both a list reason and a typed reason, only the list reason is sent. The reply goes to
		// this activity's onTaskComplete.
		Cancel c = new Cancel();
		c.req.job = job.jobid;
		c.req.session = UserInfo.getInstance().getUser().session;
		c.req.userID = UserInfo.getInstance().getUser().userID;
		c.req.reason = userCancelReasonFromList.length() > 0 ? userCancelReasonFromList : userCancelReasonEntered;
		
		JsonReqRespHandler jsonReq = new JsonReqRespHandler(this);
		jsonReq.sendJSON(this, c, getString(R.string.requesting_job_cancel));
	}
	/**
	 * Cuts to FAV_ADD_LABEL_LENGTH, then drops everything from the last space, trims, and removes
	 * one trailing comma or hyphen. For example "A B, C" becomes "A B,", then "A B". The last word
	 * is dropped even when the text is short, while a text with no space is kept whole.
	 */
	private String getTitle(String address) {
		String s = address;
		if(address.length() > SeldalioDefs.FAV_ADD_LABEL_LENGTH){
			s = address.substring(0, SeldalioDefs.FAV_ADD_LABEL_LENGTH);
		}
		int li = s.lastIndexOf(" ");
		if(li != -1){
			s = s.substring(0, li).trim();
			if(s.endsWith(",") || s.endsWith("-"))
				s = s.substring(0,s.length()-1);
		}
		return s;
	}
	/**
	 * Linear scan of the favourites, stopping at the first address that isEqualTo reports as
	 * equal.
	 */
	private boolean favAddressExists(Map<Integer, Address> fadds, Address add) {
		boolean exists = false;
		for (Map.Entry<Integer, Address> entry : fadds.entrySet())
		{
			Address fadd = entry.getValue();
			if(add.isEqualTo(fadd)){
				exists = true;
				break;
			}
		}
		return exists;
	}
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clearing backToBookings makes gotoHome open the main activity at the tapped row's
			// position instead of just finishing.
			backToBookings = false;
			gotoHome(position);
		}
	}
	

	private class sessionVerificationListener implements AsyncTaskCompleteListener{

		@Override
		public void onTaskComplete(String result) {
			Log.i("BOOKER", "Session1: "+result);
			Register register = new Register();
			Object obj = register.response(result);
			if(obj == null){
				LOG.i("BOOKER", "REGISTER RESPONSE NULL");
			}else{
				if(register.isOfflineObj(obj)){
					LOG.i("BOOKER","SYSTEM OFFLINE");
				}else if(register.isErrorObj(obj)){
					register = new Register();
					register.req.phase = 4;
					showLoginDialog();
					LOG.i("BOOKER", "SESSION RENEWED");
				}else{
					register.resp = (Register.RegisterResponse) obj;
					if(register.resp.registerError > 1){
						LOG.i("BOOKER", "SESSION ERROR");
						switch(register.resp.registerError){
						case 8:
						case 9:
						case 10:
						case 11:
						case 13:
							showLoginDialog();
							break;
						default:
							break;
						}

					}else if(register.resp.registerError == 1){
						register.resp.updatewithCurrent();
						cancelJobWithReason();			
					}
				}
			}			
		}
	}
}
