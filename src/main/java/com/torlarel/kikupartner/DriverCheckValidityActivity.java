/*
 * Reads the signed-in driver's PlanValidity node once from Firebase and writes its STARTDATE and
 * ENDDATE values into two labels. A missing node, an empty node or a missing key each leaves a
 * dash in place of that date. The read happens only at creation, so a plan changed while the
 * screen is open shows up only after reopening it.
 */
package com.torlarel.kikupartner;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

/**
 * Shows when the driver's plan started and when it ends, from their PlanValidity node.
 */
public class DriverCheckValidityActivity extends AppCompatActivity {

    public TextView startDateTextView, endDateTextView;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_driver_check_validity);
        getSupportActionBar ().hide ();

        startDateTextView = findViewById (R.id.startDateTextView);
        endDateTextView = findViewById (R.id.endDateTextView);

        ImageView backImageButton = findViewById (R.id.backImageButton);
        backImageButton.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                finish ();
            }
        });

        // Needs a signed-in user, whose uid picks the driver node to read.
        String userId = FirebaseAuth.getInstance ().getCurrentUser ().getUid ();
        // A single-value listener fires once and is then detached, so later edits do not update
        // the labels.
        FirebaseDatabase.getInstance ().getReference ().child ("USERS").child ("DRIVERS").child (userId).child ("PlanValidity").addListenerForSingleValueEvent (new ValueEventListener () {
            // On a cancelled read the labels keep whatever text the layout gives them.
            @Override
            public void onCancelled (DatabaseError databaseError) {

            }

            @Override
            public void onDataChange (DataSnapshot dataSnapshot) {
                // Dash is the fallback for each date the snapshot lacks, e.g. a node holding only
                // STARTDATE shows END DATE : -.
                String startDate = "-", endDate = "-";
                // The child-count check makes sure the value is a map of children before the cast
                // below.
                if (dataSnapshot.exists () && dataSnapshot.getChildrenCount () > 0) {
                    Map validity = (Map) dataSnapshot.getValue ();
                    if (validity.get ("STARTDATE") != null) {
                        startDate = validity.get ("STARTDATE").toString ();
                    }
                    if (validity.get ("ENDDATE") != null) {
                        endDate = validity.get ("ENDDATE").toString ();
                    }
                }
                startDateTextView.setText ("START DATE : " + startDate);
                endDateTextView.setText ("END DATE : " + endDate);
            }
        });
    }
}
