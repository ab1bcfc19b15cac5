/*
 * Describes a connectable device that receives data as a DataListener, with name, address,
 * controller, connect and disconnect, and an integer status.
 */
package com.welnemex.framework.devices;

import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.interfaces.DataListener;

public interface VTDevice extends DataListener {
    String getName();
    boolean isConnected();
    String getAddress();
    CommunicationController getCommunicationController();
    void connect();
    void disconnect();
    int getConnectionStatus();
}
