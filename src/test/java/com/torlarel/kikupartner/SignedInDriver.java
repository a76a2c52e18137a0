package com.torlarel.kikupartner;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests of the screens behind sign-in: the driver has signed in by phone code first. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedInDriver {

    protected String uid;

    @Before
    public void signIn() {
        uid = TestSupport.signIn("9876543210");
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }
}
