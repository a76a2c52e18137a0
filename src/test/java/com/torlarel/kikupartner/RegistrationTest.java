/*
 * Drives the driver registration screen of a signed-in driver through Robolectric. Each test fills
 * the screen's inputs, picks a service in the spinner and clicks register, then reads back what
 * was saved in the database under the driver's uid. The tests cover a per-km service, a bus
 * service that needs two stops instead of a fare, and a service that needs neither. They also
 * cover the order in which empty fields are reported. Every click is followed by draining the main
 * looper, because saving and starting the next screen run as posted work.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.idle;
import static com.torlarel.kikupartner.TestSupport.nextStarted;
import static com.torlarel.kikupartner.TestSupport.read;
import static com.torlarel.kikupartner.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.libraries.places.widget.AutocompleteSupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class RegistrationTest extends SignedInDriver {

    /**
     * Spinner positions handed to setSelection, not database values: position 1 saves SERVICE as
     * AUTO and position 6 saves it as CITYBUS.
     */
    private static final int AUTO = 1, CITY_BUS = 6, RENTAL = 5;

    private DriverRegistrationActivity screen;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(DriverRegistrationActivity.class).setup().get();
    }

    /**
     * The screen's selection listener only runs once the main looper is drained, and it is what
     * shows or hides the fare and bus-stop layouts.
     */
    private void choose(int service) {
        screen.serviceSpinner.setSelection(service);
        idle();
    }

    private void register() {
        screen.findViewById(R.id.registerButton).performClick();
        idle();
    }

    /**
     * The cast requires the fragment's root view to be the search text field itself; the DONE
     * action makes it take the typed name as the chosen place.
     */
    private static void typePlace(AutocompleteSupportFragment fragment, String name) {
        EditText input = (EditText) fragment.getView();
        input.setText(name);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private void fillDriver() {
        screen.nameInput.setText("Ravi");
        screen.emailInput.setText("ravi@example.com");
        screen.vehicleNoInput.setText("KA01AB1234");
    }

    @Test
    public void registeringSavesDriverInfoStartsThePlanAndOpensVerification() {
        fillDriver();
        choose(AUTO);
        // The padding checks trimming: the saved FarePerKm is "13", not " 13 ".
        screen.fareInput.setText(" 13 ");
        register();

        Map<?, ?> info = (Map<?, ?>) read("USERS/DRIVERS/" + uid + "/Driver-Info");
        assertEquals("Ravi", info.get("NAME"));
        assertEquals("ravi@example.com", info.get("EMAIL"));
        assertEquals("KA01AB1234", info.get("VEHICLENO"));
        // The phone comes from sign-in, not from the form: SignedInDriver signs in with
        // 9876543210, which is sent with the +91 prefix.
        assertEquals("+919876543210", info.get("PHONE"));
        assertEquals("YES", info.get("KARNATAKA"));
        assertEquals("AUTO", info.get("SERVICE"));
        assertEquals("13", info.get("FarePerKm"));
        assertFalse(info.containsKey("ROUTE"));
        // Registering writes only today's date as STARTDATE; no ENDDATE is set yet.
        assertEquals(TestSupport.date(0), read("USERS/DRIVERS/" + uid + "/PlanValidity/STARTDATE"));
        assertNull(read("USERS/DRIVERS/" + uid + "/PlanValidity/ENDDATE"));
        nextStarted(screen, DriverVerificationActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fieldsAreCheckedInOrder() {
        // Each click stops at the first missing field, so filling the fields one at a time walks
        // through every message in order.
        register();
        assertEquals("Name field is Empty!", screen.nameInput.getError());
        screen.nameInput.setText("Ravi");
        register();
        assertEquals("Email Id field is Empty!", screen.emailInput.getError());
        screen.emailInput.setText("ravi@example.com");
        register();
        assertEquals("Vehicle No field is Empty!", screen.vehicleNoInput.getError());
        screen.vehicleNoInput.setText("KA01AB1234");
        register();
        assertEquals("Select a Service Type that You will Provide!", ShadowToast.getTextOfLatestToast());

        choose(AUTO);
        assertTrue(shown(screen.fareLayout));
        assertFalse(shown(screen.busServiceLayout));
        register();
        assertEquals("Enter Your Fare in Rs per km (eg- 13)", screen.fareInput.getError());

        choose(RENTAL);
        assertFalse(shown(screen.fareLayout));
        assertFalse(shown(screen.busServiceLayout));
        // Going offline only once every field is valid shows that the internet check runs after
        // validation and blocks both the save and the next screen.
        TestSupport.offline();
        register();
        assertEquals("Internet Not Connected. Please switch on the internet", TestSupport.snackbarText(screen));
        assertNull(read("USERS/DRIVERS/" + uid + "/Driver-Info"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void busDriversNeedBothStopsAndSaveTheRoute() {
        fillDriver();
        choose(CITY_BUS);
        assertTrue(shown(screen.busServiceLayout));
        assertFalse(shown(screen.fareLayout));
        register();
        assertEquals("First Bus Stop Place Name is Required!", ShadowToast.getTextOfLatestToast());
        typePlace(screen.pickupFragment, "Majestic");
        register();
        assertEquals("Last Bus Stop Place Name is Required!", ShadowToast.getTextOfLatestToast());
        typePlace(screen.destinationFragment, "Hebbal");
        register();

        Map<?, ?> info = (Map<?, ?>) read("USERS/DRIVERS/" + uid + "/Driver-Info");
        assertEquals("CITYBUS", info.get("SERVICE"));
        assertEquals("Majestic to Hebbal", info.get("ROUTE"));
        assertEquals("Majestic", info.get("FIRSTSTOP"));
        assertEquals("Hebbal", info.get("LASTSTOP"));
        assertFalse(info.containsKey("FarePerKm"));
        nextStarted(screen, DriverVerificationActivity.class);
    }
}
