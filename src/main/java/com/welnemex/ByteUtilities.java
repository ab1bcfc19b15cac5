/*
 * Reads little- and big-endian numbers out of byte arrays at a given offset. Every reader goes
 * through wrap, which views the array from the offset to its end in the chosen byte order and
 * reads from the first byte of that view.
 */
package com.welnemex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the numbers the node sends out of its byte frames. LE reads the lowest byte first, BE the
 * highest; for example {0x34, 0x12} is 0x1234 as a short LE and 0x3412 as a short BE.
 */
public class ByteUtilities {

    public static float byteArrayToFloatLE(@NotNull byte[] data, int offset) {
        return wrap(data, offset, ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static int byteArrayToIntLE(@NotNull byte[] data) {
        // The read starts at data[0], so {1, 0, 0, 0} gives 1.
        return byteArrayToIntLE(data, 0);
    }

    public static int byteArrayToIntLE(@NotNull byte[] data, int offset) {
        return wrap(data, offset, ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static int byteArrayToIntBE(@NotNull byte[] data, int offset) {
        return wrap(data, offset, ByteOrder.BIG_ENDIAN).getInt();
    }

    public static short byteArrayToShortLE(@NotNull byte[] data, int offset) {
        return wrap(data, offset, ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public static short byteArrayToShortBE(@NotNull byte[] data, int offset) {
        return wrap(data, offset, ByteOrder.BIG_ENDIAN).getShort();
    }

    /**
     * An unsigned 16-bit value, so {0xFF, 0xFF} is 65535.
     */
    public static char byteArrayToCharBE(@NotNull byte[] data, int offset) {
        return wrap(data, offset, ByteOrder.BIG_ENDIAN).getChar();
    }

    @NotNull
    private static ByteBuffer wrap(@NotNull byte[] data, int offset, @NotNull ByteOrder order) {
        // The buffer's position starts at offset and its limit is the array end, so a read needing
        // more bytes than remain throws BufferUnderflowException. An offset below zero or past the
        // length throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(data, offset, data.length - offset).order(order);
    }
}
