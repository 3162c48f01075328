/*
 * Robolectric tests drive the app against a local booking server through three card payment flows:
 * the 3-D Secure page, a card form without it, and the card checks on their own. Each test gets a
 * fresh server and an empty booking list from setUp, and tearDown puts back the server flags that
 * some tests switch off. bookingForm signs up a new user, feeds a GPS fix for the pickup and moves
 * the map for the drop-off. The static helpers then act on the top activity or the latest dialog
 * and let AppHost.run go before the next check. bookOnCardPage and leavePage reach into the 3-D
 * Secure dialog's WebView and call its WebViewClient directly, as the page's own redirect would.
 */
package com.seldalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.Settings;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioShared3DSecureDialog;
import com.seldalio.utils.CardValidator;

import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bookingserver.BookingServer;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
	/**
	 * Set in setUp for each test; the tests read requests from it and change its flags and job
	 * states.
	 */
	BookingServer server;

	@Before
	public void setUp() {
		// The server listens on the port AppHost gives, which is the port the app under test talks
		// to.
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
		JobBookings.getInstance().deleteAll();   // a fresh phone: no bookings left by earlier tests (the active-job limit, the history)
	}

	@After
	public void tearDown() {
		// cardDetailsWithout3dSecure turns card3d off and the first test turns cardQuotation off,
		// so both are set back here. Without this, a later test would start with them still off.
		server.setFlag("card3d", true);
		server.setFlag("cardQuotation", true);
	}

	// ---- the way a user gets to the booking form with a pickup (GPS) and a drop-off (map) set

	static Activity bookingForm() throws Exception {
		// Location and storage permissions are granted and GPS is enabled before launch, so the
		// app's first location request can be met.
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The email and phone are built from nanoTime so repeated sign-ups in one run differ. For
		// n = 1234567890123 the phone is "077" + 67890123; a remainder with leading zeros gives a
		// shorter number.
		long n = System.nanoTime();
		AppHost.signedInUser("Pat Payer", "pat" + n + "@example.com", "077" + (n % 100000000), "secret12");
		AppHost.launch();
		AppHost.run(8000);
		// The fix is simulated only after launch so that the running search screen receives it; it
		// has 5 m accuracy and the current time.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(51.5034);	// 10 Downing Street
		l.setLongitude(-0.1276);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		AppHost.run(4000);
		tap(AppHost.top().findViewById(R.id.QuickSearchDropoffSearch));
		// The GoogleMap is read from the fragment's map field, and the camera move is flagged
		// REASON_GESTURE so it counts as a user drag of the drop-off pin.
		GoogleMap map = ((SupportMapFragment) ((FragmentActivity) AppHost.top()).getSupportFragmentManager().findFragmentById(R.id.mapviewQuickSearch)).map;
		map.move(CameraUpdateFactory.newLatLng(new LatLng(51.5238, -0.1586)), GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);	// 221B Baker Street
		AppHost.run(4000);
		click(R.id.nextButton);
		// The text of the form must hold the drop-off that was picked by moving the map.
		assertTrue(text(AppHost.top()).contains("221B Baker Street"));
		return AppHost.top();
	}

	/**
	 * Sends DOWN and then UP at (5,5), 50 ms apart, through dispatchTouchEvent. This reaches touch
	 * listeners that performClick would skip.
	 */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.run(2000);
	}

	/**
	 * Throws NullPointerException if the top activity has no view with this id.
	 */
	static void click(int id) {
		AppHost.top().findViewById(id).performClick();
		AppHost.run(4000);
	}

	/** presses the button with this text in the dialog on top */
	static void press(String label) {
		// The match may be any TextView in the dialog, not only a button, and the first one in
		// depth-first order wins. The failure message lists the dialog's text.
		View b = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		assertNotNull("no button " + label + " in " + dialogText(), b);
		b.performClick();
		AppHost.run(4000);
	}

	/**
	 * Walks the tree depth-first and checks a view before its children; the match is
	 * case-insensitive and null means no view has the label.
	 */
	static View find(View v, String label) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(label))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), label) != null)
				return find(((ViewGroup) v).getChildAt(i), label);
		return null;
	}

	static String text(View v) {
		// Each TextView's text is followed by a newline, in depth-first order, with no check on
		// visibility, so hidden views are included too.
		StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static String text(Activity a) {
		return text(a.getWindow().getDecorView());
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns "" when no dialog was shown or the latest one is dismissed, so a contains check
		// fails instead of throwing.
		return d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : "";
	}

	static void type(int id, String s) {
		((EditText) AppHost.top().findViewById(id)).setText(s);
	}

	static String error(int id) {
		CharSequence e = ((EditText) AppHost.top().findViewById(id)).getError();
		// Null when the field has no error set.
		return e == null ? null : e.toString();
	}

	static List<CreditCard> storedCards() {
		// The cards are read back through the settings on each call, so the count shows what is
		// actually stored.
		return DefaultSettings.getInstance().getSettings().initCards();
	}

	// ---- 3-D Secure: book, then the card page; pay=true: the stand-in marks it paid first

	int bookOnCardPage() throws Exception {
		// Books the job, checks the request and the card payment dialog, and returns the last id
		// in the server's jobIds list.
		click(R.id.buttonBookJob);
		assertTrue(server.lastRequest("book").contains("\"book\":true"));
		assertTrue(dialogText().contains("Card payment"));
		return server.jobIds().get(server.jobIds().size() - 1);
	}

	void leavePage(String path, boolean pageFinished) throws Exception {
		// The 3-D Secure dialog is found by its fragment tag "CARD3D"; the URL it last loaded is
		// the payment page the redirect is built from.
		SeldalioShared3DSecureDialog d = (SeldalioShared3DSecureDialog) ((FragmentActivity) AppHost.top()).getSupportFragmentManager().findFragmentByTag("CARD3D");
		WebView web = (WebView) d.getView().findViewById(R.id.webViewCard3dWebView);
		String payUrl = shadowOf(web).getLastLoadedUrl();
		WebViewClient client = shadowOf(web).getWebViewClient();
		if (pageFinished)
			client.onPageFinished(web, payUrl);
		// The outcome is put after "/pay", so "…/pay?job=5" with "complete" becomes
		// "…/pay/complete?job=5".
		String next = payUrl.replace("/pay?", "/pay/" + path + "?");
		if (path.equals("declined"))	// what the page itself tells the card gateway
			new URL(next).openStream().close();
		// True means the app's client takes the redirect itself instead of letting the WebView
		// load it.
		assertTrue(client.shouldOverrideUrlLoading(web, next));
		AppHost.run(4000);
	}

	/**
	 * A new card is paid on the 3-D Secure page and stored as the default. A second booking then
	 * uses it by token, and the first job later opens its receipt.
	 */
	@Test
	public void payByNewCardOn3dSecurePageThenByStoredCard() throws Exception {
		bookingForm();
		click(R.id.textViewCard);
		assertEquals("New card", ((TextView) AppHost.top().findViewById(R.id.textViewPaytype)).getText().toString());
		assertTrue(server.lastRequest("book").contains("\"payment\":\"card\""));
		// The first job id is kept for the receipt check at the end.
		int job = bookOnCardPage(), first = job;
		// The job is marked paid before leaving the page, so the app's status check finds it paid.
		server.markPaid(job);
		leavePage("complete", false);	// a frictionless check: the page ends before it has finished loading
		assertTrue(server.lastRequest("resolvestatus").contains("\"job\":" + job));
		assertTrue(dialogText(), dialogText().contains("Set as default payment type?"));
		press("Yes");
		assertEquals("SeldalioSharedBookConfirmActivity", AppHost.top().getClass().getSimpleName());
		assertEquals(1, storedCards().size());
		String pan = storedCards().get(0).pan;
		// The stored number must end in the job id padded to four digits (job 7 gives "0007"), and
		// "Yes" must have made the card the default.
		assertTrue(pan.endsWith(String.format("%04d", job)) && storedCards().get(0).isDefault);

		// the next booking (no card quotes: the booking is the first request) offers the stored card,
		// sends it by its token, and does not store it twice
		server.setFlag("cardQuotation", false);
		bookingForm();
		assertTrue(((TextView) AppHost.top().findViewById(R.id.textViewPaytype)).getText().toString().startsWith(pan));	// "Yes" made card the default
		click(R.id.textViewCard);
		AppHost.top().findViewById(R.id.textViewPaytype).performClick();
		AppHost.run(1000);
		assertTrue(dialogText().contains("New card"));
		// Picking row 0 of the card list selects the stored card; the row view comes from the
		// adapter, because performItemClick needs one.
		ListView cards = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listPaymentCards);
		cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
		AppHost.run(4000);
		job = bookOnCardPage();
		// The stored card is sent by its number in the token field.
		assertTrue(server.lastRequest("book").contains("\"token\":\"" + pan + "\""));
		server.markPaid(job);
		leavePage("complete", true);
		assertEquals("SeldalioSharedBookConfirmActivity", AppHost.top().getClass().getSimpleName());
		assertEquals(1, storedCards().size());

		// the first job, completed, opens its receipt from its details
		server.setStatus(first, 6);
		Activity main = BookingsTest.drawer(1);
		BookingsTest.tap(main, R.id.bCurrentJobs);
		BookingsTest.tap(main, R.id.bJobsHistory);
		// Opens history row 0 and presses its receipt button; the last intent sent outside the app
		// must point at the first job's receipt.
		BookingsTest.tap(BookingsTest.open(main, R.id.listViewHistoryBookings, 0), R.id.bViewReceipt);
		assertTrue(AppHost.outside.get(AppHost.outside.size() - 1).getDataString().endsWith("/receipt?job=" + first));
	}

	/**
	 * The job is not marked paid, and the page reports a decline, so the card must not be stored.
	 */
	@Test
	public void declinedOn3dSecurePage() throws Exception {
		bookingForm();
		click(R.id.textViewCard);
		int job = bookOnCardPage();
		leavePage("declined", true);
		AppHost.run(6000);	// the progress dialog polls resolvestatus
		assertTrue(dialogText(), dialogText().contains("Card payment declined"));
		press("OK");
		assertEquals("SeldalioSharedBookConfirmActivity", AppHost.top().getClass().getSimpleName());
		assertTrue(storedCards().isEmpty());
	}

	@Test
	public void cancelWhileWaitingForPayment() throws Exception {
		bookingForm();
		click(R.id.textViewCard);
		int job = bookOnCardPage();
		leavePage("complete", true);	// not paid: the progress dialog keeps polling
		// The long wait lets the progress dialog poll several times; the last poll must still name
		// this job.
		AppHost.run(11000);
		assertTrue(server.lastRequest("resolvestatus").contains("\"job\":" + job));
		// The cancel button of the progress dialog asks for confirmation, and "Yes" sends a cancel
		// that carries the reason text.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCardProgressCancel).performClick();
		AppHost.run(1000);
		press("Yes");
		assertTrue(server.lastRequest("cancel").contains("\"job\":" + job));
		assertTrue(server.lastRequest("cancel").contains("Card payment cancelled"));
		assertTrue(dialogText(), dialogText().contains("Your booking has been cancelled"));
		press("OK");
		assertEquals("SeldalioSharedBookConfirmActivity", AppHost.top().getClass().getSimpleName());
	}

	@Test
	public void cardDetailsWithout3dSecure() throws Exception {
		// With card3d off, tapping card opens the card details form instead of the 3-D Secure
		// page.
		server.setFlag("card3d", false);
		bookingForm();
		click(R.id.textViewCard);
		assertEquals("SeldalioSharedPaymentCard", AppHost.top().getClass().getSimpleName());
		// The number, the expiry and a two-digit CVV must each be rejected with its own error.
		type(R.id.editTextCardNum, "4111111111111112");
		type(R.id.editTextCardExpDate, "01/20");
		type(R.id.editTextCardCvv, "12");
		type(R.id.editTextCardBillAdd, "1 High Street");
		type(R.id.editTextCardBillPostCode, "SW1A 2AA");
		click(R.id.okButton);
		assertEquals("Invalid card number", error(R.id.editTextCardNum));
		assertEquals("Invalid expiry date", error(R.id.editTextCardExpDate));
		assertEquals("Invalid CVV", error(R.id.editTextCardCvv));
		press("Yes");	// try again
		type(R.id.editTextCardNum, "4111 1111 1111 1111");
		EditText expiry = (EditText) AppHost.top().findViewById(R.id.editTextCardExpDate);
		expiry.setText("");
		for (char c : "0929".toCharArray())	// typed key by key: the app writes the "/"
			for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
				expiry.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_0 + c - '0'));
		type(R.id.editTextCardCvv, "123");
		click(R.id.okButton);
		press("Yes");	// save as default
		Settings s = DefaultSettings.getInstance().getSettings();
		// The number is stored with its spaces, as typed.
		assertEquals("4111 1111 1111 1111", s.card.pan);
		assertEquals(1, s.def_payment_type);
		AppHost.top().onBackPressed();	// the payment types screen, with card ticked
		AppHost.run(1000);
		press("OK");	// the card charges text
		assertEquals("SeldalioSharedBookJobActivity", AppHost.top().getClass().getSimpleName());
		assertTrue(server.lastRequest("book").contains("\"payment\":\"card\""));
		click(R.id.buttonBookJob);
		String book = server.lastRequest("book");
		// The booking carries the full number and the expiry "09/29" that the form built from the
		// keys 0929.
		assertTrue(book, book.contains("\"book\":true") && book.contains("\"pan\":\"4111 1111 1111 1111\"") && book.contains("\"expiry\":\"09/29\""));
		assertEquals("SeldalioSharedBookConfirmActivity", AppHost.top().getClass().getSimpleName());

		// the next booking: the stored card, offered masked on the card form, books with its own number
		bookingForm();
		click(R.id.textViewPaytype);
		click(R.id.buttonPaytypeCardSetup);
		// The 19-character spaced number shows as 15 asterisks and its last four digits, so the
		// spaces are masked too.
		assertEquals("***************1111", ((EditText) AppHost.top().findViewById(R.id.editTextCardNum)).getText().toString());
		click(R.id.okButton);
		press("No");
		AppHost.top().onBackPressed();
		AppHost.run(1000);
		press("OK");
		click(R.id.buttonBookJob);
		// The booking sends the full stored number, not the masked text on the form.
		assertTrue(server.lastRequest("book"), server.lastRequest("book").contains("\"pan\":\"4111 1111 1111 1111\""));
	}

	@Test
	public void cardRules() {
		// Hyphens and spaces between the digits are allowed, and a letter is not.
		assertTrue(CardValidator.validateCardNum("4111-1111 1111-1111"));
		assertFalse(CardValidator.validateCardNum("4111111111111112"));
		assertFalse(CardValidator.validateCardNum("4111x11111111111"));
		assertTrue(CardValidator.validateCardCVV("1234"));
		assertFalse(CardValidator.validateCardCVV("12345"));
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Builds MM/YY for the current month, for example "03/31" for March 2031; both the expiry
		// check and the issue check must accept it.
		String thisMonth = String.format("%02d/%02d", c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.YEAR) % 100);
		assertTrue(CardValidator.validateCardExpDate(thisMonth));
		assertTrue(CardValidator.validateCardIssueDate(thisMonth));
		assertFalse(CardValidator.validateCardExpDate("13/99"));
		// An issue date in January of next year lies in the future and is rejected.
		assertFalse(CardValidator.validateCardIssueDate(String.format("01/%02d", c.get(java.util.Calendar.YEAR) % 100 + 1)));

		CreditCard card = new CreditCard();
		card.pan = "4111111111111111";
		card.cvv = "123";
		// A 16-digit number masks to 12 asterisks and the last four digits.
		assertEquals("************1111", card.getMaskedPan());
		assertEquals("***", card.getMaskedCVV());
		// isPanEquals is checked against a stored number that is already masked.
		card.pan = "************1111";
		assertTrue(card.isPanEquals("************1111"));
		assertFalse(card.isPanEquals("************2222"));
	}
}
