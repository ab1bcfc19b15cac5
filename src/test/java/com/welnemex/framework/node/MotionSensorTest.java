/*
 * Checks how a motion sensor turns frames from a simulated node into scaled accelerometer,
 * gyroscope and magnetometer readings, orientation readings and motion event codes, and which
 * commands its methods write. connectMotion registers the listeners first, then connects a node of
 * the given firmware version with the given module type on port B. It returns once the all-modules
 * reply has been handled. Each test then sends crafted frames and polls the shared lists with
 * await. Every listener is removed after the test through listen, so one test's lists never fill
 * from another.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.dispatcher.Notifier;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.TimeStampReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTYPRReading;
import com.welnemex.testing.NodeTestCase;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static com.welnemex.framework.node.MotionSensor.EventCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MotionSensorTest extends NodeTestCase {

    /**
     * One serial is used for all three locations; these tests never tell them apart.
     */
    private static final byte[] SERIAL = bytes(0x10, 0x11, 0x12, 0x13, 0x14, 0x15);
    /**
     * Full scale in counts: a reading is counts / FULL times the range, so 16384 counts at +-16 g
     * come to about 8.0002 g.
     */
    private static final double FULL = Short.MAX_VALUE;

    private final Notifier n = DefaultNotifier.instance();
    /**
     * Listener callbacks append to these lists while await polls them, hence copy-on-write lists.
     */
    private final List<MotionReading> acc = new CopyOnWriteArrayList<>();
    private final List<MotionReading> gyro = new CopyOnWriteArrayList<>();
    private final List<MotionReading> mag = new CopyOnWriteArrayList<>();
    private final List<MotionSensor.EventCode> events = new CopyOnWriteArrayList<>();

    @Test
    public void streamsAreScaledAndATimeStampedFrameAdvancesTheBaseOnlyWhileStampsAreOn() throws Exception {
        // Version 21.3 with port B type 0xFF, not the accelerometer module 13, gives the model's
        // fixed scales.
        MotionSensor motion = connectMotion(21, 3, 0xFF);
        assertFalse(commands().contains("$KORECONF$"));

        motion.startSensor();
        // startSensor turns on all three streams with time stamps.
        assertTrue(commands().endsWith("$KORE,1,1,1,0,0,1$"));
        // Headers 1, 2 and 4 carry one block each. Header 9 carries an accelerometer block and a
        // delta of 250, which is why two accelerometer readings are awaited. Magnetometer counts
        // 550, -1100 and 490 give 550/1100 = 0.5, -1 and 490/980 = 0.5 gauss.
        send(frame(1, 1, counts(16384, -16384, 32767)),
                frame(1, 2, counts(16384, -8192, 0)),
                frame(1, 4, counts(550, -1100, 490)),
                // A configuration reply does not change the fixed scales of a 21.x node.
                frame(5, 0x14, bytes(0, 0, 0, 0, 0, 0, 0, 0, 7, 0)),
                frame(1, 9, counts(8192, 0, 0), shortLE(250)));
        await(() -> acc.size() == 2 && gyro.size() == 1 && mag.size() == 1);

        // 21.x: +-16 g, +-2000 deg/s, 1100 (XY) and 980 (Z) counts per gauss.
        double base = acc.get(0).getMillis();
        assertEquals(TimeStampReading.TIME_STAMP_SOURCE_WITH_READING, acc.get(0).getTimeStampSource());
        assertReading("", acc.get(0), 16384 / FULL * 16, -16384 / FULL * 16, 16, base);
        assertReading("", gyro.get(0), 16384 / FULL * 2000, -8192 / FULL * 2000, 0, base);
        assertReading("", mag.get(0), 0.5, -1, 0.5, base);
        // The delta of 250 from header 9 puts this reading 250 ms past the base that the first
        // three frames share.
        assertReading("", acc.get(1), 8192 / FULL * 16, 0, 0, base + 250);

        // Without stamps, or stopped, readings take the phone clock and ignore the delta.
        long before = System.currentTimeMillis();
        // The fourth argument turns stamps off, as the $KORE,1,0,0,0,0,0$ command checked below
        // shows.
        motion.setStreamMode(true, false, false, false);
        send(frame(1, 9, counts(0, 0, 0), shortLE(5000)));
        await(() -> acc.size() == 3);
        // After the stop, frames that still arrive are delivered, which is why a fourth reading is
        // awaited.
        motion.stopSensor();
        send(frame(1, 9, counts(0, 0, 0), shortLE(5000)));
        await(() -> acc.size() == 4);
        assertTrue(commands().endsWith("$KORE,1,0,0,0,0,0$$KORE,0,0,0,0,0,0$"));
        for (MotionReading reading : acc.subList(2, 4)) {
            assertEquals(TimeStampReading.TIME_STAMP_SOURCE_HOST, reading.getTimeStampSource());
            // A host-clocked reading is stamped when it arrives, so it is never earlier than
            // before.
            assertTrue(reading.getMillis() >= before);
        }
    }

    @Test
    public void combinedFramesReadEachBlockAtItsOffset() throws Exception {
        connectMotion(21, 3, 0xFF).startSensor();
        // The first frame fixes the base, and every later delta is added to it.
        send(frame(1, 1, counts(0, 0, 0)));
        await(() -> acc.size() == 1);
        double time = acc.get(0).getMillis();

        // Header bits: 1 accelerometer, 2 gyroscope, 4 magnetometer, 8 a trailing LE time delta.
        for (int header : new int[]{3, 5, 6, 7, 10, 11, 12, 13, 14, 15}) {
            // Counts are taken before sending, so the wait can require exactly one new reading per
            // present block. Arrays keep them usable inside the lambda.
            int[] before = {acc.size(), gyro.size(), mag.size()};
            boolean[] has = {(header & 1) != 0, (header & 2) != 0, (header & 4) != 0};
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            // Blocks go in the fixed order accelerometer, gyroscope, magnetometer, then the delta.
            // Header 13 (8 + 4 + 1), for example, puts the accelerometer at offset 0, the
            // magnetometer at 6 and the delta at 12.
            payload.write(has[0] ? counts(1000, -2000, 3000) : new byte[0]);
            payload.write(has[1] ? counts(4000, -5000, 6000) : new byte[0]);
            payload.write(has[2] ? counts(770, -880, 980) : new byte[0]);
            if ((header & 8) != 0) {
                payload.write(shortLE(header));
                // The delta is the header itself, so each step moves the expected time by a
                // different amount: 10 after header 10, 21 after header 11, and so on.
                time += header;
            }
            send(frame(1, header, payload.toByteArray()));
            await(() -> acc.size() == before[0] + (has[0] ? 1 : 0) && gyro.size() == before[1] + (has[1] ? 1 : 0)
                    && mag.size() == before[2] + (has[2] ? 1 : 0));

            String at = "header " + header;
            if (has[0]) {
                assertReading(at, last(acc), 1000 / FULL * 16, -2000 / FULL * 16, 3000 / FULL * 16, time);
            }
            if (has[1]) {
                assertReading(at, last(gyro), 4000 / FULL * 2000, -5000 / FULL * 2000, 6000 / FULL * 2000, time);
            }
            if (has[2]) {
                // Magnetometer counts 770, -880 and 980 over 1100, 1100 and 980 counts per gauss
                // give 0.7, -0.8 and 1.
                assertReading(at, last(mag), 0.7, -0.8, 1, time);
            }
        }
    }

    @Test
    public void orientationFramesAndMotionEventsReachTheirListeners() throws Exception {
        List<VTYPRReading> ypr = new CopyOnWriteArrayList<>();
        List<VTQuatReading> quat = new CopyOnWriteArrayList<>();
        MotionSensor.OrientationListener orientation = new MotionSensor.OrientationListener() {
            @Override
            public void onYPRReading(MotionSensor sensor, VTYPRReading reading) {
                ypr.add(reading);
            }

            @Override
            public void onAHRSReading(MotionSensor sensor, VTQuatReading reading) {
                quat.add(reading);
            }
        };
        // The orientation listener is added before connecting, like the stream listeners in
        // connectMotion.
        listen(orientation, n::addAHRSListener, n::removeAHRSListener);
        MotionSensor motion = connectMotion(21, 3, 0xFF);

        motion.setOrientationStreamMode(true, true);
        // With both outputs on, the output code is 3, the sum of YPR 1 and quaternion 2.
        assertTrue(commands().endsWith("$AHRS,3,1,0$"));
        // Yaw, pitch, roll (sub 1) and quaternion w, x, y, z (sub 2) as LE floats; then motion
        // events, of which only 0 and 1 are defined.
        send(frame(2, 1, floatLE(10.5f), floatLE(-20.25f), floatLE(170f)),
                frame(2, 2, floatLE(0.5f), floatLE(0.1f), floatLE(-0.2f), floatLE(0.3f)),
                frame(1, 16, shortBE(1)), frame(1, 16, shortBE(0)), frame(1, 16, shortBE(2)), frame(1, 16, shortBE(1)));

        // Four event frames are sent, but code 2 is not defined, so only three events arrive: 1 as
        // MOTION_DETECTED and 0 as NO_MOTION_DETECTED.
        await(() -> events.size() == 3);
        assertEquals(Arrays.asList(MOTION_DETECTED, NO_MOTION_DETECTED, MOTION_DETECTED), events);
        VTYPRReading a = ypr.get(0);
        assertEquals(Arrays.asList(10.5f, -20.25f, 170f), Arrays.asList(a.getYaw(), a.getPitch(), a.getRoll()));
        // The reading holds x, y, z, w as q0..q3.
        VTQuatReading q = quat.get(0);
        // The second frame sends w = 0.5 first, yet it comes out as q3.
        assertEquals(Arrays.asList(0.1f, -0.2f, 0.3f, 0.5f), Arrays.asList(q.getQ0(), q.getQ1(), q.getQ2(), q.getQ3()));
    }

    @Test
    public void koreConfigurationRepliesSetTheScalesOfAnOldNode() throws Exception {
        // Models up to 20 ask for their configuration.
        MotionSensor motion = connectMotion(20, 0, 0xFF);
        awaitCommand("$KORECONF$");
        // Accelerometer scale, gyroscope scale, magnetometer gain codes -> g, deg/s, XY and Z
        // counts per gauss. Codes without a meaning keep the previous scale.
        int[][] table = {
                {0, 0, 7, 2, 250, 230, 205},
                {1, 1, 2, 4, 500, 855, 760},
                {2, 2, 6, 8, 2000, 330, 295},
                {3, 3, 5, 8, 2000, 400, 355},
                {0, 0, 4, 2, 250, 450, 400},
                {0, 0, 1, 2, 250, 1100, 980},
                {1, 1, 3, 4, 500, 670, 600},
                {9, 4, 0, 8, 500, 670, 600},
        };
        // Each row feeds one configuration reply, followed by an all-blocks frame (header 7) whose
        // readings must use the row's scales.
        for (int[] row : table) {
            int count = acc.size();
            // Ten bytes: accelerometer (HP mode, HP cutoff, rate, scale), gyroscope (rate, HP
            // cutoff, scale, HP mode), magnetometer (gain, rate); the frame after it must parse.
            send(frame(5, 0x14, bytes(1, 2, 3, row[0], 4, 5, row[1], 6, row[2], 7)),
                    frame(1, 7, counts(16384, 0, 0), counts(16384, 0, 0), counts(1000, 0, 1000)));
            // Row {2, 2, 6, 8, 2000, 330, 295} expects an accelerometer x of 16384 / 32767 * 8,
            // about 4.0 g, and a magnetometer x of 1000 / 330, about 3.03.
            await(() -> acc.size() == count + 1 && mag.size() == count + 1);
            String at = Arrays.toString(row);
            assertReading(at, last(acc), 16384 / FULL * row[3], 0, 0, Double.NaN);
            assertReading(at, last(gyro), 16384 / FULL * row[4], 0, 0, Double.NaN);
            // The last row keeps 500 deg/s and 670 / 600 counts per gauss from the row before it,
            // since gyroscope code 4 and magnetometer code 0 mean nothing.
            assertReading(at, last(mag), 1000.0 / row[5], 0, 1000.0 / row[6], Double.NaN);
        }

        // High speed, stopped or through a finished transmission, leaves the reply's +-4 g.
        int count = acc.size();
        // Scale codes 1, 1, 1 set +-4 g, as in the table. The reading after the reply is awaited
        // so that the start below comes after the reply is applied.
        send(frame(5, 0x14, bytes(1, 2, 3, 1, 4, 5, 1, 6, 1, 7)), frame(1, 1, counts(16384, 0, 0)));
        await(() -> acc.size() == count + 1);
        motion.startHighSpeedAccelerometer(200, false, false);
        motion.stopHighSpeedAccelerometer();
        // A collection header with a count of zero, sent after high speed is stopped, completes
        // the transmission.
        send(frame(1, 1, counts(16384, 0, 0)), frame(0x15, 1, intBE(0), floatLE(0f), bytes(0, 0)),
                frame(1, 1, counts(16384, 0, 0)));
        await(() -> acc.size() == count + 3 && events.contains(HIGH_SPEED_TRANSMISSION_COMPLETE));
        for (MotionReading reading : acc.subList(count, count + 3)) {
            assertReading("high speed", reading, 16384 / FULL * 4, 0, 0, Double.NaN);
        }
    }

    @Test
    public void calibrationAndStreamModeCommands() throws Exception {
        MotionSensor motion = connectMotion(21, 3, 0xFF);
        String before = commands();

        motion.requestMagnetometerCalibration();
        motion.requestGyroscopeCalibration();
        // The three-argument form turns stamps on; the four-argument form takes stamps as its last
        // value.
        motion.setStreamMode(true, false, true);
        motion.setStreamMode(false, true, false, false);
        motion.setStreamMode(true, false, true, 100, 40000, false);
        motion.setStreamMode(true, true);
        // The second AHRS field is 1 whenever an output is on and 0 when both are off.
        motion.setOrientationStreamMode(true, false);
        motion.setOrientationStreamMode(false, true);
        motion.setOrientationStreamMode(false, false);

        // KORE: accelerometer, gyroscope, magnetometer, p, life (capped at 0x7FFF), stamps.
        // AHRS output: 1 YPR, 2 quaternion, 0 off.
        assertEquals("$KORECAL,3$$KORECAL,2$"
                + "$KORE,1,0,1,0,0,1$$KORE,0,1,0,0,0,0$$KORE,1,0,1,100,32767,0$$KORE,1,1,1,0,0,1$"
                + "$AHRS,1,1,0$$AHRS,2,1,0$$AHRS,0,0,0$", commands().substring(before.length()));
    }

    @Test
    public void aFetchedHighSpeedCollectionArrivesAsTimedSamplesWithProgress() throws Exception {
        MotionSensor motion = connectMotion(21, 3, 0xFF);
        List<Float> progress = new CopyOnWriteArrayList<>();

        motion.startHighSpeedAccelerometer(200, true, false);
        awaitCommand("$HSAC,1,200,1,0$");
        // The collection start time is taken when flag 1 is handled, so before and after bracket
        // it.
        long before = System.currentTimeMillis();
        send(frame(0x15, 2, shortBE(1)));
        await(() -> events.contains(HIGH_SPEED_COLLECTION_START));
        long after = System.currentTimeMillis();
        // Flag 2 marks the collection ready; fetching then asks for it with HSACF.
        send(frame(0x15, 2, shortBE(2)));
        motion.fetchHighSpeedAccelerometerCollection((sensor, percent) -> progress.add(percent));
        awaitCommand("$HSACF$");

        // 20 samples at 200 Hz (5 ms), wave 1 of 3 interleaved waves: sample i is taken at
        // start + 5 + i * 3 * 5 ms. 120 bytes of samples give progress at 60 and 120 bytes.
        send(frame(0x15, 1, intBE(20), floatLE(200f), bytes(1, 3)), samples(20));
        await(() -> progress.size() == 2 && acc.size() >= 20);
        motion.stopHighSpeedAccelerometer();
        awaitCommand("$HSAC,0,0,0,0$");
        // A collection of no samples ends the transmission.
        send(frame(0x15, 1, intBE(0), floatLE(0f), bytes(0, 0)));
        await(() -> events.contains(HIGH_SPEED_TRANSMISSION_COMPLETE));

        assertEquals(Arrays.asList(HIGH_SPEED_COLLECTION_START, HIGH_SPEED_COLLECTION_READY,
                HIGH_SPEED_TRANSMISSION_START, HIGH_SPEED_TRANSMISSION_COMPLETE), events);
        assertEquals(Arrays.asList(50f, 100f), progress);
        // Exactly 20 readings arrive: the stop and the empty collection add none.
        assertEquals(20, acc.size());
        // Sample 0 comes at start + 5, so subtracting 5 recovers the start, which must fall
        // between before and after.
        double start = acc.get(0).getMillis() - 5;
        assertTrue(start >= before && start <= after);
        for (int i = 0; i < 20; i++) {
            // Sample 3, for example, has x = 3000 / 32767 * 16, about 1.465 g, at start + 50 ms.
            assertReading("sample " + i, acc.get(i), i * 1000 / FULL * 16, -i * 1000 / FULL * 16, 0, start + 5 + i * 15);
        }
    }

    @Test
    public void highSpeedEventFlagsFrequenciesLengthsAndTheAccelerometerModuleScale() throws Exception {
        // An accelerometer module (13) on a port makes high-speed samples +-2 g. Frequencies run
        // from 150 to 1000 Hz in steps of 50.
        MotionSensor motion = connectMotion(21, 3, 13);
        // The substring check below proves that the rejected frequencies sent nothing.
        String before = commands();
        for (int frequency : new int[]{125, 100, 1050}) {
            // 125 is off the 50 Hz grid, 100 is below 150 and 1050 is above 1000.
            assertThrows(IllegalArgumentException.class, () -> motion.startHighSpeedAccelerometer(frequency, true, true));
        }
        motion.startHighSpeedAccelerometer(1000, false, true);
        assertEquals("$HSAC,1,1000,0,1$", commands().substring(before.length()));
        motion.fetchHighSpeedAccelerometerCollection();
        // Flags 0 end, 3 failure, 9 undefined. Collections of no samples, or of more than 6 *
        // count bytes can hold, are not taken, nor end the transmission while high speed is on.
        // After a one-sample (6-byte) collection, a 24-byte all-modules reply must still parse.
        send(frame(0x15, 2, shortBE(0)), frame(0x15, 2, shortBE(3)), frame(0x15, 2, shortBE(9)),
                frame(0x15, 1, intBE(0), floatLE(0f), bytes(0, 0)),
                frame(0x15, 1, intBE(Integer.MAX_VALUE / 6 + 1), floatLE(1000f), bytes(0, 1)),
                frame(0x15, 1, intBE(1), floatLE(1000f), bytes(0, 1)), counts(16384, 0, 0),
                allModulesFrame(0xFF, 0, 0, 13, 0, 1, SERIAL, SERIAL, SERIAL), frame(5, 0, floatLE(3.5f)));
        // Integer.MAX_VALUE / 6 + 1 is 357913942 samples, whose byte size of 2147483652 no int can
        // hold. The battery frame sent after the all-modules reply shows that the reply parsed
        // after the raw 6-byte sample.
        await(() -> acc.size() >= 1 && node.getBatteryLevel() == 3.5f);
        motion.stopHighSpeedAccelerometer();
        send(frame(1, 1, counts(16384, 0, 0)));
        await(() -> acc.size() >= 2);

        // Flag 9 gives no event, and neither the empty nor the oversized collection starts or ends
        // a transmission; only the one-sample collection starts one.
        assertEquals(Arrays.asList(HIGH_SPEED_COLLECTION_END, HSA_FAILURE, HIGH_SPEED_TRANSMISSION_START), events);
        assertEquals(2, acc.size());
        // Stopping restores the model's scale.
        assertEquals(16384 / FULL * 2, acc.get(0).getX().doubleValue(), 1e-4);
        assertEquals(16384 / FULL * 16, acc.get(1).getX().doubleValue(), 1e-4);
    }

    /**
     * Listeners go on before connectNode, so no frame sent during connection is missed.
     */
    private MotionSensor connectMotion(int major, int minor, int portB) throws IOException {
        listen((MotionSensor.AccelerometerListener) (s, r) -> acc.add(r), n::addAccelerometerListener,
                n::removeAccelerometerListener);
        listen((MotionSensor.GyroscopeListener) (s, r) -> gyro.add(r), n::addGyroscopeListener,
                n::removeGyroscopeListener);
        listen((MotionSensor.MagnetometerListener) (s, r) -> mag.add(r), n::addMagnetometerListener,
                n::removeMagnetometerListener);
        listen((MotionSensor.MotionEventListener) (s, code) -> events.add(code), n::addMotionEventCodeListener,
                n::removeMotionEventCodeListener);

        connectNode();
        send(versionFrame(major, minor), allModulesFrame(0xFF, 0, 0, portB, 0, 1, SERIAL, SERIAL, SERIAL));
        // Status 2 is set once the all-modules reply, motion sensor included, has been handled.
        await(() -> node.getConnectionStatus() == 2);
        return node.getMotionSensor();
    }

    /**
     * Pairs every registration with its removal after the test. The generic listener type lets one
     * helper serve all listener kinds.
     */
    private <T> void listen(T listener, Consumer<T> add, Consumer<T> remove) {
        add.accept(listener);
        afterTest(() -> remove.accept(listener));
    }

    private static byte[] counts(int x, int y, int z) {
        // ByteBuffer writes big-endian by default, and the short casts wrap values outside
        // -32768..32767.
        return ByteBuffer.allocate(6).putShort((short) x).putShort((short) y).putShort((short) z).array();
    }

    // Sample i is x = 1000 i, y = -1000 i, z = 0.
    private static byte[] samples(int count) {
        // Six bytes per sample, so 20 samples give the 120 bytes that the progress steps rely on.
        ByteBuffer buffer = ByteBuffer.allocate(6 * count);
        for (int i = 0; i < count; i++) {
            buffer.put(counts(1000 * i, -1000 * i, 0));
        }
        return buffer.array();
    }

    private static MotionReading last(List<MotionReading> readings) {
        return readings.get(readings.size() - 1);
    }

    private static void assertReading(String at, MotionReading reading, double x, double y, double z, double millis) {
        assertEquals(at, x, reading.getX().doubleValue(), 1e-4);
        assertEquals(at, y, reading.getY().doubleValue(), 1e-4);
        assertEquals(at, z, reading.getZ().doubleValue(), 1e-4);
        // NaN means the caller does not check time. Axis values use a 1e-4 tolerance and time uses
        // 1e-3.
        if (!Double.isNaN(millis)) {
            assertEquals(at, millis, reading.getMillis(), 1e-3);
        }
    }
}
