/*
 * Feeds GPS frames to a GPS sensor and checks what its listener receives. That covers coordinates
 * converted from degree-and-minute strings, precision data and the no-fix signal. attachGps
 * registers one listener that stores each fix as a double array and logs an event name. The
 * command checks cover the streaming flags and the string each request writes.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class GPSSensorTest extends ModuleTestCase {

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<double[]> fixes = new CopyOnWriteArrayList<>();

    @Test
    public void streamsLocationPrecisionAndNoFix() throws Exception {
        GPSSensor gps = attachGps();
        gps.startSensor();
        awaitCommand("$GPS,1,1,1,5$");

        send(location(1.5f, 84.25f, "4807.0381N", "01131.0000W"),
                frame(10, 2, floatLE(0.9f), floatLE(545.4f), floatLE(46.9f), bytes(8, 1)),
                frame(10, 4, bytes(0)));
        awaitSize(events, 3);

        // The listener logs the satellite count first, even though it comes last in the frame.
        assertEquals(Arrays.asList("location", "precision 8 0.9 545.4 46.9 1", "no fix"), events);
        // 48 degrees 07.0381 minutes north, 11 degrees 31 minutes west.
        assertFix(48 + 7.0381 / 60, -(11 + 31.0 / 60), 1.5f, 84.25f, fixes.get(0));

        // The three flags and the rate go out in order, and the getters then report the same
        // flags.
        gps.requestGpsStreamingWithLocation(true, false, true, (byte) 10);
        awaitCommand("$GPS,1,0,1,10$");
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(gps.isStreamingLocation(),
                gps.isStreamingAlitudeAndPrecision(), gps.isStreamingSattelites()));
        gps.stopSensor();
        // stopSensor zeroes all three flags and the rate, and isStreaming becomes false.
        awaitCommand("$GPS,0,0,0,0$");
        assertFalse(gps.isStreaming());
        gps.requestGpsPowerDown();
        awaitCommand("$GPS_PD$");
    }

    @Test
    public void theHemisphereLettersSetTheSigns() throws Exception {
        attachGps();
        send(location(0f, 359.5f, "3351.9000S", "15112.5000E"));
        awaitSize(fixes, 1);

        // S makes the latitude negative and E keeps the longitude positive: -(33 + 51.9/60) and
        // 151 + 12.5/60.
        assertFix(-(33 + 51.9 / 60), 151 + 12.5 / 60, 0f, 359.5f, fixes.get(0));
    }

    /**
     * A location frame: speed and heading, then "DDMM.MMMM" and N/S, then "DDDMM.MMMM" and E/W.
     */
    private static byte[] location(float speed, float heading, String latitude, String longitude) {
        return frame(10, 1, floatLE(speed), floatLE(heading), ascii(latitude), ascii(longitude));
    }

    private static void assertFix(double latitude, double longitude, float speed, float heading, double[] fix) {
        // Coordinates are computed with minutes / 60, so they get a small tolerance. Speed and
        // heading pass through unchanged and must match exactly.
        assertEquals(latitude, fix[0], 1e-9);
        assertEquals(longitude, fix[1], 1e-9);
        assertEquals(speed, fix[2], 0);
        assertEquals(heading, fix[3], 0);
    }

    private GPSSensor attachGps() throws Exception {
        attach(6, 0, NONE, 0);
        GPSSensor gps = node.findSensor(NodeEnums.ModuleType.GPS);
        GPSSensor.GPSListener listener = new GPSSensor.GPSListener() {
            @Override
            public void onCoordinatesUpdate(GPSSensor sensor, double latitude, double longitude, float speed, float heading) {
                if (sensor == gps) {
                    // Speed and heading widen to double so the whole fix fits in one array.
                    fixes.add(new double[]{latitude, longitude, speed, heading});
                    events.add("location");
                }
            }

            @Override
            public void onCoordinatesUpdate(GPSSensor sensor, byte satellites, float hdop, float altitude,
                                            float geoid, byte fixType) {
                if (sensor == gps) {
                    events.add("precision " + satellites + " " + hdop + " " + altitude + " " + geoid + " " + fixType);
                }
            }

            @Override
            public void onNoFix(GPSSensor sensor) {
                if (sensor == gps) {
                    events.add("no fix");
                }
            }
        };
        // Removed after the test so the shared notifier stops feeding this test's lists.
        DefaultNotifier.instance().addGPSListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeGPSListener(listener));
        return gps;
    }
}
