/* Stand-in for the Places SDK's Place (see Places): a place known by its name. */
package com.google.android.libraries.places.api.model;

public abstract class Place {

    public enum Field {
        ID, NAME, LAT_LNG, ADDRESS
    }

    public abstract String getName();
}
