/*
 * Sends the "resolvestatus" verb. request() turns the job and uuid request into JSON. response()
 * parses the reply into lists of Status and Resolve entries, or into one of Verb's error or
 * offline objects, which callers should test for before casting.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.common.Status;

import java.util.List;

public class ResolveStatus extends Verb {

	public ResolveStatusRequest req;
	public ResolveStatusResponse resp;

	public ResolveStatus() {
		super("resolvestatus");
		req=new ResolveStatusRequest();
		resp=new ResolveStatusResponse();
	}

	@Override
	public String request()
	{
		String js=JSONString(req);
		return js;
	}

	


	@Override
	public Object response(String _resp)
	{
		return GetObject(_resp,ResolveStatusResponse.class);
	}

	// INNER CLASSES
	
	// This are the "request" objects
	public class ResolveStatusRequest
	{

		public int job;
		public String uuid;
	}

	// This are the "response" objects.
	
	public class ResolveStatusResponse {
		public List<Status> status;
		public List<Resolve> resolve;
	}
	
	
	public class Resolve {
		public Address pickup;
		public Address dropoff;
		public List<Address> via;
		public int payID;
		public String authCode;
		
		public boolean authorised;
		
		public double price;
		public int priceAvailable;
		public String review;
		public String card;
		public String expiry;
		public String payUrl;
		public String error;
	
		public Resolve() {
			review = "";
			payUrl = "";
			error = "";
			pickup = null;
			dropoff = null;
			via = null;
		}
	
		/**
		 * True only when the entry is not authorised, payUrl is non-empty and card is null or
		 * blank. For example, authorised false, payUrl "x" and card "  " gives true, while card
		 * "1234" gives false.
		 */
		public boolean needsToAuth() {
			
			if (!this.authorised && payUrl!=null && payUrl.length()>0 && (card==null || card.trim().length() == 0))
				return true;
			else 
				return false;
			
		}
		
		public boolean isAuthorised() {
			return this.authorised;
		}
		
		public String getCardError() {
			return this.error;
		}
	}
	
}
