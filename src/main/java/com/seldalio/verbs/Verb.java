/*
 * Base for each verb: a subclass passes its name to the constructor, builds JSON with JSONString
 * in request() and parses replies with GetObject in response(). GetObject first checks the reply
 * for error, offline and error-code shapes, so callers test the result with isErrorObj,
 * isErrorCodeObj and isOfflineObj before casting it to the expected type.
 */
package com.seldalio.verbs;

import com.seldalio.utils.LOG;
import com.google.gson.Gson;

import java.lang.reflect.Type;

public abstract class Verb {

	/**
	 * transient keeps Gson from writing the name when a verb object itself is serialized.
	 */
	private final transient  String verbName;

	public Verb(String verbName)
	{
		this.verbName=verbName;			// verb name
	}

	public abstract String request();
	public abstract Object response(String _resp);

	
	
	// behaviour objects
	public boolean isErrorObj(Object obj) {
		boolean iserr = false;

		if ( obj != null) {
			Class t = obj.getClass();

			if ( Error.class == t)
				iserr = true;
		}

		return iserr;
	}

	public boolean isErrorCodeObj(Object obj) {
		boolean iserr = false;

		if ( obj != null) {
			Class t = obj.getClass();

			if ( ErrorCode.class == t)
				iserr = true;
		}

		return iserr;
	}

	public boolean isOfflineObj(Object obj) {
		boolean iserr = false;

		if ( obj != null) {
			Class t = obj.getClass();

			if ( Offline.class == t)
				iserr = true;
		}

		return iserr;
	}

	public String verbName() {
		return this.verbName;
	}


	/** Returned Objects */

	public class Error {
		public String error;
		public String guruLink = null;
		public String guruText = null;
	}


	public class Offline {

		public int access;
		public String offlineMessage;

		public String getOfflineMessage(String stdOfflineMsg) {

			// Falls back to the caller's message when offlineMessage is null or blank.
			if ( offlineMessage != null && offlineMessage.trim().length() != 0)
				return offlineMessage;
			else
				return stdOfflineMsg;
		}

	}

	public class ErrorCode {
		public int errorCode;
	}

	
	
	/** Protected methods */

	// returns obj of one of error types or normal obj...check it with isError, isErrorCode before casting
	protected Object GetObject(String _resp, Type classType) {

		Object obj=null;

		try {
			// The lowercased copy without quotes is used only for the checks; the original text is
			// what gets parsed. For example, {"errorCode":1234} becomes {errorcode:1234}. It fails
			// the error check because "c" follows "error", and it matches the whole-string
			// error-code pattern.
			String err = _resp.replace("\"", "").trim().toLowerCase();			

			if (err.matches("^\\{error:.*")) {
				Gson gson = new Gson();
				obj = gson.fromJson(_resp, Verb.Error.class);
			}
			// check for booker system is on offline  "{"+access:1,"+"offlineMessage:"+resp_str+"}"
			else if (err.matches("^\\{access:1.*")) {
				Gson gson = new Gson();
				obj = gson.fromJson(_resp, Verb.Offline.class);
			}
			// error code {errorcode:1234}
			else if (err.matches("^\\{errorcode:[0-9]*\\}")) {
				Gson gson = new Gson();
				obj = gson.fromJson(_resp, Verb.ErrorCode.class);
			}
			else {
				Gson gson = new Gson();
				obj = gson.fromJson(_resp, classType);
			}

		} catch (Exception e) {
			// Null input or a Gson parse failure lands here, and the method returns null.
			LOG.d("Booker", "verb GetObject : "+e.getMessage());
		}

		return obj;
	}

	protected String JSONString(Object o) {
		String ans;
		try {
			Gson gson = new Gson();		
			ans = gson.toJson(o);
		} catch (Exception e) {
			LOG.d("Booker", "verb JSONString :"+ e.getMessage());
			ans = "";
		}
		return ans;
	}

}
