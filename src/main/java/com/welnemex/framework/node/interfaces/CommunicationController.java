package com.welnemex.framework.node.interfaces;

/**
 * This interface is used by sensor classes to send commands to the device
 */
public interface CommunicationController {
    void connect( String hardwareAddress );
    void disconnect( String hardwareAddress );
    /**
     * ThermaSensor and ThermocoupleSensor send "$"-framed ASCII commands through this and ignore
     * the returned flag.
     */
    boolean sendString( String command );
    boolean sendBytes( byte[] data, int offset, int nbrBytes );
}
