/*
 * Tests the app's first start, registration with an SMS code, log-in, forgotten password and the
 * splash screen's server states, all run under Robolectric. Each test talks to a BookingServer
 * that setUp starts on AppHost's port. Each test launches the app through AppHost and works on the
 * views of whichever activity is on top, using the static helpers at the end. It then waits with
 * until, which keeps advancing the app until a condition holds or 30 s of real time have passed.
 * Assertions check both what the screens show and what the server recorded: the body of the last
 * "Register" request (mostly its phase field), the last SMS code and the last mail sent.
 */
package com.seldalio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import bookingserver.BookingServer;
import com.seldalio.conf.UserInfo;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedBookJobActivity;
import com.seldalio.seldalioShared.SeldalioSharedRegistrationActivity;
import host.AppHost;

/** First start, registration with SMS verification, log-in, forgot password and the server states, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	BookingServer server;
	String email, phone;

	@Before
	public void setUp() {
		// A new server is started for each test on the port the app is set up to call, so every
		// request made by the test's screens reaches this server.
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
		// The remainder lies in 0..999999999, so the phone number is "07" plus exactly nine
		// zero-padded digits. For example, n = 12345 gives "07000012345". This keeps the email and
		// phone different from accounts left by earlier tests.
		long n = System.nanoTime() % 1000000000L;
		email = "reg" + n + "@example.com";
		phone = "07" + String.format("%09d", n);
	}

	@Test
	public void registerVerifyAndRestartGoesToBooking() throws Exception {
		startOnWelcome();
		click(R.id.registerButton);
		fillRegister("Ann", "Smith", email, phone, "secret12", "secret12", true);
		click(R.id.registerConfirmButton);
		// The verification code input only exists once the server has accepted the registration
		// and the screen has moved to verification.
		until(() -> view(R.id.verCodeInput) != null);
		// The name sent is the first and last name joined by one space, and the first registration
		// request carries phase 0.
		assertTrue(server.lastRequest("Register").contains("\"name\":\"Ann Smith\""));
		assertTrue(server.lastRequest("Register").contains("\"phase\":0"));
		assertEquals(phone, text(R.id.tvSelectedPhoneNum));

		// The code typed is the one the server recorded for the last SMS it sent.
		type(R.id.verCodeInput, server.lastSmsCode);
		click(R.id.bVerify);
		until(RegistrationTest::booking);
		// A successful verification leaves phase 2 as the last registration request.
		assertTrue(server.lastRequest("Register").contains("\"phase\":2"));

		AppHost.launch();	// restart with the data kept
		until(RegistrationTest::booking);
		// Every Robolectric log line from the whole run is checked, so a password written to the
		// log at any step fails the test.
		for (ShadowLog.LogItem l : ShadowLog.getLogs())	// the password is sent, never logged
			assertFalse(l.msg, l.msg.contains("secret12"));
	}

	@Test
	public void registerFieldChecksSendNothing() throws Exception {
		startOnWelcome();
		click(R.id.registerButton);
		// The request seen before any submit is kept. assertSame at the end compares references,
		// so any new request, even one with the same body, fails the test.
		String sent = server.lastRequest("Register");
		// Each submit fixes the previous bad field and breaks a different one. The order is empty
		// last name, a five-character password, mismatched confirmation, then an unchecked terms
		// box.
		fillRegister("Ann", "", email, phone, "secret12", "secret12", true);
		click(R.id.registerConfirmButton);
		assertEquals(str(R.string.mandatory), error(R.id.lastNameInput));
		fillRegister("Ann", "Smith", email, phone, "abc12", "abc12", true);
		click(R.id.registerConfirmButton);
		assertEquals(str(R.string.password_minimum_six), error(R.id.passInput));
		fillRegister("Ann", "Smith", email, phone, "secret12", "secret13", true);
		click(R.id.registerConfirmButton);
		assertEquals(str(R.string.password_must_match), error(R.id.passConfirmInput));
		fillRegister("Ann", "Smith", email, phone, "secret12", "secret12", false);
		click(R.id.registerConfirmButton);
		assertNotNull(((CheckBox) view(R.id.checkBoxTC)).getError());
		assertSame(sent, server.lastRequest("Register"));
	}

	@Test
	public void registerServerErrorsAndEditAfterRestart() throws Exception {
		// Creates the account on the server with this email, then wipes local data, so the app
		// starts on the welcome screen as if it had never been signed in.
		AppHost.signedInUser("Bob Taken", email, phone, "secret12");
		newInstall();
		startOnWelcome();
		click(R.id.registerButton);
		// Replaces the first five characters of the phone with "07111", for example "07000012345"
		// becomes "07111012345". Only the email then clashes with the existing account.
		String otherPhone = "07111" + phone.substring(5);
		fillRegister("Cher", "Other", email, otherPhone, "secret12", "secret12", true);
		click(R.id.registerConfirmButton);
		// The error only appears after the server has answered, so the test waits for it.
		until(() -> error(R.id.emailInput) != null);
		assertEquals(str(R.string.email_exists), error(R.id.emailInput));

		// The "x" prefix gives an email the server has not seen, so this registration goes through
		// to verification.
		type(R.id.emailInput, "x" + email);
		click(R.id.registerConfirmButton);
		until(() -> view(R.id.verCodeInput) != null);
		click(R.id.bRetry);
		// The retry button sends a registration request with phase 1.
		until(() -> server.lastRequest("Register").contains("\"phase\":1"));

		AppHost.launch();	// restarted before verifying: logs in again and asks for the code
		until(() -> view(R.id.verCodeInput) != null);
		assertEquals(otherPhone, text(R.id.tvSelectedPhoneNum));
		// Picks a code sure to differ from the real one: "1111" if the SMS code was "0000",
		// otherwise "0000".
		type(R.id.verCodeInput, server.lastSmsCode.equals("0000") ? "1111" : "0000");
		click(R.id.bVerify);
		until(() -> ((TextInputLayout) view(R.id.verCodeLabel)).getError() != null);
		assertEquals(str(R.string.incorrect_verify_code), ((TextInputLayout) view(R.id.verCodeLabel)).getError().toString());

		click(R.id.bEdit);	// edit details: the form holds what was registered, and goes as an update (phase 3)
		until(() -> view(R.id.firstNameInput) != null);
		assertEquals("Cher", text(R.id.firstNameInput));
		assertEquals("Other", text(R.id.lastNameInput));
		assertEquals(otherPhone, text(R.id.phoneNumInput));
		// The "y" prefix changes a detail, so the form is sent as an update instead of being left
		// unchanged.
		fillRegister("Cher", "Other", "y" + email, otherPhone, "secret12", "secret12", true);
		click(R.id.registerConfirmButton);
		until(() -> view(R.id.verCodeInput) != null);
		assertTrue(server.lastRequest("Register").contains("\"phase\":3"));
	}

	@Test
	public void loginWrongPasswordThenForgotPasswordThenLogin() throws Exception {
		AppHost.signedInUser("Dan Brown", email, phone, "secret12");
		newInstall();
		startOnWelcome();
		click(R.id.loginButton);
		type(R.id.userNameInput, email);
		type(R.id.passwordInput, "wrong99");
		click(R.id.buttonOk);
		// A wrong password is reported on the user name's label, not on the password field.
		until(() -> ((TextInputLayout) view(R.id.userNameLabel)).getError() != null);
		assertEquals(str(R.string.incorrect_user_details), ((TextInputLayout) view(R.id.userNameLabel)).getError().toString());

		// The forgotten-password link uses the email already typed in the user name field. The
		// test waits for the dialog that names that email.
		click(R.id.textViewUserLoginForgotPwd);
		until(() -> dialogText().contains(email));
		assertEquals(str(R.string.email_has_been_sent_to, email), dialogText());
		assertEquals(email, server.lastMailTo);

		// The password the server mailed logs in, and the log-in request carries phase 4.
		type(R.id.passwordInput, server.lastMailPassword);
		click(R.id.buttonOk);
		until(RegistrationTest::booking);
		assertTrue(server.lastRequest("Register").contains("\"phase\":4"));
	}

	@Test
	public void splashShowsOfflineAndBlacklisted() throws Exception {
		// The server reports offline with this message. The finally block turns it back on so
		// later launches and tests are not affected.
		server.setOffline(true, "Closed for maintenance");
		try {
			AppHost.launch();
			until(() -> dialogText().contains("Closed for maintenance"));
		} finally {
			server.setOffline(false, null);
		}
		// The device's guid is blacklisted. The splash screen then shows the blacklisted text and
		// does not go on to registration.
		server.blacklist(SeldalioSharedApplication.getInstance().getDeviceGuid());
		AppHost.launch();
		until(() -> dialogText().contains(str(R.string.device_blacklisted)));
		assertFalse(AppHost.top() instanceof SeldalioSharedRegistrationActivity);
	}

	@Test
	public void splashWithLocationOffGoesOnAfterTheLocationSettings() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both the GPS and network providers off, the splash screen opens a dialog whose
		// positive button leads to the location settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity splash = AppHost.launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();	// Settings
		// AppHost.outside collects intents that leave the app, and the last one must open the
		// location source settings.
		AppHost.run(500);
		Intent settings = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// A cancelled result still lets the splash screen continue; the test waits until another
		// activity is on top.
		shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);	// the user comes back
		until(() -> AppHost.top() != splash);
	}

	// ---- helpers

	static void startOnWelcome() throws Exception {
		// The register button exists only on the welcome screen, so its presence shows that the
		// start-up has finished there.
		AppHost.launch();
		until(() -> view(R.id.registerButton) != null);
	}

	/** the app's data wiped, as on a new install */
	static void newInstall() {
		// Clears the stored user preferences, then reloads the UserInfo singleton. Without the
		// reload, the in-memory user would still be the one that was wiped.
		RuntimeEnvironment.getApplication().getSharedPreferences("sb3_user", Context.MODE_PRIVATE).edit().clear().commit();
		UserInfo.getInstance().load();
	}

	/**
	 * Sets every field and the terms box each time, so a call replaces all values left by the
	 * previous call.
	 */
	static void fillRegister(String first, String last, String email, String phone, String pwd, String confirm, boolean tc) {
		type(R.id.firstNameInput, first);
		type(R.id.lastNameInput, last);
		type(R.id.emailInput, email);
		type(R.id.phoneNumInput, phone);
		type(R.id.passInput, pwd);
		type(R.id.passConfirmInput, confirm);
		((CheckBox) view(R.id.checkBoxTC)).setChecked(tc);
	}

	/**
	 * Looks at every activity on AppHost's stack, not only the top one, so a dialog or screen
	 * above the booking activity still counts.
	 */
	static boolean booking() {
		return AppHost.stack.stream().anyMatch(c -> c.get() instanceof SeldalioSharedBookJobActivity);
	}

	/** lets the app run until done, for at most 30 s of real time (the server answers on real sockets) */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Each pass checks the condition, advances the app by 200 ms and sleeps 10 ms of real time
		// so server replies on the sockets can arrive. The deadline is 30 s of wall time.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
			AppHost.run(200);
		// The condition is checked one last time, so a timeout fails here instead of returning
		// quietly.
		assertTrue(done.getAsBoolean());
	}

	static View view(int id) {
		Activity a = AppHost.top();
		// Returns null when no activity is on top or it has no such view. click and type will then
		// throw, while the lambdas passed to until just see null.
		return a == null ? null : a.findViewById(id);
	}

	static void click(int id) {
		view(id).performClick();
		// Advances the app 300 ms so work posted by the click handler runs before the next step.
		AppHost.run(300);
	}

	static void type(int id, String s) {
		((EditText) view(id)).setText(s);
	}

	static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	static String error(int id) {
		CharSequence e = ((TextView) view(id)).getError();
		// Returns null when the field shows no error, which lets until wait for an error to
		// appear.
		return e == null ? null : e.toString();
	}

	static String str(int id, Object... args) {
		// Any args fill the format placeholders of the string resource, as with the email in the
		// sent-mail message.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives "" when there is no dialog, it is not showing, or it has no message view. Polling
		// with contains is then never given null.
		TextView m = d == null || !d.isShowing() ? null : (TextView) d.findViewById(android.R.id.message);
		return m == null ? "" : m.getText().toString();
	}
}
