/*
 * Robolectric tests that drive the booking form as a user would, with taps, typed text, touch
 * gestures and drag events, and then check the JSON requests held by the booking server. Each test
 * starts from BookingTest's setup and keeps its server, so the last "book" request can be read
 * after each step. Helpers find list rows by their text, replay touches at a row's vertical
 * middle, and build drag events by setting their fields through reflection. The tests cover
 * editing, reordering and deleting vias; requoting after vehicle and drop-off changes; and booking
 * driver notes with a buddy taken from a one-row contacts provider.
 */
package com.seldalio;

import static com.seldalio.BookingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import bookingserver.BookingServer;
import host.AppHost;
import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedQuickSearchActivity;
import com.seldalio.seldalioShared.SeldalioSharedViaDialog;
import com.seldalio.seldalioShared.SeldalioSharedVehTypeActivity;

/** The booking form's changes (vias, vehicle, drop-off, notes, buddy) reaching the quote and the booking. */
@RunWith(RobolectricTestRunner.class)
public class BookingFormTest {
	/**
	 * Taken from BookingTest's setup; lastRequest("book") on it gives the latest request body that
	 * the assertions read.
	 */
	BookingServer server;

	@Before
	public void setUp() throws Exception {
		// Runs BookingTest's own setUp so these tests start from the same prepared state; only its
		// server is kept.
		BookingTest b = new BookingTest();
		b.setUp();
		server = b.server;
	}

	/** the list row showing text, clicked as a tap does */
	static void pick(android.widget.AbsListView list, String text) {
		// Only children that are laid out are searched, so the row must be on screen; the position
		// passed on adds getFirstVisiblePosition, e.g. child 2 with first visible 5 clicks
		// position 7.
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			texts(list.getChildAt(i), sb);
			// A row whose collected text only begins with the label still matches, so text after
			// the label does not matter.
			if (sb.toString().startsWith(text)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				AppHost.run(1500);
				return;
			}
		}
		// Reached only when no visible row matched; the message names the text that was looked
		// for.
		fail("no row " + text);
	}

	/** in a quick search already showing its sheet: clears the field, types street, picks the result */
	static void search(Activity qs, String street) {
		qs.findViewById(R.id.imageViewQuickSearchAddCancel).performClick();
		((EditText) qs.findViewById(R.id.editQuickSearchAddLookupText)).setText(street);
		AppHost.run(1500);
		ExpandableListView list = qs.findViewById(R.id.listViewQuickSearchAddSearch);
		// Search results sit under group 0, and expanding it creates the child rows that pick then
		// scans.
		list.expandGroup(0);
		AppHost.run(300);
		pick(list, street);
	}

	static void touch(View v, int action, float y, long down) {
		// Both events of one gesture share the same down time, so the view takes them as one
		// gesture; x stays at 20 and only y varies.
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 20, y, 0));
	}

	static float middle(ListView lv, int row) {
		// Vertical centre of a laid-out row, e.g. top 100 and height 60 gives 130.
		return lv.getChildAt(row).getTop() + lv.getChildAt(row).getHeight() / 2f;
	}

	/** taps via row i (its options bar opens) and presses the row's button */
	static void rowButton(ListView lv, int i, int button) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point with no wait between them make a tap, which opens the
		// row's options bar.
		touch(lv, MotionEvent.ACTION_DOWN, middle(lv, i), t);
		touch(lv, MotionEvent.ACTION_UP, middle(lv, i), t);
		AppHost.run(600);
		View b = lv.getChildAt(i).findViewById(button);
		// The button's parent must be visible before the click, which shows that the tap opened
		// the bar.
		assertEquals(View.VISIBLE, ((View) b.getParent()).getVisibility());
		b.performClick();
		AppHost.run(1500);
	}

	static DragEvent drag(int action, float y) {
		// DragEvent has no public setters, so an empty event is obtained through reflection and
		// its action and coordinates are written directly.
		DragEvent e = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
		ReflectionHelpers.setField(e, "mAction", action);
		ReflectionHelpers.setField(e, "mX", 20f);
		ReflectionHelpers.setField(e, "mY", y);
		return e;
	}

	/** long-presses via row from and drops it on row to, as the system's drag and drop delivers it */
	static void dragRow(ListView lv, int from, int to) {
		long t = SystemClock.uptimeMillis();
		touch(lv, MotionEvent.ACTION_DOWN, middle(lv, from), t);
		// Holding the press for 800 ms before any drag event turns it into a long press.
		AppHost.run(800);
		// The drop carries only the target row's middle y; x stays at 20 as in the touches.
		lv.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0));
		lv.dispatchDragEvent(drag(DragEvent.ACTION_DROP, middle(lv, to)));
		// The cancel ends the held touch, so no gesture is left open for the next step.
		touch(lv, MotionEvent.ACTION_CANCEL, middle(lv, from), t);
		AppHost.run(500);
	}

	static EditText firstEdit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		// Depth-first over ViewGroup children; the first EditText found wins, and null means the
		// tree has none.
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
			if (firstEdit(((android.view.ViewGroup) v).getChildAt(i)) != null)
				return firstEdit(((android.view.ViewGroup) v).getChildAt(i));
		return null;
	}

	static ListView viaList() {
		// Reads the most recently shown dialog, so it works only while the via dialog is the
		// latest one.
		return ShadowDialog.getLatestDialog().findViewById(R.id.listViewVias);
	}

	String vias() {
		String q = server.lastRequest("book");
		// Cuts the text from the "via" key up to "vehicleType", so it relies on that field order;
		// if either key is absent, indexOf gives -1 and substring throws.
		return q.substring(q.indexOf("\"via\":"), q.indexOf("\"vehicleType\""));
	}

	@Test
	public void viasEditedReorderedAndDeletedAreQuotedAndBookedInOrder() {
		Activity bj = form("221B Baker");
		click(bj, R.id.textViewBookJobVia);
		via(51.5145, -0.0803);
		// The add row is child 1 because one via is already listed.
		viaList().performItemClick(viaList().getChildAt(1), 1, 1);   // the "add" row
		AppHost.run(500);
		via(51.5232, -0.1161);
		rowButton(viaList(), 0, R.id.bViaRowEdit);
		Activity qs = AppHost.top();
		assertTrue(qs instanceof SeldalioSharedQuickSearchActivity);
		tap(qs.findViewById(R.id.buttonQuickSearchAddSearch));
		tap(qs.findViewById(R.id.buttonQuickSearchAddSearch));
		search(qs, "2 Baker Street");
		click(qs, R.id.nextButton);
		// Moves the first via below the second; the assertion then checks the new order in the
		// dialog's text.
		dragRow(viaList(), 0, 1);
		assertTrue(dialog(), dialog().indexOf("48 Doughty") < dialog().indexOf("2 Baker Street"));
		long t = SystemClock.uptimeMillis();	// a long press below the rows drags nothing
		// Ten pixels below the last row's bottom, outside every row.
		float below = viaList().getChildAt(viaList().getChildCount() - 1).getBottom() + 10;
		touch(viaList(), MotionEvent.ACTION_DOWN, below, t);
		AppHost.run(800);
		touch(viaList(), MotionEvent.ACTION_CANCEL, below, t);
		AppHost.run(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.bViaOk).performClick();
		AppHost.run(1500);
		assertEquals("2 via(s)", text(bj, R.id.textViewBookJobVia));
		String v = vias();
		// The quote request must already list the vias in their new order, with the edited-away
		// via gone.
		assertTrue(v, v.indexOf("48 Doughty") > 0 && v.indexOf("48 Doughty") < v.indexOf("2 Baker Street") && !v.contains("St Mary Axe"));
		click(bj, R.id.textViewBookJobVia);
		rowButton(viaList(), 0, R.id.bViaRowDelete);
		ShadowDialog.getLatestDialog().findViewById(R.id.bViaOk).performClick();
		AppHost.run(1500);
		assertEquals("1 via(s)", text(bj, R.id.textViewBookJobVia));
		// After row 0 is deleted, only the edited via remains and it heads the via array.
		assertTrue(vias(), vias().startsWith("\"via\":[{\"address\":\"2 Baker Street") && !vias().contains("Doughty"));
		click(bj, R.id.buttonBookJob);
		String req = server.lastRequest("book");
		// The real booking is the request with "book":true; the earlier ones read by vias() went
		// out for the quote.
		assertTrue(req, req.contains("\"book\":true") && vias().startsWith("\"via\":[{\"address\":\"2 Baker Street") && !vias().contains("Doughty"));
	}

	@Test
	public void vehicleAndDropoffChangesAreRequoted() {
		AppHost.launch();
		AppHost.run(3000);
		Activity qs = locate(51.5034, -0.1276);
		click(qs, R.id.vehSelUp);
		click(qs, R.id.vehSelUp);
		// Two presses of vehSelUp must land on Estate.
		assertEquals("Estate", text(qs, R.id.vehicleButton));
		dropoffBySearch(qs, "221B Baker");
		click(qs, R.id.nextButton);
		Activity bj = AppHost.top();
		assertTrue(server.lastRequest("book"), server.lastRequest("book").contains("\"vehicleType\":\"Estate\""));
		// Kept so the test can show that changing the vehicle changes the quote.
		String estate = text(bj, R.id.TextViewProQuotation);

		click(bj, R.id.veh_type_holder);
		assertTrue(AppHost.top() instanceof SeldalioSharedVehTypeActivity);
		ListView types = ((android.app.ListActivity) AppHost.top()).getListView();
		// The pixel at (24, 24) of the bundled "any" picture is the reference; each server picture
		// must differ there and be 48 by 48.
		int any = BitmapFactory.decodeResource(qs.getResources(), R.drawable.any).getPixel(24, 24);
		// Row 0 is "Any" and is skipped.
		for (int i = 1; i < types.getChildCount(); i++) {	// below "Any", the pictures the server gave, at their own size
			Bitmap b = ((BitmapDrawable) ((ImageView) types.getChildAt(i).findViewById(R.id.imageViewVehicleTypeImage)).getDrawable()).getBitmap();
			assertTrue(b.getWidth() == 48 && b.getHeight() == 48 && b.getPixel(24, 24) != any);
		}
		pick(types, "Executive");
		assertEquals("Executive", text(bj, R.id.textViewVehType));
		// Picking Executive also updates the capacity shown, here 3.
		assertEquals("3", text(bj, R.id.tvPassengerCapacity));
		assertTrue(server.lastRequest("book").contains("\"vehicleType\":\"Executive\""));
		assertNotEquals(estate, text(bj, R.id.TextViewProQuotation));

		click(bj, R.id.textViewDropoff);
		qs = AppHost.top();
		click(qs, R.id.vehicleButton);
		pick((ListView) qs.findViewById(R.id.listViewQuickSearchFreeVeh), "MPV");
		tap(qs.findViewById(R.id.QuickSearchDropoffSearch));
		search(qs, "1 Canada Square");
		// Read before pressing next, so the requote after the MPV and the new drop-off can be
		// detected.
		String before = text(bj, R.id.TextViewProQuotation);
		click(qs, R.id.nextButton);
		assertEquals("1 Canada Square, London E14 5AB", text(bj, R.id.textViewDropoff));
		String q = server.lastRequest("book");
		assertTrue(q, q.contains("\"vehicleType\":\"MPV\"") && q.contains("\"dropoff\":{\"address\":\"1 Canada Square"));
		assertNotEquals(before, text(bj, R.id.TextViewProQuotation));
		// The book button's text must end with the current quote.
		assertTrue(text(bj, R.id.buttonBookJob).endsWith(text(bj, R.id.TextViewProQuotation)));
		click(bj, R.id.textViewDropoff);	// tapped again: the premise "1" stands again in "E14"
		click(AppHost.top(), R.id.nextButton);
		// Address.toString adds the premise only when the text does not already start with it
		// followed by a space, so confirming again must leave both the display and the request
		// unchanged.
		assertEquals("1 Canada Square, London E14 5AB", text(bj, R.id.textViewDropoff));
		assertTrue(server.lastRequest("book"), server.lastRequest("book").contains("\"dropoff\":{\"address\":\"1 Canada Square, London E14 5AB\""));
	}

	/** the phone's contacts: one person */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * A one-column projection gets only the name; any other gets the name and the number, so
		 * one row answers both lookups whatever the URI.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(p.length == 1 ? new Object[] {"Jo Buddy"} : new Object[] {"Jo Buddy", "07700900555"});
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void driverNotesAndBuddyFromContactsAreBooked() {
		// Registers Contacts under the contacts authority, so content URIs on it reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Activity bj = form("221B Baker");
		click(bj, R.id.textViewAdvSettings);
		Dialog notes = ShadowDialog.getLatestDialog();
		firstEdit(notes.getWindow().getDecorView()).setText("Ring twice");
		// button1 is the dialog's positive button; the next assertion checks that it closed the
		// dialog.
		notes.findViewById(android.R.id.button1).performClick();
		AppHost.run(500);
		assertFalse(notes.isShowing());
		click(bj, R.id.textViewBuddy);
		Dialog buddy = ShadowDialog.getLatestDialog();
		buddy.findViewById(R.id.imageButtonBuddyContacts).performClick();
		AppHost.run(500);
		// The last intent sent outside the app must be the contact picker.
		Intent pickIt = AppHost.outside.get(AppHost.outside.size() - 1);
		assertEquals(Intent.ACTION_PICK, pickIt.getAction());
		// Returns a picked phone URI as the picker would; Contacts answers it with its single row.
		shadowOf(bj).receiveResult(pickIt, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
		AppHost.run(500);
		assertEquals("Jo Buddy", ((TextView) buddy.findViewById(R.id.textViewBuddyName)).getText().toString());
		((CheckBox) buddy.findViewById(R.id.checkBoxBuddyArriveText)).setChecked(true);
		buddy.findViewById(R.id.buttonBuddyOk).performClick();
		AppHost.run(1500);
		click(bj, R.id.buttonBookJob);
		String req = server.lastRequest("book");
		// One booking request must carry the notes, the provider's number as buddy and the
		// arrive-text flag.
		assertTrue(req, req.contains("\"book\":true") && req.contains("\"notes\":\"Ring twice\"")
			&& req.contains("\"buddy\":\"07700900555\"") && req.contains("\"buddyArriveText\":true"));
	}
}
