/*
 * Robolectric tests for DriverProfileActivity, covering how Driver-Info fills the form, the order
 * in which fields are validated and what an update writes. open seeds Driver-Info with fixed
 * values plus pairs from more, builds the screen and idles so the Firebase read has filled the
 * form. update clicks the button and idles so any write has landed before read checks the tree.
 * Fare fields belong to per-km services, and stop fields with a route belong to CITYBUS.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.idle;
import static com.torlarel.kikupartner.TestSupport.read;
import static com.torlarel.kikupartner.TestSupport.shown;
import static com.torlarel.kikupartner.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class ProfileTest extends SignedInDriver {


    private DriverProfileActivity open(String service, String... more) {
        Map<String, Object> info = new HashMap<>();
        info.put("NAME", "Ravi");
        info.put("EMAIL", "ravi@example.com");
        info.put("VEHICLENO", "KA01AB1234");
        info.put("PHONE", "+919876543210");
        info.put("KARNATAKA", "NO");
        info.put("VERIFIED", "YES");
        info.put("SERVICE", service);
        // more is read in pairs, e.g. FarePerKm, 13 becomes one entry; an odd count throws on the
        // last key.
        for (int i = 0; i < more.length; i += 2) {
            info.put(more[i], more[i + 1]);
        }
        write("USERS/DRIVERS/" + uid + "/Driver-Info", info);
        DriverProfileActivity screen = Robolectric.buildActivity(DriverProfileActivity.class).setup().get();
        idle();
        return screen;
    }

    private static void update(DriverProfileActivity screen) {
        screen.findViewById(R.id.updateButton).performClick();
        idle();
    }

    @Test
    public void formLoadsAndUpdateKeepsWhatItDoesNotShow() {
        DriverProfileActivity screen = open("AUTO", "FarePerKm", "13");
        assertEquals("Ravi", screen.nameField.getText().toString());
        assertEquals("ravi@example.com", screen.emailField.getText().toString());
        assertEquals("KA01AB1234", screen.vehicleNoField.getText().toString());
        assertEquals("+919876543210", screen.phoneTextView.getText().toString());
        assertEquals("AUTO", screen.serviceTypeTextView.getText().toString());
        assertEquals("NO", screen.karnatakaSpinner.getSelectedItem());
        // AUTO shows the fare section and hides the bus stops.
        assertTrue(shown(screen.fareLayout));
        assertFalse(shown(screen.busServiceLayout));
        assertEquals("13", screen.fareField.getText().toString());

        screen.nameField.setText("Ravi Kumar");
        screen.fareField.setText("15");
        update(screen);
        // Update writes the edited fields and keeps keys the form does not edit, such as PHONE and
        // VERIFIED.
        Map<?, ?> info = (Map<?, ?>) read("USERS/DRIVERS/" + uid + "/Driver-Info");
        assertEquals("Ravi Kumar", info.get("NAME"));
        assertEquals("15", info.get("FarePerKm"));
        assertEquals("AUTO", info.get("SERVICE"));
        assertEquals("+919876543210", info.get("PHONE"));
        assertEquals("YES", info.get("VERIFIED"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fieldsAreCheckedInOrder() {
        DriverProfileActivity screen = open("SEDAN");
        screen.nameField.setText("");
        update(screen);
        assertEquals("Name field is Empty!", screen.nameField.getError());
        screen.nameField.setText("Ravi");
        screen.emailField.setText("");
        update(screen);
        assertEquals("Email Id field is Empty!", screen.emailField.getError());
        screen.emailField.setText("ravi@example.com");
        screen.vehicleNoField.setText("");
        update(screen);
        assertEquals("Vehicle No field is Empty!", screen.vehicleNoField.getError());
        screen.vehicleNoField.setText("KA01AB1234");
        update(screen);
        assertEquals("Enter Your Fare in Rs per km (eg- 13)", screen.fareField.getError());
        assertFalse(screen.isFinishing());

        // With the placeholder service text, the update is refused with a connection message and
        // the screen stays open.
        screen.serviceTypeTextView.setText("YOUR SERVICE TYPE");
        update(screen);
        assertEquals("Internet Connection Issue. Please check your internet", TestSupport.snackbarText(screen));
        assertFalse(screen.isFinishing());

        TestSupport.idleFor(4);  // the snackbar goes
        screen.serviceTypeTextView.setText("SEDAN");
        screen.fareField.setText("13");
        // All fields are valid now, so only the lost network blocks the update.
        TestSupport.offline();
        update(screen);
        assertEquals("Internet Not Connected. Please switch on the internet", TestSupport.snackbarText(screen));
        assertFalse(screen.isFinishing());

        // The back button just finishes the screen.
        screen.findViewById(R.id.backButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aBusDriverChangingAStopGetsTheNewRoute() {
        DriverProfileActivity screen = open("CITYBUS", "FIRSTSTOP", "Majestic", "LASTSTOP", "Hebbal", "ROUTE", "Majestic to Hebbal");
        assertTrue(shown(screen.busServiceLayout));
        assertFalse(shown(screen.fareLayout));
        // The last-stop field is the destination fragment's view; IME done commits the typed stop
        // before update.
        EditText lastStop = (EditText) screen.destinationFragment.getView();
        assertEquals("Hebbal", lastStop.getText().toString());
        lastStop.setText("Yelahanka");
        lastStop.onEditorAction(EditorInfo.IME_ACTION_DONE);
        update(screen);
        Map<?, ?> info = (Map<?, ?>) read("USERS/DRIVERS/" + uid + "/Driver-Info");
        // ROUTE is rebuilt from first and last stop, here Majestic to Yelahanka.
        assertEquals("Majestic to Yelahanka", info.get("ROUTE"));
        assertEquals("Yelahanka", info.get("LASTSTOP"));
        // A bus profile saves no FarePerKm.
        assertNull(info.get("FarePerKm"));
    }
}
