/*
 * Displays an incoming ride request from intent extras and lets the driver accept or decline it.
 * Accept writes YES for this driver under the customer's InterestedDrivers list in Firebase. Both
 * buttons then go through clearAlert, which deletes the driver's Alert node and finishes the
 * activity. The customer and driver ids come only from the launching intent, and both database
 * paths are built from them.
 */
package com.torlarel.kikupartner;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Shows a ride request sent to the driver under their Alert node. Accepting adds the driver to the
 * customer's interested drivers; both choices clear the alert and close the screen.
 */
public class AlertActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent extras. Both the accept handler and clearAlert use them
     * as path segments.
     */
    public String driverId, customerId;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_alert);
        getSupportActionBar ().hide ();

        driverId = getIntent ().getStringExtra ("driverId");
        customerId = getIntent ().getStringExtra ("alertCustomerId");

        TextView titleTextView = findViewById (R.id.alertTitleTextView);
        // For a serviceType extra of AUTO, the title reads NEW AUTO REQUEST.
        titleTextView.setText ("NEW " + getIntent ().getStringExtra ("serviceType") + " REQUEST");

        TextView pickupTextView = findViewById (R.id.alertPickupTextView);
        // The distance extras are shown exactly as sent, in brackets before the location text.
        pickupTextView.setText ("PICKUP (" + getIntent ().getStringExtra ("alertPickupDistance") + ") - " + getIntent ().getStringExtra ("alertPickupLocation"));

        TextView destinationTextView = findViewById (R.id.alertDestinationTextView);
        destinationTextView.setText ("DROP (" + getIntent ().getStringExtra ("alertDropDistance") + ") - " + getIntent ().getStringExtra ("alertDestination"));

        Button acceptButton = findViewById (R.id.acceptButton);
        acceptButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // The same node that DriverMapActivity.resetRideState removes when a ride ends.
                FirebaseDatabase.getInstance ().getReference ().child ("USERS").child ("CUSTOMERS").child (customerId)
                        .child ("LIST").child ("InterestedDrivers").child (driverId).setValue ("YES");
                // Neither the accept write nor the alert removal is awaited, so the screen closes
                // without waiting for the database to confirm.
                clearAlert ();
            }
        });

        Button declineButton = findViewById (R.id.declineButton);
        declineButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                clearAlert ();
            }
        });
    }

    /**
     * Shared end of both choices: it removes the driver's Alert node so the same request is not
     * offered again, then closes the screen.
     */
    public final void clearAlert () {
        FirebaseDatabase.getInstance ().getReference ().child ("USERS").child ("DRIVERS").child (driverId).child ("Alert").removeValue ();
        finish ();
    }
}
