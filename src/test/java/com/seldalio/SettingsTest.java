/*
 * Tests the settings, user details, change-password, payment-type and about screens of a signed-in
 * app. Navigation helpers such as page, searchAndPick, fav, press and dialogText, and the SETTINGS
 * and ABOUT pages, come from FavouritesTest through its static import. The local helpers act on a
 * given activity or on the latest dialog, and each click advances the app by 1000 ms so screen
 * changes finish. Results are checked in three places: the DefaultSettings and UserInfo
 * singletons, the Job a new start creates, and the last "register" or "credentials" request the
 * server recorded. Tests that change server flags or stored settings restore them in finally
 * blocks.
 */
package com.seldalio;

import static com.seldalio.FavouritesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bookingserver.BookingServer;
import host.AppHost;
import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedRegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	BookingServer server;

	@Before
	public void setUp() {
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
		// Empties the favourites held by the singleton, so the home address picked later is the
		// first favourite.
		FavAddress.getInstance().getFavAddress().clear();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Advances 1000 ms so an activity started by the click is on top when the next step reads
		// AppHost.top().
		AppHost.run(1000);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * ids and texts are paired by index, so texts needs at least as many entries as ids. Returns
	 * whichever activity is on top once OK has been handled.
	 */
	static Activity dialogOk(int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++)
			((EditText) ShadowDialog.getLatestDialog().findViewById(ids[i])).setText(texts[i]);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
		AppHost.run(1000);
		return AppHost.top();
	}

	static CharSequence error(int label) {
		// label must be a TextInputLayout inside the latest dialog; gives null when it shows no
		// error.
		return ((TextInputLayout) ShadowDialog.getLatestDialog().findViewById(label)).getError();
	}

	@Test
	public void settingsAreKeptAndUsedByANewBooking() throws Exception {
		Activity main = page(SETTINGS);
		click(main, R.id.buttonShowVehTypes);
		Activity vt = AppHost.top();
		// The row index is looked up in the VEH_TYPES list the screen was started with, so the
		// test does not depend on the list's order.
		int estate = vt.getIntent().getStringArrayListExtra("VEH_TYPES").indexOf("Estate");
		((ListView) vt.findViewById(android.R.id.list)).performItemClick(null, estate, estate);
		AppHost.run(1000);
		assertEquals("Estate", text(main, R.id.buttonShowVehTypes));

		click(main, R.id.buttonshowPayTypes);
		click(AppHost.top(), R.id.buttonPayTypeCash);
		assertEquals("Cash", text(main, R.id.buttonshowPayTypes));

		// Toggling both switches turns ring back off and text back on, as the new job checks
		// below.
		click(main, R.id.switchRingBack);
		click(main, R.id.switchTextBack);
		assertFalse(((CheckBox) main.findViewById(R.id.switchRingBack)).isChecked());

		click(main, R.id.buttonShowBuddy);
		Activity buddy = AppHost.top();
		type(buddy, R.id.editTextBuddyPhone, "07700900999");
		((CheckBox) buddy.findViewById(R.id.checkBoxBuddyCompleteText)).setChecked(true);
		click(buddy, R.id.buttonBuddyOk);
		assertEquals("07700900999", text(main, R.id.buttonShowBuddy));

		click(main, R.id.buttonSetHomeAdd);
		searchAndPick("Downing");
		assertTrue(text(main, R.id.buttonSetHomeAdd).contains("10 Downing Street"));
		assertTrue(fav(0).isHome);

		// a new booking (next start) takes them
		AppHost.launch();
		// A fresh start needs time to build the current job from the stored settings.
		AppHost.run(5000);
		Job j = SeldalioSharedApplication.getInstance().currentJob();
		assertEquals("Estate", j.vehicleType);
		// Cash is payment type 0 on the job.
		assertEquals(0, j.paymentType);
		assertTrue(j.textback && !j.ringback);
		assertEquals("07700900999", j.buddy);
		assertTrue(j.buddyCompleteText);
	}

	@Test
	public void userDetailsNeedThePasswordAndANewPhoneNeedsSms() throws Exception {
		Activity main = page(SETTINGS);
		click(main, R.id.buttonShowUserDetails);
		Activity user = AppHost.top();
		// Opening user details first sends a log-in request with phase 4.
		assertTrue(server.lastRequest("register").contains("\"phase\":4"));
		assertEquals("Ann", text(user, R.id.editUserName));
		assertEquals("Smith", text(user, R.id.editLastName));

		type(user, R.id.editUserName, "anna");
		click(user, R.id.okButton);
		// A wrong password keeps the dialog open with an error, so the next dialogOk retries in
		// the same dialog.
		dialogOk(new int[] { R.id.passwordInput }, "wrong");
		assertEquals(user.getString(R.string.incorrect_password), error(R.id.passInputLabel).toString());
		// The correct password sends an update with phase 3. The name is rebuilt from the
		// first-name field ("anna", stored as "Anna") and the unchanged last name.
		Activity back = dialogOk(new int[] { R.id.passwordInput }, "secret12");
		assertTrue(server.lastRequest("register").contains("\"name\":\"Anna Smith\""));
		assertTrue(server.lastRequest("register").contains("\"phase\":3"));
		assertEquals("Anna Smith", UserInfo.getInstance().getUser().name);
		assertEquals("Anna Smith", text(back, R.id.buttonShowUserDetails));

		click(back, R.id.buttonShowUserDetails);
		user = AppHost.top();
		// The number is "07" plus a value from 100000000 + (nanoTime mod 800000000), normally nine
		// digits, so it differs from the registered phone.
		type(user, R.id.editUserPhone, "07" + (100000000 + System.nanoTime() % 800000000));
		click(user, R.id.okButton);
		dialogOk(new int[] { R.id.passwordInput }, "secret12");
		assertTrue(dialogText().contains(user.getString(R.string.sms_msg_has_been_sent_to)));
		// On this dialog the negative button is the OK button.
		press(DialogInterface.BUTTON_NEGATIVE);	// OK
		assertTrue(AppHost.top() instanceof SeldalioSharedRegistrationActivity);
		// A changed phone leads to the registration screen opened straight on verification.
		assertTrue(AppHost.top().getIntent().getBooleanExtra("SHOW_VERIFY", false));
	}

	@Test
	public void aOneWordNameIsTheFirstNameAndBackLeavesItUnchanged() throws Exception {
		Activity main = page(SETTINGS);
		long n = System.nanoTime();
		// Replaces the signed-in user with one whose name is a single word.
		AppHost.signedInUser("Cher", "cher" + n + "@example.com", "07" + (100000000 + n % 800000000), "secret12");
		click(main, R.id.buttonShowUserDetails);
		Activity user = AppHost.top();
		assertEquals("Cher", text(user, R.id.editUserName));
		// With no space in the name, all of it goes into the first name and the last name is left
		// empty.
		assertEquals("", text(user, R.id.editLastName));
		String sent = server.lastRequest("register");
		user.onBackPressed();
		AppHost.run(1000);
		assertTrue(AppHost.top() instanceof SeldalioSharedActivity);
		// Leaving with back sends no request and keeps the stored name.
		assertSame(sent, server.lastRequest("register"));
		assertEquals("Cher", UserInfo.getInstance().getUser().name);
	}

	@Test
	public void changePasswordChecksOldLengthAndConfirmation() throws Exception {
		Activity main = page(SETTINGS);
		click(main, R.id.buttonShowUserDetails);
		click(AppHost.top(), R.id.passwordButton);
		// The fields are the old password, the new password and its confirmation.
		int[] f = { R.id.userNameInput, R.id.passwordInput, R.id.passwordConfInput };
		dialogOk(f, "wrong1", "newpass1", "newpass1");
		// A wrong old password is reported on the first field's label.
		assertEquals(main.getString(R.string.incorrect_password), error(R.id.userNameLabel).toString());
		dialogOk(f, "secret12", "newpass1", "newpass2");
		assertEquals(main.getString(R.string.password_must_match), error(R.id.passInputLabel).toString());
		dialogOk(f, "secret12", "short", "short");
		assertEquals(main.getString(R.string.password_minimum_six), error(R.id.passInputLabel).toString());
		// None of the three failed attempts sent a request, because the last one is still the
		// phase 4 log-in.
		assertTrue(server.lastRequest("register").contains("\"phase\":4"));
		dialogOk(f, "secret12", "newpass1", "newpass1");
		// A valid change closes the dialog and sends the new password.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(server.lastRequest("register").contains("\"password\":\"newpass1\""));
		assertEquals("newpass1", UserInfo.getInstance().getUser().password);
	}

	@Test
	public void accountAndCardDefaultsAndClearButtons() throws Exception {
		// The flag is turned back on in finally so other tests see the server's usual behaviour.
		server.setFlag("card3d", false);
		try {
			Activity main = page(SETTINGS);
			click(main, R.id.buttonshowPayTypes);
			Activity payType = AppHost.top();
			click(payType, R.id.buttonPayTypeAccount);
			Activity acc = AppHost.top();
			type(acc, R.id.editTextAccNumber, "ACME");
			type(acc, R.id.editTextAccUserName, "jane");
			type(acc, R.id.editTextAccPassword, "wrong");
			click(acc, R.id.okButton);
			// Wrong account credentials bring up an alert, which the positive button closes before
			// the retry.
			assertTrue(dialogText().contains(acc.getString(R.string.invalid_acc_details_try_again)));
			press(DialogInterface.BUTTON_POSITIVE);
			type(acc, R.id.editTextAccPassword, "secret");
			click(acc, R.id.okButton);
			assertTrue(server.lastRequest("credentials").contains("\"password\":\"secret\""));
			// Accepted credentials return to the payment-type screen and store the account name in
			// the settings.
			assertSame(payType, AppHost.top());
			Settings s = DefaultSettings.getInstance().getSettings();
			assertEquals("ACME", s.acc_name);

			click(payType, R.id.buttonPayTypeCard);
			Activity card = AppHost.top();
			type(card, R.id.editTextCardNum, "4111111111111111");
			type(card, R.id.editTextCardExpDate, "12/39");
			type(card, R.id.editTextCardCvv, "123");
			type(card, R.id.editTextCardBillAdd, "1 High Street");
			type(card, R.id.editTextCardBillPostCode, "SW1A 1AA");
			click(card, R.id.okButton);
			assertEquals("4111111111111111", s.card.pan);
			// Leaving the payment-type screen after adding a card shows an info text. Its OK is
			// the negative button, after which card becomes the default payment type 1.
			payType.onBackPressed();
			AppHost.run(500);
			press(DialogInterface.BUTTON_NEGATIVE);	// OK to the card info text
			assertEquals(1, s.def_payment_type);
			assertEquals("Card", text(main, R.id.buttonshowPayTypes));

			click(main, R.id.buttonshowPayTypes);
			payType = AppHost.top();
			click(payType, R.id.buttonPaytypeAccClear);
			// Each clear button asks for confirmation, given with the positive button.
			press(DialogInterface.BUTTON_POSITIVE);
			click(payType, R.id.buttonPaytypeCardClear);
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals("", s.acc_name);
			assertFalse(s.card.isValid());
		} finally {
			server.setFlag("card3d", true);
		}
	}

	@Test
	public void theDefaultCardPickedFromTheListIsThePaymentType() throws Exception {
		// A default card is put straight into the stored settings. finally removes it and resets
		// the default payment type to -1, so other tests start with neither.
		Settings s = DefaultSettings.getInstance().getSettings();
		CreditCard card = new CreditCard();
		card.pan = "************1111";
		card.expiry = "12/39";
		card.isDefault = true;
		s.initCards().add(card);
		try {
			Activity main = page(SETTINGS);
			click(main, R.id.buttonshowPayTypes);
			click(AppHost.top(), R.id.buttonPayTypeCard);
			ListView cards = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listPaymentCards);
			// The row view is built fresh from the adapter because the click handler may read it.
			cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
			AppHost.run(1000);
			press(DialogInterface.BUTTON_NEGATIVE);	// OK to the card info text
			assertEquals(1, s.def_payment_type);
			assertEquals("Card", text(main, R.id.buttonshowPayTypes));
		} finally {
			s.cards.remove(card);
			s.def_payment_type = -1;
		}
	}

	@Test
	public void aboutStartsEachIntentWithItsAddress() throws Exception {
		Activity main = page(ABOUT);
		assertTrue(text(main, R.id.textViewVersion).contains(main.getString(R.string.version)));
		// With telephony reported, the phone button tries to place a call and first asks for
		// CALL_PHONE.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		AppHost.outside.clear();
		click(main, R.id.buttonAboutPhone);
		int rc = shadowOf(main).getLastRequestedPermission().requestCode;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The permission result is passed back by hand with the request code the screen used,
		// since nothing else delivers it.
		main.onRequestPermissionsResult(rc, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		AppHost.run(300);
		click(main, R.id.buttonAboutEmail);
		click(main, R.id.buttonAboutWebsite);
		click(main, R.id.buttonAboutSeldalio);
		click(main, R.id.buttonAboutTandC);
		AppHost.run(500);
		StringBuilder sb = new StringBuilder();
		for (Intent i : AppHost.outside) {
			Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
			// One line per intent: action, data and, for the chooser, the first address in the
			// wrapped intent's EXTRA_EMAIL.
			sb.append(i.getAction()).append(' ').append(i.getData()).append(in == null ? "" : " " + in.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]).append('\n');
		}
		// The permission request is itself recorded as an outgoing intent, so its line is removed
		// before comparing.
		assertEquals("android.intent.action.CALL tel:+442079460000\n"
				+ "android.intent.action.CHOOSER null info@topcars.com\n"
				+ "android.intent.action.VIEW http://www.topcars.com\n"
				+ "android.intent.action.VIEW http://www.seldalio.com\n"
				+ "android.intent.action.VIEW https://www.seldalio.com/terms\n", sb.toString().replace("android.content.pm.action.REQUEST_PERMISSIONS null\n", ""));
	}
}
