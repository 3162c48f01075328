/*
 * Shows each Voucher as a row with its description, expiry text, value with the currency symbol,
 * and a warning border when validFrom is empty. A new row is inflated for every position. The
 * voucher list must be non-null, because the count and item methods read it directly.
 */
package com.seldalio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldalio.common.Voucher;
import com.seldalio.seldalioShared.R;
import com.seldalio.utils.LOG;

import java.util.List;

public class VoucherListAdapter extends BaseAdapter {

    Context context;
    List<Voucher> vouchers;
    LayoutInflater inflater;


    public VoucherListAdapter(Context context, List<Voucher> vouchers) {
        this.context = context;
        this.vouchers = vouchers;
    }

    @Override
    public int getCount() {
        return vouchers.size();
    }

    @Override
    public Object getItem(int position) {
        return vouchers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched again on every call and stored in the field.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.voucher_list_item, parent, false);

        TextView txtTitle = (TextView) itemView.findViewById(R.id.title);
        TextView expDate = (TextView) itemView.findViewById(R.id.subTitle);
        TextView valueText = (TextView) itemView.findViewById(R.id.valueTextView);
        ImageView view = (ImageView) itemView.findViewById(R.id.icon);

        txtTitle.setText(vouchers.get(position).description);

        LOG.i("BOOKER", "EXPIRY: " + vouchers.get(position).expiresOn);

        // The expiry is formatted up to three times and shown as it is, unless it equals one of
        // two fixed strings, in which case the "never" string is shown.
        String s =(!vouchers.get(position).getFormattedTime(context, vouchers.get(position).expiresOn).toString().equals("59:58, 30/12/3000")
        && !vouchers.get(position).getFormattedTime(context, vouchers.get(position).expiresOn).toString().equals("59:59, 30/12/3000")) ?
                vouchers.get(position).getFormattedTime(context, vouchers.get(position).expiresOn) :
                context.getString(R.string.never);

        expDate.setText(context.getString(R.string.expires) + " " + s);

        // Two decimals in the default locale; for example, 5.5 becomes "5.50", or "5,50" where the
        // comma is the decimal mark.
        String dp = String.format("%.2f", vouchers.get(position).value);
        valueText.setText(context.getString(R.string.currency_sym) + dp );

        // An empty validFrom gives the row the highlighted-invalid border; a null validFrom would
        // throw here.
        if (vouchers.get(position).validFrom.equals("")) {
            itemView.setBackground(context.getResources().getDrawable(R.drawable.element_border_highlighted_invalid));
        }

        return itemView;
    }
}
