/*
 * Sends the "vouchers" verb with a user ID and a promo code. response() parses the reply into a
 * voucherResponse with an error number and a voucher list, or into one of Verb's error or offline
 * objects.
 */
package com.seldalio.verbs;

import com.seldalio.common.Voucher;

import java.util.List;

public class Vouchers extends Verb {
	public voucherRequest req;
	public voucherResponse resp;

	public Vouchers() {
		super("vouchers");
		req=new voucherRequest();
		resp=new voucherResponse();
	}


	@Override
	public String request()
	{
		return JSONString(req);
	}

	@Override
	public Object response(String _resp)
	{
		return GetObject(_resp,voucherResponse.class);
	}

	// INNER CLASSES

	public class voucherRequest {
		public int userID;
		public String promoCode;
	}

	public class voucherResponse {
		public int voucherError;
		public List<Voucher> vouchers;
	}	
}
