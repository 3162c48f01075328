/*
 * Turns each incoming cloud message into a system notification. The message's "body" data entry is
 * parsed with Gson as a JSON payload. Its title and text fill the notification, and its action
 * code decides which extras the launching intent carries and whether a tap opens the shared
 * activity.
 */
package com.seldalio.communication;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

public class SeldalioFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM_Service";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("BOOKER", "From: " + remoteMessage.getFrom());
  		Log.d("BOOKER", "Notification Data: " + remoteMessage.getData());

  		Gson gson = new Gson();

        // get the pushNotificationPayload.
  		pushNotificationPayload p = gson.fromJson(remoteMessage.getData().get("body"), pushNotificationPayload.class);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(p.getTitle())
                        .setContentText(p.getText())
                        .setVibrate(new long[] { 0L, 1000L, 1000L, 1000L });

        // Creates an explicit intent for an Activity in application
        Intent resultIntent = new Intent(this, SeldalioSharedActivity.class);

        // Action codes 1 to 3 open previous bookings and pass the job id under a different extra
        // key; for example, action 2 with job 57 puts TRACK_JOB=57. Action 4 opens the list with
        // no job.
        if( p.getSeldalioAction() == 1){
        	int id = p.seldalioJob;
            resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
            resultIntent.putExtra("REBOOK_JOB", id);
        }

        if( p.getSeldalioAction() == 2){
        	int id = p.seldalioJob;
            resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
            resultIntent.putExtra("TRACK_JOB", id);
        }

        if( p.getSeldalioAction() == 3){
        	int id = p.seldalioJob;
            resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
            resultIntent.putExtra("VIEW_JOB", id);
        }

        if( p.getSeldalioAction() == 4){
            resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
        }

        // unique action so each notification gets its own PendingIntent
        resultIntent.setAction(Long.toString(System.currentTimeMillis()) + p.getSeldalioUuid());

    	// With request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras would
    	// share one PendingIntent and overwrite each other's extras, which is why the action above
    	// is made unique.
    	PendingIntent resultPendingIntent =
    			PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

     	// Action 0 gets a pending intent over an empty intent, so a tap opens no app screen. Codes
     	// outside 0 to 4 still open the activity, just without extras.
     	if( p.getSeldalioAction() != 0){
    		mBuilder.setContentIntent(resultPendingIntent);
    	}
    	else{
    		mBuilder.setContentIntent(
    		        PendingIntent.getActivity(
    		        getApplicationContext(),
    		        0,
    		        new Intent(),
    		        0));
    	}
        mBuilder.setAutoCancel(true);

        // A fixed id means each new notification replaces the one shown before it instead of
        // stacking.
        int mNotificationId = 1;
		// Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
}
