/*
 * Sends the "cancel" verb for one job with user ID, session and reason, and parses the reply into
 * access and status codes plus a needsRefund flag.
 */
package com.seldalio.verbs;

public class Cancel extends Verb {
	
	public CancelRequest req;
	public CancelResponse resp;
	
	public Cancel() {
		super("cancel");
		req = new CancelRequest();
		resp = new CancelResponse();
	}
	
	@Override
	public String request() {
		return JSONString(req);
	}
	
	@Override
	public Object response(String _resp) {
		return GetObject(_resp, CancelResponse.class);
	}
	
	public class CancelRequest {
		public int job;
		public int userID;
		public String session;
		public String reason;
		/**
		 * Reason starts as "", so it is never null unless a caller assigns null.
		 */
		public CancelRequest() {
			this.reason = "";
		}
	}
	
	public class CancelResponse {
		public int access;
		public int status;
		public boolean needsRefund;
		public CancelResponse() {
			this.needsRefund = false;
		}
	}
}
