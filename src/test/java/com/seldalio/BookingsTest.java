/*
 * Tests the My bookings area. Bookings are made beforehand through the app's Book verb against
 * BookingServer and stored in JobBookings. Each test then opens the drawer's Bookings page and
 * drives it. setUp clears three process-wide stores by reflection and signs in a unique user, so
 * jobs and favourites from one test never show up in the next. Screen state is read back as
 * visible texts joined by '|', with list rows prefixed by '#', and compared with the last requests
 * the server recorded.
 */
package com.seldalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookingserver.BookingServer;
import host.AppHost;
import com.seldalio.common.Address;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedBookJobActivity;
import com.seldalio.verbs.Book;

/** My bookings: lists, refresh, details, cancel, edit, book again, return, favourites, delete, receipt, feedback. */
@RunWith(RobolectricTestRunner.class)
public class BookingsTest {
	BookingServer server;
	/**
	 * Static so it counts across test instances; its last digit ends every generated user number.
	 */
	static int users;
	/**
	 * Built with numbered set; the assertions show each address printing as premise, a space, then
	 * the street.
	 */
	final Address downing = addr("10", "Downing Street, London SW1A 2AA", 51.5034, -0.1276);
	final Address baker = addr("221B", "Baker Street, London NW1 6XE", 51.5238, -0.1586);
	final Address canada = addr("1", "Canada Square, London E14 5AB", 51.5049, -0.0195);
	final Address gherkin = addr("30", "St Mary Axe, London EC3A 8BF", 51.5145, -0.0803);

	@Before
	public void setUp() throws Exception {
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
		// a fresh phone: the app's stores are process-wide singletons
		for (String[] f : new String[][] {{"com.seldalio.job.JobBookings", "jobBookings"}, {"com.seldalio.utils.DatabaseHelper", "instance"},
				{"com.seldalio.conf.FavAddress", "instance"}}) {
			// Nulls each static field named in the pairs, so the stores keep nothing from earlier
			// tests.
			Field x = Class.forName(f[0]).getDeclaredField(f[1]);
			x.setAccessible(true);
			x.set(null, null);
		}
		// The nanoTime remainder below ten million, times ten, plus the test count's last digit:
		// remainder 1234567 on the third test gives 12345672, which exactly fills the eight-digit
		// phone suffix.
		long n = System.nanoTime() % 10000000L * 10 + users++ % 10;
		AppHost.signedInUser("Bob Jones", "bob" + n + "@example.com", "0770" + String.format("%08d", n), "secret12");
	}

	static Address addr(String premise, String street, double lat, double lng) {
		Address a = new Address();
		a.premise = premise;
		a.address = street;
		a.numbered = true;
		a.latitude = lat;
		a.longitude = lng;
		return a;
	}

	/** a booking made earlier: quoted and booked with the app's Book verb, stored as the booking screen stores it */
	static Job book(int payment, Address from, Address to, Address... vias) throws Exception {
		Job job = new Job();
		job.pickup = from;
		job.dropoff = to;
		for (Address v : vias)
			job.vias.addVia(v);
		job.paymentType = payment;
		// Payment 1 is named card; any other value is named cash.
		job.paymentTypeStr = payment == 1 ? "card" : "cash";
		job.vehicleType = "Saloon";
		Book b = new Book();
		// The first request, with false, only fetches a quote whose jwtQuote the booking request
		// then carries.
		b.initReq(job, false);
		job.jwtQuote = ((Book.BookResponse) b.response(AppHost.post(b))).jwtQuote;
		b = new Book();
		b.initReq(job, true);
		// The second request, with true, books the job and returns the number, price and review
		// link stored on the job.
		Book.BookResponse r = (Book.BookResponse) b.response(AppHost.post(b));
		job.jobid = r.jobID;
		job.price = r.price;
		job.priceAvailable = r.priceAvailable;
		job.review = r.review;
		// A fixed booked time, so list rows and detail screens can be matched exactly.
		job.bookedTime = "12:00, Mon, 01 Jan 2024";
		job.jobStatus.status = r.payUrl.length() > 0 ? 0 : 1;   // a card job awaiting its 3-D Secure payment stays unresolved
		JobBookings.getInstance().insert(job);
		return job;
	}

	/** starts the app and goes to the drawer's Bookings */
	static Activity bookingsPage() {
		AppHost.launch();
		AppHost.run(3000);
		return drawer(1);
	}

	static Activity drawer(int row) {
		Activity a = AppHost.top();
		// The drawer is opened through the back button before its row is clicked; the row index is
		// also passed as the item id.
		a.findViewById(R.id.imageButtonBack).performClick();
		ListView l = (ListView) a.findViewById(R.id.listview_drawer);
		l.performItemClick(l.getChildAt(row), row, row);
		return AppHost.run(2000);
	}

	static Activity tap(Activity a, int id) {
		a.findViewById(id).performClick();
		return AppHost.run(2000);
	}

	static Activity open(Activity a, int list, int row) {
		ListView l = (ListView) a.findViewById(list);
		// Uses the visible child index, so row 0 is the topmost visible row.
		l.performItemClick(l.getChildAt(row), row, 0);
		return AppHost.run(1500);
	}

	/**
	 * Each visible row adds '#' followed by its texts, so an empty list gives "" and one row gives
	 * exactly one '#'.
	 */
	static String rows(Activity a, int list) {
		ListView l = (ListView) a.findViewById(list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getChildCount(); i++)
			texts(l.getChildAt(i), sb.append('#'));
		return sb.toString();
	}

	static StringBuilder texts(View v, StringBuilder sb) {
		// Visibility is also checked before descending into a group, so nothing under a hidden
		// group is collected.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		if (v.getVisibility() == View.VISIBLE && v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				texts(((android.view.ViewGroup) v).getChildAt(i), sb);
		// Returned so callers can chain toString.
		return sb;
	}

	static String screen() {
		return texts(AppHost.top().getWindow().getDecorView(), new StringBuilder()).toString();
	}

	static Dialog dialogWith(int id) {
		// Searches every shown dialog because the wanted one may lie under a later dialog; null
		// when none is showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null)
				return d;
		return null;
	}

	static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog counts, and only while it is a showing AlertDialog.
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	static String alertText() {
		// An empty string when no alert is showing, so comparing with "" proves there is none.
		return alert() == null ? "" : texts(alert().getWindow().getDecorView(), new StringBuilder()).toString();
	}

	static int bookingScreens() {
		int n = 0;
		for (int i = 0; i < AppHost.stack.size(); i++)
			if (AppHost.stack.get(i).get() instanceof SeldalioSharedBookJobActivity && !AppHost.stack.get(i).get().isFinishing())
				n++;
		return n;
	}

	@Test
	public void listsRefreshAndDetails() throws Exception {
		Job a = book(0, downing, baker), b = book(0, canada, gherkin);
		Activity main = bookingsPage();
		String current = rows(main, R.id.listViewActiveBookings);
		// A row reads number - booked time, status, pickup, drop-off.
		assertTrue(current, current.contains(b.jobid + " - 12:00, Mon, 01 Jan 2024|Status Booked|1 Canada Square, London E14 5AB|30 St Mary Axe"));
		assertTrue(current, current.contains(a.jobid + " - ") && current.contains("10 Downing Street, London SW1A 2AA|221B Baker Street"));

		// The server now reports status 6 for the first job; refreshing current jobs asks about
		// both numbers and moves it to History.
		server.setStatus(a.jobid, 6);
		tap(main, R.id.bCurrentJobs);
		assertEquals("{\"job\":[" + b.jobid + "," + a.jobid + "]}", server.lastRequest("jobstatus"));
		assertFalse(rows(main, R.id.listViewActiveBookings).contains(a.jobid + " - "));
		tap(main, R.id.bJobsHistory);
		assertTrue(rows(main, R.id.listViewHistoryBookings).contains(a.jobid + " - 12:00, Mon, 01 Jan 2024|Status Booking completed|10 Downing"));

		Activity details = open(main, R.id.listViewHistoryBookings, 0);
		assertTrue(screen(), screen().contains("Booking completed|" + a.jobid + "|12:00, Mon, 01 Jan 2024|10 Downing Street, London SW1A 2AA|221B Baker Street, London NW1 6XE|Saloon|"));
		// The price is shown with two decimals after the pound sign, followed by the payment type.
		assertTrue(screen(), screen().contains("Total paid by|Fixed price|£" + String.format("%.2f", a.price) + "|Cash|Feedback|"));
		// A completed booking offers no cancel, track or edit.
		assertFalse(screen().contains("Cancel booking") || screen().contains("Track vehicle") || screen().contains("Edit booking"));
	}

	@Test
	public void cancelNeedsAReasonThenGoesToHistory() throws Exception {
		Job a = book(0, downing, baker);
		Activity details = open(bookingsPage(), R.id.listViewActiveBookings, 0);
		tap(details, R.id.buttonCancelJob);
		Dialog reasons = dialogWith(R.id.listViewCancelReasons);
		// Yes with no reason chosen must raise the reason-required alert; its negative button
		// closes only that alert and leaves the reasons dialog open.
		reasons.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		AppHost.run(500);
		assertTrue(alertText(), alertText().contains("You must give a cancel reason"));
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		ListView l = (ListView) reasons.findViewById(R.id.listViewCancelReasons);
		// Row 1 holds the reason that the cancel request below sends as text.
		l.performItemClick(l.getChildAt(1), 1, 1);
		reasons.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		AppHost.run(1500);
		// The request must match exactly: job number, numeric userID, a 36-character hex-and-dash
		// session, then the reason.
		assertTrue(server.lastRequest("cancel"), server.lastRequest("cancel").matches(
			"\\{\"job\":" + a.jobid + ",\"userID\":\\d+,\"session\":\"[-0-9a-f]{36}\",\"reason\":\"Booked by mistake\"\\}"));
		assertTrue(alertText(), alertText().contains("Your booking has been cancelled"));

		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.run(3000);
		// After OK exactly one booking form is left that is not finishing.
		assertEquals("OK goes home to one new booking", 1, bookingScreens());
		Activity main = drawer(1);
		tap(main, R.id.bJobsHistory);
		assertTrue(rows(main, R.id.listViewHistoryBookings).contains(a.jobid + " - 12:00, Mon, 01 Jan 2024|Status Cancelled|"));
	}

	@Test
	public void editReplacesTheJobAndBookAgainDoesNot() throws Exception {
		Job a = book(0, downing, baker);
		Activity details = open(bookingsPage(), R.id.listViewActiveBookings, 0);
		Activity form = tap(details, R.id.bEditJob);
		assertTrue(screen(), screen().startsWith("Edit booking|"));
		tap(form, R.id.buttonBookJob);
		// Booking from the edit form must name the original job in replaces.
		assertTrue(server.lastRequest("book"), server.lastRequest("book").contains("\"replaces\":" + a.jobid + ","));
		// The original job must then carry status 7.
		assertEquals(7, a.jobStatus.status);

		// the replaced job, in History, can be booked again as a new booking, and shows its receipt
		Activity main = drawer(1);
		tap(main, R.id.bJobsHistory);
		details = open(main, R.id.listViewHistoryBookings, 0);
		tap(details, R.id.bViewReceipt);
		// The last intent sent out of the app must open the job's review link.
		Intent receipt = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, receipt.getAction());
		assertEquals(a.review, receipt.getDataString());
		form = tap(details, R.id.bBookAgain);
		assertTrue(screen(), screen().startsWith("Make a booking|"));
		tap(form, R.id.buttonBookJob);
		// Book again must make a plain new booking: no replaces and no alert.
		assertFalse(server.lastRequest("book"), server.lastRequest("book").contains("replaces"));
		assertEquals("", alertText());
		// Three stored jobs in all: the original, its edited replacement and the booked-again
		// copy.
		assertEquals(3, JobBookings.getInstance().getActiveJobs().size() + JobBookings.getInstance().getNonActiveJobs().size());
	}

	@Test
	public void editOfABookingThatEndedMeanwhileMarksNoOtherOne() throws Exception {
		Job a = book(0, downing, baker);
		Activity form = tap(open(bookingsPage(), R.id.listViewActiveBookings, 0), R.id.bEditJob);
		for (Map.Entry<Integer, Job> e : JobBookings.getInstance().getActiveJobs().entrySet())	// meanwhile the booking has been completed
			if (e.getValue().jobid == a.jobid) {
				// Status 6 is written back under the job's own store key.
				e.getValue().jobStatus.status = 6;
				JobBookings.getInstance().update(e.getValue(), e.getKey());
			}
		tap(form, R.id.buttonBookJob);
		assertTrue(server.lastRequest("book"), server.lastRequest("book").contains("\"replaces\":" + a.jobid + ","));
		int edited = server.jobIds().get(server.jobIds().size() - 1);
		// The job made by the edit must still be active even though the one it replaced had
		// already ended.
		assertTrue(JobBookings.getInstance().getActiveJobs().values().stream().anyMatch(j -> j.jobid == edited));
	}

	@Test
	public void editRefusedOnceAcceptedCallsTheCompany() throws Exception {
		Job a = book(0, downing, baker);
		// The server reports status 3, and the refresh on current jobs below brings it into the
		// app before the edit is tried.
		server.setStatus(a.jobid, 3);
		Activity main = bookingsPage();
		tap(main, R.id.bCurrentJobs);
		tap(open(main, R.id.listViewActiveBookings, 0), R.id.bEditJob);
		assertTrue(alertText(), alertText().contains("Unable to edit the booking"));
		// CALL_PHONE is granted just before the neutral button, so pressing it sends a call
		// intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.run(500);
		Intent call = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+442079460000", call.getDataString());
	}

	@Test
	public void returnTripAndFavourites() throws Exception {
		book(0, downing, baker, canada, gherkin);
		Activity details = open(bookingsPage(), R.id.listViewActiveBookings, 0);
		// The two vias are folded into a "+2" between pickup and drop-off.
		assertTrue(screen(), screen().contains("10 Downing Street, London SW1A 2AA|+2|221B Baker Street"));
		tap(details, R.id.overflowButton);
		tap(details, R.id.bAddToFav);
		// Adding to favourites stores the two vias, in order, as the only favourites.
		assertEquals("[1 Canada Square, London E14 5AB, 30 St Mary Axe, London EC3A 8BF]", FavAddress.getInstance().getFavAddress().values().toString());

		tap(details, R.id.bBookReturn);
		// The return trip swaps pickup and drop-off and reverses the vias.
		Job back = SeldalioSharedApplication.getInstance().currentJob();
		assertEquals("221B Baker Street, London NW1 6XE", back.pickup.toString());
		assertEquals("10 Downing Street, London SW1A 2AA", back.dropoff.toString());
		assertEquals("30 St Mary Axe, London EC3A 8BF", back.vias.getAddress(0).toString());
		assertEquals("1 Canada Square, London E14 5AB", back.vias.getAddress(1).toString());
		assertTrue(screen(), screen().startsWith("Make a booking|"));
	}

	@Test
	public void feedbackNeedsARatingThenDelete() throws Exception {
		Job a = book(0, downing, baker);
		server.setStatus(a.jobid, 6);
		Activity main = bookingsPage();
		tap(main, R.id.bCurrentJobs);
		tap(main, R.id.bJobsHistory);
		Activity details = open(main, R.id.listViewHistoryBookings, 0);
		tap(details, R.id.buttonFeedback);
		// Opening feedback first asks the server for the questions for this user and job.
		assertEquals("{\"userID\":" + UserInfo.getInstance().getUser().userID + ",\"job\":" + a.jobid + "}", server.lastRequest("feedback"));
		Dialog d = dialogWith(R.id.lvQuestions);
		d.findViewById(R.id.feedbackOkButton).performClick();
		// OK without a rating is refused with a toast and leaves the dialog open.
		assertEquals("Required field", ShadowToast.getTextOfLatestToast());

		// Rates the first question 4 and answers the third in text; the second is left blank.
		ListView q = (ListView) d.findViewById(R.id.lvQuestions);
		((RatingBar) q.getChildAt(0).findViewById(R.id.ratingBar)).setRating(4);
		((EditText) q.getChildAt(2).findViewById(R.id.etAnswerField)).setText("Nice");
		d.findViewById(R.id.feedbackOkButton).performClick();
		AppHost.run(1500);
		// The unanswered second question is sent as null, and the text answer also carries a
		// rating of 0.0.
		assertTrue(server.lastRequest("feedback"), server.lastRequest("feedback").endsWith("\"answers\":[{\"qID\":1,\"aRate\":4.0},null,{\"qID\":3,\"aRate\":0.0,\"aText\":\"Nice\"}]}"));
		assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
		assertTrue(a.feedbackLeft);

		tap(details, R.id.overflowButton);
		tap(details, R.id.bDeleteJob);
		// Delete removes the completed job from the store and leaves the History list empty.
		assertEquals(0, JobBookings.getInstance().getNonActiveJobs().size());
		assertEquals("", rows(AppHost.top(), R.id.listViewHistoryBookings));
	}

	@Test
	public void unresolvedJobsAreResolvedOrDropped() throws Exception {
		Job lost = new Job();   // the app stopped before the server answered: no job number
		lost.pickup = downing;
		lost.bookedTime = "11:00, Mon, 01 Jan 2024";
		JobBookings.getInstance().insert(lost);
		// A card booking with two vias; its payUrl leaves it at status 0.
		Job card = book(1, canada, baker, gherkin, downing);
		assertEquals(0, card.jobStatus.status);
		server.markPaid(card.jobid);

		AppHost.launch();
		AppHost.run(3000);
		// The launch finds unresolved jobs and asks first about the card job.
		assertTrue(alertText(), alertText().contains("Your last booking is not resolved"));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity main = AppHost.run(2000);
		// Resolving sends both the job number and its uuid; the paid job becomes status 1 and
		// keeps its vias in order.
		assertEquals("{\"job\":" + card.jobid + ",\"uuid\":\"" + card.jobuuid + "\"}", server.lastRequest("resolvestatus"));
		assertEquals(1, card.jobStatus.status);
		assertEquals("30 St Mary Axe, London EC3A 8BF", card.vias.getAddress(0).toString());
		assertEquals("10 Downing Street, London SW1A 2AA", card.vias.getAddress(1).toString());

		tap(main, R.id.bCurrentJobs);
		// The job with no number is asked about by uuid alone and then dropped, leaving the card
		// job as the single active row.
		assertTrue(server.lastRequest("resolvestatus").endsWith("\"uuid\":\"" + lost.jobuuid + "\"}"));
		assertEquals(1, JobBookings.getInstance().getActiveJobs().size());
		String rows = rows(main, R.id.listViewActiveBookings);
		assertTrue(rows, rows.startsWith("#" + card.jobid + " - 12:00, Mon, 01 Jan 2024|Status Booked|") && rows.indexOf('#', 1) < 0);
	}
}
