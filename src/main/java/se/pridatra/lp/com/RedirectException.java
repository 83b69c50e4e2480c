package se.pridatra.lp.com;

import java.io.IOException;

/**
 * Thrown while opening a connection when the server answers 302 or 307; carries the Location
 * header so the request can be run again against it.
 */
public class RedirectException extends IOException {

    private String location;

    public RedirectException(String location) {
        super("Redirect to " + location);
        // May be null when the reply had no Location header; the message then reads "Redirect to
        // null".
        this.location = location;
    }

    /**
     * @return the redirect target, or null when the reply had no Location header
     */
    public String getLocation() {
        return location;
    }
}
