/*
 * Gathers the helpers the Robolectric tests share: draining or advancing the main looper, reading
 * and writing the Firebase database, signing a driver in with the code read back from the log,
 * checking which activity was started, and putting the map screen into a known state. Database
 * calls deliver their callbacks only when the main looper runs, so write and read idle it before
 * returning. The map helpers build on each other: mapController writes the driver's data, openMap
 * returns its activity, and onlineMap adds location, a first fix and the working switch.
 */
package com.torlarel.kikupartner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the tests share: the host's part (Firebase start), sign-in by the logged code, database reads. */
final class TestSupport {

    private TestSupport() {
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long seconds) {
        // Advances the main looper's clock and runs the tasks that come due, so delayed posts such
        // as the login screen's loading step fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The code the Auth stand-in "texted" last, read from its log tag. */
    static String lastSmsCode() {
        // Throws if no code was logged yet, and group fails if the last entry holds no standalone
        // six-digit number.
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthSms");
        Matcher matcher = Pattern.compile("\\b(\\d{6})\\b").matcher(sms.get(sms.size() - 1).msg);
        matcher.find();
        return matcher.group(1);
    }

    /** Starts Firebase as the launcher does, and signs the driver in by phone code; returns the uid. */
    static String signIn(String digits) {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        final String[] verificationId = new String[1];
        // Uses no activity and a 60 second timeout; only onCodeSent matters, since it hands back
        // the id the credential needs.
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+91" + digits, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }
                });
        // onCodeSent runs during this idle, so verificationId stays null before it.
        idle();
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId[0], lastSmsCode()));
        // Sign-in completes on the looper; if the code was refused, getCurrentUser is null and the
        // next line throws.
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    static void write(String path, Object value) {
        // A null value deletes the node, which the cancel test relies on.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        final Object[] value = new Object[1];
        // The single-value listener answers once; a missing node and onCancelled both leave the
        // result null.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static String date(int daysFromToday) {
        // Returns the local date in yyyy-MM-dd form, shifted by the given days, for example 30
        // days on for a plan end.
        return LocalDate.now().plusDays(daysFromToday).toString();
    }

    /** The activity the given one started last, checked to be of the expected class. */
    static Intent nextStarted(Activity activity, Class<?> expected) {
        // Takes the started intent off the activity's queue, so a second call sees the next start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the activity the given one started last, as Android would. */
    static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStarted(activity, expected)).setup().get();
    }

    static String snackbarText(Activity activity) {
        // Idles first so that a snackbar posted by the last action is on screen; null means none
        // was shown.
        idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Takes the device's network away, as flight mode would. */
    static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity checks fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** Opens the map for a driver of that service (none when null) whose plan runs 30 more days. */
    static ActivityController<DriverMapActivity> mapController(String uid, String service) {
        // Writes NAME, SERVICE and an ENDDATE 30 days ahead before the map starts, so the map
        // finds a registered driver with a running plan.
        write("USERS/DRIVERS/" + uid + "/Driver-Info/NAME", "Ravi");
        write("USERS/DRIVERS/" + uid + "/Driver-Info/SERVICE", service);
        write("USERS/DRIVERS/" + uid + "/PlanValidity/ENDDATE", date(30));
        ActivityController<DriverMapActivity> controller = Robolectric.buildActivity(DriverMapActivity.class).setup();
        idle();
        return controller;
    }

    static DriverMapActivity openMap(String uid, String service) {
        return mapController(uid, service).get();
    }

    static void grantLocation(DriverMapActivity map) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grants the permission, then delivers the result the map would get after asking, with
        // request code 1.
        map.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix, as the device would report it a second after the last (the map asks for one a second). */
    static void fix(double latitude, double longitude) {
        // Waiting a second first keeps successive fixes a second apart, matching the map's
        // one-per-second request.
        idleFor(1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Wall time and elapsed realtime are both set to now, so the fix reads as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** The map, with location allowed, a first fix, and the working switch on. */
    static DriverMapActivity onlineMap(String uid, String service) {
        return goOnline(openMap(uid, service));
    }

    static DriverMapActivity goOnline(DriverMapActivity map) {
        grantLocation(map);
        // The first fix matches the pickup point RideTest uses.
        fix(12.9716, 77.5946);
        map.workingSwitch.setChecked(true);
        idle();
        // Fails if the map refused to go online.
        assertTrue(map.workingSwitch.isChecked());
        return map;
    }
}
