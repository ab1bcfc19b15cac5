/*
 * Callback for a device's incoming data, either byte by byte or as a whole array.
 */
package com.welnemex.framework.node.interfaces;

/**
 * Receives the bytes a device sends, one at a time or a run at once.
 */
public interface DataListener {
    void processByte(byte data);

    void processBytes(byte[] data);
}
