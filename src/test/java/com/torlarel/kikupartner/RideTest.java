/*
 * Walks a confirmed ride through the driver's map screen. A test first writes what the customer
 * side would: the customer's LIST with pickup, destination and interested drivers, the customer's
 * info, and the driver's CustomerRequest. It then presses the map's buttons and confirms each step
 * through the shared dialog. The map moves from the pickup leg to the destination leg, stores its
 * stage and distance in the ResumeAppState preferences, and on completion either shows a fare or
 * just ends the ride, depending on the service. Other tests cover cancelling from either side,
 * handing off to navigation and phone apps, and resuming after a restart.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.fix;
import static com.torlarel.kikupartner.TestSupport.idle;
import static com.torlarel.kikupartner.TestSupport.read;
import static com.torlarel.kikupartner.TestSupport.shown;
import static com.torlarel.kikupartner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.Layout;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RideTest extends SignedInDriver {

    /**
     * The drop point shares the pickup longitude, so the ride runs due north by 0.087 degrees of
     * latitude.
     */
    private static final double PICKUP_LAT = 12.9716, PICKUP_LNG = 77.5946, DROP_LAT = 13.0586;

    private DriverMapActivity map;

    @Before
    public void setUp() {
        // Robolectric's MediaPlayer only accepts data sources it has media info for; this gives
        // every source a 100 ms length and no preparation delay, so the map's sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** What the customer side writes when the customer confirms this driver. */
    private void customerConfirms() {
        Map<String, Object> list = new HashMap<>();
        list.put("PickupLocationLatitude", PICKUP_LAT);
        list.put("PickupLocationLongitude", PICKUP_LNG);
        list.put("PickupLocationAddress", "MG Road");
        list.put("DestinationLatitude", DROP_LAT);
        list.put("DestinationLongitude", PICKUP_LNG);
        list.put("DestinationAddress", "Hebbal");
        // Confirming means this driver is listed as interested and CustomerRequest names the
        // customer, an estimate of 100 and a fare of 12 per km.
        list.put("InterestedDrivers", Collections.singletonMap(uid, "YES"));
        write("USERS/CUSTOMERS/customer1/LIST", list);
        Map<String, Object> customer = new HashMap<>();
        customer.put("NAME", "Asha");
        customer.put("PHONE", "+919000000001");
        write("USERS/CUSTOMERS/customer1/Customer-Info", customer);
        Map<String, Object> request = new HashMap<>();
        request.put("CustomerRideId", "customer1");
        request.put("EstimatedFare", "100");
        request.put("FarePerKm", "12");
        write("USERS/DRIVERS/" + uid + "/CustomerRequest", request);
    }

    /**
     * Every ride step asks through the same dialog, and its left button is the confirming choice.
     */
    private void confirmDialog(String question) {
        assertEquals(question, map.dialogTextView.getText().toString());
        map.dialogLeftButton.performClick();
        idle();
    }

    private void reachPickup() {
        map.rideStatusButton.performClick();
        confirmDialog("Do you wish to continue ?");
    }

    /**
     * The map saves its ride stage and running distance here so that a restarted app can resume.
     */
    private SharedPreferences resumeState() {
        return map.getSharedPreferences("ResumeAppState", Context.MODE_PRIVATE);
    }

    /**
     * The state the map returns to after the driver ends or cancels: the customer's flags are
     * reset, the interested list and the driver's request are removed, and the screen is back on
     * its pickup labels.
     */
    private void assertRideEndedByDriver() {
        Map<?, ?> list = (Map<?, ?>) read("USERS/CUSTOMERS/customer1/LIST");
        assertEquals("NO", list.get("ReachedPickup"));
        assertEquals("NO", list.get("ConfirmedDriver"));
        assertEquals("DRIVER", list.get("LastRideEndedBy"));
        assertFalse(list.containsKey("InterestedDrivers"));
        assertNull(read("USERS/DRIVERS/" + uid + "/CustomerRequest"));
        assertFalse(shown(map.cancelButton));
        assertFalse(shown(map.customerInfoLayout));
        assertEquals("PICKUP LOCATION -", map.pickupTitleTextView.getText().toString());
        assertEquals("REACHED PICKUP LOCATION", map.rideStatusButton.getText().toString());
    }

    /** Fails where a label breaks a word across its lines, as a too narrow button does. */
    private static void assertWordsWhole(TextView label) {
        Layout layout = label.getLayout();
        // Every line but the last must end in a space, because a break at a word boundary keeps
        // the space on the earlier line. Any other last character means a word was split, and a
        // single-line label passes without a check.
        for (int line = 0; line + 1 < layout.getLineCount(); line++) {
            assertEquals(label.getText() + " breaks a word", ' ', label.getText().charAt(layout.getLineEnd(line) - 1));
        }
    }

    /**
     * Native graphics and a 360 dp wide screen give the buttons a measured layout at a narrow
     * phone width, which assertWordsWhole reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public void rideGoesFromPickupToDestinationToAFareFromTheDrivenDistance() {
        map = TestSupport.onlineMap(uid, "AUTO");
        customerConfirms();
        assertWordsWhole(map.rideStatusButton);
        assertWordsWhole(map.navigationButton);
        assertWordsWhole(map.cancelButton);
        // A confirmed ride starts the sound and puts the pickup marker and customer details on
        // screen.
        assertTrue(map.mediaPlayer.isPlaying());
        assertEquals(PICKUP_LAT, map.pickupMarker.getPosition().latitude, 1e-9);
        assertEquals("MG Road", map.pickupDestinationTextView.getText().toString());
        assertEquals("Asha", map.customerNameTextView.getText().toString());
        assertEquals("+919000000001", map.customerPhoneTextView.getText().toString());
        assertTrue(shown(map.cancelButton));
        assertTrue(shown(map.hideShowButton));

        reachPickup();
        assertEquals(DROP_LAT, map.destinationMarker.getPosition().latitude, 1e-9);
        assertEquals("DESTINATION LOCATION -", map.pickupTitleTextView.getText().toString());
        assertEquals("Hebbal", map.pickupDestinationTextView.getText().toString());
        assertEquals("DRIVE COMPLETED", map.rideStatusButton.getText().toString());
        assertEquals("YES", read("USERS/CUSTOMERS/customer1/LIST/ReachedPickup"));
        // Stage 2 is the destination leg; the restart test below seeds the same value.
        assertEquals(2, resumeState().getInt("statusStoredValue", 0));

        // fix waits one second first, so this single fix counts as the next reading after
        // onlineMap's first fix at the pickup.
        fix(DROP_LAT, PICKUP_LNG);
        // 0.087 degrees of latitude at about 111.2 km per degree is about 9.67 km; the 0.05
        // tolerance absorbs the exact earth model used.
        assertEquals(9.67, resumeState().getFloat("totalDistance", 0), 0.05);

        map.rideStatusButton.performClick();
        confirmDialog("Do you wish to continue ?");
        assertRideEndedByDriver();
        // The per-km fare from CustomerRequest is copied to the driver's node for the completed
        // ride, and the fare shown, Rs 120, is above the estimate of 100.
        assertEquals("12", read("USERS/DRIVERS/" + uid + "/DriverFarePerKmForCompletedRide"));
        assertEquals("Rs 120", map.dialogTextView.getText().toString());
        assertEquals("CUSTOMER PAID", map.dialogLeftButton.getText().toString());
        assertWordsWhole(map.dialogLeftButton);
        // Pressing CUSTOMER PAID clears both fare nodes and closes the dialog.
        map.dialogLeftButton.performClick();
        idle();
        assertNull(read("USERS/DRIVERS/" + uid + "/CustomerFare"));
        assertNull(read("USERS/DRIVERS/" + uid + "/DriverFarePerKmForCompletedRide"));
        assertFalse(map.dialog.isShowing());
    }

    @Test
    public void aShortRideCostsTheEstimate() {
        // SEDAN also ends with a fare shown, unlike RENTAL below.
        map = TestSupport.onlineMap(uid, "SEDAN");
        customerConfirms();
        reachPickup();
        // Moving 0.01 degrees north is about 1.1 km, whose fare at 12 per km stays under the
        // estimate, so the estimate of 100 is shown.
        fix(PICKUP_LAT + 0.01, PICKUP_LNG);
        map.rideStatusButton.performClick();
        confirmDialog("Do you wish to continue ?");
        assertEquals("Rs 100", map.dialogTextView.getText().toString());
    }

    @Test
    public void aServiceWithoutPerKmFareJustEnds() {
        // For RENTAL, completing the ride resets it as a driver cancel does but writes no
        // CustomerFare.
        map = TestSupport.onlineMap(uid, "RENTAL");
        customerConfirms();
        reachPickup();
        map.rideStatusButton.performClick();
        confirmDialog("Do you wish to continue ?");
        assertRideEndedByDriver();
        assertNull(read("USERS/DRIVERS/" + uid + "/CustomerFare"));
    }

    @Test
    public void driverOrCustomerCanCancel() {
        map = TestSupport.onlineMap(uid, "AUTO");
        customerConfirms();
        map.cancelButton.performClick();
        confirmDialog("Do You Want to Cancel Ride ?");
        assertRideEndedByDriver();
        // An empty customerId marks that the map holds no ride.
        assertEquals("", map.customerId);

        customerConfirms();
        // Removing the ride id under the driver's request is how the customer side cancels; the
        // map clears its ride but records nothing under LastRideEndedBy.
        write("USERS/DRIVERS/" + uid + "/CustomerRequest/CustomerRideId", null);
        assertEquals("Customer Cancelled Booking", TestSupport.snackbarText(map));
        assertEquals("", map.customerId);
        assertFalse(shown(map.cancelButton));
        assertNull(read("USERS/CUSTOMERS/customer1/LIST/LastRideEndedBy"));
    }

    @Test
    public void navigationAndCallingTheCustomerLeaveForOtherApps() {
        map = TestSupport.onlineMap(uid, "AUTO");
        customerConfirms();
        // With activity checking on, starting an intent that no app handles throws, so the first
        // click without a maps app ends in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        map.navigationButton.performClick();
        assertEquals("Please install Google Maps App", ShadowToast.getTextOfLatestToast());

        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mapsApp = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // Registers the maps app with a filter for google.navigation view intents, so the
        // navigation intent now resolves.
        packageManager.addActivityIfNotPresent(mapsApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        packageManager.addIntentFilterForActivity(mapsApp, filter);
        map.navigationButton.performClick();
        Intent navigation = shadowOf(map).getNextStartedActivity();
        // The target is the pickup, because the ride is still on the pickup leg.
        assertEquals("google.navigation:q=" + PICKUP_LAT + "," + PICKUP_LNG + "&mode=d", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        // Checking is turned off again so the dial intent starts without a registered dialer, and
        // CALL_PHONE is granted before the click.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        map.findViewById(R.id.callCustomerImage).performClick();
        assertEquals("tel:+919000000001", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRestartAfterPickupResumesOnTheDestinationLeg() {
        // commit writes synchronously, so the stage is stored before the map is opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("ResumeAppState", Context.MODE_PRIVATE).edit().putInt("statusStoredValue", 2).commit();
        customerConfirms();
        map = TestSupport.onlineMap(uid, "AUTO");
        assertEquals(2, map.status);
        assertEquals("DRIVE COMPLETED", map.rideStatusButton.getText().toString());
        assertEquals(DROP_LAT, map.destinationMarker.getPosition().latitude, 1e-9);
        assertEquals("Hebbal", map.pickupDestinationTextView.getText().toString());
        // A map resumed on the destination leg never places a pickup marker.
        assertNull(map.pickupMarker);
    }
}
