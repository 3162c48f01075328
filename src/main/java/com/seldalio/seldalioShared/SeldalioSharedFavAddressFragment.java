/*
 * Shows the saved favourite addresses in a list where the user selects a row by tap or swipe and
 * then edits, deletes or reorders it from an options bar. The adapter holds the selected position;
 * each action reads it, writes through the FavAddress singleton by item id and then calls
 * refreshData to reload the list. Reordering swaps the stored contents of two ids, either with a
 * neighbour (up and down buttons) or with a drop target that the adapter reports through
 * favSwapListener. Changes that may affect the home address are broadcast as
 * "HomeAddUpdateSettingsIntent". A receiver for "HomeAddUpdateFavsIntent" reloads the list; it is
 * registered in onCreateView and unregistered in onDestroyView.
 */
package com.seldalio.seldalioShared;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.seldalio.adapters.SeldalioSharedFavAddressAdapter;
import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.utils.LOG;
import com.microsoft.appcenter.analytics.Analytics;

public class SeldalioSharedFavAddressFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener,
        SeldalioSharedEditDialog.EditDialogDoneListener2 {
    Button buttonEdit;
    Button buttonDelete;
    Button buttonUp;
    Button buttonDown;
    /**
     * ex grows the options bar horizontally from zero width, pivoting on its right edge and top,
     * and sh shrinks it back the same way; both get their duration and are handed to the bar in
     * onCreateView.
     */
    ScaleAnimation ex = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    ScaleAnimation sh = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    Context context;
    SeldalioSharedLinearLayout linLayoutFavAddOptions;
    ListView lvFavAddress;
    SeldalioSharedFavAddressAdapter favAddAdapter;
    /**
     * Animation length in milliseconds for ex and sh.
     */
    final int anim_duration = 300;
    /**
     * True while the options bar is hidden; the up and down buttons are ignored in that state.
     */
    boolean isHidden = true;
    favSwapListener favSwap;
    GestureDetector detector;

    /**
     * Called by the delete confirmation dialog. On yes with a selected row, it deletes that record
     * by its adapter id, clears the selection, reloads, notifies settings and hides the bar at
     * once. Any other answer also clears the selection, so cancelling a delete deselects the row.
     */
    @Override
    public void onAlertDialogDone(int requestId, int buttons, int clicked) {
        int sel = favAddAdapter.getSelectedItemPosition();
        if (clicked == SeldalioSharedAlertDialogFragment.ALERT_YES && sel != -1) {
            int id = (int) favAddAdapter.getItemId(sel);
            FavAddress.getInstance().delete(id);
            favAddAdapter.setSelectedItem(-1);
            favAddAdapter.refreshData();
            NotifySettingsHomeUpdate();
            showOptionsBox(false);
        } else {
            favAddAdapter.setSelectedItem(-1);
            favAddAdapter.refreshData();
        }
    }

    public SeldalioSharedFavAddressFragment() {
        super();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // The row's own delete button and the options bar button open the same confirmation;
        // nothing is deleted until onAlertDialogDone.
        if (viewId == R.id.bFavDelete || viewId == R.id.buttonFavAddressDelete) {

            SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(0,
                    getString(R.string.r_u_sure_delete), getString(R.string.delete),
                    SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
            adf.setClickListener(this);
            adf.show(getFragmentManager(), null);

        } else if (viewId == R.id.buttonFavAddressDown && !isHidden) {
            moveUpDown(false);
        } else if (viewId == R.id.bFavEdit || viewId == R.id.buttonFavAddressEdit) {
            // The list position is passed into the edit dialog and comes back in OnEditDialogDone,
            // which uses it to find the record again.
            int selPos = favAddAdapter.getSelectedItemPosition();
            if (selPos >= 0) {
                Address add = (Address) favAddAdapter.getItem(selPos);
                if (add != null) {
                    SeldalioSharedEditDialog ed = new SeldalioSharedEditDialog(getActivity(),
                            getString(R.string.add_friendly_name), null, selPos, add.title, add.notes);
                    ed.showSetHome(true);
                    ed.setSetHomeState(add.isHome);
                    ed.setClickListener(this);
                    ed.showNotesFields(true);
                    ed.show();
                }
            }
        } else if (viewId == R.id.buttonFavAddressUp && !isHidden) {
            moveUpDown(true);
        }
    }

    /**
     * The adapter is built here rather than in onCreateView, receiving this fragment as click
     * listener and favSwap for drag swaps; onCreateView attaches it to the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        favSwap = new favSwapListener();
        favAddAdapter = new SeldalioSharedFavAddressAdapter(getActivity(), true, this, favSwap);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        // With no container, no view is built, null is returned and the receiver is not
        // registered.
        if (container != null) {
        	
            context = getActivity();
            detector = new GestureDetector(context, new gestureListener());

            ex.setDuration(anim_duration);
            sh.setDuration(anim_duration);
            view = inflater.inflate(R.layout.favadds, container, false);
            buttonEdit = (Button) view.findViewById(R.id.buttonFavAddressEdit);
            buttonEdit.setOnClickListener(this);
            buttonDelete = (Button) view.findViewById(R.id.buttonFavAddressDelete);
            buttonDelete.setOnClickListener(this);
            buttonUp = (Button) view.findViewById(R.id.buttonFavAddressUp);
            buttonUp.setOnClickListener(this);
            buttonDown = (Button) view.findViewById(R.id.buttonFavAddressDown);
            buttonDown.setOnClickListener(this);
            linLayoutFavAddOptions = (SeldalioSharedLinearLayout) view.findViewById(R.id.linLayoutFavAddOptions);
            linLayoutFavAddOptions.setAnimation(ex, sh);
            lvFavAddress = (ListView) view.findViewById(R.id.listViewFavAddress);
            lvFavAddress.setOnItemClickListener(this);
            lvFavAddress.setAdapter(favAddAdapter);
            // Every touch on the list is fed to the gesture detector, but returning false leaves
            // the ListView to scroll and handle the event as usual.
            lvFavAddress.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    detector.onTouchEvent(motionEvent);
                    return false;
                }
            });
            // No row is selected yet, so the bar is made invisible and then removed from layout.
            showOptionsBox(false);

            // The flag stops a second registration if the view is created again before
            // onDestroyView has run.
            if (!receiverRegistered) {
            	
                homeUpdReceiver = new HomeAddressUpdateReceiverFav();
                getActivity().registerReceiver(homeUpdReceiver, new IntentFilter("HomeAddUpdateFavsIntent"));
                receiverRegistered = true;
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
    	
        if (receiverRegistered) {
        	
            getActivity().unregisterReceiver(homeUpdReceiver);
            homeUpdReceiver = null;
            receiverRegistered = false;
        }
        super.onDestroyView();
    }

    /**
     * Runs when the edit dialog closes; only the positive button with a valid id and record saves.
     * Only one address may be home, so if this one becomes home and another id (curHomeId is -1
     * when there is none) holds that flag, the old home is cleared and saved first.
     */
    @Override
    public void OnEditDialogDone(int which, String editValue, String notes, int position, int groupPosition,
            boolean setHome) {
    	
        if (which == DialogInterface.BUTTON_POSITIVE) {

            int id = (int) favAddAdapter.getItemId(position);
            Address add = (Address) favAddAdapter.getItem(position);
            if (id > 0 && add != null) {
                // An empty name falls back to a label cut from the address text by getTitle; empty
                // or null notes are stored as "".
                add.title = (editValue.length() <= 0) ? getTitle(add.toString()) : editValue;
                add.notes = (notes == null || notes.length() <= 0) ? "" : notes;
                add.isHome = setHome;
                int curHomeId = FavAddress.getInstance().getHomeAddressId();
                if (add.isHome && id != curHomeId && curHomeId != -1) {
                    // The current home record is looked up by its id in the collection returned by
                    // getFavAddress.
                    Address curHome = FavAddress.getInstance().getFavAddress().get(curHomeId);
                    curHome.isHome = false;
                    FavAddress.getInstance().update(curHome, curHomeId);
                }
                FavAddress.getInstance().update(add, id);
                favAddAdapter.refreshData();
                NotifySettingsHomeUpdate();
                favAddAdapter.setSelectedItem(-1);
                favAddAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    }

    /**
     * Three cases: a selected row shows the bar; no selection with hideAfterDelay while the bar is
     * shown hides it after one second; otherwise it is made invisible at once and set GONE on the
     * next pass of the message loop.
     */
    public void showOptionsBox(boolean hideAfterDelay) {
    	
        if (favAddAdapter.getSelectedItemPosition() != -1) {
        	
            linLayoutFavAddOptions.setVisibility(View.VISIBLE);
            isHidden = false;
        } else if (hideAfterDelay && !isHidden) {

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    linLayoutFavAddOptions.setVisibility(View.GONE);
                    isHidden = true;
                }
            }, 1000);
        } else {
            linLayoutFavAddOptions.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    linLayoutFavAddOptions.setVisibility(View.GONE);
                }
            }, 0);
            isHidden = true;
        }
    }

    /**
     * Cuts an address to a short label: truncate to FAV_ADD_LABEL_LENGTH, keep the text before the
     * second space (or the first if there is only one), then drop up to two trailing commas or
     * dashes. Assuming it fits the length limit, "Flat 3, High St" has spaces at 4 and 7, gives
     * "Flat 3," and then "Flat 3"; "Main Street" gives "Main"; text with no space is returned as
     * truncated.
     */
    public static String getTitle(String address) {
        String s = address;

        if (s.length() > SeldalioDefs.FAV_ADD_LABEL_LENGTH)
            s = s.substring(0, SeldalioDefs.FAV_ADD_LABEL_LENGTH);
        int li = s.indexOf(" ");

        if (li != -1) {
            int lii = -1;
            if (li < (s.length() - 1))
                lii = s.indexOf(" ", li + 1);
            if (lii != -1)
                li = lii;

            s = s.substring(0, li).trim();
            if (s.endsWith(",") || s.endsWith("-")) {
                s = s.substring(0, s.length() - 1);
                if (s.endsWith(",") || s.endsWith("-"))
                    s = s.substring(0, s.length() - 1);
            }
        }

        return s;
    }

    /**
     * Swaps the selected record with its neighbour by writing each one's content under the other's
     * id, then moves the selection to the target. For example sel 2 with up gives target 1, the
     * two records trade places, and row 1 becomes selected.
     */
    private void moveUpDown(boolean up) {
        int sel = favAddAdapter.getSelectedItemPosition();
        if (sel != -1) {
            Address selAdd = (Address) favAddAdapter.getItem(sel);
            int selAddId = (int) favAddAdapter.getItemId(sel);
            int targetPos;
            if (up)
                targetPos = sel - 1;
            else
                targetPos = sel + 1;
            // When getItem returns null for the target, nothing changes.
            Address selAddTo = (Address) favAddAdapter.getItem(targetPos);
            if (selAddTo != null) {
                // The target is copied before the first update, so the second write uses its
                // content as it was read before the swap began.
                Address selAddToCopy = new Address(selAddTo);
                int selAddToId = (int) favAddAdapter.getItemId(targetPos);
                FavAddress.getInstance().update(selAdd, selAddToId);
                FavAddress.getInstance().update(selAddToCopy, selAddId);
                favAddAdapter.setSelectedItem(targetPos);
                favAddAdapter.refreshData();
            }
        }
    }

    /**
     * Called by the adapter when a dragged row is dropped on position selTo; it performs the same
     * id swap as moveUpDown but clears the selection instead of moving it.
     */
    public class favSwapListener {
        public void swapFavs(int selTo) {
            int sel = favAddAdapter.getSelectedItemPosition();

            if (sel != -1) {
                Address selAdd = (Address) favAddAdapter.getItem(sel);
                int selAddId = (int) favAddAdapter.getItemId(sel);
                Address selAddTo = (Address) favAddAdapter.getItem(selTo);
                if (selAddTo != null) {
                    Address selAddToCopy = new Address(selAddTo);
                    int selAddToId = (int) favAddAdapter.getItemId(selTo);
                    FavAddress.getInstance().update(selAdd, selAddToId);
                    FavAddress.getInstance().update(selAddToCopy, selAddId);
                    favAddAdapter.setSelectedItem(-1);
                    favAddAdapter.setSelectedItem(-1);
                    favAddAdapter.refreshData();
                }
            }
        }
    }

    /**
     * Turns gestures on the list into selection changes and drags.
     */
    private class gestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            boolean swipe = false;
            LOG.i("BOOKER", "VIA FLING: " + distanceX);
            int id;
            int s = favAddAdapter.getSelectedItemPosition();
            // GestureDetector gives distanceX as previous minus current X, so a positive value
            // means the finger moves left. A move of more than 20 pixels left selects the row
            // where the gesture began; more than 20 right deselects it only if that row is the
            // selected one. Smaller moves return false.
            if (distanceX > 20) {
                // pointToPosition returns -1 when the start point is not over a row, and that
                // value is then stored as the selection.
                id = lvFavAddress.pointToPosition((int) e1.getX(), (int) e1
                        .getY());
                LOG.i("BOOKER", "VIA SWIPE  ID: " + id);

                if (s != id) {
                    s = id;
                    favAddAdapter.setSelectedItem(s);
                    favAddAdapter.notifyDataSetChanged();
                }

                swipe = true;
            } else if (distanceX < -20) {
                id = lvFavAddress.pointToPosition((int) e1.getX(), (int) e1
                        .getY());
                LOG.i("BOOKER", "VIA SWIPE  ID: " + id);
                if (s == id) {
                    s = -1;
                    favAddAdapter.setSelectedItem(s);
                    favAddAdapter.notifyDataSetChanged();
                }
                swipe = true;
            }
            return swipe;
        }

        /**
         * A confirmed single tap selects the row under the finger; the analytics event is sent
         * only when the selection actually changes, so tapping the selected row again does
         * nothing.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            boolean result = true;

            int s = favAddAdapter.getSelectedItemPosition();
            int id;
            id = lvFavAddress.pointToPosition((int) ev.getX(), (int) ev
                    .getY());
            LOG.i("BOOKER", "VIA SWIPE  ID: " + id);
            if (s != id) {
                s = id;
                favAddAdapter.setSelectedItem(s);
                favAddAdapter.notifyDataSetChanged();
                Analytics.trackEvent(getString(R.string.aca_address_fav_select));

            }

            return result;
        }

        /**
         * A long press selects the row and starts a system drag of its view, carrying the view's
         * tag as plain text.
         */
        @Override
        public void onLongPress(MotionEvent ev) {
            LOG.i("BOOKER", "LONGPRESSED");
            int id;

            int pos = lvFavAddress.pointToPosition((int) ev.getX(), (int) ev
                    .getY());
            // getChildAt counts only visible rows, so the adapter position is shifted; position 12
            // with first visible position 10 is child 2.
            id = pos - lvFavAddress.getFirstVisiblePosition();
            LOG.i("BOOKER", "LONGPRESSED: " + id);

            if (favAddAdapter.getSelectedItemPosition() != pos)
                favAddAdapter.setSelectedItem(pos);
            // a press outside any row has no child view to drag
            if (lvFavAddress.getChildAt(id) == null) {
                super.onLongPress(ev);
                return;
            }
            // The row view's tag is cast to CharSequence, so the adapter must set a text tag on
            // each row.
            ClipData.Item item = new ClipData.Item((CharSequence) lvFavAddress
                    .getChildAt(id).getTag());
            String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};

            ClipData dragData = new ClipData((CharSequence) lvFavAddress
                    .getChildAt(id).getTag(), clipDescription, item);

            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(
                    lvFavAddress.getChildAt(id));
            lvFavAddress.getChildAt(id)
                    .startDrag(dragData, myShadow, null, 0);

            super.onLongPress(ev);
        }
    }

    /**
     * Tells the settings screen that the home address may have changed; any exception while
     * sending, for example when getActivity returns null after the fragment is detached, is logged
     * and ignored.
     */
    private void NotifySettingsHomeUpdate() {
        try {
            Intent favHomeUpd = new Intent("HomeAddUpdateSettingsIntent");
            getActivity().sendBroadcast(favHomeUpd);
        } catch (Exception e) {
            LOG.e("BOOKER", "NotifySettingsHomeUpdate exception:" + e.getMessage());
        }
    }

    /**
     * Receives "HomeAddUpdateFavsIntent"; the FROM_SETTINGS extra defaults to false when absent.
     */
    public class HomeAddressUpdateReceiverFav extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean fromsettings = intent.getBooleanExtra("FROM_SETTINGS", false);

            update(fromsettings);

        }

    }

    /**
     * Reloads the list and, unless the update came from settings, passes the notice on to
     * settings, so a settings-originated broadcast is not sent back.
     */
    public void update(boolean fromSettings) {
        favAddAdapter.refreshData();
        if (!fromSettings) NotifySettingsHomeUpdate();
    }

    /**
     * Kept so onDestroyView can unregister the same instance.
     */
    private HomeAddressUpdateReceiverFav homeUpdReceiver;
    private boolean receiverRegistered = false;

}
