/*
 * Shows the user's bookings in two lists, one backed by an adapter of active jobs and one by an
 * adapter of past jobs, and two buttons swap which list is visible and restyle themselves. Tapping
 * a row makes that job the application's current job and opens a confirmation screen for it. A
 * cancel goes through several steps: cancelJob stores the chosen job and its row in fields, a
 * reason dialog collects a reason, and an asynchronous JSON cancel request is sent. Its reply
 * arrives in onTaskComplete, which reads those same fields to update the stored booking and
 * refresh both lists. Result dialogs send their clicks back to onAlertDialogDone, which can place
 * a phone call to the company once the call permission is held.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.seldalio.adapters.SeldalioSharedJobsAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeAdapter;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Cancel;
import com.seldalio.verbs.Verb;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedJobBookingsFragment extends Fragment implements SlidingDrawer.OnDrawerCloseListener, 
																	     SlidingDrawer.OnDrawerOpenListener,
                                                                         AsyncTaskCompleteListener,
                                                                         SeldalioSharedAlertDialogFragment.AlertDialogListener,
                                                                         View.OnClickListener,
                                                                         EasyPermissions.PermissionCallbacks
{
	ListView lvActiveBookings, lvHistoryBookings;
	SeldalioSharedJobsAdapter activeJobsAdapter, jobHistoryAdapter;
	SeldalioSharedActivity parentActivity;
	Button buttonHandle, bCurrent, bHistory;
	/**
	 * Row of the job being cancelled in the active list; cancelJob sets it and onTaskComplete
	 * reads it back to find the stored booking's id.
	 */
	int position;
	/**
	 * The reason picked from the list wins over the typed one when the request is built, and
	 * showCancelReasonDialog resets both to empty each time it opens.
	 */
	String userCancelReasonFromList = "";
	String userCancelReasonEntered = "";
	/**
	 * Loaded from the application when the reason dialog opens; if it is null or empty the reason
	 * list is hidden.
	 */
	List<String> preDefinedCancelReasons = null;
    /**
     * Job being cancelled; onTaskComplete overwrites its status with the server's reply before
     * storing it again.
     */
    Job job;
	
	/**
	 * CANCEL_REQ tags the cancel outcome dialogs, and TRACK_JOB_REQ tags the tracking activity,
	 * whose return makes the active list reload.
	 */
	final int CANCEL_REQ = 1;
	final int TRACK_JOB_REQ = 4;

	private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOKINGS = 701;
	
    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.i("BOOKER", "TRACK_JOB_REQ");
        // Coming back from the tracking screen may leave jobs in new states, so the active list
        // reloads.
        if (requestCode == TRACK_JOB_REQ) {
            activeJobsAdapter.refreshData();
        }
        else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Log.d("BOOKER", "returned from settings dialog");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
  	
	public void onAlertDialogDone(int requestId, int buttons, int clicked) {
        // Only the Call button of a dialog that offers OK and Call starts a phone call; every
        // other click is ignored.
        if ((clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL) && (buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL)) {
			contactTaxiCompany();
        }
    }

    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOKINGS)
    private void contactTaxiCompany(){
        String[] perms = {Manifest.permission.CALL_PHONE};
        // If the permission is already held the call is placed at once; otherwise the system
        // prompt appears with a rationale, and a grant re-enters this method through the
        // annotation.
        if (EasyPermissions.hasPermissions(getContext(), perms)) {
            //call
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        }
        else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOKINGS, perms);
        }
    }
  	
  	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result on to EasyPermissions is what triggers onPermissionsGranted,
        // onPermissionsDenied and the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

	public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
	
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // The adapters are created once per fragment rather than per view; the true flag backs the
        // active list and false backs the history list.
        activeJobsAdapter = new SeldalioSharedJobsAdapter(getActivity(), true);
        jobHistoryAdapter = new SeldalioSharedJobsAdapter(getActivity(), false);
        // The cast requires a SeldalioSharedActivity host, and setActive and setHistory call
        // through this reference.
        parentActivity = (SeldalioSharedActivity) getActivity();
        super.onCreate(savedInstanceState);
    }
    

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{    
	    LOG.i("BOOKER", "onCreateView bookings");
		
		View view;
		// With no container nothing is inflated and none of the view fields are bound, and
		// setActive and setHistory need those fields.
		if (container == null)
			view = null;
		else {
            view = inflater.inflate(R.layout.bookings_updated, container, false);

			bCurrent = (Button)view.findViewById(R.id.bCurrentJobs);
			bCurrent.setOnClickListener(this);
			bHistory = (Button)view.findViewById(R.id.bJobsHistory);
			bHistory.setOnClickListener(this);

            lvActiveBookings = (ListView) view.findViewById(R.id.listViewActiveBookings);
            lvHistoryBookings = (ListView) view.findViewById(R.id.listViewHistoryBookings);


			lvActiveBookings.setAdapter(activeJobsAdapter);
			lvActiveBookings.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick (AdapterView<?> parent, View v, int pos, long id)
				{
					// An active row opens with the history flag false, and a history row with it
					// true.
					viewJob(pos, false);
				} 
			});

			lvHistoryBookings.setAdapter(jobHistoryAdapter);
			lvHistoryBookings.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick (AdapterView<?> parent, View view, int pos, long id)
				{
					viewJob(pos, true);
				}
			});
			lvHistoryBookings.setSmoothScrollbarEnabled(true);

            setUserName();
		}
		
		return view;
	}

    private void setUserName(){
        String un = UserInfo.getInstance().getUser().name;
        // Any exception, such as a failed cast when the host is another activity, is caught, and
        // the drawer title is left unchanged.
        try {
            ( (SeldalioSharedActivity) getActivity() ).setDrawerTitle( un );
        } catch (Exception e){

        }
    }
    
	/**
	 * The drawer callbacks are required by the listener interfaces and do nothing.
	 */
	public void onDrawerClosed ()
	{
	    
	}

	public void onDrawerOpened ()
	{
	}
	
 	@Override
    public void onTaskComplete(String result) {
		LOG.i("Booker", "Cancel req result : "+ result);
		
		// A fresh Cancel is used only to parse the reply: null is treated as a failed connection,
		// then come the error and offline objects, and anything else is taken as a CancelResponse.
		Cancel req = new Cancel();
		Object resp = req.response(result);
		
		SeldalioSharedAlertDialogFragment adf;

		if (resp == null) 
        {
        	adf = SeldalioSharedAlertDialogFragment.instance( CANCEL_REQ
                                                      , getString(R.string.conn_server_failed)
                                                      , getString(R.string.cancel)
                                                      , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL
			        										, R.drawable.cancel);
	        adf.setClickListener(this);
	        adf.show(getFragmentManager(), null);
        } 
        else if (req.isErrorObj(resp)) 
        {
        	adf = SeldalioSharedAlertDialogFragment.instance( CANCEL_REQ
		                                              , getString(R.string.cancel_booking_failed)
		                                              , getString(R.string.cancel)
		                                              , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL
                , R.drawable.cancel);
	        adf.setClickListener(this);
	        adf.show(getFragmentManager(), null);
        } 
        else if (req.isOfflineObj(resp))
        {
        	// The offline object supplies the message, with the generic system-offline text passed
        	// in as the default.
        	String offMsg = ( (Verb.Offline) resp).getOfflineMessage( getString(R.string.system_offline) );
        	adf = SeldalioSharedAlertDialogFragment.instance( CANCEL_REQ, offMsg
		                                               , getString(R.string.cancel)
		                                               , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL
                , R.drawable.cancel);
	        adf.setClickListener(this);
	        adf.show(getFragmentManager(), null);
        } 
        else 
        {
            try {
                req.resp = (Cancel.CancelResponse)resp;
                // The job takes the returned status before being written back under its stored id,
                // so both lists reload with the new state.
                job.jobStatus.status = req.resp.status;

                int id = (int)activeJobsAdapter.getItemId(position);
                JobBookings.getInstance().update(job, id);
                activeJobsAdapter.refreshData();
                Thread.sleep(10);
                jobHistoryAdapter.refreshData();

	        	// Only statuses 7 and 6 give the success dialog; any other returned status gets
	        	// the unable-to-cancel alert, which has id 0.
	        	if (req.resp.status == 7 || req.resp.status == 6) {
	        		String okMsg =  getString(R.string.cancel_booking_success);
	        		// paymentType 1 marks a card job, which gets a Call button and, when the reply
	        		// sets needsRefund, an extra line asking the user to contact the company. For
	        		// example, a card job with needsRefund gives two lines with OK and Call, while
	        		// a non-card job gives one line with OK only.
	        		boolean card = job.paymentType == 1 /*card*/;
	        		if (card) {
	        			if (req.resp.needsRefund) {
	        				okMsg += "\n";
	        				okMsg += getString(R.string.please_contact_for_cc_refund, getString(R.string.company_name));
	    				}
	    			}
	    	        adf = SeldalioSharedAlertDialogFragment.instance( CANCEL_REQ, okMsg
	                                                              , getString(R.string.cancel_job)
	                                                              , card ? SeldalioSharedAlertDialogFragment.BUTTON_OKCALL : SeldalioSharedAlertDialogFragment.BUTTON_OK
	                                                              , R.drawable.tick);
					adf.SetHideNeedHelpMsg();
	                adf.setClickListener(this);
	            	adf.show(getFragmentManager(), null);
	            } else {
	            	adf = SeldalioSharedAlertDialogFragment.instance( 0
		                                                          , getString(R.string.unable_to_cancel_booking)
		                                                          , null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
	            	adf.setClickListener(this);
	            	adf.show(getFragmentManager(), "alert");
	            }
            } catch (Exception e){

            }
        }
    }
    
    /**
     * Saves a job's addresses as favourites. Afterwards it always shows the completed dialog and
     * refreshes the favourites list, even when nothing new was inserted or an exception was caught
     * and logged.
     */
    private void addAsFav(int pos, boolean active) {
		try {
			Job j = (Job) (active ? activeJobsAdapter.getItem(pos) : jobHistoryAdapter.getItem(pos));
			FavAddress fa = FavAddress.getInstance();
			Map<Integer, Address> fadds = fa.getFavAddress();
			
			if (j != null) {

				// With more than two via points each valid via is considered, otherwise only
				// pickup and dropoff. An address equal to an existing favourite is skipped, and a
				// new one gets a short title from getTitle before it is inserted.
				if (j.vias != null && j.vias.getCount() > 2) {
					int ac = j.vias.getCount();
					
					for (int i=0; i<ac; i++) {
						Address add = j.vias.getAddress(i);
						if (add.isValid()) {
							if (!favAddressExists(fadds, add)) {
								add.title = getTitle( add.toString());
								fa.insert(add);
							}
						}
					}						
				}
				else {
					Address temp = j.pickup;

					if ( temp.isValid() ) {
						if (!favAddressExists(fadds, temp)) {
							temp.title = getTitle( temp.toString() );
							fa.insert(temp);
						}
					}

					temp = j.dropoff;
					if ( temp.isValid() ) {
						if (!favAddressExists(fadds, temp)) {
							temp.title = getTitle( temp.toString() );
							fa.insert(temp);
						}
					}

				}

			}
		}
		catch (Exception e) {
			LOG.i("BOOKER", "Error in addAsFav "+e.getMessage() );
		}
		
    	SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance( 0, getString(R.string.status_completed)
                                                  , getString(R.string.fav_address)
                                                  , SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
    	adf.show(getFragmentManager(), null);
		// The favourites fragment or its adapter may not exist yet, so the refresh happens only
		// when both are present.
		SeldalioSharedFavAddressFragment ff = ((SeldalioSharedActivity)getActivity()).getFavFragment();
		if (ff != null && ff.favAddAdapter != null) {
			ff.favAddAdapter.refreshData();
		}
   }

   /**
    * Linear scan of every stored favourite using Address.isEqualTo; an empty map gives false.
    */
   private boolean favAddressExists(Map<Integer,Address> fadds, Address add){
   	boolean exists = false;
   	for (Map.Entry<Integer, Address> entry : fadds.entrySet()) {
			Address fadd = entry.getValue();
			if ( add.isEqualTo(fadd) ) {
				exists = true;
				break;
			}
		}
		return exists;
   }

   /**
    * Hands the job from the chosen list to the application to book again, passing retJob through
    * with the third flag false.
    */
   private void bookJob(int pos, boolean active, boolean retJob)
   {
		Job j = (Job) (active ? activeJobsAdapter.getItem(pos) : jobHistoryAdapter.getItem(pos));
		SeldalioSharedApplication.getInstance().bookJobAgain(j, retJob, false, getActivity(), getFragmentManager());
   }
   
   private void cancelJob(int pos)
   {
		job = (Job) activeJobsAdapter.getItem(pos);
        position = pos;

        // Status 5, or the application refusing cancels, ends in an alert; otherwise the reason
        // dialog takes over. The job and its position are stored first because the asynchronous
        // reply needs them.
        if (job.jobStatus.status == 5 || !SeldalioSharedApplication.getInstance().canCancelJobs()) {
        	SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.unable_to_cancel_booking), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
        	adf.setClickListener(this);
        	adf.show(getFragmentManager(), "alert");
        }
        else {
			showCancelReasonDialog();
        }	
    }
   
    private void editJob(int pos)
    {
		Job j = (Job) activeJobsAdapter.getItem(pos);
		
		// Statuses 5, 0, 3 and 4 are refused with an alert; any other status is rebooked with the
		// third flag true, and replaces set to the old job id.
		if (j.jobStatus.status != 5 && j.jobStatus.status != 0 && j.jobStatus.status != 3 && j.jobStatus.status != 4 ) {
			j.replaces =  j.jobid;
			SeldalioSharedApplication.getInstance().bookJobAgain(j, false, true, getActivity(), getFragmentManager());
		}
		else {
	        SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance( 0
                                                                                              , getString(R.string.unable_to_edit_booking)
                                                                                              , null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getFragmentManager(), "alert");
		}
    }

    private void deleteJob(int pos)
    {
        try {
            // Deletes the stored booking by the history row's adapter id and reloads the list; if
            // anything throws, the list is left as it was.
            int id = (int)jobHistoryAdapter.getItemId(pos);
            JobBookings.getInstance().delete(id, false);
            jobHistoryAdapter.refreshData();
        } catch (Exception e){
            //
        }
    }
    
    /**
     * Builds a short favourite label. It cuts the text to FAV_ADD_LABEL_LENGTH, drops everything
     * from the last space, trims, and removes one trailing comma or hyphen. With a limit of 20,
     * "12 High Street, Townsville" becomes "12 High Street, Town", then "12 High Street,", then
     * "12 High Street". Text with no space is kept whole, and the last word is dropped even when
     * the text is already within the limit.
     */
    private String getTitle(String address) {
    	String s;
    	if (address.length() > SeldalioDefs.FAV_ADD_LABEL_LENGTH) {
    		s = address.substring(0, SeldalioDefs.FAV_ADD_LABEL_LENGTH);
    	}
    	else s = address;
    	
    	int li = s.lastIndexOf(" ");
    	if (li != -1) {
    		s = s.substring(0, li).trim();
    		if (s.endsWith(",") || s.endsWith("-")) {
    			s = s.substring(0, s.length()-1);
    		}
    	}
    	
    	return s;
    }
    
    private void trackJob (int pos)
    {
        // The adapter row id is copied onto the job as dbId before it becomes the current job. The
        // screen is started for a result so that onActivityResult reloads the active list.
        int id = (int) (activeJobsAdapter.getItemId(pos));
    	Job j = (Job) activeJobsAdapter.getItem(pos);
    	j.dbId = id;
		SeldalioSharedApplication.getInstance().initCurrentJob(j, false);
		Intent i = new Intent(getActivity(), SeldalioSharedJobTrackActivity.class);
		startActivityForResult(i, TRACK_JOB_REQ);
    }
    
	private void viewJob(int pos, boolean history)
	{
        Log.i("BOOKER", "JOB POS: " + pos + " JOB HISTORY: " + history);
		Job j = (Job) (!history ? activeJobsAdapter.getItem(pos) : jobHistoryAdapter.getItem(pos));
		SeldalioSharedApplication.getInstance().initCurrentJob(j, false);
		Intent i = new Intent(getActivity(), SeldalioSharedBookConfirmActivity.class);
        // PREV_BOOK_VIEW_MODE carries the history flag and JOB_ID_KEY the adapter row id; the id
        // is left out if reading it throws.
        i.putExtra("PREV_BOOK_VIEW_MODE", history);
        try {
            int key = (int)(!history ? activeJobsAdapter.getItemId(pos) : jobHistoryAdapter.getItemId(pos));
            i.putExtra("JOB_ID_KEY", key);
        } catch (Exception e){
            //
        }
		getActivity().startActivity(i);
	}
	
	private void showCancelReasonDialog() {
		Context context = getActivity();
		final Dialog crDlg = new Dialog(context, R.style.BookingsDialogSlide);
		crDlg.setContentView(R.layout.cancelreason);
		crDlg.setCanceledOnTouchOutside(true);
		Window window = crDlg.getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Clearing both reasons means a choice from an earlier opening of the dialog is never sent
		// again.
		userCancelReasonFromList = "";
		userCancelReasonEntered = "";

		ListView listCancelReasons = (ListView) crDlg.findViewById(R.id.listViewCancelReasons);

		preDefinedCancelReasons = SeldalioSharedApplication.getInstance().cancelReasons();
		if (preDefinedCancelReasons == null || preDefinedCancelReasons.size() == 0) {
			listCancelReasons.setVisibility(View.GONE);
		}
		else {
			final SeldalioSharedVehTypeAdapter adapter = new SeldalioSharedVehTypeAdapter(context, preDefinedCancelReasons);
			listCancelReasons.setAdapter(adapter);
			listCancelReasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
				{
					if (preDefinedCancelReasons != null) {
						String temp = preDefinedCancelReasons.get(position);
						// Tapping the selected reason again clears it (case-insensitive match),
						// and tapping another replaces it. For example, tapping "Late" twice
						// leaves no reason, while "Late" then "Changed plans" keeps "Changed
						// plans".
						if (temp.equalsIgnoreCase(userCancelReasonFromList)) userCancelReasonFromList = "";
						else userCancelReasonFromList = temp;

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapter.setSelectedItem(userCancelReasonFromList);
							}
						});
					}
				}
			});
		}

		final EditText editCancelReason = (EditText) crDlg.findViewById(R.id.editTextCancelReasonText);
		TextView tvCancelWarn = (TextView) crDlg.findViewById(R.id.textViewCancelReasonWarn);
		tvCancelWarn.setText( getString(R.string.cancel_job)+"?" );

		Button bCancelReasonYes = (Button) crDlg.findViewById(R.id.buttonCancelBookingReasonYes);
		bCancelReasonYes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				userCancelReasonEntered = editCancelReason.getText().toString();

				// A reason is required: with nothing picked and nothing typed, an alert shows and
				// the dialog stays open; otherwise the request is sent and the dialog closes.
				if (userCancelReasonFromList.length() <= 0 && userCancelReasonEntered.length() <= 0) {
					SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance( 0, getString(R.string.u_must_give_cancel_reason)
							, getString(R.string.cancel_reason)
							, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
					adf.show(getFragmentManager(), null);
				}
				else {
					cancelJobWithReason();
					crDlg.dismiss();
				}

			}
		});

		Button bCancelReasonNo = (Button) crDlg.findViewById(R.id.buttonCancelBookingReasonNo);
		bCancelReasonNo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				crDlg.dismiss();
			}
		});

		crDlg.show();
	}

	/**
	 * Sends the cancel for the job stored by cancelJob. Because this fragment is passed as the
	 * handler's listener, the reply comes back through onTaskComplete.
	 */
	protected void cancelJobWithReason () {
		Cancel req = new Cancel();
		req.req.job = job.jobid;
		req.req.reason = userCancelReasonFromList.length()>0 ? userCancelReasonFromList : userCancelReasonEntered;
		JsonReqRespHandler jsonReq = new JsonReqRespHandler(this);
		jsonReq.sendJSON(getActivity(), req, getString(R.string.requesting_job_cancel));
	}

	/**
	 * Asks the parent to refresh job statuses, then shows the active list and highlights its
	 * button; this needs the views bound in onCreateView.
	 */
	public void setActive() {
    	parentActivity.updateJobStatus();
		lvHistoryBookings.setVisibility(View.GONE);
		lvActiveBookings.setVisibility(View.VISIBLE);
		bCurrent.setBackground( getResources().getDrawable(R.drawable.element_border_highlighted));
		bHistory.setBackground( getResources().getDrawable(R.drawable.element_border));
		bCurrent.setTextColor( getResources().getColor(R.color.SeldalioPrimaryColor));
		bHistory.setTextColor( getResources().getColor(R.color.SeldalioSecondaryColor));
    }

    public void setHistory() {
		// Mirror of setActive for the history list, refreshing completed job statuses instead.
		parentActivity.updateCompletedJobStatus();
    	lvActiveBookings.setVisibility(View.GONE);
		lvHistoryBookings.setVisibility(View.VISIBLE);
		bHistory.setBackground( getResources().getDrawable(R.drawable.element_border_highlighted));
		bCurrent.setBackground( getResources().getDrawable(R.drawable.element_border));
		bCurrent.setTextColor( getResources().getColor(R.color.SeldalioSecondaryColor));
		bHistory.setTextColor( getResources().getColor(R.color.SeldalioPrimaryColor));
    }

	@Override
	public void onClick(View view) {
		// The shown code registers this listener only on the two tab buttons.
		int id = view.getId();
		if (id == R.id.bCurrentJobs) {
			setActive();
		} else if (id == R.id.bJobsHistory) {
			setHistory();
		}
	}
}
