/*
 * Turns system Bluetooth broadcasts into framework events: discovery start and finish go to
 * optional listeners, found devices become node objects dispatched through DefaultNotifier, and
 * bond-state changes trigger connect calls or pairing-failure reports. A single shared instance
 * exists so the same object can be registered and later unregistered, and its listener fields and
 * pairing-attempt counter persist across broadcasts.
 */
package com.welnemex.framework.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.NodeDevice;

import org.jetbrains.annotations.NotNull;

import static com.welnemex.APIVersion.LOGGING_TAG;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    @NotNull
    public static BluetoothBroadcastReceiver instance() {
        return INSTANCE;
    }

    private static final BluetoothBroadcastReceiver INSTANCE = new BluetoothBroadcastReceiver();
    /**
     * Each kind has one listener slot; setting a new one replaces the old, and null turns the
     * callback off.
     */
    private DiscoveryCompletedListener onDiscoveryFinishedListener;
    private DiscoveryStartedListener onDiscoveryStartedListener;

    private BluetoothBroadcastReceiver() {
    }

    /**
     * Counts bonds that fell back from bonding to none; it is one counter for all devices, not per
     * device.
     */
    private int pairingAttempts = 0;

    public void setOnDiscoveryCompletedListener(DiscoveryCompletedListener l) {
        onDiscoveryFinishedListener = l;
    }

    public void setOnDiscoveryStartedListener(DiscoveryStartedListener l) {
        onDiscoveryStartedListener = l;
    }

    @SuppressWarnings("LogConditional")
    @Override
    public void onReceive(Context context, @NotNull Intent intent) {
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (onDiscoveryFinishedListener != null) {
                onDiscoveryFinishedListener.onDiscoveryCompleted();
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            if (onDiscoveryStartedListener != null) {
                onDiscoveryStartedListener.onDiscoveryStarted();
            }
        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // The found device is mapped to a node before dispatch, so listeners receive framework
            // nodes rather than raw BluetoothDevice objects.
            NodeDevice node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(device);

            DefaultNotifier.instance().dispatchOnDiscovery(node);
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // -1 is returned when the extra is missing and matches none of the BOND_ constants, so
            // no branch below acts on it.
            int newBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int previousBondedState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            Log.d(LOGGING_TAG, "ACTION_BOND_STATE_CHANGE prev=" + previousBondedState + " new=" + newBondState);

            NodeDevice node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(device);
            // Example: the first failed bond raises the count to 1 and retries with connect; the
            // second raises it to 2, resets it to 0 and reports a pairing failure, so each failure
            // report follows one retry.
            if (newBondState == BluetoothDevice.BOND_NONE && previousBondedState == BluetoothDevice.BOND_BONDING) {
                pairingAttempts++;

                if (pairingAttempts > 1) {
                    pairingAttempts = 0;
                    DefaultNotifier.instance().dispatchPairingFailure(node);
                } else {
                    Log.d(LOGGING_TAG, "Attempting Pairing Retry");
                    node.connect();
                }

            } else if (newBondState == BluetoothDevice.BOND_BONDING) {
                Log.d(LOGGING_TAG, "Bonding with " + device.getName());
            } else if (newBondState == BluetoothDevice.BOND_BONDED) {
                Log.d(LOGGING_TAG, "Bond Successful with " + device.getName());
                // Bonding is done at this point, so the connection attempt can proceed.
                node.connect();
            }
        }
    }

    /**
     * Called from onReceive, which runs on the main thread for a receiver registered without a
     * handler, so implementations should not block.
     */
    public interface DiscoveryCompletedListener {
        void onDiscoveryCompleted();
    }

    public interface DiscoveryStartedListener {
        void onDiscoveryStarted();
    }

}
