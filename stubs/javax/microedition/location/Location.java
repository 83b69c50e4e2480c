/*
 * Stand-in for the phone's location API (JSR-179, javax.microedition.location), which no
 * registry serves. The location hardware is a device: this plain stand-in is one point of the
 * track the stand-in LocationProvider computes on this machine.
 */
package javax.microedition.location;

public class Location {
    private QualifiedCoordinates coordinates;
    private float speed;
    private float course;
    private long timestamp;
    private String nmea;

    /**
     * Package-private and takes every value; JSR-179 has only a protected no-argument constructor.
     */
    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp, String nmea) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.nmea = nmea;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    /** Metres per second, or NaN when not known. */
    public float getSpeed() {
        return speed;
    }

    /** Degrees clockwise from true north, or NaN when not known. */
    public float getCourse() {
        return course;
    }

    /** Milliseconds since 1970-01-01 UTC. */
    public long getTimestamp() {
        return timestamp;
    }

    /** NMEA sentences for "application/X-jsr179-location-nmea", otherwise null. */
    public String getExtraInfo(String mimetype) {
        return "application/X-jsr179-location-nmea".equals(mimetype) ? nmea : null;
    }
}
