/*
 * Robolectric tests for taking a driver online on DriverMapActivity. They cover where each
 * location fix is stored, what a recreate does, and each check that refuses to go online. Fixes
 * are fed with TestSupport.fix and the Firebase tree is read back with read, so every assertion
 * checks what the activity actually wrote. Each refusal is seen as the switch springing back off
 * plus a snackbar, a permission request or a settings screen.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.fix;
import static com.torlarel.kikupartner.TestSupport.idle;
import static com.torlarel.kikupartner.TestSupport.read;
import static com.torlarel.kikupartner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;


import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Map;

public class GoOnlineTest extends SignedInDriver {


    @Test
    public void eachFixPutsTheOnlineDriverUnderTheServiceOrUnderWorkingDuringARide() {
        // Seeds a stale DriversWorking entry, so the next check shows that a fix outside a ride
        // removes it.
        write("DriversWorking/" + uid + "/g", "stale");
        DriverMapActivity map = TestSupport.onlineMap(uid, "AUTO");
        // Going online records the service type in private preferences under serviceType.
        assertEquals("AUTO", map.getSharedPreferences("OnAppKilledRemoveFromAvailableServiceType", Context.MODE_PRIVATE).getString("serviceType", ""));

        fix(12.98, 77.60);
        Map<?, ?> entry = (Map<?, ?>) read("AUTO/" + uid);
        // The entry keeps l as [latitude, longitude] with a g value beside it. 77.60 reads back as
        // the double 77.6.
        assertEquals(Arrays.asList(12.98, 77.6), entry.get("l"));
        assertNotNull(entry.get("g"));
        assertNull(read("DriversWorking/" + uid));

        // Gives any media the activity plays a 100 ms length, so it can be prepared when the ride
        // request arrives.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        write("USERS/DRIVERS/" + uid + "/CustomerRequest/CustomerRideId", "customer1");
        // Once CustomerRideId exists, the next fix moves the driver from AUTO to DriversWorking.
        fix(12.99, 77.61);
        assertNull(read("AUTO/" + uid));
        assertEquals(Arrays.asList(12.99, 77.61), ((Map<?, ?>) read("DriversWorking/" + uid)).get("l"));

        write("USERS/DRIVERS/" + uid + "/CustomerRequest", null);
        // With the request gone, a fix puts the driver back under AUTO.
        fix(12.98, 77.60);
        assertNotNull(read("AUTO/" + uid));
        // Switching off removes the AUTO entry.
        map.workingSwitch.setChecked(false);
        idle();
        assertNull(read("AUTO/" + uid));
    }

    @Test
    public void turningTheScreenLeavesTheDriverOffline() {
        ActivityController<DriverMapActivity> map = TestSupport.mapController(uid, "AUTO");
        TestSupport.goOnline(map.get());
        fix(12.98, 77.60);
        assertNotNull(read("AUTO/" + uid));
        // A recreate acts as a screen turn: the new instance starts with the switch off and the
        // old AUTO entry gone.
        map.recreate();
        idle();
        assertFalse(map.get().workingSwitch.isChecked());
        assertNull(read("AUTO/" + uid));
    }

    @Test
    public void goingOnlineIsRefusedWithoutPermissionGpsServiceOrLocation() {
        // A null service leaves the driver registered under none.
        DriverMapActivity map = TestSupport.openMap(uid, null);
        ShadowActivity.PermissionsRequest askedOnMapReady = shadowOf(map).getLastRequestedPermission();
        map.workingSwitch.setChecked(true);
        assertFalse(map.workingSwitch.isChecked());
        // A new permission request object shows that the switch asked for permission itself, and
        // not only onMapReady.
        assertNotSame(askedOnMapReady, shadowOf(map).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);

        TestSupport.grantLocation(map);
        // With GPS off, the switch stays off and the location settings screen is opened for a
        // result.
        shadowOf(TestSupport.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        map.workingSwitch.setChecked(true);
        idle();
        assertFalse(map.workingSwitch.isChecked());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivityForResult().intent.getAction());

        shadowOf(TestSupport.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        map.workingSwitch.setChecked(true);
        // Permission and GPS pass, but with no service the switch is still refused.
        assertFalse(map.workingSwitch.isChecked());
        assertEquals("You are not registered under any service", TestSupport.snackbarText(map));

        // Registered map, but no fix yet, so GPS is reported as unavailable and nothing is
        // written.
        map = TestSupport.openMap(uid, "AUTO");
        TestSupport.grantLocation(map);
        map.workingSwitch.setChecked(true);
        assertFalse(map.workingSwitch.isChecked());
        assertEquals("GPS Unavailable. Please Switch on GPS Location", TestSupport.snackbarText(map));
        assertNull(read("AUTO/" + uid));

        fix(12.9716, 77.5946);
        // A fix is now known, yet with no network the switch is refused before any write.
        TestSupport.offline();
        map.workingSwitch.setChecked(true);
        assertFalse(map.workingSwitch.isChecked());
        assertEquals("Internet Not Connected. Please switch on the internet", TestSupport.snackbarText(map));
        assertNull(read("AUTO/" + uid));
    }
}
