/*
 * Shows and edits the signed-in driver's profile stored at USERS/DRIVERS/<uid>/Driver-Info.
 * onCreate wires the text fields, a YES/NO spinner and two Places autocomplete fragments for the
 * first and last bus stop, then calls loadDriverProfile to fill them from a single database read.
 * The loaded SERVICE value is not edited here, but its text decides which extra layout is shown
 * and which keys are saved. The update button checks fields in a fixed order; saveDriverProfile
 * then merges a map into the record and closes the screen. firstStop and lastStop are shared by
 * the load, the place pickers and the save.
 */
package com.torlarel.kikupartner;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverProfileActivity extends AppCompatActivity {
    public EditText nameField, emailField, vehicleNoField, fareField;
    public TextView phoneTextView, serviceTypeTextView;
    /**
     * Both stops start as empty strings, so with nothing chosen route becomes " to ". route is
     * built only when update is clicked.
     */
    public String firstStop = "", lastStop = "", route;
    /**
     * Index 0 is "YES" and index 1 is "NO", matching the order added below; loadDriverProfile
     * relies on index 1.
     */
    public Spinner karnatakaSpinner;
    public RelativeLayout busServiceLayout, fareLayout;
    public AutocompleteSupportFragment pickupFragment, destinationFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_profile);
        // Hide the action bar.
        getSupportActionBar().hide();

        this.nameField = findViewById(R.id.name);
        this.emailField = findViewById(R.id.driverEmail);
        this.vehicleNoField = findViewById(R.id.driverVehicleNo);

        // Each field's error marker is cleared when the user taps the field, so a validation error
        // from the update button goes away once they start correcting it.
        this.nameField .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameField.setError(null);
            }
        });
        this.emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailField.setError(null);
            }
        });
        this.vehicleNoField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vehicleNoField.setError(null);
            }
        });

        this.phoneTextView = findViewById(R.id.phoneNoTextView);
        this.serviceTypeTextView = findViewById(R.id.serviceTypeTextView);
        this.busServiceLayout = findViewById(R.id.busServiceRelativeLayout);
        this.fareLayout = findViewById(R.id.chosenServiceTypeGetFareRelativeLayout);
        this.fareField = findViewById(R.id.chosenServiceTypeGetFareEditBox);

        this.fareField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fareField.setError(null);
            }
        });

        ImageView backArrowImageView = findViewById(R.id.backButton);
        backArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        this.karnatakaSpinner = findViewById(R.id.karnatakaStateSpinner);
        List<String> categories = new ArrayList<>();
        categories.add("YES");
        categories.add("NO");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        this.karnatakaSpinner.setAdapter(dataAdapter);

        // The read completes asynchronously on the main thread after onCreate returns. By the time
        // onDataChange runs, pickupFragment and destinationFragment below have been assigned.
        loadDriverProfile();
        // Places may be initialized only once per process, so the check keeps a second visit to
        // this screen from initializing it again.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        }

        this.pickupFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment_pickup);
        this.pickupFragment.setHint("Enter Here First Bus Stop Name");
        pickupFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS));
        // Autocomplete suggestions are limited to places in India.
        pickupFragment.setCountry("IN");
        pickupFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Only the place name is kept; it becomes FIRSTSTOP and the first half of ROUTE
                // when saved.
                firstStop = place.getName();
            }

            @Override
            public void onError(Status status) {
            }
        });

        this.destinationFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment_destination);
        this.destinationFragment.setHint("Enter Here Last Bus Stop Name");
        destinationFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS));
        destinationFragment.setCountry("IN");
        destinationFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                lastStop = place.getName();
            }

            @Override
            public void onError(Status status) {
            }
        });

        Button updateButton = findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first problem: name, email, vehicle number,
                // service label, then fare. An empty field gets an error and focus.
                if (nameField.getText().toString().isEmpty()) {
                    nameField.setError("Name field is Empty!");
                    nameField.requestFocus();
                } else if (emailField.getText().toString().isEmpty()) {
                    emailField.setError("Email Id field is Empty!");
                    emailField.requestFocus();
                } else if (vehicleNoField.getText().toString().isEmpty()) {
                    vehicleNoField.setError("Vehicle No field is Empty!");
                    vehicleNoField.requestFocus();
                } else if (serviceTypeTextView.getText().toString().equals("YOUR SERVICE TYPE")) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Connection Issue. Please check your internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                } else if (!(serviceTypeTextView.getText().toString().equals("AUTO") || serviceTypeTextView.getText().toString().equals("HATCHBACK") || serviceTypeTextView.getText().toString().equals("SEDAN") || serviceTypeTextView.getText().toString().equals("FAMILYCAR") || serviceTypeTextView.getText().toString().equals("TATAACE")) || !fareField.getText().toString().isEmpty()) {
                    if (!isInternetConnected()) {
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    } else {
                        // With stops "A" and "B" the route is "A to B".
                        route = firstStop + " to " + lastStop;
                        saveDriverProfile();
                    }
                } else {
                    fareField.setError("Enter Your Fare in Rs per km (eg- 13)");
                    fareField.requestFocus();
                }
            }
        });
    }

    public final void loadDriverProfile() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(uid).child("Driver-Info").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The map cast below is reached only for a node that has children, so the value is
                // a map of keys rather than a single leaf.
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    // Every key is null-checked before use, so a partial record fills only the
                    // fields it has.
                    Map<String, Object> value = (Map<String, Object>) dataSnapshot.getValue();
                    if(value.get("NAME") != null) {
                        nameField.setText(value.get("NAME").toString());
                    }
                    if(value.get("EMAIL") != null) {
                        emailField.setText(value.get("EMAIL").toString());
                    }
                    if(value.get("VEHICLENO") != null) {
                        vehicleNoField.setText(value.get("VEHICLENO").toString());
                    }
                    if (value.get("SERVICE") != null) {
                        serviceTypeTextView.setText(value.get("SERVICE").toString());
                        // Bus types show the route layout and the five fare-based types show the
                        // fare layout; any other value shows neither. Nothing here hides a layout
                        // again.
                        if (serviceTypeTextView.getText().toString().equals("CITYBUS") || serviceTypeTextView.getText().toString().equals("OUTSTATIONBUS")) {
                            busServiceLayout.setVisibility(View.VISIBLE);
                        }
                        if (serviceTypeTextView.getText().toString().equals("AUTO") || serviceTypeTextView.getText().toString().equals("HATCHBACK") || serviceTypeTextView.getText().toString().equals("SEDAN") || serviceTypeTextView.getText().toString().equals("FAMILYCAR") || serviceTypeTextView.getText().toString().equals("TATAACE")) {
                            fareLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    if (value.get("FIRSTSTOP") != null) {
                        firstStop = value.get("FIRSTSTOP").toString();
                        // The fields and the fragment text are both set, so an unchanged stop is
                        // saved back with its stored value.
                        pickupFragment.setText(value.get("FIRSTSTOP").toString());
                    }
                    if (value.get("LASTSTOP") != null) {
                        lastStop = value.get("LASTSTOP").toString();
                        destinationFragment.setText(value.get("LASTSTOP").toString());
                    }
                    if (value.get("FarePerKm") != null) {
                        fareField.setText(value.get("FarePerKm").toString());
                    }
                    if (value.get("PHONE") != null) {
                        phoneTextView.setText(value.get("PHONE").toString());
                    }

                    // Only a stored "NO" changes the selection; a missing value or any other value
                    // leaves index 0, "YES".
                    if (value.get("KARNATAKA") != null && value.get("KARNATAKA").toString().equals("NO")) {
                        karnatakaSpinner.setSelection(1);
                    }
                }
            }
        });
    }

    // Checks connectivity by asking Android for the active network
    public boolean isInternetConnected() {
        boolean internetConnected = false;
        try {
            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                internetConnected = true;
            }
        } catch (Exception e) {

        }
        return internetConnected;
    }

    public final void saveDriverProfile() {

        // Requires a signed-in user and is reached only after the update button's checks and
        // connectivity test pass.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference driverInfoRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(uid).child("Driver-Info");

        Map<String, Object> profile = new HashMap<>();
        profile.put("NAME", this.nameField.getText().toString().trim());
        profile.put("EMAIL", this.emailField.getText().toString().trim());
        profile.put("VEHICLENO", this.vehicleNoField.getText().toString().trim());
        // Stores the spinner's visible text, "YES" or "NO", which loadDriverProfile later compares
        // against "NO".
        profile.put("KARNATAKA", this.karnatakaSpinner.getSelectedItem().toString());

        // Route keys are written only for bus types and the fare only for fare-based types. Keys
        // for the other type are left unchanged.
        if (this.serviceTypeTextView.getText().toString().equals("CITYBUS") || this.serviceTypeTextView.getText().toString().equals("OUTSTATIONBUS")) {
            profile.put("ROUTE", this.route);
            profile.put("FIRSTSTOP", this.firstStop);
            profile.put("LASTSTOP", this.lastStop);
        }

        if (this.serviceTypeTextView.getText().toString().equals("AUTO") || this.serviceTypeTextView.getText().toString().equals("HATCHBACK") || this.serviceTypeTextView.getText().toString().equals("SEDAN") || this.serviceTypeTextView.getText().toString().equals("FAMILYCAR") || this.serviceTypeTextView.getText().toString().equals("TATAACE")) {
            profile.put("FarePerKm", this.fareField.getText().toString().trim());
        }

        // updateChildren merges only the keys in this map, so values such as PHONE and SERVICE
        // stay as they were. The write is not awaited; the screen closes right away.
        driverInfoRef.updateChildren(profile);
        finish();
    }
}
