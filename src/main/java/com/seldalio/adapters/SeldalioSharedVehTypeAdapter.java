/*
 * Shows a flat list of strings, each in a new horizontal row holding a checkbox image and the
 * text. The row whose text matches selItem, ignoring case, gets the ticked image. setSelectedItem
 * toggles, so passing the value that is already selected clears it. setItemTickPosition decides
 * which side the image goes on and does not refresh, so it takes effect on the next getView.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldalio.seldalioShared.R;

import java.util.List;

// a list of Vehicle types rows with an extra image that shows which row is selected
public class SeldalioSharedVehTypeAdapter extends BaseAdapter {

    Context context;
    List<String> items=null;
    /**
     * An empty string means nothing is selected; it can also become null if setSelectedItem is
     * given null.
     */
    String selItem = "";
    int textColor;

    // position of the tick check box for 'selected' items
    boolean tickPosOnRight;

    public SeldalioSharedVehTypeAdapter(Context context, List<String> items) {

        this.items = items;
        this.context = context;

        tickPosOnRight = false;
        textColor = context.getResources().getColor(R.color.SeldalioSecondaryColor);
    }

    public int getCount() {
        return items ==null ? 0 : items.size();
    }

    public Object getItem(int position) {
        return items ==null ? null : items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is built on every call and convertView is ignored, so nothing is recycled.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        layout.setClickable(false);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int padding = padPixel(2);
        layout.setPadding(padding, padding, padding, padding);


        TextView tvItem=new TextView(context);
        // Width 0 with weight 1 lets the text take all the space the image leaves.
        tvItem.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        tvItem.setFocusable(false);
         // The text and the image both use this 10dp padding; the 2dp value above is only for the
         // outer layout.
         padding = padPixel(10);
        tvItem.setPadding(padding, padding, padding, padding);
        tvItem.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        tvItem.setTextColor(textColor);

        ImageView imgItemTick = new ImageView(context);
        imgItemTick.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imgItemTick.setMinimumHeight(32);
        imgItemTick.setFocusable(false);
        imgItemTick.setPadding(padding, padding, padding, padding);
        imgItemTick.setImageResource(R.drawable.checkbox);

        // These two addView calls put the text first when the tick is on the right, otherwise the
        // image first.
        layout.addView(tickPosOnRight ? tvItem : imgItemTick);
        layout.addView(tickPosOnRight ? imgItemTick : tvItem);

        if (items != null && items.size() != 0) {

            String txt = items.get(position);
            tvItem.setText(txt);
            if (selItem != null && txt.equalsIgnoreCase(selItem)) imgItemTick.setImageResource(R.drawable.checkboxticked);
        }

        return layout;
    }

    public void setSelectedItem(String _selItem) {

        // Toggle: selecting "Car" twice, in any letter case, returns selItem to empty, and any
        // other value replaces it.
        if (_selItem != null && selItem != null && _selItem.equalsIgnoreCase(selItem)) {
            selItem = "";
        } else {
            selItem = _selItem;
        }
        notifyDataSetChanged();
    }

    public void setItemTickPosition (boolean OnRightSide){
        tickPosOnRight = OnRightSide;
    }

    /**
     * Converts dp to pixels, truncating; for example, 10 dp at density 2.0 gives 20.
     */
    private int padPixel(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
}
