/*
 * Stand-in for the phone's location API (JSR-179, javax.microedition.location), which no
 * registry serves. The location hardware is a device: this plain stand-in only carries what the
 * program calls. Thrown by LocationProvider.getInstance when no location method can be used.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException() {
        super();
    }

    public LocationException(String s) {
        super(s);
    }
}
