/*
 * Finds the launcher activity by asking the package manager for MAIN/LAUNCHER activities in this
 * package. It starts that activity under Robolectric, idles, and prints every visible text view in
 * its window. FirebaseApp instances are cleared after the run so a later Robolectric test can
 * initialize Firebase again.
 */
package com.torlarel.kikupartner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (not part of the test run): starts the activity that the manifest
 * names as launcher in Robolectric, lets the splash pass and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; a package without a launcher entry fails here with an index
        // error.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // asSubclass fails at once if the manifest names a class that is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        TestSupport.idleFor(6);
        System.out.println("== " + activityClass.getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first walk; a view that is not VISIBLE is skipped together with its whole subtree.
     * Buttons and edit texts are TextViews too, so each prints its class, text and any hint, e.g.
     * [EditText] Ravi (Name).
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.getText() + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
