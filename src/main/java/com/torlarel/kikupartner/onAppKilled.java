/*
 * When the user swipes the app's task away, removes the signed-in driver's GeoFire location from
 * the database node whose path is stored in shared preferences. It does nothing if no driver is
 * signed in or no path is stored.
 */
package com.torlarel.kikupartner;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.firebase.geofire.GeoFire;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class onAppKilled extends Service {

    @Override
    public IBinder onBind (Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved (rootIntent);

        // With no signed-in driver there is no entry to remove.
        if (FirebaseAuth.getInstance ().getCurrentUser () == null) {
            return;
        }

        String userId = FirebaseAuth.getInstance ().getCurrentUser ().getUid ();
        // The serviceType entry holds a database path. The empty default means no location node
        // was recorded.
        SharedPreferences sharedPreferences = getSharedPreferences ("OnAppKilledRemoveFromAvailableServiceType", MODE_PRIVATE);

        String availableServiceType = sharedPreferences.getString ("serviceType", "");

        if(!availableServiceType.equals ("")) {

            // getReference treats the stored string as a path from the database root.
            DatabaseReference databaseReference = FirebaseDatabase.getInstance ().getReference (availableServiceType);
            GeoFire geoFire = new GeoFire (databaseReference);

            // The driver's uid is the GeoFire key, so only this driver's entry at that node is
            // removed.
            geoFire.removeLocation (userId, new GeoFire.CompletionListener() {
                        @Override
                        public void onComplete (String key, DatabaseError error) {

                        }
                    });
        }
    }
}
