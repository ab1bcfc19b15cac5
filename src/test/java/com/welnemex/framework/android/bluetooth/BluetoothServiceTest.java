/*
 * Tests the Bluetooth link of a node under Robolectric's shadowed adapter. Each test connects
 * through the inherited helpers, feeds bytes into the shadow socket's input stream, and waits for
 * the events the shared notifier reports. Connection events are recorded per address as plain
 * strings ("connecting", "connected", "disconnected", "failed"), so their order is checked as well
 * as their presence. Closing the shadow socket's input feeder plays the part of the remote end
 * dropping the link. Listeners added to the shared notifier are removed through afterTest so they
 * do not reach later tests.
 */
package com.welnemex.framework.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.testing.NodeTestCase;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothServiceTest extends NodeTestCase {

    @Test
    public void connectSendsTheInitCommandsCarriesTheDeviceBytesAndReportsTheDroppedLink() throws Exception {
        // Recording starts before connectNode so the first "connecting" event is captured, which
        // the assertion after the connect relies on.
        recordConnectionEvents();
        // The listener writes this list while the await condition reads it, and a copy-on-write
        // list lets both run without extra locking.
        List<String> batteries = new CopyOnWriteArrayList<>();
        StatusAdapter status = new StatusAdapter() {
            @Override
            public void onBatteryLevelUpdate(NodeDevice device) {
                // Each entry joins the address and the level, for example "<address> 3.75", which
                // is the exact string the await below looks for.
                batteries.add(device.getAddress() + " " + device.getBatteryLevel());
            }
        };
        DefaultNotifier.instance().addStatusListener(status);
        afterTest(() -> DefaultNotifier.instance().removeStatusListener(status));

        NodeDevice node = connectNode();
        await(() -> connectionEventsOf(node.getAddress()).contains("connected"));
        // The attempt must be announced before the link is up, so "connecting" has to be the first
        // event for this address.
        assertEquals("connecting", connectionEventsOf(node.getAddress()).get(0));

        // A frame of type 5, subtype 0 carrying the little-endian float 3.75 is expected to
        // surface as a battery level of 3.75.
        send(frame(5, 0, floatLE(3.75f)));
        await(() -> batteries.contains(node.getAddress() + " 3.75"));

        // Ending the input stream the link reads from is how a dropped remote is simulated here.
        shadowSocket().getInputStreamFeeder().close();
        await(() -> connectionEventsOf(node.getAddress()).contains("disconnected"));
        assertFalse(node.isConnected());
    }

    @Test
    public void aFrameTheNodeThrowsOnIsDroppedAndTheBytesAfterItAreRead() throws Exception {
        List<String> versions = new CopyOnWriteArrayList<>();
        StatusAdapter status = new StatusAdapter() {
            @Override
            public void onFirmwareVersionReceived(NodeDevice device) {
                versions.add(device.getAddress() + " " + device.getFirmwareVersion());
            }
        };
        DefaultNotifier.instance().addStatusListener(status);
        afterTest(() -> DefaultNotifier.instance().removeStatusListener(status));
        NodeDevice node = connectNode();

        // A motion frame before the all-modules reply has no motion sensor to go to.
        send(frame(1, 1, new byte[6], versionFrame(21, 3)));
        // Both frames arrive in one write, so the version reaching the listener shows the reader
        // skipped the failing frame and went on to the bytes after it.
        await(() -> versions.contains(node.getAddress() + " 21.3"));
        assertTrue(node.isConnected());
    }

    @Test
    public void disconnectClosesTheLinkOnceAndRefusesFurtherCommands() throws Exception {
        recordConnectionEvents();
        NodeDevice node = connectNode();
        await(() -> connectionEventsOf(node.getAddress()).contains("connected"));

        node.disconnect();
        // The second call must be a no-op, because the expected event list below holds exactly one
        // "disconnected".
        node.disconnect();
        // The link's reader thread then sees the end of the stream, and must not report again.
        shadowSocket().getInputStreamFeeder().close();
        // The reader thread is found by its name "Node <address>" and joined for up to five
        // seconds, so any late report it posts happens before the checks.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Node " + node.getAddress())) {
                thread.join(5000);
            }
        }
        // Events posted to the main looper are delivered here, so the list asserted next is
        // complete.
        idleMainLooper();

        assertEquals(List.of("connecting", "connected", "disconnected"), connectionEventsOf(node.getAddress()));
        assertFalse(node.isConnected());
        // Every device gets the same shadow socket, so this is the node's own socket, and its
        // state shows the node closed it.
        assertFalse(sharedSocket(node.getAddress()).isConnected());
        // Once the link is closed, sendString returns false instead of writing.
        assertFalse(node.sendString("$VER$"));
    }

    @Test
    public void aSocketThatFailsToConnectReportsConnectionFailed() throws Exception {
        recordConnectionEvents();
        String address = newAddress();
        BluetoothSocket socket = sharedSocket(address);
        // The connect exception is set on the shared socket, so the node's own connect attempt on
        // that socket fails.
        shadowOf(socket).setConnectException(new IOException("connection refused"));
        socket.close();
        NodeDevice node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));

        node.connect();
        await(() -> connectionEventsOf(address).contains("failed"));

        // A link that never opened reports only "connecting" then "failed", with no "connected" or
        // "disconnected".
        assertEquals(List.of("connecting", "failed"), connectionEventsOf(address));
        assertFalse(node.isConnected());
        assertFalse(node.sendString("$VER$"));
    }

    /**
     * The shadow gives every device of a test the same socket.
     */
    private static BluetoothSocket sharedSocket(String address) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }
}
