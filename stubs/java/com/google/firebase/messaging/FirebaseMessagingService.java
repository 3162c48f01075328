// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging): an Android Service.
// A push comes as the start intent (action com.google.firebase.MESSAGING_EVENT): the string extra "from"
// is the sender, the other extras are the data; it reaches onMessageReceived on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null) {
			Map<String, String> data = new HashMap<String, String>();
			for (String key : extras.keySet())
				if (!key.equals("from"))
					data.put(key, String.valueOf(extras.get(key)));
			// This runs on the main thread, whereas Firebase calls onMessageReceived on a
			// background thread.
			onMessageReceived(new RemoteMessage(extras.getString("from"), data));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
