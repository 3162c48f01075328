// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging): a push, its sender and its data.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
	final String from;
	final Map<String, String> data;

	public RemoteMessage(String from, Map<String, String> data) {
		this.from = from;
		this.data = data;
	}

	public String getFrom() { return from; }

	public Map<String, String> getData() { return data; }
}
