package com.torlarel.kikupartner;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived (RemoteMessage remoteMessage) {

        // Handles only messages that carry a notification part; data-only messages are ignored.
        if (remoteMessage.getNotification () != null) {

            remoteMessage.getNotification ().getTitle ();
            remoteMessage.getNotification ().getBody ();
        }
    }
}
