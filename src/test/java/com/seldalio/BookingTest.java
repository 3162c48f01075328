/*
 * Runs the booking flow end to end under Robolectric against a local BookingServer. Each test
 * launches the app through AppHost, simulates a GPS fix, and taps through the quick-search screen
 * to the booking form. It then checks both what the screens show and the last JSON request the
 * server recorded. The helpers share one pattern: act on a view, then call AppHost.run with a
 * budget so the app's pending work settles before the next step or assertion. setUp must run first
 * because it starts the server, clears stored bookings and signs in a new user, so no test depends
 * on another's leftovers.
 */
package com.seldalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;

import bookingserver.BookingServer;
import host.AppHost;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Recents;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedBookConfirmActivity;
import com.seldalio.seldalioShared.SeldalioSharedBookJobActivity;
import com.seldalio.seldalioShared.SeldalioSharedQuickSearchActivity;
import com.seldalio.seldalioShared.SeldalioSharedViaDialog;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
	/**
	 * Started anew for each test on AppHost's port; tests read the app's requests back with
	 * lastRequest and the issued job numbers with jobIds.
	 */
	BookingServer server;
	/**
	 * Static so it keeps counting across the new instance JUnit makes for each test, which keeps
	 * every test's email and phone distinct even when nanoTime repeats.
	 */
	static int n;

	@Before
	public void setUp() throws Exception {
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
		JobBookings.getInstance().deleteAll();   // a fresh phone: no bookings left by earlier tests (the active-job limit)
		// The nanoTime remainder below a million plus a million per setUp so far: remainder 123456
		// on the third test gives 3123456, and the phone then ends in the seven zero-padded digits
		// 3123456.
		long u = System.nanoTime() % 1000000 + 1000000L * ++n;
		AppHost.signedInUser("Bob Booker", "bob" + u + "@example.com", "0770" + String.format("%07d", u % 10000000), "secret12");
		Application app = RuntimeEnvironment.getApplication();
		// Granted before any screen starts, so the app's location and storage use is not stopped
		// by permission checks in the tests.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** stands the phone at lat/lng (an accurate fix), as the GPS would */
	static Activity locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Accuracy is in metres, so 10 makes this a tight fix.
		l.setAccuracy(10);
		// Both the wall-clock and the elapsed-realtime stamps are set to now, so the fix is no
		// older than the moment it is delivered.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Returns the activity AppHost.run reports once the app has had a run of 2000 to react to
		// the fix; callers take it as the screen on top.
		return AppHost.run(2000);
	}

	/** starts the app signed in at 10 Downing Street, then picks the drop-off by search and goes on to the booking form */
	static Activity form(String dropoff) {
		AppHost.launch();
		AppHost.run(3000);
		// The pickup comes from this simulated fix; only the drop-off goes through the search.
		Activity qs = locate(51.5034, -0.1276);
		dropoffBySearch(qs, dropoff);
		// performClick here skips the enabled check that click makes.
		qs.findViewById(R.id.nextButton).performClick();
		return AppHost.run(2000);
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// A real down/up pair at (1,1), with the up 50 ms after the down, reaches views that react
		// to touch events; performClick would not.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		AppHost.run(500);
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick does not itself check that a view is enabled, so without this assertion a
		// disabled button would still act.
		assertTrue(v.isEnabled());
		v.performClick();
		AppHost.run(1500);
	}

	static String text(Activity a, int id) {
		// A missing id fails with a null pointer rather than an assertion.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the texts of the dialog on top */
	static String dialog() {
		StringBuilder sb = new StringBuilder();
		// Yields an empty string when there is no dialog or the latest one is no longer showing,
		// so the contains checks then fail instead of throwing.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		// Depth-first; visibility is checked only on the TextView itself, so texts inside a hidden
		// group are still collected. EditText and Button are TextViews, so their texts count too.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** picks the drop-off by typing into the search sheet and choosing the first result */
	static void dropoffBySearch(Activity qs, String street) {
		// The first tap opens the search sheet for the drop-off field; run(1500) then lets the
		// lookup started by the typed text finish.
		tap(qs.findViewById(R.id.QuickSearchDropoffSearch));
		((EditText) qs.findViewById(R.id.editQuickSearchAddLookupText)).setText(street);
		AppHost.run(1500);
		ExpandableListView list = qs.findViewById(R.id.listViewQuickSearchAddSearch);
		list.expandGroup(0);
		AppHost.run(300);
		// Flat position 0 of an expanded ExpandableListView is the group header, so position 1 is
		// the group's first child, the first result.
		list.performItemClick(list.getChildAt(1), 1, 0);
		AppHost.run(500);
	}

	@Test
	public void bookCashFromMapAndSearch() {
		AppHost.launch();
		Activity qs = AppHost.run(3000);
		assertTrue(qs instanceof SeldalioSharedQuickSearchActivity);
		locate(51.5034, -0.1276);
		// The fix must reach the server's location request, and the pickup button then shows the
		// address the server returned.
		assertTrue(server.lastRequest("location").contains("51.5034"));
		assertEquals("10 Downing Street, London SW1A 2AA", text(qs, R.id.buttonQuickSearchAddSearch));
		tap(qs.findViewById(R.id.QuickSearchDropoffSearch));	// asked for twice, the search opens once
		dropoffBySearch(qs, "221B Baker");
		assertTrue(server.lastRequest("search").contains("221B Baker"));
		assertEquals("221B Baker Street, London NW1 6XE", text(qs, R.id.QuickSearchDropoffSearch));
		ViewSwitcher vs = qs.findViewById(R.id.viewSwitcherQuickSearch);
		// Picking a result leaves the switcher on its second child; the refresh/close button must
		// bring back the first.
		assertEquals(1, vs.getDisplayedChild());
		click(qs, R.id.buttonQuickSearchRefreshClose);	// and closes
		assertEquals(0, vs.getDisplayedChild());
		click(qs, R.id.nextButton);
		Activity bj = AppHost.top();
		assertTrue(bj instanceof SeldalioSharedBookJobActivity);
		assertEquals("10 Downing Street, London SW1A 2AA", text(bj, R.id.textViewPickup));
		assertEquals("221B Baker Street, London NW1 6XE", text(bj, R.id.textViewDropoff));
		String price = text(bj, R.id.TextViewProQuotation);
		// Opening the form only asks for a quote, and the book button's label must end with that
		// quoted price.
		assertTrue(server.lastRequest("book").contains("\"book\":false"));
		assertTrue(text(bj, R.id.buttonBookJob).endsWith(price));
		click(bj, R.id.buttonBookJob);
		String req = server.lastRequest("book");
		// Booking sends a second request, this one with book true, cash payment and the drop-off
		// street.
		assertTrue(req, req.contains("\"book\":true") && req.contains("\"payment\":\"cash\"") && req.contains("221B Baker Street"));
		// The newest job number the server issued must now be stored among the app's active jobs.
		int id = server.jobIds().get(server.jobIds().size() - 1);
		Job stored = null;
		for (Job j : JobBookings.getInstance().getActiveJobs().values())
			if (j.jobid == id)
				stored = j;
		assertNotNull(stored);
		Activity done = AppHost.top();
		assertTrue(done instanceof SeldalioSharedBookConfirmActivity);
		StringBuilder sb = new StringBuilder();
		texts(done.getWindow().getDecorView(), sb);
		// The confirmation screen must show the job number, the drop-off street and the quoted
		// price.
		assertTrue(sb.toString(), sb.toString().contains("" + id) && sb.toString().contains("221B Baker Street") && sb.toString().contains(price));
		// Both ends of the booking must now be in the recent addresses.
		assertTrue(Recents.getInstance().getRecents().stream().anyMatch(a -> a.toString().startsWith("221B Baker Street")));
		assertTrue(Recents.getInstance().getRecents().stream().anyMatch(a -> a.toString().startsWith("10 Downing Street")));
	}

	@Test
	public void pickupPremiseOverTwoLinesIsTaken() {
		AppHost.launch();
		Activity qs = AppHost.run(3000);
		locate(51.5034, -0.1276);
		tap(qs.findViewById(R.id.buttonQuickSearchAddSearch));
		tap(qs.findViewById(R.id.buttonQuickSearchAddSearch));
		BookingFormTest.search(qs, "British Museum");
		android.app.AlertDialog premise = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// A premise typed over two lines must still be accepted: the dialog closes and the pickup
		// button shows the searched street.
		BookingFormTest.firstEdit(premise.getWindow().getDecorView()).setText("Flat 2\nMontague House");
		premise.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(500);
		assertFalse(premise.isShowing());
		assertTrue(text(qs, R.id.buttonQuickSearchAddSearch), text(qs, R.id.buttonQuickSearchAddSearch).contains("Great Russell Street"));
	}

	@Test
	public void anEmptyShortcutFileLeavesNoShortcuts() throws Exception {
		AppHost.launch();
		AppHost.run(5000);	// the shortcut file is downloaded
		// Finds the first path named shortcuts.txt anywhere under the app's files directory; get()
		// fails the test if there is none.
		File file = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())
			.filter(f -> f.endsWith("shortcuts.txt")).findFirst().get().toFile();
		new FileOutputStream(file).close();	// as an empty download leaves it
		AppHost.launch();
		// Relaunched with a zero-length file, the app must still end on the quick-search screen.
		assertTrue(AppHost.run(5000) instanceof SeldalioSharedQuickSearchActivity);
	}

	/** adds a via where the phone stands, through the map search in via mode */
	static void via(double lat, double lng) {
		Activity qs = AppHost.top();
		assertTrue(qs instanceof SeldalioSharedQuickSearchActivity);
		locate(lat, lng);
		// The fix sets the address at the phone's position, and next confirms it as the via.
		click(qs, R.id.nextButton);
	}

	@Test
	public void viasAddedAreBookedInOrder() {
		Activity bj = form("221B Baker");
		click(bj, R.id.textViewBookJobVia);
		via(51.5145, -0.0803);
		SeldalioSharedViaDialog d = (SeldalioSharedViaDialog) ShadowDialog.getLatestDialog();
		ListView lv = d.findViewById(R.id.listViewVias);
		// Row 1 of the via list leads back to the quick-search screen, where the second via is
		// added.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		AppHost.run(500);
		via(51.5232, -0.1161);
		d = (SeldalioSharedViaDialog) ShadowDialog.getLatestDialog();
		// The dialog must list the vias in the order they were added.
		assertTrue(dialog(), dialog().contains("30 St Mary Axe") && dialog().indexOf("30 St Mary Axe") < dialog().indexOf("48 Doughty"));
		d.findViewById(R.id.bViaOk).performClick();
		AppHost.run(1500);
		assertEquals("2 via(s)", text(bj, R.id.textViewBookJobVia));
		String quote = server.lastRequest("book");
		// The quote request's via array must keep the same order.
		assertTrue(quote, quote.contains("\"via\":[{\"address\":\"30 St Mary Axe") && quote.indexOf("30 St Mary Axe") < quote.indexOf("48 Doughty"));
		click(bj, R.id.buttonBookJob);
		assertTrue(server.lastRequest("book").contains("\"book\":true"));
		assertTrue(AppHost.top() instanceof SeldalioSharedBookConfirmActivity);
		Job j = JobBookings.getInstance().getActiveJobs().values().stream().filter(x -> x.jobid == server.jobIds().get(server.jobIds().size() - 1)).findFirst().get();
		// The stored job keeps that order as well, index 0 being the first via added.
		assertEquals("30 St Mary Axe, London EC3A 8BF", j.vias.getAddress(0).toString());
		assertEquals("48 Doughty Street, London WC1N 2LX", j.vias.getAddress(1).toString());
	}

	@Test
	public void noPickupOrSameAddressIsRefusedAndNothingBooked() {
		AppHost.launch();
		Activity qs = AppHost.run(3000);
		// No GPS fix has been given, so next must be refused with the valid-address message.
		qs.findViewById(R.id.nextButton).performClick();
		AppHost.run(500);
		assertTrue(dialog(), dialog().contains(qs.getString(R.string.valid_address_required)));
		ShadowDialog.getLatestDialog().dismiss();
		qs.finish();
		// Jobs issued so far, so the end can prove that no new one was issued.
		int jobs = server.jobIds().size();
		// The drop-off searched is the same place as the simulated pickup, so both fields match.
		Activity bj = form("10 Downing");
		assertEquals(text(bj, R.id.textViewPickup), text(bj, R.id.textViewDropoff));
		click(bj, R.id.buttonBookJob);
		assertTrue(dialog(), dialog().contains(bj.getString(R.string.pup_doff_add_cannot_same)));
		// Neither refusal may send a real booking request.
		assertFalse(server.lastRequest("book").contains("\"book\":true"));
		assertEquals(jobs, server.jobIds().size());
	}

	@Test
	public void pastTimeRefusedThenCallOfferedThenLaterTimeQuoted() {
		shadowOf((android.telephony.TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
			.setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_GSM);
		Activity bj = form("221B Baker");
		click(bj, R.id.textViewPickupTime);
		android.app.Dialog dt = ShadowDialog.getLatestDialog();
		Calendar y = Calendar.getInstance();
		// Yesterday, which is always in the past.
		y.add(Calendar.DAY_OF_MONTH, -1);
		((DatePicker) dt.findViewById(R.id.datePicker)).updateDate(y.get(Calendar.YEAR), y.get(Calendar.MONTH), y.get(Calendar.DAY_OF_MONTH));
		// Each of the three OKs must be refused as past, and only the third alert adds the call-us
		// text (i == 3).
		for (int i = 1; i <= 3; i++) {
			dt.findViewById(R.id.buttonOk).performClick();
			AppHost.run(500);
			String alert = dialog();
			assertTrue(alert, alert.contains(bj.getString(R.string.pickup_time_passed)));
			assertEquals(alert, i == 3, alert.contains(bj.getString(R.string.call_us)));
			ShadowDialog.getLatestDialog().dismiss();
		}
		dt.findViewById(R.id.buttonCancel).performClick();
		AppHost.run(500);
		click(bj, R.id.textViewPickupTime);
		ShadowDialog.getLatestDialog().findViewById(R.id.button30).performClick();
		AppHost.run(1500);
		// After button30 the form must show a time instead of the later label, and the quote
		// request must carry a non-empty localTime.
		assertNotEquals(bj.getString(R.string.later), text(bj, R.id.textViewPickupTime));
		assertFalse(server.lastRequest("book").contains("\"localTime\":\"\""));
	}

	@Test
	public void accountNeedsItsMandatoryReference() {
		Settings s = DefaultSettings.getInstance().getSettings();
		// With def_payment_type 2 and these credentials, the booking below is expected to go out
		// as account payment.
		s.def_payment_type = 2;
		s.acc_name = "ACME";
		s.acc_user_name = "jane";
		s.acc_user_pwd = "secret";
		try {
			Activity bj = form("221B Baker");
			assertTrue(server.lastRequest("credentials").contains("ACME"));
			// The credentials reach the server, and the two reference labels on the form come from
			// its answer.
			assertEquals("Cost centre", text(bj, R.id.textViewAccRef1));
			assertEquals("Project", text(bj, R.id.textViewAccRef2));
			click(bj, R.id.buttonBookJob);
			// Booking without the mandatory reference is refused; filling only the first reference
			// is then enough to book.
			assertTrue(dialog(), dialog().contains(bj.getString(R.string.mandatory_acc_refs_missing)));
			ShadowDialog.getLatestDialog().dismiss();
			((EditText) bj.findViewById(R.id.editAccRef1)).setText("CC-42");
			click(bj, R.id.buttonBookJob);
			String req = server.lastRequest("book");
			assertTrue(req, req.contains("\"book\":true") && req.contains("\"payment\":\"account\"") && req.contains("CC-42") && req.contains("jane"));
		} finally {
			// Settings is a shared instance, so it is put back for the tests that follow.
			s.def_payment_type = -1;
			s.acc_name = s.acc_user_name = s.acc_user_pwd = "";
		}
	}
}
