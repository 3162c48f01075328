/*
 * Robolectric tests of vouchers in the booking form, run against the in-process booking server.
 * One test redeems a code, applies it to a quote and removes it again, checking the price, the
 * book button and the last book request. The other checks redeem errors, a repeated code and the
 * order of the voucher list.
 */
package com.seldalio;

import static com.seldalio.CardPaymentTest.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldalio.seldalioShared.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bookingserver.BookingServer;
import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
	BookingServer server;

	@Before
	public void setUp() {
		// start returns the server already running in this JVM, so users and vouchers kept in its
		// memory carry over between tests.
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
	}

	static void redeem(String code) {
		type(R.id.voucherTextInput, code);
		click(R.id.fab_vouchers);
	}

	static ListView list() {
		return (ListView) AppHost.top().findViewById(R.id.voucherViewList);
	}

	/**
	 * Each call builds a new row view from the adapter (no view to reuse), so the text read
	 * matches the adapter's current data.
	 */
	static String row(int i) {
		return text(list().getAdapter().getView(i, null, list()));
	}

	@Test
	public void useVoucherOnBooking() throws Exception {
		bookingForm();
		TextView row = (TextView) AppHost.top().findViewById(R.id.textViewLoyaltyVoucher);
		assertEquals("Add voucher", row.getText().toString());
		String price = ((TextView) AppHost.top().findViewById(R.id.TextViewProQuotation)).getText().toString();
		row.performClick();
		AppHost.run(4000);
		assertEquals("SeldalioSharedVoucher", AppHost.top().getClass().getSimpleName());
		redeem("WELCOME5");
		assertEquals(1, list().getCount());
		assertTrue(row(0), row(0).contains("5 off your next trip") && row(0).contains("£5.00") && row(0).contains("Expires 23:59, 31/12/2039"));
		list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
		AppHost.run(4000);
		assertEquals("SeldalioSharedBookJobActivity", AppHost.top().getClass().getSimpleName());
		row = (TextView) AppHost.top().findViewById(R.id.textViewLoyaltyVoucher);
		assertEquals("-£5.00", row.getText().toString());
		// lastRequest gives the raw request JSON the server last received for the book verb, and
		// at this point it must name the chosen voucher.
		assertTrue(server.lastRequest("book").contains("\"voucherID\":"));
		String discounted = ((TextView) AppHost.top().findViewById(R.id.TextViewProQuotation)).getText().toString();
		// Prices are compared as doubles with a 0.001 tolerance. For example, a quote of 12.40
		// must become 7.40 after the £5 voucher.
		assertEquals(Double.parseDouble(price) - 5, Double.parseDouble(discounted), 0.001);
		assertTrue(((TextView) AppHost.top().findViewById(R.id.buttonBookJob)).getText().toString().endsWith("£" + discounted));

		row.performClick();	// tapped again: the voucher is taken off, and the price is back
		AppHost.run(4000);
		assertEquals("Use voucher", row.getText().toString());
		assertFalse(server.lastRequest("book").contains("voucherID"));
		assertEquals(price, ((TextView) AppHost.top().findViewById(R.id.TextViewProQuotation)).getText().toString());
	}

	@Test
	public void redeemErrorsAndExpirySorting() throws Exception {
		bookingForm();
		click(R.id.textViewLoyaltyVoucher);
		redeem("NOPE");
		assertEquals("Incorrect voucher code", ((EditText) AppHost.top().findViewById(R.id.voucherTextInput)).getError().toString());
		redeem("SPRING19");
		assertEquals("Promotion expired", ((EditText) AppHost.top().findViewById(R.id.voucherTextInput)).getError().toString());
		redeem("WELCOME5");
		// The server lists vouchers in the order they were redeemed, so Autumn offer coming first
		// shows that the app sorts the rows by expiry.
		redeem("AUTUMN29");	// redeemed last, expires first
		assertEquals(2, list().getCount());
		assertTrue(row(0), row(0).contains("Autumn offer"));
		assertTrue(row(1), row(1).contains("5 off your next trip"));
		// The server matches promo codes ignoring case, so this lower-case code counts as the
		// voucher already redeemed.
		redeem("welcome5");
		assertEquals("Voucher already redeemed", ((EditText) AppHost.top().findViewById(R.id.voucherTextInput)).getError().toString());
	}
}
