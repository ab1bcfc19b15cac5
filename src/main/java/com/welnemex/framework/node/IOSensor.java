/*
 * Drives an IO expansion module by turning method calls into dollar-delimited text or byte packets
 * sent through the communication controller, and decodes incoming prefixed packets in processData,
 * passing results to the default notifier. The three streaming flags change only in setStreamMode
 * and are read by isStreaming. startSensor enables pin reads and both analog channels, and
 * stopSensor sends the power-down command.
 */
package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public class IOSensor extends BaseSensor implements SensorAttributes.Streamable {

    private final CommunicationController controller;

    /**
     * Set only by setStreamMode; isStreaming reports true when any one of the three is set.
     */
    private boolean isA1Streaming;
    private boolean isA2Streaming;
    private boolean isIOStreaming;

    IOSensor(CommunicationController bluetoothDeviceWrapper,
             NodeEnums.ModuleLocation moduleLocation,
             String serial,
             NodeEnums.ModuleType moduleType,
             NodeEnums.ModuleSubType moduleSubType,
             byte version) {
        super(moduleLocation, serial, moduleType, moduleSubType, version);
        controller = bluetoothDeviceWrapper;
    }

    @Override
    public boolean isStreaming() {
        return this.isA1Streaming | this.isA2Streaming | this.isIOStreaming;
    }

    @Override
    public void stopSensor() {
        requestPowerDown();
    }

    @Override
    public void startSensor() {
        // Pin reads on, both analog channels on at gain 1, sample period 0 and streams 0, which
        // sends "$IO_STREAM,1,1,1,0,0$".
        setStreamMode(true, true, 1, true, 1, 0, 0);
    }

    public void requestUARTBuffer(int baudRate, boolean invert) {
        if (baudRate > 9600)
            System.out.println("Warning: Baudrates over 9600 may be too fast for BT");
        // For example, 9600 with invert false produces "$IO_INIT_UART,9600,0$".
        String nodeRequest = "$IO_INIT_UART," + baudRate + "," + ((invert)?"1$":"0$");
        controller.sendString(nodeRequest);
    }

    public void setInitializationUARTPin(byte pinMode) {
        controller.sendString("$IO_INIT_UART_PINS" + pinMode + "$");
    }

    /**
     * Only checks the gain and throws for anything but 1, 2, 4 or 8; the calibrate flag is not
     * read and nothing is sent.
     */
    private void requestAnalog2DigitalSetup(boolean calibrate, int gain) {
        if (gain != 1 && gain != 2 && gain != 4 && gain != 8)
            throw (new IllegalArgumentException("Gain must be 1,2,4,8"));
    }

    public void initializeUARTPin(byte readCheck, byte writeOut) {
        controller.sendString("$IO_PIN_UART" + readCheck + "," + writeOut + "$");
    }

    public void setStreamMode(boolean pinRead,
                              boolean a2D0,
                              int a2D0Gain,
                              boolean a2D1,
                              int a2D1Gain,
                              int samplePeriod,
                              int streams) {
        // Gains are checked before any flag changes, so an invalid gain throws with the flags
        // unchanged and no command sent.
        if (a2D0)
            requestAnalog2DigitalSetup(a2D0, a2D0Gain);
        if (a2D1)
            requestAnalog2DigitalSetup(a2D1, a2D1Gain);

        isIOStreaming = pinRead;
        isA1Streaming = a2D0;
        isA2Streaming = a2D1;
        StringBuilder builder = new StringBuilder("$IO_STREAM,");
        builder.append((pinRead)?"1,":"0,");
        builder.append((a2D0)?"1,":"0,");
        builder.append((a2D1)?"1,":"0,");
        builder.append(samplePeriod + ",");
        builder.append(streams + "$");
        controller.sendString(builder.toString());
    }

    public enum PinConfigType {
        GP_I, GP_O, IRQ
    }

    public void setIOPinConfig(@NotNull PinConfigType [] pinConfig) throws Exception {
        // Arrays shorter than 8 throw; longer arrays are accepted and only the first 8 entries are
        // read.
        if (pinConfig.length < 8)
            throw(new Exception("pinConfig must be exactly size of 8."));

        byte readOut = 0;
        byte readCheck = 0;

        // Index 0 maps to bit 7 and index 7 to bit 0; GP_I leaves both bits clear. For example,
        // GP_O at index 0 and IRQ at index 7 give readOut 0x80 and readCheck 0x01.
        for (int i = 0; i < 8; i++) {
            if (pinConfig[i] == PinConfigType.GP_O)
                readOut |= 1 << (7 - i);
            else if (pinConfig[i] == PinConfigType.IRQ)
                readCheck |= (1 << (7 - i));
        }

        controller.sendString(String.format("IO_INIT_PINS,%02X,%02X$", readOut, readCheck));
    }

    public void setIOPin(byte writeMask, byte writeOut) {
        // Byte arguments format as exactly two hex digits even when negative, so -1 becomes "FF".
        controller.sendString(String.format("$IO_PIN,%02X,%02X$", writeMask, writeOut));
    }

    public void sendUARTBuffer(@NotNull byte[] buffer,
                               int offset,
                               int length) {
        // The zero-filled copy pads any shortfall: if the source holds fewer than length bytes
        // after offset, or offset is negative, the missing bytes are sent as zeros.
        byte [] paddedBuffer = new byte[length];
        int copyLength = Math.min(length, buffer.length - offset);
        if (offset >= 0 && copyLength > 0)
            System.arraycopy(buffer, offset, paddedBuffer, 0, copyLength);

        // Each packet: "IO_UART,NN," header (11 bytes) followed by 32 data bytes
        int i, currentPosition = 0;
        // Each full packet is 43 bytes: the 11-byte header "IO_UART,32," followed by 32 data
        // bytes; currentPosition ends at the last full-chunk boundary.
        for (i = 0; i < (length / 32); i++) {
            String command = String.format("IO_UART,%02d,", 32);
            byte [] sendBuffer = new byte[43];
            System.arraycopy(command.getBytes(), 0, sendBuffer, 0, command.getBytes().length);
            System.arraycopy(paddedBuffer, currentPosition, sendBuffer, 11, 32);
            controller.sendBytes(sendBuffer, 0, sendBuffer.length);
            currentPosition = (i + 1) * 32;
        }
        // Sends the remainder as one more 43-byte packet whose header carries the real count and
        // whose unused tail stays zero. For length 70: two full packets, currentPosition 64, then
        // "IO_UART,06," plus 6 bytes. A multiple of 32 sends no extra packet.
        if (currentPosition < length) {
            String command = String.format("IO_UART,%02d,", length % 32);
            byte [] sendBuffer = new byte[43];
            System.arraycopy(command.getBytes(), 0, sendBuffer, 0, command.getBytes().length);
            System.arraycopy(paddedBuffer, currentPosition, sendBuffer, 11, length - currentPosition);
            controller.sendBytes(sendBuffer, 0, sendBuffer.length);
        }
    }

    public void sendUARTBuffer(@NotNull byte[] buffer, int length) {
        sendUARTBuffer(buffer, 0, length);
    }

    public void sendUARTBuffer(@NotNull byte[] buffer) {
        sendUARTBuffer(buffer, 0, buffer.length);
    }

    public void requestPowerDown() {
        controller.sendString("$IO_PD$");
    }

    public interface IOEventListener extends EventListener {
        void transmittedUartBuffer(IOSensor sensor, byte[] buffer);
        void transmittedPinStatus(IOSensor sensor, byte status);
        void transmittedIrq(IOSensor sensor, byte bStatus);
        void transmittedA2DState(IOSensor sensor, byte a2d, float v);
    }

    public void requestA0() {
        controller.sendString("$IO_A2D,0$");
    }

    public void requestA1() {
        controller.sendString("$IO_A2D,1$");
    }

    @Override
    boolean processData(byte code, @NotNull byte[] bytes, int offset, int length) {
        switch (code) {
            case PrefixByteCodes.PFX_IO_UART:
                // A UART payload is a count byte followed by 32 data bytes.
                if (length != 32 + 1)
                    break;
                processUART(bytes, offset);
                return(true);

            case PrefixByteCodes.PFX_IO_PINS:
                if (length != 1)
                    break;
                processPins(bytes, offset);
                return(true);

            case PrefixByteCodes.PFX_IO_A2D:
                if (length != 3)
                    break;
                processA2DS(bytes, offset);
                return(true);
            case PrefixByteCodes.PFX_IO_IRQ:
                if (length != 1)
                    break;
                processIRQ(bytes, offset);
                return(true);
            // Unrecognized codes are reported as handled without being decoded.
            default:
                return(true);
        }
        return(false);
    }

    protected void processUART(@NotNull byte[] bytes, int offset) {
        // The leading count byte sets how many of the following bytes are copied and dispatched.
        byte length = bytes[offset++];
        byte [] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        DefaultNotifier.instance().dispatchByteThresholdReceived(this, copy);
    }

    protected void processPins(byte[] bytes, int offset) {
        byte pinStates = bytes[offset];
        DefaultNotifier.instance().dispatchPinStatus(this, pinStates);
    }

    protected void processA2DS(byte[] bytes, int offset) {
        byte a0_or_a1 = bytes[offset++];
        // Casting to char keeps only the low 16 bits, read as an unsigned value.
        char a2d = (char)(ByteUtilities.byteArrayToIntLE(bytes, offset));

        // Scales the raw reading by 2048, so a raw 1024 becomes 0.5.
        float val = a2d / 2048.0f;
        DefaultNotifier.instance().dispatchA2DTransmitted(this, a0_or_a1, val);
    }

    protected void processIRQ(byte[] bytes, int off) {
        byte irq = bytes[off];
        DefaultNotifier.instance().dispatchIRQTransmitted(this, irq);
    }
}
