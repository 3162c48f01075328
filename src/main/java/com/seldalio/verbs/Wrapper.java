package com.seldalio.verbs;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.MessageHash;

/** THIS IS A UTILITY CLASS THAT DOESN'T CONSTITUTE PART OF API. 
 * IT IS A WRAPPER THAT TAKES ANY WEBSERVICE OUT (JSONString) and
 * spews back it's GUID, hash etc. **/
public class Wrapper extends Verb {

	public String request;
	public String id;
	public String hash;

	public Wrapper(Verb v)
	{
		super(v.verbName());
		// The wrapped request is captured once; later changes to v's fields are not included.
		this.request=v.request();

		id = SeldalioSharedApplication.getInstance().getDeviceGuid();

		// Hash covers the device id and the exact request string, so both must be final before
		// this line.
		hash=MessageHash.hash(id,this.request);
	}


	@Override
	public String request()
	{
		String js=JSONString(this);
		return js;
	}

	@Override
	public Object response(String _resp)
	{
		// Has no response of its own; always null.
		return null;
	}

}
