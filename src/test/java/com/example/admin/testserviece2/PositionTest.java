/*
 * Checks which fix MyService sends in each poll, and how it reads NMEA GGA sentences. The position
 * test ages fixes by moving the static times locGpsTime and locNwTime back 61 s instead of
 * waiting. It then reads the gps flag, lat and lng from the server's last location.setGPS call.
 * The GGA test reads MyService and MyApplication statics straight after host.nmea.
 */
package com.example.admin.testserviece2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

/** MyService's position: which fix it sends, and its NMEA GGA parsing. */
public class PositionTest extends AppTestBase {

    /**
     * Lets one 18 s poll run, then returns what it sent.
     */
    Map<String, String> poll() {
        host.advance(Duration.ofSeconds(18));
        return server.last("location.setGPS");
    }

    void assertSent(String gps, String lat, String lng, Map<String, String> q) {
        assertEquals(gps, q.get("gps"));
        assertEquals(lat, q.get("lat"));
        assertEquals(lng, q.get("lng"));
    }

    @Test
    public void theFixSentIsFreshGpsThenNetworkThenOldGpsOrSatellites() {
        login();
        assertSent("0", "0.0", "0.0", server.last("location.setGPS"));    // no fix yet

        host.location(LocationManager.GPS_PROVIDER, 53.6, 49.6, 5);
        assertSent("1", "53.6", "49.6", poll());                             // fresh GPS

        // Moving the GPS time back 61 s makes that fix stale without waiting a minute.
        MyService.locGpsTime -= 61000;                                       // the GPS fix grows old
        host.location(LocationManager.NETWORK_PROVIDER, 53.7, 49.7, 50);
        assertSent("001", "53.7", "49.7", poll());                           // network, GPS known, accurate
        // The same network fix with accuracy 500 instead of 50 drops the flag from "001" to "0".
        host.location(LocationManager.NETWORK_PROVIDER, 53.8, 49.8, 500);
        assertSent("0", "53.8", "49.8", poll());                             // network, inaccurate

        MyService.locNwTime -= 61000;
        assertSent("0", "53.6", "49.6", poll());                             // only the old GPS fix

        // This sentence has fix quality 0 but 04 satellites.
        host.nmea("$GPGGA,120000,5336.0000,N,04936.0000,E,0,04,1.0,100.0,M,0,M,,*47");
        assertSent("01", "53.6", "49.6", poll());                            // satellites seen, no fresh fix
    }

    @Test
    public void nmeaGgaGivesCoordinatesAndTheSatellitesText() {
        login();
        host.nmea("$GPGGA,120000,5330.6060,S,04925.0800,W,2,08,1.0,100.0,M,0,M,,*47");
        // Coordinates are ddmm.mmmm: 53 + 30.6060/60 = 53.5101, negated for S; 49 + 25.0800/60 =
        // 49.418, negated for W.
        assertEquals(-53.5101, MyService.nmeaLat, 1e-9);
        assertEquals(-49.418, MyService.nmeaLon, 1e-9);
        assertEquals("5330.6060S04925.0800W", MyService.nmeaCoordStr);
        assertEquals(8, MyApplication.satelliteCnt);
        assertTrue(MyApplication.isNmeaFix);
        // Quality 2 with 08 satellites sets the fix; the info text holds the count as written,
        // followed by "+".
        assertEquals(" \uD83D\uDCE108+", MyApplication.satelliteInfo);

        // A GGA with empty fields clears the fix, count, text and latitude.
        host.nmea("$GPGGA,120000,,,,,0,0,,,M,,M,,*47");
        assertFalse(MyApplication.isNmeaFix);
        assertEquals(0, MyApplication.satelliteCnt);
        assertEquals("", MyApplication.satelliteInfo);
        assertEquals(0, MyService.nmeaLat, 0);

        host.nmea("$GPGSV,3,1,11,01,40,083,46*7A");   // not a GGA sentence: nothing changes
        assertEquals(0, MyApplication.satelliteCnt);
        // A count of "xx" leaves satelliteCnt at 0 while the info text still shows the raw field.
        host.nmea("$GPGGA,120000,5330.6060,N,04925.0800,E,1,xx,1.0,100.0,M,0,M,,*47");
        assertEquals(0, MyApplication.satelliteCnt);
        assertEquals(" \uD83D\uDCE1xx+", MyApplication.satelliteInfo);
    }
}
