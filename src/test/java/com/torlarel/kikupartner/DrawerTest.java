/*
 * Robolectric tests for DriverMapActivity's navigation drawer, back-button order and plan recheck,
 * run as the signed-in driver from SignedInDriver. setUp opens the map for the AUTO service. The
 * tests fire drawer menu items through the NavigationView, then check the activities the map
 * starts and the labels filled from Firebase values written with TestSupport.write. settle
 * advances the main looper so drawer slides end before any assertion reads the drawer state.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.idle;
import static com.torlarel.kikupartner.TestSupport.nextStarted;
import static com.torlarel.kikupartner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class DrawerTest extends SignedInDriver {

    private DriverMapActivity map;
    private DrawerLayout drawer;

    @Before
    public void setUp() {
        map = TestSupport.openMap(uid, "AUTO");
        drawer = map.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer's slide run to its end. */
    private void settle() {
        // 100 frames of 16 ms give 1.6 s of simulated time. computeScroll steps the drawer's
        // scroller each frame so the slide actually moves under Robolectric.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private void select(int item) {
        // Opened without animation so the item can be fired at once.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigationView = map.findViewById(R.id.nav_view);
        // Fires the item as a tap would. The assertion after settling checks that the handler also
        // closed the drawer.
        navigationView.getMenu().performIdentifierAction(item, 0);
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void headerFollowsTheNameAndThePictureOpensTheProfile() {
        // The header shows the seeded name and follows later writes to Driver-Info/NAME without
        // reopening the screen.
        assertEquals("Ravi", map.driverNavHeaderName.getText().toString());
        write("USERS/DRIVERS/" + uid + "/Driver-Info/NAME", "Ravi Kumar");
        assertEquals("Ravi Kumar", map.driverNavHeaderName.getText().toString());
        ((NavigationView) map.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.profileImageView).performClick();
        nextStarted(map, DriverProfileActivity.class);
    }

    @Test
    public void menuShowsValidityAndAboutAndCallsTheServerNumbers() {
        // Only STARTDATE is written here; the END DATE checked below must still read 30 days
        // ahead.
        write("USERS/DRIVERS/" + uid + "/PlanValidity/STARTDATE", TestSupport.date(-1));
        select(R.id.nav_check_validity);
        DriverCheckValidityActivity validity = TestSupport.follow(map, DriverCheckValidityActivity.class);
        // Lets the single-value read deliver before the labels are compared.
        idle();
        assertEquals("START DATE : " + TestSupport.date(-1), ((TextView) validity.findViewById(R.id.startDateTextView)).getText().toString());
        assertEquals("END DATE : " + TestSupport.date(30), ((TextView) validity.findViewById(R.id.endDateTextView)).getText().toString());

        select(R.id.nav_about);
        TestSupport.follow(map, DriverAboutActivity.class);

        // Without CALL_PHONE the first call item only asks for the permission. After it is
        // granted, the loop fires police again and expects a real call.
        select(R.id.nav_call_police);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        int[] items = {R.id.nav_call_police, R.id.nav_call_ambulance, R.id.nav_call_support};
        // Matched to items by index: police 100, ambulance 108, support last.
        String[] numbers = {"100", "108", "+910000000000"};
        for (int i = 0; i < items.length; i++) {
            select(items[i]);
            Intent dial = shadowOf(map).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, dial.getAction());
            assertEquals("tel:" + numbers[i], dial.getDataString());
        }
    }

    @Test
    public void backClosesTheDrawerThenTheDialogThenGoesHome() {
        drawer.openDrawer(GravityCompat.START, false);
        // Back first closes the open drawer.
        map.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        map.rideStatusButton.performClick();
        assertTrue(map.dialog.isShowing());
        // With the drawer shut, the next back dismisses the status dialog.
        map.onBackPressed();
        assertFalse(map.dialog.isShowing());

        // With nothing open, back sends a CATEGORY_HOME intent and leaves the map running instead
        // of finishing it.
        map.onBackPressed();
        Intent home = shadowOf(map).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(map.isFinishing());
    }

    @Test
    public void everyStartRechecksThePlan() {
        ActivityController<DriverMapActivity> controller = Robolectric.buildActivity(DriverMapActivity.class).setup();
        idle();
        assertFalse(controller.get().isFinishing());
        write("USERS/DRIVERS/" + uid + "/PlanValidity/ENDDATE", TestSupport.date(-1));
        // A full stop and restart runs onStart again, which must reread PlanValidity and send a
        // driver whose plan ended yesterday to DriverVerificationActivity.
        controller.pause().stop().restart().start().resume();
        idle();
        nextStarted(controller.get(), DriverVerificationActivity.class);
        assertTrue(controller.get().isFinishing());
    }
}
