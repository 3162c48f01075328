/*
 * Runs the live tracking screen for the app's current booking: a map showing pickup, via, dropoff,
 * vehicle and device markers, plus status, ETA and driver details. The activity loads the job in
 * onCreate, gets the map asynchronously and then calls init. A self-rescheduling timer calls
 * refreshStatus, and each JSON reply arrives in onTaskComplete, which updates the shared job,
 * lastStatus, the markers, the route line and the visible panels. A separate flow picks a phone
 * contact, reads the last known location and sends a TrackMe request, limited to TRACKME_MAX_COUNT
 * sends per job. Route geometry comes either from the status reply as coordinate deltas or from a
 * directions request whose encoded polyline is cached per job id in SharedPreferences.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.Status;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.JobStatus;
import com.seldalio.verbs.TrackMe;
import com.seldalio.verbs.Verb;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides handling clicks, the activity receives JSON replies as AsyncTaskCompleteListener, device
 * fixes from MapLocationHelper, map camera events (which it only logs) and EasyPermissions
 * results.
 */
public class SeldalioSharedJobTrackActivity extends FragmentActivity implements View.OnClickListener	, AsyncTaskCompleteListener
, MapLocationHelper.LocationChangedListener
,GoogleMap.OnCameraMoveStartedListener
,GoogleMap.OnCameraMoveListener
,GoogleMap.OnCameraMoveCanceledListener
,GoogleMap.OnCameraIdleListener
,EasyPermissions.PermissionCallbacks
{
	private static final int RC_LOCATION_FOR_JOB_TRACKING = 201;
	private static final int RC_CALL_PHONE_FOR_JOB_TRACKING = 202;
	private static final int RC_CALL_OFFICE_FOR_JOB_TRACKING = 203;

	/**
	 * Drawer menu labels; the clicked position is later passed to gotoHome as the fragment id to
	 * open.
	 */
	private String [] titles;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	MenuListAdapter mMenuAdapter;
	TextView DrawerTitle;
	LinearLayout mDrawerContainer;

	ImageButton		fbButton, twitterButton;

	/**
	 * Null until the map fragment's async callback fires, about 100 ms after onCreate, so anything
	 * that touches it earlier runs against null.
	 */
	GoogleMap	mapView;
	ImageView buttonRefresh, buttonTrackMe;

	TextView tvETA;
	
	/**
	 * The booking being tracked, taken from the application in onCreate; its jobStatus is replaced
	 * on every successful refresh.
	 */
	Job job;
	TextView tvJobStatus;
	
	TextView tvVehInfo, tvDriverBadge;
	TextView tvVehReg;
	TextView tvYourDriver;
	ImageView ivDriver;
	TextView tvCallDriver;
	TextView tvCallOffice;

	SeldalioSharedSaveCancelView viewSaveCancelTrack;

	/**
	 * Owns every marker on the map; created in init, so it is null until the map is ready.
	 */
	TrackingMarkers trackingMarkers;

	LinearLayout linearLayoutTrackInfo;
	Animation animIn, animOut;
	Animation animShowSmsEdit, animHideSmsEdit;

	ImageView ibCloseInfo, ibShowInfo;
	EditText editSmsText;

	CheckBox checkTrackAutoRefresh;

	GestureDetector mGestureDetector;
	ScaleGestureDetector mScaleDetector;

	/**
	 * Set by nothing shown here; the gesture detectors beside it are likewise never assigned in
	 * this class.
	 */
	boolean canScroll;

	LatLng BestPointSoFar;

	/**
	 * True while the track button is toggled on; while true, each vehicle update also recentres
	 * the camera on the vehicle through setVehStatus.
	 */
	boolean isTrackingVeh;

	/**
	 * Street-level zoom used on start and whenever vehicle tracking is switched off; tracking
	 * itself zooms to 21.
	 */
	final int DEFAULT_ZOOM = 18;
	/**
	 * Together with fadeOut, these make blinkAnim, the infinite blink shown on the status text
	 * while a refresh is in flight.
	 */
	AlphaAnimation  fadeIn = new AlphaAnimation(0.0f , 1.0f ) ;
	AlphaAnimation  fadeOut = new AlphaAnimation(0.1f , 0.0f ) ;
	AnimationSet blinkAnim = new AnimationSet(true);
	final int ANIM_DURATION = 250;

	final double FIT_FACTOR=1.5;

	/**
	 * Guards refreshStatus so that only one status request is outstanding; it is set before
	 * sending and cleared at the top of onTaskComplete.
	 */
	boolean refreshInProgress = false;
	/**
	 * Computed in onCreate from the driver phone and telephony support; it is not read anywhere
	 * else in the class.
	 */
	boolean canCallOrSms = false;
	boolean showingSmsEdit = false;

	/**
	 * Together with _driverImage, this makes getDriverImage skip the download when the same image
	 * name has already been shown.
	 */
	boolean isDriverImgDownloaded = false;
	String _driverImage = "";

	final int REQ_CONTACT_PHONE = 30;

	/**
	 * Contact chosen in the picker and the coordinates read just before a TrackMe send; the phone
	 * is required, while the name is only used for the confirmation text.
	 */
	String trackMeBuddyName = null;
	String trackMeBuddyPhone = null;
	double trackMeLatitude = 0, trackMeLongitude =0;

	MapLocationHelper trackMeLocHelper = null;

	/**
	 * Boxed Boolean; while true, the info button that starts a TrackMe send is not shown and
	 * clicks on it are ignored.
	 */
	Boolean sendingTrackMe = false;
	/**
	 * True while the contact picker is in front, so onStop does not finish the activity before the
	 * picked contact comes back.
	 */
	boolean pickingContact = false;

	/**
	 * Latest device position from the location helper; null until the first fix, in which case
	 * zoomToItem falls back to the pickup point.
	 */
	LatLng bestPointSofar = null;

	/**
	 * Auto-refresh periods: 15 s on Wi-Fi and 30 s otherwise, chosen again on every tick.
	 */
	final int AUTO_REFRESH_INTERVAL_SLOW_CONN_MILLI = 30000; //30 sec
	final int AUTO_REFRESH_INTERVAL_FAST_CONN_MILLI = 15000; //15 sec

	final int AUTO_REFRESH_HIDE_DELAY_MILLI =3000; //3 sec
	/**
	 * Maximum number of successful TrackMe sends per job; after the second one the info button is
	 * hidden. Example: count 1 becomes 2 after a send, and 2 >= 2 hides it.
	 */
	final int TRACKME_MAX_COUNT=2;

	/**
	 * Pixel padding around the bounds fitted by zoomAndCenter so that edge markers are not
	 * clipped.
	 */
	final int HI_ZOOM_PADDING = 200;
	final int LO_ZOOM_PADDING = 50;

	// Job last status text
	AlertDialog alertDialogJobStatus = null;

	/**
	 * Points of the route line; filled from decodeJobRoutePoints or from RouteDownloader, and
	 * drawn by addRoutePoints and drawRoutePath.
	 */
	List<LatLng> routePoints = null;

	Boolean locationFound = false;

	/**
	 * Set in init when either route source is enabled; onTaskComplete only rebuilds the polyline
	 * when it is true.
	 */
	boolean drawRoutes = false;

	/**
	 * True when the predicted route was not in the job yet; the first status reply that carries it
	 * decodes the route once and clears this flag.
	 */
	boolean updatePointsInRefresh = false;

	private Map<String, LatLng> lastPoint = new HashMap<String, LatLng>();

	Handler	timerHandler = new Handler();
	/**
	 * Periodic refresher that reschedules itself after every run, so it keeps going until
	 * removeCallbacks is called from the checkbox, a finished booking or onDestroy.
	 */
	Runnable timerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// The delay is chosen again on each tick, so switching between Wi-Fi and mobile data
			// changes the period on the next cycle.
			boolean wifi = SeldalioSharedApplication.getInstance().isWifiConnected();
			int interval;
			if (wifi){
				interval = AUTO_REFRESH_INTERVAL_FAST_CONN_MILLI;
			}else{
				interval = AUTO_REFRESH_INTERVAL_SLOW_CONN_MILLI;
			}
			LOG.i("BOOKER","auto refreshing. Interval : " + interval);
			refreshStatus();

			// The reschedule comes after refreshStatus; while a request is still pending,
			// refreshStatus just returns and the tick is skipped.
			timerHandler.postDelayed(this, interval);
		}
	};

	final String TRACK_INFO_SHOWN = "tr_info_shown";

	boolean updatedOnce = false;

	Status lastStatus = null;

	@Override
	public void onLocationChanged(double latitude, double longitude, int precision, boolean lastKnownLocation)
	{
		// Exceptions are swallowed here so that fixes arriving before init has created
		// trackingMarkers or the map cannot crash the callback.
		try
		{
			bestPointSofar = new LatLng(latitude, longitude);
			trackingMarkers.updateLocation(mapView);
		}
		catch (Exception e)
		{}
	}

	Polyline routePath = null;
	PolylineOptions routePathOptions = null;

	@Override
	public void onBackPressed() 
	{
		// Back closes an open drawer first; otherwise it leaves to the main activity on the
		// previous-bookings page.
		if (mDrawerLayout.isDrawerOpen(mDrawerContainer))
			mDrawerLayout.closeDrawer(mDrawerContainer);
		else
			finishAndRefresh();
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == R.id.buttonGpsTrackRefresh)
		{
			// The GPS button also cancels vehicle follow mode, restores the default zoom and
			// clears the tint, then centres on the device position.
			if (isTrackingVeh)			{
				isTrackingVeh  = false;
				buttonTrackMe.getBackground().setColorFilter(null);
				mapView.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
			}
			zoomToItem(false);
		}
		else if (id == R.id.imageButtonBack)
		{
			if (mDrawerLayout.isDrawerOpen(mDrawerContainer))
				mDrawerLayout.closeDrawer(mDrawerContainer);
			else
				mDrawerLayout.openDrawer(mDrawerContainer);
		}
		else if (id==R.id.tvCallDriver)
		{
			callDriver();
		}
		else if (id==R.id.tvCallOffice)
		{
			callOffice();
		}
		else if (id==R.id.checkBoxTrackAutoRefresh){
			// Checking starts the refresh loop at once with delay 0; unchecking removes pending
			// runs, and a request already in flight still completes.
			if (checkTrackAutoRefresh.isChecked()){
				timerHandler.postDelayed(timerRunnable, 0);

			}else{
				timerHandler.removeCallbacks(timerRunnable);
			}

		}
		else if (id == R.id.ImageTrackShowInfo)
		{
			if (sendingTrackMe == false)
				showInfoAndContactList();
		}
		else if (id == R.id.buttonTrackTrackMe)
		{
			// Centres on the vehicle first, then flips follow mode, which sets the zoom: 21 when
			// turned on, DEFAULT_ZOOM when turned off.
			zoomToItem(true);
			toggleTracking();
		}
	}

	private void setInfoShown()
	{
		// The flag lives in the "gprefs" preference file, so the explanation dialog is shown once
		// per install, not once per job.
		SharedPreferences sp = this.getSharedPreferences("gprefs", 0);
		if (sp!=null)
			sp.edit().putBoolean(TRACK_INFO_SHOWN, true).commit();
	}

	private boolean isInfoShown()
	{
		boolean shown = false;
		SharedPreferences sp = this.getSharedPreferences("gprefs", 0);
		if (sp!=null)
			shown = sp.getBoolean(TRACK_INFO_SHOWN, false);
		return shown;
	}

	private void showInfoAndContactList()
	{
		// On first use the info dialog is shown; pressing OK stores the flag and calls this method
		// again, which then goes straight to the contact picker.
		if (isInfoShown()==false)
		{
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(
					0, getString(R.string.trackme_info), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL,0);
			adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {

				@Override
				public void onAlertDialogDone(int requestId, int buttons, int clicked)
				{
					if (clicked == SeldalioSharedAlertDialogFragment.ALERT_OK)
					{
						setInfoShown();
						showInfoAndContactList();
					}
				}
			});
			adf.show(getSupportFragmentManager(), null);
		}
		else
		{
			// The picker is opened only while sends remain; it is filtered to phone entries so
			// that the returned row has a NUMBER column.
			if (job.trackMeCount < TRACKME_MAX_COUNT)
			{
				Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
				pickingContact = true;
				startActivityForResult(i, REQ_CONTACT_PHONE);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared for every result, including a cancelled pick, so that the next onStop behaves
		// normally.
		pickingContact = false;

		if (requestCode == REQ_CONTACT_PHONE && resultCode == RESULT_OK)
		{
			if (data != null)
			{
				Cursor c = null;
				try
				{
					Uri contactData = data.getData();
					// Column 0 is the display name and column 1 the number; only the first row is
					// used.
					c =  getContentResolver().query(contactData, new String[]{ ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);

					if (c!=null && c.moveToFirst())
					{
						trackMeBuddyName = c.getString(0);
						trackMeBuddyPhone = c.getString(1);

						// A picked contact leads straight into reading the location and sending
						// the TrackMe request.
						updateLocationAndStartTracking();
					}
				}catch (Exception e)
				{
					LOG.i("BOOKER", "Error in selected phone "+e.getMessage());
					sendingTrackMe=false;
				}
				finally
				{
					if (c!=null)
						c.close();
				}

			}

		}
		else if (requestCode==AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
			Log.d("BOOKER", "returned from settings dialog");
		}
	}


	//region EasyPermissions Handlers
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Forward results to EasyPermissions
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
		// Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
		// This will display a dialog directing them to enable the permission in app settings.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
	}
	//endregion

	private void updateLocationAndStartTracking()
	{
		try
		{
			updateLocation();
			// sendingTrackMe is cleared as soon as updateLocation returns; when permission is
			// still missing, that happens before anything is sent.
			synchronized (sendingTrackMe)
			{
				sendingTrackMe = false;
			}			
		}
		catch (Exception e)
		{
			sendingTrackMe = false;
			LOG.e("BOOKER", "updateLocationAndStartTracking " + e.getMessage());
		}
	}

	@AfterPermissionGranted(RC_LOCATION_FOR_JOB_TRACKING)
	private void updateLocation() {

		// Storage permissions are requested together with location; this method shares request
		// code 201 with InitLocationHelper.
		String [] perms ={
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		if (!EasyPermissions.hasPermissions(this, perms)) {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), RC_LOCATION_FOR_JOB_TRACKING, perms);
		} else {
			// When there is no last known fix, the coordinates from the previous send stay in
			// place, and they are 0,0 if nothing was ever read.
			Location loc = trackMeLocHelper.getLastKnownLocation();
			if (loc!=null)
			{
				trackMeLatitude = loc.getLatitude();
				trackMeLongitude = loc.getLongitude();
			}

			// Hides the send button before sending once the count has reached the limit.
			if (job.trackMeCount >= TRACKME_MAX_COUNT)
				ibShowInfo.setVisibility(View.GONE);
			// with the position read; without the permissions this runs again once they are granted
			sendTrackingMessage();
		}
	}

	/**
	 * Strips brackets and dashes from a contact number but keeps spaces. Example: "12 (0)34-56"
	 * has "(0" at index 3, so "(0" and ")" are removed, then "-", giving "12 3456"; "(0)12-3" has
	 * it at index 0, so only the brackets go, giving "012 3".
	 */
	private String formatPhone(String phone)
	{
		String _ph = phone;
		if (phone.contains("(") && phone.contains(")"))
		 {
			 // drop a bracketed trunk prefix "(0" when it is not at the start
			 int idx = phone.indexOf("(0");
			 if (idx<=0)
				 _ph = phone.replace("(", "").replace(")", "");
			 else
				 _ph = phone.replace("(0", "").replace(")", "");
		 }

		_ph = _ph.replace("(", "").replace(")", "").replace("-", "");

		return _ph;
	}

	private void sendTrackingMessage()
	{
		// A null phone ends the send silently apart from the log line.
		if (trackMeBuddyPhone == null)
		{
			LOG.i("BOOKER", "sendTrackingMessage NULL buddy phone#");
			return;
		}

		TrackMe trackme = new TrackMe();
		trackme.req.id = SeldalioSharedApplication.getInstance().getDeviceGuid();
		trackme.req.device = "AndroidPhone";
		User u = UserInfo.getInstance().getUser();
		trackme.req.name = u.name;
		trackme.req.phone = u.phone;
		trackme.req.email =  u.email;
		trackme.req.job =  job.jobid;
		// The buddy's number is normalised by formatPhone; the sender's own name, phone and email
		// come from the stored user profile.
		trackme.req.buddy = formatPhone(trackMeBuddyPhone);
		trackme.req.latitude = trackMeLatitude;
		trackme.req.longitude = trackMeLongitude;

		LOG.i("BOOKER", "Sending Tracking message to :" + trackMeBuddyName + " ph :" + trackMeBuddyPhone);

		new JsonReqRespHandler(new AsyncTaskCompleteListener() {

			@Override
			public void onTaskComplete(String result)
			{
				try
				{
					TrackMe tm = new TrackMe();
					Object obj = tm.response(result);
					
					// A reply is one of three kinds: an error or null reply gives a
					// connection-failed toast, an offline reply gives the server's message, and
					// anything else counts as a successful send.
					if (obj!=null && (!tm.isErrorObj(obj)))
					{
						if (tm.isOfflineObj(obj))
						{
							String offMsg = ((Verb.Offline)obj).getOfflineMessage(getString(R.string.system_offline));
							Toast.makeText(getApplicationContext(), offMsg, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The count is only increased on a success reply, so failed or offline
							// sends do not use up the limit.
							job.trackMeCount++;
							if (job.trackMeCount>=TRACKME_MAX_COUNT)
								ibShowInfo.setVisibility(View.GONE);
							showTrackMeSendMessage();
						}						
					}
					else							
					{
						String conErr = getString(R.string.conn_server_failed);
						Toast.makeText(getApplicationContext(), conErr, Toast.LENGTH_LONG).show();
					}						
				}
				catch (Exception e)
				{
					LOG.i("BOOKER", "Track me send exception "+e.getMessage());
				}
			}
		}).sendJSON(this, trackme, false, null);
	}
	
	private void showTrackMeSendMessage()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		String buddy = trackMeBuddyName;
		// Falls back to the phone number when the contact had no usable display name.
		if (buddy==null || buddy.trim().length()==0)
			buddy = trackMeBuddyPhone;
		ad.setMessage(getString(R.string.trackme_mode_msg, buddy));
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		});
		
		ad.create().show();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// not while the contact picker is open: its result comes back to this screen
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !pickingContact)
		{
			System.gc();
			try
			{
				if (trackMeLocHelper!=null)
				{
					trackMeLocHelper.stop();
				}
			}
			catch(Exception err)
			{
				LOG.e("Booker", "Error on close - " + err.getMessage());
			}
			// On Android 6.0 and later, leaving the screen stops location updates and finishes the
			// activity, so returning means opening tracking again; the refresh timer itself is
			// removed in onDestroy.
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		timerHandler.removeCallbacks(timerRunnable);

	}

	@Override
	public void onTaskComplete(String result)
	{
		LOG.i("Booker", "Track Status:"+result);

		// Handles every status reply from refreshStatus; the first step stops the blink animation
		// that refreshStatus started.
		JobStatus js = new JobStatus();
		Object resp = js.response(result);
		tvJobStatus.clearAnimation();

		// Cleared before parsing, so a failed or offline reply still lets the next tick send a new
		// request.
		refreshInProgress = false;
		String alertString = null;
		
		if (resp!=null && (!js.isErrorObj(resp)))
		{
			// An offline reply is shown in a dialog kept in alertDialogJobStatus, so that the next
			// refresh closes it before asking again.
			if (js.isOfflineObj(resp))
			{
				try {
					String offMsg = ((Verb.Offline)resp).getOfflineMessage(getString(R.string.system_offline));
					AlertDialog.Builder ad = new AlertDialog.Builder(this);
					ad.setMessage(offMsg);
					ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					});
					alertDialogJobStatus = ad.create();
					alertDialogJobStatus.show();
				} catch (Exception e) {
					LOG.e("Booker", "Track onTaskComplete:" + e.getMessage());
				}
			}
			else
			{			
				js.resp = (JobStatus.JobStatusResponse)resp;
				// Only the first status entry is used, matching the single job id sent in the
				// request.
				Status st = js.resp.status.get(0);
			
				// We now have the last read status
				synchronized (lastStatus) {
					lastStatus = st;
				}

				// Statuses 6 and 7 end tracking: they set alertString, which stops auto refresh
				// further down and shows a dialog whose OK returns to the bookings list; the job
				// and the map are not updated for them.
				if (st.status == 7 || st.status == 6)
				{
					if (st.status == 6){
						alertString = getString(R.string.booking_complete_cancelled);
					}else{
						alertString = getString(R.string.booking_cancelled);
					}
				}
				else
				{
					boolean statusAccArrPob=false;
					if (st.status == 3 || st.status == 4 || st.status == 5)
						statusAccArrPob = true;
					
					// A predicted route already stored in the job is copied into the new status so
					// that replacing job.jobStatus does not drop it.
					if (job.isPredictedRouteAvailable())
						st.route = job.getPredictedRoute();
					
					job.jobStatus = st;
					
					// The call-driver link follows the latest reply, so it appears once a driver
					// phone is sent and hides again if the phone becomes blank.
					if (job.jobStatus.driverPhone==null || job.jobStatus.driverPhone.trim().length()==0)
						tvCallDriver.setVisibility(View.GONE);
					else
						tvCallDriver.setVisibility(View.VISIBLE);
					
					setDriverBadge();
					getDriverImage(st.driverImage);
					
					// Statuses 3, 4 and 5 show the vehicle marker, vehicle text, ETA and the info
					// panel; any other value hides them and shows the status text instead.
					if (statusAccArrPob==true)
					{
						try {
							trackingMarkers.setVehStatus(mapView, st, true);
						} catch (Exception e) {}

						tvVehInfo.setText(st.vehicle);
						tvVehInfo.setVisibility(View.VISIBLE);
						tvJobStatus.setVisibility(View.GONE);
						// The ETA is shown in minutes and only when positive; 0 or a negative
						// value hides the badge.
						tvETA.setText(job.jobStatus.eta + "\n" + getString(R.string.min));

						if (job.jobStatus.eta > 0) {
							tvETA.setVisibility(View.VISIBLE);
						}else{
							tvETA.setVisibility(View.GONE);
						}
						linearLayoutTrackInfo.setVisibility(View.VISIBLE);														
						if(st.vehicleReg != null) {
							if(st.vehicleReg.length() > 0) {
								tvVehReg.setText(st.vehicleReg);
								tvVehReg.setVisibility(View.VISIBLE);
							}
						}
						// The first check may show the button; the if/else just below then decides
						// visibility again, adding the send limit as a condition.
						if (job.jobStatus.canShowDriverInfo && SeldalioSharedApplication.getInstance().showTrackMeButton() && !sendingTrackMe)
							ibShowInfo.setVisibility(View.VISIBLE);
						buttonTrackMe.setVisibility(View.VISIBLE);

						if (job.trackMeCount < TRACKME_MAX_COUNT && job.jobStatus.canShowDriverInfo && SeldalioSharedApplication.getInstance().showTrackMeButton())
							ibShowInfo.setVisibility(View.VISIBLE);
						else
							ibShowInfo.setVisibility(View.GONE);
					}
					else
					{
						tvVehInfo.setVisibility(View.GONE);
						tvVehReg.setVisibility(View.GONE);
						tvJobStatus.setVisibility(View.VISIBLE);

						buttonTrackMe.setVisibility(View.GONE);
						ibShowInfo.setVisibility(View.GONE);
						linearLayoutTrackInfo.setVisibility(View.GONE);						
					}
					
					if (drawRoutes)
					{
						boolean invalidate = false;
						// The route is decoded from the reply only once, when it was missing at
						// start-up; afterwards the stored points are reused and the polyline is
						// rebuilt without redrawing.
						if (updatePointsInRefresh && job.isPredictedRouteAvailable())
						{
							updatePointsInRefresh = false;
							decodeJobRoutePoints();
							invalidate = true;
						}
						addRoutePoints(invalidate);
					}
					// Does nothing after the first successful fit, because zoomAndCenter sets
					// updatedOnce.
					zoomAndCenter(job.jobStatus.status);
				}
			}			
		}
		else
		{
			try 
			{
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setMessage(R.string.conn_server_failed);
				ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				alertDialogJobStatus = ad.create();
				alertDialogJobStatus.show();
			} catch (Exception e) {
				LOG.e("Booker", "Track onTaskComplete:" + e.getMessage());
			}
		}
		
		if (alertString!=null)
		{
			try
			{
				// Stops auto refresh so that no further requests go out for a booking that has
				// ended.
				if (checkTrackAutoRefresh.isChecked()){
					timerHandler.removeCallbacks(timerRunnable);
					checkTrackAutoRefresh.setChecked(false);
				}
			}
			catch (Exception e) {}
			
			try
			{
				// no more tracking, the booking is finished or cancelled
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setMessage(alertString);
				// Not cancellable, so the user can only leave through OK, which returns to the
				// bookings list.
				ad.setCancelable(false);
				ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finishAndRefresh();
					}
				});
				AlertDialog a = ad.create();
				a.show();
			}
			catch (Exception e){}			
		}
		
		// Runs for every reply, including failures, replacing the "getting status" text with the
		// job's status string.
		updateStatusText(false);	
	}
	
	private void updateStatusText(boolean refreshing)
	{
		if (refreshing)
			tvJobStatus.setText(R.string.getting_job_status);
		else			
		{
			String statusString = job.getStatusString(this);
			// For every status except 3 and 5 the job id is appended. Example: status 4 for job
			// 1234 shows the status string followed by " 1234".
			if (job.jobStatus.status!=3 && job.jobStatus.status!=5)
			{
				getString(R.string.status);

				statusString += " " + job.jobid;
			}
			tvJobStatus.setText(statusString);
		}		
	}
	
	/**
	 * Shows badge and name rows only for statuses 3, 4 and 5; a missing or empty badge or name
	 * hides just that row.
	 */
	private void setDriverBadge(){

		//update driver details on job tracking map.
		if (job != null && job.jobStatus != null
				&&(job.jobStatus.status==3
				|| job.jobStatus.status==4
				|| job.jobStatus.status==5)){

			tvYourDriver.setVisibility(View.VISIBLE);
			ivDriver.setVisibility(View.VISIBLE);
			tvDriverBadge.setVisibility(View.VISIBLE);

			String drBadge = job.jobStatus.driverBadge;
			String drName = job.jobStatus.driverName;
			if (drBadge!=null && drBadge.length()>0)
				tvDriverBadge.setText(getString(R.string.driver_badge_num) + ": " + drBadge);
			else
				tvDriverBadge.setVisibility(View.GONE);

			if (drName!=null && drName.length()>0)
				tvYourDriver.setText(getString(R.string.your_driver) + ": " + drName);
			else
				tvYourDriver.setVisibility(View.GONE);
		}else {
			LOG.i("BOOKER", "DRIVER DETAILS NOT FOUND");
			tvDriverBadge.setVisibility(View.GONE);
			ivDriver.setVisibility(View.GONE);
			tvYourDriver.setVisibility(View.GONE);
		}

	}
	
	private void finishAndRefresh()
	{
		// Returns to the main activity on the previous-bookings fragment; CLEAR_TOP reuses an
		// existing instance instead of stacking a new one.
		System.gc();
		Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		startActivity(i);						
		finish();		
	}

	/**
	 * Called with a drawer position or with no argument; only the first value is used, and with
	 * none the home fragment is opened. Example: drawer position 1 sends SET_FRAG 1.
	 */
	private void gotoHome(int ...fragIds){

		System.gc();
		int fragId;
		if (fragIds.length > 0){
			fragId = fragIds[0];
		}else{
			fragId = SeldalioDefs.FRAG_POS_HOME;
		}

		try {
			// Stops location updates before leaving; errors are ignored because the screen is
			// closing anyway.
			if (trackMeLocHelper!=null)
			{
				trackMeLocHelper.stop();
			}
		}catch (Exception e){}

		Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("SET_FRAG", fragId);
		startActivity(i);
		finish();
	}
	
	private void init()
	{
		// Runs once the map is ready; it wires map settings, markers and the camera, then picks a
		// route source.
		mapView.setOnCameraIdleListener(this);
		mapView.setOnCameraMoveStartedListener(this);
		mapView.setOnCameraMoveListener(this);
		mapView.setOnCameraMoveCanceledListener(this);

		mapView.getUiSettings().setCompassEnabled(true);
		mapView.getUiSettings().setMapToolbarEnabled(false);

		mapView.getUiSettings().setZoomGesturesEnabled(true);
		mapView.getUiSettings().setScrollGesturesEnabled(true);
		mapView.getUiSettings().setTiltGesturesEnabled(false);
		mapView.getUiSettings().setRotateGesturesEnabled(false);

		mapView.getUiSettings().setZoomControlsEnabled(false);
		mapView.getUiSettings().setMyLocationButtonEnabled(false);

		LOG.i("BOOKER", "INIT STARTED");

		fbButton = (ImageButton)findViewById(R.id.fbButton);
		fbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				SeldalioSharedApplication.getInstance().openFaceBook();
			}
		});

		twitterButton = (ImageButton)findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SeldalioSharedApplication.getInstance().openTwitter();
			}
		});

		// Social buttons are shown only when the application has a non-empty link for them.
		try {
			String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
			fbButton.setVisibility((link != null && link.length() > 0) ? View.VISIBLE : View.GONE);

			link = SeldalioSharedApplication.getInstance().getTwitterLink();
			twitterButton.setVisibility((link != null && link.length() > 0) ? View.VISIBLE : View.GONE);
		}catch (Exception e){
		}

		// Starts location updates only when the location and storage permissions are already held;
		// otherwise it asks for them and returns.
		InitLocationHelper();

		getResources().getDrawable(R.drawable.gpslocation);
		trackingMarkers = new TrackingMarkers();	

		// The camera is set to DEFAULT_ZOOM over the pickup point first, so the map has a sensible
		// view before zoomAndCenter animates to fitted bounds.
		mapView.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
		if (job != null)
		{
			mapView.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(job.pickup.latitude, job.pickup.longitude)));
		
			// Statuses 3, 4 and 5 are the ones for which a vehicle position is drawn at start-up,
			// the same set onTaskComplete uses.
			boolean vehShown = (job.jobStatus.status== 3 ||
					job.jobStatus.status== 4 ||
					job.jobStatus.status== 5);
		
			updateStatusText(false);
			trackingMarkers.setAddress(mapView, job);

			if (vehShown)
			{
				trackingMarkers.setVehStatus(mapView, job.jobStatus, true);			
				tvVehInfo.setText(job.jobStatus.vehicle);

				if(job.jobStatus.vehicleReg != null) {
					if(job.jobStatus.vehicleReg.length() > 0) {
						tvVehReg.setText(job.jobStatus.vehicleReg);
						tvVehReg.setVisibility(View.VISIBLE);
					}
				}
			}

			mapView.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
			zoomAndCenter(job.jobStatus.status);
		}

		try {
			// Two route sources: the server's predicted route, or a directions request made when
			// the draw_route resource is "1" and there are at most 8 waypoints (vias count minus
			// 2).
			if (SeldalioSharedApplication.getInstance().showPredictedRoute())
			{
				drawRoutes = true;
				if (job.isPredictedRouteAvailable())
				{
					// When the job already holds the predicted route it is decoded and drawn now,
					// and refreshes will not decode it again.
					updatePointsInRefresh = false;
					decodeJobRoutePoints();
				}
				else
				{
					updatePointsInRefresh = true;
					// Coming straight from booking, the route is not in the job yet, so an extra
					// refresh is scheduled after 100 ms to ask for it.
					if (getIntent().getBooleanExtra("FROM_BOOKED",false)){
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshStatus();
							}
						},100);
					}
				}
			}
			else if (getString(R.string.draw_route).equals("1") && job.vias.getCount()-2 <= 8)
			{
				drawRoutes = true;
				new RouteDownloader().execute();
			}
		} catch (Exception e){}
	}
	
	@AfterPermissionGranted(RC_LOCATION_FOR_JOB_TRACKING)
	private void InitLocationHelper()
	{
		String [] perms ={
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		// Same permission set and request code as updateLocation, so a grant reruns the annotated
		// method.
		if (!EasyPermissions.hasPermissions(this, perms)) {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), RC_LOCATION_FOR_JOB_TRACKING, perms);
		} else {
			// This activity is passed as the listener, so fixes arrive in onLocationChanged.
			trackMeLocHelper = new MapLocationHelper(this);
			trackMeLocHelper.init();
		}
	}	

	private void refreshStatus()
	{
		try
		{
			// Any dialog left open by the previous reply is closed before a new request, so that
			// dialogs do not pile up.
			if (alertDialogJobStatus!=null)
			{
				alertDialogJobStatus.cancel();
				alertDialogJobStatus = null;
			}
		}
		catch (Exception e) {}
		
		// Without a job, or while a request is pending, the call returns doing nothing.
		if (job!=null && refreshInProgress==false)
		{
			System.gc();
			
			refreshInProgress=true;
		
			tvJobStatus.clearAnimation();
			
			updateStatusText(true);
			tvJobStatus.startAnimation(blinkAnim);
			
			JobStatus js = new JobStatus();
			ArrayList <Integer> jid = new ArrayList<Integer>();
			jid.add(job.jobid);
			js.req.job = jid;

			// The job id is added to the route list only while the predicted route is missing, so
			// the server is asked for the route until one is stored.
			if (SeldalioSharedApplication.getInstance().showPredictedRoute())
			{
				List<Integer> route = new ArrayList<Integer>();
				if (!job.isPredictedRouteAvailable())
				{
					route.add(job.jobid);
					js.req.route = route;
				}
			}
			
			LOG.i("BOOKER", "Refreshing");
			
			// The reply arrives in onTaskComplete because this activity is passed as the listener.
			new JsonReqRespHandler(this).sendJSON(this, js, false, null);
		}		
	}

	private LatLng getGeoPoint(double latitude, double longitude)
	{
		LatLng re = new LatLng(latitude, longitude);
		return re;
	}

	/**
	 * Builds the smallest bounds holding every point; an empty list makes
	 * LatLngBounds.Builder.build throw an IllegalStateException.
	 */
	private LatLngBounds llBoundsFromPoints(List<LatLng> points)
	{
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng ll : points)
			builder.include(ll);
		LatLngBounds bounds = builder.build();
		return bounds;
	}
	
	private void zoomAndCenter(int jobStatus)
	{
		// Fits the camera only once per activity instance; later refreshes leave the user's view
		// alone.
		if (updatedOnce==false && mapView!=null)
		{
			LatLngBounds bb = null;
			
			// Status 0 fits all current markers, status 3 or 4 fits pickup and vehicle, status 5
			// fits vehicle and next stop; any other status leaves bb null and just centres on the
			// pickup.
			if (jobStatus==0)
			{
				bb = llBoundsFromPoints(trackingMarkers.getMarkerPoints());				
			}
			else if (jobStatus==3 || jobStatus==4)
			{
				// Pickup point and vehPoint
				ArrayList<LatLng> pts = new ArrayList<LatLng> ();
				
				if (job.pickup.isValid())
				{
					LatLng gp = getGeoPoint(job.pickup.latitude, job.pickup.longitude);
					pts.add(gp);
				}
				
				LatLng gp = getVehPoint();
				if (gp!=null)
					pts.add(gp);

				bb = llBoundsFromPoints(pts);				
			}
			else if (jobStatus==5)
			{
				// vehicle point and the next stop
				ArrayList<LatLng> pts = new ArrayList<LatLng> ();
				
				LatLng gp = getVehPoint();
				if (gp!=null)
					pts.add(gp);
				
				// nextStop 0 means the pickup, a value above the via count means the dropoff, and
				// 1 to the count picks via nextStop - 1. Example: 3 vias and nextStop 2 give via
				// index 1.
				int ns = job.jobStatus.nextStop;
				int vc = job.vias.getCount();
				
				// With no vias, any nextStop above 0 counts as the dropoff.
				if (vc==0)
				{
					if (ns==0)
					{
						gp = getGeoPoint(job.pickup.latitude, job.pickup.longitude);
						pts.add(gp);
					}
					else if (ns > vc)
					{
						if (job.dropoff.isValid())
						{
							gp = getGeoPoint(job.dropoff.latitude, job.dropoff.longitude);
							pts.add(gp);
						}
					}
				}
				else
				{
					if (ns==0)
					{
						gp = getGeoPoint(job.pickup.latitude, job.pickup.longitude);
						pts.add(gp);
					}
					else if (ns>vc)
					{
						if (job.dropoff.isValid())
						{
							gp = getGeoPoint(job.dropoff.latitude, job.dropoff.longitude);
							pts.add(gp);
						}						
					}
					else
					{
						try
						{
							Address va = job.vias.getAddress(ns-1);
							if (va!=null)
							{
								gp = getGeoPoint(va.latitude, va.longitude);
								if (gp!=null)
									pts.add(gp);								
							}
						}
						catch (Exception e)
						{}
					}
				}
				bb = llBoundsFromPoints(pts);				
			}
			
			
			// The bounds are padded by HI_ZOOM_PADDING pixels on every side.
			if (bb!=null){
				mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bb, HI_ZOOM_PADDING));
			}
			else
			{
				LatLng center = new LatLng(job.pickup.latitude, job.pickup.longitude);
				mapView.animateCamera(CameraUpdateFactory.newLatLng(center));
			}				

			// Set even when the fallback centre was used, so there is no second attempt.
			updatedOnce=true;
		}
	}

	/**
	 * Centres without changing zoom: on the vehicle when asked and a position is known, otherwise
	 * on the device position, and on the pickup when neither exists.
	 */
	private void zoomToItem(boolean toVehicle)
	{
		LOG.i("BOOKER", "Zooming toVehicle" + (toVehicle));

		llBoundsFromPoints(trackingMarkers.getMarkerPoints());
		
		{
			LatLng center=null;
			
			if (toVehicle)
			{
				// Redraws the vehicle from the last status with zoomToItem false; passing true
				// would call back into this method while following.
				if (lastStatus!=null){
					trackingMarkers.setVehStatus(mapView, lastStatus, false);
					LOG.i("BOOKER", "use last status lat = " + lastStatus.latitude + " lon = " + lastStatus.longitude);
				}
				center = getVehPoint();
			}
			else
				center = getGPSPoint();
			
			if (center!=null)
			{
				LOG.i("BOOKER", "Zoom to: " + center.latitude+", "+center.longitude);
				mapView.animateCamera(CameraUpdateFactory.newLatLng(center));
			}
			else
			{
				LOG.i("BOOKER", "Zooming Error: Job co-ords (" + job.pickup.latitude+"/"+job.pickup.longitude+")");
				// Fallback when there is no vehicle or GPS point yet.
				center = new LatLng(job.pickup.latitude, job.pickup.longitude);
				mapView.animateCamera(CameraUpdateFactory.newLatLng(center));
			}
		}
	}
	
	/**
	 * Sets up the drawer, views and animations, loads the current job, then gets the map after 100
	 * ms and starts the refresh timer.
	 */
	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.drawer_layout_track_updated);

		titles = new String[] { getString(R.string.home), getString(R.string.bookings),
				getString(R.string.fav_address), getString(R.string.settings),
				getString(R.string.about) };

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.listview_drawer);

		DrawerTitle = (TextView) findViewById(R.id.drawer_title);
		// The drawer title shows the user's name, or a welcome text when the name is empty.
		DrawerTitle.setText((UserInfo.getInstance().getUser().name.length() == 0) ? getString(R.string.welcome) : UserInfo.getInstance().getUser().name);

		mMenuAdapter = new MenuListAdapter(this, titles);

		mDrawerContainer = (LinearLayout) findViewById(R.id.drawer_container);

		mDrawerList.setAdapter(mMenuAdapter);

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Opening the drawer switches the header back button to an exit icon, and closing it
		// switches back to the home icon.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.side_nav_bar, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				viewSaveCancelTrack.DisplayBackWithHomeIcon(true);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				viewSaveCancelTrack.DisplayBackWithExitIcon();

			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		buttonRefresh =(ImageView) findViewById(R.id.buttonGpsTrackRefresh);
		buttonRefresh.setOnClickListener(this);
		
		tvJobStatus =(TextView) findViewById(R.id.textViewTrackJobStatus);
		tvETA = (TextView) findViewById(R.id.tvEstTime);
		tvVehInfo = (TextView) findViewById(R.id.textViewTrackVehInfo);

		viewSaveCancelTrack = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelTrack);
		
		tvDriverBadge = (TextView) findViewById(R.id.textViewTrackVehDriverBadge);

		ivDriver = (ImageView) findViewById(R.id.imageViewTrackVehDriver);
		ivDriver.setImageDrawable(null);

		tvCallDriver = (TextView) findViewById(R.id.tvCallDriver);
		tvCallDriver.setOnClickListener(this);
		
		tvCallOffice = (TextView) findViewById(R.id.tvCallOffice);
		tvCallOffice.setOnClickListener(this);

		tvYourDriver = (TextView) findViewById(R.id.textViewTrackYourDriver); 
	
		linearLayoutTrackInfo = (LinearLayout) findViewById(R.id.LinearLayoutTrackInfo);
		linearLayoutTrackInfo.setVisibility(View.GONE);
		
		animIn = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
		animOut = AnimationUtils.loadAnimation(this, R.anim.slidedown);

		linearLayoutTrackInfo.setAnimation(animIn);
		
		tvVehReg = (TextView) findViewById(R.id.TextViewTrackRegNo);
		tvVehReg.setVisibility(View.INVISIBLE);

		ibShowInfo =(ImageView) findViewById(R.id.ImageTrackShowInfo);
		ibShowInfo.setVisibility(View.GONE);
		ibShowInfo.setOnClickListener(this);

		// With no current job there is nothing to track, so the screen goes home and the rest of
		// setup is skipped.
		job = SeldalioSharedApplication.getInstance().currentJob();
		if (job==null)
		{
			gotoHome();
			return;
		}

		try
		{
			// Seeds lastStatus so that getVehPoint and zoomToItem work before the first refresh.
			lastStatus = job.jobStatus;

			canCallOrSms  = (job.jobStatus.driverPhone!= null && job.jobStatus.driverPhone.length()>0
							&& SeldalioSharedApplication.getInstance().isTelephonySupported());

			isDriverImgDownloaded = false;
			setDriverBadge();
			if (job.jobStatus != null && job.jobStatus.driverImage != null)
				getDriverImage(job.jobStatus.driverImage);
		}catch (Exception e){
			LOG.e("Booker", "TrackJob oncreate exception " + e.getMessage());
			gotoHome();
		}
		
		viewSaveCancelTrack.SetSubTitle(getString(R.string.track_job));	
		viewSaveCancelTrack.SetClickListener(this);
		viewSaveCancelTrack.DisplayBackWithHomeIcon(true);
		
		fadeIn.setDuration(ANIM_DURATION);
		fadeOut.setDuration(ANIM_DURATION);
		
		// fadeOut goes from 0.1 to 0 alpha, then fadeIn starts after a 250 ms offset; the set
		// repeats until clearAnimation.
		blinkAnim.addAnimation(fadeOut);
		blinkAnim.setStartOffset(ANIM_DURATION);
		blinkAnim.addAnimation(fadeIn);
		blinkAnim.setFillAfter(true);
		blinkAnim.setRepeatCount(Animation.INFINITE);
		blinkAnim.setRepeatMode(Animation.RESTART);

		// The map is fetched after 100 ms through getMapAsync, and init runs only in its callback.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapviewGpsTrack);
				smf.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						mapView = googleMap;
						init();
					}
				});
			}
		}, 100);

		animShowSmsEdit = AnimationUtils.loadAnimation(this, R.anim.growfrommiddle);
		animHideSmsEdit = AnimationUtils.loadAnimation(this, R.anim.shrinktomiddle);

		animHideSmsEdit.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		checkTrackAutoRefresh = (CheckBox) findViewById(R.id.checkBoxTrackAutoRefresh);
		checkTrackAutoRefresh.setOnClickListener(this);
		
		buttonTrackMe = (ImageView) findViewById(R.id.buttonTrackTrackMe);
		buttonTrackMe.setOnClickListener(this);

		try
		{
			// Once the send limit is reached, only the info button is touched and the track button
			// keeps its layout visibility.
			if (job.trackMeCount >= TRACKME_MAX_COUNT)
				ibShowInfo.setVisibility(View.GONE);
			else
			{
				// Statuses 3, 4 and 5 show the track controls and the info panel, the same set the
				// refresh handler uses.
				if (job.jobStatus.status==3 || job.jobStatus.status==4 || job.jobStatus.status==5)
				{
					buttonTrackMe.setVisibility(View.VISIBLE);
					if (SeldalioSharedApplication.getInstance().showTrackMeButton())
						ibShowInfo.setVisibility(View.VISIBLE);
					linearLayoutTrackInfo.setVisibility(View.VISIBLE);
				}
				else
				{
					buttonTrackMe.setVisibility(View.GONE);
					ibShowInfo.setVisibility(View.GONE);
				}

				// If driver tracking info is not available, remove the
				// "Send Tracking" action
				if (job.jobStatus.canShowDriverInfo==false)
				{
					ibShowInfo.setVisibility(View.GONE);
					linearLayoutTrackInfo.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e)
		{
			LOG.e("Booker", "TrackJob oncreate exception " + e.getMessage());
			gotoHome();
		}
		
		// Auto refresh starts right away with delay 0, whatever the checkbox shows.
		timerHandler.postDelayed(timerRunnable, 0);
	}

	/**
	 * Background fetch of the directions route, used when the server does not send a predicted
	 * route.
	 */
	private class RouteDownloader extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			try 
			{
				// A cached encoded route for this job skips the network call; an empty string
				// counts as no cache.
				String encodedString = getRoute(job.jobid);
				if (encodedString==null || encodedString.length()==0)
				{
					// Directions request from pickup to dropoff with the inner vias as waypoints,
					// built by makeUrl.
					HttpClient httpclient = new DefaultHttpClient();
   					HttpPost httppost = new HttpPost(makeUrl());
   					HttpResponse response = httpclient.execute(httppost);

   					InputStream is = response.getEntity().getContent();
   					// The whole reply is read into one string before it is parsed as JSON.
   					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
   					StringBuilder sb = new StringBuilder();
   					sb.append(reader.readLine() + "\n");
   					String line = "0";
   					while ((line = reader.readLine()) != null)
      					sb.append(line + "\n");
   					is.close();
   					reader.close();
   					String result = sb.toString();
   					JSONObject jsonObject = new JSONObject(result);
   					JSONArray routeArray = jsonObject.getJSONArray("routes");
   				
   					// Only the first route's overview_polyline is used; a reply without routes
   					// throws, and the exception is logged.
   					JSONObject routes = routeArray.getJSONObject(0);
   					JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
   					encodedString = overviewPolylines.getString("points");
   					// Cached under the job id so that reopening tracking for the same job needs no
   					// network call.
   					setRoute(job.jobid, encodedString);
				}

   				final List<LatLng> points = decodePoly(encodedString);

   				// routePoints and the map are only changed on the UI thread.
   				runOnUiThread(new Runnable() {
   					@Override
   					public void run() {
   						routePoints = points;
   						addRoutePoints(true);
   					}
   				});
   				
   				// After a route is stored, cached routes for jobs that are no longer active are
   				// pruned.
   				updateRouteStore();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}		
	}

	/**
	 * Downloads a driver photo by name from the content server's driver folder; returns false on
	 * any error.
	 */
	private class DriverImageDownloader extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				String contentUrl = BaseUrlDecider.getInstance().getContentUrl() + "driver/";
				LOG.i("BOOKER", "CONTENT URL: " + contentUrl);
				final String driverImageName = params[0];

				String url = contentUrl +driverImageName;
				URL u = new URL (url);
				
				InputStream in = u.openConnection().getInputStream();
				// A null bitmap, for example from data that does not decode, leaves the current
				// image and the downloaded flag unchanged.
				final Bitmap b = BitmapFactory.decodeStream(in);
				in.close();
				
				if (b!=null)
				{
					runOnUiThread(new Runnable() {

						@Override
						public void run() 
						{
							ivDriver.setVisibility(View.VISIBLE);
							tvYourDriver.setVisibility(View.VISIBLE);

							ivDriver.setImageBitmap(b);
							// Recording the name lets getDriverImage skip later downloads of the
							// same image.
							isDriverImgDownloaded = true;
							_driverImage = driverImageName;
						}
					});
				}
			}
			catch (Exception e)
			{
				LOG.e("BOOKER", "DriverImageDownloader " +e.getMessage());
				return false;
			}
			return true;
		}		
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			gotoHome(position);
		}
	}

	/**
	 * Starts a download when no image has been shown yet or when the name differs, ignoring case,
	 * from the one shown.
	 */
	private void getDriverImage(String driverImage)
	{
		LOG.i("BOOKER", "DriverImgUrl: " + driverImage);
		if (driverImage!=null && driverImage.trim().length()>0)
		{
			LOG.i("BOOKER", "DriverImgDownloaded: " + isDriverImgDownloaded + ", prevDriverImg: " + _driverImage);
			if (!isDriverImgDownloaded || !driverImage.equalsIgnoreCase(_driverImage))
				new DriverImageDownloader().execute(driverImage);
		}
	}
	
	/**
	 * Rebuilds routePoints from the predicted route: pickup first, then one point per pair of
	 * route entries, then the dropoff when valid.
	 */
	private void decodeJobRoutePoints()
	{
		List<Integer> route = job.getPredictedRoute();
		routePoints = new ArrayList<LatLng>();

		double lastLat = job.pickup.latitude;
		double lastLng = job.pickup.longitude;

		LatLng gp = new LatLng(lastLat, lastLng);
		routePoints.add(gp);
		LOG.i("ROUTE", "lat="+lastLat+" lng = "+ lastLng);
		int size = route.size();


		// A precision of zero or less falls back to 100000, that is five decimal places.
		double precision = job.jobStatus.precision;
		if (precision <= 0){
			precision = 100000.0;
		}
		// the route holds lat/lng deltas from the pickup point
		for (int i=0; i<size; i=i+2)
		{
			// Entries are read in pairs, latitude delta then longitude delta, each relative to the
			// previous point.
			double rlat = route.get(i);
			double rlng = route.get(i+1);

			// Deltas are subtracted and scaled by precision. Example: from latitude 51.5 with
			// delta 250 and precision 100000, the next latitude is 51.5 - 0.0025 = 51.4975.
			lastLat -= (rlat/precision);
			lastLng -= (rlng/precision);
			LOG.i("ROUTE", "lat="+lastLat+" lng = "+ lastLng);
			LatLng routePoint = new LatLng(lastLat, lastLng);
			routePoints.add(routePoint);
		}

		if (job.dropoff!=null && job.dropoff.isValid())
		{
			lastLat = job.dropoff.latitude;
			lastLng = job.dropoff.longitude;
			LatLng routePoint = new LatLng(lastLat, lastLng);
			routePoints.add(routePoint);
		}
		
		// Drawn right away, replacing any earlier polyline.
		addRoutePoints(true);
	}	

	/**
	 * Rebuilds the polyline options from routePoints; only when invalidate is true is the line
	 * drawn, and an empty or null list does nothing.
	 */
	private void addRoutePoints(boolean invalidate)
	{
		try
		{
			if (routePoints!=null && routePoints.size()>0)
			{
				routePathOptions = new PolylineOptions();

				routePathOptions.width(8);
				int c = getResources().getColor(R.color.route_draw_color);
				routePathOptions.color(c);
				routePathOptions.geodesic(true);

				routePathOptions.addAll(routePoints);

				// With invalidate false, the options are refreshed but the line on the map stays
				// as it was.
				if (invalidate)
					drawRoutePath();
			}		
		}
		catch (Exception e)
		{} 
	}
	
	private void drawRoutePath()
	{
		try
		{
			// Does nothing until the map exists and points and options are ready.
			if (mapView!=null && routePoints !=null && routePoints.size() > 0 && routePathOptions != null){
				// Remove old polyline
				if (routePath != null) {
					// The old line is removed first so that redraws replace the route instead of
					// stacking copies.
					routePath.remove();
				}
				// Re-draw new polyline
				routePath = mapView.addPolyline(routePathOptions);
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Preference file holding encoded directions routes, one entry per job id written as a decimal
	 * string.
	 */
	private String SH_PREF_ROUTES = "ROUTES";
	
	/**
	 * Returns the cached route, or an empty string when none is stored.
	 */
	private String getRoute(int jobid)
	{
		String route="";
		
		SharedPreferences sp = getSharedPreferences(SH_PREF_ROUTES, 0);
		if (sp!=null)
		{
			route = sp.getString(""+jobid, route);
		}		
		return route;
	}
	
	private void setRoute(int jobid, String encRoute)
	{
		SharedPreferences sp = getSharedPreferences(SH_PREF_ROUTES, 0);
		if (sp!=null)
		{
			sp.edit().putString(""+jobid, encRoute).commit();
		}		
	}
	
	
	/**
	 * Deletes every cached route whose key is not an active job id; a key that is not a number
	 * throws, and the exception stops the pruning.
	 */
	private void updateRouteStore()
	{
		try
		{
			List<Integer> ajids = JobBookings.getInstance().getActiveJobIds();
			SharedPreferences sp = getSharedPreferences(SH_PREF_ROUTES, 0);
			if (sp!=null)
			{
				Map<String, ?> keys = sp.getAll();
				if (keys!=null)
				{
					for (Map.Entry<String, ?> entry : keys.entrySet()) 
					{
						if (ajids.contains(Integer.parseInt(entry.getKey()))==false)
							sp.edit().remove(entry.getKey()).commit();
					}						
				}
			}		
		}
		catch (Exception e){}
	}
	
	/**
	 * Builds the directions request URL. Waypoints use via indices 1 to count - 2, joined by an
	 * encoded "|" (%7C). Example: 4 vias give "lat1,lng1%7Clat2,lng2".
	 */
	private String makeUrl()
	{
		StringBuilder urlString = new StringBuilder();
		urlString.append("http://maps.googleapis.com/maps/api/directions/json");
		urlString.append("?origin=");// from 
		urlString.append(""+job.pickup.latitude);
		urlString.append(",");
		urlString.append(""+job.pickup.longitude);
		urlString.append("&destination=");// to
		urlString.append(""+job.dropoff.latitude);
		urlString.append(",");
		urlString.append(""+job.dropoff.longitude);
		urlString.append("&sensor=false");
		if (job.vias!=null && job.vias.getCount() > 0)
		{
			int size = job.vias.getCount();
			urlString.append("&waypoints=");
			// The first and last via entries are left out of the waypoints.
			for (int i=1; i<size-1; i++)
			{
				urlString.append(""+job.vias.getAddress(i).latitude);
				urlString.append(",");
				urlString.append(""+job.vias.getAddress(i).longitude);
				if (i<size-2)
					urlString.append("%7C");
			}
		}
		return urlString.toString();
	}

	/**
	 * Decodes the standard encoded polyline format: each coordinate is a zigzag-signed delta
	 * written in 5-bit groups offset by 63, and totals are scaled by 1e-5.
	 */
	private List<LatLng> decodePoly(String encoded) 
	{
	    List<LatLng> poly = new ArrayList<LatLng>();
	    int index = 0, len = encoded.length();
	    int lat = 0, lng = 0;

	    while (index < len) 
	    {
	    	int b, shift = 0, result = 0;
	    	do 
	    	{
	    		// A group value of 0x20 or more has the continuation bit set, so another 5-bit
	    		// group follows.
	    		b = encoded.charAt(index++) - 63;
	    		result |= (b & 0x1f) << shift;
	    		shift += 5;
	    	}while (b >= 0x20);
	    	// Zigzag decoding: odd results are negative. Example: result 3 gives ~1 = -2, and
	    	// result 4 gives 2.
	    	int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	    	lat += dlat;

	    	shift = 0;
	    	result = 0;
	    	do 
	    	{
	    		b = encoded.charAt(index++) - 63;
	    		result |= (b & 0x1f) << shift;
	    		shift += 5;
	    	}while (b >= 0x20);
	    	int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	    	lng += dlng;
	    	// The running totals are in units of 1e-5 degrees. Example: lat 5150000 gives 51.5.
	    	LatLng p = new LatLng((((double) lat / 1E5)),(((double) lng / 1E5)));
	    	poly.add(p);
	    }
	    return poly;
	}

	/**
	 * Showing animates the checkbox in and schedules it to hide after 3 s; hiding plays the shrink
	 * animation and sets GONE only when that animation ends.
	 */
	private void showAutoRefreshCheckbox(boolean show)
	{
		if (show==true)
		{
			// Already visible means a hide is already pending, so no second timer is scheduled.
			if (checkTrackAutoRefresh.getVisibility() != View.VISIBLE)
			{
				Animation ai = AnimationUtils.loadAnimation(this, R.anim.growfrommiddle);
				checkTrackAutoRefresh.startAnimation(ai);
				checkTrackAutoRefresh.setVisibility(View.VISIBLE);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run()
					{
						showAutoRefreshCheckbox(false);
					}
				}, AUTO_REFRESH_HIDE_DELAY_MILLI);

			}
		}
		else
		{
			Animation ao = AnimationUtils.loadAnimation(this, R.anim.shrinktomiddle);

			ao.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{		}

				@Override
				public void onAnimationRepeat(Animation animation)
				{	}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					checkTrackAutoRefresh.setVisibility(View.GONE);
				}
			});

			checkTrackAutoRefresh.startAnimation(ao);
		}
	}

	/**
	 * The camera listeners only log; they keep no state.
	 */
	@Override public void onCameraMoveStarted(int reason)
	{
		if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			LOG.d("BOOKER","The user gestured on the map.");
		} else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
			LOG.d("BOOKER","The user tapped something on the map.");
		} else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
			LOG.d("BOOKER","The app moved the camera.");
		}
	}

	@Override public void onCameraMove() {
		LOG.d("BOOKER","The camera is moving.");
	}

	@Override public void onCameraMoveCanceled() {
		LOG.d("BOOKER","Camera movement canceled.");
	}

	@Override public void onCameraIdle() {
		LOG.d("BOOKER","The camera has stopped moving.");
	}

	public LatLng getGPSPoint()        {    return bestPointSofar;            }

	/**
	 * Returns null when there is no status or its latitude is exactly 0, which is how a missing
	 * vehicle position is detected here.
	 */
	public LatLng getVehPoint()
	{
		LatLng gp=null;
		if (lastStatus!=null && lastStatus.latitude!=0)
			gp = new LatLng(lastStatus.latitude, lastStatus.longitude);
		return gp;
	}	

	/**
	 * Dials the driver after the CALL_PHONE check; when permission is missing, EasyPermissions
	 * reruns this method after a grant.
	 */
	@AfterPermissionGranted(RC_CALL_PHONE_FOR_JOB_TRACKING)
	private void callDriver()
	{
		try
		{
			String [] perms = { Manifest.permission.CALL_PHONE };
			if (!EasyPermissions.hasPermissions(this, perms)) {
				EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE_FOR_JOB_TRACKING, perms);
			} else {
				if (job!=null && job.jobStatus!=null)
				{
					// Spaces and dashes are removed before building the tel: URI; an empty result
					// places no call.
					String phoneNum = job.jobStatus.driverPhone.replaceAll(" ", "").replaceAll("-", "").trim();
					if (phoneNum.length()>0)
					{
						Intent call = new Intent(Intent.ACTION_CALL);
						call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						String tel = "tel:" + phoneNum;
						call.setData(Uri.parse(tel));
						startActivity(call);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOG.e("BOOKER", "callDriver error" + e.getMessage());
		}
	}

	@AfterPermissionGranted(RC_CALL_OFFICE_FOR_JOB_TRACKING)
	private void callOffice()
	{
		try
		{
			String [] perms = { Manifest.permission.CALL_PHONE };
			if (!EasyPermissions.hasPermissions(this, perms)) {
				EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_OFFICE_FOR_JOB_TRACKING, perms);
			} else {
				if (job!=null && job.jobStatus!=null)
				{
					// Dials the number configured in the application, not a number from the job,
					// after the same cleanup as callDriver.
					String phoneNum = SeldalioSharedApplication.getInstance().customerPhoneNumber().replaceAll(" ", "").replaceAll("-", "").trim();
					if (phoneNum.length()>0)
					{
						Intent call = new Intent(Intent.ACTION_CALL);
						call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						String tel = "tel:" + phoneNum;
						call.setData(Uri.parse(tel));
						startActivity(call);
					}
				}
			}
		}
		catch (Exception e)
		{
			LOG.e("BOOKER", "callDriver error" + e.getMessage());
		}
	}

	private void sendSMSDriver()
	{
		try
		{
			if (job!=null && job.jobStatus!=null)
			{
				String phoneNum = job.jobStatus.driverPhone.replaceAll(" ", "").replaceAll("-", "").trim();
				String smsText = editSmsText.getText().toString();
				// An SMS is sent only when both the number and the text are non-empty.
				if (phoneNum.length()>0 && smsText.length()>0)
					SmsManager.getDefault().sendTextMessage(phoneNum, null, smsText, null, null);
			}
		}
		catch (Exception e)
		{
			LOG.e("BOOKER", "callDriver error" + e.getMessage());
		}
	}

	/**
	 * Flips follow mode: on tints the button and zooms to 21, off clears the tint and returns to
	 * DEFAULT_ZOOM.
	 */
	public void toggleTracking()
	{
		isTrackingVeh = !isTrackingVeh;
		if (isTrackingVeh)
		{
			buttonTrackMe.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.OVERLAY);
			mapView.animateCamera(CameraUpdateFactory.zoomTo(21));
		}
		else
		{
			buttonTrackMe.getBackground().setColorFilter(null);
			mapView.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
		}
	}

	/**
	 * Chooses the icon in addMarker; GPS_POS falls to the default branch.
	 */
	enum MARKER_FOR {PICKUP, DROPOFF, VIA, VEHICLE, GPS_POS};
	
	/**
	 * Holds the map markers so that vehicle and GPS markers can be replaced instead of duplicated,
	 * and collects their positions for camera fitting.
	 */
	private class TrackingMarkers
	{
		int markerHeight;
		int statusId = -1;
		int nextStop = -1;

		Marker vp = null;
		Marker pp = null;
		Marker dp = null;
		Marker gpsP = null;

		List<Marker> viasP = null;

		private final int FONT_SIZE = 20;
		private final int MARGIN = 5;
		private final double ARROW_LEN = 15;

		BitmapDescriptor vehMark ;
		BitmapDescriptor pupMark;
		BitmapDescriptor doffMark;
		BitmapDescriptor viaMark;
		BitmapDescriptor gpsMark;

		/**
		 * Icons are loaded once, when the map is ready, and reused for every marker.
		 */
		TrackingMarkers()
		{
			vehMark = BitmapDescriptorFactory.fromResource(R.drawable.vehiclepin);
			pupMark = BitmapDescriptorFactory.fromResource(R.drawable.pickup_icon_v2);
			doffMark = BitmapDescriptorFactory.fromResource(R.drawable.dropoff_icon_v2);
			viaMark = BitmapDescriptorFactory.fromResource(R.drawable.viaicon);
			gpsMark = BitmapDescriptorFactory.fromResource(R.drawable.gpslocation);

			viasP = new ArrayList<Marker>();
		}

		public void removeVehMarker()
		{
			if (vp!=null)
			{
				vp.remove();
				vp = null;
			}
		}

		public void removeGPSMarker()
		{
			if (gpsP!=null)
			{
				gpsP.remove();
				gpsP = null;
			}
		}

		/**
		 * Draws the device marker at the latest fix, replacing the previous one; with no fix yet
		 * it does nothing.
		 */
		public void updateLocation(GoogleMap map)
		{
			LatLng ll = getGPSPoint();
			if (ll!=null)
			{
				removeGPSMarker();			// REMOVE ANY EXISTING ONE FIRST
				gpsP = addMarker(map, ll, MARKER_FOR.GPS_POS, -1);
			}
		}

		/**
		 * Places pickup, via and dropoff markers from the job; it is called once in init, so these
		 * markers are not refreshed.
		 */
		public void setAddress(GoogleMap map, Job job)
		{
			if (job!=null)
			{
				if (job.jobStatus!=null)
					nextStop = job.jobStatus.nextStop;
				
				if (job.pickup!=null && job.pickup.isValid())
					pp = addMarker(map, new LatLng(job.pickup.latitude, job.pickup.longitude), MARKER_FOR.PICKUP, -1);
							
				Address add;
				try
				{
					if (job.vias!=null)
					{
						int vc = job.vias.getCount();
						if (vc>0)
						{
							// Old via markers are removed before new ones are added, so repeated
							// calls do not stack them.
							for(Marker viaP : viasP) viaP.remove();
							viasP.clear();
							
							for (int i=0; i<vc; i++)
							{
								add = job.vias.getAddress(i);
								if (add!=null && add.isValid())
									viasP.add(addMarker(map, new LatLng(add.latitude, add.longitude), MARKER_FOR.VIA, i));
							}
						}
					}
				}
				catch (Exception e) {}
				
				if (job.dropoff!=null && job.dropoff.isValid())
				{
					dp = addMarker(map, new LatLng(job.dropoff.latitude, job.dropoff.longitude), MARKER_FOR.DROPOFF, -1);
				}
			}
		}		

		public void setVehStatus(GoogleMap map, Status status, boolean zoomToItem)
		{
			// A status with both coordinates 0 is treated as having no position, and the old
			// vehicle marker stays.
			if (status!=null && 
			   (status.latitude!=0 || status.longitude!=0))
			{
				statusId = status.status;
				nextStop =  status.nextStop;
				
				// The vehicle marker is replaced on each update rather than moved.
				removeVehMarker();
				
				vp =addMarker(map, new LatLng(status.latitude, status.longitude), MARKER_FOR.VEHICLE, -1);

				// Recentres only while follow mode is on and the caller allows it; zoomToItem
				// passes false to avoid calling itself again.
				if(zoomToItem)
				{
					if (isTrackingVeh)
						zoomToItem(true);
				}
			}
		}

		private Marker addMarker(GoogleMap map, LatLng position, MARKER_FOR markerFor, int viaNum)
		{
			MarkerOptions mo= new MarkerOptions();
			mo.position(position);
			// The anchor sits near the icon's bottom centre, so the pin's tip marks the
			// coordinate.
			mo.anchor(0.5f, 0.9f);
			
			switch (markerFor)
			{
				case PICKUP:
					mo.icon(pupMark);
					break;
				case DROPOFF:
					mo.icon(doffMark);
					break;
				case VIA:
					mo.icon(viaMark);
					break;
				case VEHICLE:
					mo.icon(vehMark);
					break;
				default:
					mo.icon(gpsMark);
					break;
			}
			
			Marker marker = map.addMarker(mo);
			
			return marker;
		}		

		/**
		 * Positions of vehicle, pickup, dropoff and device markers that currently exist; via
		 * markers are not included.
		 */
		public List<LatLng> getMarkerPoints()
		{
			List<LatLng> mp = new ArrayList<LatLng>();
			if (vp!=null)
				mp.add(vp.getPosition());
			
			if (pp!=null)
				mp.add(pp.getPosition());
			
			if (dp!=null)
				mp.add(dp.getPosition());
			
			if (gpsP!=null)
				mp.add(gpsP.getPosition());
			
			return mp;
		}		
	}

}
