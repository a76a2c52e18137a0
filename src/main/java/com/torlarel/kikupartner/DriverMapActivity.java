/*
 * Runs the driver's main map screen. It follows the device location, publishes it to Firebase
 * through GeoFire, and takes a ride through the status values 0 (no ride), 1 (heading to pickup)
 * and 2 (heading to destination). Turning the working switch on attaches database listeners for
 * alerts, for the assigned customer's ride id and for the final fare. The ride-id listener then
 * loads the pickup, destination and customer details, and the ride-status and cancel buttons
 * advance or end the ride. Ride phase and driven kilometres are mirrored into the "ResumeAppState"
 * preferences so a restarted screen can pick the ride up again. resetRideState clears both the
 * database entries and that stored state.
 */
package com.torlarel.kikupartner;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own drawer item listener and map callback: getMapAsync(this) in onCreate leads to
 * onMapReady, which is where location updates first start.
 */
public class DriverMapActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {

    /**
     * Filled by listenDriverName from the driver's Driver-Info/NAME node whenever that value
     * changes and is not empty.
     */
    public TextView driverNavHeaderName;

    /**
     * Assigned only in onMapReady. The location callback, the marker code and startLocationUpdates
     * call it directly, so they rely on the map having loaded first; moveCamera alone tolerates
     * null.
     */
    public GoogleMap map;
    public FusedLocationProviderClient fusedLocationClient;
    public SupportMapFragment mapFragment;
    /**
     * Exists while the driver is heading to pickup. The location callback reads its position for
     * the status-1 ETA, and status 2 and resetRideState remove it from the map.
     */
    public Marker pickupMarker;
    /**
     * Placed when the ride reaches status 2, either by the ride-status button or by
     * loadDestination after a restart. The callback measures the status-2 ETA against it.
     */
    public Marker destinationMarker;
    /**
     * Its checked state gates GeoFire publishing to the service's available list, opening
     * AlertActivity, showing the fare dialog and customer views, and starting the floating bubble
     * in onStop.
     */
    public Switch workingSwitch;
    /**
     * Filled asynchronously by loadDriverServiceType and null until that read returns. It names
     * the database root node that GeoFire uses for available drivers, and it decides whether a
     * finished ride gets a distance-based fare.
     */
    public String serviceType;
    public Button hideShowButton;
    /**
     * Its label tracks the ride phase: resetRideState sets "REACHED PICKUP LOCATION", and entering
     * status 2 sets "DRIVE COMPLETED".
     */
    public Button rideStatusButton;
    public Button navigationButton;
    public Button cancelButton;
    /**
     * Shown by loadCustomerInfo when the switch is on, toggled by hideShowButton, and hidden again
     * by resetRideState.
     */
    public LinearLayout customerInfoLayout;
    public TextView customerNameTextView;
    public TextView customerPhoneTextView;
    public TextView pickupTitleTextView;
    public TextView pickupDestinationTextView;
    /**
     * Rewritten on every location fix during status 1 or 2 with a rough minutes or hours figure;
     * resetRideState puts back "Time".
     */
    public TextView pickupDropEtaTextView;


    /**
     * Ride phase. listenRideId sets 1 or 2 from the stored state, the ride-status button moves 1
     * to 2, and resetRideState returns it to 0. Status 0 makes the ride-status button do nothing.
     */
    public int status = 0;

    /**
     * Filled by loadDestination and shown once the ride is in status 2; resetRideState empties it.
     */
    public String destinationAddress = "";

    /**
     * Id of the confirmed customer, copied from the CustomerRideId value. The empty string means
     * no ride, which the GeoFire switch, onStop, loadPickupLocation and the confirmation tone all
     * test.
     */
    public String customerId = "";
    /**
     * Set by listenRideId just before resetRideState when the ride id vanishes, so the reset skips
     * the end-of-ride writes to both nodes. resetRideState puts it back to false.
     */
    public boolean customerCancelled = false;

    /**
     * One Dialog is shared by the continue, cancel, fare and location-rationale prompts. Each
     * caller runs setContentView again, which inflates a fresh layout, so the view fields below
     * must be looked up again and listeners reattached every time.
     */
    public Dialog dialog;
    /**
     * Point into whichever layout the shared dialog inflated last; they are stale after another
     * prompt replaces the content.
     */
    public TextView dialogTextView;
    public Button dialogLeftButton, dialogRightButton;

    //latest location
    public Location lastLocation;
    /**
     * Previous fix, updated at the end of every callback, and the start point of each distance
     * step in status 2. lastLocation, declared just above, moves only after the driver has gone
     * more than 60 m and anchors camera rotation. The switch requires currentLocation to be
     * non-null before going online.
     */
    public Location currentLocation;

    //gets updated locations
    public LocationRequest locationRequest;

    //pickup and destination latlng
    public LatLng pickupLatLng;
    /**
     * Stays null until loadDestination's reply arrives. Missing coordinates become 0.0, and the
     * ride-status button treats a zero latitude or longitude as no destination and places no
     * marker.
     */
    public LatLng destinationLatLng;

    //for navigation button google play map
    public LatLng navigationLatLng;

    //MediaPlayer for alerting driver of confirmation
    public MediaPlayer mediaPlayer;

    /**
     * clearMarkers removes each entry from the map before emptying the list; dropping entries from
     * the list alone would leave them drawn.
     */
    public List<Marker> markers;

    //location callback for live locations
    public LocationCallback locationCallback = new LocationCallback() {
        // Receives each batch from the fused provider on the looper passed to
        // requestLocationUpdates, which is the main looper in the calls shown here, so views can
        // be touched directly.
        @Override
        public void onLocationResult(LocationResult locationResult) {

            // Fixes in a batch are handled in order. A batch of several fixes therefore adds each
            // step to the distance and republishes each position in turn.
            for(Location location : locationResult.getLocations()) {

                if(getApplicationContext()!=null) {


                    // Pickup ETA is computed only in status 1 and needs the pickup marker to
                    // exist.
                    if (pickupMarker != null && status == 1) {
                        //pickup marker lat lng
                        LatLng pickupLatLng = pickupMarker.getPosition();

                        //sets latitude of a location object
                        Location pickupLocation = new Location("");
                        pickupLocation.setLatitude(pickupLatLng.latitude);
                        pickupLocation.setLongitude(pickupLatLng.longitude);
                        //calculates distance between pickup and current location
                        float distance = pickupLocation.distanceTo(location);

                        // Assumes 3 minutes per straight-line kilometre. For example, 4,200 m
                        // gives 4.2 × 3 = 12.6, which rounds to 13 and shows "13 min"; 25,000 m
                        // gives 75 minutes.
                        float minutesPerKm = 3;
                        float timeLeft = Math.round(((distance / 1000) * minutesPerKm));
                        String timeLeftString;
                        // Exactly 60 stays in minutes. Above that, hours are rounded: 75 / 60 =
                        // 1.25 shows "1 hr", 89 minutes also shows "1 hr", and 90 minutes shows "2
                        // hr".
                        if (timeLeft > 60) {
                            timeLeftString = String.valueOf(Math.round(timeLeft / 60));
                            pickupDropEtaTextView.setText(timeLeftString + " hr");
                        } else {
                            timeLeftString = String.valueOf(Math.round(timeLeft));
                            pickupDropEtaTextView.setText(timeLeftString + " min");
                        }
                    }

                    // Same 3-minutes-per-km estimate, measured to the destination marker during
                    // status 2 and written to the same text view.
                    if (destinationMarker != null && status == 2) {
                        //destination marker lat lng
                        LatLng destinationLatLng = destinationMarker.getPosition();

                        //sets latitude of a location object
                        Location destinationLocation = new Location("");
                        destinationLocation.setLatitude(destinationLatLng.latitude);
                        destinationLocation.setLongitude(destinationLatLng.longitude);
                        //calculates distance between destination and current location
                        float distance = destinationLocation.distanceTo(location);


                        float minutesPerKm = 3;
                        // Example: 10,500 m to the destination gives 10.5 × 3 = 31.5, which rounds
                        // to 32 and shows "32 min".
                        float timeLeft = Math.round(((distance / 1000) * minutesPerKm));
                        String timeLeftString;
                        if (timeLeft > 60) {
                            timeLeftString = String.valueOf(Math.round(timeLeft / 60));
                            pickupDropEtaTextView.setText(timeLeftString + " hr");
                        } else {
                            timeLeftString = String.valueOf(Math.round(timeLeft));
                            pickupDropEtaTextView.setText(timeLeftString + " min");
                        }
                    }

                    //updates distance with each location update while driver is in status 2
                    if (status == 2) {
                        // Null only before the very first fix of this activity instance, because
                        // the assignment after this block keeps it at the previous fix. Seeding it
                        // with the current fix makes the first step zero.
                        if (currentLocation == null) {
                            //no previous location yet, start measuring from here
                            currentLocation = location;
                        }
                        //calculate updated distance between each previous and current location
                        float latestDistance = currentLocation.distanceTo(location); //in m

                        // The running total is read and written back on every fix in status 2,
                        // with metres converted to kilometres. For example, a 150 m step raises
                        // 2.40 to 2.55 km. calculateCustomerFare reads this key, and
                        // resetRideState or a vanished ride id clears it.
                        SharedPreferences sharedPreferences = getSharedPreferences("ResumeAppState", MODE_PRIVATE);
                        //get distance stored with each location update
                        float totalDistance = sharedPreferences.getFloat("totalDistance", 0);

                        float newTotalDistance = totalDistance + (latestDistance / 1000); //in km

                        SharedPreferences.Editor editor = getSharedPreferences("ResumeAppState", MODE_PRIVATE).edit();
                        //store distance with each location update cause app auto kill
                        editor.putFloat("totalDistance", newTotalDistance);
                        editor.apply();
                    }
                    //sets current location
                    currentLocation = location;

                    // Recentres without animation on every fix, keeping zoom and bearing. The
                    // animated bearing and zoom change below runs on the first fix and then after
                    // each move of more than 60 m from lastLocation.
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                    // The first fix seeds lastLocation. The next check then measures 0 m, so the
                    // camera is not animated twice for that fix.
                    if(lastLocation==null)
                    {
                        moveCamera(map,location.getBearing());
                        lastLocation = location;
                    }

                    // Throttles rotation: the bearing is reapplied only after the driver has moved
                    // more than 60 m from where it was last applied.
                    if (lastLocation.distanceTo(location) > 60) {
                        moveCamera(map, location.getBearing());
                        lastLocation = location;
                    }

                    // Nothing is published to GeoFire until loadDriverServiceType has returned a
                    // non-empty service.
                    if (serviceType != null && !serviceType.equals("")) {

                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

                        //reference to service that driver is available
                        DatabaseReference myServiceAvailableInDb = FirebaseDatabase.getInstance().getReference(serviceType);

                        //reference to list of drivers that are available
                        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("DriversWorking");

                        //geofire is used for locating lat and lng values and query nearest driver to customer
                        //these set reference location of geofire to a location
                        GeoFire geoFireOfMyService = new GeoFire(myServiceAvailableInDb);
                        // Two GeoFire indexes are kept. The service-named node lists drivers who
                        // can take a ride; "DriversWorking" lists drivers with a confirmed
                        // customer.
                        GeoFire geoFireToUpdateWorking = new GeoFire(databaseRef);
                        // An empty customerId means no confirmed customer. The driver leaves the
                        // working list and appears under the service with this fix, but only while
                        // the switch is on. Both writes repeat on every fix, roughly once a
                        // second.
                        switch (customerId) {
                            case "":
                                //if driver is not working remove from working list
                                geoFireToUpdateWorking.removeLocation(userId, new GeoFire.CompletionListener() {
                                    @Override
                                    public void onComplete(String key, DatabaseError error) {

                                    }
                                });
                                //if drive is working and not doing work with any customers
                                if (workingSwitch.isChecked()) {
                                    //set online and location update
                                    geoFireOfMyService.setLocation(userId, new GeoLocation(location.getLatitude(), location.getLongitude()), new GeoFire.CompletionListener() {
                                        @Override
                                        public void onComplete(String key, DatabaseError error) {
                                        }
                                    });

                                }
                                break;
                            // With a confirmed customer, the driver is taken off the service list,
                            // so no new match can find them, and is tracked under DriversWorking
                            // with each fix.
                            default:
                                //driver is doing work set offline and update location
                                geoFireOfMyService.removeLocation(userId, new GeoFire.CompletionListener() {
                                    @Override
                                    public void onComplete(String key, DatabaseError error) {

                                    }
                                });
                                //set driver in working list
                                geoFireToUpdateWorking.setLocation(userId, new GeoLocation(location.getLatitude(), location.getLongitude()), new GeoFire.CompletionListener() {
                                    @Override
                                    public void onComplete(String key, DatabaseError error) {

                                    }
                                });
                        }


                    }
                }
            }
        }
    };

    /**
     * The listener is stored alongside its reference so the switch handler and onDestroy can
     * detach exactly this registration before a new one is attached.
     */
    public ValueEventListener alertListener;
    public DatabaseReference alertRef;

    /**
     * Same pairing for the CustomerRideId listener, detached when the switch goes on again and in
     * onDestroy.
     */
    public ValueEventListener rideIdListener;
    public DatabaseReference rideIdRef;

    /**
     * Same pairing for the CustomerFare listener. It is detached in onStop and on switch-on, and
     * reattached in onStart.
     */
    public ValueEventListener customerFareListener;
    public DatabaseReference customerFareRef;

    /**
     * The name listener is attached once in onCreate and detached in onDestroy.
     */
    public ValueEventListener nameListener;
    public DatabaseReference nameRef;

    /**
     * Filled by loadEmergencyNumbers. While a number is empty, its drawer item closes the drawer
     * without calling.
     */
    public String supportPhone = "";
    public String policePhone = "";
    public String ambulancePhone = "";

    //load ambulance, police, support contact Nos
    public final void loadEmergencyNumbers() {

        // Calls the callable with no data. The result is turned into JSON with Gson and read back
        // with JSONObject. getString throws on the first missing key, and the empty catch then
        // leaves that number and the ones after it unchanged. Only a success listener is attached,
        // so a failed call leaves all three numbers empty.
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        mFunctions.getHttpsCallable("getCommonCustomerDriveInfo").call().addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
            @Override
            public void onSuccess(HttpsCallableResult httpsCallableResult) {

                //converts object to json and handle it as json
                String json = new Gson().toJson(httpsCallableResult.getData());

                try {
                    JSONObject jsonObject = new JSONObject(json);

                    supportPhone = jsonObject.getString("driverSupportNo");
                    policePhone = jsonObject.getString("policeNo");
                    ambulancePhone = jsonObject.getString("ambulanceNo");

                } catch (JSONException e) {
                }
            }
        });

    }

    //gets service selected by driver
    public final void loadDriverServiceType() {

        // One-time read of this driver's Driver-Info node. serviceType stays null until the reply
        // arrives, and stays null if the node or its SERVICE child is absent.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        //Firebase Database Reference
        final DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("Driver-Info");

        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Requires the node to exist with at least one child, so the value is an object
                // that can be cast to Map.
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    Map info = (Map) dataSnapshot.getValue();

                    if (info.get("SERVICE") != null) {
                        serviceType = info.get("SERVICE").toString();

                        //stores servicetype in SharedPreference so that on App Killed the servicetype is available to remove driver from the available service list
                        SharedPreferences.Editor editor = getSharedPreferences("OnAppKilledRemoveFromAvailableServiceType", MODE_PRIVATE).edit();
                        editor.putString("serviceType", serviceType);
                        editor.apply();
                    }
                }
            }
        });
    }

    //method to check if internet is available
    public boolean isInternetConnected() {

        // Any exception, or no active network, is reported as not connected.
        try {
            // Android answers from the active network at once, so the click handlers can call
            // this on the UI thread without waiting.
            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return (activeNetwork != null && activeNetwork.isConnected());
        } catch (Exception e) {

        }
        return false;
    }

    //callPhone method to call customer, support, ambulance and police
    public final void callPhone(String phone) {

        // Without CALL_PHONE, permission is requested with code 2 and no call is placed.
        // onRequestPermissionsResult does not redial when the permission is granted, so the user
        // has to tap again. With permission, ACTION_CALL dials straight away.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 2);
        } else {

            String number = "tel:" + phone;
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(number)));
        }
    }

    //animates camera to the given bearing at a fixed zoom
    public final void moveCamera(GoogleMap googleMap, float bearing) {

        // Starts from the current camera position so target and tilt carry over; only bearing and
        // zoom 18 change, and the change is animated.
        if (googleMap == null) {
            return;
        }
        CameraPosition.Builder builder = CameraPosition.builder(googleMap.getCameraPosition());
        builder.bearing(bearing);
        builder.zoom(18);
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Two items open other screens and three place calls once their numbers have loaded. Every
        // branch falls through to close the drawer and returns true, which marks the item as
        // selected.
        Intent intent;

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_check_validity) {

            intent = new Intent(this, DriverCheckValidityActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_about) {

            intent = new Intent(this, DriverAboutActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_call_support) {
            // An empty number means loadEmergencyNumbers has not filled it, so the item just
            // closes the drawer.
            if(!supportPhone.equals("")) {
                callPhone(supportPhone);
            }

        } else if (id == R.id.nav_call_police) {
            if(!policePhone.equals("")) {
                callPhone(policePhone);
            }

        } else if (id == R.id.nav_call_ambulance) {
            if(!ambulancePhone.equals("")) {
                callPhone(ambulancePhone);
            }
        }

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    //fuction called to perform functions related to map
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The only assignment of map. The request built here, with a one-second interval and high
        // accuracy, is reused by startLocationUpdates, onRequestPermissionsResult and
        // checkGpsEnabled.
        map = googleMap;
        //create new location object
        locationRequest = LocationRequest.create();
        //location is updated every 1 sec
        locationRequest.setInterval(1000);
        //fastLInterval updates location every 1sec , interval get preference
        locationRequest.setFastestInterval(1000);
        //define the precision of location update
        //PRIORITY_HIGH_ACCURACY give the highest accuracy of location possible
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        //if build version is greater or =to android build version M(andoroid marshmallow api lvl 23)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //if required permissions are not granted we will enter
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                //takes permission to display map
                requestLocationPermission();
            } else {
                //if permission is granted get the fusedLocation object and get the updated location from the location manager
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                //displays permission to current location button
                googleMap.setMyLocationEnabled(true);
            }
        } else {
            //if the build version is less than android m process it directly
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            // Below API 23, location permission is granted at install time, so updates and the
            // my-location layer start without a runtime check.
            googleMap.setMyLocationEnabled(true);
        }
        //request user to enable gps
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // Asks Play services to show the enable-location dialog without the option to stop future
        // prompts.
        builder.setAlwaysShow(true);

        //Create Location Setting client
        SettingsClient client = LocationServices.getSettingsClient(this);
        // Checks whether device settings can satisfy the request. On RESOLUTION_REQUIRED, the
        // system dialog is launched with request code 3, and onActivityResult shows a snackbar if
        // the user declines. Success and all other status codes do nothing.
        final Task<LocationSettingsResponse> locationResponsePendingResults = client.checkLocationSettings(builder.build());
        locationResponsePendingResults.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {

                try {

                    // getResult throws ApiException when settings fall short; the response itself
                    // is not used.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                }
                //handle location response settings
                catch (ApiException ex) {

                    switch (ex.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {

                                // The cast fails for exceptions that cannot be resolved, and that
                                // failure is swallowed together with a failed launch.
                                ResolvableApiException resolvableApiException = (ResolvableApiException) ex;
                                resolvableApiException.startResolutionForResult(DriverMapActivity.this, 3);

                            } catch (IntentSender.SendIntentException | ClassCastException e) {
                                //ignore the error
                            }
                            break;
                    }
                }
            }
        });
    }



    public final void onDestinationChanged(LatLng latLng) {
    }

    /**
     * Back first closes an open drawer, then dismisses a showing dialog. Otherwise it opens the
     * home screen, so this activity is not finished and its registered location updates keep
     * running in the background.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if(dialog.isShowing()){
                dialog.dismiss();
            }else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and listeners are created before loadDriverServiceType,
        // listenDriverName and loadEmergencyNumbers, whose replies write into those views and
        // fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_map);

        //set Action Bar to toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        // The foreground service starts with the "In Process" extra as soon as the screen is
        // created; onDestroy stops it.
        Intent foregroundService = new Intent(this, ForegroundService.class);
        foregroundService.putExtra("inputExtra", "In Process");
        ContextCompat.startForegroundService(this, foregroundService);

        //returns current user of the app
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        //subscribe to this driver's notification topic
        FirebaseMessaging.getInstance().subscribeToTopic("DRIVER" + userId);

        //implement onAppKilled for this activity
        startService(new Intent(this, onAppKilled.class));
        //sets null to app heading
        getSupportActionBar().setTitle(null);
        // Must exist before any ride code calls markers.size(), so it is created before the map
        // request and the listeners.
        markers = new ArrayList<>();
        //gets fused location client to get current location
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        //returns SupportMapFragment we add in xml
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        //implements OnMapReadyCallback interface of google play for executing map related functions when map loads
        mapFragment.getMapAsync(this);

        // Its click handler reads customerInfoLayout, which is looked up a few lines later; clicks
        // arrive only after onCreate returns, so the field is set by then.
        hideShowButton = findViewById(R.id.hideShowCustomerInfoButton);
        //hide show customer layout on button click
        hideShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get value of visibility from customer layout
                //if value == {0 == visible}(to hide layout)
                if (customerInfoLayout.getVisibility() == View.VISIBLE) {
                    customerInfoLayout.setVisibility(View.GONE);
                } else {
                    //if value == {8 == not visible}(to show layout)
                    customerInfoLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        customerInfoLayout = findViewById(R.id.customerInfo);
        customerNameTextView = findViewById(R.id.customerName);
        customerPhoneTextView = findViewById(R.id.customerPhone);
        pickupTitleTextView = findViewById(R.id.pickupDestinationTitleTextView);
        pickupDestinationTextView = findViewById(R.id.pickupDestinationTextView);
        pickupDropEtaTextView = findViewById(R.id.pickupDropEtaTextView);

        // Calls the number shown in the customer panel. The panel is empty, so no call happens,
        // until loadCustomerInfo fills it.
        ImageView callCustomerImage = findViewById(R.id.callCustomerImage);

        callCustomerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //gets customer phone text and trims any space before and after
                String phone = customerPhoneTextView.getText().toString().trim();

                //call customer if a phone number is shown
                if(phone.length() >0 ){
                    callPhone(phone);
                }
            }
        });

        // Going online runs a chain of checks: internet, then the my-location layer as a sign of
        // location permission, then the GPS provider, then a known service, then a known position.
        // Any failure unchecks the switch and explains why.
        workingSwitch = findViewById(R.id.workingSwitch);
        workingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //if switch is checked
                if (isChecked) {
                    //if internet is connected
                    if (isInternetConnected()) {
                        //the my-location layer of the map must be enabled, which requires location permission
                        if (map.isMyLocationEnabled() == false) {
                            // Unchecking here re-enters this listener with isChecked false, so
                            // every failed check also runs stopLocationUpdates.
                            workingSwitch.setChecked(false);
                            requestLocationPermission();
                        } else {
                            LocationManager locationManager = (LocationManager)
                                    getSystemService(Context.LOCATION_SERVICE);
                            // The GPS provider specifically must be on. If it is off, the switch
                            // reverts and the settings dialog is offered through checkGpsEnabled.
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                workingSwitch.setChecked(false);
                                checkGpsEnabled();
                            } else {
                                if (serviceType != null && !serviceType.equals("")) {
                                    startLocationUpdates();
                                    // Usually already set by fixes from onMapReady's request. The
                                    // getLastLocation reply started in startLocationUpdates
                                    // arrives later, so it does not affect this check.
                                    if (currentLocation != null) {//get location after internet location permission and working switch permission is provided
                                        //remove previous listener before assigning driver new status for interested customer

                                        //if previous fare listener loads fare of prev customer to driver when status is updated
                                        if (customerFareListener != null) {
                                            // Old listeners are removed first. Toggling the switch
                                            // repeatedly therefore leaves one registration each,
                                            // rather than duplicates that would open AlertActivity
                                            // or the fare dialog more than once.
                                            customerFareRef.removeEventListener(customerFareListener);
                                        }
                                        //if previous alert continues to load to driver
                                        if (alertListener != null) {
                                            alertRef.removeEventListener(alertListener);
                                        }

                                        //if previous ride_id listener is loaded to driver after processing had finished
                                        if (rideIdListener != null) {
                                            rideIdRef.removeEventListener(rideIdListener);
                                        }

                                        //executes every time a driver goes online
                                        listenForAlerts();
                                        //executes every time a driver goes online
                                        listenRideId();
                                        //executes every time a driver goes online listen for calculated fare after drive completion
                                        listenCustomerFare();

                                        // Returns after a successful switch-on; every failed check
                                        // above unchecks the switch instead.
                                        return;
                                    } else {
                                        Snackbar snackbar1 = Snackbar.make(findViewById(android.R.id.content), "GPS Unavailable. Please Switch on GPS Location", Snackbar.LENGTH_LONG);
                                        snackbar1.setAction("Action", null);
                                        snackbar1.show();
                                        workingSwitch.setChecked(false);
                                    }
                                } else {
                                    Snackbar snackbar1 = Snackbar.make(findViewById(android.R.id.content), "You are not registered under any service", Snackbar.LENGTH_LONG);
                                    snackbar1.setAction("Action", null);
                                    snackbar1.show();
                                    workingSwitch.setChecked(false);
                                }
                            }
                        }
                    } else {
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                        workingSwitch.setChecked(false);
                    }
                } else {
                    // as soon as driver disables working switch stop location updates and remove its
                    // reference in the database
                    stopLocationUpdates();
                }
            }
        });

        // Created once here, so later code can call dialog.isShowing() without a null check.
        dialog = new Dialog(DriverMapActivity.this);

        rideStatusButton = findViewById(R.id.rideStatus);
        rideStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismisses whatever prompt is showing, such as the non-cancelable fare dialog,
                // before the shared dialog is rebuilt as a yes/no prompt.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Re-inflating replaces the previous prompt's views, including a right button that
                // the rationale prompt hid.
                dialog.setContentView(R.layout.custom_dialog_box_layout);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The fare and rationale prompts share this dialog and leave it non-cancelable.
                dialog.setCancelable(true);
                dialogTextView = dialog.findViewById(R.id.dialogTextview);
                dialogLeftButton = dialog.findViewById(R.id.dialogLeftButton);
                dialogRightButton = dialog.findViewById(R.id.dialogRightButton);
                dialogTextView.setText("Do you wish to continue ?");
                dialogLeftButton.setText("Yes");
                dialogRightButton.setText("No");

                dialogLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        //if internet is connected
                        if (isInternetConnected()) {
                            // Status 1 moves to 2 and status 2 ends the ride. Status 0 has no
                            // case, so confirming without a ride does nothing.
                            switch (status) {
                                case 1: //switch changed to 2
                                    //if status is 1 i.e when driver has requested to reach pickup
                                    //when he clicks reached pickup status changes 1 -> 2 and destination marker is set
                                    //pickup title is set as destination address
                                    status = 2;
                                    // Entering status 2 clears the pickup-phase markers and the
                                    // pickup marker before the destination marker is drawn.
                                    if (markers.size() != 0) {
                                        clearMarkers();
                                    }

                                    if (pickupMarker != null) {
                                        pickupMarker.remove();
                                    }

                                    // Zero on either axis is what loadDestination leaves for
                                    // missing coordinates, so such a ride keeps no destination
                                    // marker and navigationLatLng still points at pickup.
                                    if (destinationLatLng.latitude != 0.0 && destinationLatLng.longitude != 0.0) {
                                        if (destinationMarker != null) {
                                            destinationMarker.remove();
                                        }
                                        // Any older destination marker is removed first, so at
                                        // most one is left on the map.
                                        destinationMarker = map.addMarker(new MarkerOptions().position(destinationLatLng).title("DESTINATION LOCATION"));
                                        destinationMarker.showInfoWindow();
                                        onDestinationChanged(destinationLatLng);
                                        // The navigation button now routes to the drop point
                                        // instead of pickup.
                                        navigationLatLng = destinationLatLng;
                                        pickupTitleTextView.setText("DESTINATION LOCATION -");
                                        pickupDestinationTextView.setText(destinationAddress);
                                    }
                                    // The button label now names the next action, and the database
                                    // write below tells the customer side that pickup was reached.
                                    rideStatusButton.setText("DRIVE COMPLETED");
                                    //value set for reached pickup
                                    FirebaseDatabase.getInstance().getReference().child("USERS").child("CUSTOMERS").child(customerId)
                                            .child("LIST").child("ReachedPickup").setValue("YES");

                                    //stores 2 when driver completes reaching pickup
                                    SharedPreferences sharedPreferences = getSharedPreferences("ResumeAppState", MODE_PRIVATE);
                                    // Stores phase 2 so that, after a restart, listenRideId sets
                                    // status 2 and loadDestination redraws the destination instead
                                    // of the pickup.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("statusStoredValue", 2);
                                    editor.apply();
                                    break;
                                // These services are charged by driven distance and get a fare
                                // computed from totalDistance; any other service ends the ride
                                // with no fare written.
                                case 2:
                                    //when driver completes the drive display data and reset all data
                                    if (
                                            //services whose fare is calculated from the driven distance
                                            serviceType.equals("AUTO") ||
                                            serviceType.equals("HATCHBACK") ||
                                            serviceType.equals("SEDAN") ||
                                            serviceType.equals("FAMILYCAR") ||
                                            serviceType.equals("TATAACE")) {

                                        // calculateCustomerFare calls resetRideState only after
                                        // its database read returns, and only if CustomerRequest
                                        // still has data.
                                        calculateCustomerFare();
                                    } else {
                                        resetRideState();
                                    }
                            }
                        } else {
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                            snackbar.setAction("Action", null);
                            snackbar.show();
                        }
                    }
                });

                dialogRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        });

        //opens google maps navigation to navigationLatLng
        navigationButton = findViewById(R.id.navigationButton);
        // navigationLatLng is the pickup or destination, whichever was set last by the loaders or
        // the ride-status button.
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //result -> google.navigation:q=latitude,longitude&mode=d
                Uri uri = Uri.parse("google.navigation:q=" + navigationLatLng.latitude + "," + navigationLatLng.longitude + "&mode=d");
                //intent to google maps android app
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                //set package to google play map
                intent.setPackage("com.google.android.apps.maps");
                // Targets the Google Maps package only; if it is not installed, startActivity
                // throws and a toast asks for it.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast toast = Toast.makeText(DriverMapActivity.this, "Please install Google Maps App", Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        //if driver does not want to do the drive
        cancelButton = findViewById(R.id.cancelButton);
        // Asks for confirmation, then ends the ride from the driver side.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.setContentView(R.layout.custom_dialog_box_layout);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The fare and rationale prompts share this dialog and leave it non-cancelable.
                dialog.setCancelable(true);
                dialogTextView = dialog.findViewById(R.id.dialogTextview);
                dialogLeftButton = dialog.findViewById(R.id.dialogLeftButton);
                dialogRightButton = dialog.findViewById(R.id.dialogRightButton);
                dialogTextView.setText("Do You Want to Cancel Ride ?");
                dialogLeftButton.setText("Yes");
                dialogRightButton.setText("No");

                dialogLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (isInternetConnected()) {

                            // customerCancelled is false on this path, so resetRideState removes
                            // CustomerRequest and InterestedDrivers and writes LastRideEndedBy
                            // "DRIVER" to the customer.
                            resetRideState();
                        } else {
                            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                            snackbar.setAction("Action", null);
                            snackbar.show();
                        }
                    }
                });

                dialogRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        });

        //gets servicetype of driver
        loadDriverServiceType();

        // Header view 0 is the drawer's header layout that holds the name and profile picture.
        View headerView = navigationView.getHeaderView(0);

        driverNavHeaderName = headerView.findViewById(R.id.driverNavHeaderName);

        ImageView profileImageView = headerView.findViewById(R.id.profileImageView);

        //function to open driver's profile on profile pic click
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DriverMapActivity.this, DriverProfileActivity.class);
                startActivity(intent);
            }
        });
        // Attaches a persistent listener so name edits made in DriverProfileActivity show without
        // reopening this screen.
        listenDriverName();

        loadEmergencyNumbers();

        // Overlay permission is requested at startup; onActivityResult with code 4 asks again
        // until it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
               requestOverlayPermission();
            }
        }
    }

    /**
     * Detaches the persistent database listeners so their callbacks stop touching this finished
     * activity's views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        //remove alert listener on destroy
        if (alertListener != null) {
            alertRef.removeEventListener(alertListener);
        }

        //remove ride id listener on destroy
        if (rideIdListener != null) {
            rideIdRef.removeEventListener(rideIdListener);
        }

        if (nameListener != null) {
            nameRef.removeEventListener(nameListener);
        }

        // stopLocationUpdates builds a reference from serviceType, so it is only called once the
        // service is known; otherwise only the updates that onMapReady asked for are removed.
        if (serviceType != null && !serviceType.equals("")) {
            stopLocationUpdates();
        } else if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        stopService(new Intent(this, ForegroundService.class));

    }

    /**
     * Re-checks GPS each time the activity returns to the foreground, offering the settings dialog
     * with request code 3 when the GPS provider is off.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        checkGpsEnabled();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 comes from requestLocationPermission and code 2 from callPhone.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // the user has granted location permission. Loads map been provided permission.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // The permission is rechecked right before these calls, which require it;
                        // updates start here because onMapReady skipped them while the permission
                        // was missing.
                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        map.setMyLocationEnabled(true);
                    }

                } else {

                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please Allow for Providing Access to your Location", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();

                }
                // Case 1 returns here so it does not fall into case 2.
                return;
            }

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                    Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Provide Permission to Call", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();

                }
            }
        }
    }

    /**
     * Runs on every start. An expired plan moves the driver to DriverVerificationActivity, and the
     * fare listener is reattached because onStop removed it.
     */
    @Override
    public void onStart() {

        super.onStart();

        // A "NO" cancellable flag from the server finishes this screen; any other reply keeps it
        // open.
        checkPlanValidity();
        //listen for customer fare again each time the activity starts
        listenCustomerFare();

    }

    @Override
    public void onStop() {

        // The fare listener is detached while the screen is not visible; the alert and ride-id
        // listeners stay attached.
        super.onStop();

        //remove customer fare listener when activity stops
        if (customerFareListener != null) {
            customerFareRef.removeEventListener(customerFareListener);
        }

        // During an active ride with the switch on, leaving the screen starts
        // FloatingFaceBubbleService.
        if (!customerId.equals("") && workingSwitch.isChecked()) {
            Intent intent = new Intent(DriverMapActivity.this, FloatingFaceBubbleService.class);
            startService(intent);
        }
    }

    //start location update when working switch is on
    public final void startLocationUpdates() {


        // Reached only from the switch after the my-location layer was found enabled, so the
        // permission is normally already held and this call shows nothing.
        requestLocationPermission();

        // Uses the same callback object as onMapReady, so the same handler keeps processing fixes.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        map.setMyLocationEnabled(true);
        // getLastLocation yields null when the device has no last known position, and then
        // currentLocation keeps its earlier value.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                //location is null when no last known location is available
                if (location != null) {
                    currentLocation = location;
                }
            }
        });
    }

    //stop location update when working switch off
    public final void stopLocationUpdates() {

        // Location updates stop for the whole screen, including the ETA and distance tracking that
        // run in the same callback.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }


        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        //reference to service that driver is available
        DatabaseReference myServiceAvailableInDb = FirebaseDatabase.getInstance().getReference(serviceType);

        //geofire is used for locating lat and lng values and query nearest driver to customer
        //these set reference location of geofire to a location
        GeoFire geoFireOfMyService = new GeoFire(myServiceAvailableInDb);

        //if driver switch off the driver is removed from available list
        geoFireOfMyService.removeLocation(userId, new GeoFire.CompletionListener() {
            @Override
            public void onComplete(String key, DatabaseError error) {

            }
        });

    }

    //reset rideState
    public final void resetRideState() {

        // The button label and status return to the idle state first, so the rideIdListener reply
        // that follows the CustomerRequest removal sees status 0 and shows no cancellation
        // snackbar.
        rideStatusButton.setText("REACHED PICKUP LOCATION");
        status = 0;
        if (markers.size() != 0) {
            clearMarkers();
        }

        // A driver-ended ride writes the end-of-ride updates, while a customer-ended one skips
        // them. Removing CustomerRequest also deletes CustomerRideId, which fires listenRideId's
        // else branch when that listener is attached.
        if(customerCancelled==false) {
            String driverId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            //on canceling removes customerRequest and allows for new customer hire
            FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(driverId).child("CustomerRequest").removeValue();

            //removes driver from the customer's interested drivers
            FirebaseDatabase.getInstance().getReference().child("USERS").child("CUSTOMERS").child(customerId).child("LIST").child("InterestedDrivers").child(driverId).removeValue();

            // These writes use customerId, which is cleared only afterwards; moving the clearing
            // above this block would change the paths.
            DatabaseReference customerRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("CUSTOMERS").child(customerId).child("LIST");

            // One updateChildren call writes all three flags under LIST together.
            Map<String, Object> rideEndUpdate = new HashMap<>();
            rideEndUpdate.put("ReachedPickup", "NO");
            rideEndUpdate.put("ConfirmedDriver", "NO");
            rideEndUpdate.put("LastRideEndedBy", "DRIVER");

            customerRef.updateChildren(rideEndUpdate);
        }
        // Reset after use, so the next ride id that arrives starts with the flag false.
        customerCancelled = false;
        customerId = "";
        //only if pickup marker is enabled
        if (pickupMarker != null) {
            pickupMarker.remove();
        }
        if (destinationMarker != null) {
            destinationMarker.remove();
        }

        // Hides the customer panel and cancel button and empties their text, leaving the screen as
        // it is before any ride.
        hideShowButton.setVisibility(View.GONE);
        customerInfoLayout.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        customerNameTextView.setText("");
        customerPhoneTextView.setText("");
        pickupTitleTextView.setText("PICKUP LOCATION -");
        pickupDestinationTextView.setText("");
        pickupDropEtaTextView.setText("Time");
        destinationAddress = "";

        //clears stored resume state
        SharedPreferences sharedPreferences = getSharedPreferences("ResumeAppState", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Clears every key in ResumeAppState, including statusStoredValue and totalDistance, so
        // the next ride starts at phase 0 with 0 km.
        editor.clear();
        editor.apply();
    }

    //clear marker remove marker on RIDE COMPLETION
    public final void clearMarkers() {

        // Each marker is removed from the map before the list is emptied.
        for (Marker markerItem : markers) {

            // The map marker must be removed explicitly; clearing the list alone would leave it
            // drawn.
            markerItem.remove();
        }

        markers.clear();
    }

    //listen if alert exists and if alert exists display Driver Alert Activity
    public final void listenForAlerts() {

        // The reference is kept in a field so the switch handler and onDestroy can detach the
        // listener later.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        alertRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("Alert");

        // A value listener fires once with the current data and again on every change. Each
        // non-empty Alert while the switch is on opens a new AlertActivity.
        alertListener = alertRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //dataSnapshot.exists() -> means child node we passed in database exist
                //dataSnapshot.getChildrenCount() -> returns number of child nodes from the current node
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0 && workingSwitch.isChecked()) {

                    //dataSnapshot.getValue() returns value of the snapshot -> in Alert node there are details like pickup and destination address
                    Map alertDetails = (Map) dataSnapshot.getValue();

                    //.get(String) -> gives value against the string
                    String pickupAddress;
                    // Each missing field becomes an empty string, so AlertActivity receives every
                    // extra as a non-null string.
                    if (alertDetails.get("PickupLocation") != null) {
                        pickupAddress = alertDetails.get("PickupLocation").toString();
                    } else {
                        pickupAddress = "";
                    }

                    // This local variable shadows the field of the same name, so an alert leaves
                    // the current ride's destinationAddress unchanged.
                    String destinationAddress;
                    if (alertDetails.get("Destination") != null) {
                        destinationAddress = alertDetails.get("Destination").toString();
                    } else {
                        destinationAddress = "";
                    }

                    String alertCustomerId;
                    if (alertDetails.get("CustomerId") != null) {
                        alertCustomerId = alertDetails.get("CustomerId").toString();
                    } else {
                        alertCustomerId = "";
                    }
                    String alertPickupDistance;
                    if (alertDetails.get("PickupDistance") != null) {
                        alertPickupDistance = alertDetails.get("PickupDistance").toString();
                    } else {
                        alertPickupDistance = "";
                    }

                    String alertDropDistance;
                    if (alertDetails.get("DropDistance") != null) {
                        alertDropDistance = alertDetails.get("DropDistance").toString();
                    } else {
                        alertDropDistance = "";
                    }


                    // The driver id and serviceType travel with the alert, so AlertActivity can
                    // act for this driver and service; serviceType may still be null if its read
                    // has not returned.
                    String driverId = FirebaseAuth.getInstance().getCurrentUser().getUid();

                    Intent intent = new Intent(DriverMapActivity.this, AlertActivity.class);
                    intent.putExtra("driverId", driverId);
                    intent.putExtra("serviceType", serviceType);
                    intent.putExtra("alertPickupLocation", pickupAddress);
                    intent.putExtra("alertDestination", destinationAddress);
                    intent.putExtra("alertCustomerId", alertCustomerId);
                    intent.putExtra("alertPickupDistance", alertPickupDistance);
                    intent.putExtra("alertDropDistance", alertDropDistance);
                    startActivity(intent);
                }
            }
        });
    }

    //listen to ride id to load data of customer
    public final void listenRideId() {

        // Watches CustomerRequest/CustomerRideId. The value is the confirmed customer's id, and
        // its removal means the ride ended.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        rideIdRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("CustomerRequest").child("CustomerRideId");

        // Fires immediately on attach, so a ride confirmed while the app was closed is restored as
        // soon as the switch goes on.
        rideIdListener = rideIdRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                //if ride id exists then dataSnapshot exists
                if (dataSnapshot.exists()) {

                    //plays a tone which tells the driver that the customer confirmed him
                    if (customerId.equals("")) {
                        // The tone plays only when no ride was already loaded. customerId is
                        // tested before it is assigned below, so repeat deliveries for the same
                        // ride stay silent.
                        mediaPlayer = MediaPlayer.create(DriverMapActivity.this, R.raw.customer_confirmation_tone);
                        mediaPlayer.start();
                        // The player is stopped and released after 8000 ms. The null check and
                        // reset mean a stop that runs after a later tone has replaced mediaPlayer
                        // acts on that newer player only once.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mediaPlayer!=null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            }
                        }, 8000);

                    }

                    //status stored to resume ride after app is killed
                    SharedPreferences sharedPreferences = getSharedPreferences("ResumeAppState", MODE_PRIVATE);
                    // Stored 2 means the driver had already reached pickup before a restart;
                    // stored 0 means a fresh confirmation.
                    int statusStoredValue = sharedPreferences.getInt("statusStoredValue", 0);

                    // Restores phase 2 without touching the database, since ReachedPickup was
                    // already written when the button was pressed.
                    if (statusStoredValue == 2) {
                        status = 2;
                        /*
                        status = 2 means driver needs to start ride and show drive completed button
                         */
                        if (markers.size() != 0) {
                            clearMarkers();
                        }
                        rideStatusButton.setText("DRIVE COMPLETED");
                    }

                    // A fresh confirmation starts the drive to pickup; with a stored value of 1,
                    // status keeps whatever value it already had.
                    if (statusStoredValue == 0) {
                        status = 1;
                        if (markers.size() != 0) {
                            clearMarkers();
                        }
                    }


                    //ride id holds the id of the customer
                    customerId = dataSnapshot.getValue().toString();
                    // All three loaders read customerId, so the assignment above must come first;
                    // each makes one read of the customer's nodes.
                    loadPickupLocation();
                    loadDestination();
                    loadCustomerInfo();

                } else {
                    //if status is 1 or 2 and ride_id is removed, the customer has cancelled the ride
                    if (status == 1 ||status == 2) {

                        // Status 1 or 2 with no ride id means the request vanished from the other
                        // side, so the flag stops resetRideState from writing end-of-ride updates.
                        customerCancelled = true;
                        resetRideState();
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Customer Cancelled Booking", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                    }

                    //clears stored resume state
                    SharedPreferences sharedPreferences = getSharedPreferences("ResumeAppState", MODE_PRIVATE);
                    // Also clears stored state when no ride was active, which is the case when
                    // this branch fires after a driver-side reset.
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.clear();
                    editor.apply();
                }
            }
        });
    }

    //calculate fare based on revised distance fare
    public final void calculateCustomerFare() {

        // Reads CustomerRequest once to get the estimated fare and rate, combines them with
        // totalDistance, writes the fare, then resets the ride.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        //reads estimated fare and fare per km of the current customer request
        DatabaseReference driverCustomerRequestRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("CustomerRequest");

        driverCustomerRequestRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                    Map details = (Map) dataSnapshot.getValue();

                    // EstimatedFare and FarePerKm are parsed from their string forms into floats.
                    float estimatedFare = Float.valueOf(details.get("EstimatedFare").toString());
                    float farePerKm = Float.valueOf(details.get("FarePerKm").toString());

                    SharedPreferences sharedPreferences = getSharedPreferences("ResumeAppState", MODE_PRIVATE);
                    float finalDistance = sharedPreferences.getFloat("totalDistance", 0);

                    // Distance is rounded to whole kilometres before pricing. For example, 7.4 km
                    // rounds to 7, and at 12 per km gives 84; 9.6 km rounds to 10 and gives 120.
                    float revisedFare = Math.round(finalDistance) * farePerKm;

                    float finalFare = 0;

                    // The customer pays the higher of the two: with an estimate of 100, the 84
                    // case charges 100 and the 120 case charges 120.
                    if (revisedFare >= estimatedFare) {

                        finalFare = revisedFare;

                    } else if (revisedFare < estimatedFare) {

                        finalFare = estimatedFare;

                    }

                    // Both values are stored as rounded strings. Writing CustomerFare fires
                    // listenCustomerFare, which shows the fare dialog, and resetRideState then
                    // clears totalDistance after it has been read here.
                    FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("CustomerFare").setValue(String.valueOf(Math.round(finalFare)));
                    FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("DriverFarePerKmForCompletedRide").setValue(String.valueOf(Math.round(farePerKm)));

                    //resets all state data after drive is completed
                    resetRideState();
                }
            }
        });
    }

    //load customer drop location
    public final void loadDestination() {

        //reference to the customer's ride LIST
        FirebaseDatabase.getInstance().getReference().child("USERS").child("CUSTOMERS").child(customerId).child("LIST").addListenerForSingleValueEvent(new ValueEventListener() {
            // A failed read is ignored, so the destination fields keep their previous values.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The destination is read from the customer's LIST node, the same one that
                // loadPickupLocation reads.
                if (dataSnapshot.exists()) {

                    Map customerInfo = (Map) dataSnapshot.getValue();

                    if (customerInfo.get("DestinationAddress") != null) {
                        // Kept in the field even when not displayed yet, so the ride-status button
                        // can show it on entering status 2.
                        destinationAddress = customerInfo.get("DestinationAddress").toString();//get destination address
                    }

                    Double destinationLat = 0.0;
                    //get value of Destination latitude
                    if (customerInfo.get("DestinationLatitude") != null) {
                        // Coordinates are stored as text or numbers and parsed through toString. A
                        // missing value stays 0.0, which the ride-status button treats as no
                        // destination.
                        destinationLat = Double.valueOf(customerInfo.get("DestinationLatitude").toString());
                    }

                    Double destinationLng = 0.0;
                    //get value of Destination longitude
                    if (customerInfo.get("DestinationLongitude") != null) {
                        destinationLng = Double.valueOf(customerInfo.get("DestinationLongitude").toString());
                    }

                    // Always assigned when the node exists, so destinationLatLng is non-null from
                    // here on.
                    destinationLatLng = new LatLng(destinationLat, destinationLng);

                    //status stored to resume ride after app is killed
                    SharedPreferences sharedPreferences = getSharedPreferences("ResumeAppState", MODE_PRIVATE);
                    // After a restart in phase 2, the destination is drawn here, because the
                    // ride-status button that normally draws it will not run again.
                    int statusStoredValue = sharedPreferences.getInt("statusStoredValue", 0);

                    //shows destination only when the driver had already reached pickup
                    if (statusStoredValue==2 && workingSwitch.isChecked()) {

                        if (destinationMarker != null) {
                            destinationMarker.remove();
                        }
                        //setting custom destination marker
                        destinationMarker = map.addMarker(new MarkerOptions().position(destinationLatLng).title("Destination Location"));
                        // Opens the marker's title bubble so the driver sees its label without
                        // tapping.
                        destinationMarker.showInfoWindow();


                        // Clears the remaining markers after the destination marker is placed;
                        // that marker is not in the list, so it stays.
                        if (markers.size() != 0) {
                            clearMarkers();
                        }

                        onDestinationChanged(destinationLatLng);
                        // Points the navigation button at the drop location for the resumed ride.
                        navigationLatLng = destinationLatLng;
                        pickupTitleTextView.setText("DESTINATION LOCATION -");
                        pickupDestinationTextView.setText(destinationAddress);
                    }
                }
            }
        });

    }

    //display customer information
    public final void loadCustomerInfo() {

        // The panel and cancel button appear at once, before the name and phone arrive; with the
        // switch off they stay hidden.
        if (workingSwitch.isChecked()) {
            hideShowButton.setVisibility(View.VISIBLE);
            customerInfoLayout.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        // One-time read of the customer's Customer-Info. NAME and PHONE are shown only when
        // present, otherwise the previous text remains.
        FirebaseDatabase.getInstance().getReference().child("USERS").child("CUSTOMERS").child(customerId).child("Customer-Info").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Requires an object node with children so the cast to Map applies.
                if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {

                    Map customerInfo = (Map) dataSnapshot.getValue();

                    if (customerInfo.get("NAME") != null) {
                        customerNameTextView.setText(customerInfo.get("NAME").toString());
                    }
                    if (customerInfo.get("PHONE") != null) {
                        customerPhoneTextView.setText(customerInfo.get("PHONE").toString());
                    }
                }
            }
        });
    }

    //load customer pickup location
    public final void loadPickupLocation() {

        //reference to the customer's ride LIST
        FirebaseDatabase.getInstance().getReference().child("USERS").child("CUSTOMERS").child(customerId).child("LIST").addListenerForSingleValueEvent(new ValueEventListener() {
            // Failed reads are ignored; the pickup is then simply not drawn.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {

                    // Rechecks customerId because a reset may have cleared it while the read was
                    // in flight; a stale reply is then dropped.
                    if (!customerId.equals("") && dataSnapshot.getChildrenCount() > 0) {

                        Map customerInfo = (Map) dataSnapshot.getValue();

                        // Missing coordinates default to 0.0, placing the marker at that point
                        // instead of skipping it.
                        Double pickupLat = 0.0;
                        //get value of Pickup latitude
                        if (customerInfo.get("PickupLocationLatitude") != null) {
                            pickupLat = Double.valueOf(customerInfo.get("PickupLocationLatitude").toString());
                        }

                        Double pickupLng = 0.0;
                        //get value of Pickup longitude
                        if (customerInfo.get("PickupLocationLongitude") != null) {
                            pickupLng = Double.valueOf(customerInfo.get("PickupLocationLongitude").toString());
                        }

                        String pickupAddress = "";
                        //get value of Pickup Address
                        if (customerInfo.get("PickupLocationAddress") != null) {
                            pickupAddress = customerInfo.get("PickupLocationAddress").toString();
                        }

                        // Always stored when the reply is used, even when the marker is not drawn
                        // below.
                        pickupLatLng = new LatLng(pickupLat, pickupLng);

                        //status stored to resume ride after app is killed
                        SharedPreferences sharedPreferences = getSharedPreferences("ResumeAppState", MODE_PRIVATE);
                        int statusStoredValue = sharedPreferences.getInt("statusStoredValue", 0);

                        // Draws pickup only for a fresh ride (stored 0) while online; a ride
                        // resumed in phase 2 shows the destination instead.
                        if (statusStoredValue==0 && workingSwitch.isChecked()) {

                            if (pickupMarker != null) {
                                pickupMarker.remove();
                            }

                            // Any previous pickup marker is removed just above, so at most one
                            // pickup marker stays on the map.
                            pickupMarker = map.addMarker(new MarkerOptions().position(pickupLatLng).title("Pickup Location"));
                            pickupMarker.showInfoWindow();

                            if (markers.size() != 0) {
                                clearMarkers();
                            }

                            onDestinationChanged(pickupLatLng);
                            // The navigation button now routes to pickup until status 2 switches
                            // it to the destination.
                            navigationLatLng = pickupLatLng;
                            pickupTitleTextView.setText("PICKUP LOCATION -");
                            pickupDestinationTextView.setText(pickupAddress);
                        }
                    }
                }
            }
        });
    }

    //listen driver name and show it in nav header if not empty
    public final void listenDriverName() {

        // A persistent listener on the NAME value, detached in onDestroy.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        nameRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("Driver-Info").child("NAME");

        nameListener = nameRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The stored value is compared with "" and skipped when empty, so the header keeps
                // its earlier text.
                if (dataSnapshot.exists() && !dataSnapshot.getValue().equals("")) {
                    driverNavHeaderName.setText(dataSnapshot.getValue().toString());
                }
            }
        });
    }

    //check if gps location is enabled
    public final void checkGpsEnabled() {
        // Prompts only when the GPS provider is off; otherwise it does nothing.
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Tests the GPS provider alone, the same test the working switch uses.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //request user to enable gps
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            // Asks Play services to show the enable-location dialog without the option to stop
            // future prompts.
            builder.setAlwaysShow(true);

            //Create Location Setting client
            SettingsClient client = LocationServices.getSettingsClient(this);
            // Uses the request built in onMapReady. Results are handled as in onMapReady, with
            // request code 3 reported by onActivityResult.
            final Task<LocationSettingsResponse> locationResponsePendingResults = client.checkLocationSettings(builder.build());
            locationResponsePendingResults.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {

                    try {

                        // getResult throws ApiException when settings fall short; the response
                        // itself is not used.
                        LocationSettingsResponse response = task.getResult(ApiException.class);

                    }
                    //handle location response settings
                    catch (ApiException ex) {

                        switch (ex.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {

                                    ResolvableApiException resolvableApiException = (ResolvableApiException) ex;
                                    // Launches the system dialog; its outcome arrives in
                                    // onActivityResult with code 3.
                                    resolvableApiException.startResolutionForResult(DriverMapActivity.this, 3);

                                } catch (IntentSender.SendIntentException | ClassCastException e) {
                                    //ignore the error
                                }
                                break;
                        }
                    }
                }
            });
        }
    }

    //listen for customer fare and show it until the driver confirms payment
    public final void listenCustomerFare() {

        // Builds a new listener object on each call and overwrites both fields, so only the latest
        // registration can be detached later.
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        customerFareRef = FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("CustomerFare");
        customerFareListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Any CustomerFare value while online opens the fare prompt; removing the node
                // fires again with no data, which shows nothing.
                if (dataSnapshot.exists() && workingSwitch.isChecked()) {

                    String customerFare = dataSnapshot.getValue().toString();

                    // A fare arriving while another prompt is open replaces that prompt.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    dialog.setContentView(R.layout.customer_fare_dialog_box_layout);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // Non-cancelable, so neither the back key nor an outside touch closes it; only
                    // a successful "CUSTOMER PAID" tap does.
                    dialog.setCancelable(false);

                    dialogTextView = dialog.findViewById(R.id.dialogTextview);
                    dialogLeftButton = dialog.findViewById(R.id.dialogLeftButton);
                    dialogTextView.setText("Rs " + customerFare);
                    dialogLeftButton.setText("CUSTOMER PAID");

                    dialogLeftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Without a connection, the dialog stays open and a snackbar explains
                            // why. With a connection, both fare nodes are removed, which closes
                            // the cycle begun in calculateCustomerFare.
                            if (isInternetConnected()) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("CustomerFare").removeValue();
                                FirebaseDatabase.getInstance().getReference().child("USERS").child("DRIVERS").child(userId).child("DriverFarePerKmForCompletedRide").removeValue();
                            } else {
                                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Internet Not Connected. Please switch on the internet", Snackbar.LENGTH_LONG);
                                snackbar.setAction("Action", null);
                                snackbar.show();
                            }
                        }
                    });

                    dialog.show();
                }
            }
        };
        // Registered last, once the listener object is complete; a value already present is
        // delivered straight away.
        customerFareRef.addValueEventListener(customerFareListener);
    }

    //check if driver's plan is still valid
    public final void checkPlanValidity() {

        // Sends the driver id to the callable and looks only at its dialogIsCancellable field.
        String driverId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        mFunctions.getHttpsCallable("checkPlanValidityInfo").call(driverId).addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
            @Override
            public void onSuccess(HttpsCallableResult httpsCallableResult) {

                //converts object to json and handle it as json
                String json = new Gson().toJson(httpsCallableResult.getData());

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // getString throws if the field is missing, and the empty catch then keeps the
                    // screen open.
                    String dialogIsCancellable = jsonObject.getString("dialogIsCancellable");
                    if (dialogIsCancellable.equals("NO")) {

                        Intent intent = new Intent(DriverMapActivity.this, DriverVerificationActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so back from
                        // verification does not return here.
                        finish();

                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 3 is the location-settings dialog from onMapReady or checkGpsEnabled; a refusal
        // shows a snackbar.
        switch (requestCode) {
            case 3:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:

                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "GPS Unavailable. Please Switch On GPS Location", Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();
                        break;

                }
        }
        // Code 4 comes from requestOverlayPermission. Returning without the permission opens the
        // overlay settings again, so the prompt repeats until it is granted.
        if (requestCode == 4) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    requestOverlayPermission();
                }
            }
        }
        // The base class still receives the result, so fragment results are delivered as usual.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //request location permission
    public final void requestLocationPermission() {
        // Does nothing when the permission is already held, which is how startLocationUpdates can
        // call it unconditionally.
        if (ContextCompat.checkSelfPermission(DriverMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            //if the permission is not granted initially and permission dialog is cancelled the show rationale return true and provide access to your location
            if (ActivityCompat.shouldShowRequestPermissionRationale(DriverMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Replaces any open prompt with the rationale before the permission is requested
                // again.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog.setContentView(R.layout.custom_dialog_box_layout);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Non-cancelable, so the driver must press OK, which leads to the system
                // permission request.
                dialog.setCancelable(false);
                dialogTextView = dialog.findViewById(R.id.dialogTextview);
                dialogLeftButton = dialog.findViewById(R.id.dialogLeftButton);
                dialogRightButton = dialog.findViewById(R.id.dialogRightButton);
                dialogTextView.setText("Please Allow for Providing Access to your Location");
                dialogLeftButton.setText("OK");
                // Only the OK button remains; the next prompt that re-inflates the layout brings
                // the right button back.
                dialogRightButton.setVisibility(View.GONE);

                dialogLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        //requests permission for location
                        ActivityCompat.requestPermissions(DriverMapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                });

                dialog.show();


            } else {
                // Without a rationale to show, the system request is made directly; its answer
                // arrives in onRequestPermissionsResult as code 1.
                ActivityCompat.requestPermissions(DriverMapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    //asks the user to allow drawing over other apps
    public final void requestOverlayPermission() {
        // The overlay settings screen exists only from API 23 on, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 4);
        }
    }
}
