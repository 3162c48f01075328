/*
 * Shows one voucher's description, value, expiry and extra info in a dialog whose single OK button
 * dismisses it.
 */
package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seldalio.common.Voucher;

/** Details of one voucher. setVoucher is called after show()
 */
public class voucherDescDialog extends Dialog implements View.OnClickListener {

	Context context;
	TextView tvDesc, tvValue, tvExpiry, tvInfo;

	public voucherDescDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voucher_desc_dialog);
		setTitle(R.string.voucher);

		tvDesc = (TextView) findViewById(R.id.textViewVoucherDesc);
		tvValue = (TextView) findViewById(R.id.textViewVoucherValue);
		tvExpiry = (TextView) findViewById(R.id.textViewVoucherExpiry);
		tvInfo = (TextView) findViewById(R.id.textViewVoucherInfo);
		findViewById(R.id.buttonVoucherOk).setOnClickListener(this);
	}

	/**
	 * The text views are looked up only in onCreate, so this must run after the dialog is created,
	 * or they are still null.
	 */
	public void setVoucher(Voucher v) {
		tvDesc.setText(v.description);
		// Two decimals after the currency symbol; String.format uses the default locale for the
		// decimal mark.
		tvValue.setText(context.getString(R.string.currency_sym) + String.format("%.2f", v.value));

		// the same "never" times as the voucher list
		String exp = v.getFormattedTime(context, v.expiresOn);
		// Only an exact match with one of these two strings becomes the never text; any other time
		// is shown as formatted.
		if (exp.equals("59:58, 30/12/3000") || exp.equals("59:59, 30/12/3000"))
			exp = context.getString(R.string.never);
		tvExpiry.setText(context.getString(R.string.expires) + " " + exp);

		// name of the referred, or a message for the registration voucher; then the promo code
		String info = v.referredName;
		// With both present, name and promo code go on separate lines; a missing name leaves just
		// the code.
		if (v.promoCode != null && v.promoCode.length() > 0)
			info = (info == null || info.length() == 0) ? v.promoCode : info + "\n" + v.promoCode;
		tvInfo.setText(info);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonVoucherOk)
			dismiss();
	}
}
