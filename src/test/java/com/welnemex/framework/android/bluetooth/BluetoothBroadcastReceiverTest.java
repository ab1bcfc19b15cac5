/*
 * Drives the Bluetooth broadcast receiver with discovery and bond-state intents under Robolectric
 * and checks the events it records for each address. It covers discovery start, finish and found
 * devices, one connect per completed bond, and the retry-then-report rule for failed bonds.
 * Listeners set on the shared receiver are cleared through afterTest. Each test uses fresh
 * addresses from newAddress, so nodes left in the static registry by other tests do not interfere.
 */
package com.welnemex.framework.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.testing.NodeTestCase;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothBroadcastReceiverTest extends NodeTestCase {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Test
    public void discoveryReportsStartAndFinishAndOneNodePerFoundAddress() {
        initializeWithChromaService();
        recordConnectionEvents();
        BluetoothBroadcastReceiver receiver = BluetoothBroadcastReceiver.instance();
        receiver.setOnDiscoveryStartedListener(() -> connectionEvents.add("started"));
        receiver.setOnDiscoveryCompletedListener(() -> connectionEvents.add("finished"));
        afterTest(() -> {
            receiver.setOnDiscoveryStartedListener(null);
            receiver.setOnDiscoveryCompletedListener(null);
        });
        String first = newAddress();
        String second = newAddress();

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // first appears twice, so the test can check that a repeated address gives the same node.
        for (String address : List.of(first, second, first)) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, remote(address));
            app.sendBroadcast(found);
        }
        // Waits for all three found events before finishing discovery, so "finished" lands last in
        // the list.
        await(() -> discoveredNodes.size() == 3);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idleMainLooper();

        assertEquals(List.of("started", "discovered " + first, "discovered " + second, "discovered " + first,
                "finished"), connectionEvents);
        // The repeated address yields the same node object, and the other address yields a
        // different one.
        assertSame(discoveredNodes.get(0), discoveredNodes.get(2));
        assertNotSame(discoveredNodes.get(0), discoveredNodes.get(1));

        // A null listener silences its event.
        receiver.setOnDiscoveryStartedListener(null);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        idleMainLooper();
        assertEquals(5, connectionEvents.size());
    }

    @Test
    public void bondingConnectsTheNodeOnceBonded() throws Exception {
        initializeWithChromaService();
        recordConnectionEvents();
        String address = newAddress();
        // A socket for the address, made before bonding; its connected state is checked at the
        // end.
        BluetoothSocket socket = remote(address).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);

        // Only the move from BONDING to BONDED should start a connect; the first change must not.
        bondStateChanged(address, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        bondStateChanged(address, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        await(() -> connectionEventsOf(address).contains("connected"));
        // Long enough for a second, wrong connect (on BONDING too) to show.
        Thread.sleep(200);
        idleMainLooper();
        // Returns the node already registered for this address, not a new one.
        NodeDevice node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(remote(address));
        // Disconnects and closes the socket's input feeder, ending the stream read from it, so
        // nothing outlives the test.
        afterTest(() -> {
            node.disconnect();
            closeFeeder(socket);
        });

        // Exactly one connecting event and one connected event show that BONDING did not start a
        // second attempt.
        assertEquals(List.of("connecting", "connected"), connectionEventsOf(address));
        assertTrue(node.isConnected());
        assertTrue(socket.isConnected());
    }

    @Test
    public void aFailedBondRetriesOnceThenReportsPairingFailure() throws Exception {
        initializeWithChromaService();
        recordConnectionEvents();
        // All devices of a test share the shadow socket: closed, it makes every connect here fail.
        BluetoothSocket socket = remote(newAddress()).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
        // Every connect attempt throws this exception, so each bond failure below takes the failed
        // path.
        shadowOf(socket).setConnectException(new IOException("pairing refused"));
        socket.close();
        // The attempt count is shared by all devices and reset only by a failure report; an earlier
        // test may have left it at 1. Fail a spare device's bond until it reports, so it is 0.
        String spare = newAddress();
        // A bond dropping from BONDING to NONE counts as a failed bond.
        bondStateChanged(spare, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        if (!connectionEventsOf(spare).contains("pairing failed")) {
            bondStateChanged(spare, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        }
        await(() -> connectionEventsOf(spare).contains("pairing failed"));
        String address = newAddress();

        // First failure of the new address: one connect attempt, which fails.
        bondStateChanged(address, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        await(() -> connectionEventsOf(address).size() == 2);
        assertEquals(List.of("connecting", "failed"), connectionEventsOf(address));

        // Second failure: no new attempt, only the report.
        bondStateChanged(address, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        await(() -> connectionEventsOf(address).size() == 3);
        assertEquals(List.of("connecting", "failed", "pairing failed"), connectionEventsOf(address));

        // The report starts the count again: the next failed bond retries.
        bondStateChanged(address, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        await(() -> connectionEventsOf(address).size() == 5);
        assertEquals(List.of("connecting", "failed", "pairing failed", "connecting", "failed"), connectionEventsOf(address));
    }

    /**
     * Sends a bond-state broadcast for the address and runs the main looper, so the receiver has
     * handled it before this returns.
     */
    private void bondStateChanged(String address, int previous, int state) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, remote(address));
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        app.sendBroadcast(intent);
        idleMainLooper();
    }

    /**
     * Gets the BluetoothDevice for the address from the default adapter.
     */
    private static BluetoothDevice remote(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * Turns the checked IOException into an AssertionError, so this can run inside an afterTest
     * lambda and still fail the test.
     */
    private static void closeFeeder(BluetoothSocket socket) {
        try {
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
