/*
 * Stand-in for the phone's location API (JSR-179, javax.microedition.location), which no
 * registry serves. The location hardware is a device: the stand-in provider calls this listener
 * with the positions of a track computed on this machine.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
