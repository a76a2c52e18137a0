/*
 * Robolectric tests for DriverPlanCheckoutActivity, covering the plan cards, the UPI payment round
 * trip and what a payment result does to PlanValidity/ENDDATE. The canBeCancelled extra decides
 * whether back leads to the map or only closes the screen. installUpiApp registers a fake payer
 * and chooser in the shadow package manager so the screen finds a UPI handler. Payer replies are
 * delivered with receiveResult as the result of the chooser intent.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.idle;
import static com.torlarel.kikupartner.TestSupport.idleFor;
import static com.torlarel.kikupartner.TestSupport.nextStarted;
import static com.torlarel.kikupartner.TestSupport.read;
import static com.torlarel.kikupartner.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class PlanCheckoutTest extends SignedInDriver {


    private DriverPlanCheckoutActivity open(String canBeCancelled) {
        // canBeCancelled is passed as the string YES or NO; idle lets the screen's startup reads
        // finish before the test inspects it.
        DriverPlanCheckoutActivity screen = Robolectric.buildActivity(DriverPlanCheckoutActivity.class,
                new Intent().putExtra("canBeCancelled", canBeCancelled)).setup().get();
        idle();
        return screen;
    }

    /**
     * Returns the drawable resource a view's background was inflated from, or 0 when it has none,
     * so highlighting can be compared by id.
     */
    private static int resource(View view) {
        Drawable background = view.getBackground();
        return background == null ? 0 : shadowOf(background).getCreatedFromResId();
    }

    /** Plays the UPI app (and Android's chooser, which lists it): both resolve from now on. */
    private static void installUpiApp() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String[][] handlers = {{"in.upi.payer", "in.upi.payer.PayActivity", Intent.ACTION_VIEW},
                {"android", "com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER}};
        for (String[] handler : handlers) {
            ComponentName component = new ComponentName(handler[0], handler[1]);
            packageManager.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(handler[2]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (handler[2].equals(Intent.ACTION_VIEW)) {
                filter.addDataScheme("upi");
            }
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    /** Confirms the chosen plan and returns the upi://pay request handed to the chooser. */
    private static Intent confirm(DriverPlanCheckoutActivity screen) {
        screen.confirmPlanButton.performClick();
        // Payment is started for a result, so the payer's answer comes back through the activity
        // result path.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Pay using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser;
    }

    private static void upiAnswers(DriverPlanCheckoutActivity screen, Intent chooser, int resultCode, String response) {
        // A null response sends no data intent at all, unlike a reply whose response text reports
        // failure.
        shadowOf(screen).receiveResult(chooser, resultCode, response == null ? null : new Intent().putExtra("response", response));
        idle();
    }

    @Test
    public void plansShowAndTheChosenOneMoves() {
        DriverPlanCheckoutActivity screen = open("NO");
        assertEquals("30 DAYS PLAN", screen.plan1DaysText.getText().toString());
        assertEquals("Rs 499", screen.plan1PriceText.getText().toString());
        // Only the 30-day card shows a struck-out price; the 180-day card has no strike
        // background.
        assertEquals("Rs 599", screen.plan1CancelledText.getText().toString());
        assertEquals(R.drawable.cancel_text_background, resource(screen.plan1CancelledText));
        assertEquals("180 DAYS PLAN", screen.plan3DaysText.getText().toString());
        assertEquals(0, resource(screen.plan3CancelledText));
        assertTrue(shown(screen.confirmPlanButton));
        // The 30-day plan is selected on open and carries the black border.
        assertEquals("30", screen.selectedPlanType);
        assertEquals(R.drawable.ic_custom_background_black_border, resource(screen.plan1Layout));

        // Tapping the 90-day card selects it at 1299 and moves the border off plan1.
        screen.plan2Layout.performClick();
        assertEquals("90", screen.selectedPlanType);
        assertEquals("1299", screen.selectedPlanValue);
        assertEquals(R.drawable.ic_custom_background_black_border, resource(screen.plan2Layout));
        assertEquals(R.drawable.square_edit_textbox_white_background, resource(screen.plan1Layout));

        // With canBeCancelled NO the back button is hidden, and system back just finishes without
        // starting the map.
        assertFalse(shown(screen.backButton));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void paidPlanExtendsTheEndDateAndOpensTheMap() {
        DriverPlanCheckoutActivity screen = open("YES");
        screen.confirmPlanButton.performClick();
        // Before any UPI app resolves, confirming only shows a toast.
        assertEquals("No UPI app found, please install GooglePay or Paytm", ShadowToast.getTextOfLatestToast());

        installUpiApp();
        screen.plan2Layout.performClick();
        Intent chooser = confirm(screen);
        Uri pay = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("upi", pay.getScheme());
        assertEquals("driverplans@upi", pay.getQueryParameter("pa"));
        assertEquals("Driver Plans", pay.getQueryParameter("pn"));
        assertEquals("90DaysPlan", pay.getQueryParameter("tn"));
        assertEquals("1299", pay.getQueryParameter("am"));
        assertEquals("INR", pay.getQueryParameter("cu"));

        // A response with Status=SUCCESS counts as paid: the dialog shows, ENDDATE lands 90 days
        // from today and the map opens.
        upiAnswers(screen, chooser, Activity.RESULT_OK, "txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R1");
        assertTrue(screen.dialog.isShowing());
        assertEquals(TestSupport.date(90), read("USERS/DRIVERS/" + uid + "/PlanValidity/ENDDATE"));
        nextStarted(screen, DriverMapActivity.class);
        assertTrue(screen.isFinishing());

        // Days still left are kept: a second 30-day plan starts where the first ends.
        screen = open("YES");
        // The second checkout keeps the default 30-day plan, and a bare Status=SUCCESS is enough:
        // 90 + 30 gives 120 days.
        upiAnswers(screen, confirm(screen), Activity.RESULT_OK, "Status=SUCCESS");
        assertEquals(TestSupport.date(120), read("USERS/DRIVERS/" + uid + "/PlanValidity/ENDDATE"));
    }

    @Test
    public void failedCancelledOrUnofferedPaymentsGrantNothing() {
        installUpiApp();
        DriverPlanCheckoutActivity screen = open("NO");
        // A FAILURE status shows the dialog, which closes itself once time passes.
        upiAnswers(screen, confirm(screen), Activity.RESULT_OK, "txnId=T1&Status=FAILURE");
        assertTrue(screen.dialog.isShowing());
        idleFor(2);
        assertFalse(screen.dialog.isShowing());

        // A cancelled payer with no data shows no dialog.
        upiAnswers(screen, confirm(screen), Activity.RESULT_CANCELED, null);
        assertFalse(screen.dialog.isShowing());

        // Calling the success path directly with an amount that matches no plan writes no ENDDATE
        // and keeps the screen open.
        screen.selectedPlanValue = "1";
        screen.reportPaymentSuccess();
        idle();
        assertNull(read("USERS/DRIVERS/" + uid + "/PlanValidity/ENDDATE"));
        assertFalse(screen.isFinishing());

        // Offline, confirming stops at the snackbar and starts no payment.
        TestSupport.offline();
        screen.confirmPlanButton.performClick();
        assertEquals("Internet Not Connected. Please switch on the internet", TestSupport.snackbarText(screen));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void backLeadsToTheMapWhenThePlanCanWaitAndSupportCanBeCalled() {
        DriverPlanCheckoutActivity screen = open("YES");
        assertTrue(shown(screen.backButton));
        // With canBeCancelled YES, back leads to the map.
        screen.onBackPressed();
        nextStarted(screen, DriverMapActivity.class);

        // Granted up front, so the support button places a call at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.callImageButton).performClick();
        assertEquals("tel:+910000000000", shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
