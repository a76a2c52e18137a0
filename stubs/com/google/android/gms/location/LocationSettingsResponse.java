/* Stand-in for fused location's LocationSettingsResponse (see LocationServices): settings are satisfied. */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
