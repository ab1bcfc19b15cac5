package com.welnemex.framework.manager;

import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection object that is used to store Node devices.
 */
public class NodeManager extends DeviceManager<NodeDevice> {

    /**
     *
     * @param handle connection handle of the device
     * @return associated node
     */
    @Nullable
    public NodeDevice findFromConnectionHandle(CommunicationController controller, Integer handle) {
        NodeDevice node = null;
        // Iterates a copy, so devices added or removed meanwhile don't affect this search.
        for (NodeDevice device : deviceSet()) {
            // Handles compare by value through Integer.equals, so a null handle argument never
            // matches; every device needs a non-null handle and controller.
            if (device.getConnectionHandle().equals(handle) && device.getCommunicationController().equals(controller)) {
                node = device;
                break;
            }
        }
        return node;
    }

    /**
     *
     * @return connected nodes that use the given controller
     */
    @NotNull
    public List<NodeDevice> findAllConnected(CommunicationController controller) {
        List<NodeDevice> nodes = findByConnectionStatus(true);
        List<NodeDevice> nodesFound = new ArrayList<>();
        for (NodeDevice entry : nodes) {
            // Controllers match by identity here, unlike findFromChannel, which uses equals.
            if (entry.getCommunicationController() == controller) {
                nodesFound.add(entry);
            }
        }
        return nodesFound;
    }
}
