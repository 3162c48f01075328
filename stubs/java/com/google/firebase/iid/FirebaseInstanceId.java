// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid): holds the push token, which a run
// or a test sets with setToken (null until then, as before the first registration).
package com.google.firebase.iid;

public class FirebaseInstanceId {
	static final FirebaseInstanceId instance = new FirebaseInstanceId();
	static String token;

	public static FirebaseInstanceId getInstance() { return instance; }

	public static void setToken(String newToken) { token = newToken; }

	/**
	 * Unlike Firebase, no token is generated here: null until setToken.
	 */
	public String getToken() { return token; }
}
