package com.seldalio.communication;

/** Called with the server's answer (the response body, "" when the request failed)
 */
public interface AsyncTaskCompleteListener<T> {
	void onTaskComplete(String result);
}
