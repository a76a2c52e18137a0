package com.torlarel.kikupartner;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived (RemoteMessage remoteMessage) {

        // Handles only messages that carry the l() part; other messages are ignored.
        if (remoteMessage.l () != null) {

            remoteMessage.l ().c ();
            remoteMessage.l ().a ();
        }
    }
}
