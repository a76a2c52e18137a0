/* Stand-in for Google Maps' Marker (see SupportMapFragment): a point on the map's marker list. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapMarkers;
    private final LatLng position;

    public Marker(List<Marker> mapMarkers, LatLng position) {
        this.mapMarkers = mapMarkers;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public void showInfoWindow() {
        // Nothing is drawn, so there is no window to show.
    }
}
