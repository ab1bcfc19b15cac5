/*
 * Represents a barcode module on a node. It drives the scanner with short text commands sent
 * through the communication controller and turns each accepted packet into a string reading that
 * DefaultNotifier dispatches. startSensor and stopSensor map to turning stream mode on and off.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.TimeStampReading;

import java.util.Date;
import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public class BarCodeScanner
        extends BaseSensor
        implements SensorAttributes.Streamable {

    public interface BarCodeScannerListener extends EventListener {
        void onBarCodeTransmitted(BarCodeScanner module, SensorReading<String> code);
    }

    private final CommunicationController controller;

    BarCodeScanner(CommunicationController controller, NodeEnums.ModuleLocation connectedPort, String serialNumber, byte version) {
        super(connectedPort, serialNumber, NodeEnums.ModuleType.BARCODE, NodeEnums.ModuleSubType.NONE, version);
        this.controller = controller;
    }

    /**
     * Sends "$BARC,1$" for a single scan; isStreaming is left unchanged.
     */
    public void requestBarCodeScan() {
        controller.sendString("$BARC," + "1" + "$");
    }

    /**
     * Holds the mode last requested here, not a state reported back by the device.
     */
    private boolean isStreaming;
    public void setStreamModeBarCode(boolean stream) {
        isStreaming = stream;
        // true sends "$BARC,2$" and false sends "$BARC,0$".
        controller.sendString("$BARC," + (stream ? "2$" : "0$"));
    }

    //  Starts reading data from the device
    @Override
    public void startSensor() {
        setStreamModeBarCode(true);
    }

    //  Stops and flushes data from the module.
    @Override
    public void stopSensor() {
        setStreamModeBarCode(false);
    }

    @Override
    public boolean processData(byte command, @NotNull byte[] data, int offset, int length) {
        // With offset 0 and length 10 this checks data[7] and decodes data[0] through data[6]. The
        // two bytes after the zero are never decoded. A non-zero byte there returns false, so the
        // packet is left unclaimed.
        if (data[length - 3] != 0) {
            return false;
        }
        // The bytes before the terminating zero become the code, decoded with the platform default
        // charset.
        String code = new String(data, offset, length - 3);
        // The reading is stamped with the host clock at the moment the packet is processed.
        DefaultNotifier.instance().dispatchBarCodeScanned(this, new SensorReading<>(code, new Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST));
        return true;
    }

    @Override
    public boolean isStreaming() {
        return isStreaming;
    }
}
