/*
 * Supplies an expandable list with one header row per ExpandableItem and one address row per
 * Address in that item's list. Both kinds of row are plain TextViews built in code and recycled
 * through an ExViewHolder tag. Header rows are centred and bold on the primary colour, while
 * address rows get extra left indent. A null item list makes every count and id zero, and setData
 * swaps the list and asks the list view to redraw.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.seldalioShared.R;

import java.util.List;

// a list of text items shown as rows; each row can be a header row or an address row
public class SeldalioSharedQuickSearchAddressAdapter extends BaseExpandableListAdapter {

    Context context;
    List<ExpandableItem> items;

    int textColor, headerBgColor, headerTextColor;
    int padding, doublePadding;
    /**
     * Shared by every address row built in getChildView; header rows create their own params
     * instead.
     */
    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);

    public SeldalioSharedQuickSearchAddressAdapter(Context context, List<ExpandableItem> items) {

        this.context = context;
        this.items = items;

        // Ten density-independent pixels converted to whole pixels for this screen; address rows
        // use doublePadding on the left so they sit indented under their header.
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        doublePadding = padding + padding;

        Resources r = context.getResources();
        textColor = r.getColor(R.color.SeldalioSecondaryColor);
         headerBgColor = r.getColor(R.color.SeldalioPrimaryColor);
        headerTextColor = r.getColor(R.color.SeldalioSecondaryColor);
    }

    /**
     * Throws if either position is out of range; getChildView catches that and leaves the row text
     * unchanged.
     */
    public Object getChild(int groupPosition, int childPosititon) {
        return items == null ? null : items.get(groupPosition).getChildItems().get(childPosititon);
    }

    /**
     * Ids are just positions, even though hasStableIds reports true.
     */
    public long getChildId(int groupPosition, int childPosititon) {
        return items == null ? 0 : childPosititon;
    }

    public View getChildView(int groupPosition, int childPosititon, boolean isLastChild, View convertView, ViewGroup parent) {

        ExViewHolder vh = null;
        View row = convertView;
        TextView tvAddRow;

        // A new TextView is built only when there is no recycled view, and its holder tag is what
        // the binding step below reads.
        if (row == null) {

            tvAddRow = new TextView(context);
            tvAddRow.setLayoutParams(lp);
            tvAddRow.setPadding(doublePadding, padding, padding, padding);
            tvAddRow.setTextColor(textColor);
            row = tvAddRow;

            vh = new ExViewHolder();
            vh.tvRow = tvAddRow;
            row.setTag(vh);

        } else {

            vh = (ExViewHolder) row.getTag();
        }

        if (items != null) {

            Address add = null;

            vh = (ExViewHolder) row.getTag();

            // Exceptions from out-of-range positions are swallowed, leaving add null, so a
            // recycled row keeps whatever text it had.
            try {
                add = (Address) getChild(groupPosition, childPosititon);
            } catch (Exception e) {
            }

           if (add != null) {

               // Text is chosen by priority: a non-empty title gives the full HTML address,
               // otherwise a non-empty name gives the name HTML, otherwise the plain toString
               // form.
               if (add.title != null && add.title.length() > 0) {

                    vh.tvRow.setText(Html.fromHtml(add.toHtmlString()));

                } else if (add.name != null && add.name.length() > 0) {

                    vh.tvRow.setText(Html.fromHtml(add.toHtmlNameString()));

                } else {
                   vh.tvRow.setText(add.toString());
               }
            }
        }

        return row;
    }

    public int getChildrenCount(int groupPosition) {

        int i = 0;

        // A bad group position is caught and reported as zero children instead of throwing.
        try {
            i = items == null ? 0 : items.get(groupPosition).getChildItems().size();
        }catch (Exception e){}

        return i;
    }

    public Object getGroup(int groupPosition) {

        ExpandableItem item = null;

        // Returns null instead of throwing for a bad position.
        try {
            item =  items == null ? null : items.get(groupPosition);
        }catch (Exception e) {}

        return item;
    }

    public int getGroupCount() {

        int i = 0;

        try {
            if (items !=null) i = items.size();
        }catch (Exception e) {}

       return i;
    }

    public long getGroupId(int groupPosition) {
        return items == null ? 0 : groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ExViewHolder vh = null;
        View row = convertView;
        TextView tvHeadRow;

        if (row == null) {

            tvHeadRow = new TextView(context);
            // The text appearance is applied before the colour so that headerTextColor overrides
            // the colour from the style.
            tvHeadRow.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            tvHeadRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            tvHeadRow.setTextColor(headerTextColor);
            tvHeadRow.setBackgroundColor(headerBgColor);
            tvHeadRow.setTypeface(null, Typeface.BOLD);
            tvHeadRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tvHeadRow.setPadding(padding, padding, padding, padding);
            row = tvHeadRow;

            vh = new ExViewHolder();
            vh.tvRow = tvHeadRow;
            row.setTag(vh);

        } else {

            vh = (ExViewHolder) row.getTag();
        }

        if (items != null) {

            vh = (ExViewHolder) row.getTag();

            ExpandableItem item = (ExpandableItem) getGroup(groupPosition);

            vh.tvRow.setText(item.headerText);
        }

        return row;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class ExViewHolder {

        TextView tvRow;
    }

    /**
     * Keeps the passed list itself, so later changes to that list show up on the next redraw.
     */
    public void setData(List<ExpandableItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
