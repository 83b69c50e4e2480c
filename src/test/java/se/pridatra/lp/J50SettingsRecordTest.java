package se.pridatra.lp;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** J50 rules of the stored settings (record 4): Settings.serialize / load / isFirstRun, without a device. */
public class J50SettingsRecordTest {
    /** Non-default values in the head, middle and tail of the record. */
    static void setSome() {
        // Reset first so only these fields differ from the defaults.
        Settings.resetDefaults();
        Settings.termsAccepted = true;
        Settings.upgradeUrl = "http://portal.example/up";
        Settings.reportInterval = 30000;
        Settings.backlightAlwaysOn = true;
        Settings.backlightLevel = 70;
        Settings.routeType = 2;
        Settings.poiMode = 5200;
        Settings.photoBoxAlerts = true;
        Settings.searchSource = "ywp";
        Settings.trackEndTime = 12345L;
        Settings.kmCounterStart = 4711;
        Settings.tripComment = "Møte";
        Settings.tripType = 3;
    }

    @Test
    public void roundTripAndOlderShorterRecords() throws Exception {
        setSome();
        byte[] full = Settings.serialize();
        Settings.resetDefaults();
        Settings.load(full);
        assertTrue(Settings.termsAccepted && Settings.backlightAlwaysOn && Settings.photoBoxAlerts);
        assertEquals("http://portal.example/up", Settings.upgradeUrl);
        assertEquals(30000, Settings.reportInterval);
        assertEquals(70, Settings.backlightLevel);
        assertEquals(5200, Settings.poiMode);
        assertEquals("ywp", Settings.searchSource);
        assertEquals(4711, Settings.kmCounterStart);
        assertEquals("Møte", Settings.tripComment);
        assertEquals(3, Settings.tripType);
        // Serializing again gives the same bytes: nothing is lost, reordered or re-encoded.
        assertArrayEquals(full, Settings.serialize());

        // An older record ends inside the trip fields: they keep their defaults, the rest is read.
        Settings.resetDefaults();
        // Cutting 60 bytes off the end stops inside the trip fields; every field before them is
        // still read.
        Settings.load(Arrays.copyOf(full, full.length - 60));
        assertTrue(Settings.photoBoxAlerts);
        assertEquals("ywp", Settings.searchSource);
        assertEquals(0, Settings.trackEndTime);
        assertEquals(-1, Settings.kmCounterStart);
        assertNull(Settings.tripComment);
        assertEquals(0, Settings.tripType);

        // Cut inside a string (upgradeUrl): everything from there on keeps its default.
        Settings.resetDefaults();
        // 30 bytes keep termsAccepted but end inside upgradeUrl, so it and every later field keep
        // their defaults: null, Long.MAX_VALUE, false, 100, 5100.
        Settings.load(Arrays.copyOf(full, 30));
        assertTrue(Settings.termsAccepted);
        assertNull(Settings.upgradeUrl);
        assertEquals(Long.MAX_VALUE, Settings.reportInterval);
        assertFalse(Settings.backlightAlwaysOn);
        assertEquals(100, Settings.backlightLevel);
        assertEquals(5100, Settings.poiMode);
    }

    @Test
    public void firstRunOnlyWithoutARecord() throws Exception {
        // A record that is there but unreadable (one byte: terms only, then the end) is not a
        // first run; a first run (no record) is checked by J49SettingsTest on a fresh start.
        Settings.resetDefaults();
        // One byte reads as termsAccepted true; every later field keeps its default, so
        // connectionType is 0.
        Settings.load(new byte[] { 1 });
        assertFalse(Settings.isFirstRun());
        assertTrue(Settings.termsAccepted);
        assertEquals(0, Settings.connectionType);
    }
}
