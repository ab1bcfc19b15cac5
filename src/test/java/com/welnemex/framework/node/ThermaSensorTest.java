/*
 * Tests the infrared temperature module: the IRTHRM and IRTHRME commands it writes and how its
 * readings are stamped. Readings without a device time are stamped by the host; readings with one
 * are stamped from an offset counted from the stream start. A frame split across reads after stray
 * bytes must still yield exactly one reading. Readings are collected by a listener filtered to the
 * module and removed after the test.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.TimeStampReading;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ThermaSensorTest extends ModuleTestCase {

    @Test
    public void streamsInfraredReadingsTimedFromTheStreamStartAndSwitchesTheLed() throws Exception {
        attach(2, 0, NONE, 0);
        ThermaSensor therma = node.findSensor(NodeEnums.ModuleType.THERMA);
        List<SensorReading<Float>> readings = listen(therma);

        // The stream start is taken during startSensor, so bracketing the call bounds it between
        // start and started.
        long start = System.currentTimeMillis();
        therma.startSensor();
        long started = System.currentTimeMillis();
        // Start writes 1 in the first two fields and 10, 0 and 1 in the rest. The later calls
        // change only the first two fields.
        awaitCommand("$IRTHRM,1,1,10,0,1$");
        // Code 0x03 carries only a float. Code 0x13 adds a 16-bit little-endian millisecond
        // offset.
        send(frame(3, 0x03, floatLE(36.6f)),
                frame(3, 0x13, floatLE(21.5f), shortLE(30000)),
                frame(3, 0x13, floatLE(-4.25f), shortLE(250)));
        awaitSize(readings, 3);

        assertEquals(36.6f, readings.get(0).getValue(), 0f);
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_HOST, readings.get(0).getTimeStampSource());
        assertEquals(21.5f, readings.get(1).getValue(), 0f);
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_WITH_READING, readings.get(1).getTimeStampSource());
        long first = readings.get(1).getTimeStamp().getTime();
        // The first offset counts from the stream start, 30000 ms after it.
        assertTrue(start + 30000 <= first && first <= started + 30000);
        assertEquals(-4.25f, readings.get(2).getValue(), 0f);
        // Later offsets add to the previous reading's time: 250 gives first + 250, not start +
        // 250.
        assertEquals(first + 250, readings.get(2).getTimeStamp().getTime());

        therma.changeLEDMode(false);
        // Only the LED field changes. Stopping keeps it at 0 and sets the first field to 0.
        awaitCommand("$IRTHRM,1,0,10,0,1$");
        therma.setStreamMode(true, true, 0.95f, 100, 0);
        awaitCommand("$IRTHRME,1,1,0.95,100,0$");
        therma.stopSensor();
        awaitCommand("$IRTHRM,0,0,10,0,1$");

        // A new stream counts from its own start, not from the last reading of the one before.
        long restart = System.currentTimeMillis();
        therma.startSensor();
        long restarted = System.currentTimeMillis();
        send(frame(3, 0x13, floatLE(20f), shortLE(100)));
        awaitSize(readings, 4);
        long next = readings.get(3).getTimeStamp().getTime();
        assertTrue(restart + 100 <= next && next <= restarted + 100);
    }

    @Test
    public void aModuleOnPortBGetsAFrameSplitAcrossReadsAfterNoise() throws Exception {
        attach(NONE, 0, 2, 0);
        ThermaSensor therma = node.findSensor(NodeEnums.ModuleType.THERMA);
        assertEquals(NodeEnums.ModuleLocation.PortB, therma.getConnectedPort());
        List<SensorReading<Float>> readings = listen(therma);
        therma.startSensor();

        // Prefix 3, code 0x13, a float and a short make 8 bytes, which are split after the fifth.
        byte[] whole = frame(3, 0x13, floatLE(31.75f), shortLE(500));
        // Two bytes that start no frame come first. The pause lets the reader thread take the
        // partial frame before the rest arrives.
        send(bytes(0x7F, 0x00), Arrays.copyOfRange(whole, 0, 5));
        Thread.sleep(50);
        send(Arrays.copyOfRange(whole, 5, whole.length));
        awaitSize(readings, 1);
        // A further wait gives any duplicate reading, or one built from the noise, time to show
        // up.
        Thread.sleep(50);

        assertEquals(1, readings.size());
        assertEquals(31.75f, readings.get(0).getValue(), 0f);
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_WITH_READING, readings.get(0).getTimeStampSource());
    }

    /**
     * Returns a copy-on-write list that the link's thread fills with this module's readings only.
     */
    private List<SensorReading<Float>> listen(ThermaSensor therma) {
        List<SensorReading<Float>> readings = new CopyOnWriteArrayList<>();
        ThermaSensor.ThermaListener listener = (sensor, reading) -> {
            if (sensor == therma) {
                readings.add(reading);
            }
        };
        DefaultNotifier.instance().addThermaListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeThermaListener(listener));
        return readings;
    }
}
