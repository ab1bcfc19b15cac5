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
        List<String> events = new CopyOnWriteArrayList<>();
        RecordingConnectionListener listener = new RecordingConnectionListener(events);
        DefaultNotifier.instance().addConnectionListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeConnectionListener(listener));
        StatusAdapter status = new StatusAdapter() {
            @Override
            public void onBatteryLevelUpdate(NodeDevice device) {
                events.add("battery " + device.getBatteryLevel());
            }
        };
        DefaultNotifier.instance().addStatusListener(status);
        afterTest(() -> DefaultNotifier.instance().removeStatusListener(status));

        NodeDevice node = connectNode();
        await(() -> events.contains("connected"));
        assertEquals("connecting", events.get(0));
        assertTrue(shadowSocket().getOutputStreamSink() != null);

        send(frame(5, 0, floatLE(3.75f)));
        await(() -> events.contains("battery 3.75"));

        shadowSocket().getInputStreamFeeder().close();
        await(() -> events.contains("disconnected"));
        assertFalse(node.isConnected());
    }

    @Test
    public void disconnectClosesTheLinkOnceAndRefusesFurtherCommands() throws Exception {
        List<String> events = listen();
        NodeDevice node = connectNode();
        await(() -> events.contains("connected"));

        node.disconnect();
        node.disconnect();
        // The link's reader thread then sees the end of the stream, and must not report again.
        shadowSocket().getInputStreamFeeder().close();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Node " + node.getAddress())) {
                thread.join(5000);
            }
        }
        idleMainLooper();

        assertEquals(List.of("connecting", "connected", "disconnected"), events);
        assertFalse(node.isConnected());
        assertFalse(sharedSocket(node.getAddress()).isConnected());
        assertFalse(node.sendString("$VER$"));
    }

    @Test
    public void aSocketThatFailsToConnectReportsConnectionFailed() throws Exception {
        List<String> events = listen();
        String address = newAddress();
        BluetoothSocket socket = sharedSocket(address);
        shadowOf(socket).setConnectException(new IOException("connection refused"));
        socket.close();
        NodeDevice node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));

        node.connect();
        await(() -> events.contains("failed"));

        assertEquals(List.of("connecting", "failed"), events);
        assertFalse(node.isConnected());
        assertFalse(node.sendString("$VER$"));
    }

    private List<String> listen() {
        List<String> events = new CopyOnWriteArrayList<>();
        RecordingConnectionListener listener = new RecordingConnectionListener(events);
        DefaultNotifier.instance().addConnectionListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeConnectionListener(listener));
        return events;
    }

    /**
     * The shadow gives every device of a test the same socket.
     */
    private static BluetoothSocket sharedSocket(String address) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    static class RecordingConnectionListener implements NodeDevice.ConnectionListener {
        final List<String> events;

        RecordingConnectionListener(List<String> events) {
            this.events = events;
        }

        @Override
        public void onConnecting(NodeDevice device) {
            events.add("connecting");
        }

        @Override
        public void onNodeDiscovered(NodeDevice device) {
        }

        @Override
        public void onConnected(NodeDevice device) {
            events.add("connected");
        }

        @Override
        public void onConnectionFailed(NodeDevice device, Exception e) {
            events.add("failed");
        }

        @Override
        public void nodeDeviceFailedToInit(NodeDevice device) {
        }

        @Override
        public void onCommunicationInitCompleted(NodeDevice device) {
        }

        @Override
        public void onDisconnect(NodeDevice device) {
            events.add("disconnected");
        }

        @Override
        public void onPairingFailure(NodeDevice device) {
        }

        @Override
        public void onInitializationUpdate(String message) {
        }
    }
}
