/*
 * Stand-in for the Places SDK (com.google.android.libraries.places), whose suggestions come from
 * Google's servers: no server is asked, and the place the user gets is the name they typed.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    /** The key would be checked by Google's servers; none is asked here. */
    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
