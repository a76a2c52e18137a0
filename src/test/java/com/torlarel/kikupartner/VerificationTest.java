/*
 * Robolectric tests of DriverVerificationActivity for a signed-in driver, driven by values written
 * under that driver's uid path. Each test writes the state it needs and builds a fresh screen with
 * open(). It then checks which views show, what the plan dialog offers and which activity starts
 * next. The first test verifies the driver while the screen is already open.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.idle;
import static com.torlarel.kikupartner.TestSupport.nextStarted;
import static com.torlarel.kikupartner.TestSupport.shown;
import static com.torlarel.kikupartner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VerificationTest extends SignedInDriver {


    @Before
    public void setUp() {
        // Only NAME is stored before each test; VERIFIED and PlanValidity/ENDDATE are added by the
        // tests that need them.
        write("USERS/DRIVERS/" + uid + "/Driver-Info/NAME", "Ravi");
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() then drains the main
     * looper, so work queued during startup has run before any assertion.
     */
    private DriverVerificationActivity open() {
        DriverVerificationActivity screen = Robolectric.buildActivity(DriverVerificationActivity.class).setup().get();
        idle();
        return screen;
    }

    private void verify() {
        write("USERS/DRIVERS/" + uid + "/Driver-Info/VERIFIED", "YES");
    }

    @Test
    public void noticeShowsUntilVerifiedThenAnExpiredPlanMustBeChosen() {
        DriverVerificationActivity screen = open();
        assertTrue(shown(screen.verificationDetailsLayout));
        assertTrue(shown(screen.toolbar));
        assertFalse(shown(screen.loadingLayout));
        assertEquals("Verification Required", ((TextView) screen.findViewById(R.id.textField1)).getText().toString());
        // Nothing is launched while the driver is unverified.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The screen is not reopened here, so the dialog has to come from the open activity
        // reacting to the stored change.
        verify();
        assertTrue(screen.dialog.isShowing());
        assertFalse(shadowOf(screen.dialog).isCancelable());
        assertEquals("SELECT PLAN", screen.dialogLeftButton.getText().toString());
        assertFalse(shown(screen.dialogRightButton));
        screen.dialogLeftButton.performClick();
        Intent checkout = nextStarted(screen, DriverPlanCheckoutActivity.class);
        // With no ENDDATE stored the checkout gets "NO"; the next test expects "YES" when an end
        // date exists.
        assertEquals("NO", checkout.getStringExtra("canBeCancelled"));
    }

    @Test
    public void aPlanEndingSoonCanBePutOffAndALaterOneGoesStraightToTheMap() {
        write("USERS/DRIVERS/" + uid + "/PlanValidity/ENDDATE", TestSupport.date(2));
        verify();
        DriverVerificationActivity screen = open();
        assertEquals("LATTER", screen.dialogRightButton.getText().toString());
        screen.dialogRightButton.performClick();
        nextStarted(screen, DriverMapActivity.class);

        // Each open() builds a new activity from the same stored data, so the right button, the
        // back key and the left button are each tried on their own.
        screen = open();
        screen.dialog.onBackPressed();
        idle();
        nextStarted(screen, DriverMapActivity.class);

        screen = open();
        screen.dialogLeftButton.performClick();
        assertEquals("YES", nextStarted(screen, DriverPlanCheckoutActivity.class).getStringExtra("canBeCancelled"));

        // With the later end date no dialog shows and the screen goes straight to the map.
        write("USERS/DRIVERS/" + uid + "/PlanValidity/ENDDATE", TestSupport.date(4));
        screen = open();
        assertFalse(screen.dialog.isShowing());
        nextStarted(screen, DriverMapActivity.class);
    }

    @Test
    public void callSupportAsksForThePermissionThenCallsTheServerNumber() {
        TestSupport.offline();
        DriverVerificationActivity screen = open();
        assertEquals("Internet Not Connected. Please switch on the internet", TestSupport.snackbarText(screen));
        screen.findViewById(R.id.callImageButton).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request but never answers it, so the test delivers
        // the denial by hand with request code 1.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Provide Permission to Call", TestSupport.snackbarText(screen));

        // Once the permission is granted, the other call control starts the ACTION_CALL intent
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.callSupportTextView).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+910000000000", call.getDataString());
    }
}
