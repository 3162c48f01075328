/*
 * Lets the user pick a pickup and drop-off address, or a single via, favourite or home address
 * depending on the REQ_CODE extra, and returns the choice to the caller as Gson JSON in the result
 * intent. A GPS fix, a timeout or a finished map drag reaches setPointAndSearchAddress or
 * searchAddress, which send a Location reverse lookup; onTaskComplete then fills the Nearby group
 * and, unless the user is typing, the field being edited. Typed text goes through
 * searchAndUpdateResults to a Search request, and AddLookupListener rebuilds the expandable list
 * from its reply. Every path writes the two-slot addresses array through updateAddresses at the
 * index held in selectionMode. Free vehicles are polled through SeldalioSharedFreeVehicles and
 * drawn as rotated, optionally tinted markers, with an ETA label for the chosen vehicle type.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.seldalio.adapters.SeldalioSharedQuickSearchAddressAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.AddressShortcut;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.Location;
import com.seldalio.verbs.Search;
import com.seldalio.verbs.ShowFree;
import com.seldalio.verbs.Verb;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is itself the listener for map camera events, location fixes, network replies,
 * premise dialogs, list clicks, free vehicle updates and permission results, so all of these
 * callbacks read and write the same instance fields below.
 */
public class SeldalioSharedQuickSearchActivity extends FragmentActivity implements View.OnClickListener,
		MapLocationHelper.LocationChangedListener, AsyncTaskCompleteListener, SeldalioSharedEditDialog.EditDialogDoneListener,
		SeldalioSharedEditDialog.EditDialogDoneListener2, ExpandableListView.OnChildClickListener,
		SeldalioSharedFreeVehicles.IFreeVehiclesListener, AdapterView.OnItemClickListener, EasyPermissions.PermissionCallbacks,
		GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
		GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {

	private static final int RC_LOCATION_FOR_QUICK_SEARCH = 101;

	/**
	 * Backs the vehicle type list; it is only created for requests other than FAV_SEARCH_REQ_CODE
	 * and REQ_HOME_ADDRESS, and stays null otherwise.
	 */
	SeldalioSharedVehTypeExAdapter freeVehAdapter;

	/**
	 * Read from the EDIT_MODE extra; while true, onLocationChanged leaves the map and the fields
	 * alone unless a drop-off is missing or the user asked for the current location.
	 */
	boolean editMode;

	/**
	 * Taken from the REQ_CODE extra with -1 as default; it picks one of the five modes (pickup,
	 * drop-off, via, favourite, home), and any other value falls into the plain GPS search setup
	 * in onCreate.
	 */
	int request_code;
	View vehicleActionBar;

	View bottomSheet;
	BottomSheetBehavior mBottomSheetBehaviour;
	SeldalioSharedSaveCancelView viewSaveCancelQuickSearch;

	// map zoom levels
	LatLng currentMapCenter = null;
	LatLng lastMapCenter;
	/**
	 * DEFAULT_ZOOM is the starting zoom; ZOOM_50 and ZOOM_20 are both the zooms applied for fixes
	 * within 50 m and 20 m and the thresholds setPointAndSearchAddress uses to turn a zoom back
	 * into a search precision.
	 */
	final double DEFAULT_ZOOM = 14.0;
	final double ZOOM_50 = 19.0;
	final double ZOOM_20 = 21.0;
	double currentZoomLevel = DEFAULT_ZOOM;
	/**
	 * Tick period handed to SearchCountDown; its onTick is empty, so only the total timeout
	 * matters.
	 */
	final int COUNTDOWN_UPDATE_INTERVAL_MILLI = 500;
	private Map<String, LatLng> lastPoint = new HashMap<String, LatLng>();
	/**
	 * Tag values stored on buttonGpsSearchRefreshClose: TAG_REFRESH while the map page of the
	 * switcher is shown, TAG_CLOSE after showSearchView has switched to the search page; onClick
	 * branches on the tag.
	 */
	final int TAG_REFRESH = 0;
	final int TAG_CLOSE = 1;


	// nav drawer
	private String[] titles;
	/**
	 * Set by the first back press in home mode and reset by a posted runnable 2000 ms later; a
	 * second press inside that window finishes the activity.
	 */
	boolean doubleBack = false;
	ListView mDrawerList;
	LinearLayout mDrawerContainer;
	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;
	TextView DrawerTitle;
	MenuListAdapter mMenuAdapter;

	// search
	EditText bQuickSearchAddSearch;
	ImageView pickupCancel;
	ImageView dropoffCancel;

	TextView tvQuickSearchAddError;
	ProgressBar pbQuickSearchAddLookupProgress;
	LinearLayout linQuickSearchAddSearch;
	EditText editQuickSearchAddressLookupText;
	ImageView imageViewQuickSearchAddCancel;
	EditText editQuickSearchAddLookupPremise;
	ExpandableListView exlvQuickSearchAddSearch;
	SeldalioSharedQuickSearchAddressAdapter exAddListAdapter;
	List<ExpandableItem> exAddList = null;

	EditText bQuickSearchDropoffSearch;

	/**
	 * True once the bottom sheet has collapsed; both text watchers check it so that clearing the
	 * lookup fields on collapse does not start a search.
	 */
	boolean onCollapse;
	// top sort code section
	LinearLayout overflowMenu;
	ImageButton overflowButton;

	TextWatcher searchTextWatcher;
	TextWatcher searchTextWatcherPremise;

	/**
	 * Last location fix from MapLocationHelper; the current-location button, the GPS marker and
	 * the timeout search all read it, and it stays null until the first fix.
	 */
	LatLng bestPointSofar = null;
	/**
	 * Address taken from a list tap in setPremiseAndFinish; _OnEditDialogDone stores it again
	 * before applying the dialog's premise.
	 */
	Address selectedAddress = null;

	// gesture detectors for the vehicle carousel and the address fields
	private GestureDetector vGestureDetector;
	private GestureDetector vEditTextGestureDetector;
	private GestureDetector vEditTextGestureDetector2;

	/**
	 * First match of the latest reverse lookup; setPremiseAndFinish uses it when asked to take the
	 * GPS address.
	 */
	Address firstGPSaddress = null;

	/**
	 * 0 edits the pickup or single address and 1 the drop-off; it is the index into the addresses
	 * array, so it selects which slot updateAddresses overwrites.
	 */
	int selectionMode = 0;

	// top bar
	Button buttonGpsSearchRefreshClose;
	Button nextButton;
	ImageView bQuickSearchTakeMeHome;

	// pick up and drop off addresses
	Address[] addresses;

	// lower bar
	LinearLayout linQuickSearchSearchFavBar;
	LinearLayout linQuickSearchSearchResult;
	ViewSwitcher vsQuickSearch;
	ViewFlipper vehSelImage;
	ImageButton vehSelDown;
	ImageButton vehSelUp;

	// button & labels
	TextView tvQuickSearchGpsMapStatus;
	TextView tvQuickSearchGpsError;
	ImageButton fbButton, twitterButton;

	// map section
	LinearLayout linQuickSearchMap;
	ImageView ibQuickSearchCurLoc;
	GoogleMap mapView;

	Button bQuickSearchAddFromHere;

	// bottom half of layout
	LinearLayout linQuickSearchFreeVeh;

	Button bQuickSearchShowFav;
	Button bQuickSearchVehicleType;
	// free vehicles
	Button ibQuickSearchFreeVehFilter;
	Button bVehConfirm, bVehCancel;
	TextView tvQuickSearchFreeVehETA;
	TextView tvVehTypeHeading;
	ListView lvQuickSearchFreeVeh;

	// pin up and fav
	ImageView IQuickSearchIcon;
	boolean canScroll = true;

	boolean canSwipe = true;

	/**
	 * Accuracy in metres that came with bestPointSofar.
	 */
	int bestPrecisionSofar = 0;

	// gps variables
	SearchCountDown searchCountDown;
	/**
	 * Owns the blue GPS marker and accuracy circle so each new fix can remove the previous ones.
	 */
	private GpsLocationMarker gpsLocationMarker;
	private CurrentAddressHandler currentAddressHandler;

	/**
	 * True once a reverse lookup has been sent for a usable fix; the refresh button clears it
	 * before waiting for a new fix.
	 */
	boolean gotGpsLocation = false;

	boolean favAddressSearch = false;
	boolean allowDragMarker = false;
	boolean touched = false;

	/**
	 * When true, the next reverse lookup result is used only for the Nearby list and does not
	 * overwrite the field; setSelectionMode sets it before re-searching a chosen address, and
	 * onTaskComplete clears it.
	 */
	boolean mapUpdateAfterSearch = false;
	/**
	 * Current text search request; searchAndUpdateResults cancels it before sending a new one if
	 * inProgress is still set.
	 */
	JsonReqRespHandler jsonReq = null;
	/**
	 * True from sending a text Search until AddLookupListener receives its reply.
	 */
	Boolean inProgress = false;
	/**
	 * Set true in onCreate; controls whether the Favourites group is added to the list and whether
	 * showFavs warns that none can be added.
	 */
	boolean canAddFavs = false;

	// fav button
	Button buttonQuickSearchFavs;

	// lists
	List<ExpandableItem> addShortcuts;
	/**
	 * favAdd holds the stored favourites in map iteration order and backs exFavItem; recentAdd
	 * comes from Recents and backs exRecentItem.
	 */
	List<Address> favAdd;
	List<Address> recentAdd;

	/**
	 * Nearby group rebuilt by each reverse lookup; it is cached here so searchAndUpdateResults and
	 * addNearbyIfNotExists can put it back after text searches replace the list.
	 */
	ExpandableItem expandableItemNearby;
	ExpandableItem exFavItem;
	ExpandableItem exRecentItem;

	/**
	 * Becomes true once MapLocationHelper.init succeeds; the close button and the current-location
	 * button use it to decide between re-initialising and stopping the helper.
	 */
	boolean mapLocatorInit = false;
	MapLocationHelper mapLocationHelper;

	/**
	 * True while waiting for a fix or a reverse lookup; the refresh button does nothing while it
	 * is set.
	 */
	boolean searchingAddress;

	/**
	 * True while a premise dialog is open and from the start in edit mode; onTaskComplete then
	 * keeps the reverse lookup result out of the address field.
	 */
	boolean inputting;

	/**
	 * In-flight reverse lookup; updateAddresses and searchAddress cancel it so a late reply cannot
	 * overwrite a newer choice.
	 */
	JsonReqRespHandler jsonAddressReqHandler;
	/**
	 * Set by the home button and read in the premise dialog's OK handler, which then validates and
	 * finishes instead of moving on to the drop-off.
	 */
	boolean home_button_pressed = false;

	// request codes
	final int REQ_QUICK_BOOK_PICKUP = 10;
	/**
	 * Request codes the caller passes in REQ_CODE; only REQ_QUICK_BOOK_PICKUP and
	 * REQ_QUICK_BOOK_DROPOFF work with two addresses, the others return a single one.
	 */
	final int REQ_QUICK_BOOK_DROPOFF = 20;
	final int REQ_QUICK_BOOK_VIA = 30;
	final int FAV_SEARCH_REQ_CODE = 100;
	final int REQ_HOME_ADDRESS = 400;

	/**
	 * Consecutive empty or too-large results per search kind; when a counter reaches CALL_ERR_MAX
	 * (3) a help call link is appended to the error text and the counter goes back to 0.
	 */
	int AddSearchErrCount = 0;
	int GpsSearchErrCount = 0;
	final int CALL_ERR_MAX = 3;
	/**
	 * Handler and runnable for the first free vehicle request, posted 100 ms after onCreate;
	 * onStop removes the runnable if it has not run yet.
	 */
	Handler mHandler;
	Runnable mRunnable;

	// free vehicles in the map view
	SeldalioSharedFreeVehicles fv = null;
	/**
	 * Free vehicle state: lastETA is the minutes shown for the chosen type, the centre and radius
	 * are the area last sent to the poller, and the two lists are the ETA and type arrays from the
	 * latest reply.
	 */
	int lastETA = 0;
	double freeVehMapCenterLat = 0;
	double freeVehMapCenterLng = 0;
	int freeVehRadius = 0;
	List<String> _freeVehTypes = null;
	List<Integer> _freeVehEta = null;

	/**
	 * Markers currently on the map for free vehicles; overlayFreeVehicles removes them all before
	 * drawing the next set.
	 */
	List<Marker> vehicleLocationMarkers = new ArrayList<Marker>();
	/**
	 * Builders that collect MarkerOptions before they are added to the map.
	 */
	FreeVehicleLocationMarkers freeVehicleLocationMarkers;
	AddressLocationMarkers addressLocationMarkers;


	/**
	 * Fixed pin shown over the map centre; its drawable changes with the selection mode and shows
	 * a loading animation while free vehicles are first fetched.
	 */
	ImageView pinCursor;

	/**
	 * Markers currently on the map for the address not being edited; overlayPins replaces them
	 * each time.
	 */
	List<Marker> addressMarkers = new ArrayList<Marker>();

	/**
	 * Position of the vehicle carousel, an index into vehicleTypes; setSelectedVehicleType wraps
	 * it and copies it into selectedFreeVehTypeIndex.
	 */
	int vehSelMarker = 0;
	int selectedFreeVehTypeIndex = 0;
	/**
	 * Copies of the selection taken when the vehicle list opens, so the cancel button can restore
	 * them.
	 */
	int LastSelectedFreeVehTypeIndex = 0;
	String selectedVehicleType = null;
	String lastSelectedVehicleType = null;

	/**
	 * Thirty-two tint colours from getRandomColors, indexed by vehicle type bit in
	 * rotateFreeVehicle.
	 */
	int _freeVehColors[] = null;

	/**
	 * Via slot index from the VIA_INDEX extra, returned unchanged in the result for via requests.
	 */
	int viaIndex = -1;

	/**
	 * Bounds builder recreated on each marker redraw; every drawn marker is included in it.
	 */
	LatLngBounds.Builder builder = null;

	/**
	 * One-off map centre from the CENTER_MAP_LAT and CENTER_MAP_LNG extras; onLocationChanged uses
	 * it once and resets it, so 0 means no requested centre.
	 */
	double initWithMapCenterLat = 0;
	double initWithMapCenterLng = 0;

	/**
	 * Set when onPause stops a running free vehicle poll, so onResume knows to restart it.
	 */
	boolean freeVehListPaused = false;
	/**
	 * Set whenever the user picks a vehicle type; while true, finishMe and finishAndReturnAddress
	 * put SEL_FREE_VEH_TYPE in the result and then clear it.
	 */
	boolean vehTypeSelectedFromFreeVehicles = false;

	boolean isVehListShowing = false;

	/**
	 * From the SHOW_HOME_FOR_BACK extra; when true the back icon toggles the drawer and the back
	 * key needs a double press to exit.
	 */
	boolean showHomeForBack = false;

	/**
	 * True when the color_free_veh_types string resource equals "1"; selects the coloured vehicle
	 * bitmap and enables per-type tinting.
	 */
	boolean colorFreeVeh = false;

	List<String> vehicleTypes;
	boolean showFree = false;
	/**
	 * Via position being edited; free vehicles are only polled for via requests when it is 0.
	 */
	int updatingViaIdx = -1;

	boolean isFavShowing = false;

	boolean homeButtonClicked = false;
	String viewTitle = "";

	boolean searchAddressSet = false;
	boolean currentGpsLocSearch = false;
	/**
	 * Selection mode to restore once the map is ready in edit mode: 0 for pickup and via, 1 for
	 * drop-off.
	 */
	int editingPD = -1;
	Animation fi, fo;
	/**
	 * Each watcher skips the first text change after it is reset to true, which happens at
	 * start-up and when the back key collapses the sheet, so the sheet's own restoring of text
	 * does not start a search.
	 */
	boolean onInitPrem = true;
	boolean onInitTxt = true;
	/**
	 * Set when a pickup premise is asked for; the next accepted premise swaps the drop-off field
	 * hint to the search prompt.
	 */
	boolean showDropOffHint = false;
	boolean firstLocChanged = false;

	/**
	 * Last chosen text per slot: [0] pickup and [1] drop-off without premise, [2] pickup premise
	 * and [3] drop-off premise; the bottom sheet callback writes them back into the lookup fields
	 * when it opens.
	 */
	String[] searchTexts = {"", "", "", ""};

	/**
	 * Whether the last updateAddresses call came from a reverse lookup rather than a user choice.
	 */
	boolean fromGpsSearch = false;

	/**
	 * When true, premises typed into the dialogs must pass isPremiseValid; it is set only while a
	 * pickup premise is being asked for.
	 */
	boolean pickupWarn = false;

	/**
	 * Reason code of the camera move in progress; onCameraIdle only starts a reverse lookup when
	 * it was a user gesture, and both idle and cancel reset it to 0.
	 */
	int currentMoveReason = 0;

	AnimationDrawable loadingAnim;
	ImageView loading_spinner;

	Drawable locDrawable;


	/**
	 * The back key closes one layer per press, in this order: drawer, expanded search sheet,
	 * vehicle list, then either the double-press exit in home mode or a plain finish.
	 */
	@Override
	public void onBackPressed() {
		// The keyboard is hidden first so it never stays up after the layer beneath it closes; any
		// failure here is ignored.
		try {
			InputMethodManager mgr = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (this.getCurrentFocus() != null && mgr != null) {
				mgr.hideSoftInputFromWindow(this.getCurrentFocus()
						.getWindowToken(), 0);
				mgr.hideSoftInputFromInputMethod(this.getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {

		}

		if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
			mDrawerLayout.closeDrawer(mDrawerContainer);
		} else if(mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED){
			mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
			// Resetting both flags makes the text watchers skip the next change, so restoring text
			// when the sheet reopens does not fire a search.
			onInitPrem = true;
			onInitTxt = true;
		}else if (isVehListShowing) {
			showHideFreeVehFilter();
		} else if (showHomeForBack) {

			// First press only arms doubleBack; a second press within 2000 ms finishes with
			// fragment index 6 for the caller.
			if (doubleBack) {
				finishMe(6);

			} else {
				doubleBack = true;
			}
			Toast.makeText(this, R.string.press_back_exit, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBack = false;
				}
			}, 2000);

		} else {

			finishMe();
		}

	}

	/**
	 * Returns RESULT_CANCELED with navigation hints instead of an address. The optional argument
	 * becomes SET_FRAG; with none given, favourite and home requests map to their settings
	 * fragments, so a drawer tap at position 2 sends SET_FRAG 2 while a plain back from a
	 * favourite search sends FRAG_POS_FAV_ADD. Free vehicle polling is stopped first so no
	 * callback arrives after finish.
	 */
	private void finishMe(int... id) {
		if (fv.isRunning())
			fv.stop();
		System.gc();

		Intent intent = new Intent();
		// The varargs array is empty when called without an argument, giving -1 as "no fragment
		// chosen".
		int fragIndex = id.length > 0 ? id[0] : -1;
		if ((fragIndex == -1) && (request_code == FAV_SEARCH_REQ_CODE))
			fragIndex = SeldalioDefs.FRAG_POS_FAV_ADD;
		if ((fragIndex == -1) && (request_code == REQ_HOME_ADDRESS))
			fragIndex = SeldalioDefs.FRAG_POS_SETTINGS;
		if (fragIndex > -1)
			intent.putExtra("SET_FRAG", fragIndex);
		LOG.i("BOOKER","quick search finishMe *** SET_FRAG = " + fragIndex);
		if (showHomeForBack)
			intent.putExtra("SHOW_HOME_FOR_BACK", true);

		// A vehicle type picked here is passed back even on cancel, but only for booking requests
		// and when the list holds a type at the chosen index.
		if ((request_code != FAV_SEARCH_REQ_CODE)
				&& (request_code != REQ_HOME_ADDRESS)
				&& vehTypeSelectedFromFreeVehicles && vehicleTypes != null
				&& vehicleTypes.size() > 0 && selectedFreeVehTypeIndex >= 0) {
			intent.putExtra("SEL_FREE_VEH_TYPE", vehicleTypes.get(selectedFreeVehTypeIndex));
			vehTypeSelectedFromFreeVehicles = false;
		}
		this.setResult(RESULT_CANCELED, intent);
		this.finish();
	}

	/**
	 * Toggles between pickup (0) and drop-off (1); any other mode value is left unchanged.
	 */
	public void flipSelectionMode() {

		if (selectionMode == 0) {
			setSelectionMode(1);

		} else if (selectionMode == 1) {
			setSelectionMode(0);

		}
	}

	private void setSelectionMode(int mode) {
		setSelectionMode(mode, false);
	}

	/**
	 * Switches which slot is edited and brings the screen in line: title, pin icon, ETA
	 * visibility, field text and focus, markers for the other address, and the camera. With search
	 * set, it also reverse-geocodes the chosen address with mapUpdateAfterSearch set, so the
	 * result refreshes Nearby without overwriting the field.
	 */
	private void setSelectionMode(int mode, boolean search) {

		this.selectionMode = mode;
		// Swiping is blocked for 100 ms after a mode change; the posted runnable below re-enables
		// it.
		canSwipe = false;
		if (selectionMode == 0) {
			// Favourite, home and via screens keep the title chosen in onCreate, so only the
			// booking and plain GPS screens switch titles here.
			if ((request_code != FAV_SEARCH_REQ_CODE) && (request_code != REQ_HOME_ADDRESS) && (request_code != REQ_QUICK_BOOK_VIA))
				setDropOffTitle(false);
			if ((request_code == REQ_QUICK_BOOK_PICKUP) || (request_code == REQ_QUICK_BOOK_DROPOFF)) {
				LOG.i("BOOKER","PICKUP SET");
				pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_2x));
				tvQuickSearchFreeVehETA.setVisibility(View.VISIBLE);
			}
			if (addresses[0] != null)
				bQuickSearchAddSearch.setText(addresses[0].toString());
			else
				bQuickSearchAddSearch.setText("");
			bQuickSearchAddSearch.requestFocus();

		} else if (selectionMode == 1) {
			LOG.i("BOOKER","** DROP OFF SET");
			if ((request_code != FAV_SEARCH_REQ_CODE) && (request_code != REQ_HOME_ADDRESS) && (request_code != REQ_QUICK_BOOK_VIA))
				setDropOffTitle(true);
			if ((request_code == REQ_QUICK_BOOK_PICKUP) || (request_code == REQ_QUICK_BOOK_DROPOFF)) {
				pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.pickup_icon_v2));
			}
			tvQuickSearchFreeVehETA.setVisibility(View.INVISIBLE);
			if (addresses[1] != null)
				bQuickSearchDropoffSearch.setText(addresses[1].toString());
			else
				bQuickSearchDropoffSearch.setText("");
			bQuickSearchDropoffSearch.requestFocus();
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				LOG.i("BOOKER","** Can Swipe");
				canSwipe = true;
			}
		}, 100);

		// Draws a pin for every address other than the one now being edited, so the map shows
		// where the other end of the trip is.
		if (addressLocationMarkers != null)
			overlayPins();

		// The camera only moves when the chosen slot holds an address that reports itself valid
		// and the map is ready.
		if (((mode >= 0) && addresses[mode] != null) && (mapView != null)
				&& (addresses[mode].isValid())) {
			LatLng center = new LatLng(addresses[mode].latitude,
					addresses[mode].longitude);
			mapView.animateCamera(CameraUpdateFactory.newLatLng(center));
			if (search) {

				// Makes the next reverse lookup result update only the Nearby list, keeping the
				// address just chosen in the field.
				mapUpdateAfterSearch = true;
				setPointAndSearchAddress(center);

			}
		}

	}

	/**
	 * Shows the drop-off prompt as subtitle when true and the app name otherwise, remembering it
	 * in viewTitle so the sheet callbacks can reuse it.
	 */
	private void setDropOffTitle(boolean setTitle) {
		if (setTitle)
			viewTitle = getString(R.string.select_dropoff);
		else
			viewTitle = getString(R.string.app_name);
		viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
	}

	/**
	 * Resumes location updates when every listed permission is held, else asks for them; storage
	 * permissions are part of the same set, so missing storage access also blocks location.
	 */
	@AfterPermissionGranted(RC_LOCATION_FOR_QUICK_SEARCH)
	private void resumeLocationHelper() {

		String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (EasyPermissions.hasPermissions(this, perms)) {
			mapLocationHelper.resume();
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), RC_LOCATION_FOR_QUICK_SEARCH, perms);
		}
	}

	/**
	 * Dispatches every click routed to the activity by view id; any click other than on the
	 * overflow menu itself hides that menu first.
	 */
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		LOG.i("BOOKER",id + " Clicked");

		if (id != R.id.overflowMenu)
			overflowMenu.setVisibility(View.GONE);

		// In normal mode the back icon collapses an expanded sheet, else finishes; in home mode it
		// toggles the navigation drawer instead.
		if (id == R.id.imageButtonBack) {
			try {
				InputMethodManager mgr = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (this.getCurrentFocus() != null && mgr != null) {
					mgr.hideSoftInputFromWindow(this.getCurrentFocus()
							.getWindowToken(), 0);
					mgr.hideSoftInputFromInputMethod(this.getCurrentFocus().getWindowToken(), 0);
				}
			} catch (Exception e) {

			}

			if (!showHomeForBack)
				if(mBottomSheetBehaviour.getState() == BottomSheetBehavior.STATE_EXPANDED) {
					mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
				}else {
					finishMe();

				}
			else
				if (mDrawerLayout.isDrawerOpen(mDrawerContainer))
					mDrawerLayout.closeDrawer(mDrawerContainer);
				else
					mDrawerLayout.openDrawer(mDrawerContainer);

		} else if (id == R.id.imageViewQuickSearchAddCancel) {
			// Clears both lookup fields and focuses the street field; for a booking drop-off the
			// Recents group is opened again as a starting point.
			editQuickSearchAddressLookupText.setText("");
			editQuickSearchAddLookupPremise.setText("");
			editQuickSearchAddressLookupText.requestFocus();
			if ((selectionMode == 1) && ((request_code == REQ_QUICK_BOOK_DROPOFF) || (request_code == REQ_QUICK_BOOK_PICKUP))) {
				collapseAllListGroupExclude(getString(R.string.recents), true);
			}
		} else if (id == R.id.pickupCancel) {
			// Clears the pickup: the mode is set first so updateAddresses writes the empty address
			// into slot 0, the saved search texts for that slot are wiped, and the mode is set
			// again so the field and markers are refreshed from the emptied slot.
			setSelectionMode(0);
			Address add = new Address();
			add.address = "";
			searchTexts[0] = searchTexts[2] = "";
			updateAddresses(add);
			setSelectionMode(0);
		} else if (id == R.id.dropoffCancel) {
			// Same as the pickup clear, for slot 1 and its saved texts at indices 1 and 3.
			setSelectionMode(1);
			Address add = new Address();
			add.address = "";
			searchTexts[1] = searchTexts[3] = "";
			updateAddresses(add);
			setSelectionMode(1);
		} else if (id == R.id.overflowButton) {

			overflowMenu.setVisibility((overflowMenu.getVisibility()==View.GONE) ? View.VISIBLE : View.GONE);
		} else if (id == R.id.nextButton) {
			// When a destination is required and the drop-off field is empty and unfocused, the
			// button moves the user to the drop-off instead of validating.
			if ((!bQuickSearchDropoffSearch.hasFocus())&&(bQuickSearchDropoffSearch.getText().toString().trim().length()==0) && SeldalioSharedApplication.getInstance().isDestinationRequired()
					&& ((request_code == REQ_QUICK_BOOK_PICKUP) || (request_code == REQ_QUICK_BOOK_DROPOFF))) {
				setSelectionMode(1);
				bQuickSearchDropoffSearch.requestFocus();
			}else{
				checkAddresses();
			}
		} else if (id == R.id.vehSelDown) {
			setSelectedVehicleType(-1);
		} else if (id == R.id.vehSelUp) {
			setSelectedVehicleType(1);
		} else if (id == R.id.buttonQuickSearchRefreshClose) {
			// The refresh and close button shares one view; its tag records which page of the
			// switcher is showing.
			LOG.i("Booker","Gps search refresh clicked :" + searchingAddress);
			int tag = (Integer) buttonGpsSearchRefreshClose.getTag();
			// Refresh restarts the GPS wait: the countdown is cancelled before the helper resumes
			// and then started again, so the timeout counts from now; nothing happens while a
			// lookup is already running.
			if (tag == TAG_REFRESH) {
				if (!searchingAddress) {
					ibQuickSearchCurLoc.setVisibility(View.GONE);
					gotGpsLocation = false;
					exAddListAdapter.setData(null);
					tvQuickSearchGpsMapStatus.setVisibility(View.VISIBLE);
					tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);
					tvQuickSearchGpsError.setVisibility(View.GONE);

					if ((request_code != FAV_SEARCH_REQ_CODE)
							&& (request_code != REQ_HOME_ADDRESS))
						bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);

					searchCountDown.cancel();
					resumeLocationHelper();
					searchCountDown.start();

				}
			} else {

				// Close hides the keyboard, returns the switcher to the map page, flips the tag
				// back to TAG_REFRESH and starts location tracking if it never initialised.
				try {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
				} catch (Exception e) {
				}
				vsQuickSearch.showPrevious();
				buttonGpsSearchRefreshClose.setTag(TAG_REFRESH);
				buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sync, 0, 0, 0);

				buttonQuickSearchFavs.setVisibility(View.GONE);


				if (!mapLocatorInit) {
					initLocationHelper();

				}

			}
			// searches for the pickup address by clicking on the text field
		}else if(id == R.id.buttonQuickSearchAddSearch){
			// A tap while editing the drop-off switches to the pickup; a tap on an already focused
			// pickup field opens the search sheet, so the first tap only focuses it.
			setDropOffTitle(false);
			if (selectionMode == 1) {
				setSelectionMode(0);
				bQuickSearchAddSearch.requestFocus();
			}else{
				if(bQuickSearchAddSearch.hasFocus()){
					showSearchView();
				}
				bQuickSearchAddSearch.requestFocus();
			}
			// searches for the dropoff address
		} else if (id == R.id.QuickSearchDropoffSearch) {

			LOG.i("BOOKER","DROP OFF CLICKED");

			setDropOffTitle(true);
			// Before moving on to the drop-off, checkAddress(0) vets the pickup: 0 moves on and
			// opens search, 1 (empty) shows an alert, 2 (no house number) asks for a premise.
			if (selectionMode == 0) {
				int i = checkAddress(0);
				if (i == 0){
					setSelectionMode(1);
					bQuickSearchDropoffSearch.requestFocus();
					showSearchView();
				}else  if(i == 1){
					addressAlert(getString(R.string.invalid_pickup), false, false);
				}else if(i == 2){
					addressAlert(null, true, false);
				}
			} else {
				bQuickSearchDropoffSearch.requestFocus();
				showSearchView();
			}

		} else if (id == R.id.fab_home) {
			// The flag is read later by the premise dialog, which then validates and finishes
			// instead of moving to the drop-off; checkAddresses(true) puts the stored home address
			// into the drop-off slot.
			home_button_pressed = true;
			checkAddresses(true);
			// moves to the current gps location
		}else if (id == R.id.fab_current) {
			// With a known fix the map recentres on it and reverse-geocodes it; without one, and
			// only if GPS is enabled, the helper is restarted and currentGpsLocSearch makes the
			// next fix count even in edit mode.
			searchAddressSet = false;
			if (bestPointSofar != null) {
				mapView.animateCamera(CameraUpdateFactory
						.newLatLng(bestPointSofar));
				inputting = false;
				searchAddress(bestPointSofar, bestPrecisionSofar, false);
			} else {
				if (isGpsEnabled()) {
					searchAddressSet = false;
					currentGpsLocSearch = true;
					if (mapLocatorInit) {
						mapLocationHelper.stop();
						searchCountDown.cancel();
					}
					initLocationHelper();
				}
			}
		} else if (id == R.id.buttonQuickSearchShowFav) {
			showFavs();

		} else if (id == R.id.vehicleButton) {
			// Remembers the selection before the list opens so the cancel button can restore it.
			LastSelectedFreeVehTypeIndex = selectedFreeVehTypeIndex;
			lastSelectedVehicleType = selectedVehicleType;
			showHideFreeVehFilter();
		} else if (id == R.id.vehCancelButton) {
			// Cancel closes the list, restores the earlier type in the adapter and carousel, and
			// setSelectedVehicleType(0) reapplies it without animating the carousel.
			showHideFreeVehFilter();
			if (!freeVehAdapter.getSelectedVehicleType().equals(
					lastSelectedVehicleType)) {
				freeVehAdapter.setSelectedVehicleType(lastSelectedVehicleType);
			}

			vehSelMarker = LastSelectedFreeVehTypeIndex;
			setSelectedVehicleType(0);

		} else if (id == R.id.vehConfirmButton) {
			OnVehicleConfirm();
		} else if ((id == R.id.buttonQuickSearchVehicleType) || (id == R.id.textViewSearchFreeVehHeading)){
			// no action for these views
		} else if(id == R.id.buttonQuickSearchShowAddSearchAndFav){
			// Opens the search sheet with the Favourites group expanded; isFavShowing makes later
			// reverse lookups keep that group open.
			isFavShowing = true;
			showSearchView();
			showFavs();
		}
	}

	/**
	 * Applies the chosen vehicle type: refreshes the ETA and markers for it, then slides the list
	 * away and clears isVehListShowing.
	 */
	private void OnVehicleConfirm() {

		updateEtaText();
		overlayFreeVehicles();
		Animation aout = AnimationUtils.loadAnimation(SeldalioSharedQuickSearchActivity.this, R.anim.slideup);
		linQuickSearchFreeVehList.startAnimation(aout);
		linQuickSearchFreeVehList.setVisibility(View.GONE);
		linQuickSearchFreeVeh.setVisibility(View.GONE);
		isVehListShowing = false;
	}

	/**
	 * Needs a stored home address; with one, and a non-empty pickup field, setPremiseAndFinish is
	 * called with homeClicked set, which skips any premise prompt and returns pickup plus home.
	 */
	private void setHomeAddressAndFinish() {
		final int haid = FavAddress.getInstance().getHomeAddressId();
		if (haid == -1) {
			Toast.makeText(this, R.string.home_add_not_set, Toast.LENGTH_SHORT).show();
		} else {

			if (bQuickSearchAddSearch.getText().length()>0)
				setPremiseAndFinish(0, 0, true, true);

		}
	}

	/**
	 * Collapses every group but Favourites and opens it. Favourites is group 0, or group 1 when
	 * Nearby sits above it; in that case the list scrolls to the flat position after Nearby's
	 * rows, so with 5 nearby addresses it scrolls to row 5. Errors are logged and ignored.
	 */
	private void showFavs() {
		try {
			final String favGroup = getString(R.string.fav_address);

			collapseAllListGroupExclude(favGroup);
			if (exAddList.size() > 0) {

				if (exAddList.get(0).headerText.compareToIgnoreCase(favGroup) == 0) {
					exlvQuickSearchAddSearch.expandGroup(0);
					exlvQuickSearchAddSearch.setSelectionFromTop(0, 0);

				} else if (exAddList.size() > 1) {
					if (exAddList.get(1).headerText.compareToIgnoreCase(favGroup) == 0) {
						exlvQuickSearchAddSearch.expandGroup(1);
						exlvQuickSearchAddSearch.setSelectionFromTop(exAddList.get(0).addressList.size(), 0);
					}
				}
			}
			if (!canAddFavs) {
				Toast t = Toast.makeText(this, getString(R.string.fav_not_added),
						Toast.LENGTH_SHORT);
				t.show();
			}
		} catch (Exception e) {
			LOG.i("BOOKER","error in show fav " + e.getMessage());
		}
	}

	/**
	 * Toggles the vehicle type list with slide animations and scrolls to the current type; it does
	 * nothing when no vehicle types are known.
	 */
	private void showHideFreeVehFilter() {
		if (vehicleTypes != null && vehicleTypes.size() > 0) {

			int v = linQuickSearchFreeVehList.getVisibility();
			LOG.i("BOOKER","VEH LIST is " + v);
			if (v == View.GONE) {
				Animation ain = AnimationUtils.loadAnimation(SeldalioSharedQuickSearchActivity.this, R.anim.slidedown);

				linQuickSearchFreeVehList.setVisibility(View.VISIBLE);

				linQuickSearchFreeVehList.startAnimation(ain);

				if (selectedFreeVehTypeIndex >= 0)
					lvQuickSearchFreeVeh.smoothScrollToPosition(selectedFreeVehTypeIndex);
				isVehListShowing = true;
				linQuickSearchFreeVeh.setVisibility(View.VISIBLE);

			} else {
				Animation aout = AnimationUtils.loadAnimation(SeldalioSharedQuickSearchActivity.this, R.anim.slideup);
				linQuickSearchFreeVehList.startAnimation(aout);

				linQuickSearchFreeVehList.setVisibility(View.GONE);
				linQuickSearchFreeVeh.setVisibility(View.GONE);

				isVehListShowing = false;
			}
		}
	}

	private void checkAddresses() {
		checkAddresses(false);
	}

	/**
	 * Decides whether the screen can return, or what to ask for. An address is complete when
	 * non-empty and either starting with a digit or isNumbered(). Booking requests need both ends,
	 * though the drop-off may be empty when the app does not require a destination; other requests
	 * need only slot 0.
	 */
	private void checkAddresses(boolean homeButtonPressed) {
		boolean hInvalid = false;

		if ((request_code == REQ_QUICK_BOOK_PICKUP)
				|| (request_code == REQ_QUICK_BOOK_DROPOFF)) {
			if (homeButtonPressed) {

				// The home address is written into the drop-off slot by switching to mode 1 for
				// updateAddresses, then back to pickup; a missing home id only marks hInvalid for
				// the alert below.
				int haid = FavAddress.getInstance().getHomeAddressId();
				if (haid == -1) {
					hInvalid = true;
				} else {

					Address homeAddress = FavAddress.getInstance().getFavAddress().get(haid);
					setSelectionMode(1);
					updateAddresses(homeAddress);
					setSelectionMode(0);

				}
			}

			// Worked case: pickup "12 High St" and an empty drop-off with no destination required
			// gives firstValid and secondValid, so both are returned.
			boolean firstValid = false;
			boolean secondValid = false;
			if (!addresses[0].address.equals("")
					&& (addresses[0].address.matches("^\\d+.*") || addresses[0].isNumbered())) {
				firstValid = true;
			}

			// The second test passes either for a numbered drop-off or for an allowed empty one.
			if ((firstValid)
					&& ((!addresses[1].address.equals("") && (addresses[1].address
					.matches("^\\d+.*") || addresses[1].isNumbered()))
					|| (!SeldalioSharedApplication.getInstance().isDestinationRequired() && addresses[1].address.equals("")))) {
				secondValid = true;
			}

			if ((firstValid && secondValid))
				finishAndReturnAddress(addresses[0], addresses[1]);
			else if(hInvalid){
				addressAlert(getString(R.string.home_add_not_set), false, false);
			} else if (!firstValid || !secondValid) {
				// Picks the alert: an empty drop-off message overrides an empty pickup one, both
				// empty gives the generic message, and otherwise a premise is requested for the
				// first non-empty unnumbered address, pickup before drop-off, with no message
				// text.
				int emptyMode = -1;
				String modeString = null;
				boolean firstPremiseNeeded = false;
				boolean secondPremiseNeeded = false;
				if (addresses[0].address.equals("")) {
					emptyMode = 0;
					modeString = getString(R.string.invalid_pickup);
				}


				if (addresses[1].address.equals("")) {
					emptyMode = 1;
					modeString = getString(R.string.invalid_dropoff);
				}
				if (addresses[0].address.equals("")
						&& addresses[1].address.equals("")) {
					modeString = getString(R.string.valid_address_required);
				} else {
					// Example: pickup "High St", not numbered, with drop-off "4 Park Rd" gives
					// emptyMode -1 and asks for the pickup premise.
					if ((emptyMode != 0)
							&& !addresses[0].address.matches("^\\d+.*")
							&& !addresses[0].numbered) {
						// ask for first premise
						modeString = null;
						firstPremiseNeeded = true;
					} else if ((emptyMode != 1)
							&& !addresses[1].address.matches("^\\d+.*")
							&& !addresses[1].numbered) {
						// ask for second premise
						modeString = null;
						secondPremiseNeeded = true;
					}
				}

				addressAlert(modeString, firstPremiseNeeded,
						secondPremiseNeeded);
			}

		} else {

			// Single-address requests: empty gives an alert, numbered returns it, anything else
			// asks for a premise.
			if (hInvalid) {
				addressAlert(getString(R.string.home_add_not_set), false, false);
			} else if (addresses[0].address.equals("")) {
				addressAlert(getString(R.string.valid_address_required), false, false);
			} else if (addresses[0].address.matches("^\\d+.*") || addresses[0].isNumbered()) {
				finishAndReturnAddress(addresses[0]);
			} else {
				addressAlert(null, true, false);
			}

		}

	}


	/**
	 * Rates one slot: 1 when null or empty, 0 when it starts with a digit or isNumbered(), 2
	 * otherwise; for example "5 Main Rd" gives 0 and "Main Rd" not numbered gives 2.
	 */
	public int checkAddress(int selection){
		return (addresses[selection] != null && !addresses[selection].address.equals("")) ? ((addresses[selection].address.matches("^\\d+.*") || addresses[selection].isNumbered())?0:2):1;
	}


	/**
	 * Moves to the search page only from the map page, updating tag and icon, then always shows
	 * and expands the bottom sheet.
	 */
	private void showSearchView() {
		int tag = (Integer) buttonGpsSearchRefreshClose.getTag();
		if (tag == TAG_REFRESH) {
			vsQuickSearch.showNext();
			buttonGpsSearchRefreshClose.setTag(TAG_CLOSE);
			buttonGpsSearchRefreshClose.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gps, 0, 0, 0);
			if (canAddFavs) {
			}
		}

		bottomSheet.setVisibility(View.VISIBLE);
		mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);

	}

	// collapse all the groups of the expandable list except the selected one
	private void collapseAllListGroupExclude(String excludeGroup) {
		collapseAllListGroupExclude(excludeGroup, false);
	}

	/**
	 * Header matches ignore case; a null group name collapses every group, and openExcluded also
	 * expands the matching group. Any exception while walking the groups is ignored.
	 */
	private void collapseAllListGroupExclude(String excludeGroup,
	                                         boolean openExcluded) {
		try {
			int gc = exAddListAdapter.getGroupCount();
			for (int i = 0; i < gc; i++) {
				if (excludeGroup != null) {
					if (exAddList.get(i).headerText
							.compareToIgnoreCase(excludeGroup) != 0)
						exlvQuickSearchAddSearch.collapseGroup(i);
					if (openExcluded
							&& (exAddList.get(i).headerText
							.compareToIgnoreCase(excludeGroup) == 0)) {
						exlvQuickSearchAddSearch.expandGroup(i);
					}
				} else {
					exlvQuickSearchAddSearch.collapseGroup(i);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Removes only the first group whose header matches, taking both the list entry and the list
	 * view child at the same index; any exception is ignored.
	 */
	private void removeListGroupIfExists(final String removeGroup) {
		try {
			int gc = exAddListAdapter.getGroupCount();
			for (int i = 0; i < gc; i++) {
				if (exAddList.get(i).headerText
						.compareToIgnoreCase(removeGroup) == 0) {
					exAddList.remove(i);
					exlvQuickSearchAddSearch.removeViewAt(i);
					break;
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Puts the cached Nearby group back at the top when the first group is something else and
	 * Nearby has entries; exAddList must hold at least one group.
	 */
	private void addNearbyIfNotExists() {
		if ((exAddList.get(0).headerText
				.compareToIgnoreCase(getString(R.string.nearby)) != 0)
				&& (expandableItemNearby != null)
				&& (expandableItemNearby.getChildItems().size() > 0))
			exAddList.add(0, expandableItemNearby);
	}

	/**
	 * Posted 50 ms later; the camera moves to the point, then the current zoom sets the lookup
	 * precision: GPS_SEARCH_ACCURACY_PRECISION_METERS by default, 50 m above zoom 19 up to 21, 20
	 * m above 21. At zoom 20 the lookup asks for 50 m.
	 */
	private void setPointAndSearchAddress(final LatLng pt) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mapView.moveCamera(CameraUpdateFactory.newLatLng(pt));
				int precision = (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS;
				float zoomLevel = mapView.getCameraPosition().zoom;
				if ((zoomLevel > ZOOM_50) && (zoomLevel <= ZOOM_20))
					precision = 50;
				if (zoomLevel > ZOOM_20)
					precision = 20;
				searchAddress(pt, precision, false);
			}
		}, 50);
	}

	/**
	 * Both dialog callback signatures end up in _OnEditDialogDone; this one passes the home flag
	 * through.
	 */
	@Override
	public void OnEditDialogDone(int which, String editValue,
	                             String notesRequired, int position, int groupPosition, boolean setHome) {
		_OnEditDialogDone(which, editValue, notesRequired, position,
				groupPosition, setHome);
	}

	/**
	 * Variant without the home flag, treated as not setting home.
	 */
	@Override
	public void OnEditDialogDone(int which, String editValue,
	                             String notesRequired, int position, int groupPosition) {
		_OnEditDialogDone(which, editValue, notesRequired, position,
				groupPosition, false);
	}

	/**
	 * Applies a premise typed into the edit dialog to the slot being edited, prefixed with the
	 * group's premise: a group premise "Terminal" and input "3" give "Terminal 3". Favourite and
	 * home requests also store the notes and run checkAddresses, which may finish. Drop-off and
	 * via count as numbered even with no input. Afterwards the drop-off mode is refreshed, or the
	 * pickup is re-searched without overwriting the field, and the sheet collapses.
	 */
	private void _OnEditDialogDone(int which, String editValue,
	                               String notesRequired, int position, int groupPosition, boolean setHome) {
		// The list choice is stored before the premise is applied, so the dialog's premise lands
		// on that address.
		if (selectedAddress != null
				&& selectedAddress.isValid()) {
			updateAddresses(selectedAddress);
		}

		boolean isExAddList = ((exAddList != null) && (exAddList.size() > 0));

		Address add = addresses[selectionMode];
		if (add != null) {
			if (editValue != null && editValue.length() > 0) {
				String premise = "";
				// A bad group position falls back to no group premise rather than aborting.
				if (isExAddList) {
					try {
						ExpandableItem item = exAddList.get(groupPosition);
						if (item != null
								&& item.premise != null
								&& item.premise.length() > 0)
							premise = item.premise + " ";
					} catch (Exception e) {
						Log.i("BOOKER","Exception: " + e.toString());
						premise = "";
					}
				}
				add.numbered = true;
				add.premise = premise + editValue.trim();
				LOG.i("BOOKER","NUMBERED CHECK: " + add.numbered);
			}

			if (request_code == FAV_SEARCH_REQ_CODE) {
				add.notes = (notesRequired == null) ? "" : notesRequired;
				add.isHome = setHome;
				add.numbered = true;
				updateAddresses(add);
				checkAddresses();
			}

			if (request_code == REQ_HOME_ADDRESS) {
				add.notes = (notesRequired == null) ? "" : notesRequired;
				add.numbered = true;
				updateAddresses(add);
				checkAddresses();
			}
			if ((request_code==REQ_QUICK_BOOK_VIA) || (selectionMode == 1))
				add.numbered = true;

			updateAddresses(add);

			if (selectionMode == 1) {

				flipSelectionMode();
				setSelectionMode(1);

			} else if (selectionMode == 0) {
				setSelectionMode(0, true);
				searchAddressSet = true;
			}
			nextButton.setEnabled(true);
		}
		inputting = false;
		if (showDropOffHint) {
			showDropOffHint = false;
			bQuickSearchDropoffSearch.setHint(R.string.search_for_dropoff);
		}
		mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
	}

	/**
	 * Hides the keyboard and passes the tapped row to setPremiseAndFinish; returning true marks
	 * the click as handled.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
	                            int groupPosition, int childPosition, long id) {
		Log.i("BOOKER","CHILD VIEW CLICKED");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				editQuickSearchAddressLookupText.getWindowToken(), 0);
		setPremiseAndFinish(childPosition, groupPosition, false, false, true);

		return true;
	}

	private void setPremiseAndFinish(int position, int groupPosition,
	                                 boolean useGPSaddress, boolean homeClicked) {
		setPremiseAndFinish(position, groupPosition, useGPSaddress,
				homeClicked, false);
	}

	/**
	 * Decides whether a chosen address can be accepted or needs a premise dialog. The title gets a
	 * via, pickup or drop-off prefix, and the pickup case also arms premise validation and the
	 * drop-off hint swap. A home click skips prompting and returns the addresses; a GPS choice is
	 * accepted when it starts with a digit; a list row with a group description or premise gets an
	 * optional dialog, a numbered row is accepted at once, and anything else gets a dialog.
	 */
	private void setPremiseAndFinish(int position, int groupPosition,
	                                 boolean useGPSaddress, boolean homeClicked, boolean childClick) {
		String title = getString(R.string.enter_premise_number);
		pickupWarn = false;
		if (request_code == REQ_QUICK_BOOK_VIA) {
			title = getString(R.string.via) + ": " + title;
		} else if ((selectionMode == 0) && (request_code != REQ_HOME_ADDRESS) && (request_code != FAV_SEARCH_REQ_CODE)) {
			title = getString(R.string.pickup) + ": " + title;
			pickupWarn = true;
			showDropOffHint = true;
		} else if ((selectionMode == 1) && (request_code != REQ_HOME_ADDRESS) && (request_code != FAV_SEARCH_REQ_CODE)) {
			title = getString(R.string.dropoff) + ": " + title;
		}
		boolean showdlg = false;

		homeButtonClicked = homeClicked;


		// A home click never asks for a premise; it goes straight to returning pickup and home.
		boolean reqPremise = homeClicked ? false : true;

		// gives a mandatory premise edit dialog by default
		boolean mandatory_premise = true;
		boolean isExAddList = ((exAddList != null) && (exAddList.size() > 0));
		if (reqPremise) {
			if (useGPSaddress) {
				if (firstGPSaddress != null) {
					selectedAddress = firstGPSaddress;
					if (selectedAddress.address.matches("^\\d+.*")) {
						updateAddresses(firstGPSaddress);
						if (selectionMode == 0) {
							setSelectionMode(1);
						} else if (selectionMode == 1) {
							setSelectionMode(0);
						}
					} else {
						showdlg = true;
						// A GPS address only replaces the slot when the user has not already given
						// it a number.
						if (!addresses[selectionMode].numbered) {
							updateAddresses(firstGPSaddress);

						}
					}
				}

			} else {
				if (isExAddList) {
					ExpandableItem item = exAddList.get(groupPosition);

					// A new Address is built from the tapped row, and the group's numbered flag is
					// carried onto it.
					selectedAddress = new Address(
							item.getChildItems().get(position));

					LOG.i("BOOKER","NUMBERED? " + item.numbered);

					String  evtAddrSelect = item.isAnAddressShortcutList ?  getString(R.string.aca_address_shortcut_select) : getString(R.string.aca_address_search_select);
					Analytics.trackEvent(evtAddrSelect);

					// Shortcut groups are always numbered, so their rows count as complete
					// addresses.
					if (item.numbered)
						selectedAddress.numbered = true;
					String premise = item.premise;
					if (item.description != null
							&& item.description.trim().length() > 0) {

						showdlg = true;
						title = item.description + "?";
						updateAddresses(selectedAddress);
						mandatory_premise = false;
					} else if (premise != null && premise.trim().length() > 0) {

						showdlg = true;
						title = premise + "?";
						updateAddresses(selectedAddress);
						mandatory_premise = false;
					} else if ((selectedAddress.address.matches("^\\d+.*"))
							|| (selectedAddress.isNumbered())) {
						// A numbered row is accepted at once: drop-off refreshes its mode, pickup
						// recentres and re-searches without overwriting the field, and the sheet
						// collapses.
						if(fromGpsSearch){
							fromGpsSearch = false;
						}
						updateAddresses(selectedAddress);

						inputting = false;
						if (selectionMode == 1) {
							flipSelectionMode();
							setSelectionMode(1);
						} else if (selectionMode == 0) {
							setSelectionMode(0, true);
							searchAddressSet = true;

						}
						nextButton.setEnabled(true);
						mBottomSheetBehaviour.setState(BottomSheetBehavior.STATE_COLLAPSED);
					} else {
						showdlg = true;
					}
				}
			}
			if (showdlg) {

				String msg = null;
				if (homeClicked) {
					msg = title;
					title = viewTitle;
				}
				Log.i("BOOKER","Dialog Details: " + title + ", " + msg + ", " + position + ", " + groupPosition);

				// inputting stays true while the dialog is open so reverse lookups do not
				// overwrite the field underneath it.
				inputting = true;
				SeldalioSharedEditDialog edf = new SeldalioSharedEditDialog(
						SeldalioSharedQuickSearchActivity.this, title, msg, position,
						groupPosition);
				edf.setClickListener(this);
				edf.setHintText(getString(R.string.optional));

				// The premise is mandatory only for a pickup on a booking request without a group
				// premise or description; pickupWarn adds the character check.
				if (selectionMode == 0 && request_code != REQ_QUICK_BOOK_VIA && mandatory_premise) {
					if (pickupWarn)
						edf.warnIfPremiseWrong();
					edf.setHintText(getString(R.string.mandatory));
					edf.isMandatory = true;
				}
				edf.show();
			}
		} else {
			// Home path: with a non-empty pickup and a stored home id, returns pickup and home
			// together; otherwise, if the list has groups and the pickup is set, returns the
			// pickup alone.
			if (homeClicked && !addresses[0].address.equals("")) {
				final int haid = FavAddress.getInstance()
						.getHomeAddressId();
				if (haid != -1) {
					Address homeAddress = FavAddress.getInstance()
							.getFavAddress().get(haid);
					finishAndReturnAddress(addresses[0], homeAddress);
				}
			} else if (isExAddList && !addresses[0].address.equals("")) {
				finishAndReturnAddress(addresses[0]);
			}
		}

	}

	public void updateAddresses(Address add) {
		updateAddresses(add, false);
	}

	/**
	 * Cancels any running reverse lookup so its reply cannot replace this choice, stores the
	 * address in the slot for the current mode, and mirrors it into the field and saved search
	 * texts. An empty address clears the field; a null one leaves the field text as it was. Both
	 * clear icons are then recomputed from both slots.
	 */
	public void updateAddresses(Address add, boolean fromGpsSearch) {
		if (jsonAddressReqHandler != null) {
			jsonAddressReqHandler.cancel(true);
		}

		this.fromGpsSearch = fromGpsSearch;
		addresses[selectionMode] = add;
		if (selectionMode == 0) {
			if (add != null) {
				if (!addresses[0].address.equals("")) {
					bQuickSearchAddSearch.setText(add.toString());
					searchTexts[0] = add.toStringNoPremise();
					searchTexts[2] = add.premise;
					pickupCancel.setVisibility(View.VISIBLE);
				}else{
					bQuickSearchAddSearch.setText("");
					pickupCancel.setVisibility(View.GONE);
				}
			}

		} else if (selectionMode == 1) {
			if (add != null){
				if (!add.address.equals("")) {
					bQuickSearchDropoffSearch.setText(add.toString());
					searchTexts[1] = add.toStringNoPremise();
					searchTexts[3] = add.premise;
					dropoffCancel.setVisibility(View.VISIBLE);
				}else{
					bQuickSearchDropoffSearch.setText("");
					dropoffCancel.setVisibility(View.GONE);
				}
			}

		}

		// Clear icons are visible only for slots holding non-empty address text, checked for both
		// slots after every update.
		if(addresses[0].address != null){
			if(!addresses[0].address.equals("")) {
				pickupCancel.setVisibility(View.VISIBLE);
			}else{
				pickupCancel.setVisibility(View.GONE);
			}
		}else{
			pickupCancel.setVisibility(View.GONE);
		}
		LOG.i("BOOKER","Second Address:" + addresses[1].address);
		if(addresses[1].address != null){
			if(!addresses[1].address.equals("")) {
				dropoffCancel.setVisibility(View.VISIBLE);
			}else{
				dropoffCancel.setVisibility(View.GONE);
			}
		}else{
			dropoffCancel.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles each fix from MapLocationHelper. It acts only when no address has been set by search
	 * and the screen is not in edit mode, though a drop-off request with no valid drop-off, or an
	 * explicit current-location request, overrides edit mode. Zoom follows accuracy: a 35 m fix
	 * gives zoom 19 and a 15 m fix zoom 21, while coarser fixes keep the current zoom.
	 */
	@Override
	public void onLocationChanged(double latitude, double longitude,
	                              int precision, boolean lastKnownLocation) {
		LOG.i("BOOKER","QuickSearch OnLocationChanged == editMode = " + editMode + " searchAddressSet = " + searchAddressSet);
		LOG.i("BOOKER","Lat=" + latitude + " Long=" + longitude + " pre=" + precision);
		firstLocChanged = true;
		boolean mode = editMode;
		if ((request_code == REQ_QUICK_BOOK_DROPOFF)
				&& ((addresses[1] == null || !addresses[1].isValid())))
			mode = false;
		else if (currentGpsLocSearch) {
			// The current-location override applies to one fix only.
			mode = false;
			currentGpsLocSearch = false;
		}

		if (!searchAddressSet && !mode) {
			LatLng editPoint = null;
			// The centre requested by the caller is used once for the camera in place of the fix,
			// then reset to 0.
			if ((initWithMapCenterLat != 0) && (initWithMapCenterLng != 0)) {
				editPoint = new LatLng(initWithMapCenterLat,initWithMapCenterLng);
				initWithMapCenterLat = 0;
				initWithMapCenterLng = 0;
			}
			bestPointSofar = new LatLng(latitude, longitude);
			bestPrecisionSofar = precision;
			if (precision <= 50) {
				currentZoomLevel = ZOOM_50;
			}
			if (precision <= 20)
				currentZoomLevel = ZOOM_20;

			// The animated move may fail and is ignored; the immediate moveCamera below sets the
			// final position and zoom either way.
			try {
				if (editPoint != null)
					mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(editPoint, (float) currentZoomLevel));
				else
					mapView.animateCamera(CameraUpdateFactory.newLatLng(bestPointSofar));
			} catch (Exception e) {

			}
			if (editPoint != null)
				mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(editPoint, (float) currentZoomLevel));
			else
				mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(bestPointSofar, (float) currentZoomLevel));
			LOG.i("BOOKER","map view zoom =" + currentZoomLevel + "max= "
					+ mapView.getMaxZoomLevel());
			// The marker and the reverse lookup always use the fix itself, even when the camera
			// went to the requested centre.
			setMarker(bestPointSofar, precision);

			searchAddress(bestPointSofar, precision, false);

		}
	}

	private void setMarker(LatLng bestPointSofar, int precision) {
		gpsLocationMarker.redraw(mapView, bestPointSofar, precision);
	}


	/**
	 * Handles a reverse lookup reply. No reply shows a connection error; offline shows the server
	 * message and help link; an error object changes nothing. A result with no matches shows "no
	 * results" and waits for a new GPS fix, until three misses in a row add the help link; too
	 * many matches shows that message. Otherwise every match goes into Nearby and, unless the user
	 * is typing or the search came from setSelectionMode, the first match fills the field. The
	 * list is then rebuilt in the fixed order Nearby, Favourites, Recents, shortcuts.
	 */
	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "Gps search result : " + result);
		Location location = new Location();

		Object resp = location.response(result);
		searchingAddress = false;

		exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);

		String nearby = getString(R.string.nearby);
		expandableItemNearby = new ExpandableItem(nearby);

		if (resp == null) {

			tvQuickSearchGpsError.setText(R.string.conn_server_failed);
			tvQuickSearchGpsError.setVisibility(View.VISIBLE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);

		} else if (location.isOfflineObj(resp)) {
			final String offMsg = ((Verb.Offline) resp).getOfflineMessage(getString(R.string.system_offline));
			tvQuickSearchGpsError.setText(offMsg);
			tvQuickSearchGpsError.append("\n");
			tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());
			tvQuickSearchGpsError.setVisibility(View.VISIBLE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		} else if (!location.isErrorObj(resp)) {
			location.resp = (Location.LocationResponse) resp;
			if (location.resp.count == 0) {
				tvQuickSearchGpsError.setText(R.string.no_results_found);
				tvQuickSearchGpsError.setVisibility(View.VISIBLE);
				bQuickSearchTakeMeHome.setVisibility(View.GONE);
				GpsSearchErrCount++;
				// After the third consecutive empty result the counter resets and the help link is
				// shown instead of another GPS retry.
				if (GpsSearchErrCount >= CALL_ERR_MAX) {
					GpsSearchErrCount = 0;
					tvQuickSearchGpsError.append("\n");
					tvQuickSearchGpsError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());

				} else {
					searchCountDown.cancel();
					resumeLocationHelper();
					searchCountDown.start();
				}

			} else if (location.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
				// too many results
				tvQuickSearchGpsError.setText(R.string.too_many_results);
				tvQuickSearchGpsError.setVisibility(View.VISIBLE);
				bQuickSearchTakeMeHome.setVisibility(View.GONE);

			} else {
				tvQuickSearchGpsError.setVisibility(View.GONE);
				if((request_code==REQ_QUICK_BOOK_PICKUP) || (request_code==REQ_QUICK_BOOK_DROPOFF))
					bQuickSearchTakeMeHome.setVisibility(View.VISIBLE);
				if (location.resp != null && location.resp.match != null) {
					for (Address addr : location.resp.match) {
						expandableItemNearby.addressList.add(new Address(addr));
					}
				}

				// Kept so a later "use GPS address" choice can offer the best match.
				firstGPSaddress = location.resp.match.get(0);
				// mapUpdateAfterSearch is consumed here even though the field is left alone.
				if (!inputting) {
					if (!mapUpdateAfterSearch)
						updateAddresses(firstGPSaddress, true);
					mapUpdateAfterSearch = false;
				}
			}

			synchronized (exAddList) {

				exAddList = new ArrayList<ExpandableItem>();
				// Via requests leave Nearby out of the list.
				if(request_code != REQ_QUICK_BOOK_VIA)
					exAddList.add(expandableItemNearby);
				if ((request_code != FAV_SEARCH_REQ_CODE) && canAddFavs)
					exAddList.add(exFavItem);

				if (recentAdd != null && recentAdd.size() > 0) {
					exAddList.add(exRecentItem);
				}

				if (addShortcuts.size() > 0)
					exAddList.addAll(addShortcuts);
			}

			exAddListAdapter.setData(exAddList);

			// The Favourites group stays open if the user asked for it; otherwise Nearby at group
			// 0 is expanded 100 ms later.
			if (isFavShowing) {
				if (canAddFavs)
					showFavs();
			} else if(request_code != REQ_QUICK_BOOK_VIA){
				expandGroup(0, true);
			}
		}

	}

	/**
	 * Expands the group after 100 ms when delayed, or on the next loop pass otherwise; nothing is
	 * posted while the adapter is empty.
	 */
	private void expandGroup (final int groupPos, boolean delayed) {
		if (!exAddListAdapter.isEmpty()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					exlvQuickSearchAddSearch.expandGroup(groupPos);
				}
			}, (delayed ? 100 : 0));
		}
	}

	/**
	 * Shown when MapLocationHelper.init fails; the positive button opens the system location
	 * settings.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder ad = new AlertDialog.Builder(
				SeldalioSharedQuickSearchActivity.this);

		ad.setMessage(R.string.loc_services_not_enabled);

		ad.setPositiveButton(R.string.settings, new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		ad.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		ad.show();
	}

	/**
	 * Builds a non-cancellable dialog holding an optional message and up to two premise fields.
	 * fields[0] stands for slot 0 and fields[1] for slot 1, so the OK loop writes each field into
	 * the matching address. The OK listener is attached after show(), replacing the default one,
	 * so the dialog only closes when the handler decides it can.
	 */
	private void addressAlert(String modeText, final boolean firstPremiseNeeded,
	                          final boolean secondPremiseNeeded) {
		AlertDialog.Builder ad = new AlertDialog.Builder(
				new android.view.ContextThemeWrapper(SeldalioSharedQuickSearchActivity.this, R.style.SeldalioAppCompat_AlertDialog));

		ad.setCancelable(false);

		LinearLayout layout = new LinearLayout(this);
		final EditText editDropoffPremiseRequired = new EditText(new android.view.ContextThemeWrapper(SeldalioSharedQuickSearchActivity.this, R.style.SeldalioAppCompat_EditText));
		editDropoffPremiseRequired.getBackground().mutate();
		editDropoffPremiseRequired.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.SRC_ATOP);
		editDropoffPremiseRequired.setHintTextColor(getResources().getColor(R.color.SeldalioHintColor));
		editDropoffPremiseRequired.setHighlightColor(getResources().getColor(R.color.SeldalioHintColor));

		final EditText editPickupPremiseRequired = new EditText(new android.view.ContextThemeWrapper(SeldalioSharedQuickSearchActivity.this, R.style.SeldalioAppCompat_EditText));
		editPickupPremiseRequired.getBackground().mutate();
		editPickupPremiseRequired.getBackground().setColorFilter(getResources().getColor(R.color.SeldalioSecondaryColor), PorterDuff.Mode.SRC_ATOP);
		editPickupPremiseRequired.setHintTextColor(getResources().getColor(R.color.SeldalioHintColor));
		editPickupPremiseRequired.setHighlightColor(getResources().getColor(R.color.SeldalioHintColor));

		float fontSize = 18;
		editPickupPremiseRequired.setHint(getString(R.string.mandatory));

		if(request_code == REQ_QUICK_BOOK_VIA){
			editPickupPremiseRequired.setHint(getString(R.string.optional));
		}

		// A null entry means that premise was not asked for.
		final EditText[] fields = new EditText[2];
		int scr_width = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 300, getResources()
				.getDisplayMetrics());
		layout.setMinimumWidth(scr_width);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
				.getDisplayMetrics());
		layout.setPadding(padding, padding, padding, padding);
		// 0 when the alert carries a message and -1 for a pure premise prompt; the OK handler
		// dismisses message alerts straight away.
		int mode = (modeText != null && modeText.trim().length() > 0) ? 0 : -1;
		if (mode == 0) {
			TextView premiseRequiredtitle = new TextView(this);
			premiseRequiredtitle.setTextSize(fontSize);
			premiseRequiredtitle.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			premiseRequiredtitle.setText(modeText);
			premiseRequiredtitle.setGravity(Gravity.CENTER_HORIZONTAL);
			premiseRequiredtitle.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
			layout.addView(premiseRequiredtitle);
		}

		// Premises are capped at 30 characters by the length filters below.
		final int MAX_LENGTH = 30;

		// Reset so validation applies only when this dialog asks for a pickup premise.
		pickupWarn = false;
		if (firstPremiseNeeded || secondPremiseNeeded) {
			if (firstPremiseNeeded) {
				TextView premiseRequiredtitle = new TextView(this);
				premiseRequiredtitle.setTextSize(fontSize);
				premiseRequiredtitle
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				String txt = getString(R.string.enter_premise_number);
				// Via premises stay optional, so their title gets only the via prefix and no
				// validation.
				if (request_code == REQ_QUICK_BOOK_VIA) {
					txt = getString(R.string.via) + ": " + txt;
				} else if ((selectionMode == 0) && (request_code != REQ_HOME_ADDRESS) && (request_code != FAV_SEARCH_REQ_CODE)) {
					txt = getString(R.string.pickup) + ": " + txt;
					pickupWarn = true;
					showDropOffHint = true;
				} else if ((selectionMode == 1)
						&& !addresses[0].address.matches("^\\d+.*") && !addresses[0].numbered
						&& ((request_code == REQ_QUICK_BOOK_DROPOFF) || (request_code == REQ_QUICK_BOOK_PICKUP))) {

					// In drop-off mode the first field is still for the pickup when the pickup
					// lacks a number, so it keeps the pickup label and validation.
					txt = getString(R.string.pickup) + ": " + txt;
					pickupWarn = true;
					showDropOffHint = true;
				}

				premiseRequiredtitle.setText(txt);
				premiseRequiredtitle.setGravity(Gravity.CENTER_HORIZONTAL);
				premiseRequiredtitle.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
				layout.addView(premiseRequiredtitle);
				editPickupPremiseRequired
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				editPickupPremiseRequired
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				editPickupPremiseRequired.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						MAX_LENGTH) });
				editPickupPremiseRequired.setLines(3);
				editPickupPremiseRequired.setGravity(
						android.view.Gravity.BOTTOM
				);
				layout.addView(editPickupPremiseRequired);
				fields[0] = editPickupPremiseRequired;
			}
			if (secondPremiseNeeded) {
				TextView premiseRequiredtitle = new TextView(this);
				premiseRequiredtitle.setTextSize(fontSize);
				premiseRequiredtitle
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				String txt = getString(R.string.enter_premise_number);
				if(selectionMode == 1){
					txt = getString(R.string.dropoff) + ": " + txt;
				}
				premiseRequiredtitle.setText(txt);
				premiseRequiredtitle.setGravity(Gravity.CENTER_HORIZONTAL);
				premiseRequiredtitle.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
				layout.addView(premiseRequiredtitle);
				editDropoffPremiseRequired
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				editDropoffPremiseRequired
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				editDropoffPremiseRequired
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								MAX_LENGTH) });
				editDropoffPremiseRequired.setLines(3);
				editDropoffPremiseRequired
						.setGravity(android.view.Gravity.BOTTOM
				);
				editDropoffPremiseRequired.setHint(getString(R.string.optional));
				layout.addView(editDropoffPremiseRequired);
				fields[1] = editDropoffPremiseRequired;
			}
		}


		if (layout != null){
			ad.setView(layout);
		}

		// Focus goes to the drop-off field when shown, else the pickup field, and the keyboard is
		// forced up for either.
		if (fields[1] != null)
			fields[1].requestFocus();
		else if (fields[0] != null)
			fields[0].requestFocus();
		if ((fields[1] != null) || (fields[0] != null)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		// Empty listeners only make the buttons exist; both are replaced once the dialog is shown.
		ad.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		if (firstPremiseNeeded || secondPremiseNeeded) {
			ad.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}

		// Blocks reverse lookup results from overwriting the fields while the dialog is open.
		inputting = true;
		final AlertDialog dialog = ad.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

		final int modeValue = mode;
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
		button.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// For each shown field, a non-empty entry becomes the premise and marks the
				// address numbered; an empty entry leaves the premise as it was. With pickupWarn
				// set an entry such as "#" fails the check and the dialog stays open with a shake,
				// while "4B" passes.
				for (int i = 0; i < fields.length; i++) {
					Address add = addresses[i];
					if ((add != null) && (fields[i] != null)) {
						final String editValue = fields[i].getText().toString().trim();
						if (editValue != null && editValue.length() > 0) {
							if ((pickupWarn)
									&& !isPremiseValid(editValue)) {
								warnPremiseWrong(fields[i]);
								return;
							}
							add.numbered = true;
							add.premise = editValue.trim();
						}

						// Drop-off and via addresses count as numbered even with no premise typed.
						if ((i == 1) || (request_code == REQ_QUICK_BOOK_VIA))
							add.numbered = true;
						// selectionMode is moved to the field's slot so updateAddresses writes
						// there; after the loop it holds the last slot handled.
						selectionMode = i;
						if (showDropOffHint) {
							showDropOffHint = false;
							bQuickSearchDropoffSearch.setHint(R.string.search_for_dropoff);
						}
						updateAddresses(add);
					}
				}

				LOG.i("BOOKER","PREMISE EDIT = " + selectionMode);

				// Picks the next step for premise prompts: a completed booking pickup either moves
				// to the drop-off or, after a home press, validates and returns; a drop-off, a
				// second premise, or any single-address request runs checkAddresses. A booking
				// pickup that is still unnumbered keeps the dialog open.
				boolean canDismiss = false;

				if ((modeValue == -1)
						&& (selectionMode == 0)
						&& ((request_code == REQ_QUICK_BOOK_DROPOFF) || (request_code == REQ_QUICK_BOOK_PICKUP))
						&& addresses[0].numbered) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					canDismiss = true;
					if (!home_button_pressed)
						flipSelectionMode();
					else {
						home_button_pressed = false;
						checkAddresses();
					}
				} else if ((modeValue == -1)
						&& (selectionMode == 1)
						&& ((request_code == REQ_QUICK_BOOK_DROPOFF) || (request_code == REQ_QUICK_BOOK_PICKUP))) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					canDismiss = true;
				} else if ((modeValue == -1)
						&& (selectionMode == 1)
						&& secondPremiseNeeded) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					canDismiss = true;
				} else if ((modeValue == -1)
						&& (request_code != REQ_QUICK_BOOK_DROPOFF) && (request_code != REQ_QUICK_BOOK_PICKUP)) {
					checkAddresses();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					canDismiss = true;
				} else if (modeValue != -1)
					canDismiss = true;

				if (canDismiss){
					dialog.dismiss();
					inputting = false;
				}
			}
		});

		// The cancel button only restores the keyboard state and closes; nothing typed is applied.
		button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		button.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
		button.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				dialog.dismiss();
			}
		});

	}





	/**
	 * Returns the addresses unless the active job limit is reached, in which case a toast is shown
	 * and the screen stays. The first address goes out as SEL_ADDRESS and the optional second as
	 * SEL_ADDRESS2, both as Gson JSON, with the vehicle index, the home flag and, for via
	 * requests, VIA_INDEX; result code 1 marks an address result. Any exception while building the
	 * intent is ignored and the activity still finishes.
	 */
	private void finishAndReturnAddress(Address... add) {
		if (isJobLimitReached()) {
			LOG.i("BOOKER","JOB LIMIT REACHED");
			Toast.makeText(this, R.string.active_job_limit_reached,
					Toast.LENGTH_LONG).show();
		} else {

			System.gc();
			try {
				Intent data = new Intent();
				String addStr = new Gson().toJson(add[0]);
				String addStr2 = "";
				data.putExtra("SEL_VT", selectedFreeVehTypeIndex);
				data.putExtra("SEL_ADDRESS", addStr);

				if (add.length > 1) {
					addStr2 = new Gson().toJson(add[1]);
					data.putExtra("SEL_ADDRESS2", addStr2);
				}
				Log.i("BOOKER","ADDRESS 1: " + addStr + "ADDRESS 2: " + addStr2);
				data.putExtra("HOME_CLICKED", homeButtonClicked);
				if (request_code == REQ_QUICK_BOOK_VIA)
					data.putExtra("VIA_INDEX", viaIndex);
				LOG.i("BOOKER","vehTypeSelectedFromFreeVehicles = "
						+ vehTypeSelectedFromFreeVehicles);

				if ((request_code != FAV_SEARCH_REQ_CODE)
						&& (request_code != REQ_HOME_ADDRESS)
						&& vehTypeSelectedFromFreeVehicles
						&& (vehicleTypes != null) && (vehicleTypes.size() > 0)
						&& selectedFreeVehTypeIndex >= 0) {

					data.putExtra("SEL_FREE_VEH_TYPE", vehicleTypes.get(selectedFreeVehTypeIndex));
					vehTypeSelectedFromFreeVehicles = false;
				}
				this.setResult(1, data);
			} catch (Exception e) {
			}
			this.finish();
		}
	}

	/**
	 * Toasts at the top, shakes the field through ten translationX keyframes over 100 ms and
	 * vibrates for the same 100 ms; failures are ignored.
	 */
	private void warnPremiseWrong(View v) {

		try {

			Toast t = Toast.makeText(this, R.string.invalid_address,
					Toast.LENGTH_SHORT);
			t.setGravity(Gravity.TOP, 0, 0);
			t.show();

			final int duration = 100;
			ObjectAnimator oa = ObjectAnimator.ofFloat(v, "translationX", 0f,
					25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(
					duration);
			oa.start();

			Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vib != null)
				vib.vibrate(duration);

		} catch (Exception e) {

		}

	}

	/**
	 * A premise needs at least one ASCII letter or digit: "Flat 2" passes, "--" fails.
	 */
	private boolean isPremiseValid(String premise) {
		String pattern = ".*[a-zA-Z0-9]+.*";

		return premise.matches(pattern);

	}

	/**
	 * Runs once the map object exists: registers the camera listeners, turns off tilt, rotation
	 * and the built-in buttons, creates the location helper, reads the via index and requested
	 * centre from the intent, and starts location tracking. The helper must exist before
	 * initLocationHelper runs.
	 */
	private void initMap() {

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

		mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				LOG.i("BOOKER","map clicked here " + point.latitude + " "
						+ point.longitude);

			}
		});
		lastMapCenter = mapView.getCameraPosition().target;
		mapLocationHelper = new MapLocationHelper(this);
		if (request_code == REQ_QUICK_BOOK_VIA)
			viaIndex = getIntent().getIntExtra("VIA_INDEX", -1);

		initWithMapCenterLat = getIntent().getDoubleExtra("CENTER_MAP_LAT", 0);
		initWithMapCenterLng = getIntent().getDoubleExtra("CENTER_MAP_LNG", 0);

		initLocationHelper();

	}

	/**
	 * With every permission held, initialises the helper; failure shows the location settings
	 * prompt, success starts the GPS timeout and marks a search as running. Without permissions it
	 * asks, and the annotation lets EasyPermissions call this again after a grant.
	 */
	@AfterPermissionGranted(RC_LOCATION_FOR_QUICK_SEARCH)
	private void initLocationHelper() {

		String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (EasyPermissions.hasPermissions(this, perms)) {
			if (!mapLocationHelper.init()) {
				showSettingsAlert();
			} else {
				LOG.i("BOOKER","QuickSearch OnCreate == editMode = " + editMode
						+ " search countdown starting");

				mapLocatorInit = true;
				searchCountDown.start();
				searchingAddress = true;
			}
		} else {
			EasyPermissions.requestPermissions(this, getString(R.string.rationale_location), RC_LOCATION_FOR_QUICK_SEARCH, perms);
		}
	}

	/**
	 * Only a permanent denial leads to the system app settings dialog; a plain denial just logs.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());

		// if any permission was permanently denied, direct the user to the app settings
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());

	}

	/**
	 * The settings dialog's result is only logged; nothing retries location here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
			Log.d("BOOKER", "returned from settings dialog");
		}
	}


	private void toastMe(String msg) {
		toastMe(msg,false);
	}

	/**
	 * Shows a toast recoloured to the primary colour; if its view cannot be styled it is shown
	 * unstyled.
	 */
	private void toastMe(String msg, boolean len_short) {
		Toast t = Toast.makeText(this, msg, len_short ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		try {
			TextView tv = (TextView) t.getView().findViewById(android.R.id.message);
			tv.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
			tv.setShadowLayer(0, 0, 0, 0);

			View tvt = t.getView();
			tvt.setBackgroundColor(getResources().getColor(R.color.SeldalioPrimaryColor));
		} catch (Exception e) {

		}

		t.show();
	}


	/**
	 * Sends a reverse lookup when the point is known and its precision is within
	 * GPS_SEARCH_ACCURACY_PRECISION_METERS: GPS tracking and the timeout stop, the previous lookup
	 * is cancelled and a Location request with latitude, longitude and precision goes out.
	 * Otherwise the status shows a locate error on timeout, and the map centre is looked up 1 s
	 * later instead.
	 */
	private void searchAddress(LatLng bestPoint, int precision, boolean timeout) {
		try {
			if (bestPoint != null
					&& precision <= (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS) {
				LOG.i("BOOKER","Searching address at lat ==" + bestPoint.latitude
						+ " lng = " + bestPoint.latitude + " pre = " + precision);
				// stop gps tracking
				if (this.mapLocationHelper.isRunning())
					this.mapLocationHelper.stop();
				// Cancelling the countdown here stops it from firing a second, timeout-driven
				// search for the same fix.
				searchCountDown.cancel();
				tvQuickSearchGpsMapStatus.setVisibility(View.GONE);
				currentMapCenter = mapView.getCameraPosition().target;
				LOG.i("Booker", "GPS Address Searching precision ==" + precision);

				Location location = new Location();
				location.req.latitude = bestPoint.latitude;
				location.req.longitude = bestPoint.longitude;
				location.req.precision = precision;

				try {
					if (jsonAddressReqHandler != null)
						jsonAddressReqHandler.cancel(true);
				} catch (Exception e) {

				}
				nextButton.setEnabled(true);

				// The activity receives the reply in onTaskComplete.
				jsonAddressReqHandler = new JsonReqRespHandler(this);
				jsonAddressReqHandler.sendJSON(this, location, false, null);
				searchingAddress = true;
				gotGpsLocation = true;

			} else {
				// Without a usable fix the error text appears on timeout, or when no point was
				// supplied at all.
				if (timeout || (precision <= (int) SeldalioDefs.GPS_SEARCH_ACCURACY_PRECISION_METERS)) {
					tvQuickSearchGpsMapStatus.setText(R.string.gps_locate_error);
				}

				LOG.i("BOOKER","Searching address at lat == null best point so far ");

				searchingAddress = false;
				gotGpsLocation = false;

				// no usable gps fix, so search at the center of the map
				SupportMapFragment smf = (SupportMapFragment) this.getSupportFragmentManager()
						.findFragmentById(R.id.mapviewQuickSearch);
				smf.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						mapView = googleMap;
						currentMapCenter = mapView.getCameraPosition().target;
						if (currentMapCenter != null) {

							searchingAddress = true;
							Handler handler = new Handler();
							Runnable runnable = new Runnable() {

								@Override
								public void run() {
									LOG.i("BOOKER","searchAddress no valid gps using map center - getting addresses");
									setPointAndSearchAddress(currentMapCenter);
									nextButton.setEnabled(true);

								}
							};
							handler.postDelayed(runnable, 1000);
						}
					}
				});
			}

		} catch (Exception e) {
			LOG.i("BOOKER","searchAddress exception " + e.getMessage());
		}

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Builds the screen in dependency order: the two empty address slots first, since later steps
	 * and callbacks read them, then the views, then per-request setup from the intent, the list
	 * groups, the map (fetched after 100 ms), and finally the vehicle carousel and free vehicle
	 * polling.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		searchAddressSet = false;
		setContentView(R.layout.drawer_layout_search_updated);
		linQuickSearchSearchFavBar = (LinearLayout) findViewById(R.id.linQuickSearchSearchFavBar);

		editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
		LOG.i("BOOKER","QuickSearch OnCreate == editMode = " + editMode
				+ " editingPD " + editingPD);
		if (editMode)
			inputting = true;
		// Both slots start as empty addresses, so the checks elsewhere can read address text
		// without a null slot.
		addresses = new Address[2];
		addresses[0] = new Address();
		addresses[1] = new Address();
		mapUpdateAfterSearch = false;
		// Address fields swallow raw touches and hand them to these detectors, which turn a
		// confirmed single tap into onClick for that field.
		vGestureDetector = new GestureDetector(this, new CarouselGestureListener());

		vEditTextGestureDetector = new GestureDetector(this,new editTextSwipeListener());
		vEditTextGestureDetector2 = new GestureDetector(this,new editTextSwipeListener2());

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		overflowButton = (ImageButton) findViewById(R.id.overflowButton);
		overflowButton.setOnClickListener(this);
		overflowMenu = (LinearLayout) findViewById(R.id.overflowMenu);

		fbButton = (ImageButton) findViewById (R.id.fbButton);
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
		String link = SeldalioSharedApplication.getInstance().getFaceBookLink();
		fbButton.setVisibility((link != null && link.length() > 0) ? View.VISIBLE : View.GONE);
		link = SeldalioSharedApplication.getInstance().getTwitterLink();
		twitterButton.setVisibility((link != null && link.length() > 0) ? View.VISIBLE : View.GONE);


		nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(this);
		pinCursor = (ImageView) findViewById(R.id.imageViewTarget);

		titles = new String[] { getString(R.string.home),getString(R.string.bookings) , getString(R.string.fav_address), getString(R.string.settings), getString(R.string.about) };

		// navigation drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.listview_drawer);
		DrawerTitle = (TextView) findViewById(R.id.drawer_title);
		DrawerTitle.setText(UserInfo.getInstance().getUser().name.length()==0?getString(R.string.welcome):UserInfo.getInstance().getUser().name);

		mMenuAdapter = new MenuListAdapter(this, titles);
		mDrawerContainer = (LinearLayout) findViewById(R.id.drawer_container);

		mDrawerList.setAdapter(mMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.side_nav_bar, R.string.drawer_open,
				R.string.drawer_close) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				viewSaveCancelQuickSearch.DisplayBackWithHomeIcon(true);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				viewSaveCancelQuickSearch.DisplayBackWithExitIcon();
			}

		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		bottomSheet = findViewById(R.id.search_sheet);
		bottomSheet.setVisibility(View.INVISIBLE);
		mBottomSheetBehaviour = BottomSheetBehavior.from(bottomSheet);
		mBottomSheetBehaviour.setPeekHeight(30);
		// Keeps the lookup fields in step with the sheet. Collapsing hides it, resets the title
		// and clears the fields with onCollapse set so no search fires; dragging or expanding
		// fills the fields from the current slot and saved search texts, and for a booking pickup
		// swaps search results back to the Nearby group.
		mBottomSheetBehaviour.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(View bottomSheet, int newState) {

				if(newState == BottomSheetBehavior.STATE_COLLAPSED){
					bottomSheet.setVisibility(View.INVISIBLE);
					if((request_code==REQ_QUICK_BOOK_PICKUP) || (request_code==REQ_QUICK_BOOK_DROPOFF)){
						viewTitle=getString(R.string.app_name);
					}

					if(selectionMode == 1){
						setDropOffTitle(true);
					}

					onCollapse = true;
					viewSaveCancelQuickSearch.SetSubTitle(viewTitle);
					editQuickSearchAddLookupPremise.setText("");
					editQuickSearchAddressLookupText.setText("");

				}else if(newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_EXPANDED){
					// onCollapse is cleared before the fields are filled, so restoring the text
					// can start a search unless the init flags hold it back.
					onCollapse = false;
					bottomSheet.setVisibility(View.VISIBLE);
					Address address;
					if(addresses != null){
						address = addresses[selectionMode];
					}else{
						address = null;
					}
					if(address != null && address.premise != null && address.premise.length()>0){
						editQuickSearchAddLookupPremise.setText(address.premise);
					}
					editQuickSearchAddressLookupText.setText(address.toStringNoPremise());

					if(selectionMode == 0 && ((request_code==REQ_QUICK_BOOK_PICKUP)||(request_code==REQ_QUICK_BOOK_DROPOFF))){
						viewTitle=getString(R.string.pickup);
						if(searchTexts[2] != null && searchTexts[2].length() > 0)
							editQuickSearchAddLookupPremise.setText(searchTexts[2]);
						if(searchTexts[0] != null && searchTexts[0].length() > 0)
							editQuickSearchAddressLookupText.setText(searchTexts[0]);
						// Pickup returns to the Nearby view: old search results are dropped,
						// Nearby is put back and left open.
						removeListGroupIfExists(getString(R.string.search_results));
						addNearbyIfNotExists();
						collapseAllListGroupExclude(getString(R.string.nearby),
								true);
						exAddListAdapter.notifyDataSetChanged();
					}
					if(selectionMode == 1 && ((request_code==REQ_QUICK_BOOK_PICKUP)||(request_code==REQ_QUICK_BOOK_DROPOFF))){
						viewTitle=getString(R.string.dropoff);
						if(searchTexts[3] != null && searchTexts[3].length() > 0)
							editQuickSearchAddLookupPremise.setText(searchTexts[3]);
						if(searchTexts[1] != null && searchTexts[1].length() > 0)
							editQuickSearchAddressLookupText.setText(searchTexts[1]);
						collapseAllListGroupExclude(getString(R.string.recents), true);
					}

					viewSaveCancelQuickSearch.SetSubTitle(viewTitle);

				}
			}

			@Override
			public void onSlide(View bottomSheet, float slideOffset) {

			}
		});

		vsQuickSearch = (ViewSwitcher) findViewById(R.id.viewSwitcherQuickSearch);

		buttonGpsSearchRefreshClose = (Button) findViewById(R.id.buttonQuickSearchRefreshClose);
		buttonGpsSearchRefreshClose.setOnClickListener(this);
		buttonGpsSearchRefreshClose.setTag(TAG_REFRESH);
		viewSaveCancelQuickSearch = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelQuickSearch);

		// Without the home-for-back mode the drawer is locked shut, so it cannot be swiped open.
		showHomeForBack = getIntent().getBooleanExtra(
				"SHOW_HOME_FOR_BACK", false);
		if (showHomeForBack) {
			viewSaveCancelQuickSearch.DisplayBackWithHomeIcon(true);
		} else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
		}

		viewSaveCancelQuickSearch.SetClickListener(this);

		// Read after the bottom sheet callback is registered, but that callback only runs on user
		// interaction, so it always sees the final value.
		request_code = getIntent().getIntExtra("REQ_CODE", -1);
		selectedVehicleType = getIntent().getStringExtra("SELECTED_VEH_TYPE");

		String strPickUpHereString = getString(R.string.pickup_here);
		int selImageIndex = R.drawable.chevronrightwhite;
		colorFreeVeh = getString(R.string.color_free_veh_types).equals("1");

		tvQuickSearchFreeVehETA = (TextView) findViewById(R.id.textViewQuickSearchFreeVehETA);
		tvQuickSearchFreeVehETA.setOnClickListener(this);
		tvQuickSearchFreeVehETA.setVisibility(View.GONE);
		tvQuickSearchFreeVehETA.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchFreeVehETA.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));


		IQuickSearchIcon = (ImageView) findViewById(R.id.pickupPinImage);
		bQuickSearchAddSearch = (EditText) findViewById(R.id.buttonQuickSearchAddSearch);
		// Returning true consumes every touch, so the field never gets focus from a tap on its
		// own; the gesture detector decides what a tap does.
		bQuickSearchAddSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				vEditTextGestureDetector.onTouchEvent(motionEvent);
				return true;
			}
		});
		pickupCancel = (ImageView) findViewById(R.id.pickupCancel);
		pickupCancel.setOnClickListener(this);
		dropoffCancel = (ImageView) findViewById(R.id.dropoffCancel);
		dropoffCancel.setOnClickListener(this);
		// Clear icons start visible when editing existing addresses, or when a home address exists
		// on the home screen; via and home requests have no drop-off icon.
		if ((editMode && request_code != REQ_HOME_ADDRESS) || ((request_code == REQ_HOME_ADDRESS) && FavAddress
				.getInstance().getHomeAddressId() != -1)) {

			pickupCancel.setVisibility(View.VISIBLE);
			if (request_code != REQ_QUICK_BOOK_VIA && request_code != REQ_HOME_ADDRESS ) {
				dropoffCancel.setVisibility(View.VISIBLE);
			}
		}
		bQuickSearchDropoffSearch = (EditText) findViewById(R.id.QuickSearchDropoffSearch);
		bQuickSearchDropoffSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				vEditTextGestureDetector2.onTouchEvent(motionEvent);
				return true;
			}
		});

		vehSelDown = (ImageButton) findViewById(R.id.vehSelDown);
		vehSelDown.setOnClickListener(this);

		vehSelUp = (ImageButton) findViewById(R.id.vehSelUp);
		vehSelUp.setOnClickListener(this);

		// top bar
		tvQuickSearchGpsMapStatus = (TextView) findViewById(R.id.textViewQuickSearchGpsMapStatus);
		tvQuickSearchGpsMapStatus.setText(R.string.searching_add_gps);
		tvQuickSearchGpsMapStatus.setAlpha(0.8F);


		tvQuickSearchGpsError = (TextView) findViewById(R.id.textViewQuickSearchGpsError);
		tvQuickSearchGpsError.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchGpsError.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));

		linQuickSearchMap = (LinearLayout) findViewById(R.id.linQuickSearchMap);

		// bottom sheet buttons
		bQuickSearchShowFav = (Button) findViewById(R.id.buttonQuickSearchShowAddSearchAndFav);
		bQuickSearchShowFav.setOnClickListener(this);

		bQuickSearchVehicleType = (Button) findViewById(R.id.buttonQuickSearchVehicleType);
		bQuickSearchVehicleType.setOnClickListener(this);

		bQuickSearchTakeMeHome = (ImageView) findViewById(R.id.fab_home);
		bQuickSearchTakeMeHome.setOnClickListener(this);
		ibQuickSearchCurLoc = (ImageView) findViewById(R.id.fab_current);
		ibQuickSearchCurLoc.setOnClickListener(this);

		// Booking requests preload both addresses from the intent and split off any premise, so
		// field text and premise are stored apart.
		if (request_code == REQ_QUICK_BOOK_PICKUP) {
			LOG.i("BOOKER","QuickSearch OnCreate == editMode = " + editMode
					+ "req code Pickup");
			viewTitle = getString(R.string.app_name);
			strPickUpHereString = getString(R.string.pickup_here);
			selImageIndex = R.drawable.gps_pickup;

			if (getIntent().getExtras().get("PICKUP_ADDRESS") != null) {
				addresses[0] = (Address) getIntent().getExtras().get("PICKUP_ADDRESS");
				splitAddressPremise(addresses[0]);
				bQuickSearchAddSearch.setText(addresses[0].toString());
			}

			if (getIntent().getExtras().get("DROPOFF_ADDRESS") != null) {
				addresses[1] = (Address) getIntent().getExtras().get("DROPOFF_ADDRESS");
				splitAddressPremise(addresses[1]);
				bQuickSearchDropoffSearch.setText(addresses[1].toString());
			}
			editingPD = 0;
			bQuickSearchAddSearch.requestFocus();
		} else if (request_code == REQ_QUICK_BOOK_DROPOFF) {
			LOG.i("BOOKER","QuickSearch OnCreate == editMode = " + editMode
					+ "req code Dropoff");
			viewTitle = getString(R.string.app_name);
			strPickUpHereString = getString(R.string.dropoff_here);
			selImageIndex = R.drawable.gps_dropoff;
			if (getIntent().getExtras().get("PICKUP_ADDRESS") != null) {
				addresses[0] = (Address) getIntent().getExtras().get("PICKUP_ADDRESS");
				splitAddressPremise(addresses[0]);
				bQuickSearchAddSearch.setText(addresses[0].toString());
			}

			if (getIntent().getExtras().get("DROPOFF_ADDRESS") != null) {
				addresses[1] = (Address) getIntent().getExtras().get("DROPOFF_ADDRESS");
				splitAddressPremise(addresses[1]);
				bQuickSearchDropoffSearch.setText(addresses[1].toString());
			}
			editingPD = 1;
			bQuickSearchDropoffSearch.requestFocus();
		} else if (request_code == FAV_SEARCH_REQ_CODE) {
			viewTitle = getString(R.string.add_fav_address);
			strPickUpHereString = getString(R.string.fav_here);
			selImageIndex = R.drawable.gps_fav;
			tvQuickSearchFreeVehETA.setText(getString(R.string.fav_here));
			bQuickSearchAddSearch.setHint("Search for Address");
			bQuickSearchDropoffSearch.setVisibility(View.GONE);
			findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
			findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
			findViewById(R.id.vehLinLayout).setVisibility(View.GONE);

			IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.faveicon));
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.faveicon));
			nextButton.setText(R.string.add);
		} else if (request_code == REQ_QUICK_BOOK_VIA) {
			// Via requests use only slot 0 and hide drop-off and vehicle controls.
			editingPD = 0;
			updatingViaIdx = getIntent().getIntExtra("VIA_INDEX", -1);
			int updatingViaCount = getIntent().getIntExtra("VIA_TOTAL_COUNT", 0);
			viewTitle = getString(R.string.via);
			if (getIntent().getExtras().get("VIA_ADDRESS") != null) {
				addresses[0] = (Address) getIntent().getExtras().get("VIA_ADDRESS");
				splitAddressPremise(addresses[0]);
				selectionMode = 0;
				bQuickSearchAddSearch.setText(addresses[0].toString());
			}
			tvQuickSearchFreeVehETA.setText(getString(R.string.via_here));
			bQuickSearchAddSearch.setHint("Search for Via Address");
			IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.viaicon));
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.viaicon));
			bQuickSearchDropoffSearch.setVisibility(View.GONE);
			findViewById(R.id.vehLinLayout).setVisibility(View.GONE);
			findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
			findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
		} else if (request_code == REQ_HOME_ADDRESS) {
			// Home requests preload the stored home address when one exists.
			editingPD = 0;
			bQuickSearchVehicleType.setVisibility(View.GONE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
			viewTitle = getString(R.string.home_here);
			tvQuickSearchFreeVehETA.setText(getString(R.string.home_here));
			bQuickSearchAddSearch.setHint(R.string.home_address);
			IQuickSearchIcon.setImageDrawable(getResources().getDrawable(R.drawable.homeicon));
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.homeicon));
			bQuickSearchDropoffSearch.setVisibility(View.GONE);
			findViewById(R.id.dropoffPinImage).setVisibility(View.GONE);
			findViewById(R.id.vehicleActionBar).setVisibility(View.GONE);
			findViewById(R.id.vehLinLayout).setVisibility(View.GONE);
			if (FavAddress.getInstance().getHomeAddressId() != -1) {
				Address homeAddress = FavAddress.getInstance().getFavAddress()
						.get(FavAddress.getInstance().getHomeAddressId());
				addresses[0] = homeAddress;
				splitAddressPremise(addresses[0]);
				bQuickSearchAddSearch.setText(addresses[0].toString());
			}
			nextButton.setText(R.string.add);


		} else {
			viewTitle = getString(R.string.gps_search);
		}

		// The home shortcut button only makes sense for booking requests.
		if (request_code != REQ_QUICK_BOOK_PICKUP && request_code != REQ_QUICK_BOOK_DROPOFF) {
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		}

		if (request_code == FAV_SEARCH_REQ_CODE) {
			bQuickSearchShowFav.setVisibility(View.GONE);
			bQuickSearchVehicleType.setVisibility(View.GONE);
			bQuickSearchTakeMeHome.setVisibility(View.GONE);
		}
		viewSaveCancelQuickSearch.SetSubTitle(viewTitle);

		// Text changes in the street field start a search, except the first change after a reset
		// of onInitTxt and any change while the sheet is collapsing.
		searchTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if(!onInitTxt) {
					if (!onCollapse) {
						searchAndUpdateResults();
					}
				}
				onInitTxt = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		linQuickSearchAddSearch = (LinearLayout) findViewById(R.id.linQuickSearchAddSearch);
		editQuickSearchAddressLookupText = (EditText) findViewById(R.id.editQuickSearchAddLookupText);
		editQuickSearchAddressLookupText.addTextChangedListener(searchTextWatcher);
		editQuickSearchAddressLookupText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editQuickSearchAddLookupPremise = (EditText)findViewById(R.id.editQuickSearchAddLookupPremise);
		editQuickSearchAddLookupPremise.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchTextWatcherPremise = new TextWatcher() {

			public void afterTextChanged(Editable premise) {
				if(!onInitPrem) {
					if (!onCollapse) {
						updateAddressPremise();
					}
				}
				onInitPrem = false;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		};
		editQuickSearchAddLookupPremise.addTextChangedListener(searchTextWatcherPremise);
		pbQuickSearchAddLookupProgress = (ProgressBar) findViewById(R.id.progressBarQuickSearchAddLookup);
		tvQuickSearchAddError = (TextView) findViewById(R.id.textViewQuickSearchAddError);
		tvQuickSearchAddError.setMovementMethod(LinkMovementMethod.getInstance());
		tvQuickSearchAddError.setLinkTextColor(getResources().getColor(R.color.text_web_link_color));

		imageViewQuickSearchAddCancel = (ImageView) findViewById(R.id.imageViewQuickSearchAddCancel);
		if (imageViewQuickSearchAddCancel != null)
			imageViewQuickSearchAddCancel.setOnClickListener(this);

		// Initial groups are Favourites (not on the favourite screen), Recents if any exist, then
		// shortcut groups; Nearby joins once the first reverse lookup returns.
		exAddList = new ArrayList<ExpandableItem>();

		Map<Integer, Address> favAddressMap = FavAddress.getInstance().getFavAddress();
		favAdd = new ArrayList<Address>();

		// Favourites follow the map's iteration order.
		for (Map.Entry<Integer, Address> entry : favAddressMap.entrySet())
			favAdd.add(entry.getValue());
		exFavItem = new ExpandableItem(getString(R.string.fav_address));

		exFavItem.addressList = favAdd;

		canAddFavs = true;

		if (request_code != FAV_SEARCH_REQ_CODE && canAddFavs)
			exAddList.add(exFavItem);

		exRecentItem = new ExpandableItem(getString(R.string.recents));
		recentAdd = Recents.getInstance().getRecents();
		if (recentAdd != null && recentAdd.size() > 0) {
			exRecentItem.addressList = recentAdd;
			exAddList.add(exRecentItem);
		}

		addShortcuts = getAddShortcuts();
		if (addShortcuts.size() > 0)
			exAddList.addAll(addShortcuts);

		exAddListAdapter = new SeldalioSharedQuickSearchAddressAdapter(this, exAddList);
		exlvQuickSearchAddSearch = (ExpandableListView) findViewById(R.id.listViewQuickSearchAddSearch);
		exlvQuickSearchAddSearch.setAdapter(exAddListAdapter);
		exlvQuickSearchAddSearch.setOnChildClickListener(this);
		// Opening an empty Favourites group explains with a toast that no favourites exist.
		exlvQuickSearchAddSearch.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int i) {
				if ((exAddList != null) &&
						(exAddList.get(i).headerText != null) &&
						(exAddList.get(i).headerText.equals(getString(R.string.fav_address))) &&
						(exAddList.get(i).addressList != null) &&
						(exAddList.get(i).addressList.size() == 0)) {

					Toast.makeText(SeldalioSharedQuickSearchActivity.this, R.string.fav_not_added, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Returning false keeps the default expand and collapse on group taps.
		exlvQuickSearchAddSearch.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
				return false;
			}
		});

		buttonQuickSearchFavs = (Button) findViewById(R.id.buttonQuickSearchShowFav);
		buttonQuickSearchFavs.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("FAV_ADD_SEARCH"))
				favAddressSearch = true;
			allowDragMarker = bundle.getBoolean("ALLOW_DRAG_MARKER", false);
		}

		if (editMode) {
			tvQuickSearchGpsMapStatus.setVisibility(View.GONE);

			if (nextButton != null)
				nextButton.setEnabled(true);

		}

		// The GPS wait ends after GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS, when SearchCountDown
		// looks up whatever fix is best so far.
		searchCountDown = new SearchCountDown(
				SeldalioDefs.GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS,
				COUNTDOWN_UPDATE_INTERVAL_MILLI);
		// The map fragment is queried after 100 ms; initMap runs in the ready callback, and in
		// edit mode the stored selection mode is restored there so the camera moves to that
		// address.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.mapviewQuickSearch);

				smf.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						mapView = googleMap;
						LOG.i("BOOKER","QuickSearch OnCreate == editMode = " + editMode
								+ " init map to run  editingPD= " + editingPD);
						initMap();
						if (editMode)
							setSelectionMode(editingPD);
					}

				});

			}

		}, 100);

		fv = new SeldalioSharedFreeVehicles(this, this);
		linQuickSearchFreeVeh = (LinearLayout) findViewById(R.id.linQuickSearchFreeVeh);
		linQuickSearchFreeVehList = (LinearLayout) findViewById(R.id.linQuickSearchFreeVehList);
		ibQuickSearchFreeVehFilter = (Button) findViewById(R.id.vehicleButton);
		ibQuickSearchFreeVehFilter.setOnClickListener(this);
		ibQuickSearchFreeVehFilter.setText(selectedVehicleType);
		selectedFreeVehTypeIndex = 0;
		// Defaults the vehicle type index to the current job's type, matched ignoring case; a
		// SELECTED_VEH_TYPE extra overrides it below. Errors leave index 0.
		try {
			String dvt = SeldalioSharedApplication.getInstance().currentJob().vehicleType;
			List<String> vtypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
			if (dvt != null && vtypes != null) {
				int si = vtypes.size();
				if (si > 0) {
					for (int i = 0; i < si; i++) {
						if (vtypes.get(i).equalsIgnoreCase(dvt)) {
							selectedFreeVehTypeIndex = i;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			LOG.e("BOOKER", "Error in freeveh default selection " + e.getMessage());
		}
		lvQuickSearchFreeVeh = (ListView) findViewById(R.id.listViewQuickSearchFreeVeh);
		lvQuickSearchFreeVeh.setOnItemClickListener(this);
		linQuickSearchFreeVehList.setVisibility(View.GONE);
		bVehCancel = (Button) findViewById(R.id.vehCancelButton);
		bVehCancel.setOnClickListener(this);
		bVehCancel.setVisibility(View.GONE);
		bVehConfirm = (Button) findViewById(R.id.vehConfirmButton);
		bVehConfirm.setOnClickListener(this);
		bVehConfirm.setVisibility(View.GONE);
		tvVehTypeHeading = (TextView) findViewById(R.id.textViewSearchFreeVehHeading);
		tvVehTypeHeading.setOnClickListener(this);

		int vid = (colorFreeVeh) ? R.drawable.freeveh
				: R.drawable.freevehicle;
		BitmapDescriptor bdFreeVehicle = BitmapDescriptorFactory.fromResource(vid);
		freeVehicleLocationMarkers = new FreeVehicleLocationMarkers(bdFreeVehicle);
		_freeVehColors = getRandomColors();
		addressLocationMarkers = new AddressLocationMarkers();
		gpsLocationMarker = new GpsLocationMarker();
		currentAddressHandler = new CurrentAddressHandler();

		vehTypeSelectedFromFreeVehicles = false;

		showFree = SeldalioSharedApplication.getInstance().showFreeVehicles();
		if ((request_code != FAV_SEARCH_REQ_CODE)
				&& (request_code != REQ_HOME_ADDRESS)) {

			vehicleTypes = SeldalioSharedApplication.getInstance().getVehicleTypes();
			freeVehAdapter = new SeldalioSharedVehTypeExAdapter(this, vehicleTypes);
			lvQuickSearchFreeVeh.setAdapter(freeVehAdapter);
			freeVehAdapter.setSelectedVehicleType(selectedVehicleType);

			if (selectedVehicleType != null) {
				int typeIndex = 0;
				for (String vt : vehicleTypes) {
					if (vt.equalsIgnoreCase(selectedVehicleType)) {
						selectedFreeVehTypeIndex = typeIndex;
						vehSelMarker = selectedFreeVehTypeIndex;
						break;
					}
					typeIndex++;
				}
			}

			// Free vehicles are polled only when the app shows them and the screen is a booking or
			// the first via; the first request waits 100 ms.
			if (showFree
					&& (((request_code==REQ_QUICK_BOOK_PICKUP) || (request_code==REQ_QUICK_BOOK_DROPOFF))
					|| ((request_code==REQ_QUICK_BOOK_VIA) && (updatingViaIdx==0))))
			{
				mHandler = new Handler();
				mRunnable = new Runnable() {
					public void run() {
						startFreeVehRequest(false);
					}
				};

				mHandler.postDelayed(mRunnable, 100);

			}
			// One carousel image per vehicle type, in vehicleTypes order, so carousel position and
			// vehSelMarker refer to the same type.
			vehSelImage = (ViewFlipper) findViewById(R.id.vehSelImage);
			for (int i = 0; i < vehicleTypes.size(); i++) {
				ImageView viewLoader = (ImageView) inflater.inflate(
						R.layout.vehicle_carousel_item, null);
				viewLoader.setImageBitmap(SeldalioSharedApplication.getInstance().getVehicleTypeImage(i));
				vehSelImage.addView(viewLoader);
			}
			vehSelImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					vGestureDetector.onTouchEvent(motionEvent);
					return true;
				}
			});

			// Applies the starting type without animation and fills the ETA label.
			updateEtaText();
			setSelectedVehicleType(0);
		} else {
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
		}

		fi = AnimationUtils.loadAnimation(SeldalioSharedQuickSearchActivity.this, R.anim.fadein);
		fo = AnimationUtils.loadAnimation(SeldalioSharedQuickSearchActivity.this, R.anim.fadeout);
	}



	@Override
	public void onCameraMoveStarted(int reason) {
		// Remembered so onCameraIdle can tell user gestures from programmatic moves.
		currentMoveReason = reason;
	}

	@Override
	public void onCameraMove() {

	}

	@Override
	public void onCameraMoveCanceled() { currentMoveReason = 0; }

	/**
	 * Stores the zoom after any move, but only a gesture-driven move asks CurrentAddressHandler
	 * for the address at the new centre, so camera moves made by the code never start a lookup.
	 */
	@Override
	public void onCameraIdle() {
		if (mapView.getCameraPosition().zoom != currentZoomLevel) {
			currentZoomLevel = mapView.getCameraPosition().zoom;
		}
		if (currentMoveReason==GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			currentAddressHandler.obtainCurrentAddress();
		}
		currentMoveReason = 0;

	}

	/**
	 * When the displayed text starts with the premise and the street text also starts with it,
	 * that leading premise is cut from the street text and trimmed; premise "12" and text "12 High
	 * St" leave "High St". Null input is ignored.
	 */
	private void splitAddressPremise(Address add) {
		if(add==null)
			return;
		if (add.premise != null && add.premise.length() > 0 && add.toString().startsWith(add.premise)) {
			add.address = add.address.startsWith(add.premise) ? add.address.substring(add.premise.length()).trim() : add.address;
		}
	}

	/**
	 * The limit counts only when the job list is synchronised with the server.
	 */
	public boolean isJobLimitReached() {
		return JobBookings.getInstance().isActiveJobLimitReached()
				&& SeldalioSharedApplication.getInstance().isSynched();
	}

	/**
	 * A premise change re-runs the text search, but only when the street field has text.
	 */
	private void updateAddressPremise() {
		String pre = editQuickSearchAddLookupPremise.getText().toString().trim();
		Address add = null;
		if(addresses != null){
			add = addresses[selectionMode];
		}
		String st = editQuickSearchAddressLookupText.getText().toString().trim();
		if (st.length() > 0) {
			searchAndUpdateResults();
		}
	}

	/**
	 * Builds the query as premise, space, street, for example "10" and "Hi" give "10 Hi". Two
	 * characters or fewer show the default groups instead, with Nearby only when the query is
	 * empty. Longer queries are sent when no address is stored or the query differs from it and
	 * the street part is non-empty; a pending search is cancelled first and the map centre goes
	 * along so results can be ranked near it.
	 */
	protected void searchAndUpdateResults() {
		String st = editQuickSearchAddressLookupText.getText().toString().trim();
		String premise = editQuickSearchAddLookupPremise.getText().toString().trim();
		final String _st = (premise.length() > 0 ? premise + " " : "") + st;
		Address add = null;
		if(addresses != null){
			add = addresses[selectionMode];
		}

		int len = _st.length();
		if (len <= 2) {
			if (imageViewQuickSearchAddCancel != null)
				imageViewQuickSearchAddCancel.setVisibility(View.VISIBLE);
			tvQuickSearchAddError.setVisibility(View.GONE);

			exAddList = new ArrayList<ExpandableItem>();
			if ((len == 0) && (expandableItemNearby != null))
				exAddList.add(expandableItemNearby);

			if ((request_code != FAV_SEARCH_REQ_CODE) && canAddFavs)
				exAddList.add(exFavItem);

			if (recentAdd != null && recentAdd.size() > 0) {
				exAddList.add(exRecentItem);
			}

			if (addShortcuts.size() > 0)
				exAddList.addAll(addShortcuts);

			exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);
			exAddListAdapter.setData(exAddList);
			collapseAllListGroupExclude(getString(R.string.nearby));
		} else if ((add == null) || (!add.toString()
				.equals(_st) && st.length() != 0)) {

			if (inProgress) {
				if (jsonReq != null)
					jsonReq.cancel(true);
			}


			jsonReq = new JsonReqRespHandler(new AddLookupListener());

			LOG.i("BOOKER","Searching add for string *** : " + _st);

			Search search = new Search();
			search.req.address = _st;
			search.req.matchlimit = SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT;
			if (currentMapCenter != null) {
				search.req.latitude = currentMapCenter.latitude;
				search.req.longitude = currentMapCenter.longitude;
			}

			// inProgress is set as the request is sent and cleared by AddLookupListener.
			synchronized (inProgress) {
				jsonReq.sendJSON(this, search, false, null);
				inProgress = true;

			}

		}
	}

	/**
	 * Receives text search replies and rebuilds the list with Search results first, then
	 * Favourites, Recents and shortcuts, leaving the results group open. Connection, offline,
	 * empty and too-many cases hide the list and show a message; the empty and too-many cases
	 * share a counter that adds the help link every third time.
	 */
	private class AddLookupListener implements AsyncTaskCompleteListener {

		@Override
		public void onTaskComplete(String result) {
			synchronized (inProgress) {
				inProgress = false;
			}
			try {
				pbQuickSearchAddLookupProgress.setVisibility(View.INVISIBLE);
				LOG.i("Booker", "Search Results :" + result);

				Search search = new Search();
				Object resp = search.response(result);
				exAddList = new ArrayList<ExpandableItem>();
				ExpandableItem ex;
				String searchResults = getString(R.string.search_results);
				tvQuickSearchAddError.setVisibility(View.GONE);
				ex = new ExpandableItem(searchResults);

				if (resp == null) {
					exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
					tvQuickSearchAddError.setText(R.string.conn_server_failed);
					tvQuickSearchAddError.setVisibility(View.VISIBLE);

				} else if (search.isOfflineObj(resp)) {
					final String offMsg = ((Verb.Offline) resp).getOfflineMessage(getString(R.string.system_offline));

					exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
					tvQuickSearchAddError.setText(offMsg);
					tvQuickSearchAddError.append("\n");
					tvQuickSearchAddError.append(SeldalioSharedApplication.getInstance().needHelpCallLink());

					tvQuickSearchAddError.setVisibility(View.VISIBLE);
				} else if (!search.isErrorObj(resp)) {
					search.resp = (Search.SearchResponse) resp;
					if (search.resp.count == 0) {
						try {
							ex.addressList = search.resp.match;
						} catch (Exception e) {
						}
						exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);
						tvQuickSearchAddError.setText(R.string.no_results_found);
						tvQuickSearchAddError.setVisibility(View.VISIBLE);

						Analytics.trackEvent(getString(R.string.aca_address_search_zero_results));
						AddSearchErrCount++;
						if (AddSearchErrCount >= CALL_ERR_MAX) {
							AddSearchErrCount = 0;
							tvQuickSearchAddError.append("\n");
							tvQuickSearchAddError
									.append(SeldalioSharedApplication.getInstance()
											.needHelpCallLink());

						}

					} else if (search.resp.count > SeldalioDefs.ADDRESS_TEXT_MATCH_LIMIT) {
						// too many results
						exlvQuickSearchAddSearch.setVisibility(View.INVISIBLE);

						tvQuickSearchAddError
								.setText(R.string.too_many_results);
						tvQuickSearchAddError.setVisibility(View.VISIBLE);
						AddSearchErrCount++;
						if (AddSearchErrCount >= CALL_ERR_MAX) {
							AddSearchErrCount = 0;
							tvQuickSearchAddError.append("\n");
							tvQuickSearchAddError.append(SeldalioSharedApplication
									.getInstance().needHelpCallLink());

						}

					} else {
						tvQuickSearchAddError.setVisibility(View.GONE);
						exlvQuickSearchAddSearch.setVisibility(View.VISIBLE);

						ex.addressList = search.resp.match;
						Analytics.trackEvent(getString(R.string.aca_address_search));
					}
				}

				// The results group is added in every case, even when it holds no addresses.
				exAddList.add(ex);

				if ((request_code != FAV_SEARCH_REQ_CODE) && canAddFavs)
					exAddList.add(exFavItem);

				if (recentAdd != null && recentAdd.size() > 0) {
					exAddList.add(exRecentItem);
				}

				if (addShortcuts.size() > 0)
					exAddList.addAll(addShortcuts);

				exAddListAdapter.setData(exAddList);
				collapseAllListGroupExclude(getString(R.string.search_results),
						true);
			} catch (Exception e) {
				LOG.i("BOOKER","AddLookupListener onTaskComplete ="+e.getMessage());
			}

		}

	}


	/**
	 * Stores the poller's ETA, vehicle and type lists, puts the normal pin back over any loading
	 * animation when editing a booking pickup, then refreshes the ETA label and markers.
	 */
	@Override
	public void OnFreeVehicleList(ShowFree.FreeVehicleResponse freeVehicles) {
		_freeVehEta = freeVehicles.eta;
		_freeVehList = freeVehicles.vehicle;
		_freeVehTypes = freeVehicles.vehicleType;

		if ((selectionMode == 0) && ((request_code==REQ_QUICK_BOOK_PICKUP) || (request_code==REQ_QUICK_BOOK_DROPOFF)))
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.map_pin_2x));
		updateEtaText();
		overlayFreeVehicles();
	}

	/**
	 * _freeVehEta is indexed with 0 for the overall ETA and position+1 for each entry of
	 * _freeVehTypes. Index 0 uses entry 0; otherwise the selected type is found in the type list,
	 * so with types ["Saloon", "Estate"] and "Estate" chosen it reads entry 2. A negative value
	 * shows "unavailable", else the minutes over a line break; a type not found, or any error,
	 * gives an empty label.
	 */
	private void updateEtaText() {

		String eta = "";
		if (showFree && _freeVehEta != null && _freeVehEta.size() > 0) {
			try {
				int vimgIdx = selectedFreeVehTypeIndex >= 0 ? selectedFreeVehTypeIndex : 0;
				boolean found = false;
				if (selectedFreeVehTypeIndex == 0)
					found = true;
				else if (_freeVehTypes != null) {
					int i = 1;
					for (String vt : _freeVehTypes) {
						if ((selectedVehicleType != null) && vt.equalsIgnoreCase(selectedVehicleType)) {
							vimgIdx = i;
							found = true;
							break;
						}
						i++;
					}
				}
				if (found) {
					lastETA = _freeVehEta.get(vimgIdx);
					if (lastETA < 0)
						eta = getString(R.string.vehicle_unavailable);
					else
						eta = lastETA + "<br/>" + getString(R.string.min);
				}

			} catch (Exception e) {
				LOG.i("BOOKER","updateEtaText " + e.getMessage());
				eta = "";
			}
		}
		tvQuickSearchFreeVehETA.setText(Html.fromHtml(eta));
		// The label is forced visible only while editing the pickup of a pickup request.
		if ((selectionMode == 0) && (request_code == REQ_QUICK_BOOK_PICKUP))
			tvQuickSearchFreeVehETA.setVisibility(View.VISIBLE);

	}

	/**
	 * Removes the address pins from the map, then adds one for each non-null slot except the one
	 * being edited, with the icon chosen by slot index.
	 */
	private void overlayPins(String... eta) {
		if (addressLocationMarkers != null) {
			for (final Marker m : addressMarkers) {
				m.remove();

			}

			addressMarkers.clear();
			addressLocationMarkers.clear();
			for (int i = 0; i < addresses.length; i++) {
				if (addresses[i]!=null)
					if ((i != selectionMode))
						addressLocationMarkers.addPin(
								addresses[i].latitude, addresses[i].longitude,
								"", i);

			}

			builder = new LatLngBounds.Builder();

			addressLocationMarkers.drawAddressLocations(mapView, addressMarkers, builder);
		}
	}

	/**
	 * Redraws free vehicles only when the list has entries, so an empty update keeps the old
	 * markers. With type 0 every vehicle is drawn; otherwise a vehicle is drawn when its mask has
	 * the bit for the selected type's position in _freeVehTypes, so mask 5 (binary 101) is drawn
	 * for position 2 but not position 1. Errors are logged.
	 */
	private void overlayFreeVehicles() {

		try {
			synchronized (_freeVehList) {
				int vc = _freeVehList.size();

				if (vc > 0 && vehicleLocationMarkers != null) {
					for (final Marker m : vehicleLocationMarkers) {
						m.remove();
					}
					vehicleLocationMarkers.clear();
					freeVehicleLocationMarkers.clear();
					for (ShowFree.FreeVehicle fv : _freeVehList) {
						if (selectedFreeVehTypeIndex > 0) {
							int freeIdx = 0;
							boolean found = false;
							for (String vt : _freeVehTypes) {
								if (vt.equalsIgnoreCase(selectedVehicleType)) {
									found = true;
									break;
								}
								freeIdx++;
							}
							if (found && ((fv.mask >>> freeIdx) & 1) == 1) {
								freeVehicleLocationMarkers.addFreeVehicle(
										fv.lat, fv.lng, fv.desc, fv.dir, fv.vel,
										fv.mask);
							}
						} else {
							freeVehicleLocationMarkers.addFreeVehicle(fv.lat,
									fv.lng, fv.desc, fv.dir, fv.vel, fv
											.mask);
						}
					}
					builder = new LatLngBounds.Builder();
					freeVehicleLocationMarkers.drawVehicles(mapView, vehicleLocationMarkers, builder);
				}
			}
		} catch (Exception e) {
			LOG.i("BOOKER","overlayFreeVehicles error " + e.getMessage());
		}

	}

	/**
	 * Each poll tick resends the visible map area, so the poller follows the map as the user pans.
	 */
	@Override
	public void OnFreeVehicleTick(boolean refresh) {
		LOG.i("Booker", "OnFreeVehicleTick");
		updateFreeVehParams();

	}

	/**
	 * Moves the carousel by -1, 0 or +1 and applies that type everywhere: name, ETA, markers and
	 * flipper animation; 0 reapplies without flipping.
	 */
	public void setSelectedVehicleType(int increment) {
		// wrap around the vehicle types like the carousel does
		int count = vehicleTypes.size();
		// Example of the wrap: with 4 types, position 0 and increment -1 gives ((-1 % 4) + 4) % 4
		// = 3.
		if (count > 0)
			vehSelMarker = ((vehSelMarker + increment) % count + count) % count;
		else
			vehSelMarker += increment;
		selectedVehicleType = vehicleTypes.get(vehSelMarker);
		selectedFreeVehTypeIndex = vehSelMarker;
		int vimgIdx = selectedFreeVehTypeIndex >= 0 ? selectedFreeVehTypeIndex : 0;
		if (vimgIdx >= 0)
			vehTypeSelectedFromFreeVehicles = true;
		ibQuickSearchFreeVehFilter.setText(selectedVehicleType);
		updateEtaText();
		overlayFreeVehicles();
		if (increment == 1) {
			vehSelImage.setInAnimation(this, R.anim.left_enter);
			vehSelImage.setOutAnimation(this, R.anim.right_out);
			vehSelImage.showNext();
		} else if (increment == -1) {
			vehSelImage.setInAnimation(this, R.anim.right_enter);
			vehSelImage.setOutAnimation(this, R.anim.left_out);
			vehSelImage.showPrevious();
		}
	}

	/**
	 * Restarts polling from scratch: a running poller is stopped and its ETA and markers cleared.
	 * While editing a booking pickup with no ETA yet, the pin shows a loading animation until
	 * OnFreeVehicleList swaps it back. The area is updated before the poller starts.
	 */
	private void startFreeVehRequest(boolean showToast) {
		if (fv.isRunning()) {
			fv.stop();
			tvQuickSearchFreeVehETA.setText("");
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			lastETA = 0;
			updateFreeVehButtons(true);
			removeFreeVehOverlays(true);
		}
		if (tvQuickSearchFreeVehETA.getText().toString().equals("") && selectionMode == 0
				&& ((request_code == REQ_QUICK_BOOK_PICKUP) || (request_code == REQ_QUICK_BOOK_DROPOFF))) {
			pinCursor.setImageDrawable(getResources().getDrawable(R.drawable.gps_loading_anim));
			loadingAnim = (AnimationDrawable) pinCursor.getDrawable();
			loadingAnim.start();
		}
		updateFreeVehParams();
		updateFreeVehButtons(false);
		if (showToast) {
			Toast t = Toast.makeText(this, R.string.please_wait_message, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
		fv.start(freeVehMapCenterLat, freeVehMapCenterLng, freeVehRadius);
	}

	/**
	 * Empties the marker bookkeeping lists; the flag decides whether the list of drawn markers is
	 * emptied too.
	 */
	private void removeFreeVehOverlays(boolean invalidate) {
		if (invalidate)
			vehicleLocationMarkers.clear();
		freeVehicleLocationMarkers.clear();
	}

	/**
	 * Sends the map centre and, as radius, the distance from centre to the far-left corner of the
	 * visible region, so the search circle covers the whole screen; it runs on the UI thread
	 * because it reads the map projection.
	 */
	private void updateFreeVehParams() {
		try {
			if (mapView != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LatLng topLeft = mapView.getProjection().getVisibleRegion().farLeft;
						LatLng center = mapView.getCameraPosition().target;
						freeVehMapCenterLat = center.latitude;
						freeVehMapCenterLng = center.longitude;
						freeVehRadius = (int) distFrom(freeVehMapCenterLat,
								freeVehMapCenterLng, topLeft.latitude, topLeft.longitude);
						fv.updateParams(freeVehMapCenterLat, freeVehMapCenterLng, freeVehRadius);
					}
				});
			}
		} catch (Exception e) {
			LOG.e("BOOKER", "updateFreeVehParams :" + e.getMessage());
		}
	}

	// great-circle distance in metres
	private double distFrom(double lat1, double lng1, double lat2, double lng2) {
		// Haversine form; two points 0.01 degrees of latitude apart give about 1112 m.
		double earthRadiusMeters = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return earthRadiusMeters * c;
	}

	/**
	 * Forwards results to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
	 * and any annotated methods.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Polling is stopped while the screen is hidden and flagged so onResume restarts it.
	 */
	@Override
	protected void onPause() {
		if (fv != null && fv.isRunning()) {
			freeVehListPaused = true;
			fv.stop();
			updateFreeVehButtons(true);
			LOG.i("BOOKER","FreeVeh list is paused");
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (freeVehListPaused) {
			freeVehListPaused = false;
			startFreeVehRequest(false);
		}
		super.onResume();
	}

	/**
	 * Cancels the pending first request and stops polling; failures are ignored so super.onStop
	 * always runs.
	 */
	@Override
	protected void onStop() {
		try {
			if (mHandler != null)
				mHandler.removeCallbacks(mRunnable);
			if (fv != null)
				fv.stop();
			updateFreeVehButtons(true);
		} catch (Exception e) {
		}
		super.onStop();
	}

	/**
	 * Only a stop hides the ETA label and vehicle list; false changes nothing.
	 */
	private void updateFreeVehButtons(boolean stop) {
		if (stop) {
			tvQuickSearchFreeVehETA.setVisibility(View.GONE);
			linQuickSearchFreeVehList.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns 32 fully saturated colours. Each hue is a seeded float below 1 plus Math.random()
	 * times 180, so hues fall in 0 to about 181 degrees and change on every call, since only the
	 * first part is seeded.
	 */
	public static int[] getRandomColors() {
		int[] cols = new int[32];
		Random r = new Random(180);
		for (int i = 0; i < 32; i++) {
			float h = r.nextFloat() + (float) (Math.random() * 180);
			float[] hsv = {h, 1.0f, 1.0f};
			cols[i] = Color.HSVToColor(hsv);
		}
		return cols;
	}

	/**
	 * Turns each shortcut group from the application into a list group marked numbered and as a
	 * shortcut list, carrying its description and premise so a tap can prompt for them.
	 */
	private List<ExpandableItem> getAddShortcuts() {
		List<ExpandableItem> items = new ArrayList<ExpandableItem>();
		AddressShortcut adds = SeldalioSharedApplication.getInstance().getAddressShortcuts();
		for (AddressShortcut._group g : adds.group) {
			ExpandableItem item = new ExpandableItem(g.name);
			item.numbered = true;
			item.description = g.description;
			item.premise = g.premise;
			item.addressList = g.shortcut;
			item.isAnAddressShortcutList = true;
			items.add(item);
		}
		return items;
	}

	/**
	 * Checks the GPS provider only; network location does not count.
	 */
	private boolean isGpsEnabled() {
		return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Collects free vehicle marker options and draws them in one pass. The vehicle bitmap is
	 * decoded once here and rotated per vehicle.
	 */
	private class FreeVehicleLocationMarkers {
		List<MarkerOptions> vehicles = null;
		BitmapDescriptor bdFreeVehicle = null;
		Bitmap freeVehBitmap = null;

		FreeVehicleLocationMarkers(BitmapDescriptor _bdFreeVehicle) {
			vehicles = new ArrayList<MarkerOptions>();
			freeVehBitmap = BitmapFactory.decodeResource(getResources(),
					(colorFreeVeh) ? R.drawable.freeveh
							: R.drawable.freevehicle);
			freeVehBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
		}

		/**
		 * A vehicle that is not moving is always drawn at 90 degrees, ignoring its reported
		 * heading.
		 */
		public void addFreeVehicle(double latitude, double longitude,
		                           String title, int rotateDegrees, int velocity, int vehicleType) {
			if (velocity <= 0)
				rotateDegrees = 90;
			MarkerOptions mo = new MarkerOptions();
			LatLng ll = new LatLng(latitude, longitude);
			mo.position(ll);
			mo.title(title);
			mo.icon(rotateFreeVehicle(rotateDegrees, vehicleType));

			vehicles.add(mo);
		}

		/**
		 * Scales the bitmap by 1.25 and rotates it about the bitmap's centre. With tinting on and
		 * a non-zero mask, the highest set mask bit below the number of vehicle types picks the
		 * colour: mask 6 (bits 1 and 2) with 3 types gives colour 2. The tint is drawn over the
		 * rotated bitmap in place. On any error the bdFreeVehicle field is returned instead.
		 */
		private BitmapDescriptor rotateFreeVehicle(int rotateDegrees,
		                                           int vehicleType) {
			BitmapDescriptor vehMarker = null;
			if (freeVehBitmap == null)
				vehMarker = bdFreeVehicle;
			else
				try {
					Matrix matrix = new Matrix();
					int h = freeVehBitmap.getHeight();
					int w = freeVehBitmap.getWidth();
					matrix.postScale(1.25f, 1.25f);
					matrix.postRotate(rotateDegrees, w / 2, h / 2);
					Bitmap rotated = Bitmap.createBitmap(freeVehBitmap, 0, 0,
							w, h, matrix, true);
					if (((colorFreeVeh)) && (vehicleType > 0)) {

						final Canvas canvas = new Canvas(rotated);
						final Paint paint = new Paint();

						if (vehicleTypes != null) {
							int sz = vehicleTypes.size();
							int k = 0;
							for (int i = 0; i < sz; i++) {
								if (((vehicleType >>> i) & 1) == 1)
									k = i;
							}
							if (k >= 0 && k < _freeVehColors.length) {
								ColorFilter cf = new LightingColorFilter(
										_freeVehColors[k], 1);
								paint.setColorFilter(cf);
								canvas.drawBitmap(rotated, 0, 0, paint);
							}
						}

					}
					vehMarker = BitmapDescriptorFactory.fromBitmap(rotated);
				} catch (Exception e) {

					LOG.i("BOOKER","Error in rotateFreeVehicle " + e.getMessage());
					vehMarker = bdFreeVehicle;
				}

			return vehMarker;
		}

		public void clear() {
			vehicles.clear();
		}

		/**
		 * Each vehicle is added to the map and to the bounds; an error stops the loop and is
		 * logged.
		 */
		public void drawVehicles(GoogleMap map,
		                         List<Marker> markers, LatLngBounds.Builder builder) {
			try
			{
				for (MarkerOptions currMo : vehicles) {

					builder.include(currMo.getPosition());
					markers.add(map.addMarker(currMo));
				}
			}
			catch (Exception e)
			{
				LOG.i("BOOKER","Error in drawVehicles " + e.getMessage());
			}
		}
	}

	/**
	 * Same pattern for address pins; pinMarkerTypes is indexed by slot number.
	 */
	private class AddressLocationMarkers {
		List<MarkerOptions> pinMarkers = null;
		BitmapDescriptor[] pinMarkerTypes;

		AddressLocationMarkers() {
			pinMarkers = new ArrayList<MarkerOptions>();

			pinMarkerTypes = new BitmapDescriptor[] {
					BitmapDescriptorFactory
							.fromResource(R.drawable.dropoff_icon_v2),
					BitmapDescriptorFactory
							.fromResource(R.drawable.pickup_icon_v2) };
		}

		public void addPin(double latitude, double longitude, String title,
		                   int pinType) {
			MarkerOptions mo = new MarkerOptions();

			LatLng ll = new LatLng(latitude, longitude);
			mo.position(ll);
			mo.title(title);
			// Anchored near the bottom centre so the pin's tip sits on the coordinate.
			mo.anchor(0.5F, 0.9F);
			mo.snippet("Mins");
			mo.icon(pinMarkerTypes[pinType]);
			pinMarkers.add(mo);
		}

		public void clear() {
			pinMarkers.clear();

		}

		public void drawAddressLocations(GoogleMap map, List<Marker> markers, LatLngBounds.Builder builder) {
			try
			{
				for (MarkerOptions currMo : pinMarkers) {

					builder.include(currMo.getPosition());

					Marker m = map.addMarker(currMo);

					markers.add(m);
				}

			} catch (Exception e) {

				LOG.i("BOOKER","Error in drawVehicles " + e.getMessage());


			}

		}
	}

	/**
	 * Keeps one location marker and one accuracy circle, removing the previous pair before
	 * drawing.
	 */
	private class GpsLocationMarker {
		Marker locationMarker = null;
		Circle locationCircle = null;

		/**
		 * The marker sits at bestPointSofar while the circle is centred on point, with radius
		 * precision / 2 in integer division, so 35 m accuracy gives 17 m. No circle is drawn when
		 * either coordinate of point is exactly 0. The stroke is blue at alpha 10 of 255.
		 */
		void redraw(GoogleMap map, LatLng point, int precision) {
			if (locationMarker != null) {
				locationMarker.remove();
			}
			if (locationCircle != null) {
				locationCircle.remove();
			}
			MarkerOptions mo = new MarkerOptions();
			mo.position(bestPointSofar);
			mo.anchor(0.5F, 0.5F);
			mo.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.gpslocation));
			locationMarker = map.addMarker(mo);
			if (point.latitude != 0 && point.longitude != 0) {
				CircleOptions co = new CircleOptions();
				co.center(point);
				co.radius(precision / 2);
				co.strokeColor(Color.argb(10, 0, 0, 255));
				locationCircle = map.addCircle(co);
			}
		}

	}

	/**
	 * A single scroll step of more than 80 pixels moves the carousel: distanceX is positive when
	 * the finger moves left, which goes back one type, and negative the other way goes forward.
	 */
	private class CarouselGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.i("BOOKER", "Distance X = " + distanceX);
			if (distanceX > 80) {
				setSelectedVehicleType(-1);
			} else if (distanceX < -80) {
				setSelectedVehicleType(1);
			}
			return true;
		}
	}

	/**
	 * Waits until a tap is confirmed as single, then treats it as a click on the drop-off field.
	 */
	private class editTextSwipeListener2 extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onClick(bQuickSearchDropoffSearch);
			return true;
		}
	}

	/**
	 * Same for the pickup field.
	 */
	private class editTextSwipeListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onClick(bQuickSearchAddSearch);
			return true;
		}
	}

	/**
	 * The drawer row position becomes SET_FRAG for the caller.
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
		                        long id) {
			finishMe(position);

		}

	}

	/**
	 * GPS timeout: when it ends, tracking stops and whatever fix arrived is looked up with timeout
	 * set, which falls back to the map centre if none is usable.
	 */
	private class SearchCountDown extends CountDownTimer {

		boolean black = false;

		public SearchCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (mapLocationHelper.isRunning())
				mapLocationHelper.stop();

			if (bestPointSofar != null)
				LOG.i("BOOKER","QuickSearch SearchCountDown onFinish == editMode = "
						+ editMode
						+ " bestPointSofar ="
						+ bestPointSofar.latitude
						+ " ,"
						+ bestPointSofar.longitude);
			else
				LOG.i("BOOKER","QuickSearch SearchCountDown onFinish == editMode = "
						+ editMode);

			searchAddress(bestPointSofar, bestPrecisionSofar, true);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

	}

	/**
	 * Looks up the address under the map centre after the user stops dragging, debounced by DELAY.
	 */
	private class CurrentAddressHandler {

		/**
		 * Two idle events 100 ms apart cancel the first lookup; only the second runs, 250 ms after
		 * it.
		 */
		final int DELAY = 250;
		long lastTime = 0;
		Handler handler = null;
		Runnable runnable = null;

		/**
		 * Shows the current-location button only when the last fix lies outside the visible map
		 * rectangle; the rectangle comes from the screen points of the far-left and near-right
		 * corners.
		 */
		public void obtainCurrentAddress() {
			try {
				if (bestPointSofar != null) {
					Point p = mapView.getProjection().toScreenLocation(bestPointSofar);
					Point topLeft = mapView.getProjection().toScreenLocation(mapView.getProjection().getVisibleRegion().farLeft),
							bottomRight = mapView.getProjection().toScreenLocation(mapView.getProjection().getVisibleRegion().nearRight);
					Rect mapViewBoundsRect  = new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
					ibQuickSearchCurLoc.setVisibility(mapViewBoundsRect.contains(p.x, p.y) ? View.GONE : View.VISIBLE);
				}
			}catch (Exception e) {

			}

			try {
				long curTime = System.currentTimeMillis();
				// A call within 250 ms of the previous one cancels the lookup still pending from
				// it.
				if (lastTime != 0 && (curTime - lastTime) < DELAY && handler != null && runnable != null && canScroll) {
					handler.removeCallbacks(runnable);
				}
				lastTime = curTime;
				// The centre is captured now, so the delayed lookup uses the position where the
				// camera stopped.
				currentMapCenter = mapView.getCameraPosition().target;
				handler = new Handler();
				runnable = new Runnable() {

					@Override
					public void run() {
						LOG.i("BOOKER","touch up - getting addresses");
						setPointAndSearchAddress(currentMapCenter);

					}
				};
				handler.postDelayed(runnable, DELAY);
			} catch (Exception e) {
				LOG.i("BOOKER","Error in touch up " + e.getMessage());
			}

		}
	}

	// free vehicles
	List<ShowFree.FreeVehicle> _freeVehList;
	/**
	 * Holds the vehicle list from the latest poll reply and the container of the vehicle type
	 * list.
	 */
	LinearLayout linQuickSearchFreeVehList;

	/**
	 * A tap on the vehicle list picks that type, moves the carousel to it without animation, and
	 * closes the list as if confirmed.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (vehicleTypes != null && vehicleTypes.size() > 0) {
			selectedVehicleType = vehicleTypes.get(position);
			selectedFreeVehTypeIndex = position;

			LOG.i("BOOKER","selectedVehicleType= " + selectedVehicleType
					+ " selectedFreeVehTypeIndex=" + selectedFreeVehTypeIndex);

			if (((selectedFreeVehTypeIndex >= 0) ? selectedFreeVehTypeIndex : 0) >= 0)
				vehTypeSelectedFromFreeVehicles = true;

			freeVehAdapter
					.setSelectedVehicleType(selectedVehicleType);

			vehSelMarker = position;
			setSelectedVehicleType(0);
			OnVehicleConfirm();
		}

	}
}
