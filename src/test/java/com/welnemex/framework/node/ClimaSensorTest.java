/*
 * Drives a CLIMA sensor with framed replies and checks the decoded values and where each reading's
 * time stamp comes from. attachClima hooks listeners that append "name value" strings and the
 * readings themselves to the two lists. Each test sends frames, waits for the lists to fill, then
 * compares them. Every setting call is followed by a wait for the command string it writes.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.TimeStampReading;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClimaSensorTest extends ModuleTestCase {

    /**
     * The listener fills these lists while awaitSize polls them, so they need safe concurrent add
     * and read.
     */
    private final List<String> values = new CopyOnWriteArrayList<>();
    private final List<SensorReading<?>> readings = new CopyOnWriteArrayList<>();

    @Test
    public void streamsTemperaturePressureHumidityAndLightWithTimeStamps() throws Exception {
        ClimaSensor clima = attachClima();
        long start = System.currentTimeMillis();
        clima.startSensor();
        long started = System.currentTimeMillis();
        awaitCommand("$CLIMA,1,1,1,0,0,1$");

        // The scales show in the results: temperature in tenths (235 is 23.5), pressure as sent,
        // humidity in hundredths (4523 is 45.23) and light as a float.
        send(frame(4, 0, intLE(235), intLE(101325)), frame(4, 1, shortLE(4523)), frame(4, 3, floatLE(312.5f)));
        // These frames also carry time deltas in ms: 1000, then 500, then 250.
        send(frame(4, 16, intLE(-55), intLE(99870), shortLE(1000)),
                frame(4, 17, shortLE(5000), shortLE(500)),
                frame(4, 19, floatLE(0.5f), shortLE(250)));
        awaitSize(values, 8);

        assertEquals(Arrays.asList("temperature 23.5", "pressure 101325", "humidity 45.23", "light 312.5",
                "temperature -5.5", "pressure 99870", "humidity 50.0", "light 0.5"), values);
        long stamped = readings.get(4).getTimeStamp().getTime();
        // The first delta of 1000 is added to a base taken around startSensor, so the stamp falls
        // between start + 1000 and started + 1000.
        assertTrue(start + 1000 <= stamped && stamped <= started + 1000);
        assertEquals(stamped, readings.get(5).getTimeStamp().getTime());
        // Deltas accumulate: humidity gets stamped + 500, and light gets stamped + 500 + 250,
        // which is stamped + 750.
        assertEquals(stamped + 500, readings.get(6).getTimeStamp().getTime());
        assertEquals(stamped + 750, readings.get(7).getTimeStamp().getTime());
        for (SensorReading<?> reading : readings.subList(4, 8)) {
            assertEquals(TimeStampReading.TIME_STAMP_SOURCE_WITH_READING, reading.getTimeStampSource());
        }
        clima.stopSensor();
        awaitCommand("$CLIMA,0,0,0,0,0,1$");

        // Once the streams stop, a reading takes the host time again.
        long stopped = System.currentTimeMillis();
        send(frame(4, 3, floatLE(2f)));
        awaitSize(values, 9);
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_HOST, readings.get(8).getTimeStampSource());
        assertTrue(readings.get(8).getTimeStamp().getTime() >= stopped);
    }

    @Test
    public void withoutTimeStampsReadingsTakeTheHostTimeAndRatesAreClamped() throws Exception {
        ClimaSensor clima = attachClima();
        clima.setStreamMode(false, true, false, -1, 70000);
        // Rates are clamped to the range 0 to 32767, so -1 becomes 0 and 70000 becomes 32767.
        awaitCommand("$CLIMA,0,1,0,0,32767,1$");
        // Passing false as the sixth argument turns off time stamps, and the last field of the
        // command drops from 1 to 0.
        clima.setStreamMode(true, false, true, 40000, -5, false);
        awaitCommand("$CLIMA,1,0,1,32767,0,0$");

        long before = System.currentTimeMillis();
        send(frame(4, 0, intLE(-123), intLE(100000)));
        awaitSize(values, 2);
        long after = System.currentTimeMillis();

        // -123 in tenths is -12.3.
        assertEquals(Arrays.asList("temperature -12.3", "pressure 100000"), values);
        for (SensorReading<?> reading : readings) {
            assertEquals(TimeStampReading.TIME_STAMP_SOURCE_HOST, reading.getTimeStampSource());
            long time = reading.getTimeStamp().getTime();
            assertTrue(before <= time && time <= after);
        }
    }

    private ClimaSensor attachClima() throws Exception {
        attach(1, 0, NONE, 0);
        ClimaSensor clima = node.findSensor(NodeEnums.ModuleType.CLIMA);
        listenToClima(clima, values, readings);
        return clima;
    }
}
