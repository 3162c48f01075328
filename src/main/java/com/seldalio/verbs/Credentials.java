/*
 * Sends a username, password and account under the "credentials" verb and parses a reply saying
 * whether they are valid, along with the account's references.
 */
package com.seldalio.verbs;

import com.seldalio.common.References;

import java.util.List;

public class Credentials extends Verb {
	
	public CredentialsRequest req;
	public CredentialsResponse resp;
	
	public Credentials() {
		super("credentials");
		req = new CredentialsRequest();
		resp = new CredentialsResponse();
	}
	
	@Override
	public String request() {
		return JSONString(req);
	}
	
	@Override
	public Object response(String _resp) {
		return GetObject(_resp, CredentialsResponse.class);
	}								
	
	public class CredentialsRequest {
		public String username;
		public String password;
		public String account;
	}
	
	/**
	 * No constructor sets values here, so valid starts false and references null.
	 */
	public class CredentialsResponse {
		public boolean valid;
		public List<References> references;
	}
}
