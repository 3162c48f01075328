/*
 * Lists the vias of a Job as numbered rows, with one extra placeholder row at the end when
 * editable. setSelectedPosition highlights a row and slides its edit/delete menu in, while the
 * previously selected row has its menu slid out and then hidden. Rows accept drops from a drag and
 * report the target index to the swap listener, which does the reordering. Every getView inflates
 * a new row.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.SeldalioSharedViaDialog;
import com.seldalio.seldalioShared.R;
import com.seldalio.job.Job;

public class SeldalioSharedViaAdapter extends BaseAdapter{

    Context context;
    Job job;
    LayoutInflater inflator;
    int selItemBgColor;
    Animation.AnimationListener animListener;
    View.OnClickListener clickListener;
    /**
     * -1 means no row; lastSelectedPos keeps the previous selection so its menu can animate closed
     * on the next redraw.
     */
    int selectedPos = -1, lastSelectedPos = -1;
    SeldalioSharedViaDialog.viaSwapListener viaSwapListener;
    private boolean editable = true;// editable  or just read?

    public SeldalioSharedViaAdapter(Context context, Job job, View.OnClickListener clickListener, Animation.AnimationListener animListener, SeldalioSharedViaDialog.viaSwapListener viaSwapListener) {

        this.context = context;
        this.job = job;
        inflator = LayoutInflater.from(context);
        selItemBgColor = context.getResources().getColor(R.color.list_selected_item_color);
        this.animListener = animListener;
        this.clickListener = clickListener;
        this.viaSwapListener = viaSwapListener;
    }

    /**
     * For example, three vias give four rows when editable, the fourth being the placeholder.
     */
    public int getCount() {
        int jc = job.vias.getCount();
        if (editable) jc++;
        return jc;
    }

    /**
     * Returns null for the placeholder position, which equals the via count, and when there are no
     * vias.
     */
    public Object getItem(int position) {
        int c =job.vias.getCount();
        return c == 0 ? null : position == c ? null : job.vias.getAddress(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = inflator.inflate(R.layout.viarow, null);
        final LinearLayout rowHolder = (LinearLayout)  view.findViewById(R.id.rowHolder);
        final TextView viaNum = (TextView) view.findViewById(R.id.textViewViaNumber);
        final TextView viaAdd = (TextView) view.findViewById(R.id.textViewViaAddress);
        if (!editable)  viaAdd.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        ImageView viaImage = (ImageView) view.findViewById(R.id.imageViewViaRow);

        // The placeholder sits at the index equal to the via count, and only in editable mode.
        if (editable && position == job.vias.getCount()) {
            // place holder item
            viaNum.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.addImage).setVisibility(View.VISIBLE);
           view.findViewById(R.id.viaRelLay).setVisibility(View.GONE);
            viaAdd.setTypeface(Typeface.DEFAULT_BOLD);
            viaAdd.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            // job item
            viaNum.setText("" + (position + 1));
            Address a = job.vias.getAddress(position);
            // An invalid address leaves the text as it was inflated from the layout.
            if (a.isValid()){
                viaAdd.setText(Html.fromHtml(a.toHtmlString()));
                viaAdd.setMaxLines(2);
            }
        }

        final LinearLayout rowMenu = (LinearLayout) view.findViewById(R.id.linLayoutViaAddressOptions);
        Button editButton = (Button) view.findViewById(R.id.bViaRowEdit);
        Button deleteButton = (Button) view.findViewById(R.id.bViaRowDelete);
        // Both buttons share the one listener supplied by the caller.
        editButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);

        view.setBackgroundColor(selectedPos == position ? selItemBgColor : Color.TRANSPARENT);

        // Used for the row that was selected before: right_out slides its menu away and hides it
        // when the animation ends.
        Animation ain = AnimationUtils.loadAnimation(context, R.anim.right_out);
        ain.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                rowMenu.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Used for the newly selected row; the caller's listener receives its callbacks.
        Animation aout = AnimationUtils.loadAnimation(context, R.anim.right_enter);
        aout.setAnimationListener(this.animListener);

        if (selectedPos == position) {
            rowMenu.setVisibility(View.VISIBLE);
            rowMenu.startAnimation(aout);
        }
        if (lastSelectedPos == position) {
            rowMenu.startAnimation(ain);
        }
        // Rows that are neither selected now nor were selected before keep the menu hidden, with
        // no animation.
        if (selectedPos !=position && lastSelectedPos != position) {
            rowMenu.setVisibility(View.GONE);
        }

        // swap vias when a drag is dropped on this row
        final int pos = position;
        view.setOnDragListener(new View.OnDragListener() {

            public boolean onDrag(View v, DragEvent event) {

                boolean response = false;

                switch (event.getAction()) {

                    // Returning true on start is what keeps this view receiving the later drag
                    // events.
                    case DragEvent.ACTION_DRAG_STARTED:response=true;break;// Trigger an event when the drag and drop operation has begun.
                    case DragEvent.ACTION_DRAG_ENTERED: // Trigger an event when a view reaches the boundaries of another object.
                        // The placeholder row gets no highlight and ignores drops.
                        if (pos != job.vias.getCount()) rowHolder.setBackgroundColor(context.getResources().getColor(R.color.SeldalioPrimaryColorDark));
                        break;
                    case DragEvent.ACTION_DRAG_EXITED: // Trigger an event when the drag leaves this view.
                        rowHolder.setBackground(null);
                        response=true;
                        break;
                    // Only this row's index is passed on to the listener.
                    case DragEvent.ACTION_DROP: if (pos != job.vias.getCount()) viaSwapListener.swapVias(pos);response=true;break;
                }

                return response;
            }
        });

        return view;
    }

    /**
     * Selecting the current row again clears the selection; for example, selecting 2 and then 2
     * gives selectedPos -1 and lastSelectedPos 2, so row 2 animates its menu closed.
     */
    public void setSelectedPosition(int selectedPos) {
        lastSelectedPos = this.selectedPos;
        if (this.selectedPos == selectedPos) {
            this.selectedPos = -1;
        } else {
            this.selectedPos = selectedPos;
        }
        notifyDataSetChanged();
    }

     public boolean isSelected(){
         return selectedPos != -1;
     }

    //turn on or off the editing features - could be shown unchangeable
    public void setEditableMark(boolean editable){
        this.editable = editable;
    }
}
