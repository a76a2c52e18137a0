/* Stand-in for Google Maps' CameraPosition (see SupportMapFragment). */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /** A builder that starts from the given position. */
    public static Builder builder(CameraPosition camera) {
        return new Builder(camera);
    }

    /**
     * Unlike the Maps SDK's builder, this one has no target or tilt setter, so both keep the
     * starting position's values.
     */
    public static final class Builder {

        private final LatLng target;
        private float zoom;
        private final float tilt;
        private float bearing;

        Builder(CameraPosition camera) {
            target = camera.target;
            zoom = camera.zoom;
            tilt = camera.tilt;
            bearing = camera.bearing;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
