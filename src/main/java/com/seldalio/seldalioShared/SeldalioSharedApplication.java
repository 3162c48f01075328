/*
 * Holds the app-wide state of a booking client as a singleton Application that syncs with a server
 * through a Hello request and answers feature and access questions from the last reply. SyncServer
 * builds the request and registers the calling screen as listener. onTaskComplete does three
 * things: it stores the reply, or a blank or offline one; it stamps the sync time; and on access
 * code 0 it starts the voucher check and the background downloads of vehicle images and address
 * shortcuts. Those downloads record their versions in the "version" preferences file. Most
 * accessors read hello.resp, which each SyncServer call replaces. Nested services turn push
 * messages into notifications and store refreshed messaging tokens.
 */
package com.seldalio.seldalioShared;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.seldalio.common.AccountUser;
import com.seldalio.common.AddressShortcut;
import com.seldalio.common.CreditCard;
import com.seldalio.common.References;
import com.seldalio.common.Voucher;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.communication.pushNotificationPayload;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.DeviceUuidFactory;
import com.seldalio.utils.LOG;
import com.seldalio.utils.MapLocationHelper;
import com.seldalio.verbs.Hello;
import com.seldalio.verbs.Verb;
import com.seldalio.verbs.Vouchers;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class SeldalioSharedApplication extends Application implements
		AsyncTaskCompleteListener {
	/**
	 * Set by the constructor, so any code running after the Application object is built can reach
	 * it through getInstance without a Context.
	 */
	private static SeldalioSharedApplication instance;
	public static SeldalioSharedApplication getInstance() {
		return instance;
	}

    public static void setInstance(SeldalioSharedApplication instance) {
        SeldalioSharedApplication.instance = instance;
    }

	/**
	 * Implemented by the screen that calls SyncServer; onTaskComplete reports the final isSynched
	 * value through it, including false after an error or access code 5.
	 */
	public static interface SyncServerListener {
		void ServerSynched(boolean bSynched);
	}

	/**
	 * Static, so the last screen passed to SyncServer keeps receiving sync results until another
	 * call replaces it.
	 */
	private static SyncServerListener syncServerListener = null;

	JsonReqRespHandler jsonReq = null;

	private Job currentJob = null;	

	/**
	 * Stamped on every non-error sync reply and read by isResyncRequired; it stays null until the
	 * first such reply.
	 */
	Date lastSuccessfulSyncDate = null;
	private String deviceGuid;
	private Hello hello = null;

	/**
	 * Built lazily by needHelpCallLink and then reused, so it keeps the phone number that was
	 * current at its first use.
	 */
	Spanned needHelpCallLink = null;
	/**
	 * One-shot flag: bookJobAgain sets it and refreshBookings() returns it once and clears it.
	 */
	boolean refreshBookings = false;

	// Vehicle Image stuff
	private final String VER_FILE = "version";
	/**
	 * Key in the "version" preferences file that holds the vehicle image version last saved after
	 * a finished download; needToDownloadVTImages compares the server's version against it.
	 */
	private final String VEH_IMG_VER = "img_ver";
	private final String VEH_IMG_FOLDER = "vtimg";

	/**
	 * Key in the same preferences file for the address shortcut version; it is set to "" whenever
	 * the server reports no shortcut file, which forces a download once one is published again.
	 */
	private final String ADD_SHORTCUT_VER = "asc_ver";
	private final String ADD_SHORTCUT_FOLDER = "addsc";
    private final String ADD_SHORTCUT_FILENAME = "shortcuts.txt";

    /**
     * Preference flag that starts out true when absent and is set to false once the store page has
     * been opened.
     */
    private final String SHOW_APP_RATING = "showapp_rate";

    private final boolean FIRE_LOC_BOOSTER = true;
	/**
	 * Replaced as a whole by parseAddressShortcuts after each sync; readers go through
	 * getAddressShortcuts.
	 */
	AddressShortcut addShortcuts;
	
	/**
	 * card3DOpen and card3dDialog are recorded together by setCard3dDialogOpen and cleared
	 * together by cancelCard3dDialog.
	 */
	boolean card3DOpen = false;
	Dialog card3dDialog = null;

	SeldalioSharedSettingsFragment settingFragment = null;
	boolean voucherAvailable = false;
	/**
	 * Kept so that checkVoucherAvailable can cancel a request that is still running before it
	 * starts a new one.
	 */
	JsonReqRespHandler jsonVoucherReqHandler;
	/**
	 * Chosen from the host_name_verifier string resource by getSSLHostVerifier.
	 */
	public enum HOST_VERIFIER {ALLOW_ALL, BROWSER_COMPAT, STRICT}

	private boolean isSynched;
	private boolean returnBooking;

	/**
	 * Starts location updates whose results are dropped by the empty listener, then stops them
	 * after GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS; any failure while setting up is swallowed.
	 */
	public void fireLocationListenerBooster() {
		try {
			MapLocationHelper.LocationChangedListener locationListener = new MapLocationHelper.LocationChangedListener() {

				@Override
				public void onLocationChanged(double latitude, double longitude, int precision, boolean lastKnownLocation) {

				}
			};
			final MapLocationHelper mlh = new MapLocationHelper(getApplicationContext(), locationListener);
			mlh.init();
			// A Handler made with no arguments posts to the looper of the calling thread, so the
			// stop runs there; onCreate calls this on the main thread.
			new android.os.Handler().postDelayed(
					new Runnable() {
						public void run() {
							mlh.stop();						
						}
					},
					SeldalioDefs.GPS_SEARCH_TIMEOUT_INTERVAL_MILLISECS);
		} 
		catch (Exception e) {
		}
	}

	/**
	 * Registers this object as the singleton and starts with a fresh Hello, a fresh shortcut set,
	 * and both the sync flag and the return-booking flag off.
	 */
	public SeldalioSharedApplication() {
		super();
		instance = this;
		isSynched = false;
		returnBooking = false;
		hello = new Hello();

		addShortcuts = new AddressShortcut();
	}

	public boolean showPredictedRoute() {
		return hello.resp.route;
	}

	public boolean buddyArriveText() {
		return hello.resp.buddyArriveText;
	}

	public boolean buddyCompleteText() {
		return hello.resp.buddyCompleteText;
	}

	public int activeJobLimit() {
		return hello.resp.activeJobLimit;
	}

	public Job currentJob() {
		return currentJob;
	}

	/**
	 * Takes the phone number from the server reply, and uses the phone_num resource when the reply
	 * gives null or only blanks.
	 */
	public String customerPhoneNumber() {
		String phoneNum = hello.resp.phone;
		if (phoneNum == null || phoneNum.trim().length() == 0) {
			phoneNum = getString(R.string.phone_num);
		}
		return phoneNum;
	} 

	public String getDeviceGuid() {
		return deviceGuid;
	}

	public List<References> getReferences() {
		return hello.resp.references;
	}

	/**
	 * Puts the any_vehicle label at index 0 in front of the server's types. getVehiclePassengers,
	 * getVehicleLuggage and getVehicleImages(true) also put an entry first, so the four lists line
	 * up by index.
	 */
	public ArrayList<String> getVehicleTypes() {
		ArrayList<String> vt = new ArrayList<String>(hello.resp.vehicleTypes);
		vt.add(0, getString(R.string.any_vehicle));
		return vt;
	}

	public ArrayList<Integer> getVehiclePassengers() {
		ArrayList<Integer> vp = new ArrayList<Integer>(
				hello.resp.vehiclePassengers);
		// Used for the "any vehicle" entry when the any_veh_pass_capacity resource can't be read;
		// otherwise the resource value wins.
		int anyVehPassCapacity = 2;
		try {
			anyVehPassCapacity = getResources().getInteger(R.integer.any_veh_pass_capacity);
		}
		catch (Exception e) {
		}
		vp.add(0, anyVehPassCapacity);
		return vp;
	}

	public ArrayList<Integer> getVehicleLuggage() {
		ArrayList<Integer> vl = new ArrayList<Integer>(
				hello.resp.vehicleLuggage);
		// Default luggage capacity for the "any vehicle" entry, replaced by the
		// any_veh_lugg_capacity resource when that resource can be read.
		int anyVehLuggCapacity = 2;
		try {
			anyVehLuggCapacity = getResources().getInteger(R.integer.any_veh_lugg_capacity);
		}
		catch (Exception e) {
		}
		vl.add(0, anyVehLuggCapacity);
		return vl;
	}

	/**
	 * Maps the resource value to a verifier mode. For example, "2" gives STRICT and "1" gives
	 * BROWSER_COMPAT, while any other value, or a failure to read the resource, gives ALLOW_ALL.
	 */
	public SeldalioSharedApplication.HOST_VERIFIER getSSLHostVerifier() {
		SeldalioSharedApplication.HOST_VERIFIER verifier = null;
		try {
			String hnv = getString(R.string.host_name_verifier);
			if (hnv.equalsIgnoreCase("1")) {
				verifier = SeldalioSharedApplication.HOST_VERIFIER.BROWSER_COMPAT;
			}
			else if (hnv.equalsIgnoreCase("2")) {
				verifier = SeldalioSharedApplication.HOST_VERIFIER.STRICT;
			}
			else {
				verifier = SeldalioSharedApplication.HOST_VERIFIER.ALLOW_ALL;
			}
		}
		catch (Exception e) {
			verifier = SeldalioSharedApplication.HOST_VERIFIER.ALLOW_ALL;
		}
		return verifier;
	}

	/**
	 * Returns null when the server sent no image list. Passing true puts "<any_vehicle label>.png"
	 * in front, so that index 0 matches the any_vehicle type.
	 */
	public ArrayList<String> getVehicleImages(boolean anyVehicle) {
		ArrayList<String> list = null;
		if (hello.resp.vehicleImages != null) {
			list = new ArrayList<String>(hello.resp.vehicleImages);
			if (anyVehicle) {
				list.add(0, getString(R.string.any_vehicle) + ".png");
			}
		}
		return list;
	}

	/**
	 * Only true while the stored flag is still set and the user has more than one active job or
	 * more than one past job. For example, 1 active and 2 past gives true, while 1 active and 1
	 * past gives false. Any error gives false.
	 */
	public boolean needToShowAppRating() {
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE, 0);
			boolean showrating = prefs.getBoolean(SHOW_APP_RATING, true);
			if (showrating) {
				// User must have more than 1 active or more than 1 past booking
				if (JobBookings.getInstance().getActiveJobsCount() > 1) {
					return true;
				}
				else if (JobBookings.getInstance().getNonActiveJobs().size() > 1) {
					return true;
				}
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}

	private void resetShowAppRating() {
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE, 0);
			prefs.edit().putBoolean(SHOW_APP_RATING, false).commit();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Tries the store app first through a market: URI. If that start fails, it opens the store web
	 * page instead. The rating flag is cleared only after one of the two starts succeeds; if both
	 * fail, the outer catch leaves the flag set.
	 */
	public void showAppRating() {
		try {
			Uri uri_m = Uri.parse("market://details?id=" + getPackageName());
			Uri uri_p = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
			Intent rate = new Intent(Intent.ACTION_VIEW, uri_m);
			// NEW_TASK is needed because the activity is started from the Application context and
			// not from an Activity.
			rate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(rate);
				resetShowAppRating();
			} 
			catch (Exception e) {
				rate = new Intent(Intent.ACTION_VIEW, uri_p);
				rate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(rate);
				resetShowAppRating();
			}            
		}
		catch (Exception e) {
		}
	}

	/**
	 * Defaults to true, so a missing vehicleImageVersion (whose compare throws and is caught) or a
	 * changed version both mean a download; only an equal version, ignoring case, gives false.
	 */
	boolean needToDownloadVTImages() {
		boolean bRet = true;
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE, 0);
			String imgVer = prefs.getString(VEH_IMG_VER, "");
			if (hello.resp.vehicleImageVersion.compareToIgnoreCase(imgVer) == 0) {
				bRet = false;
			}
		}
		catch (Exception e) {
		}
		return bRet;
	}

	/**
	 * Returns true only when the server names a shortcut file with a version and that version
	 * differs from the stored one. When the server lists no file, the stored version is wiped so
	 * that a later file is always fetched.
	 */
	boolean needToDownloadAddShortcuts() {		
		boolean bRet = false;
		try {
			SharedPreferences prefs = getSharedPreferences(VER_FILE, 0);
			String addSVer = prefs.getString(ADD_SHORTCUT_VER, "");

			if (!isAddShortcutsRemovedOrNotExists()) {
				LOG.i("BOOKER", "address shortcut file exists cur Ver= " + addSVer);
				if (hello.resp.addressShortcutVersion.compareToIgnoreCase(addSVer) != 0) {
					bRet = true;
				}
			}
			else {
				// remove the old ADD_SHORTCUT_VER entry if file removed
				saveAddShortcutVersion("");
			}
		}
		catch (Exception e) {
		}
		return bRet;
	}

	/**
	 * Treats a null or blank file name, or a null or blank version, as "no shortcut file on the
	 * server".
	 */
	boolean isAddShortcutsRemovedOrNotExists() {
		// consider file deleted or not existing if 
		// filename or version is null or empty string
		return (hello.resp.addressShortcutFilename == null 
				|| hello.resp.addressShortcutFilename.trim().length() == 0
				|| hello.resp.addressShortcutVersion == null 
				|| hello.resp.addressShortcutVersion.trim().length() == 0);
	}

	private void downloadVTImages() {
		try {
			new ImageDownloader().execute();
		}
		catch (Exception e) {
			LOG.i("BOOKER", "downloadAndSaveVTImages " + e.getMessage());
		}
	}

	public String addressShortcutFilename() {
		return hello.resp.addressShortcutFilename;
	}

	/**
	 * When no new file is needed, the shortcuts are parsed from the local copy that is already
	 * saved, so they are loaded after every sync either way.
	 */
	private void downloadAddShortcuts() {
		try {
			if (needToDownloadAddShortcuts()) {
				LOG.i("BOOKER", "Downloading new shortcut files");
				new AddShortcutsDownloader().execute();
			}
			else {
				LOG.i("BOOKER", "No need to download shortcut files");
				parseAddressShortcuts();
			}
		}
		catch (Exception e) {
			LOG.i("BOOKER", "downloadAddShortcuts " + e.getMessage());
		}
	}

	/**
	 * Called only from ImageDownloader.onPostExecute, so the version is saved once a download pass
	 * finishes without an outer error.
	 */
	private void saveVTImageVersion() {
		try {
			if (hello.resp.vehicleImageVersion != null) {
				SharedPreferences prefs = getSharedPreferences(VER_FILE, 0);
				prefs.edit().putString(VEH_IMG_VER, hello.resp.vehicleImageVersion).commit();				
			}
			else {
				LOG.i("BOOKER", "saveVTImageVersion NULL version string");		
			}
		}
		catch (Exception e) {
			LOG.i("BOOKER", "saveVTImageVersion " + e.getMessage());
		}
	}

	private void saveAddShortcutVersion(String addressShortcutVersion) {
		try {
			String s = addressShortcutVersion;
			// A null version is stored as "", which never equals a real server version, so the
			// next sync downloads again.
			if (s == null) {
				s = ""; // let them download add shortcuts next time
			}
			SharedPreferences prefs = getSharedPreferences(VER_FILE, 0);
			prefs.edit().putString(ADD_SHORTCUT_VER, s).commit();				
		}
		catch (Exception e) {
			LOG.i("BOOKER", "saveVTImageVersion error " + e.getMessage());
		}
	}

	/**
	 * With no file on the server, the shortcuts are reset to an empty set. Otherwise shortcuts.txt
	 * is read, its lines are joined with no separators, and the text is parsed as JSON. If the
	 * local file is missing, the previous shortcuts stay in place.
	 */
	private void parseAddressShortcuts() {
		if (isAddShortcutsRemovedOrNotExists()) {
			synchronized (addShortcuts) {
				addShortcuts = new AddressShortcut();
			}
		}
		else {
			String shortcutFileName = getAddShortcutFolder() + "/" + ADD_SHORTCUT_FILENAME;
			try {
				File f = new File(shortcutFileName);
				if (f.exists()) {
					LOG.i("BOOKER", "parsing address shortcut " + shortcutFileName);

					FileInputStream fin = new FileInputStream(shortcutFileName);
					BufferedReader br = new BufferedReader(new InputStreamReader(fin));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
					br.close();
					// The new object is swapped in while holding the lock of the old one, which is
					// the same lock getAddressShortcuts takes for its read.
					synchronized (addShortcuts) {
						addShortcuts = new AddressShortcut();
						// an empty file parses to null: the empty shortcuts stay
						AddressShortcut parsed = new Gson().fromJson(sb.toString(), AddressShortcut.class);
						if (parsed != null)
							addShortcuts = parsed;
						Log.i("BOOKER", "shortcuts" + sb.toString());
					}
				}
			}
			catch (Exception e) {
				LOG.i("BOOKER", "parseAddressShortcuts error " + e.getMessage());
			}
		}
	}

	public AddressShortcut getAddressShortcuts() {
		synchronized (addShortcuts) {
			return addShortcuts;
		}
	}

	/**
	 * Looks up the image name at the same index as getVehicleTypes. An index out of range is
	 * caught and leaves vtimg null, which gives the default drawable.
	 */
	public Bitmap getVehicleTypeImage(int index) {
		String vtimg = null;
		List<String> vtimgs = getVehicleImages(true);
		if (vtimgs != null) {
			try {
				vtimg = vtimgs.get(index);
			}
			catch (Exception e) {
			}
		}
		return _getVehicleTypeImage(vtimg);
	}

	/**
	 * Finds the position of the type by a case-insensitive match. For example, with types [Any,
	 * Saloon, Estate], "estate" gives index 2. An unmatched type runs idx up to the list size,
	 * which is out of range and so gives the default image.
	 */
	public Bitmap getVehicleTypeImage(String vehicleType) {
		List<String> vts = getVehicleTypes();
		int idx = 0;
		for (String vt : vts) {
			if (vt.toLowerCase().equalsIgnoreCase(vehicleType)) {
				break;
			}
			idx++;
		}
		return getVehicleTypeImage(idx);
	}

	/**
	 * Returns the stored image scaled to the size of the bundled "any" drawable, or that drawable
	 * itself when the name is blank, no file matches, or decoding fails.
	 */
	public Bitmap _getVehicleTypeImage(String vehicleType) {
		Bitmap vt = null;
		Bitmap def = BitmapFactory.decodeResource(getResources(), R.drawable.any);
		if (vehicleType != null && vehicleType.length() > 0) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = false;
				opts.inPurgeable = true;
				String vtfolder = getVTImageFolder();
				String fs = vtfolder + "/" + vehicleType; // exact file name (if matched with pre defined string values)
				File f = new File(fs);
				if (f.exists()) {
					vt = BitmapFactory.decodeFile(fs, opts);
				}
				else {
					String _vt = vehicleType;
					// The extension is stripped only when a dot appears after the first character.
					// For example, "Saloon.gif" becomes "Saloon", and then Saloon.png and
					// Saloon.jpg are tried in that order.
					int p = vehicleType.lastIndexOf('.');
					if (p > 0) {
						_vt = vehicleType.substring(0, p);
					}

					fs = vtfolder + "/" + _vt + ".png"; // PNG backup file
					f = new File(fs);
					if (f.exists()) {
						vt = BitmapFactory.decodeFile(fs, opts);
					}
					else {
						fs = vtfolder + "/" + _vt + ".jpg"; // JPG backup file
						f = new File(fs);
						if (f.exists()) {
							vt = BitmapFactory.decodeFile(fs, opts);
						}
					} 
				}
				// If no file was found, vt is still null here and the scaling call throws; the
				// catch then leads to the default image.
				vt = Bitmap.createScaledBitmap(vt, def.getWidth(), def.getHeight(), false);
				System.gc();
			}
			catch (Exception e) {
				vt = null;
			}
		}
		if (vt == null) {
			LOG.i("BOOKER", "VEHICLE IMAGE NULL");
			vt = def;
		}
		return vt;
	}

	/**
	 * Creates the vtimg folder under the app's private files directory the first time it is
	 * needed. getAddShortcutFolder does the same for addsc.
	 */
	private String getVTImageFolder() {
		File vtfolder = new File(getFilesDir(), VEH_IMG_FOLDER);
		if (!vtfolder.exists()) {
			vtfolder.mkdir();
		}
		return vtfolder.getAbsolutePath();
	}

	private String getAddShortcutFolder() {
		File asfolder = new File(getFilesDir(), ADD_SHORTCUT_FOLDER);
		if (!asfolder.exists()) {
			asfolder.mkdir();
		}
		return asfolder.getAbsolutePath();
	}

	public void initCurrentJob() {
		currentJob = new Job();
	}

	public boolean isReturnBooking() {
		return returnBooking;
	}
	
	public void setReturnBooking(boolean returnBooking) {
		this.returnBooking = returnBooking;
	}
	
	/**
	 * With updateRefs true, the job takes the reference list from the last sync itself, so both of
	 * them share one list; bookJobAgain passes false to keep the blank copies it built.
	 */
	public void initCurrentJob(Job aJob, boolean updateRefs) {
		currentJob = aJob;
		if (updateRefs) {
			currentJob.references = hello.resp.references;
		}
	}

	/**
	 * The access code from the sync reply drives the checks below: 1 offline, 2 account info
	 * wrong, 3 blacklisted, 4 user not activated, 5 session invalid. onTaskComplete treats only 0
	 * as a normal session.
	 */
	public boolean isAccountInfoWrong() {
		return (hello.resp.access == 2);
	}

	public boolean isAccountSupported() {
		return hello.resp.account;
	}

	public boolean isBlackListed() {
		return hello.resp.access == 3;
	}

	public boolean isCardSupported() {
		return hello.resp.card;
	}

	public boolean isCard3dSupported() {
		return hello.resp.card3d;
	}
	
	public boolean isCashSupported() {
		return hello.resp.cash;
	}

	public boolean isDestinationRequired() {
		return hello.resp.needDestination;
	}

	public boolean isDesitnationRequiredForCard() {
		return hello.resp.needDestinationCard;
	}

	public boolean isOffline() {
		return hello.resp.access == 1;
	}

	public boolean isUserNotActivated() {
		return hello.resp.access == 4;
	}

	public boolean isSessionInvalid() {
		return hello.resp.access == 5;
	}
	
	public String getOfflineMessage() {
		return hello.resp.offlineMessage;
	}

	public int advanceTimeLimit() {
		return hello.resp.advanceTimeLimit;
	}

	public boolean showFreeVehicles() {
		return hello.resp.freeVehicles;
	}

	public String termsAndConditionsLink() {
		return hello.resp.tandcURL;
	}

	public boolean canContactBuddy() {
		return hello.resp.buddy;
	}

	public String cardInfoText() {
		return hello.resp.cardInfoText;
	}

	public boolean voucherAccepted() {
		return hello.resp.voucher;
	}

	public boolean showTrackMeButton() {
		return hello.resp.trackme;
	}

	public List<String> cancelReasons() {
		return hello.resp.cancelReason;
	}

	/**
	 * A network that is still connecting counts as connected here and in isNetworkOnline.
	 */
	public boolean isWifiConnected() {
		ConnectivityManager connManager = 
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = 
			connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (ni != null && ni.isConnectedOrConnecting());
	}

	public boolean isNetworkOnline() {
		ConnectivityManager connManager = 
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		return (ni != null && ni.isConnectedOrConnecting());
	}

	/**
	 * False when no job is being built. Otherwise the server's quotation flag for the job's
	 * payment type decides. For example, paymentType 1 with cardQuotation true gives true.
	 */
	public boolean isQuoteSupported() {
		boolean supported = false;
		if (currentJob != null) {
			// payment types: 2 = account, 1 = card, 0 = cash
			supported = (currentJob.paymentType == 2 && hello.resp.accountQuotation
					|| currentJob.paymentType == 1 && hello.resp.cardQuotation
					|| currentJob.paymentType == 0 && hello.resp.cashQuotation);
			LOG.i("BOOKER", "isQuoteSupported : accQuote: " + (currentJob.paymentType == 2 && hello.resp.accountQuotation) + " cardQuote: " + (currentJob.paymentType == 1 && hello.resp.cardQuotation) + " cashQuote: " + (currentJob.paymentType == 0 && hello.resp.cashQuotation));
		}
		return supported;
	}

	/**
	 * False before the first successful sync. The elapsed time is counted in whole minutes,
	 * rounding down. For example, a sync at 10:00 checked at 10:25 gives 25, which is then
	 * compared with SERVER_SYNC_INTERVAL_MINS.
	 */
	public boolean isResyncRequired() {
		boolean req = false;
		if (lastSuccessfulSyncDate != null) {
			Date d = new Date();
			long em = ((d.getTime() - lastSuccessfulSyncDate.getTime()) / (1000 * 60));
			if (em >= SeldalioDefs.SERVER_SYNC_INTERVAL_MINS) {
				req = true;
			}
		}
		return req;
	}

	public boolean isRingBackSupported() {
		return hello.resp.ringback;
	}

	public boolean isSynched() {
		return isSynched;
	}

	public boolean isTextBackSupported() {
		return hello.resp.textback;
	}
	
	public boolean canEditJobs() {
		return hello.resp.canEdit;
	}

	public boolean canCancelJobs() {
		return hello.resp.canCancel;
	}

	public boolean isFeedBackEnabled() {
		return hello.resp.jobFeedback;
	}

	public boolean isTelephonySupported() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	public String getFaceBookLink() {
		String fbl = null;
		if (hello != null && hello.resp != null) {
			fbl = hello.resp.facebookLink;
		}
		return fbl;
	}

	public String getTwitterLink() {
		String twl = null;
		if (hello != null && hello.resp != null) {
			twl = hello.resp.twitterLink;
		}
		return twl;
	}

	public String getTandCLink() {
		return hello.resp.tandcURL;
	}
	
	/**
	 * Loads the stored user and settings first, so that later steps and any sync can read them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// initialize userinfo
		UserInfo.getInstance().load();

		// initialize settings
		DefaultSettings.getInstance().load();
		// An empty default vehicle type is filled with the any_vehicle label, which matches index
		// 0 of getVehicleTypes.
		if (DefaultSettings.getInstance().getSettings().def_vehicle_type.length() == 0) {
			DefaultSettings.getInstance().getSettings().def_vehicle_type 
				= getString(R.string.any_vehicle);
		}

		// Sent as the id of every Hello request in SyncServer.
		deviceGuid = new DeviceUuidFactory(this).getDeviceUuid();		

		// AppCenter SDK setup
		AppCenter.start(this, getString(R.string.app_center_analytics_secret), Analytics.class, Crashes.class);

		LOG.i("Booker", "On Create is called");
		
		if (FIRE_LOC_BOOSTER) {
			fireLocationListenerBooster();
		}
	}

	/**
	 * Receives the Hello reply sent by SyncServer. A null or error reply resets hello to a blank
	 * one and marks the app unsynced. Any other reply counts as a successful sync.
	 */
	@Override
	public void onTaskComplete(String result) {
		LOG.i("Booker", "HelloResp: " + result + "len=" + result.length());
		Object resp = hello.response(result);
		if (resp != null && !hello.isErrorObj(resp)) {
			// For an offline reply, only access and offlineMessage are copied into a fresh Hello,
			// so the other feature flags come from a blank response.
			if (hello.isOfflineObj(resp)) {				
				hello = new Hello();
				Verb.Offline off = (Verb.Offline)resp;
				hello.resp.access = off.access;
				hello.resp.offlineMessage = off.offlineMessage;
			}
			else {
				hello.resp = (Hello.HelloResponse)resp;
			}
			synchronized (this) {
				isSynched = true;
			}
			lastSuccessfulSyncDate = new Date();
			// Only access code 0 starts the follow-up requests. Code 5 counts as not synced, even
			// though the sync time was already stamped.
			if (hello.resp != null && hello.resp.access == 0) {
				checkVoucherAvailable();
				downloadVTImages();
				downloadAddShortcuts();				
			} else if (hello.resp.access == 5) {
				isSynched = false;
			}
		}
		else {
			hello = new Hello();
			isSynched = false;
		}
		// The listener hears the final flag, so a screen that checks isSynched afterwards sees the
		// same value.
		if (syncServerListener != null) {
			syncServerListener.ServerSynched(isSynched);
		}
	}

	public void setAccRefs(List<References> references) {
		hello.resp.references = references;
	}

	/**
	 * The context must implement SyncServerListener, or the cast throws ClassCastException. Every
	 * call starts a new Hello, so until the reply arrives the accessors read a blank response.
	 */
	public void SyncServer(Context context, boolean backgroundSync) {
		hello = new Hello();
		syncServerListener = (SyncServerListener)context;
		Settings s = DefaultSettings.getInstance().getSettings();
		// Payment type 2 is account payment; only then do the stored account name, user name and
		// password go into the request.
		if (s.def_payment_type == 2) {
			hello.req.user = new AccountUser();
			hello.req.user.account = s.acc_name;
			hello.req.user.username = s.acc_user_name;
			hello.req.user.password = s.acc_user_pwd;
		}

		User u = UserInfo.getInstance().getUser();
		hello.req.userID = u.userID;
		
		// A session is sent only if a non-empty one is stored.
		if (u.session != null && u.session.length() > 0) {
			hello.req.session = u.session;
		}

		hello.req.id = deviceGuid;
		jsonReq = new JsonReqRespHandler(this);
		// The foreground flag passed to the handler is the opposite of backgroundSync, and it goes
		// with the syncing_with_server text.
		jsonReq.sendJSON(context, hello, (!backgroundSync), context.getString(R.string.syncing_with_server));
	}

	public void SyncServer(Context context) {
		SyncServer(context, false);
	}

	public void callTaxiCompany() {
		String phoneNum = "";
		try {
			phoneNum = customerPhoneNumber();
			// Strips spaces and dashes. For example, "01 234-567" becomes tel:01234567. Any
			// failure, such as no app that can place the call, is only logged.
			phoneNum = phoneNum.replaceAll(" ", "").replaceAll("-", "").trim();                        
			Intent call = new Intent(Intent.ACTION_CALL);
			call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			String tel = "tel:" + phoneNum;
			call.setData(Uri.parse(tel));
			startActivity(call);
		}        
		catch (Exception e) {
			LOG.e("BOOKER", "callTaxiCompany " + phoneNum + " " + e.getMessage());
		}
	}

	public Spanned needHelpCallLink() {
		if (needHelpCallLink == null) {
			String needHelpCallus = getString(R.string.need_help) + " " + getString(R.string.call_us);
			needHelpCallLink = getCallLink(needHelpCallus);
		}
		return needHelpCallLink;
	}

	/**
	 * Wraps the text in a small HTML anchor to the cleaned tel: number, so a TextView that handles
	 * links can dial it.
	 */
	public Spanned getCallLink(String displayText) {
		String phoneNum = customerPhoneNumber().replaceAll(" ", "").replaceAll("-", "").trim();
		phoneNum = "tel:" + phoneNum;
		Spanned callLink = Html.fromHtml(
				"<small><a href=" + phoneNum + ">" +
						displayText +
				"</a></small>");
		return callLink;
	}

	public void openFaceBook() {
		String fbLink = getFaceBookLink();
		if (fbLink != null && fbLink.length() > 0) {
			try {
				Uri u = Uri.parse(fbLink);
				String ls = u.getLastPathSegment();
				if (ls == null || ls.length() == 0) {
					throw new Exception();
				}
				else {
					if (ls.matches("^[0-9]+$")) {
						String fb = "fb://page/";
						_openFaceBook(fb + ls, false);
					}
					else {
						if (ls.contains("?") || ls.contains("=")) {
							_openFaceBook(fbLink, false);
						}
						else {
							// look up the page id for this name through the graph API
							Toast.makeText(getApplicationContext(), R.string.please_wait_message, Toast.LENGTH_SHORT).show();
							new FBIDGrabber().execute(ls);
						}
					}
				}
			}
			catch (Exception e) {
				_openFaceBook(fbLink, true);
			}
		}
	}    

	private void _openFaceBook(String fbLink, boolean caughtException) {
		try {
			String _fbLink = fbLink;
			if (caughtException) {
				if (!_fbLink.startsWith("http://") && !_fbLink.startsWith("https://")) {
					_fbLink = "http://" + _fbLink;
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_fbLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}
		catch (Exception e) {
			String _fbLink = getFaceBookLink();
			if (!_fbLink.startsWith("http://") && !_fbLink.startsWith("https://")) {
				_fbLink = "http://" + _fbLink;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_fbLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}
	}

	public void openTwitter() {
		try {
			String twLink = getTwitterLink();
			if (twLink != null && twLink.length() > 0) {
				try {
					Uri u = Uri.parse(twLink);

					// take screen_name or user_id from the link query
					// and open twitter at twitter://user?...
					String user = null;
					if (twLink.contains("?")) {					
						if (twLink.contains("screen_name")) {
							user = "screen_name=" + u.getQueryParameter("screen_name");
						}
						else if (twLink.contains("user_id")) {
							user = "user_id=" + u.getQueryParameter("user_id");
						}
						if (user != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?" + user));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							startActivity(intent);
						}
						else {
							throw new Exception();
						}
					}
					else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twLink));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						startActivity(intent);
					}
				}
				catch (Exception ex2) {
					if (!twLink.startsWith("http://") && !twLink.startsWith("https://")) {
						twLink = "https://" + twLink;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twLink));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);                
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Falls back to "0.0" if the package info can't be read; packageName() falls back to "appName"
	 * in the same way.
	 */
	public String versionName() {
		String versionName = "0.0";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
		} 
		catch (Exception e) {
		}
		return versionName;
	}

	public String packageName() {
		String packageName = "appName";
		try {
			packageName = getPackageManager().getPackageInfo(getPackageName(), 0 ).packageName;
		} 
		catch (Exception e) {
		}
		return packageName;
	}

	public boolean refreshBookings() {
		boolean rf = refreshBookings;
		refreshBookings = false;
		return rf;
	}

	/**
	 * Returns the display name of the first contact whose number matches. It returns null for a
	 * null number, for no match, or when the query fails, for example without contacts permission.
	 */
	public String getContactListName(String number) {
		String name = null;
		if (number != null) {
			String[] projection = { ContactsContract.Contacts.DISPLAY_NAME }; 
			try {
				Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)); 
				Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null); 
				if (cursor != null)  { 
					if (cursor.moveToFirst()) { 
						name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					}
					cursor.close();
				}
			}
			catch (Exception ex) {
			}
		}
		return name;
	}

	/**
	 * Copies a past job into a new current job and opens the booking screen. The checks run in
	 * this order: unresolved job, blacklist, offline, sync, then active job limit. The first one
	 * that fails shows its own OK dialog instead.
	 */
	public void bookJobAgain(final Job job, boolean returnJob, boolean edit, Context context, FragmentManager manager) {
		if (JobBookings.getInstance().getUnresolvedJob() == null) {
			if (!isBlackListed()) {
				if (!isOffline()) {
					if (isSynched()) {
						if (!JobBookings.getInstance().isActiveJobLimitReached()) {
							final Job j = job;
							setReturnBooking(returnJob);
							Job newJob = new Job();
							// A return booking swaps the ends and reverses the vias. For example,
							// A to B via C and D becomes B to A via D and C.
							newJob.pickup = returnJob == true ? j.dropoff : j.pickup;
							newJob.dropoff = returnJob == true ? j.pickup : j.dropoff;

							if (job.vias != null) {
								for (int i = 0; i < job.vias.getCount(); i ++) {
									newJob.vias.addVia(j.vias.getAddress(i));
								}
								if (returnJob) {
									newJob.vias.reverse();
								}
							}

							newJob.paymentType = j.paymentType;
							LOG.i("BOOKER", "paymentType: " + newJob.paymentType);
							if (j.paymentType == 2) {// Account payment: copy account details and booking references from the original job
								newJob.user = new AccountUser(j.user);
								newJob.references = new ArrayList<References>();

								// Copy the references but with blank refValue
								int refSize = j.references.size();
								for (int i = 0; i < refSize; i++) {
									References r = new References();
									r.refValue = "";
									r.mandatory = j.references.get(i).mandatory;
									r.reference = j.references.get(i).reference;
									newJob.references.add(r);
								}
							}
							else if (j.paymentType == 1) {// Card payment: copy card details from the original job
								// A card job with no card details still gets an empty CreditCard.
								if (j.card != null) {
									newJob.card = new CreditCard(j.card);
								}
								else {
									newJob.card = new CreditCard();
								}
							}
							refreshBookings = true; // notify list view to refresh

							newJob.vehicleType = j.vehicleType;
							newJob.pickuptime = j.pickuptime;

							// Notes and the id of the replaced job are carried over only when
							// editing.
							if (edit) {
								newJob.notes = j.notes;
								newJob.replaces = j.replaces;
							}              

							// Ringback TextBack
							newJob.ringback = j.ringback;
							newJob.textback = j.textback;
							// Ringback and textback are never both set on the new job; when both
							// were on, ringback is kept.
							if (newJob.ringback && newJob.textback) {
								newJob.textback = false;
							}
							// Buddy
							Settings s = DefaultSettings.getInstance().getSettings();
							// Buddy details come from the current settings, not from the old job,
							// and only when a buddy phone is stored.
							if (s.buddy_phone != null && s.buddy_phone.length() > 0) {
								newJob.buddy = s.buddy_phone;
								newJob.buddyArriveText = s.buddyArriveText;
								newJob.buddyCompleteText = s.buddyCompleteText;
							}

							if (returnJob) {
								Analytics.trackEvent(getString(R.string.aca_booking_return));
							}

							getInstance().initCurrentJob(newJob, false);
							Intent i = new Intent(context, SeldalioSharedBookJobActivity.class);
							i.putExtra("RETURN_BOOKING", returnJob);
							i.putExtra("BOOK_AGAIN", true);
							// CLEAR_TOP reuses an existing booking screen in the task and closes
							// the screens above it.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(i);
						}
						else {
							SeldalioSharedAlertDialogFragment adf = 
									SeldalioSharedAlertDialogFragment.instance(
											0, 
											getString(R.string.active_job_limit_reached), 
											null, 
											SeldalioSharedAlertDialogFragment.BUTTON_OK, 
											0);
							adf.show(manager, null);
						}
					}
					else {
						SeldalioSharedAlertDialogFragment adf = 
								SeldalioSharedAlertDialogFragment.instance(
										0, 
										getString(R.string.error_in_sync), 
										null, 
										SeldalioSharedAlertDialogFragment.BUTTON_OK, 
										0);
						adf.show(manager, null);
					}
				}              
				else {
					String offMsg = getOfflineMessage();
					if (offMsg == null || offMsg.trim().length() == 0) {
						offMsg = getString(R.string.system_offline);
					}
					SeldalioSharedAlertDialogFragment adf = 
							SeldalioSharedAlertDialogFragment.instance(
									0, 
									offMsg, 
									null, 
									SeldalioSharedAlertDialogFragment.BUTTON_OK, 
									0);
					adf.show(manager, null);
				}
			}
			else {
				String msg = getString(R.string.device_blacklisted) + " " + getString(R.string.company_name);
				SeldalioSharedAlertDialogFragment adf = 
						SeldalioSharedAlertDialogFragment.instance(
								0, 
								msg, 
								null, 
								SeldalioSharedAlertDialogFragment.BUTTON_OK, 
								0);
				adf.show(manager, null);
			}
		}
		else {
			SeldalioSharedAlertDialogFragment adf = 
					SeldalioSharedAlertDialogFragment.instance(
							0, 
							getString(R.string.unresolved_job_exists), 
							null, 
							SeldalioSharedAlertDialogFragment.BUTTON_OK, 
							0);
			adf.show(manager, null);
		}
	}

	/**
	 * Blends each channel toward white by factor and keeps alpha. For example, red 100 with factor
	 * 0.5 gives (100*0.5/255+0.5)*255 = 177.5, which becomes 177. Factor 0 keeps the color and
	 * factor 1 gives white.
	 */
	public static int lighter(int color, float factor) {
		int red = (int)((Color.red(color) * (1 - factor) / 255 + factor) * 255);
		int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
		int blue  = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
		return Color.argb(Color.alpha(color), red, green, blue);
	}

	/**
	 * Downloads each image name from the content URL, re-encodes it, and saves it under the same
	 * name in vtimg. A failure on one image is logged and the next one is tried.
	 */
	private class ImageDownloader extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String contentUrl = BaseUrlDecider.getInstance().getContentUrl();
				List<String> vtimgs = getVehicleImages(false);
				if (vtimgs != null && vtimgs.size() > 0) {
					String vtFolder = getVTImageFolder();
					for (String s : vtimgs) {						
						try {
							String url = contentUrl + s;
							URL u = new URL(url);
							InputStream in = u.openConnection().getInputStream();
							Bitmap b = BitmapFactory.decodeStream(in);
							in.close();
							if (b != null) {
								boolean jpg = false;
								// A name ending in jpg or jpeg is saved as JPEG at quality 80.
								// Every other name is saved as PNG, where the quality value has no
								// effect.
								if (s.toLowerCase(Locale.getDefault()).endsWith("jpg")
										|| s.toLowerCase().endsWith("jpeg")) {
									jpg = true;
								}
								String fn = vtFolder + "/" + s;
								LOG.i("BOOKER", "downloading vt " + fn);
								FileOutputStream fo = new FileOutputStream(fn);								
								b.compress(jpg == true ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 80, fo);
								fo.close();
								b.recycle();
							}
							Thread.sleep(2);	
						}
						catch (Exception e) {
							LOG.e("BOOKER", "ImageDownloader exception in downloading " + e.getMessage());
						}
					}
				}
				else {
					LOG.e("BOOKER", "ImageDownloader no VT images");
				}
			}
			catch (Exception e) {
				LOG.e("BOOKER", "ImageDownloader " + e.getMessage());
				return false;
			}
			// True is also returned when some images failed or the list was empty, so the version
			// is saved in those cases too.
			return true;
		}

		/**
		 * Runs on the main thread after doInBackground finishes.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				saveVTImageVersion();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the named shortcut file from the content URL and writes it to shortcuts.txt in
	 * UTF-8. Lines are joined with no separators. It returns false when no file is named or any
	 * step fails.
	 */
	private class AddShortcutsDownloader extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (addressShortcutFilename() != null && addressShortcutFilename().length() > 0) {

					String _url = BaseUrlDecider.getInstance().getContentUrl(); 
					_url += addressShortcutFilename();					
					URL url = new URL(_url);
					int BUFFER_SIZE = 8192;
					BufferedReader buf = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"), BUFFER_SIZE);
					String contents = "";
					String line;
					while ((line = buf.readLine()) != null) {
						contents += line;
					}
					buf.close();
					String shortcutFileName = getAddShortcutFolder() + "/" + ADD_SHORTCUT_FILENAME;
					LOG.i("BOOKER", "saving address shortcut to " + shortcutFileName);
					FileOutputStream fo = new FileOutputStream(shortcutFileName);
					OutputStreamWriter out = new OutputStreamWriter(fo, "UTF-8");
					BufferedWriter bw = new BufferedWriter(out, BUFFER_SIZE);
					bw.write(contents);
					bw.close();
					out.close();
					fo.close();
				}
				else {
					return false;
				}
			}
			catch (Exception e) {
				LOG.e("BOOKER", "AddShortcutsDownloader " + e.getMessage());
				return false;
			}

			return true;
		}

		/**
		 * The version is saved only after the file is written, and the new file is parsed right
		 * away.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				saveAddShortcutVersion(hello.resp.addressShortcutVersion);
				parseAddressShortcuts();
			}
			super.onPostExecute(result);
		}
	}

	public void setCard3dDialogOpen(boolean card3DOpen, Dialog card3dDialog) {
		this.card3DOpen = card3DOpen;
		this.card3dDialog = card3dDialog;
	}
	
	/**
	 * Does nothing when no dialog is recorded. Otherwise it cancels the dialog and clears both the
	 * dialog and the open flag.
	 */
	public void cancelCard3dDialog() {
		try {
			if (card3dDialog != null) {
				card3dDialog.cancel();
				card3dDialog = null;
				card3DOpen = false;
			}			
		}
		catch (Exception e) {
		}	
	}

	public boolean isCard3DDialogOpen() {
		return card3DOpen;
	}
	
	public void setSettingFragment(SeldalioSharedSettingsFragment settingFragment) {
		this.settingFragment = settingFragment;		
	}	

	public SeldalioSharedSettingsFragment getSettingFragment() {
		return settingFragment;		
	}

	public String getBuddyInfoTextHtml() {
		String infoText = getString(R.string.buddy_info_text);
		return infoText;
	}	

	/**
	 * Builds a notification from the data payload of a push message. The "body" entry holds JSON
	 * for the payload and "title" holds the title. Actions 1 to 4 open the previous bookings
	 * screen with extras about the job.
	 */
	public static class CustomFirebaseMessagingService extends FirebaseMessagingService {


		@Override
		public void onCreate() {
			LOG.i("BOOKER","onCreate called on CustomFirebaseMessagingService");
			super.onCreate();
		}

		@Override
		public void onMessageReceived(RemoteMessage remoteMessage) {

			Log.d("BOOKER", "From: " + remoteMessage.getFrom());
			Log.d("BOOKER", "Notification Data: " + remoteMessage.getData());

			// The body is read as a JSON string; a message without it gives a null payload and the
			// next call throws.
			pushNotificationPayload p = new Gson().fromJson(
					remoteMessage.getData().get("body"),
					pushNotificationPayload.class
					);


			String title = remoteMessage.getData().get("title");
			p.setTitle(title);

			// The vibration pattern waits 0 ms, vibrates 1 s, pauses 1 s, then vibrates 1 s.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
							.setContentTitle(p.getTitle())
							.setContentText(p.getText())
							.setVibrate(new long[] {0, 1000, 1000, 1000 })
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setStyle(new NotificationCompat.BigTextStyle().bigText(p.getText()));

			Intent resultIntent = new Intent(this, SeldalioSharedActivity.class);

			// Any non-blank sound value plays the device's default notification sound; the value
			// itself isn't used.
			if (p.getSound() != null && p.getSound().trim().length() > 0) {
				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mBuilder.setSound(alarmSound);
			}

			// action 1: book again
			if (p.getSeldalioAction() == 1) {
				int id = p.getSeldalioJob();

				resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				resultIntent.putExtra("REBOOK_JOB", id);
			}
			
			// action 2: start tracking
			if (p.getSeldalioAction() == 2) {
				int id = p.getSeldalioJob();

				resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				resultIntent.putExtra("TRACK_JOB", id);
			}

			// action 3: view job
			if (p.getSeldalioAction() == 3) {
				int id = p.getSeldalioJob();
				resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				resultIntent.putExtra("VIEW_JOB", id);
				// Status 6 also asks the screen to show feedback, here and in action 4.
				if (p.getSeldalioStatus() == 6) {
					resultIntent.putExtra("SHOW_FEEDBACK", true);
				}
				resultIntent.putExtra("REFRSH_STATUS", true);
			}

			// action 4: refresh job
			if (p.getSeldalioAction() == 4) {
				int id = p.getSeldalioJob();
				resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
				resultIntent.putExtra("VIEW_JOB", id);				
				resultIntent.putExtra("REFRSH_STATUS", true);

				if (p.getSeldalioStatus() == 6) {
					resultIntent.putExtra("SHOW_FEEDBACK", true);
				}
			}


			// A unique action for each message makes every intent distinct, so FLAG_UPDATE_CURRENT
			// with request code 0 doesn't reuse an earlier notification's pending intent and
			// extras.
			resultIntent.setAction(
					Long.toString(
							System.currentTimeMillis()) + p.getSeldalioUuid()
					);


			PendingIntent resultPendingIntent =
					PendingIntent.getActivity(
							getApplicationContext(),
							0,
							resultIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

			// Action 0 gets a pending intent with an empty intent instead of one that opens the
			// app.
			if (p.getSeldalioAction() != 0) {
				mBuilder.setContentIntent(resultPendingIntent);
			}
			else {
				mBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
			}

			mBuilder.setAutoCancel(true);

			// A fixed id means each new notification replaces the one shown before.
			int mNotificationId = 1;

			NotificationManager mNotifyMgr =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Android O and later need a channel for the notification to be shown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelId = getString(R.string.default_notification_channel_id);
				NotificationChannel channel = new NotificationChannel(channelId,
						getString(R.string.default_notification_channel_name),
						NotificationManager.IMPORTANCE_DEFAULT);
				mNotifyMgr.createNotificationChannel(channel);
				mBuilder.setChannelId(channelId);
			}

			mNotifyMgr.notify(mNotificationId, mBuilder.build());
		}
	}

	public static class CustomFirebaseInstanceService extends FirebaseInstanceIdService {

		@Override
		public void onCreate() {
			LOG.i("BOOKER","Refreshed token service created");
			super.onCreate();
		}

		/**
		 * Stores a non-null refreshed token in the settings and saves them.
		 */
		@Override
		public void onTokenRefresh() {
			String refreshedToken = FirebaseInstanceId.getInstance().getToken();
			LOG.i("BOOKER", "Refreshed token received: " + (refreshedToken != null));

			if (refreshedToken != null) {
				DefaultSettings.getInstance().getSettings().fcm_registration_token = refreshedToken;
				DefaultSettings.getInstance().update();
			}

			super.onTokenRefresh();
		}

	}

	private class FBIDGrabber extends AsyncTask<String, Void, Void> {

		class FBID {
			public String id;
			public String username;
		}

		String fbgraph = "http://graph.facebook.com/";

		@Override
		protected Void doInBackground(String... params) {

			HttpParams myParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(myParams, 10000);
			HttpConnectionParams.setSoTimeout(myParams, 10000);
			HttpClient client = new DefaultHttpClient(myParams);
			HttpGet httpGet = new HttpGet(fbgraph + params[0]);

			String link = null;
			HttpResponse httpResp;
			try {
				httpResp = client.execute(httpGet);
				HttpEntity httpEntity = httpResp.getEntity();
				if (httpEntity != null) {
					String _resp = EntityUtils.toString(httpEntity);
					// Quotes and case are dropped before the check, so a reply that starts with
					// {error: is skipped.
					if (!_resp.replace("\"", "").trim().toLowerCase(Locale.getDefault()).matches("^\\{error:.*")) {
						FBID fbid = new Gson().fromJson(_resp, FBID.class);
						// The id is used only when the returned username matches the requested
						// name, ignoring case.
						if (fbid != null && fbid.username != null 
								&& fbid.username.compareToIgnoreCase(params[0]) == 0 && fbid.id != null) {
							link = "fb://page/" + fbid.id;
							LOG.i("BOOKER", "fb link " + link);
						}
					}
				}
			} 
			catch (Exception e) {
				link = null;
			}
			_openFaceBook((link == null ? getFaceBookLink() : link), false);
			return null;
		}
	}

	/**
	 * Does nothing for a user id of 0 or less. Otherwise it cancels an earlier voucher request
	 * that is still running and sends a new one, and its reply goes to updateVoucherAvailable.
	 */
	public void checkVoucherAvailable() {
		Vouchers vouchers = new Vouchers();
		int userId = UserInfo.getInstance().getUser().userID;
		if (userId > 0) {
			vouchers.req.userID = userId;
			if (jsonVoucherReqHandler != null && !jsonVoucherReqHandler.isCancelled()) {
				jsonVoucherReqHandler.cancel(true);
			}
			jsonVoucherReqHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
				@Override
				public void onTaskComplete(String result) {
					LOG.i("BOOKER", "Vouchers application: " + result);
					updateVoucherAvailable(result);
				}
			});
			jsonVoucherReqHandler.sendJSON(SeldalioSharedApplication.this, vouchers, false, null);
		}
	}

	/**
	 * Sets the flag to true only when the reply lists at least one voucher with a non-empty
	 * validFrom. For example, vouchers with validFrom "" and "2" give true. A null, error or
	 * offline reply, or an empty list, gives false.
	 */
	public void updateVoucherAvailable(String result) {
		Vouchers vouchers = new Vouchers();
		Object obj = vouchers.response(result);
		if (obj != null && !vouchers.isErrorObj(obj)) {
			if (!vouchers.isOfflineObj(obj)) {

				vouchers.resp = (Vouchers.voucherResponse) obj;
				if (vouchers.resp.vouchers != null && vouchers.resp.vouchers.size() > 0) {
					setIsVoucherAvailable(false);
					for (Voucher v : vouchers.resp.vouchers) {
						if (!v.validFrom.equals("")) {
							// Set to true if there is a voucher with a start date
							setIsVoucherAvailable(true);
							break;
						}
					}
				} else {
					setIsVoucherAvailable(false);
				}
			} else {
				setIsVoucherAvailable(false);
			}
		} else {
			setIsVoucherAvailable(false);
		}
	}

	public boolean isVoucherAvailable() {
		return voucherAvailable;
	}

	public void setIsVoucherAvailable(boolean voucherAvailable) {
		this.voucherAvailable = voucherAvailable;
	}
}
