/*
 * Lists a job's via addresses and lets the user select, reorder, delete or edit them, or add one
 * through the last row of the list. init keeps a copy of job.vias. Cancel, or the back id in
 * onClick, puts that copy back into job.vias, while OK keeps the edits. Rows are selected by tap
 * or by horizontal scroll, through a GestureDetector that is fed the list's touch events. A long
 * press starts a drag, and the adapter is handed a viaSwapListener to swap two vias. Adding or
 * editing launches SeldalioSharedQuickSearchActivity for a result on the owner activity and then
 * dismisses the dialog.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.seldalio.adapters.SeldalioSharedViaAdapter;
import com.seldalio.common.Vias;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;

public class SeldalioSharedViaDialog extends AppCompatDialog implements  AdapterView.OnItemClickListener, Animation.AnimationListener, View.OnClickListener{

    Context context;
    Button buttonViaOk, buttonViaCancel, buttonViaUp, buttonViaDown, buttonViaEdit, buttonViaDelete;
    LinearLayout linOptions;
    Animation ain, aout;
    ListView lvVias;
    Job job;
    /**
     * A copy of job.vias taken in init before any edits. Cancel assigns it back to job.vias.
     */
    Vias viaBackup;
    SeldalioSharedViaAdapter adapter;
    boolean editable = true;
    /**
     * selectedListPos is the selected list row, with -1 meaning none. viaIdx is the via that edit,
     * delete and move act on; it is set by onItemClick and is -1 when adding a new via.
     */
    int selectedListPos, viaIdx;
    GestureDetector detector;
    SeldalioSharedSaveCancelView saveCancelView;
    /**
     * The request code passed to the address search. A value of -1 turns off item clicks and means
     * selectAddress launches nothing.
     */
    int viaReqCode;
    /**
     * This is true when the owner is SeldalioSharedBookConfirmActivity; gestures then never change
     * the selection.
     */
    boolean viewing = false;
    viaSwapListener viaSwap;

    public class viaSwapListener{

        /**
         * swapVias swaps the via at newPos with the selected one, then clears the selection in
         * both this dialog and the adapter. It acts only when isValid passes.
         */
        public void swapVias(int newPos){
            if(isValid()){
                job.vias.swap(newPos, selectedListPos);
                selectedListPos = -1;
                adapter.setSelectedPosition(selectedListPos);
            }
        }
    }

    private void init(Context context, Job j, int requestCode){

        adapter = null;
        selectedListPos = -1;
        viaIdx = 0;
        viaReqCode = -1;
        this.context = context;
        if(this.context instanceof Activity)
            setOwnerActivity((Activity)this.context);
        if(getOwnerActivity() instanceof SeldalioSharedBookConfirmActivity)
            viewing = true;
        job = j;
        // The copy is taken before any change so that cancel can restore the list as it was when
        // the dialog opened.
        viaBackup = new Vias(job.vias);
        viaReqCode = requestCode;
        if(viaReqCode == -1)
            editable = false;

        viaSwap = new viaSwapListener();

        if(job != null)
            adapter = new SeldalioSharedViaAdapter(this.context, job, this, this, viaSwap);
    }

    public SeldalioSharedViaDialog(Context context, int theme, Job j) {
        super(context, theme);
        init(context, j, -1);
    }

    public SeldalioSharedViaDialog(Context context, int theme, Job j, int requestCode) {
        super(context, theme);
        init(context, j, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vias_updated);
        setCancelable(true);
        detector = new GestureDetector(context, new swipeListener());
        buttonViaOk = (Button) findViewById(R.id.bViaOk);
        buttonViaOk.setOnClickListener(this);
        buttonViaCancel = (Button) findViewById(R.id.bViaCancel);
        buttonViaCancel.setOnClickListener(this);

        linOptions = (LinearLayout) findViewById(R.id.linLayoutViaAddressOptions);
        lvVias = (ListView) findViewById(R.id.listViewVias);
        lvVias.setOnItemClickListener(this);
        if(adapter != null)
            lvVias.setAdapter(adapter);

        // Returning false lets the list still handle each touch, including item clicks and
        // scrolling, after the detector has seen it.
        lvVias.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                detector.onTouchEvent(motionEvent);
                return false;
            }
        });

        saveCancelView = (SeldalioSharedSaveCancelView) findViewById(R.id.seldalioSharedSaveCancelViewVia);
        saveCancelView.SetClickListener(this);
        saveCancelView.SetSubTitle(context.getString(R.string.via_addresses));
        // The back button is hidden, but its id is still handled in onClick as a cancel.
        saveCancelView.HideBack();

        ain = AnimationUtils.loadAnimation(context, R.anim.slideup);
        ain.setAnimationListener(this);
        aout = AnimationUtils.loadAnimation(context, R.anim.slidedown);
        aout.setAnimationListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        LOG.i("BOOKER", "VIA TOUCH:" + viewId);
        if (viewId == R.id.imageButtonBack) {
            job.vias = viaBackup;
            dismiss();
        } else if (viewId == R.id.bViaRowEdit){ //edit
            if(isValid()){
                selectAddress(true);
            }
        }else if (viewId == R.id.bViaRowDelete){ //del
            if(isValid()) {
                job.vias.removeVia(viaIdx);
                selectedListPos = -1;
                adapter.setSelectedPosition(selectedListPos);
            }
        } else if (viewId == R.id.bViaOk){
            dismiss();
        }
        else if (viewId == R.id.bViaCancel){
            job.vias = viaBackup;
            dismiss();
        }
        // After every click the options panel animates: it slides down when the adapter reports a
        // selection and slides up otherwise. onAnimationEnd hides the panel once the slide-up
        // ends.
        linOptions.startAnimation(adapter.isSelected() ? aout : ain);

    }

    /**
     * updown moves the via at viaIdx one place up or down and then clears the selection, so that
     * the moved row is no longer marked.
     */
    private void updown(boolean up){
        if(isValid()) {
            if(up){
                job.vias.up(viaIdx);
            }
            else{
                job.vias.down(viaIdx);
            }
            selectedListPos = -1;
            adapter.setSelectedPosition(selectedListPos);
        }
    }




    private class swipeListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous x minus the current x, so a positive value means the
            // finger moved left. Only moves past 20 px count. A left move selects the row where
            // the gesture began, and a right move over the selected row deselects it. The last row
            // is never selected: with 4 rows, a left scroll of 25 starting on row 1 selects row 1,
            // while one starting on row 3 does nothing.
            boolean result = true;

            LOG.i("BOOKER", "VIA FLING: " + distanceX);
            if (distanceX > 20){
                int id = lvVias.pointToPosition((int)e1.getX(), (int)e1.getY());
                LOG.i("BOOKER", "VIA SWIPE  ID: " + id);
                if (id != adapter.getCount() -1 && !viewing) {
                    if (selectedListPos != id) {
                        selectedListPos = id;
                        adapter.setSelectedPosition(selectedListPos);
                    }
                }
            }
            else if (distanceX < -20){
                int id = lvVias.pointToPosition((int)e1.getX(), (int)e1.getY());
                LOG.i("BOOKER", "VIA SWIPE  ID: " + id);
                if (id != adapter.getCount() -1 && !viewing) {
                    if (adapter.isSelected()) {
                        // The adapter is given the same position again, and this dialog's
                        // selection is then reset to -1.
                        if (selectedListPos == id) {
                            selectedListPos = id;
                            adapter.setSelectedPosition(selectedListPos);
                            selectedListPos = -1;
                        }
                    }
                }
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
            // A tap on an unselected row selects it, and a tap on the selected row clears it in
            // the same way as a right swipe.
            int id = lvVias.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
            LOG.i("BOOKER", "VIA SWIPE  ID: " + id);
            if (id != adapter.getCount() - 1 && !viewing) {
                if (selectedListPos != id) {
                    selectedListPos = id;
                    adapter.setSelectedPosition(selectedListPos);
                } else {
                    if (adapter.isSelected()) {
                        if (selectedListPos == id) {
                            selectedListPos = id;
                            adapter.setSelectedPosition(selectedListPos);
                            selectedListPos = -1;
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            LOG.i("BOOKER", "LONGPRESSED");
            int pos = lvVias.pointToPosition((int)e.getX(), (int)e.getY());
            // pointToPosition gives an adapter position. Subtracting the first visible position
            // turns it into the index among the list's child views that getChildAt needs.
            int id = pos - lvVias.getFirstVisiblePosition();
            if (pos != AdapterView.INVALID_POSITION && pos != adapter.getCount() - 1 && !viewing) {
                selectedListPos = pos;

                // The row view's tag is used as both the label and the plain-text item of the drag
                // data, so it must be a CharSequence or the cast fails.
                ClipData.Item item = new ClipData.Item((CharSequence) lvVias.getChildAt(id).getTag());
                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};

                ClipData dragData = new ClipData((CharSequence) lvVias.getChildAt(id).getTag(), clipDescription, item);
                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(lvVias.getChildAt(id));


                lvVias.getChildAt(id).startDrag(dragData, myShadow, null, 0);

                super.onLongPress(e);
            }
        }
    }


    /**
     * updateTitle appends the via count only when it is above zero; with 2 vias it gives the via
     * string followed by " - (2)".
     */
    private void updateTitle(){
        String viatitle = context.getString(R.string.via);
        int vc = job.vias.getCount();
        if(vc > 0)
            viatitle += " - (" + vc + ")";
        saveCancelView.SetSubTitle(viatitle);
    }

    private boolean isValid(){
        // isValid needs a job, a selected row and a valid address at viaIdx, so edit, delete, move
        // and swap do nothing without a selection.
        return job != null && selectedListPos != -1 && job.vias.getAddress(viaIdx).isValid();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if(editable) {
            int c = adapter.getCount();
            LOG.i("BOOKER", "selected pos = " + position + " count = " + c);
            // The last row is the add entry. viaIdx -1 is sent as VIA_INDEX to mark a new via, and
            // selectedListPos is set to 0 rather than -1.
            if (position == c - 1) { // end of list
                selectedListPos = 0;
                viaIdx = -1;
                selectAddress();

            } else {
                // Other rows only record which via the edit, delete and move actions target.
                viaIdx = position;
                if (viaIdx < 0) {
                    viaIdx = 0;
                }
                if (!editable)
                    linOptions.setVisibility(View.GONE);
            }
        }
    }

    public void setRowsEditable(boolean aEditable){
        editable = aEditable;
        if(adapter != null) {
            adapter.setEditableMark(aEditable);
        }
    }

    /**
     * The optional argument turns on edit mode. The dialog is dismissed whether or not a search
     * was launched.
     */
    private void selectAddress(boolean ... editing){
        boolean edit = false;


        if( viaReqCode != -1 ){
            Intent i = new Intent(context, SeldalioSharedQuickSearchActivity.class);
            if(editing.length > 0)
                edit = editing[0];
            i.putExtra("REQ_CODE", viaReqCode);
            i.putExtra("VIA_INDEX", viaIdx);
            i.putExtra("VIA_TOTAL_COUNT", job.vias.getCount());

            // The current address and map centre are sent only when editing an existing via that
            // has a valid address.
            if (viaIdx != job.vias.getCount() && edit && job.vias.getAddress(viaIdx).isValid()){
                i.putExtra("CENTER_MAP_LAT", job.vias.getAddress(viaIdx).latitude);
                i.putExtra("CENTER_MAP_LNG", job.vias.getAddress(viaIdx).longitude);
                i.putExtra("VIA_ADDRESS", job.vias.getAddress(viaIdx));
            }
            i.putExtra("SELECTED_VEH_TYPE", job.vehicleType);
            i.putExtra("QUICK_BOOKING", true);

            if(edit)
                i.putExtra("EDIT_MODE", true);

            // The result is delivered to the owner activity under viaReqCode, not to this dialog.
            getOwnerActivity().startActivityForResult(i, viaReqCode);
        }
        dismiss();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the end of the slide-up animation hides the options panel.
        if(animation.equals(ain))
            linOptions.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
