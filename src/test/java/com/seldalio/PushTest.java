/*
 * Robolectric tests cover push notifications and the push token, the "Call us" button, the social
 * buttons, and the files downloaded after sync, all against a local booking server. start signs up
 * a new user and launches; bookingForm builds on it with a GPS fix and Next. push delivers a
 * message intent to the app's messaging service and returns notification 1 from the notification
 * manager. calls and views read the intents the app sent outside itself. Tests that change server
 * values set them back in finally blocks, so later tests see the usual ones.
 */
package com.seldalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bookingserver.BookingServer;
import host.AppHost;
import com.seldalio.adapters.ExpandableItem;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedBookConfirmActivity;
import com.seldalio.seldalioShared.SeldalioSharedBookJobActivity;
import com.seldalio.seldalioShared.SeldalioSharedFeedbackDialog;
import com.seldalio.seldalioShared.SeldalioSharedJobTrackActivity;
import com.seldalio.seldalioShared.SeldalioSharedQuickSearchActivity;

/** Push notifications, the push token, calls to the company, social links and the downloads after sync. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Mixed into the user ids built by start, so two calls in the same nanoTime window still
	 * differ.
	 */
	static int count;
	BookingServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
		app = RuntimeEnvironment.getApplication();
	}

	/** A refreshed token goes with the next booking; pushes about that booking open tracking, the rebook form, and feedback. */
	@Test
	public void pushesAboutABookingOpenItsScreens() throws Exception {
		String token = "token-" + System.nanoTime();
		// The token is set before the token service starts, so its refresh handler picks it up;
		// the next booking must carry it as pushID.
		FirebaseInstanceId.setToken(token);
		Robolectric.buildService(SeldalioSharedApplication.CustomFirebaseInstanceService.class).create().startCommand(0, 1);
		click(R.id.buttonBookJob, bookingForm());
		AppHost.run(5000);
		assertEquals(token, JsonParser.parseString(server.lastRequest("book")).getAsJsonObject().get("pushID").getAsString());
		int job = server.jobIds().get(server.jobIds().size() - 1);

		// Action 2 for the job opens the tracking screen.
		Notification n = push(2, job, 3);
		assertEquals("TopCars", shadowOf(n).getContentTitle().toString());
		assertEquals("Your driver is on the way", shadowOf(n).getContentText().toString());
		open(n);
		assertTrue(AppHost.top() instanceof SeldalioSharedJobTrackActivity);

		// Action 1 opens the booking form again with the job's pickup filled in.
		open(push(1, job, 3));
		assertTrue(AppHost.top() instanceof SeldalioSharedBookJobActivity);
		assertEquals("10 Downing Street, London SW1A 2AA", ((TextView) AppHost.top().findViewById(R.id.textViewPickup)).getText().toString());

		// The server's status is set to match the push, and action 3 with status 6 must show the
		// feedback dialog over the confirm screen.
		server.setStatus(job, 6);
		open(push(3, job, 6));
		assertTrue(AppHost.top() instanceof SeldalioSharedBookConfirmActivity);
		assertTrue(showing(SeldalioSharedFeedbackDialog.class));
	}

	/** Each push action puts its extras on the notification's intent; action 0 opens nothing special. */
	@Test
	public void pushActionsPutTheirExtras() throws Exception {
		// Keys are sorted by extras, so each string is stable. SHOW_FEEDBACK appears for actions 3
		// and 4 only when the status is 6.
		assertEquals("{REBOOK_JOB=7, SET_FRAG=1}", extras(push(1, 7, 3)));
		assertEquals("{SET_FRAG=1, TRACK_JOB=7}", extras(push(2, 7, 3)));
		assertEquals("{REFRSH_STATUS=true, SET_FRAG=1, SHOW_FEEDBACK=true, VIEW_JOB=7}", extras(push(3, 7, 6)));
		assertEquals("{REFRSH_STATUS=true, SET_FRAG=1, VIEW_JOB=7}", extras(push(3, 7, 5)));
		assertEquals("{REFRSH_STATUS=true, SET_FRAG=1, SHOW_FEEDBACK=true, VIEW_JOB=7}", extras(push(4, 7, 6)));
		assertEquals("{REFRSH_STATUS=true, SET_FRAG=1, VIEW_JOB=7}", extras(push(4, 7, 3)));
		// Action 0 leaves the intent with no component and no extras.
		Intent none = shadowOf(push(0, 7, 3).contentIntent).getSavedIntent();
		assertNull(none.getComponent());
		assertNull(none.getExtras());
	}

	/** "Call us" in an alert calls the server's number once CALL_PHONE is allowed, nothing when denied; R.string.phone_num when the server gives none. */
	@Test
	public void callUsCallsTheCompanyWhenAllowed() throws Exception {
		try {
			// The first request is denied, so no call is sent; going offline again brings back the
			// alert for the second try.
			Activity form = offlineWhenBooking(bookingForm());
			callUs(form, false);
			assertEquals(Collections.emptyList(), calls());
			offlineWhenBooking(form);
			callUs(form, true);
			// The server's number is dialled with its spaces removed, "+44 20 7946 0000" becoming
			// "tel:+442079460000".
			assertEquals(Collections.singletonList("tel:+442079460000"), calls());

			server.setOffline(false, null);
			// With an empty number the app falls back to R.string.phone_num, with spaces and
			// hyphens removed.
			server.set("phone", new JsonPrimitive(""));
			form = offlineWhenBooking(bookingForm());
			callUs(form, true);
			assertEquals(Collections.singletonList("tel:" + app.getString(R.string.phone_num).replaceAll("[ -]", "")), calls());
		} finally {
			server.setOffline(false, null);
			server.set("phone", new JsonPrimitive("+44 20 7946 0000"));
		}
	}

	Activity offlineWhenBooking(Activity form) {
		// The server is set offline before booking; callUs then expects an alert on screen.
		server.setOffline(true, null);
		click(R.id.buttonBookJob, form);
		AppHost.run(3000);
		return form;
	}

	/** The Facebook and Twitter buttons show only with the server's links, and open the pages' app links. */
	@Test
	public void socialLinksOpenTheCompanyPages() throws Exception {
		server.set("facebookLink", new JsonPrimitive("https://www.facebook.com/1234567890"));
		server.set("twitterLink", new JsonPrimitive("https://twitter.com/intent/user?screen_name=topcars"));
		try {
			Activity qs = start();
			click(R.id.fbButton, qs);
			AppHost.run(500);
			// The page id is taken from the link and opened through the app link scheme.
			assertEquals("[fb://page/1234567890]", String.valueOf(views()));
			// Cleared so views() holds only the second button's intent.
			AppHost.outside.clear();
			click(R.id.twitterButton, qs);
			AppHost.run(500);
			assertEquals("[twitter://user?screen_name=topcars]", String.valueOf(views()));

			// Empty links must hide both buttons on the next start.
			server.set("facebookLink", new JsonPrimitive(""));
			server.set("twitterLink", new JsonPrimitive(""));
			qs = start();
			assertEquals(View.GONE, qs.findViewById(R.id.fbButton).getVisibility());
			assertEquals(View.GONE, qs.findViewById(R.id.twitterButton).getVisibility());
		} finally {
			server.set("facebookLink", new JsonPrimitive("https://www.facebook.com/seldalio"));
			server.set("twitterLink", new JsonPrimitive("https://twitter.com/seldalio"));
		}
	}

	/** After sync the vehicle images and the address shortcuts are downloaded from the server's content; the next start shows them. */
	@Test
	public void downloadsAfterSyncAreShown() throws Exception {
		start();
		// The first entry is never checked as a file; the loop starts at 1, but the carousel check
		// below covers all five.
		String[] images = {"any", "vtimg/saloon.png", "vtimg/estate.png", "vtimg/mpv.png", "vtimg/executive.png"};
		for (int i = 1; i < images.length; i++)
			assertTrue(images[i], new File(app.getFilesDir(), images[i]).isFile());
		// The saved shortcuts match the server's content file with its newlines removed.
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/content/shortcuts.json")), StandardCharsets.UTF_8).replace("\n", ""),
			new String(Files.readAllBytes(new File(app.getFilesDir(), "addsc/shortcuts.txt").toPath()), StandardCharsets.UTF_8));

		AppHost.launch();
		Activity qs = AppHost.run(3000);
		assertTrue(qs instanceof SeldalioSharedQuickSearchActivity);
		ViewFlipper carousel = qs.findViewById(R.id.vehSelImage);
		// The carousel has one child for each entry of images, and each bitmap's description names
		// its entry.
		assertEquals(images.length, carousel.getChildCount());
		for (int i = 0; i < images.length; i++)
			assertTrue(images[i], shadowOf(((BitmapDrawable) ((ImageView) carousel.getChildAt(i)).getDrawable()).getBitmap())
				.getDescription().contains(images[i]));
		ExpandableListAdapter groups = ((ExpandableListView) qs.findViewById(R.id.listViewQuickSearchAddSearch)).getExpandableListAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < groups.getGroupCount(); i++)
			names.add(((ExpandableItem) groups.getGroup(i)).headerText);
		assertTrue(String.valueOf(names), names.containsAll(List.of("Stations", "Airports")));
		// The Stations group holds three addresses.
		assertEquals(3, ((ExpandableItem) groups.getGroup(names.indexOf("Stations"))).addressList.size());
	}

	// ---- helpers

	/** A new signed-in user launches the app; returns the first screen (the map search). */
	Activity start() throws Exception {
		// For nanoTime ending in 12345 and count 3, u is 123453 and the phone is "07700123453"; u
		// never goes above 999999, so it fits six digits.
		long u = System.nanoTime() % 100000 * 10 + count++ % 10;
		AppHost.signedInUser("Pat Push", "pat" + u + "@example.com", "07700" + String.format("%06d", u), "secret12");
		AppHost.launch();
		return AppHost.run(3000);
	}

	/** From launch: GPS finds 10 Downing Street, Next; returns the booking form. */
	Activity bookingForm() throws Exception {
		// Permissions are granted before start, so the first screen can use the simulated GPS fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(51.5034);
		l.setLongitude(-0.1276);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		AppHost.run(5000);
		click(R.id.nextButton, AppHost.top());
		Activity form = AppHost.run(5000);
		assertTrue(form instanceof SeldalioSharedBookJobActivity);
		return form;
	}

	static void click(int id, Activity a) {
		// performClick returns true only when a click listener is set, so a button with none fails
		// here.
		assertTrue(a.findViewById(id).performClick());
	}

	/** A push handed to the registered messaging service as the device does; returns the notification it posts. */
	Notification push(int action, int job, int status) throws Exception {
		Intent i = new Intent("com.google.firebase.MESSAGING_EVENT");
		i.putExtra("from", "1234");
		i.putExtra("title", "TopCars");
		i.putExtra("body", "{\"text\":\"Your driver is on the way\",\"seldalioAction\":" + action + ",\"seldalioJob\":" + job
			+ ",\"seldalioStatus\":" + status + ",\"seldalioUuid\":\"" + System.nanoTime() + "\"}");
		Robolectric.buildService(SeldalioSharedApplication.CustomFirebaseMessagingService.class, i).create().startCommand(0, 1);
		// Only notification id 1 is read, so the test sees the one posted last under that id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	static String extras(Notification n) {
		// Keys are sorted through a TreeSet and written as "{k=v, k=v}"; an intent with no extras
		// would throw here.
		Bundle b = shadowOf(n.contentIntent).getSavedIntent().getExtras();
		StringBuilder s = new StringBuilder();
		for (String k : new java.util.TreeSet<>(b.keySet()))
			s.append(s.length() == 0 ? "{" : ", ").append(k).append('=').append(b.get(k));
		return s.append('}').toString();
	}

	/** The user taps the notification. */
	static void open(Notification n) throws Exception {
		n.contentIntent.send();
		AppHost.run(5000);
	}

	/** Taps "Call us" in the alert over the screen, then allows or denies the phone permission if asked. */
	void callUs(Activity a, boolean allow) {
		AppHost.outside.clear();
		// The last permission request is kept before the tap; a different object after it means
		// the app asked for CALL_PHONE.
		Object asked = shadowOf(a).getLastRequestedPermission();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.run(500);
		if (shadowOf(a).getLastRequestedPermission() != asked) {
			int code = shadowOf(a).getLastRequestedPermission().requestCode;
			if (allow)
				shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
			// The result is handed back with the request code the app used; the grant is made on
			// the application first, so a later check finds it.
			a.onRequestPermissionsResult(code, new String[] {Manifest.permission.CALL_PHONE},
				new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
			AppHost.run(500);
		}
	}

	static boolean showing(Class<? extends Dialog> c) {
		// True if any shown dialog of this class is still showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (c.isInstance(d) && d.isShowing())
				return true;
		return false;
	}

	static List<String> calls() {
		// Data strings of the call intents the app sent, in the order they were sent.
		List<String> l = new ArrayList<>();
		for (Intent i : AppHost.outside)
			if (Intent.ACTION_CALL.equals(i.getAction()))
				l.add(i.getDataString());
		return l;
	}

	static List<String> views() {
		// Data strings of the view intents the app sent, in the order they were sent.
		List<String> l = new ArrayList<>();
		for (Intent i : AppHost.outside)
			if (Intent.ACTION_VIEW.equals(i.getAction()))
				l.add(i.getDataString());
		return l;
	}
}
