/*
 * Binds vehicle type names to rows inflated from vtrow. It fills luggage, passenger count and
 * image from the application singleton's lists at the same position, so those lists must line up
 * index by index with vt. The selected type, matched ignoring case, gets a visible border and
 * every other row an invisible one. Each bind may also run a grow animation, controlled by the
 * flag that setSelectedVehicleType stores.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

import java.util.List;

// For extra info (images etc..) when setting vehicle type
public class SeldalioSharedVehTypeExAdapter extends BaseAdapter {

    Context context;
    List<String> vt=null;
    String selVT = "";
    int textColor;
    /**
     * True at construction, so the first draw animates; after any setSelectedVehicleType call it
     * holds the flag passed there, which is false for the one-argument form.
     */
    boolean animate;

    public SeldalioSharedVehTypeExAdapter(Context context, List<String> vt) {

        this.vt = vt;
        this.context = context;

        textColor = context.getResources().getColor(R.color.SeldalioSecondaryColor);
        animate = true;
    }

    public int getCount() {
        return vt ==null ? 0 : vt.size();
    }

    public Object getItem(int position) {
        return vt ==null ? null : vt.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder;
        // Views are inflated and their holder tag is set only for new rows; recycled rows reuse
        // the holder.
        if (convertView == null) {

            LayoutInflater vi = LayoutInflater.from(context);
            convertView = vi.inflate(R.layout.vtrow, null);
            RelativeLayout rowLayout = (RelativeLayout) convertView;

            holder = new Holder();
            holder.tvLuggage =  (TextView) rowLayout.findViewById(R.id.tvLuggage);
            holder.tvPassenger = (TextView) rowLayout.findViewById(R.id.tvPassengerCapacity);
            holder.ivVehicleType = (ImageView) rowLayout.findViewById(R.id.imageViewVehicleTypeImage);
            holder.ivVTSelected = (ImageView) rowLayout.findViewById(R.id.imageViewVehicleTypeSelected);
            holder.tvVehicleType = (TextView) rowLayout.findViewById(R.id.textViewVehicleTypeName);
            holder.background = rowLayout.findViewById(R.id.rowRelativeLayout);

            convertView.setTag(holder);
        }

        if (vt != null && vt.size() != 0) {

            holder = (Holder) convertView.getTag();
            String txt = vt.get(position);
            holder.tvVehicleType.setText(txt);
            // Position indexes the luggage and passenger lists directly, so a list shorter than vt
            // throws here.
            holder.tvLuggage.setText(""+SeldalioSharedApplication.getInstance().getVehicleLuggage().get(position));
            holder.tvPassenger.setText(""+SeldalioSharedApplication.getInstance().getVehiclePassengers().get(position));
            holder.ivVehicleType.setImageBitmap(SeldalioSharedApplication.getInstance().getVehicleTypeImage(position));

            // A border is set in both branches because a recycled row would otherwise keep its
            // previous border.
            if (selVT != null && txt.equalsIgnoreCase(selVT)){

                holder.background.setBackground( context.getResources().getDrawable(R.drawable.element_border) );
            } else {

                holder.background.setBackground( context.getResources().getDrawable(R.drawable.element_border_invis));
            }
        }

        // While animate is true, every visible row runs the animation on each refresh.
        if (animate) {
            Animation a = AnimationUtils.loadAnimation(context, R.anim.growfrommiddle);
            convertView.startAnimation(a);
        }

        return convertView;
    }

    public void setSelectedVehicleType(String _selVT){
        setSelectedVehicleType(_selVT, false);
    }

    public String getSelectedVehicleType(){
        return selVT;
    }

    /**
     * Same toggle as the plain list version: choosing the current type again clears selVT to
     * empty.
     */
    public void setSelectedVehicleType(String _selVT, boolean animate) {

        if (_selVT != null && selVT != null && _selVT.equalsIgnoreCase(selVT)) {
            selVT = "";
        } else {
            selVT = _selVT;
        }
        this.animate = animate;
        notifyDataSetChanged();
    }

    static class Holder {

        ImageView ivVehicleType, ivVTSelected;
        TextView  tvVehicleType,tvPassenger,tvLuggage;
        View background;
    }
}
