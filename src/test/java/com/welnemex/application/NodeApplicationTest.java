/*
 * Checks that initialising the application binds the chroma service and registers the Bluetooth
 * broadcast receiver. It then checks that unbinding removes the receiver, so discovery broadcasts
 * stop reaching its listener.
 */
package com.welnemex.application;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.welnemex.framework.android.bluetooth.BluetoothBroadcastReceiver;
import com.welnemex.testing.NodeTestCase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NodeApplicationTest extends NodeTestCase {

    @Test
    public void initializeBindsTheChromaServiceAndRegistersTheReceiverUntilUnbound() throws Exception {
        initializeWithChromaService();
        AtomicInteger started = new AtomicInteger();
        BluetoothBroadcastReceiver.instance().setOnDiscoveryStartedListener(started::incrementAndGet);
        // Clears the listener after the test, since the receiver is a shared instance that later
        // tests reuse.
        afterTest(() -> BluetoothBroadcastReceiver.instance().setOnDiscoveryStartedListener(null));

        assertTrue(NodeApplication.isInitialized());
        assertNotNull(NodeApplication.getChromaServiceClient().getChromaServiceMessenger());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Broadcasts are delivered on the main looper, so it must be run before counting.
        idleMainLooper();
        assertEquals(1, started.get());

        NodeApplication.unbindServiceAndReceiver();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        idleMainLooper();
        assertEquals(1, started.get());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        // Rebinds so the application is left as later tests expect.
        NodeApplication.bindServiceAndReceiver();
    }
}
