/*
 * Robolectric tests cover the favourite addresses screen against a local booking server: adding,
 * editing and deleting, one home address at most, swapping rows by drag and drop, and the size
 * limit. setUp empties the favourites and the bookings, so the counts start at zero. page signs up
 * a new user and goes through two drawers to the wanted page. The helpers act on ListView rows by
 * screen position and read dialogs through their visible views. fav reads the store in the order
 * of its key set, which is the order the assertions rely on.
 */
package com.seldalio;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import bookingserver.BookingServer;
import host.AppHost;
import com.seldalio.common.Address;
import com.seldalio.conf.FavAddress;
import com.seldalio.job.JobBookings;
import com.seldalio.seldalioShared.R;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	/**
	 * Positions in the main screen's drawer, passed to page.
	 */
	static final int FAVS = 2, SETTINGS = 3, ABOUT = 4;
	BookingServer server;

	@Before
	public void setUp() {
		server = BookingServer.start(AppHost.port());
		AppHost.quiet = true;
		// The favourites map is emptied in place, so list counts and fav positions start from
		// nothing.
		FavAddress.getInstance().getFavAddress().clear();
		JobBookings.getInstance().deleteAll();
	}

	/** A signed-in start; from the booking search's drawer to the main screen, then its drawer to the page. */
	static Activity page(int pos) throws Exception {
		long n = System.nanoTime();
		// The phone is "07" followed by nine digits, from 100000000 up to 899999999, so it always
		// has eleven digits.
		AppHost.signedInUser("Ann Smith", "u" + n + "@example.com", "07" + (100000000 + n % 800000000), "secret12");
		AppHost.launch();
		AppHost.run(5000);
		((ListView) AppHost.top().findViewById(R.id.listview_drawer)).performItemClick(null, 1, 1);
		AppHost.run(1000);
		Activity main = AppHost.top();
		((ListView) main.findViewById(R.id.listview_drawer)).performItemClick(null, pos, pos);
		AppHost.run(1000);
		return main;
	}

	/** In the address search (QS) the user types text, picks the first result and presses Next ("Add"). */
	static void searchAndPick(String text) {
		Activity qs = AppHost.top();
		EditText e = (EditText) qs.findViewById(R.id.editQuickSearchAddLookupText);
		// One append per character, as typing would, instead of a single setText.
		for (char c : text.toCharArray())
			e.append("" + c);
		AppHost.run(2000);
		((ExpandableListView) qs.findViewById(R.id.listViewQuickSearchAddSearch)).performItemClick(null, 1, 0);
		AppHost.run(500);
		qs.findViewById(R.id.nextButton).performClick();
		AppHost.run(1500);
	}

	static void press(int which) {
		// The latest dialog may be a support or a framework AlertDialog; any other type throws
		// ClassCastException.
		Dialog d = ShadowDialog.getLatestDialog();
		(d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
				: ((android.app.AlertDialog) d).getButton(which)).performClick();
		AppHost.run(500);
	}

	static <T extends View> List<T> views(View v, Class<T> c, List<T> out) {
		// Only views that are themselves VISIBLE are collected, in depth-first order, without
		// checking their parents. fields.get(0) is therefore the first field in layout order.
		if (c.isInstance(v) && v.getVisibility() == View.VISIBLE)
			out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	static String dialogText() {
		StringBuilder sb = new StringBuilder();
		// Unlike CardPaymentTest.dialogText, this version skips TextViews that are not visible.
		for (TextView t : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<TextView>()))
			sb.append(t.getText()).append('\n');
		return sb.toString();
	}

	static void touch(ListView lv, int pos, int action, long down) {
		// The row index is relative to the first visible position, so pos must be on screen or row
		// is null. The touch lands 20 px in from the row's left edge, halfway down.
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, row.getLeft() + 20, row.getTop() + row.getHeight() / 2f, 0);
		lv.dispatchTouchEvent(e);
	}

	static void tap(ListView lv, int pos) {
		long t = SystemClock.uptimeMillis();
		touch(lv, pos, MotionEvent.ACTION_DOWN, t);
		touch(lv, pos, MotionEvent.ACTION_UP, t);
		AppHost.run(500);
	}

	/** long press on one row, drag it and drop it on another (the system hands the drop to the row's drag listener) */
	static void drag(ListView lv, int from, int to) {
		long t = SystemClock.uptimeMillis();
		touch(lv, from, MotionEvent.ACTION_DOWN, t);
		AppHost.run(1000);
		touch(lv, from, MotionEvent.ACTION_UP, t);
		DragEvent drop = ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain");
		ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP);
		View row = lv.getChildAt(to - lv.getFirstVisiblePosition());
		View.OnDragListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(row, "mListenerInfo"), "mOnDragListener");
		l.onDrag(row, drop);
		AppHost.run(500);
	}

	static Address fav(int pos) {
		// The pos-th key of the favourites map, in key set order.
		return FavAddress.getInstance().getFavAddress().get(new ArrayList<>(FavAddress.getInstance().getFavAddress().keySet()).get(pos));
	}

	@Test
	public void addEditDeleteFavourite() throws Exception {
		Activity main = page(FAVS);
		main.findViewById(12).performClick();	// toolbar "+"
		AppHost.run(1000);
		searchAndPick("Baker");
		ListView lv = (ListView) main.findViewById(R.id.listViewFavAddress);
		// One favourite after the search; its premise and the row's first lines come from the
		// picked result.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("221B", fav(0).premise);
		assertTrue(((TextView) lv.getChildAt(0).findViewById(R.id.tvAddRow)).getText().toString().startsWith("221B Baker\n221B Baker Street"));

		tap(lv, 0);
		lv.getChildAt(0).findViewById(R.id.bFavEdit).performClick();
		AppHost.run(300);
		// In the edit dialog the first field is the title, the second the notes, and the first
		// checkbox marks home.
		List<EditText> fields = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		fields.get(0).setText("Sherlock");
		fields.get(1).setText("Ring twice");
		views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>()).get(0).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sherlock", fav(0).title);
		assertEquals("Ring twice", fav(0).notes);
		assertTrue(fav(0).isHome);

		// kept over a restart (a new process reads them back), and offered in the booking search
		ReflectionHelpers.setStaticField(FavAddress.class, "instance", null);
		AppHost.launch();
		AppHost.run(5000);
		ExpandableListAdapter a = ((ExpandableListView) AppHost.top().findViewById(R.id.listViewQuickSearchAddSearch)).getExpandableListAdapter();
		boolean offered = false;
		// Scans every child of every group in the search list for the edited title.
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				offered |= "Sherlock".equals(((Address) a.getChild(g, c)).title);
		assertTrue(offered);

		main = page(FAVS);
		lv = (ListView) main.findViewById(R.id.listViewFavAddress);
		tap(lv, 0);	// the options bar's Edit and Delete act on the selected row too
		// The last dialog is kept to prove that the options bar's Edit opens a new one.
		Dialog last = ShadowDialog.getLatestDialog();
		main.findViewById(R.id.buttonFavAddressEdit).performClick();
		AppHost.run(300);
		assertNotSame(last, ShadowDialog.getLatestDialog());
		assertTrue(dialogText().contains(main.getString(R.string.add_friendly_name)));
		ShadowDialog.getLatestDialog().dismiss();
		main.findViewById(R.id.buttonFavAddressDelete).performClick();
		AppHost.run(500);
		assertTrue(dialogText().contains(main.getString(R.string.r_u_sure_delete)));
		// The negative answer must leave the favourite in place.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, FavAddress.getInstance().getFavAddress().size());
		tap(lv, 0);
		lv.getChildAt(0).findViewById(R.id.bFavDelete).performClick();
		AppHost.run(500);
		assertTrue(dialogText().contains(main.getString(R.string.r_u_sure_delete)));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, FavAddress.getInstance().getFavAddress().size());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void oneHomeSwapWhenScrolledAndLimit() throws Exception {
		// Twenty favourites with only the first as home; twenty is also the count at which "+"
		// refuses.
		for (int i = 0; i < 20; i++) {
			Address a = new Address();
			a.address = (i + 1) + " High Street";
			a.title = "Fav " + i;
			a.isHome = i == 0;
			FavAddress.getInstance().insert(a);
		}
		Activity main = page(FAVS);
		ListView lv = (ListView) main.findViewById(R.id.listViewFavAddress);

		// a second home un-sets the first
		tap(lv, 1);
		lv.getChildAt(1).findViewById(R.id.bFavEdit).performClick();
		AppHost.run(300);
		views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, new ArrayList<CheckBox>()).get(0).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(fav(0).isHome);
		assertTrue(fav(1).isHome);

		// scrolled down, the dragged row is swapped with the one it is dropped on
		lv.setSelection(10);
		AppHost.run(500);
		int first = lv.getFirstVisiblePosition();
		assertTrue(first > 0);
		drag(lv, first, first + 1);
		// After dragging row first onto first + 1, the titles swap, for example "Fav 3" and "Fav
		// 4" at rows 3 and 4, and row 0 is left alone.
		assertEquals("Fav " + (first + 1), fav(first).title);
		assertEquals("Fav " + first, fav(first + 1).title);
		assertEquals("Fav 0", fav(0).title);

		// a press on the row already selected still drags it
		tap(lv, first);
		// The second drag swaps them back, so row first holds "Fav " + first again.
		drag(lv, first, first + 1);
		assertEquals("Fav " + first, fav(first).title);

		// at the limit "+" refuses
		main.findViewById(12).performClick();
		AppHost.run(500);
		// At 20 favourites the "+" shows the limit message and adds nothing.
		assertTrue(dialogText().contains(main.getString(R.string.fav_add_limit_reached)));
		assertEquals(20, FavAddress.getInstance().getFavAddress().size());
	}
}
