/*
 * Connects a real AndroidNodeDevice to Robolectric's shadow Bluetooth socket. Tests feed device
 * bytes through send() and read the library's output through commands() and awaitCommand(). Setup
 * grants Bluetooth permissions and points the cloud property at a local port that refuses calls.
 * connectNode() builds a node on a fresh address and waits until it is connected and has written
 * $DLOGA$. Work the library posts to the main looper runs only when await() or idleMainLooper()
 * idles it, while device bytes are read on the link's thread. Listeners and services on shared
 * singletons are undone through afterTest(), and static helpers build the device's byte frames.
 */
package com.welnemex.testing;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.welnemex.application.NodeApplication;
import com.welnemex.framework.chroma.service.ChromaService;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.web.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive a node as an app does: the node is an AndroidNodeDevice connected
 * over Robolectric's shadow Bluetooth socket, which stands in for the device. Frames written with
 * send() reach the library as the device's bytes; commands() gives what the library wrote.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NodeTestCase {

    /**
     * The counter is static, so addresses stay distinct across all tests run in the same JVM.
     */
    private static final AtomicInteger ADDRESSES = new AtomicInteger();
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    protected Application app;
    protected NodeDevice node;
    private BluetoothSocket socket;
    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's
     * cleanups.
     */
    private final List<Runnable> cleanups = new ArrayList<>();

    @Before
    public void grantBluetooth() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before each test, so the Bluetooth connect and scan calls
        // are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // No cloud unless a test starts its stand-in: calls are refused at once.
        System.setProperty(HttpUtil.CLOUD_URL_PROPERTY, "http://localhost:9");
    }

    @After
    public void runCleanups() {
        // Cleanups run in the order they were added. One that throws leaves the later ones unrun.
        for (Runnable cleanup : cleanups) {
            cleanup.run();
        }
    }

    /**
     * Undone after the test, as listeners on the shared notifier must be.
     */
    protected void afterTest(Runnable cleanup) {
        cleanups.add(cleanup);
    }

    /**
     * Connection events as "event address" ("progress message" for setup progress), once
     * recordConnectionEvents() has been called, and the nodes reported as discovered.
     */
    protected final List<String> connectionEvents = new CopyOnWriteArrayList<>();
    protected final List<NodeDevice> discoveredNodes = new CopyOnWriteArrayList<>();

    /**
     * Each call adds one more listener, so calling it twice records every event twice.
     */
    protected void recordConnectionEvents() {
        NodeDevice.ConnectionListener listener = new NodeDevice.ConnectionListener() {
            // Every device event is stored as its name, a space and the device address.
            // connectionEventsOf relies on that form.
            private void record(String event, NodeDevice device) {
                connectionEvents.add(event + " " + device.getAddress());
            }

            @Override
            public void onConnecting(NodeDevice device) {
                record("connecting", device);
            }

            @Override
            public void onNodeDiscovered(NodeDevice device) {
                // A discovered node is kept in its own list as well as being recorded.
                discoveredNodes.add(device);
                record("discovered", device);
            }

            @Override
            public void onConnected(NodeDevice device) {
                record("connected", device);
            }

            @Override
            public void onConnectionFailed(NodeDevice device, Exception e) {
                record("failed", device);
            }

            @Override
            public void nodeDeviceFailedToInit(NodeDevice device) {
                record("init failed", device);
            }

            @Override
            public void onCommunicationInitCompleted(NodeDevice device) {
                record("init completed", device);
            }

            @Override
            public void onDisconnect(NodeDevice device) {
                record("disconnected", device);
            }

            @Override
            public void onPairingFailure(NodeDevice device) {
                record("pairing failed", device);
            }

            @Override
            public void onInitializationUpdate(String message) {
                connectionEvents.add("progress " + message);
            }
        };
        DefaultNotifier.instance().addConnectionListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeConnectionListener(listener));
    }

    /**
     * The recorded connection events of the node at the address, without the address.
     */
    protected List<String> connectionEventsOf(String address) {
        List<String> events = new ArrayList<>();
        for (String event : connectionEvents) {
            // Matches on the space and the address, then cuts both off. With address A1, "init
            // completed A1" becomes "init completed".
            if (event.endsWith(" " + address)) {
                events.add(event.substring(0, event.length() - address.length() - 1));
            }
        }
        return events;
    }

    /**
     * A Bluetooth address no other test has used, so every test gets a node of its own.
     */
    protected static String newAddress() {
        // The counter's high and low bytes fill the last two groups. At 300, 300 / 256 = 1 and 300
        // % 256 = 44 give 01 and 2C. Reading with get and then getAndIncrement advances the
        // counter once per call.
        return String.format("00:11:22:33:%02X:%02X", ADDRESSES.get() / 256, ADDRESSES.getAndIncrement() % 256);
    }

    /**
     * Starts the library as an app does, with the real ChromaService's binder registered for
     * bindService.
     */
    protected void initializeWithChromaService() {
        // setupService creates the service and runs its start-up. Its onBind binder is registered
        // so that the bindService call inside initialize reaches it.
        ChromaService service = Robolectric.setupService(ChromaService.class);
        Intent intent = new Intent(app, ChromaService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChromaService.class),
                service.onBind(intent));
        NodeApplication.initialize(app);
        // Scheduled as a cleanup, so the binding and the receiver end with the test.
        afterTest(NodeApplication::unbindServiceAndReceiver);
        // Runs the work that initialize posted to the main thread before the test goes on.
        idleMainLooper();
    }

    /**
     * Connects a new node over the shadow socket and drops the commands it sends on connecting.
     * A node connected before in the test loses its link.
     */
    protected NodeDevice connectNode() throws IOException {
        // Only from the second connect in a test on: closing the old feeder ends that link's input
        // before a new node is built.
        if (socket != null) {
            // The shadow hands out one socket; a second node needs the first one's link ended.
            shadowSocket().getInputStreamFeeder().close();
            // Resetting the shadow device state and clearing the written text keep the old link's
            // commands from matching the new node's awaits.
            ShadowBluetoothDevice.reset();
            written.setLength(0);
        }
        // A fresh address makes getOrCreate build a new node rather than return an earlier one.
        node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(newAddress()));
        // Opening the same device's RFCOMM socket gives the test a handle on the shadow socket
        // whose streams the node uses.
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(node.getAddress())
                .createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
        // The awaits that follow wait until the node is connected and then until $DLOGA$ appears
        // in the written text. They do not consume it.
        node.connect();
        await(() -> node.isConnected());
        await(() -> commands().contains("$DLOGA$"));
        return node;
    }

    protected ShadowBluetoothSocket shadowSocket() {
        return shadowOf(socket);
    }

    /**
     * Writes the bytes as the device sends them.
     */
    protected void send(byte[]... frames) throws IOException {
        for (byte[] frame : frames) {
            // All frames are written before a single flush, so the reader may see them as one run
            // of bytes. A frame split across reads needs separate send calls with a pause between
            // them.
            shadowSocket().getInputStreamFeeder().write(frame);
        }
        shadowSocket().getInputStreamFeeder().flush();
    }

    /**
     * Holds the bytes drained from the output sink, which can be read only once, so repeated
     * contains checks still see them. awaitCommand trims it from the front.
     */
    private final StringBuilder written = new StringBuilder();

    /**
     * Everything the library has written to the device so far that an earlier call did not
     * return.
     */
    protected String commands() {
        try {
            InputStream sink = shadowSocket().getOutputStreamSink();
            // Reads only what is already available, so the call never waits on the library.
            int available = sink.available();
            byte[] bytes = new byte[available];
            int read = available == 0 ? 0 : sink.read(bytes);
            // ISO-8859-1 maps every byte to one char, so text positions equal byte positions. The
            // count actually read is used in case fewer bytes arrive than available reported.
            written.append(new String(bytes, 0, read, StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        String result = written.toString();
        return result;
    }

    /**
     * Waits for the commands the library writes, and forgets them once seen.
     */
    protected void awaitCommand(String command) {
        await(() -> commands().contains(command));
        // Deletes through the end of the first match, including any unmatched text before it. A
        // command awaited twice must therefore be written twice.
        int at = written.indexOf(command);
        written.delete(0, at + command.length());
    }

    protected static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread's posted work until the condition holds; bytes from the device are
     * handled on the link's own thread.
     */
    protected static void await(BooleanSupplier condition) {
        // The wait lasts five seconds at most. Each pass runs the main thread's posted work, then
        // checks the condition and otherwise sleeps 5 ms. fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static byte[] frame(int prefix, int code, byte[]... payload) {
        // Writes the prefix byte, the code byte, then the payload parts in order. More than 1022
        // payload bytes overflow the buffer. For example, frame(3, 0x13, floatLE(31.75f),
        // shortLE(500)) is 8 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.put((byte) prefix).put((byte) code);
        for (byte[] part : payload) {
            buffer.put(part);
        }
        byte[] frame = new byte[buffer.position()];
        buffer.flip();
        buffer.get(frame);
        return frame;
    }

    public static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each value keeps only its low 8 bits, so 0x7F stays 127 and 300 becomes 44.
            result[i] = (byte) values[i];
        }
        return result;
    }

    public static byte[] floatLE(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    public static byte[] intLE(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static byte[] intBE(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array();
    }

    public static byte[] shortLE(int value) {
        // The int is cast to short first: 30000 fits, while 40000 wraps to -25536.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
    }

    public static byte[] shortBE(int value) {
        return ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN).putShort((short) value).array();
    }

    public static byte[] ascii(String text) {
        // Characters outside ASCII are written as '?'.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The firmware version frame (status 0x12).
     */
    public static byte[] versionFrame(int major, int minor) {
        // Prefix 5 and code 0x12, then one byte each for major and minor.
        return frame(5, 0x12, bytes(major, minor));
    }

    /**
     * The all-modules frame (status 0x0B): types, subtypes and versions of ports A and B, then the
     * serials of the motion sensor and of ports A and B, six bytes each.
     */
    public static byte[] allModulesFrame(int typeA, int subTypeA, int versionA, int typeB, int subTypeB, int versionB,
                                         byte[] motionSerial, byte[] serialA, byte[] serialB) {
        // The six header bytes are grouped by field, not by port: both types, then both subtypes,
        // then both versions. The serials are written as given, with no length check.
        return frame(5, 0x0B, bytes(typeA, typeB, subTypeA, subTypeB, versionA, versionB), motionSerial, serialA, serialB);
    }
}
