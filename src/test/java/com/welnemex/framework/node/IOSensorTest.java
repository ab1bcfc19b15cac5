/*
 * Tests the IO sensor in both directions. Pin, IRQ, A/D and UART frames must turn into listener
 * calls, and the setup, stream and UART send methods must write the expected command strings. The
 * UART test checks how a buffer is cut into fixed 43-byte packets, which packet() rebuilds byte
 * for byte for the comparison.
 */
package com.welnemex.framework.node;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.IOSensor.PinConfigType;
import com.welnemex.framework.node.enums.NodeEnums;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class IOSensorTest extends ModuleTestCase {

    @Test
    public void pinIrqAnalogAndUartFramesReachTheListener() throws Exception {
        IOSensor io = attachIo();
        List<String> events = new CopyOnWriteArrayList<>();
        IOSensor.IOEventListener listener = new IOSensor.IOEventListener() {
            @Override
            public void transmittedUartBuffer(IOSensor sensor, byte[] buffer) {
                if (sensor == io) {
                    events.add("uart " + new String(buffer, StandardCharsets.US_ASCII));
                }
            }

            @Override
            public void transmittedPinStatus(IOSensor sensor, byte status) {
                if (sensor == io) {
                    // Hex formatting makes the pin bitmask read the same as the byte in the frame.
                    events.add(String.format("pins %02X", status));
                }
            }

            @Override
            public void transmittedIrq(IOSensor sensor, byte status) {
                if (sensor == io) {
                    events.add(String.format("irq %02X", status));
                }
            }

            @Override
            public void transmittedA2DState(IOSensor sensor, byte a2d, float v) {
                if (sensor == io) {
                    events.add("a2d " + a2d + " " + v);
                }
            }
        };
        DefaultNotifier.instance().addIOListener(listener);
        afterTest(() -> DefaultNotifier.instance().removeIOListener(listener));

        // The A/D count is an unsigned 16-bit LE value in 1/2048 V, so 0xF000 is 30 V.
        send(frame(13, 2, bytes(0xA5)), frame(13, 4, bytes(0x08)), frame(13, 3, bytes(1), shortLE(0xF000)),
                frame(13, 1, bytes(5), ascii("hello"), new byte[27]));
        // The UART frame holds a length of 5 and then 32 data bytes, and only the first 5 reach
        // the listener. 0xF000 is 61440, and 61440 / 2048 gives 30.0.
        awaitSize(events, 4);
        assertEquals(Arrays.asList("pins A5", "irq 08", "a2d 1 30.0", "uart hello"), events);
    }

    @Test
    public void pinStreamAndUartSetUpCommands() throws Exception {
        IOSensor io = attachIo();
        io.startSensor();
        awaitCommand("$IO_STREAM,1,1,1,0,0$");
        assertTrue(io.isStreaming());
        io.setStreamMode(false, true, 8, false, 3, 20, 2);
        awaitCommand("$IO_STREAM,0,1,0,20,2$");
        io.setIOPin((byte) 0x81, (byte) 0x40);
        // Pin values go out as two-digit hex.
        awaitCommand("$IO_PIN,81,40$");
        // Index 0 is pin 7: outputs at 0 and 6 give 0x82, IRQs at 3 and 7 give 0x11.
        io.setIOPinConfig(new PinConfigType[]{PinConfigType.GP_O, PinConfigType.GP_I, PinConfigType.GP_I,
                PinConfigType.IRQ, PinConfigType.GP_I, PinConfigType.GP_I, PinConfigType.GP_O, PinConfigType.IRQ});
        // The bit number is 7 minus the index. GP_O at 0 and 6 sets bits 7 and 1 (0x80 + 0x02),
        // and IRQ at 3 and 7 sets bits 4 and 0 (0x10 + 0x01).
        awaitCommand("IO_INIT_PINS,82,11$");
        io.requestUARTBuffer(9600, true);
        awaitCommand("$IO_INIT_UART,9600,1$");

        // A gain other than 1, 2, 4 or 8 on an enabled A/D, or fewer than 8 pins, sends nothing.
        io.requestA0();
        // The earlier call passed the same 3 with its fourth flag false and was accepted. Here
        // that flag is true, so it throws.
        assertThrows(IllegalArgumentException.class, () -> io.setStreamMode(true, false, 1, true, 3, 0, 0));
        // An array of seven null entries is rejected.
        assertThrows(Exception.class, () -> io.setIOPinConfig(new PinConfigType[7]));
        io.requestA1();
        io.stopSensor();
        // Nothing appears between the two A/D requests, so the rejected calls wrote nothing.
        // stopSensor writes the power-down command.
        awaitCommand("$IO_A2D,0$$IO_A2D,1$$IO_PD$");
    }

    @Test
    public void sendUartBufferSplitsTheDataInto43BytePackets() throws Exception {
        IOSensor io = attachIo();
        // Filled with bytes 1 to 70, so each packet's content shows which part of the buffer it
        // came from.
        byte[] data = new byte[70];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }

        io.sendUARTBuffer(data);
        // 70 bytes make packets of 32, 32 and 6, and the last one is padded with zeros up to 32.
        awaitCommand(packet(32, data, 0, 32) + packet(32, data, 32, 32) + packet(6, data, 64, 6));
        // A whole number of packets adds no empty one; a source shorter than the length is padded.
        io.sendUARTBuffer(data, 64);
        // Offset 60 with length 20 leaves only 10 bytes of data. The packet still says 20 but
        // carries those 10 bytes and 22 zeros.
        io.sendUARTBuffer(data, 60, 20);
        io.requestPowerDown();
        awaitCommand(packet(32, data, 0, 32) + packet(32, data, 32, 32) + packet(20, data, 60, 10) + "$IO_PD$");
    }

    /**
     * "IO_UART,NN," then 32 data bytes, of which the first count come from data and the rest are 0.
     */
    private static String packet(int length, byte[] data, int from, int count) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // "IO_UART,NN," is 11 ASCII bytes, which with 32 data bytes makes the 43 checked below.
        packet.writeBytes(ascii(String.format("IO_UART,%02d,", length)));
        packet.write(data, from, count);
        packet.writeBytes(new byte[32 - count]);
        assertEquals(43, packet.size());
        // ISO-8859-1 maps each byte to one char, so the string matches the written bytes one to
        // one.
        return packet.toString(StandardCharsets.ISO_8859_1);
    }

    private IOSensor attachIo() throws Exception {
        attach(10, 0, NONE, 0);
        return node.findSensor(NodeEnums.ModuleType.IO);
    }
}
