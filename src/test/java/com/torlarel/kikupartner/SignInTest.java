/*
 * Exercises the phone sign-in screen with no driver signed in beforehand. The screen shows a
 * loading layout first, then asks for a number and sends a code, which the tests read from the
 * PhoneAuthSms log, and then checks the code. A correct code leads to registration, or to
 * verification once the driver has saved info. Bad numbers, missing or wrong codes and a lost
 * network keep the driver on the screen.
 */
package com.torlarel.kikupartner;

import static com.torlarel.kikupartner.TestSupport.idle;
import static com.torlarel.kikupartner.TestSupport.idleFor;
import static com.torlarel.kikupartner.TestSupport.lastSmsCode;
import static com.torlarel.kikupartner.TestSupport.nextStarted;
import static com.torlarel.kikupartner.TestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void tearDown() {
        // Dropping the Firebase instances keeps one test's signed-in user from reaching the next.
        FirebaseApp.clearInstancesForTest();
    }

    private DriverLoginActivity launchPastSplash() {
        DriverLoginActivity login = Robolectric.buildActivity(DriverLoginActivity.class).setup().get();
        assertTrue(shown(login.loadingLayout));
        // Six seconds of simulated time carry the screen past its loading layout.
        idleFor(6);
        assertFalse(shown(login.loadingLayout));
        assertTrue(shown(login.otpLayout));
        return login;
    }

    private void sendCode(DriverLoginActivity login, String digits) {
        login.phoneNumberField.setText(digits);
        login.sendOtpButton.performClick();
        idle();
    }

    @Test
    public void codeSignsInToRegistrationThenToVerificationOnceRegistered() {
        DriverLoginActivity login = launchPastSplash();
        sendCode(login, "9876543210");
        assertEquals("Verification Code is sent to your number", ShadowToast.getTextOfLatestToast());
        // After sending, the code field and toolbar replace the number field.
        assertTrue(shown(login.otpField));
        assertTrue(shown(login.toolbar));
        assertFalse(shown(login.phoneNumberField));

        login.otpField.setText(lastSmsCode());
        login.verifyOtpButton.performClick();
        idle();
        nextStarted(login, DriverRegistrationActivity.class);
        assertTrue(login.isFinishing());

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> info = new HashMap<>();
        info.put("NAME", "Ravi");
        TestSupport.write("USERS/DRIVERS/" + uid + "/Driver-Info", info);
        // A fresh launch with the user still signed in and Driver-Info present skips registration.
        DriverLoginActivity again = Robolectric.buildActivity(DriverLoginActivity.class).setup().get();
        idle();
        nextStarted(again, DriverVerificationActivity.class);
    }

    @Test
    public void refusedCodesAndNumbersKeepTheDriverOnTheScreen() {
        DriverLoginActivity login = launchPastSplash();
        sendCode(login, "123");
        assertEquals("Invalid Phone Number", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(login.phoneNumberField));

        sendCode(login, "9876543210");
        login.verifyOtpButton.performClick();
        assertEquals("Please enter the OTP sent to your number", ShadowToast.getTextOfLatestToast());

        // Picks a code that is sure to differ from the one sent.
        String wrong = lastSmsCode().equals("000000") ? "111111" : "000000";
        login.otpField.setText(wrong);
        login.verifyOtpButton.performClick();
        idle();
        assertEquals("Invalid Code", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A rejected code leaves no signed-in user.
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        // Back resets the screen to number entry with both fields emptied.
        login.findViewById(R.id.backImageButton).performClick();
        assertTrue(shown(login.phoneNumberField));
        assertFalse(shown(login.otpField));
        assertFalse(shown(login.toolbar));
        assertEquals("", login.phoneNumberField.getText().toString());
        assertEquals("", login.otpField.getText().toString());

        TestSupport.offline();
        // Comparing the count of log entries before and after shows that no code was sent while
        // offline.
        int codesSent = ShadowLog.getLogsForTag("PhoneAuthSms").size();
        sendCode(login, "9876543210");
        assertEquals("Internet Not Connected. Please switch on the internet", TestSupport.snackbarText(login));
        assertEquals(codesSent, ShadowLog.getLogsForTag("PhoneAuthSms").size());
        assertTrue(shown(login.phoneNumberField));
    }
}
