/*
 * Tests the ride offer a driver receives while online. Writing an Alert node under the driver
 * makes the map start AlertActivity, whose extras carry the alert's fields, and the alert screen's
 * buttons answer it. Accepting adds the driver to the customer's interested list, declining only
 * removes the alert, and both close the screen.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.read;
import static com.torlarel.kikupartner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class RideRequestTest extends SignedInDriver {

    private DriverMapActivity map;

    @Before
    public void setUp() {
        // Each test starts with an online AUTO driver, so the map is listening for alerts and
        // passes AUTO as the serviceType extra.
        map = TestSupport.onlineMap(uid, "AUTO");
    }

    /** The customer side sends this driver a ride request; the map opens it. */
    private AlertActivity alert() {
        Map<String, Object> alert = new HashMap<>();
        alert.put("PickupLocation", "MG Road");
        alert.put("Destination", "Airport");
        alert.put("CustomerId", "customer1");
        alert.put("PickupDistance", "1.2 km");
        alert.put("DropDistance", "30 km");
        // The map reacts to this write by starting AlertActivity; the captured intent is then used
        // to build the alert screen as Android would.
        write("USERS/DRIVERS/" + uid + "/Alert", alert);
        Intent intent = TestSupport.nextStarted(map, AlertActivity.class);
        assertEquals(uid, intent.getStringExtra("driverId"));
        assertEquals("AUTO", intent.getStringExtra("serviceType"));
        assertEquals("MG Road", intent.getStringExtra("alertPickupLocation"));
        assertEquals("Airport", intent.getStringExtra("alertDestination"));
        assertEquals("customer1", intent.getStringExtra("alertCustomerId"));
        assertEquals("1.2 km", intent.getStringExtra("alertPickupDistance"));
        assertEquals("30 km", intent.getStringExtra("alertDropDistance"));
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    @Test
    public void acceptingARequestMarksTheDriverInterestedAndClearsTheAlert() {
        AlertActivity screen = alert();
        screen.findViewById(R.id.acceptButton).performClick();
        TestSupport.idle();
        assertEquals("YES", read("USERS/CUSTOMERS/customer1/LIST/InterestedDrivers/" + uid));
        assertNull(read("USERS/DRIVERS/" + uid + "/Alert"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void decliningOnlyClearsTheAlert() {
        AlertActivity screen = alert();
        screen.findViewById(R.id.declineButton).performClick();
        TestSupport.idle();
        assertNull(read("USERS/DRIVERS/" + uid + "/Alert"));
        // Null here means declining created nothing under this customer.
        assertNull(read("USERS/CUSTOMERS/customer1"));
        assertTrue(screen.isFinishing());
    }
}
