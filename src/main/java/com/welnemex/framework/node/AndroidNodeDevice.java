/*
 * Turns Android Bluetooth devices into NodeDevice objects kept in a static NodeManager, so each
 * address maps to one node with its own BluetoothService. Connecting, disconnecting and sending
 * are handed to the inherited communicationController, keyed by the node's address.
 */
package com.welnemex.framework.node;

import android.bluetooth.BluetoothDevice;

import com.welnemex.framework.android.bluetooth.BluetoothService;
import com.welnemex.framework.manager.NodeManager;

import org.jetbrains.annotations.NotNull;

/**
 * A node reached over Bluetooth, one per device address.
 */
public class AndroidNodeDevice extends NodeDevice {

    private static final NodeManager NODES = new NodeManager();

    /**
     * Links the new service back to this node. The name is copied from the Bluetooth device only
     * at creation.
     */
    private AndroidNodeDevice(@NotNull BluetoothDevice device, @NotNull BluetoothService service) {
        super(service, device.getAddress());
        service.setNode(this);
        setName(device.getName());
    }

    /**
     * The same node for the same address, made on first sight.
     */
    @NotNull
    public static synchronized NodeDevice getOrCreateNodeFromBluetoothDevice(@NotNull BluetoothDevice device) {
        // Synchronized on the class, so two threads seeing the same new address still make only
        // one node.
        NodeDevice node = NODES.findFromAddress(device.getAddress());
        if (node == null) {
            node = new AndroidNodeDevice(device, new BluetoothService());
            NODES.add(node);
        }
        return node;
    }

    @Override
    public void connect() {
        communicationController.connect(getAddress());
    }

    @Override
    public void disconnect() {
        communicationController.disconnect(getAddress());
    }

    @Override
    public boolean sendBytes(byte[] buffer, int offset, int length) {
        return communicationController.sendBytes(buffer, offset, length);
    }
}
