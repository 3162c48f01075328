/*
 * Tests the screen that tracks a booked job. trackBooking signs in a new user, books a cash job
 * through BookingsTest.book and launches the app. It then opens Bookings from the drawer, the
 * first active booking, and Track. Each test changes the server's job (assign, moveVehicle,
 * setStatus) and advances the app by POLL, one status poll period, so the screen reloads before
 * the assertions. Checks read view texts through shown, the map's markers and route, and the
 * outgoing call intents. The Contacts provider answers the contact picks made by Track me.
 */
package com.seldalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import bookingserver.BookingServer;
import host.AppHost;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.seldalio.common.Address;
import com.seldalio.job.Job;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedJobTrackActivity;
import com.seldalio.verbs.TrackMe;

/** Tracking a booked job (issue 12): from the booking's details -> Track, against the booking-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	/**
	 * Each AppHost.run(POLL) covers exactly one more status request.
	 */
	static final int POLL = 30000;	// jobstatus every 30 s off Wi-Fi
	BookingServer server;
	Application app;

	@Before
	public void setUp() {
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
		app = RuntimeEnvironment.getApplication();
		// Location and storage are granted in advance so the tracking screen does not stop to ask
		// for them.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static Address address(String a, double lat, double lng) {
		Address x = new Address();
		x.address = a;
		x.latitude = lat;
		x.longitude = lng;
		return x;
	}

	/** Signed in with a cash booking made as the booking screen makes it (quote, book, store the job);
	 *  then main screen -> Bookings -> the booking's details -> Track. */
	Job trackBooking(Address... vias) throws Exception {
		// n is below 100000000 and padded to eight digits, so the phone is "077" plus eight
		// digits, eleven characters in all.
		long n = System.nanoTime() % 100000000L;
		AppHost.signedInUser("Tess Tracker", "track" + n + "@example.com", "077" + String.format("%08d", n), "secret12");
		Job job = BookingsTest.book(0, address("Euston Road, London N1 9AL", 51.5308, -0.1238),
				address("Praed Street, London W2 1HQ", 51.5154, -0.1755), vias);
		AppHost.launch();
		AppHost.run(10000);
		// Drawer position 1 is Bookings, the page also named by SET_FRAG 1 below.
		click(R.id.listview_drawer, 1);
		click(R.id.listViewActiveBookings, 0);
		AppHost.top().findViewById(R.id.buttonBookedViewTrackVehicle).performClick();
		AppHost.run(5000);	// polls at 0 s, then every POLL: each wait of POLL ends 5 s after a poll
		assertTrue(AppHost.top() instanceof SeldalioSharedJobTrackActivity);
		return job;
	}

	static void click(int list, int pos) {
		ListView lv = (ListView) AppHost.top().findViewById(list);
		// The row view is built from the adapter, and the item id comes from the adapter too, as a
		// real tap would give.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		AppHost.run(2000);
	}

	/** the text a view shows, null when it is not shown */
	static String shown(int id) {
		View v = AppHost.top().findViewById(id);
		// Visible text views give their text and other visible views give "", so assertNotNull
		// works for image buttons. Any view that is not VISIBLE gives null.
		return v.getVisibility() != View.VISIBLE ? null : v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	static GoogleMap map() {
		return ((SupportMapFragment) ((SeldalioSharedJobTrackActivity) AppHost.top()).getSupportFragmentManager().findFragmentById(R.id.mapviewGpsTrack)).map;
	}

	static List<String> markers() {
		List<String> l = new ArrayList<>();
		for (Marker m : map().markers)
			l.add(m.position.latitude + "," + m.position.longitude);
		return l;
	}

	/** the picture of the marker at lat,lng */
	static int icon(double lat, double lng) {
		// Compares coordinates exactly and gives 0 when no marker sits at that point.
		for (Marker m : map().markers)
			if (m.position.latitude == lat && m.position.longitude == lng)
				return m.icon.resourceId;
		return 0;
	}

	static List<String> calls() {
		List<String> l = new ArrayList<>();
		for (Intent i : AppHost.outside)
			if (Intent.ACTION_CALL.equals(i.getAction()))
				l.add(i.getData().toString());
		return l;
	}

	@Test
	public void tracksTheVehicleUntilTheJobEnds() throws Exception {
		// Booked with one via point, which sits between pickup and dropoff on the predicted route.
		Job job = trackBooking(address("Melton Street, London NW1 2RT", 51.5282, -0.1337));
		assertEquals("Booked " + job.jobid, shown(R.id.textViewTrackJobStatus));
		// After the vehicle is assigned, one poll fills in the driver, vehicle, ETA and the
		// vehicle's marker.
		server.assign(job.jobid, "C1");
		AppHost.run(POLL);
		assertEquals("Your driver: Sam Carter", shown(R.id.textViewTrackYourDriver));
		assertEquals("Badge: 1041", shown(R.id.textViewTrackVehDriverBadge));
		assertEquals("Toyota Prius", shown(R.id.textViewTrackVehInfo));
		assertEquals("LX19 ABC", shown(R.id.TextViewTrackRegNo));
		assertEquals("1\nmin", shown(R.id.tvEstTime));
		assertTrue(markers().contains("51.529,-0.125"));
		assertEquals(R.drawable.pickup_icon_v2, icon(51.5308, -0.1238));
		assertEquals(R.drawable.dropoff_icon_v2, icon(51.5154, -0.1755));
		// the predicted route from the server's deltas: pickup, via, dropoff
		List<LatLng> route = map().polylines.get(0).points;
		// Point 1 of the route is the via and point 2 the dropoff.
		assertEquals(51.5282, route.get(1).latitude, 1e-9);
		assertEquals(-0.1337, route.get(1).longitude, 1e-9);
		assertEquals(51.5154, route.get(2).latitude, 1e-9);
		assertEquals(-0.1755, route.get(2).longitude, 1e-9);

		server.moveVehicle("C1", 51.5300, -0.1240);
		AppHost.run(POLL);
		// After a move, the marker is at the new position only.
		assertTrue(markers().contains("51.53,-0.124"));
		assertFalse(markers().contains("51.529,-0.125"));

		// Status 6 makes the screen show the completed-or-cancelled alert.
		server.setStatus(job.jobid, 6);
		AppHost.run(POLL);
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your booking is complete or cancelled", shadowOf(end).getMessage().toString());
		AppHost.run(2 * POLL);	// tracking has stopped: no second alert
		assertSame(end, ShadowAlertDialog.getLatestAlertDialog());
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.run(1000);
		assertTrue(AppHost.top() instanceof SeldalioSharedActivity);
		assertEquals(1, AppHost.top().getIntent().getIntExtra("SET_FRAG", -1));	// Bookings
	}

	@Test
	public void screenFollowsTheStatus() throws Exception {
		Job job = trackBooking();
		server.setStatus(job.jobid, 3);	// accepted, no vehicle known yet: no driver info, no track me
		AppHost.run(POLL);
		assertNull(shown(R.id.textViewTrackYourDriver));
		assertNull(shown(R.id.ImageTrackShowInfo));
		assertNull(shown(R.id.tvCallDriver));
		assertNotNull(shown(R.id.tvCallOffice));

		server.assign(job.jobid, "C3");
		server.setStatus(job.jobid, 4);	// arrived: driver shown, no ETA
		AppHost.run(POLL);
		assertEquals("Your driver: Tom Okafor", shown(R.id.textViewTrackYourDriver));
		assertNull(shown(R.id.tvEstTime));
		assertNotNull(shown(R.id.ImageTrackShowInfo));
		assertNotNull(shown(R.id.tvCallDriver));

		// Status 7 gives the cancelled message instead of the completed-or-cancelled one.
		server.setStatus(job.jobid, 7);
		AppHost.run(POLL);
		assertEquals("Your booking has been cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void callsTheDriverOrTheOfficeOnlyWhenAllowed() throws Exception {
		Job job = trackBooking();
		server.assign(job.jobid, "C2");
		AppHost.run(POLL);
		SeldalioSharedJobTrackActivity track = (SeldalioSharedJobTrackActivity) AppHost.top();
		String[] perm = {Manifest.permission.CALL_PHONE};
		track.findViewById(R.id.tvCallDriver).performClick();
		// Calling the driver first asks for CALL_PHONE with request code 202.
		assertEquals(202, shadowOf(track).getLastRequestedPermission().requestCode);
		// A denied result places no call.
		track.onRequestPermissionsResult(202, perm, new int[]{PackageManager.PERMISSION_DENIED});
		AppHost.run(500);
		assertTrue(calls().isEmpty());

		shadowOf(app).grantPermissions(perm);
		// Once granted and reported, the waiting call to the driver is placed.
		track.onRequestPermissionsResult(202, perm, new int[]{PackageManager.PERMISSION_GRANTED});
		AppHost.run(500);
		assertEquals("[tel:+447700900102]", calls().toString());
		// The office number is called on top of the earlier driver call.
		track.findViewById(R.id.tvCallOffice).performClick();
		AppHost.run(500);
		assertEquals("[tel:+447700900102, tel:+442079460000]", calls().toString());

		track.onBackPressed();	// left: the screen no longer asks for the status
		// Advances 5 s first so any request already in progress is recorded before the reference
		// is taken.
		AppHost.run(5000);
		String last = server.lastRequest("jobstatus");
		AppHost.run(2 * POLL);
		// The reference is the same after two more poll periods, so no status request was sent.
		assertSame(last, server.lastRequest("jobstatus"));
	}

	/**
	 * Contacts provider used when picking a contact. Each query returns one row built from the
	 * requested projection, so the projection must name exactly two columns, a name and a number.
	 * A URI ending in "1" gives the first contact, and any other gives the second, whose number
	 * uses spaces, brackets and a dash.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(uri.getLastPathSegment().equals("1") ? new Object[]{"Al Buddy", "07700900111"} : new Object[]{"Bea Buddy", "+44 (0)7700-900555"});
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void trackMeSendsTheTripToAFriendTwiceAtMost() throws Exception {
		// Registers the provider under the contacts authority, so the picked contact's URI
		// resolves to it.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		Job job = trackBooking();
		server.assign(job.jobid, "C2");
		AppHost.run(POLL);
		// The contact is picked and sent twice, covering the first-time explanation and a
		// permission withdrawn between picks.
		for (int k = 0; k < 2; k++) {
			Location here = new Location(LocationManager.GPS_PROVIDER);	// the phone has moved before the second send
			here.setLatitude(k == 0 ? 51.52 : 51.51);
			here.setLongitude(k == 0 ? -0.13 : -0.12);
			here.setTime(System.currentTimeMillis());
			// Gives the screen a current position to send with the trip.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			assertNotNull(shown(R.id.ImageTrackShowInfo));
			AppHost.top().findViewById(R.id.ImageTrackShowInfo).performClick();
			AppHost.run(500);
			if (k == 0) {	// explained the first time only
				AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
				assertEquals("Send your trip to a friend?", shadowOf(info).getMessage().toString());
				info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				AppHost.run(500);
			}
			// The pick intent is removed from the list so the next pass finds its own at the end.
			Intent pick = AppHost.outside.remove(AppHost.outside.size() - 1);
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			ActivityController<? extends Activity> track = AppHost.stack.get(AppHost.stack.size() - 1);
			track.pause().stop();	// the contacts app covers the screen, then hands the contact back to it
			assertFalse(track.get().isFinishing());
			track.restart();
			if (k == 1)	// meanwhile the user has taken the location permission back
				shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			// The URI ends in k + 1, so the first pass picks the first contact and the second pass
			// picks the second.
			shadowOf(track.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/" + (k + 1))));
			track.resume();
			if (k == 1) {	// nothing goes until the position may be read
				AppHost.run(2000);
				// The buddy is still the first contact, so nothing was sent while the fine
				// location permission was denied.
				assertEquals("07700900111", server.tracked(job.jobid).get("buddy").getAsString());
				shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
				// The grant goes back under the request code the screen used for its location
				// request.
				track.get().onRequestPermissionsResult(shadowOf(track.get()).getLastRequestedPermission().requestCode,
					new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
			}
			AppHost.run(5000);
			assertEquals("Your trip is being sent to " + (k == 0 ? "Al Buddy" : "Bea Buddy"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// The server holds the second position and the second number normalised to "+44
		// 7700900555".
		assertEquals("{\"latitude\":51.51,\"longitude\":-0.12,\"buddy\":\"+44 7700900555\"}", server.tracked(job.jobid).toString());
		// A TrackMe for job 0, posted directly, is answered with an unknown-booking error.
		TrackMe unknown = new TrackMe();
		unknown.req.job = 0;
		assertEquals("{\"error\":\"Unknown booking " + unknown.req.job + "\"}", AppHost.post(unknown));
		// After two sends the Track me button is hidden, and it stays hidden after another poll.
		assertNull(shown(R.id.ImageTrackShowInfo));
		AppHost.run(POLL);
		assertNull(shown(R.id.ImageTrackShowInfo));
	}
}
