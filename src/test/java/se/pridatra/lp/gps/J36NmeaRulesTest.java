/*
 * Unit tests for GpsReceiver's checksum check and its $GPRMC and $GPGGA parsing, run without a
 * device. host overrides handlePositionInternal to log each fix, time and date into handed, so a
 * test inspects exactly what the receiver passed on. JUnit creates a new instance for each test,
 * so handed, host and receiver start fresh every time.
 */
package se.pridatra.lp.gps;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.pridatra.lp.util.GpsFix;

/** J36 rules: NMEA checksum and $GPRMC/$GPGGA parsing in GpsReceiver (no device, no emulator). */
public class J36NmeaRulesTest {
    final List<Object[]> handed = new ArrayList<Object[]>();
    final PositionTracker host = new PositionTracker() {
        protected void handlePositionInternal(GpsFix fix, String time, String date, boolean deliver) {
            handed.add(new Object[] { fix, time, date });
        }
    };
    final GpsReceiver receiver = new GpsReceiver(host) { };

    /** The sentence with its "*hh" checksum. */
    static String nmea(String body) {
        // XORs from index 1, skipping the leading '$'. For "$GP*00" the real sum would be 'G'
        // (0x47) XOR 'P' (0x50), which is 0x17.
        int x = 0;
        for (int i = 1; i < body.length(); i++)
            x ^= body.charAt(i);
        return body + "*" + String.format("%02X", x);
    }

    @Test
    public void checksum() {
        String s = nmea("$GPRMC,120000,A,5954.8340,N,01045.1320,E,0.0,45.0,010624,,");
        assertTrue(receiver.verifyChecksum(s));
        String lower = nmea("$GPRMC,120000,A,5954.8340,N,01045.1320,E,0.0,46.0,010624,,");
        // Lower-cases the whole sentence, then restores the prefix, so only the checksum's hex
        // letters stay lower case.
        assertTrue(lower, receiver.verifyChecksum(lower.toLowerCase().replace("$gprmc,120000,a,5954.8340,n,01045.1320,e", "$GPRMC,120000,A,5954.8340,N,01045.1320,E")));
        char last = s.charAt(s.length() - 1);
        // Swaps the last checksum digit for a different one.
        assertFalse(receiver.verifyChecksum(s.substring(0, s.length() - 1) + (last == '0' ? '1' : '0')));
        assertFalse(receiver.verifyChecksum(s.substring(0, s.length() - 3)));   // no checksum
        assertFalse(receiver.verifyChecksum("$GP*00"));
    }

    @Test
    public void rmcValidAndInvalid() {
        host.lastPosition.heading = 77;
        assertTrue(receiver.handleSentence(nmea("$GPRMC,120000,A,5954.8340,S,01045.1320,W,0.0,45.0,010624,,"), false, false));
        GpsFix f = (GpsFix) handed.get(0)[0];
        // Coordinates are in hundred-thousandths of a degree: 59°54.8340' is 59 + 54.834/60 =
        // 59.9139°, so 5991390, made negative by S. In the same way 010°45.1320' W gives -1075220.
        assertEquals(-5991390, f.lat);
        assertEquals(-1075220, f.lon);
        assertEquals(0, f.fixType);
        // Speed 0.0 keeps host.lastPosition's heading of 77 instead of the sentence's 45.0.
        assertEquals(77, f.heading);                // standing still: the previous heading
        assertEquals("120000", handed.get(0)[1]);
        assertEquals("010624", handed.get(0)[2]);
        host.lastPosition = f;
        assertTrue(receiver.handleSentence(nmea("$GPRMC,120001,V,,,,,,,010624,,"), false, false));
        assertSame(f, handed.get(1)[0]);            // no fix: the previous position, marked stale
        assertEquals(1, f.fixType);
        // Status V passes on no time.
        assertNull(handed.get(1)[1]);
    }

    @Test
    public void ggaSetsPrecisionAndGivesFixOnlyWhenAsked() {
        String gga = nmea("$GPGGA,120000,5954.8340,N,01045.1320,E,1,07,1.3,50.0,M,40.0,M,,");
        // Without the first flag a GGA returns false and hands nothing on.
        assertFalse(receiver.handleSentence(gga, false, false));
        assertTrue(handed.isEmpty());               // only HDOP and satellites kept
        receiver.handleSentence(gga, true, false);
        GpsFix f = (GpsFix) handed.get(0)[0];
        assertEquals(5991390, f.lat);
        assertEquals(1075220, f.lon);
        // HDOP 1.3 is kept in tenths: 13.
        assertEquals(13, f.precision);
        assertEquals(7, f.satellites);
        host.lastPosition = f;
        // Quality 0 means no fix, so the previous fix object is handed again with fixType 1.
        receiver.handleSentence(nmea("$GPGGA,120001,,,,,0,00,,,M,,M,,"), true, false);
        assertEquals(1, ((GpsFix) handed.get(1)[0]).fixType);
        assertSame(f, handed.get(1)[0]);            // no fix: the previous position resent
    }
}
