/*
 * Collects a driver's registration details on one screen, checks them, saves them to Firebase
 * Realtime Database, calls a Firebase callable function, and then opens the verification screen.
 * onCreate wires the views, and the listeners it installs write shared fields: the service spinner
 * sets serviceType and shows or hides the bus-route and fare sections, and the two place pickers
 * fill firstStop and lastStop. The register button reads those fields, validates in a fixed order,
 * checks connectivity, builds route, then calls saveDriverInfo before savePlanValidity. Both save
 * methods read the current Firebase user's uid, so a user must already be signed in when
 * registering.
 */
package com.torlarel.kikupartner;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverRegistrationActivity extends AppCompatActivity {

    public EditText nameInput, emailInput, vehicleNoInput, fareInput;
    public Spinner stateSpinner, serviceSpinner;
    public AutocompleteSupportFragment pickupFragment, destinationFragment;
    public RelativeLayout busServiceLayout, fareLayout;
    /**
     * firstStop and lastStop start empty so the bus-stop checks can compare against "".
     * serviceType is assigned only by the service spinner listener and is read by the register
     * handler and saveDriverInfo.
     */
    public String firstStop = "", lastStop = "", route, serviceType;

    /**
     * Passes the result to the superclass and handles nothing itself; the place pickers deliver
     * their results through their own listeners instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_registration);

        getSupportActionBar().hide();


        nameInput = findViewById(R.id.name);
        emailInput = findViewById(R.id.driverEmail);
        vehicleNoInput = findViewById(R.id.driverVehicleNo);

        // Tapping a field clears any error the register validation left on it; the same pattern
        // repeats for email, vehicle number and fare.
        nameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameInput.setError(null);
            }
        });

        emailInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailInput.setError(null);
            }
        });
        vehicleNoInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vehicleNoInput.setError(null);
            }
        });

        busServiceLayout = findViewById(R.id.busServiceRelativeLayout);
        fareLayout = findViewById(R.id.chosenServiceTypeGetFareRelativeLayout);

        fareInput = findViewById(R.id.chosenServiceTypeGetFareEditBox);
        fareInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fareInput.setError(null);
            }
        });

        // The YES/NO text chosen here is saved unchanged under the "KARNATAKA" key in
        // saveDriverInfo.
        stateSpinner = findViewById(R.id.karnatakaStateSpinner);
        List<String> stateList = new ArrayList<>();
        stateList.add("YES");
        stateList.add("NO");

        ArrayAdapter stateDataAdapter = new ArrayAdapter(DriverRegistrationActivity.this, android.R.layout.simple_spinner_item, stateList);
        stateDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateDataAdapter);


        // The order of this list is a contract: the listener's switch maps each position to a
        // serviceType code, and index 0 is the placeholder whose exact text the register handler
        // tests. Inserting or reordering an entry means updating both.
        serviceSpinner = findViewById(R.id.serviceSpinner);
        List<String> serviceList = new ArrayList<>();
        serviceList.add("--Select Service Type You Provide--");
        serviceList.add("AUTO");
        serviceList.add("HatchBack (MINI)");
        serviceList.add("SEDAN");
        serviceList.add("FAMILY CAR");
        serviceList.add("RENTAL CARS");
        serviceList.add("CITY BUS");
        serviceList.add("Outstation Bus");
        serviceList.add("TATA ACE");
        serviceList.add("BOLERO PICKUP");
        serviceList.add("TATA 407");
        serviceList.add("Eicher 19ft");
        serviceList.add("20 Feet Container Single-Axle");
        serviceList.add("32 Feet Container Single-Axle");
        serviceList.add("10 WHEEL TRUCK");
        serviceList.add("12 WHEEL TRUCK");
        serviceList.add("14 WHEEL TRUCK");

        ArrayAdapter serviceDataAdapter = new ArrayAdapter(DriverRegistrationActivity.this, android.R.layout.simple_spinner_item, serviceList);
        serviceDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serviceSpinner.setAdapter(serviceDataAdapter);
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) serviceSpinner.getSelectedView()).setError(null);
                // Fare-based services (positions 1 to 4 and 8) show the fare section and return
                // early, skipping the hide at the end. Every other case breaks and reaches that
                // hide. For example, picking "CITY BUS" at position 6 sets "CITYBUS", shows the
                // bus-route section, then hides the fare section.
                switch (position) {
                    case 1:
                        serviceType = "AUTO";
                        busServiceLayout.setVisibility(View.GONE);
                        fareLayout.setVisibility(View.VISIBLE);
                        return;
                    case 2:
                        serviceType = "HATCHBACK";
                        busServiceLayout.setVisibility(View.GONE);
                        fareLayout.setVisibility(View.VISIBLE);
                        return;
                    case 3:
                        serviceType = "SEDAN";
                        busServiceLayout.setVisibility(View.GONE);
                        fareLayout.setVisibility(View.VISIBLE);
                        return;
                    case 4:
                        serviceType = "FAMILYCAR";
                        busServiceLayout.setVisibility(View.GONE);
                        fareLayout.setVisibility(View.VISIBLE);
                        return;
                    // RENTAL shows neither the bus-route nor the fare section, so it needs no
                    // stops and no fare at registration.
                    case 5:
                        serviceType = "RENTAL";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    case 6:
                        serviceType = "CITYBUS";
                        busServiceLayout.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        serviceType = "OUTSTATIONBUS";
                        busServiceLayout.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        serviceType = "TATAACE";
                        busServiceLayout.setVisibility(View.GONE);
                        fareLayout.setVisibility(View.VISIBLE);
                        return;
                    case 9:
                        serviceType = "BOLEROPICKUP";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    case 10:
                        serviceType = "TATA407";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    case 11:
                        serviceType = "EICHER19FEET";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    case 12:
                        serviceType = "SINGLEAXLE20FEETCONTAINER";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    case 13:
                        serviceType = "SINGLEAXLE32FEETCONTAINER";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    case 14:
                        serviceType = "TENWHEELTRUCK";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    case 15:
                        serviceType = "TWELVEWHEELTRUCK";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    case 16:
                        serviceType = "FOURTEENWHEELTRUCK";
                        busServiceLayout.setVisibility(View.GONE);
                        break;
                    // Position 0 stores the placeholder text itself as serviceType, which matches
                    // none of the codes checked later.
                    default:
                        serviceType = "--Select Service Type You Provide--";
                        busServiceLayout.setVisibility(View.GONE);
                        break;

                }
                // Reached by every case that breaks: positions 5 to 7, 9 to 16, and the default.
                fareLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        /*~~~~~~~~~~~~~~   API KEY   ~~~~~~~~~~~~~~*/
        if (!Places.isInitialized()) {
            // The Places SDK is set up once per process with the key from resources; the guard
            // skips re-initialising when the activity is created again.
            Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        }


        /*~~~~~~~~~~~~~  PICKUP & DESTINATION EDITBOX  ~~~~~~~~~~~~*/
        pickupFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment_pickup);
        // Suggestions are limited to India. Four place fields are requested, but only the name is
        // read.
        pickupFragment.setHint("Enter Here First Bus Stop Name");
        pickupFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS));
        pickupFragment.setCountry("IN");
        pickupFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // Only the chosen place's name is kept. onError does nothing, so a failed pick
                // leaves the previous value, which is "" if nothing was chosen yet.
                firstStop = place.getName();
            }

            @Override
            public void onError(Status status) {

            }
        });


        destinationFragment = (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment_destination);
        destinationFragment.setHint("Enter Here Last Bus Stop Name");
        destinationFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS));
        destinationFragment.setCountry("IN");
        destinationFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {

                // Mirrors the pickup listener: it fills lastStop, which the bus-service check
                // requires to be non-empty.
                lastStop = place.getName();
            }

            @Override
            public void onError(Status status) {

            }
        });


        Button registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in this order: name, email, vehicle number, service type, then either
                // the bus stops or the fare, depending on serviceType. The first failure flags or
                // focuses that input and returns, so only one problem is reported per tap.
                if (nameInput.getText().toString().isEmpty()) {

                    nameInput.setError("Name field is Empty!");
                    nameInput.requestFocus();
                    return;
                } else if (emailInput.getText().toString().isEmpty()) {

                    emailInput.setError("Email Id field is Empty!");
                    emailInput.requestFocus();
                    return;
                } else if (vehicleNoInput.getText().toString().isEmpty()) {

                    vehicleNoInput.setError("Vehicle No field is Empty!");
                    vehicleNoInput.requestFocus();
                    return;
                } else if (serviceSpinner.getSelectedItem().toString().equals("--Select Service Type You Provide--")) {

                    Toast.makeText(getApplicationContext(), "Select a Service Type that You will Provide!", Toast.LENGTH_LONG).show();
                    ((TextView) serviceSpinner.getSelectedView()).setError("Error Message");
                    serviceSpinner.requestFocus();
                    return;

                } else if (serviceType.equals("CITYBUS") || serviceType.equals("OUTSTATIONBUS")) {

                    // Both stops must be chosen for city and outstation buses, because together
                    // they form the saved route.
                    if (firstStop.equals("")) {

                        Toast.makeText(getApplicationContext(), "First Bus Stop Place Name is Required!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (lastStop.equals("")) {

                        Toast.makeText(getApplicationContext(), "Last Bus Stop Place Name is Required!", Toast.LENGTH_LONG).show();
                        return;
                    }

                } else if ((serviceType.equals("AUTO") || serviceType.equals("HATCHBACK") || serviceType.equals("SEDAN")
                        || serviceType.equals("FAMILYCAR") || serviceType.equals("TATAACE")) && fareInput.getText().toString().isEmpty()) {

                    // This branch is entered only when a fare service has an empty fare; a filled
                    // fare falls through to the connectivity check.
                    fareInput.setError("Enter Your Fare in Rs per km (eg- 13)");
                    fareInput.requestFocus();
                    return;
                }

                // Connectivity is checked only after every field passes. When offline, a snackbar
                // is shown and the screen stays open with its input kept.
                if (!isInternetConnected()) {
                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                    return;
                }

                // With stops "Stop A" and "Stop B" this gives "Stop A to Stop B". For non-bus
                // services it gives " to ", but saveDriverInfo stores route only for bus services.
                route = firstStop + " to " + lastStop;

                // Both calls start asynchronous Firebase work and return without waiting for it.
                // finish() removes this screen, so Back from the verification screen does not
                // return here.
                saveDriverInfo();
                savePlanValidity();
                Intent intent = new Intent(DriverRegistrationActivity.this, DriverVerificationActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }


    /**
     * Invokes the callable function by name with the user's uid as its data. The returned Task is
     * not observed, so navigation goes ahead whatever the outcome.
     */
    public final void savePlanValidity() {
        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        functions
                .getHttpsCallable("createPlanValidityChildWithStartDateForDriver")
                .call(userId);
    }

    /**
     * Asks Android for the active network, which answers at once, so the click handler on the UI
     * thread does not wait. No connected network, or any exception, counts as not connected.
     */
    public boolean isInternetConnected() {
        boolean connected = false;
        try {
            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // getActiveNetworkInfo gives null when there is no default network, so the null test
            // comes before isConnected.
            connected = (activeNetwork != null && activeNetwork.isConnected());
        } catch (Exception e) {
        }
        return connected;
    }

    /**
     * Builds one map from the form and the shared fields, then replaces the whole
     * USERS/DRIVERS/<uid>/Driver-Info node with it.
     */
    public final void saveDriverInfo() {

        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference infoRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("Driver-Info");
        // Keeps this node's local copy synced with the server while the app runs.
        infoRef.keepSynced(true);

        Map<String, Object> driverInfoMap = new HashMap<>();
        // Text fields are trimmed before saving; the validation above only rejects completely
        // empty text, so whitespace-only input passes it and is saved as "".
        driverInfoMap.put("NAME", nameInput.getText().toString().trim());
        driverInfoMap.put("EMAIL", emailInput.getText().toString().trim());
        driverInfoMap.put("VEHICLENO", vehicleNoInput.getText().toString().trim());
        // The phone number comes from the signed-in Firebase account, not from the form.
        driverInfoMap.put("PHONE", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        driverInfoMap.put("KARNATAKA", stateSpinner.getSelectedItem().toString());
        driverInfoMap.put("SERVICE", serviceType);

        // Route and stop keys are added only for the two bus services. Because setValue replaces
        // the node, these keys disappear if the same user later saves a non-bus service.
        if (serviceType.equals("CITYBUS") || serviceType.equals("OUTSTATIONBUS")) {

            driverInfoMap.put("ROUTE", route);
            driverInfoMap.put("FIRSTSTOP", firstStop);
            driverInfoMap.put("LASTSTOP", lastStop);
        }

        // Fare is added only for the five services whose selection shows the fare section. For
        // example, BOLEROPICKUP or RENTAL is saved with neither fare nor route keys.
        if (serviceType.equals("AUTO") || serviceType.equals("HATCHBACK") || serviceType.equals("SEDAN")
                || serviceType.equals("FAMILYCAR") || serviceType.equals("TATAACE")) {


            // The fare is stored as the trimmed string typed by the driver, for example "13", not
            // as a number.
            driverInfoMap.put("FarePerKm", fareInput.getText().toString().trim());
        }


        // setValue overwrites every existing child of Driver-Info with exactly the keys in this
        // map.
        infoRef.setValue(driverInfoMap);

    }

}
