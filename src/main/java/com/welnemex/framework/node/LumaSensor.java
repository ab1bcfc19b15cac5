/*
 * Controls a light module by sending "$LUMA,mode$" and "$LUMASTROBE,value$" text commands through
 * the communication controller. Starting sends mode 255 and stopping sends mode 0, and isOn
 * follows whether the last mode was nonzero. isStreaming always returns false whatever the mode.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;

public class LumaSensor extends BaseSensor implements SensorAttributes.Streamable {

    private final CommunicationController controller;
    private boolean isOn;

    LumaSensor(CommunicationController bluetoothDeviceWrapper,
               NodeEnums.ModuleLocation moduleLocation,
               String serialNumber) {
        super(moduleLocation, serialNumber, NodeEnums.ModuleType.LUMA, NodeEnums.ModuleSubType.NONE, (byte)0xFF);
        controller = bluetoothDeviceWrapper;
    }

    public void setLumaMode(short mode) {
        // Any nonzero mode counts as on; the flag is updated before the command is sent.
        isOn = mode != 0;
        String request = "$LUMA," + mode + "$";
        controller.sendString(request);
    }

    public void setLumaStrobe(float strobe) {
        String request = "$LUMASTROBE," + strobe + "$";
        controller.sendString(request);
    }

    @Override
    public void startSensor() { setLumaMode((short)0xFF); }

    @Override
    public void stopSensor() {
        setLumaMode((short)0x00);
    }

    @Override
    public boolean isStreaming() {
        return(false);
    }
}
