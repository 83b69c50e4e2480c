/*
 * Stand-in for the phone's location API (JSR-179, javax.microedition.location), which no
 * registry serves. The location hardware is a device: this plain stand-in holds a position of
 * the track the stand-in LocationProvider computes. (In JSR-179 getLatitude and getLongitude are
 * inherited from Coordinates.)
 */
package javax.microedition.location;

public class QualifiedCoordinates {
    private double latitude;
    private double longitude;
    private float horizontalAccuracy;

    /**
     * Unlike JSR-179's public constructor, this takes no altitude and checks no ranges.
     */
    QualifiedCoordinates(double latitude, double longitude, float horizontalAccuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.horizontalAccuracy = horizontalAccuracy;
    }

    /** Degrees, positive north. */
    public double getLatitude() {
        return latitude;
    }

    /** Degrees, positive east. */
    public double getLongitude() {
        return longitude;
    }

    /** Metres, or NaN when not known. */
    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
