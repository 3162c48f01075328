/*
 * Sends the "search" verb. The request carries an address, a position, a match limit and the user
 * ID. response() parses the reply into a SearchResponse or into one of Verb's error or offline
 * objects.
 */
package com.seldalio.verbs;

import com.seldalio.common.Address;
import com.seldalio.conf.UserInfo;

import java.util.ArrayList;
import java.util.List;

// SearchVerb
// THE "SEARCH" VERB.

public class Search extends Verb { 

	public SearchRequest req;
	public SearchResponse resp;

	public Search() {
		super("search");
		req=new SearchRequest();
		resp=new SearchResponse();
	}

	@Override
	public String request()
	{
		String js=JSONString(this.req);
		return js;
	}

	


	@Override
	public Object response(String _resp)
	{
		return GetObject(_resp,SearchResponse.class);
	}


	// INNER CLASSES
	
	public class SearchRequest {
		public String address;
		public double latitude;
		public double longitude;
		public int matchlimit;
		public int userID;
		public SearchRequest() {
			
			// Read when the request is built, so the Search constructor needs UserInfo to already
			// hold a user.
			userID= UserInfo.getInstance().getUser().userID;
		}
	}
	
	public class SearchResponse {
		public List<Address> match;
		public int count;
		
		public SearchResponse() {
			match = new ArrayList<Address>();
			count = 0;
		}
	}
}
