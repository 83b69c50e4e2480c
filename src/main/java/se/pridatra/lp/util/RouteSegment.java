package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.RequestLoader;

/**
 * A stretch of a route that a route traffic report covers, as metres along the route from its
 * start. Read by TrafficReport; the server sends none in area mode.
 */
public class RouteSegment {
    public int startDist;
    public int endDist;

    public RouteSegment(DataInputStream stream) throws IOException {
        // Start is read before end.
        startDist = stream.readInt();
        endDist = stream.readInt();
        // Always counted as network data, whatever the countBytes setting of a DataReader.
        RequestLoader.bytesTransferred += 8;
    }
}
