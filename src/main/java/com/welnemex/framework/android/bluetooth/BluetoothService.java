/*
 * Runs one node's Bluetooth link. connect opens the socket on a new thread, marks the node
 * connected, lets it set up its sensors, and then loops on that thread feeding each received byte
 * to the node's parser. A link can end in two ways: the stream ends, or disconnect closes the
 * socket from another thread. Both paths meet in closed, which reports the disconnection once.
 * sendString and sendBytes write only while a socket is held. setNode must be called before
 * connect, because every step uses mNode.
 */
package com.welnemex.framework.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The link to one node over a Bluetooth Classic RFCOMM socket (the serial-port profile). Commands
 * are written to the socket; a reader thread hands every run of received bytes to the node.
 */
public class BluetoothService implements CommunicationController {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int CONNECTION_STATUS_DISCONNECTED = 0;
    private static final int CONNECTION_STATUS_CONNECTED = 1;

    /**
     * On while the node streams motion data, as MotionSensor reports it.
     */
    private static volatile boolean sStreamingFixCommand;

    private NodeDevice mNode;
    @Nullable
    private volatile BluetoothSocket mSocket;

    public static void enableStreamingFixCommand(boolean enable) {
        sStreamingFixCommand = enable;
    }

    /**
     * The node whose bytes this link carries; set once, right after the node is built.
     */
    public void setNode(@NotNull NodeDevice node) {
        mNode = node;
    }

    /**
     * Connects off the calling thread, which then stays to read the node's bytes until the link
     * closes.
     */
    @Override
    public void connect(final String hardwareAddress) {
        // The thread is named after the address. It blocks first in socket.connect and then in
        // read for the whole life of the link.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Listeners hear connecting before the connect call blocks.
                DefaultNotifier.instance().dispatchOnConnecting(mNode);
                BluetoothSocket socket;
                InputStream in;
                try {
                    socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(hardwareAddress)
                            .createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                    // Blocks until the connection is made or fails. Both failure kinds are
                    // reported as connect failed, and the thread ends without mSocket ever being
                    // set.
                    socket.connect();
                    in = socket.getInputStream();
                } catch (IOException | SecurityException e) {
                    Log.e("Node.Android.Framework", "Connecting to " + hardwareAddress + " failed", e);
                    DefaultNotifier.instance().dispatchOnConnectFailed(mNode, e);
                    return;
                }
                // The socket is published before connected is dispatched and before initSensors
                // runs. Any send made from an onConnected listener or from initSensors can
                // therefore already write.
                mSocket = socket;
                mNode.isConnected(true);
                mNode.setConnectionStatus(CONNECTION_STATUS_CONNECTED);
                DefaultNotifier.instance().dispatchOnConnected(mNode);
                // Runs on this thread before reading starts. Bytes that arrive meanwhile wait in
                // the socket's input stream.
                mNode.initSensors();
                read(socket, in);
            }
        }, "Node " + hardwareAddress).start();
    }

    private void read(@NotNull BluetoothSocket socket, @NotNull InputStream in) {
        // A read fills anywhere from 1 to 1024 bytes. Bytes go to the node one at a time, so a
        // frame split across two reads still reaches the parser in order.
        byte[] buffer = new byte[1024];
        try {
            int count;
            // Returns -1 when the stream ends. If disconnect closes the socket while a read is
            // blocked, the read throws IOException instead, and either way the loop ends.
            while ((count = in.read(buffer)) != -1) {
                for (int i = 0; i < count; i++) {
                    try {
                        mNode.processByte(buffer[i]);
                    } catch (RuntimeException e) {
                        // The frame is dropped as the parser drops a bad one; the link stays up.
                        Log.e("Node.Android.Framework", "Dropped a frame from " + mNode.getAddress(), e);
                        mNode.reset(false);
                    }
                }
            }
        } catch (IOException e) {
            Log.d("Node.Android.Framework", "Link to " + mNode.getAddress() + " dropped", e);
        }
        // Always reached after the loop, whether the stream ended or threw.
        closed(socket);
    }

    /**
     * Only the first call for a socket reports the disconnection, whether the link dropped or
     * disconnect closed it.
     */
    private void closed(@NotNull BluetoothSocket socket) {
        // The check and the clear happen under one lock, so only one caller goes on. For example,
        // disconnect closes the socket, the blocked read throws, and the reader's own
        // closed(socket) then finds mSocket null and returns at once.
        synchronized (this) {
            if (mSocket != socket) {
                return;
            }
            mSocket = null;
        }
        try {
            // Closing unblocks a read in progress on the reader thread.
            socket.close();
        } catch (IOException e) {
            Log.w("Node.Android.Framework", "Closing the link failed", e);
        }
        // The node's state is updated and reset before the disconnect event, so listeners see a
        // disconnected node.
        mNode.isConnected(false);
        mNode.setConnectionStatus(CONNECTION_STATUS_DISCONNECTED);
        mNode.reset(true);
        DefaultNotifier.instance().dispatchOnDisconnect(mNode);
    }

    @Override
    public void disconnect(String hardwareAddress) {
        // The volatile field is read once. If two disconnects race, the lock in closed lets only
        // one of them tear the link down.
        BluetoothSocket socket = mSocket;
        if (socket != null) {
            closed(socket);
        }
    }

    @Override
    public boolean sendString(@NotNull String command) {
        // String.getBytes uses the platform's default charset.
        byte[] bytes = command.getBytes();
        return sendBytes(bytes, 0, bytes.length);
    }

    @Override
    public boolean sendBytes(byte[] data, int offset, int nbrBytes) {
        // A null socket means the link was never connected or is already closed. The send then
        // fails without throwing.
        BluetoothSocket socket = mSocket;
        if (socket == null) {
            return false;
        }
        try {
            // The stream is fetched on every send. An offset or count outside data makes write
            // throw IndexOutOfBoundsException.
            socket.getOutputStream().write(data, offset, nbrBytes);
            return true;
        } catch (IOException e) {
            Log.e("Node.Android.Framework", "Writing to " + mNode.getAddress() + " failed", e);
            return false;
        }
    }
}
