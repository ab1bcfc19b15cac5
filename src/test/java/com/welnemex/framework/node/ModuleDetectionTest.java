/*
 * Checks how a node turns the all-modules reply into sensors on the motion slot and on ports A and
 * B, and the order of the detector and init events that follow. recordDetectionAndInit hooks a
 * sensor detector and a connection listener into the shared notifier and records only this node's
 * events. sendAndSettle pushes a frame and waits until its effects have been posted and run, so
 * each assertion sees a finished update. allModulesFrame takes type, subtype and version for port
 * A, then the same for port B, then the motion, A and B serials.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums.ModuleSubType;
import com.welnemex.framework.node.enums.NodeEnums.ModuleType;
import com.welnemex.testing.NodeTestCase;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ModuleDetectionTest extends NodeTestCase {

    /**
     * Six-byte serial numbers, which the tests expect back as uppercase hex such as
     * "A1A2A3A4A5A6".
     */
    private static final byte[] MOTION = bytes(0x10, 0x11, 0x12, 0x13, 0x14, 0x15);
    private static final byte[] SERIAL_A = bytes(0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6);
    private static final byte[] SERIAL_B = bytes(0xB1, 0xB2, 0xB3, 0xB4, 0xB5, 0xB6);
    /**
     * The module type code used in frames for an empty port, which yields ModuleType.NONE.
     */
    private static final int NONE = 0xFF;

    /**
     * Notifier callbacks fill this list while await reads it, so it needs safe concurrent add and
     * read.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void allModulesReplyPlacesTheSensorsThenCompletesInit() throws Exception {
        recordDetectionAndInit();
        connectNode();

        // Port A: THERMA (2), subtype 2 = THERMA_PRO, version 3; port B: CLIMA (1), version 5.
        send(versionFrame(21, 0), allModulesFrame(2, 2, 3, 1, 0, 5, MOTION, SERIAL_A, SERIAL_B));

        // Init is reported only after all three sensors: motion first, then port A, then port B.
        await(() -> events.contains("init"));
        assertEquals(Arrays.asList("connected MOTION Motion", "connected THERMA PortA", "connected CLIMA PortB", "init"),
                events);
        BaseSensor a = node.getSensorOnPortA();
        assertTrue(a instanceof ThermaSensor);
        assertEquals(ModuleSubType.THERMA_PRO, a.getSubtype());
        assertEquals(3, a.getVersion());
        assertEquals("A1A2A3A4A5A6", a.getSerialNumber());
        assertTrue(node.getSensorOnPortB() instanceof ClimaSensor);
        assertEquals("B1B2B3B4B5B6", node.getSensorOnPortB().getSerialNumber());
        assertEquals("101112131415", node.getMotionSensor().getSerialNumber());
    }

    @Test
    public void aChangedModuleIsRemovedThenConnectedAndAnUnchangedOneIsKept() throws Exception {
        recordDetectionAndInit();
        connectNode();
        send(versionFrame(21, 0), allModulesFrame(2, 2, 3, 1, 0, 5, MOTION, SERIAL_A, SERIAL_B));
        await(() -> events.contains("init"));

        // Port A's subtype, version, serial, then type change in turn; init is not repeated.
        byte[][] changes = {
                allModulesFrame(2, 0, 3, 1, 0, 5, MOTION, SERIAL_A, SERIAL_B),
                allModulesFrame(2, 0, 4, 1, 0, 5, MOTION, SERIAL_A, SERIAL_B),
                allModulesFrame(2, 0, 4, 1, 0, 5, MOTION, SERIAL_B, SERIAL_B),
                allModulesFrame(7, 0, 4, 1, 0, 5, MOTION, SERIAL_B, SERIAL_B),
        };
        for (int i = 0; i < changes.length; i++) {
            events.clear();
            // Each frame changes one thing on port A. Any change replaces the sensor, reported as
            // a disconnect of the old one followed by a connect of the new one.
            sendAndSettle(changes[i]);
            // The first three frames keep type 2, so the new sensor is still THERMA, and the
            // fourth switches to type 7.
            String now = i < 3 ? "THERMA" : "THERMOCOUPLE";
            assertEquals(Arrays.asList("disconnected THERMA PortA", "connected " + now + " PortA"), events);
        }
        BaseSensor kept = node.getSensorOnPortA();

        // The same reply again changes nothing; unplugging port B only reports the removal.
        events.clear();
        // The reply is identical to the last one, so no event fires and the sensor object is kept.
        sendAndSettle(changes[3]);
        assertEquals(Collections.emptyList(), events);
        // Port B goes to NONE with an all-zero serial while port A is unchanged, so only B's
        // removal is reported.
        sendAndSettle(allModulesFrame(7, 0, 4, NONE, 0, 0, MOTION, SERIAL_B, bytes(0, 0, 0, 0, 0, 0)));
        assertEquals(Collections.singletonList("disconnected CLIMA PortB"), events);
        assertSame(kept, node.getSensorOnPortA());
        // An empty port holds a sensor of type NONE rather than null.
        assertEquals(ModuleType.NONE, node.getSensorOnPortB().getModuleType());
    }

    @Test
    public void aReplyBeforeTheVersionIsRetriedAndModuleTypeCodesGiveTheirSensors() throws Exception {
        recordDetectionAndInit();
        connectNode();
        // Waits for the connect-time command so that the next awaited stream starts with the
        // retry.
        awaitCommand("$DLOGA$");
        // Without a version the motion sensor cannot be made: the node asks for both again, and
        // the link must keep reading.
        send(allModulesFrame(NONE, 0, 0, NONE, 0, 0, MOTION, SERIAL_A, SERIAL_B));
        // The early reply is dropped, and both the version and the module status are requested
        // again.
        awaitCommand("$VER$$STATALLMODS$");
        send(versionFrame(21, 0));
        // Now that the version is known, the same reply creates the motion sensor.
        sendAndSettle(allModulesFrame(NONE, 0, 0, NONE, 0, 0, MOTION, SERIAL_A, SERIAL_B));
        assertTrue(events.contains("connected MOTION Motion"));

        // Code -> the sensor the port gets. OXA needs a gas subtype (0 = CO).
        Object[][] table = {
                {0, LumaSensor.class, ModuleType.LUMA},
                {1, ClimaSensor.class, ModuleType.CLIMA},
                {2, ThermaSensor.class, ModuleType.THERMA},
                {3, OxaSensor.class, ModuleType.OXA},
                {6, GPSSensor.class, ModuleType.GPS},
                {7, ThermocoupleSensor.class, ModuleType.THERMOCOUPLE},
                {9, BarCodeScanner.class, ModuleType.BARCODE},
                {10, IOSensor.class, ModuleType.IO},
                {13, BaseSensor.class, ModuleType.ACCELEROMETER},
                {NONE, BaseSensor.class, ModuleType.NONE},
        };
        for (Object[] row : table) {
            // Port A stays empty and only port B's type code changes from row to row, so each row
            // replaces port B's sensor.
            sendAndSettle(allModulesFrame(NONE, 0, 0, (Integer) row[0], 0, 1, MOTION, SERIAL_A, SERIAL_B));
            BaseSensor b = node.getSensorOnPortB();
            // Codes 13 and NONE have no class of their own and give a plain BaseSensor, told apart
            // only by module type.
            assertEquals("code " + row[0], row[1], b.getClass());
            assertEquals("code " + row[0], row[2], b.getModuleType());
            commands(); // keeps the 1 KB pipe drained
        }
    }

    /**
     * Once the battery level after the frame shows, the frame's posted events are queued.
     */
    private void sendAndSettle(byte[] frame) throws Exception {
        // Adding 1 makes the target differ from the current level, so the wait cannot pass before
        // the battery frame sent after the test frame is handled.
        float level = node.getBatteryLevel() + 1;
        send(frame, frame(5, 0, floatLE(level)));
        await(() -> node.getBatteryLevel() == level);
        // Runs what the frames' handling posted to the main looper, so detector events are
        // recorded before the assertions run.
        idleMainLooper();
    }

    private void recordDetectionAndInit() {
        NodeDevice.SensorDetector detector = new NodeDevice.SensorDetector() {
            @Override
            public void onSensorConnected(NodeDevice device, BaseSensor sensor) {
                // The port comes from getConnectedPort, giving strings such as "connected THERMA
                // PortA".
                record(device, "connected " + sensor.getModuleType() + " " + sensor.getConnectedPort());
            }

            @Override
            public void onSensorDisconnected(NodeDevice device, BaseSensor sensor) {
                record(device, "disconnected " + sensor.getModuleType() + " " + sensor.getConnectedPort());
            }
        };
        NodeDevice.ConnectionListener init = new NodeDevice.ConnectionListener() {
            @Override
            public void onCommunicationInitCompleted(NodeDevice device) {
                record(device, "init");
            }

            // Only init completion is recorded, so the other callbacks stay empty.
            @Override public void onConnecting(NodeDevice device) { }
            @Override public void onNodeDiscovered(NodeDevice device) { }
            @Override public void onConnected(NodeDevice device) { }
            @Override public void onConnectionFailed(NodeDevice device, Exception e) { }
            @Override public void nodeDeviceFailedToInit(NodeDevice device) { }
            @Override public void onDisconnect(NodeDevice device) { }
            @Override public void onPairingFailure(NodeDevice device) { }
            @Override public void onInitializationUpdate(String message) { }
        };
        DefaultNotifier.instance().addSensorDetectorListener(detector);
        DefaultNotifier.instance().addConnectionListener(init);
        // Both listeners are removed after the test so the shared notifier does not feed a later
        // test.
        afterTest(() -> DefaultNotifier.instance().removeSensorDetectorListener(detector));
        afterTest(() -> DefaultNotifier.instance().removeConnectionListener(init));
    }

    private void record(NodeDevice device, String event) {
        // The identity check keeps events from other nodes out of the list.
        if (device == node) {
            events.add(event);
        }
    }
}
