/*
 * Runs the main screen: a navigation drawer whose rows select pages of a pager holding five
 * fragments (home, bookings, favourite addresses, settings, about), except that the home position
 * runs startBooking instead of moving the pager. onCreate builds the drawer and pager and starts a
 * server sync when the application is not yet synched. It then acts on launch extras (SET_FRAG
 * plus TRACK_JOB, VIEW_JOB, VIEW_JOB_DONE, REBOOK_JOB, EDIT_JOB, DELETE_JOB) to open, rebook, edit
 * or delete a stored job found by its server job id. Status refresh is chained: updateJobStatus
 * first resolves one unresolved job, and its listener then requests status for all active jobs,
 * writing results into JobBookings and the bookings fragment's adapters. Missing, error and
 * offline replies become alert dialogs whose request ids come back through onAlertDialogDone,
 * which may switch pages or place a call once CALL_PHONE is granted.
 */
package com.seldalio.seldalioShared;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldalio.adapters.SeldalioSharedViewStatePagerAdapter;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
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
import com.seldalio.utils.nonSwipableViewPager;
import com.seldalio.verbs.JobStatus;
import com.seldalio.verbs.ResolveStatus;
import com.seldalio.verbs.Verb;
import com.google.gson.Gson;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedActivity extends AppCompatActivity implements ActionBar.TabListener,
		SeldalioSharedApplication.SyncServerListener, SeldalioSharedAlertDialogFragment.AlertDialogListener,
		EasyPermissions.PermissionCallbacks{

	private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_ACTIVITY = 901;

	/**
	 * Static, so it outlives any one instance of this activity: setStartBookingAfterSync sets it,
	 * and ServerSynched resets it to false when it calls startBooking.
	 */
	static private boolean setStartBooking = false;

	/*
	 * Drawer variables
	 */
	MenuListAdapter mMenuAdapter;
	ListView mDrawerList;
	LinearLayout mDrawerContainer;
	ImageButton fbButton;
	ImageButton twitterButton;
	Toolbar actionBar;
	TextView DrawerTitle;
	/**
	 * Drawer labels in page order. setViewPagerPosition indexes this array by position to set the
	 * toolbar title, so its order must match getFragmentList.
	 */
	private String[] titles;
	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Menu from the last onCreateOptionsMenu call. setViewPagerPosition reuses it to rebuild the
	 * items after a page change, and it stays null until the menu is first created.
	 */
	Menu menu;
	ActionBar.Tab tab;
	// View Pager for Swiping views
	nonSwipableViewPager viewPager;
	SeldalioSharedViewStatePagerAdapter pagerAdapter;
	SeldalioSharedHomeFragment home;
	SeldalioSharedSettingsFragment settings;
	SeldalioSharedJobBookingsFragment bookings;
	SeldalioSharedFavAddressFragment favAddress;
	SeldalioSharedAboutFragment about;
	/**
	 * Option item ids. onCreateOptionsMenu adds only MENU_ADD_ID; onOptionsItemSelected matches
	 * all four.
	 */
	final int MENU_INFO_ID = 10; 
	final int MENU_SETTINGS_ID = 11;
	final int MENU_ADD_ID = 12;
	final int MENU_SYNC_ID = 13;
	
	/**
	 * Request ids given to alert dialogs; onAlertDialogDone branches on them to choose between
	 * opening a page and offering a call.
	 */
	final int REQ_USER_REG = 0;
	final int REQ_BOOK = 1;
	final int REQ_SYNC = 2;
	final int REQ_OFFLINE = 3;
	final int REQ_BLACKLISTED = 4;
	final int REQ_RESOLVE_STATUS = 5;
	final int REQ_UPDATE_STATUS = 6;
	final int REQ_ACC_INFO_WRONG = 7;
	final int REQ_EDIT_JOB = 8;
	
	
	/**
	 * Request code for the address search started from the favourites page. onActivityResult
	 * inserts a favourite only for this code when the result code is 1.
	 */
	final int FAV_SEARCH_REQ_CODE = 100;

	/**
	 * Tag of the selected action bar tab, read by onTabSelected, onTabUnselected and
	 * onOptionsItemSelected.
	 */
	String currenTabTag = "";
	/**
	 * Sent as SHOW_HOME_FOR_BACK to the booking screen. onCreate and setBookingFromSplashDoneTrue
	 * both set it to true.
	 */
	boolean showHomeForBack = true;
	private boolean quickBooking = false;
	private boolean updatedJobStatus=false;
	/**
	 * Ensures the booking from the splash screen is triggered at most once per instance.
	 */
	private boolean bookingFromSplashDone=false;
	private final String UPDATED_JOB_STATUS="UPDATED_JOB_STATUS";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout_main);

		// Restores the flag after recreation; a fresh launch leaves it false.
		if(savedInstanceState != null){
			updatedJobStatus=savedInstanceState.getBoolean(UPDATED_JOB_STATUS,false);
		}
		LOG.i("BOOKER", "On CREATE *****");

		actionBar = (Toolbar) findViewById(R.id.seldalio_toolbar);
		setSupportActionBar(actionBar);

		viewPager = (nonSwipableViewPager) findViewById(R.id.pager);
		FragmentManager fm = getSupportFragmentManager();

		// The drawer header shows the user's name, or the welcome string when the name is empty.
		String title = UserInfo.getInstance().getUser().name.length()==0?getString(R.string.welcome):UserInfo.getInstance().getUser().name;
		actionBar.setNavigationIcon(R.drawable.ic_menu_white);

		// drawer and list
		titles = new String[] { 
				getString(R.string.home),
				getString(R.string.bookings), 
				getString(R.string.fav_address),
				getString(R.string.settings),
				getString(R.string.about) };

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.listview_drawer);
		DrawerTitle = (TextView) findViewById(R.id.drawer_title);
		DrawerTitle.setText(title);		// User Name

		mMenuAdapter = new MenuListAdapter(this, titles);

		mDrawerContainer = (LinearLayout) findViewById(R.id.drawer_container);
		fbButton = (ImageButton) findViewById(R.id.fbButton);
		fbButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SeldalioSharedApplication.getInstance().openFaceBook();
			}
		});

		twitterButton = (ImageButton) findViewById(R.id.twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SeldalioSharedApplication.getInstance().openTwitter();
			}
		});

		// Each social button stays visible only when the application returns a non-empty link;
		// otherwise it is set to GONE and takes no layout space.
		String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
		fbButton.setVisibility( (link != null && link.length() > 0)?View.VISIBLE:View.GONE);

		link = SeldalioSharedApplication.getInstance().getTwitterLink();
		twitterButton.setVisibility( (link != null && link.length() > 0)?View.VISIBLE:View.GONE);

		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Swaps the toolbar navigation icon between the menu and exit drawables as the drawer
		// closes and opens.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.side_nav_bar, R.string.drawer_open, R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				actionBar.setNavigationIcon(R.drawable.ic_menu_white);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				actionBar.setNavigationIcon(R.drawable.ic_exit_white);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// The five fragment fields below are cast from the adapter by the FRAG_POS_* positions, so
		// those constants must match the order built in getFragmentList or the casts fail.
		pagerAdapter = new SeldalioSharedViewStatePagerAdapter(fm, getFragmentList());
		viewPager.setAdapter(pagerAdapter);

		settings = (SeldalioSharedSettingsFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_SETTINGS);
		bookings = (SeldalioSharedJobBookingsFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		favAddress = (SeldalioSharedFavAddressFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_FAV_ADD);
		home = (SeldalioSharedHomeFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_HOME);
		about = (SeldalioSharedAboutFragment)pagerAdapter.getItem(SeldalioDefs.FRAG_POS_ABOUT);

		// Sync only if not synched yet
		if(!SeldalioSharedApplication.getInstance().isSynched())
			SeldalioSharedApplication.getInstance().SyncServer(this,true);

		// SET_FRAG must be present for any of the job actions below to run. Without it, the else
		// branch selects home without starting a booking.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("SET_FRAG")){
			// frag_pos only records the requested page; cur_frag_pos is set inside
			// setViewPagerPosition. The one-argument overload passes startBooking true, so a
			// SET_FRAG equal to FRAG_POS_HOME starts the booking flow here as well.
			frag_pos = bundle.getInt("SET_FRAG");
			setViewPagerPosition(frag_pos);
			// Searches active jobs only. Each match gets its map key stored in dbId, becomes the
			// current job and opens the tracking screen with request code 4.
			if(bundle.containsKey("TRACK_JOB")){
				Map<Integer, Job> jobList = JobBookings.getInstance().getActiveJobs();
				Integer keys[] = jobList.keySet().toArray(new Integer[jobList.size()]);
				for(int x=0; x<keys.length;x++){
					if(jobList.get(keys[x]).jobid == bundle.getInt("TRACK_JOB")){
						Job job=jobList.get(keys[x]);
						job.dbId=keys[x];
						//Start track job activity
						SeldalioSharedApplication.getInstance().initCurrentJob(job,false);	

						Analytics.trackEvent(getString(R.string.aca_booking_track));
						
						Intent i = new Intent(this, SeldalioSharedJobTrackActivity.class);
						startActivityForResult(i,4); 
					}
				}
			}
			// Active jobs are searched first, and non-active jobs only when none matched.
			// PREV_BOOK_VIEW_MODE is false for the active list and true for the non-active one.
			// JOB_ID_KEY carries the storage map key, not the server id: for example, VIEW_JOB=123
			// found among non-active jobs under key 7 opens the confirm screen with
			// PREV_BOOK_VIEW_MODE true and JOB_ID_KEY 7.
			if(bundle.containsKey("VIEW_JOB")){
				Log.i("BOOKER","VIEW JOB: "+bundle.getInt("VIEW_JOB"));
				Map<Integer, Job> jobList = JobBookings.getInstance().getActiveJobs();
				Integer keys[] = jobList.keySet().toArray(new Integer[jobList.size()]);
				boolean found = false;
				for(int x=0; x<keys.length;x++){
					if(jobList.get(keys[x]).jobid == bundle.getInt("VIEW_JOB")){
						found = true;		
						Job job=jobList.get(keys[x]);
						SeldalioSharedApplication.getInstance().initCurrentJob(job,false);	//Start book job confirm activity in viewing mode
						Intent i = new Intent(this, SeldalioSharedBookConfirmActivity.class);

						// Feedback and refresh flags are forwarded only when they are present in
						// the launch extras.
						if(bundle.containsKey("SHOW_FEEDBACK")){
							i.putExtra("SHOW_FEEDBACK", bundle.getBoolean("SHOW_FEEDBACK",false));
						}
						if(bundle.containsKey("REFRSH_STATUS")){
							i.putExtra("REFRSH_STATUS",true);
						}
						i.putExtra("JOB_ID_KEY", keys[x]);		//db key
						i.putExtra("PREV_BOOK_VIEW_MODE", false);
						startActivity(i);
					}
				}
				if(!found){
					jobList = JobBookings.getInstance().getNonActiveJobs();
					keys = jobList.keySet().toArray(new Integer[jobList.size()]);
					for(int x=0; x<keys.length;x++){
						if(jobList.get(keys[x]).jobid == bundle.getInt("VIEW_JOB")){
							Job job=jobList.get(keys[x]);
							SeldalioSharedApplication.getInstance().initCurrentJob(job,false);	//Start book job confirm activity in viewing mode
							Intent i = new Intent(this, SeldalioSharedBookConfirmActivity.class);
							i.putExtra("PREV_BOOK_VIEW_MODE", true);
							i.putExtra("JOB_ID_KEY", keys[x]);		//db key
							if(bundle.containsKey("SHOW_FEEDBACK")){
								i.putExtra("SHOW_FEEDBACK", bundle.getBoolean("SHOW_FEEDBACK",false));
							}
							if(bundle.containsKey("REFRSH_STATUS")){
								i.putExtra("REFRSH_STATUS",true);
							}
							startActivity(i);
						}
					}
				}
			}
			// Uses the same two-stage lookup as VIEW_JOB, but adds SHOW_DONE and forwards no
			// feedback or refresh flags.
			if(bundle.containsKey("VIEW_JOB_DONE")){
				Log.i("BOOKER","VIEW JOB: "+bundle.getInt("VIEW_JOB_DONE"));
				Map<Integer, Job> jobList = JobBookings.getInstance().getActiveJobs();
				Integer keys[] = jobList.keySet().toArray(new Integer[jobList.size()]);
				boolean found = false;
				for(int x=0; x<keys.length;x++){
					if(jobList.get(keys[x]).jobid == bundle.getInt("VIEW_JOB_DONE")){
						found = true;		
						Job job=jobList.get(keys[x]);
						SeldalioSharedApplication.getInstance().initCurrentJob(job,false);	//Start book job confirm activity in viewing mode
						Intent i = new Intent(this, SeldalioSharedBookConfirmActivity.class);
						i.putExtra("PREV_BOOK_VIEW_MODE", false);
						i.putExtra("SHOW_DONE", true);
						i.putExtra("JOB_ID_KEY", keys[x]);		//db key
						startActivity(i);
					}
				}
				if(!found){
					jobList = JobBookings.getInstance().getNonActiveJobs();
					keys = jobList.keySet().toArray(new Integer[jobList.size()]);
					for(int x=0; x<keys.length;x++){
						if(jobList.get(keys[x]).jobid == bundle.getInt("VIEW_JOB_DONE")){
							Job job=jobList.get(keys[x]);
							SeldalioSharedApplication.getInstance().initCurrentJob(job,false);	//Start book job confirm activity in viewing mode
							Intent i = new Intent(this, SeldalioSharedBookConfirmActivity.class);
							i.putExtra("PREV_BOOK_VIEW_MODE", true);
							i.putExtra("SHOW_DONE", true);
							i.putExtra("JOB_ID_KEY", keys[x]);		//db key
							startActivity(i);
						}
					}
				}
			}
			else if(bundle.containsKey("REBOOK_JOB")){
				Log.i("BOOKER","REBOOK JOB: "+bundle.getInt("REBOOK_JOB"));
				Map<Integer, Job> jobList = JobBookings.getInstance().getActiveJobs();
				Integer keys[] = jobList.keySet().toArray(new Integer[jobList.size()]);
				boolean found = false;
				for(int x=0; x<keys.length;x++){
					if(jobList.get(keys[x]).jobid == bundle.getInt("REBOOK_JOB")){
						found = true;		
						Job job=jobList.get(keys[x]);
						SeldalioSharedApplication.getInstance().initCurrentJob(job,false);	//Start book job confirm activity in viewing mode
						Analytics.trackEvent(getString(R.string.aca_booking_again));
						
						// With REBOOK_JOB2 the application rebooks directly through bookJobAgain
						// with both flags false; otherwise the confirm screen opens with REBOOK
						// set.
						if(bundle.containsKey("REBOOK_JOB2"))
							SeldalioSharedApplication.getInstance().bookJobAgain(job,false,false,this,getSupportFragmentManager());
						else{
							Intent i = new Intent(this, SeldalioSharedBookConfirmActivity.class);
							i.putExtra("PREV_BOOK_VIEW_MODE", false);
							i.putExtra("REBOOK", true);
							i.putExtra("JOB_ID_KEY", keys[x]);		//db key
							startActivity(i);
						}
					}
				}
				if(!found){
					jobList = JobBookings.getInstance().getNonActiveJobs();
					keys = jobList.keySet().toArray(new Integer[jobList.size()]);
					for(int x=0; x<keys.length;x++){
						if(jobList.get(keys[x]).jobid == bundle.getInt("REBOOK_JOB")){
							Job job=jobList.get(keys[x]);
							SeldalioSharedApplication.getInstance().initCurrentJob(job,false);	//Start book job confirm activity in viewing mode
							Analytics.trackEvent(getString(R.string.aca_booking_again));
							
							if(bundle.containsKey("REBOOK_JOB2"))
								SeldalioSharedApplication.getInstance().bookJobAgain(job,false,false,this,getSupportFragmentManager());
							else{
								Intent i = new Intent(this, SeldalioSharedBookConfirmActivity.class);
								i.putExtra("PREV_BOOK_VIEW_MODE", false);
								i.putExtra("REBOOK", true);
								i.putExtra("JOB_ID_KEY", keys[x]);		//db key
								startActivity(i);
							}
						}
					}
				}
			}
			// Only active jobs are searched; an id with no match does nothing.
			if(bundle.containsKey("EDIT_JOB")){
				Log.i("BOOKER","VIEW JOB: "+bundle.getInt("EDIT_JOB"));
				Map<Integer, Job> jobList = JobBookings.getInstance().getActiveJobs();
				Integer keys[] = jobList.keySet().toArray(new Integer[jobList.size()]);
				for(int x=0; x<keys.length;x++){
					Log.i("BOOKER","Iteration: "+x);
					if(jobList.get(keys[x]).jobid == bundle.getInt("EDIT_JOB")){
						Job job=jobList.get(keys[x]);
						/*
						 * Can only edit if it was booked and Given (active sort of) 
						 */
						if(job.jobStatus.status!=5 && job.jobStatus.status!=0 && job.jobStatus.status!=3 && job.jobStatus.status!= 4){
							// Statuses 0, 3, 4 and 5 block editing. Any other status makes the job
							// replace itself (replaces = jobid) and calls bookJobAgain with its
							// third argument true. A blocked job shows a REQ_EDIT_JOB alert, which
							// onAlertDialogDone answers by opening the bookings page.
							job.replaces = job.jobid;
							SeldalioSharedApplication.getInstance().bookJobAgain(job,false, true,this,getSupportFragmentManager());
						}
						else{
							SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_EDIT_JOB, getString(R.string.unable_to_edit_booking), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
							adf.setClickListener(this);
							adf.show(getSupportFragmentManager(), "alert");
						}
					}
				}
			}
			// Deletion searches only non-active jobs and passes false as the second argument of
			// delete, whereas onResolveStatusUpdate passes true.
			if(bundle.containsKey("DELETE_JOB")){
				Map<Integer, Job> jobList = JobBookings.getInstance().getNonActiveJobs();
				Integer keys[] = jobList.keySet().toArray(new Integer[jobList.size()]);
				for(int x=0; x<keys.length;x++){
					if(jobList.get(keys[x]).jobid == bundle.getInt("DELETE_JOB")){
						Job  job=jobList.get(keys[x]);
						job.dbId =  keys[x];
						JobBookings.getInstance().delete(job.dbId,false);					
					}
				}		
			}
		}
		else{
			// With no SET_FRAG, the home page is selected with startBooking false, so a plain
			// launch does not start a booking at this point.
			LOG.i("BOOKER", "*** finally here at home");
			// home screen 
			this.setViewPagerPosition(SeldalioDefs.FRAG_POS_HOME, false);
			frag_pos = SeldalioDefs.FRAG_POS_HOME;
		}
		showHomeForBack = true;

		// From the splash screen, the booking is queued through the static flag and ServerSynched
		// is called directly with the splash's sync result. If that result is false, the alert
		// checks are skipped, so startBooking still runs and shows the sync error itself when the
		// application is unsynched.
		boolean from_splash = getIntent().getBooleanExtra("FROM_SPLASH_SCREEN", false);
		boolean splash_synced = getIntent().getBooleanExtra("SPLASH_SYNCED", false);
		
		/* Book the job after server Synched */
		LOG.i("BOOKER","OnCreate *** from_spash = " + from_splash + " splash_synced = " + splash_synced + " bookingFromSplashDone "+bookingFromSplashDone );
		if(from_splash && !bookingFromSplashDone){

			bookingFromSplashDone = true;
			setStartBookingAfterSync(true);	
			ServerSynched(splash_synced);
		}
		// Cleared here and in onRestart, and set in onStop.
		boostLoc = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The field is set to true before saving, so any recreated instance starts with
		// updatedJobStatus true.
		updatedJobStatus=true;
		outState.putBoolean(UPDATED_JOB_STATUS,updatedJobStatus);
	}

	/**
	 * The order here fixes page positions: home, bookings, favourites, settings, about. titles,
	 * the drawer rows and the FRAG_POS_* constants all depend on it.
	 */
	private	ArrayList<Fragment> getFragmentList(){
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(Fragment.instantiate(this, SeldalioSharedHomeFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, SeldalioSharedJobBookingsFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, SeldalioSharedFavAddressFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, SeldalioSharedSettingsFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, SeldalioSharedAboutFragment.class.getName()));		
		return fragments;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch on every call; setViewPagerPosition calls this method
		// directly with the saved menu.
		this.menu = menu;
		menu.clear();

		// Opening settings while unsynched retries the server sync.
		if(cur_frag_pos == SeldalioDefs.FRAG_POS_SETTINGS && !SeldalioSharedApplication.getInstance().isSynched()) {
			SeldalioSharedApplication.getInstance().SyncServer(this);
		}
		// On the bookings page, job statuses are refreshed 50 ms later through a Handler on the
		// current thread's looper, so the request runs after menu creation returns. Scheduling
		// errors are swallowed.
		if(cur_frag_pos == SeldalioDefs.FRAG_POS_PREV_BOOKINGS){
			try{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						updateJobStatus();
					}
				}, 50);
			}catch(Exception e){}
		}
		if(cur_frag_pos  == SeldalioDefs.FRAG_POS_HOME){ 
		} 
		// Only the favourites page gets an action item: an always-visible add button handled as
		// MENU_ADD_ID.
		if(cur_frag_pos == SeldalioDefs.FRAG_POS_FAV_ADD){
			
			menu.add(Menu.NONE, MENU_ADD_ID, Menu.NONE,	null)
			.setTitle(R.string.add)
			.setIcon(R.drawable.seldalio_material_add)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}

		return true;
	}

	/**
	 * Convenience overload that starts a booking when pos is the home position.
	 */
	public void setViewPagerPosition(int pos)
	{
		setViewPagerPosition(pos, true);
	}

	/**
	 * The home position leaves the pager where it is and only runs startBooking when asked.
	 * Position 6 is treated as back. Any other position changes page, closes the drawer, puts
	 * titles[pos] in the custom toolbar title and clears the activity title. cur_frag_pos is then
	 * recorded, and the menu is rebuilt if one exists.
	 */
	public void setViewPagerPosition(final int pos, boolean startBooking)
	{		
		LOG.i("BOOKER","POS = "+pos);

		if(pos == SeldalioDefs.FRAG_POS_HOME){
			LOG.i("BOOKER","setViewPagerPosition startBooking ***");

			if(startBooking)
				startBooking(true);
		} else if(pos == 6) {
			onBackPressed();
		}
		else{
			// Posted on the pager's queue with a 100 ms delay and no animation, so the page
			// changes after this method returns.
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewPager.setCurrentItem(pos, false);
				}
			}, 100);
			mDrawerLayout.closeDrawer(mDrawerContainer);

			((TextView)actionBar.findViewById(R.id.toolbar_title)).setText(titles[pos]); // Bookings=1 Home=0 Fav=2 Settings=3
			setTitle("");
		}
		cur_frag_pos = pos;
		if(menu!=null)
			onCreateOptionsMenu(menu);		
	}

	//SetTitle in Drawer Header
	public void setDrawerTitle(String title){
		DrawerTitle.setText(title);
	}

	/**
	 * The parameter shadows the field; its value is kept for ServerSynched to pass on to
	 * startBooking.
	 */
	public void setStartBookingAfterSync(boolean quickBooking)
	{
		setStartBooking = true;
		this.quickBooking = quickBooking;
	}

	/**
	 * frag_pos is the page requested by launch extras. cur_frag_pos is the last position given to
	 * setViewPagerPosition and decides the menu contents.
	 */
	int frag_pos = 0;
	int cur_frag_pos = 0;
	@Override
	public void onBackPressed() {
		if(mDrawerLayout.isDrawerOpen(mDrawerContainer))
			mDrawerLayout.closeDrawer(mDrawerContainer);
		else
			if (viewPager.getCurrentItem() != SeldalioDefs.FRAG_POS_HOME) {
				setViewPagerPosition(SeldalioDefs.FRAG_POS_HOME);
				return;
			}
		super.onBackPressed();
	}

	/**
	 * Tab tags are compared by reference with ==, which matches only when the same String
	 * instance, such as an interned literal, is used as the tag.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1)
	{
		viewPager.setCurrentItem(tab.getPosition());

		String prevTag = currenTabTag;		
		currenTabTag = (String)tab.getTag();

		invalidateOptionsMenu();

		// Both branches leave updatedJobStatus true after BOOKINGS is entered.
		if(currenTabTag == "BOOKINGS"){
			if(prevTag == "WELCOME" && updatedJobStatus){
				//Without resume for first
			} else {
				updatedJobStatus = true;
			}
		}
	}

	/**
	 * Exposes the favourites page fragment that onCreate created.
	 */
	public SeldalioSharedFavAddressFragment getFavFragment() {
		return favAddress;
	}


	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		if(currenTabTag == "BOOKINGS")
			updatedJobStatus = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every branch returns false, so the framework's normal processing of the item continues.
		int id = item.getItemId();

		if (id == MENU_INFO_ID) {

			setViewPagerPosition(SeldalioDefs.FRAG_POS_ABOUT);
		} else if (id == MENU_SETTINGS_ID) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_SETTINGS);			
		} else if (id == MENU_SYNC_ID) {
			// The sync item only logs when the settings tab is selected; on any other tab it
			// refreshes job status.
			if(currenTabTag == "SETTINGS"){
				LOG.i("BOOKER","Syncing from settings");
			}else{
				LOG.i("BOOKER","Updating job status from bookings");
				updateJobStatus();
			}
		} else if (id == MENU_ADD_ID) {

			// Once the favourites store reports its limit, the add action is refused with an
			// alert; otherwise the search screen is opened for a result.
			if(FavAddress.getInstance().isMaxLimitReached()) {
				SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0, 
						getString(R.string.fav_add_limit_reached), 
						getString(R.string.fav_address), 
						SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
				adf.show(getSupportFragmentManager(), null);
			}
			else{
				Analytics.trackEvent(getString(R.string.aca_address_fav_create));
				
				startQuickAddressSearchActivity();
			}
		} else if (id == android.R.id.home) {
			// The toolbar's home button opens or closes the drawer.
			if (mDrawerLayout.isDrawerOpen(mDrawerContainer))
				mDrawerLayout.closeDrawer(mDrawerContainer);
			else
				mDrawerLayout.openDrawer(mDrawerContainer);
		}
		return false;
	}

	@Override
	public void ServerSynched(boolean isSynched)
	{
		SeldalioSharedAlertDialogFragment adf = null;
		boolean showAlert = false;

		if(isSynched) {
			LOG.i("Booker","Synched and updading settings");
			String alertText = "";
			if(SeldalioSharedApplication.getInstance().isOffline()){
				showAlert = true;
				alertText = SeldalioSharedApplication.getInstance().getOfflineMessage();
				if (alertText == null || alertText.trim().length()==0)
					alertText = getString(R.string.system_offline);
			} else if(SeldalioSharedApplication.getInstance().isAccountSupported() && 
					SeldalioSharedApplication.getInstance().isAccountInfoWrong()){
				showAlert = true;
				alertText = getString(R.string.invalid_acc_info);
			}
			else if(SeldalioSharedApplication.getInstance().isBlackListed()){
				showAlert = true;
				alertText = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
			}
			
			if(showAlert) {
				adf = SeldalioSharedAlertDialogFragment.instance(0, alertText, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
				adf.show(getSupportFragmentManager(), null);
			}
		} 

		// Settings are refreshed whether or not the sync succeeded.
		settings.update();
		try{
			// Only logs on failure, so the queued booking step below still runs.
			pagerAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			LOG.i("BOOKER","ServerSynched "+ e.getMessage());
		}

		if(setStartBooking && !showAlert) {
			setStartBooking = false;
			startBooking(quickBooking);
		}
	}

	/**
	 * Passes a resolve reply to onResolveStatusUpdate. checkActiveJobs true makes that method
	 * follow up with an active-job status request when no error occurred.
	 */
	public class ResolveStatusListener implements AsyncTaskCompleteListener {

		boolean checkActiveJobs;
		public ResolveStatusListener(boolean checkActiveJobs) {
			this.checkActiveJobs = checkActiveJobs;
		}
		public void onTaskComplete(String result) {
			onResolveStatusUpdate(result, checkActiveJobs);			
		}
	}

	/**
	 * Carries one status request's flags into onJobStatusUpdate. gotoBooking opens the booking
	 * screen after the update; onJobStatusUpdate does not read background.
	 */
	private class JobStatusListener implements AsyncTaskCompleteListener {

		boolean background, gotoBooking;
		public JobStatusListener(boolean background, boolean gotoBooking) {
			this.background = background;
			this.gotoBooking = gotoBooking;
		}

		public void onTaskComplete(String result) {
			onJobStatusUpdate(result, this.background, this.gotoBooking);
		}
	}

	/**
	 * True only for a non-null job with status 6 and priceAvailable 4 or 2. For example, status 6
	 * with priceAvailable 1 returns false.
	 */
	private boolean isACompletedJobWithAnEstimatedPrice(Job currJob){
		return currJob != null && currJob.jobStatus.status == 6 &&
				(currJob.priceAvailable == 4 || currJob.priceAvailable == 2);		// job Completed with Est Fare
	}

	/**
	 * A null or empty server via list leaves the job's vias untouched. A non-empty list replaces
	 * them with a new Vias filled in server order.
	 */
	private void updateVias(ResolveStatus.Resolve r, Job job){
		if(r.via != null && !r.via.isEmpty()){
			job.vias = new Vias();		//Reset Via

			for(Address addr: r.via){
				job.vias.addVia(addr);
			}
		}
	}

	/**
	 * Only non-null server addresses overwrite the job's, so a reply without a dropoff keeps the
	 * local dropoff.
	 */
	private void updateAddresses(ResolveStatus.Resolve r, Job job){
		if(r.pickup != null){
			job.pickup= r.pickup;
		}
		updateVias(r,job);
		if(r.dropoff != null){
			job.dropoff = r.dropoff;
		}
	}

	/**
	 * Scans the history adapter in display order and stops at the first qualifying job. It returns
	 * the adapter item id (later used as the storage key) paired with the job, or null when none
	 * qualifies.
	 */
	private Pair<Integer, Job> obtainCompletedJobEntryRequiringUpdate(){
		Pair<Integer, Job> jobOfInterest = null;
		int noOfBookings = bookings.jobHistoryAdapter.getCount();
		for(int pos=0; pos<noOfBookings && jobOfInterest==null;pos++){
			Job job = (Job)bookings.jobHistoryAdapter.getItem(pos);
			if(isACompletedJobWithAnEstimatedPrice(job)){
				jobOfInterest = new Pair<>((int) bookings.jobHistoryAdapter.getItemId(pos), job);
			}
		}
		return jobOfInterest;
	}

	/**
	 * Sends one resolve request for the first qualifying completed job. The reply copies price
	 * fields and addresses from the first resolve entry into that job, saves it under the same key
	 * and refreshes the history list. Replies that parse to null, an error or an offline object,
	 * or that have no resolve entries, change nothing.
	 */
	public void updateCompletedJobStatus(){
		try { 
			final Pair<Integer, Job> entry = obtainCompletedJobEntryRequiringUpdate();
			if(entry!=null){		//completed job found so lets obtain final bill by resolve status
				LOG.i("BOOKER",", refreshing completed job by resolve status..");   				  	             
				ResolveStatus rs = new ResolveStatus();

				rs.req.job = entry.second.jobid;
				JsonReqRespHandler jsonReq = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
					public void onTaskComplete(String result)
					{
						//on result - JSON
						if(result != null)
							LOG.i("BOOKER", "resolve status="+result);
						ResolveStatus rs = new ResolveStatus();
						Object obj = rs.response(result);
						if(obj!=null && !rs.isErrorObj(obj) && !rs.isOfflineObj(obj)){   		
							JobBookings jb = JobBookings.getInstance();
							rs.resp = (ResolveStatus.ResolveStatusResponse) obj;
							if (rs.resp.resolve == null || rs.resp.resolve.isEmpty())
								return;
							ResolveStatus.Resolve r = rs.resp.resolve.get(0);
							entry.second.priceAvailable = r.priceAvailable;
							entry.second.price = r.price;
							
							//Update with the updated addresses
							updateAddresses(r,entry.second);
							jb.update(entry.second, entry.first);
							bookings.jobHistoryAdapter.refreshData();
						}
					}
				});
				jsonReq.sendJSON(this, rs,  getString(R.string.getting_job_status));
			}
		} catch (Exception e) {
			LOG.i("Booker", "updateJobStatus " + e.getMessage());
		}
	}	

	/**
	 * Resolving comes first. If a job is still unresolved, only its resolve request is sent (uuid
	 * always, server id only when positive), and ResolveStatusListener(true) then queries active
	 * jobs. Otherwise active jobs are queried directly with background and gotoBooking both false.
	 */
	public void updateJobStatus(){
		try {
			Map.Entry<Integer,Job> entry = JobBookings.getInstance().getUnresolvedJob();
			if(entry != null){
				JsonReqRespHandler jsonReq = new JsonReqRespHandler(new ResolveStatusListener(true));

				ResolveStatus rs = new ResolveStatus();
				rs.req.uuid = entry.getValue().jobuuid;
				if(entry.getValue().jobid > 0)
					rs.req.job = entry.getValue().jobid;
				jsonReq.sendJSON(this, rs, getString(R.string.getting_unresolved_job_status));
			} else {
				updateActiveJobStatus(false,false);
			}
		} catch (Exception e) {
			LOG.i("Booker", "updateJobStatus " + e.getMessage());
		}
	}	

	/**
	 * A missing reply, an error object and an offline object each show an alert with
	 * REQ_UPDATE_STATUS, which can offer a call. On success, each job in the active adapter is
	 * matched to the reply's statuses by server job id.
	 */
	private void onJobStatusUpdate(String result, boolean background, boolean gotoBooking) {
		if(result != null)
			LOG.i("BOOKER", "job status="+result);

		SeldalioSharedAlertDialogFragment adf = null;
		JobStatus js = new JobStatus();
		Object obj = js.response(result);

		if(obj == null) { 
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS, getString(R.string.conn_server_failed), getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else if (js.isErrorObj(obj)) {
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS, getString(R.string.error_in_sync), getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else if(js.isOfflineObj(obj)) {
			Verb.Offline offline = ((Verb.Offline)obj); 
			String offMsg = offline.getOfflineMessage(getString(R.string.system_offline));
			adf = SeldalioSharedAlertDialogFragment.instance(REQ_UPDATE_STATUS, offMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(),null);

		} else {
			try{
				JobBookings jb = JobBookings.getInstance();
				js.resp = (JobStatus.JobStatusResponse) obj;

				// Iterates the active list as currently displayed rather than JobBookings itself;
				// jobs absent from the reply keep their old status.
				int ajCount = bookings.activeJobsAdapter.getCount();
				for(int i=0; i<ajCount; i++) {
					Job j = (Job)bookings.activeJobsAdapter.getItem(i);
					int key = (int) bookings.activeJobsAdapter.getItemId(i);
					for(Status s: js.resp.status) {
						if(j.jobid == s.job) {	
							
							/*
							 * since we asked status and route from server, retain route when updating 
							 */
							if(j.isPredictedRouteAvailable())
								s.route = j.getPredictedRoute();

							j.jobStatus = s;
							
							jb.update(j, key); 
						}
					}
				}


				// Both lists are redrawn after saving, with a 10 ms sleep on the calling thread
				// between them. Any failure here is ignored, so gotoBooking is still honoured.
				try{
					bookings.activeJobsAdapter.refreshData();				
					Thread.sleep(10);
					bookings.jobHistoryAdapter.refreshData();			
					}
				catch(Exception e){}

				if(gotoBooking){
					startBookingAfterCheckingJobLimitReached();					
				}

			} catch (Exception e) {
				LOG.i("Booker", "onJobStatusUpdate " + e.getMessage());
			}
		}
	}

	/**
	 * Calls startBookingOrShowReg directly with no further condition.
	 */
	private void startBookingAfterCheckingJobLimitReached() {
		startBookingOrShowReg();
	}

	/**
	 * Error kinds map to alerts: null gives REQ_SYNC with a connection message; an error object
	 * gives REQ_SYNC with the server's text when non-empty; offline gives REQ_OFFLINE. Each of
	 * these sets error, which suppresses the active-job follow-up.
	 */
	private void onResolveStatusUpdate(String result, boolean checkActiveJobs){
		SeldalioSharedAlertDialogFragment adf = null;
		try{
			LOG.i("Booker", "Resolve Status result: "+ result);
			ResolveStatus rs = new ResolveStatus();
			Object obj = rs.response(result);

			boolean error = false;

			if(obj == null) {
				adf = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC, getString(R.string.error_in_connection), getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);
				error = true;
			} else if (rs.isErrorObj(obj)) {
				String errString = getString(R.string.error_in_sync);
				try {
					Verb.Error err = (Verb.Error) obj;
					if(err.error != null && err.error.length() > 0){
						errString = err.error;
					}
				} catch(Exception e) {}
				adf = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC, errString, getString(R.string.error), SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);					
				error = true;
			} else if(rs.isOfflineObj(obj)) {
				Verb.Offline offline = ((Verb.Offline) obj);
				String offMsg = offline.getOfflineMessage(getString(R.string.system_offline));
				adf = SeldalioSharedAlertDialogFragment.instance(REQ_OFFLINE, offMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
				adf.setClickListener(this);
				adf.show(getSupportFragmentManager(), null);

				error = true;
			} else {
				rs.resp = (ResolveStatus.ResolveStatusResponse) obj;
				JobBookings jb = JobBookings.getInstance();
				// Only the first status is used, applied to whatever getUnresolvedJob returns now.
				// An empty status list or a null entry throws into the outer catch, which also
				// skips the follow-up request.
				Status status = rs.resp.status.get(0); 
				Map.Entry<Integer, Job> entry = jb.getUnresolvedJob();
				// A non-zero status means the server knows the job: status and server id are
				// copied in, and the job is saved under its existing key.
				if(status.status!=0) {
					Job rj = entry.getValue();
					rj.jobStatus = status;      // status
					rj.jobid = status.job;
					
					/*
					 * If user uninstalls the app and reinstalls, status is updated
					 * but contains, no booking details - handle resolve here 
					 */
					try{						
						// Resolve details fill in jobs the server knows but that lack local
						// details. Vias are set by index and null entries are skipped, so a reply
						// of [A, null, C] sets positions 0 and 2 only. Failures are swallowed so
						// the status is still saved.
						if(rs.resp.resolve != null) {
							ResolveStatus.Resolve r = rs.resp.resolve.get(0);
							if(r != null){
								rj.authorised = r.authorised;
								rj.priceAvailable = r.priceAvailable;
								rj.price = r.price;
								rj.review = r.review;
								if(r.pickup != null)		
									rj.pickup = r.pickup;
								if(r.dropoff != null)
									rj.dropoff = r.dropoff;
								if(r.via != null && r.via.size() > 0){
									for(int i=0; i<r.via.size(); i++){
										Address viaadd = r.via.get(i);
										if(viaadd != null){
											rj.vias.setVia(i, viaadd);
										}
									}
								}
							}
						}
					} catch(Exception e) {
					}
					jb.update(rj, entry.getKey());
					Thread.sleep(10);
				} else {
					//server has no knowledge of this job, thus we delete it
					Integer k = entry.getKey();
					if(k != null){
						jb.delete(k, true);
						bookings.activeJobsAdapter.refreshData();							
					}
				}
			}
			// The follow-up runs with background and gotoBooking both false.
			if(checkActiveJobs && !error){
				updateActiveJobStatus(false, false);
			}

		}catch(Exception e){
			LOG.i("Booker", "unresolved exception : "+ e.getMessage());
		}
	}	


	/*
	 * Update Job Status for all active jobs
	 */
	private void updateActiveJobStatus(boolean background, boolean gotoBooking) {
		// Nothing is sent when there are no active ids. Route ids are added only when the
		// application shows predicted routes and at least one active job has a route. sendJSON
		// receives the inverse of background as its third argument.
		List<Integer> ajid = JobBookings.getInstance().getActiveJobIds();
		LOG.i("Booker","Updating active jobs status "+ajid.size());
		if(ajid.size() > 0){

			JsonReqRespHandler jsonReq = new JsonReqRespHandler(new JobStatusListener(background,gotoBooking));

			JobStatus js = new JobStatus();
			js.req.job = ajid;

			if(SeldalioSharedApplication.getInstance().showPredictedRoute()){
				List<Integer> route = JobBookings.getInstance().getActiveJobRouteIds();
				if(route.size() > 0){
					js.req.route = route;
				}
			}

			jsonReq.sendJSON(this, js, !background , getString(R.string.getting_job_status));
		}
	}

	/**
	 * The result returns in onActivityResult, which acts on this request only when the result code
	 * is 1.
	 */
	private void startQuickAddressSearchActivity(){
		Intent i = new Intent (this, SeldalioSharedQuickSearchActivity.class);
		i.putExtra("REQ_CODE", FAV_SEARCH_REQ_CODE);
		i.putExtra("QUICK_BOOKING", false);		//fav address search waits for result 
		startActivityForResult(i, FAV_SEARCH_REQ_CODE);		
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result carrying SET_FRAG >= 0 switches page first, with startBooking true. A null
		// data throws here and is ignored.
		try{
			int i = data.getIntExtra("SET_FRAG", -1);		

			if(i >= 0){
				LOG.i("BOOKER","SETTING FRAG POS FROM ACTIVITY");
				setViewPagerPosition(i);
			}
		}catch(Exception e){}
		
		
		// The address comes back as JSON and is parsed with Gson. If it is marked home, the
		// current home favourite (any id other than -1) is unmarked and saved before the insert.
		if (requestCode == FAV_SEARCH_REQ_CODE && resultCode == 1) {
			try{			
				String selAddStr=data.getStringExtra("SEL_ADDRESS");
				if(selAddStr!=null && selAddStr.length()>0){
					Gson gson=new Gson();
					Address add=gson.fromJson(selAddStr, Address.class);
					if(add!=null){
						if (add.isHome){
							int curHomeId = FavAddress.getInstance().getHomeAddressId();
							if(curHomeId != -1){
								Address curHome = FavAddress.getInstance().getFavAddress().get(curHomeId);
								curHome.isHome = false;
								FavAddress.getInstance().update(curHome, curHomeId);
							}
						}
						// The premise is prepended unless toString already starts with the premise
						// plus a space. For example, premise "12" with toString "High St" sets
						// address to "12 " followed by the old address.
						if(add!=null && add.premise!=null && add.premise.length()>0 && add.toString().startsWith(add.premise + " ") == false)
							add.address = add.premise+" "+add.address;
						// The title is derived from the full text before the insert. The selection
						// is then cleared, a "HomeAddUpdateFavsIntent" broadcast is sent and the
						// list redrawn before the favourites page is shown.
						add.title = SeldalioSharedFavAddressFragment.getTitle(add.toString());
						FavAddress.getInstance().insert(add);
						favAddress.favAddAdapter.setSelectedItem(-1);
						// broadcast an Intent to send a addition
						Intent favHomeUpd = new Intent("HomeAddUpdateFavsIntent");
						sendBroadcast(favHomeUpd);		
						// Notify the change
						favAddress.favAddAdapter.notifyDataSetChanged();

						setViewPagerPosition(SeldalioDefs.FRAG_POS_FAV_ADD);
					}
				}
			}
			catch(Exception e){
				LOG.e("Booker",  "FavAdd activity result : " + e.getMessage());
			}
		} else if(requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE){
			Log.d("BOOKER","returned from settings dialog");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks the splash booking as handled and sets showHomeForBack true for the next booking
	 * launch.
	 */
	public void setBookingFromSplashDoneTrue(){
		bookingFromSplashDone = true;	
		showHomeForBack = true;
	}

	/**
	 * Gate checks run in order: not synched (REQ_SYNC), offline (REQ_OFFLINE with a fallback
	 * message), blacklisted, wrong account info when accounts are supported, then an unresolved
	 * job (REQ_RESOLVE_STATUS). The first failing check shows its alert and stops.
	 */
	public void startBooking(boolean quickBooking)
	{
		LOG.i("BOOKER", "startBooking *** quick booking ="+quickBooking);

		this.quickBooking = quickBooking;

		SeldalioSharedApplication csa = SeldalioSharedApplication.getInstance();
		UserInfo.getInstance().getUser().isUserInfoMissing();	

		if(!csa.isSynched()) {
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_SYNC, getString(R.string.error_in_sync), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else if(csa.isOffline()) {
			String offlineMsg = SeldalioSharedApplication.getInstance().getOfflineMessage();
			if(offlineMsg == null || offlineMsg.trim().length()== 0)
				offlineMsg = getString(R.string.system_offline);
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_OFFLINE, offlineMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}
		else if(csa.isBlackListed()) {
			String msg = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_BLACKLISTED, msg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}
		else if (SeldalioSharedApplication.getInstance().isAccountSupported() && 
				SeldalioSharedApplication.getInstance().isAccountInfoWrong()) {
			String msg = getString(R.string.invalid_acc_info);
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_INFO_WRONG, msg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		}
		else if(JobBookings.getInstance().getUnresolvedJob() != null) {
			SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(REQ_RESOLVE_STATUS, getString(R.string.unresolved_job_exists), null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
			adf.setClickListener(this);
			adf.show(getSupportFragmentManager(), null);
		} else {
			// Only when every check passes is the booking screen opened, and active job statuses
			// are requested with background true and gotoBooking false.
			startBookingOrShowReg();
			// Check status of active jobs
			updateActiveJobStatus(true,false);
		}
	}

	/**
	 * Resets the application's current job and return-booking flag, then opens the booking screen
	 * with request code 0 and no transition animation. quickBooking and showHomeForBack come from
	 * the fields. Errors are only logged.
	 */
	private void startBookingOrShowReg() {		
		try{
			LOG.i("BOOKER", "startBookingOrShowReg ***");
			
			SeldalioSharedApplication csa = SeldalioSharedApplication.getInstance();

			csa.initCurrentJob();
			csa.setReturnBooking(false);
			Intent i = new Intent(this, SeldalioSharedBookJobActivity.class);
			i.putExtra("QUICK_BOOKING", quickBooking); 	//For automatic loading of addresses for quick booking
			i.putExtra("SHOW_HOME_FOR_BACK", showHomeForBack);
			startActivityForResult(i, 0);
			overridePendingTransition(0, 0);
		}catch(Exception e){
			LOG.e("BOOKER", "startBookingOrShowReg error = "+e.getMessage());
		}
	}

	@Override
	public void onAlertDialogDone(int requestId, int buttons, int clicked) {
		
		if(requestId == REQ_USER_REG || requestId == REQ_ACC_INFO_WRONG) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_SETTINGS);
		} else if (requestId == REQ_RESOLVE_STATUS) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
			if (clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL)
				contactTaxiCompany();
		} else if(requestId == REQ_EDIT_JOB) {
			setViewPagerPosition(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
		} else if (requestId == REQ_SYNC || requestId == REQ_OFFLINE || requestId == REQ_BLACKLISTED || requestId == REQ_UPDATE_STATUS || requestId == REQ_BOOK) {
			if (clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL)
				contactTaxiCompany();
		}
	}

	@AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_ACTIVITY)
	private void contactTaxiCompany(){
		final String[] perms = {android.Manifest.permission.CALL_PHONE};
		if(EasyPermissions.hasPermissions(this, perms)){
			SeldalioSharedApplication.getInstance().callTaxiCompany();
		}else{
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_ACTIVITY, perms);
		}
	}


    //Receive the permissions request result
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        // Hands results to EasyPermissions, which then dispatches onPermissionsGranted or
        // onPermissionsDenied and the annotated method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER","onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Only a permanent denial opens the app settings dialog; its return shows up in
        // onActivityResult under DEFAULT_SETTINGS_REQ_CODE.
        if(EasyPermissions.somePermissionPermanentlyDenied(this,perms)){
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Redraws the active list only when the application reports that bookings need
			// refreshing; errors are ignored.
			if(SeldalioSharedApplication.getInstance().refreshBookings()){
				bookings.activeJobsAdapter.refreshData();
			}
		} catch (Exception e) {}
	}

	/**
	 * Set true in onStop and cleared in onRestart and onCreate; no other code shown here reads it.
	 */
	boolean boostLoc = false;
	@Override
	protected void onRestart() {
		if (boostLoc) {
			boostLoc = false;
		}
			
		super.onRestart();
	}

	@Override
	protected void onStop() {
		boostLoc = true;
		super.onStop();
	}

	// The click listener for ListView in the navigation drawer
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setViewPagerPosition(position);
		}
	}
}
