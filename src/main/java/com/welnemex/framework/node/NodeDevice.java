/*
 * Models one connected device that talks a line protocol. Commands go out as ASCII text through
 * sendString, and replies come back as binary frames that processByte/processBytes feed into the
 * parseByte state machine. Each frame has a two-byte prefix followed by a payload. A frame is
 * either routed to the sensor object held in the motion, port A or port B slot, or handled here as
 * a status reply that updates cached fields and fires DefaultNotifier events. The status replies
 * also drive setup: the all-modules reply builds the port sensors, creates the motion sensor once
 * the firmware version is known, and finally marks the device initialized, going first through a
 * Chroma setup step when a Chroma module is attached.
 */
package com.welnemex.framework.node;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.application.NodeApplication;
import com.welnemex.framework.chroma.service.ChromaServiceHandler;
import com.welnemex.framework.chroma.service.InternalChromaResponseHandler;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.devices.VTDevice;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.adapter.StatusAdapter;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.web.NodeWeb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * NODE represents a physical NODE device.
 */
public abstract class NodeDevice implements VTDevice {
    /**
     * Starts at -1 until a version reply arrives; processMotionSerial waits on that value before
     * it builds the motion sensor.
     */
    private int majorVersion;
    private int minorVersion;
    /**
     * Size of the crypto block: 16 blocks of 2 parts of 16 bytes each, as filled by
     * processStatusCryptoDataReading.
     */
    public static final int CRYPTO_SIZE = 512;

    // Init State
    protected final AtomicBoolean isInitialized;

    /**
     * Written only through isConnected(boolean); processStatusAllModulesReading finishes
     * initialization only while this is true.
     */
    private boolean mIsConnected;

    // Private
    private String mDeviceName;
    /**
     * Used by getName as the fallback display name, and together with the connection handle it
     * decides equals and hashCode.
     */
    private String mAddress;

    /**
     * Passed to every sensor built here, so that they send their own commands over the same link.
     */
    protected final CommunicationController communicationController;

    // Atomics
    @NotNull private final AtomicInteger mConnectionHandle;
    /**
     * Starts at -1000, meaning no reading yet.
     */
    @NotNull private final AtomicInteger mSignalStrength;
    /**
     * Holds "Not Available" until processStatusModel stores the decoded model string.
     */
    @NotNull private final AtomicReference<String> mModelName;
    /**
     * Starts at -1 until the first battery reply; processStatusBattReading replaces it with the
     * float the device reports.
     */
    @NotNull private final AtomicReference<Float> mBatteryLevel;

    /**
     * Starts as UNKNOWN and changes only when a quiet-mode reply is parsed.
     */
    private NodeEnums.QuietModeSetting mQuietMode;
    /**
     * Set to 2 here when initialization completes without a pending Chroma step;
     * setConnectionStatus can also set it from outside.
     */
    private int mConnectionStatus;
    /**
     * Handles the data-log command family; DATA_LOG frames that are not timestamps are passed on
     * to it.
     */
    @NotNull private final DataLogSetting mDatalogSettings;
    /**
     * Filled chunk by chunk from crypto replies; getCryptoData hands out copies, never this array.
     */
    private byte[] mCryptoData;
    /**
     * Indexed by ModuleLocation ordinal; the code also uses the fixed indices 0, 1 and 2 for
     * Motion, PortA and PortB, so the enum order must keep those ordinals.
     */
    @NotNull private final BaseSensor[] sensorDevices;
    /**
     * Position of the next incoming byte within the current frame: 0 and 1 are the prefix, 2 and
     * up are the payload.
     */
    @NotNull private final AtomicInteger mByteIndex;
    /**
     * Keeps the two prefix bytes of the frame being parsed; they decide the routing for every
     * later payload byte until the next reset.
     */
    @NotNull private final byte[] mPrefixBuffer;
    /**
     * Not final, because a high-speed accelerometer transfer swaps in a buffer sized to the
     * announced reading count and then restores a 40-byte one.
     */
    @NotNull private byte[] mPayloadBuffer;
    /**
     * Timestamp taken from the latest DATA_LOG_DATA frame; it is attached to the next Clima
     * reading and then cleared.
     */
    @Nullable private Date dlog_time;
    private long startTime;
    /**
     * Number of prefix bytes in front of every payload; payload offset equals byteIndex minus this
     * value.
     */
    private static final int PREFIX_SIZE = 2;
    /**
     * Default payload capacity; longer frames are dropped unless a high-speed transfer has
     * enlarged the buffer.
     */
    private static final int PAYLOAD_SIZE = 40;

    /**
     * Fills every field with its "nothing received yet" value; no command is sent until
     * initSensors is called.
     */
    public NodeDevice(CommunicationController communicationController, String address) {
        isInitialized = new AtomicBoolean(false);
        this.communicationController = communicationController;
        this.mAddress = address;

        // The -1000, -1 and -1f starting values mark that no signal, handle or battery reading is
        // known yet.
        mSignalStrength = new AtomicInteger(-1000);
        mConnectionHandle = new AtomicInteger(-1);
        mBatteryLevel = new AtomicReference<>(-1f);
        mQuietMode = NodeEnums.QuietModeSetting.UNKNOWN;
        mModelName = new AtomicReference<>("Not Available");
        mCryptoData = new byte[CRYPTO_SIZE];
        mDatalogSettings = new DataLogSetting(communicationController);

        // Slot 0 (motion) stays null until processMotionSerial fills it, while both ports start
        // with a BaseSensor placeholder, so getSensorOnPortA/B never return null before the first
        // module report.
        sensorDevices = new BaseSensor[3];
        sensorDevices[1] = new BaseSensor(NodeEnums.ModuleLocation.PortA);
        sensorDevices[2] = new BaseSensor(NodeEnums.ModuleLocation.PortB);

        // The prefix buffer is allocated before reset runs so that the parser starts at index 0
        // with storage in place.
        mPrefixBuffer = new byte[PREFIX_SIZE];
        mPayloadBuffer = new byte[PAYLOAD_SIZE];
        mByteIndex = new AtomicInteger(0);

        // A hard reset clears isInitialized and rewinds the parser to the start of a frame.
        reset(true);

        // A major version of -1 keeps processMotionSerial from building the motion sensor until a
        // version reply arrives.
        majorVersion = -1;
        minorVersion = 0;


    }


    public boolean isInitialized() {
        return this.isInitialized.get();
    }

    /**
     * Falls back from the set name to the address and then to a fixed label; for example, with no
     * name and address "A" it returns "A".
     */
    public String getName() {
        if (mDeviceName != null) {
            return this.mDeviceName;
        } else if (mAddress != null) {
            return this.mAddress;
        } else {
            return "Unknown Device";
        }
    }

    public void setName(String name) {
        this.mDeviceName = name;
    }

    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.mConnectionStatus = connectionStatus;
    }

    public boolean isConnected() {
        return this.mIsConnected;
    }

    /**
     * Setter that shares the getter's name; it only stores the flag and notifies no one.
     */
    public void isConnected(boolean isConnected) {
        this.mIsConnected = isConnected;
    }

    public String getAddress() {
        return this.mAddress;
    }

    public CommunicationController getCommunicationController() {
        return this.communicationController;
    }

    public String getModel() {
        return mModelName.get();
    }

    /**
     * Returns the same DataLogSetting instance for the life of the device.
     */
    @NotNull
    public DataLogSetting getDatalogSettings() {
        return mDatalogSettings;
    }

    public Float getBatteryLevel() {
        return mBatteryLevel.get();
    }

    public Integer getConnectionHandle() {
        return mConnectionHandle.get();
    }

    /**
     * Changing the handle changes equals and hashCode, so do not change it while this object is a
     * key in a hash set or map.
     */
    public void setConnectionHandle(Integer handle) {
        mConnectionHandle.getAndSet(handle);
    }

    public Integer getSignalStrength() {
        return mSignalStrength.get();
    }

    public void setSignalStrength(@NotNull final Integer signalStrength) {
        mSignalStrength.set(signalStrength);
    }

    /**
     * Copies the array before wrapping it, so a caller that changes the buffer or calls array()
     * does not touch mCryptoData; the byte order is set to little-endian for multi-byte reads.
     */
    @NotNull
    public ByteBuffer getCryptoData() {
        // Deep copy the crypto data.
        byte[] cryptoCopy = new byte[mCryptoData.length];
        System.arraycopy(mCryptoData, 0, cryptoCopy, 0, mCryptoData.length);
        return ByteBuffer.wrap(cryptoCopy).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Returns null when the port slot holds some other sensor type, for example the BaseSensor
     * placeholder.
     */
    @Nullable
    public OxaSensor getOxaSensor(@NotNull NodeEnums.ModuleLocation port) {
        // Uses the port's ordinal as the array index, so passing Motion reads slot 0.
        BaseSensor baseSensor = sensorDevices[port.ordinal()];
        if (baseSensor instanceof OxaSensor) {
            return (OxaSensor) baseSensor;
        }
        return null;
    }

    /**
     * Checks port A before port B, so when both ports hold the same type only the port A sensor is
     * returned. The cast is unchecked, so a T that does not match the stored class fails at the
     * caller's assignment.
     */
    @Nullable
    public <T extends BaseSensor> T findSensor(@NotNull NodeEnums.ModuleType moduleType) {
        BaseSensor sensorA = getSensorOnPortA();
        BaseSensor sensorB = getSensorOnPortB();

        if (sensorA.getModuleType() == moduleType) {
            return (T) sensorA;
        }

        if (sensorB.getModuleType() == moduleType) {
            return (T) sensorB;
        }
        return null;
    }

    /**
     * Returns zero, one or two sensors in port order, A then B; the list is never null.
     */
    @NotNull
    public <T extends BaseSensor> List<T> findAllSensors(@NotNull NodeEnums.ModuleType moduleType) {
        List<T> sensors = new LinkedList<>();

        if (getSensorOnPortA().getModuleType() == moduleType) {
            sensors.add((T) getSensorOnPortA());
        }

        if (getSensorOnPortB().getModuleType() == moduleType) {
            sensors.add((T) getSensorOnPortB());
        }
        return sensors;
    }

    public BaseSensor getSensorOnPortA() {
        return sensorDevices[NodeEnums.ModuleLocation.PortA.ordinal()];
    }

    public BaseSensor getSensorOnPortB() {
        return sensorDevices[NodeEnums.ModuleLocation.PortB.ordinal()];
    }

    /**
     * Replaces whatever is in the slot with no notification; callers such as
     * processStatusAllModulesReading dispatch the connect and remove events themselves.
     */
    public void setSensor(@NotNull NodeEnums.ModuleLocation location, BaseSensor baseSensor) {
        sensorDevices[location.ordinal()] = baseSensor;
    }

    public NodeEnums.QuietModeSetting getQuietMode() {
        return mQuietMode;
    }

    /**
     * Package-private and synchronized; it is called from processStatusQuietMode when a reply is
     * parsed.
     */
    synchronized void setQuietMode(NodeEnums.QuietModeSetting quietMode) {
        this.mQuietMode = quietMode;
    }

    public void requestVersion() {
        sendString("$VER$");
    }

    /**
     * Starts setup by sending the version, all-modules and four data-log queries in that order;
     * the replies arrive later through parseByte.
     */
    public void initSensors() {
        // Records the time setup began.
        startTime = System.currentTimeMillis();
        requestVersion();
        requestSensorUpdate();
        getDatalogSettings().requestState();
        getDatalogSettings().requestPeriod();
        getDatalogSettings().requestFreeMemorySpace();
        getDatalogSettings().requestAllowedState();
        // The listener asks for another module update on each modules-update event until a motion
        // sensor exists, then removes itself so the polling stops.
        DefaultNotifier.instance().addStatusListener(new StatusAdapter() {
            @Override
            public void onModulesUpdate(@NotNull NodeDevice device) {
                if (device.getMotionSensor() == null) {
                    requestSensorUpdate();
                } else {
                    DefaultNotifier.instance().removeStatusListener(this);
                }
            }
        });
    }

    public void requestSensorUpdate() {
        sendString("$STATALLMODS$");
    }

    public void requestStatus() {
        sendString("$STAT$");
    }

    public void requestBatteryLevel() {
        sendString("$BATT$");
    }

    public void requestModuleSubtypes() {
        sendString("$STATMOD$");
    }

    public void requestModuleVersions() {
        sendString("$STATMODVER$");
    }

    public void requestSerial() {
        sendString("$SER$");
    }

    /**
     * The command carries 0 when no Chroma module is attached, 1 for port A or 2 for port B, with
     * port A checked first; for example, Chroma on port B sends "$CRYPTORD,2$".
     */
    public void requestCryptoData() {
        short module = 0;
        if (getSensorOnPortA().getModuleType() == NodeEnums.ModuleType.CHROMA) {
            module = 1;
        } else if (getSensorOnPortB().getModuleType() == NodeEnums.ModuleType.CHROMA) {
            module = 2;
        }
        String str = "$CRYPTORD";
        str += "," + module;
        str += "$";

        sendString(str);
    }

    /**
     * Stops streaming on the motion sensor and on each port sensor that is Streamable; empty slots
     * and non-streaming sensors are skipped.
     */
    public void disableAllStreaming() {
        if (sensorDevices[0] != null) {
            getMotionSensor().stopSensor();
        }

        if (sensorDevices[1] != null && (sensorDevices[1] instanceof SensorAttributes.Streamable)) {
            ((SensorAttributes.Streamable) getSensorOnPortA()).stopSensor();
        }

        if (sensorDevices[2] != null && (sensorDevices[2] instanceof SensorAttributes.Streamable)) {
            ((SensorAttributes.Streamable) getSensorOnPortB()).stopSensor();
        }
    }

    /**
     * Returns null while slot 0 is empty and, as a side effect, asks the device for a module
     * update so the slot can be filled.
     */
    @Nullable
    public MotionSensor getMotionSensor() {
        // The cast below assumes only MotionSensor instances are ever stored in this slot.
        BaseSensor baseSensor = sensorDevices[NodeEnums.ModuleLocation.Motion.ordinal()];
        if (baseSensor == null) {
            requestSensorUpdate();
            return null;
        } else {
            return (MotionSensor) baseSensor;
        }
    }

    /**
     * Package-private way to fill slot 0; processMotionSerial fills it through setSensor instead.
     */
    void setMotionSensor(@NotNull MotionSensor motionSensor) {
        sensorDevices[NodeEnums.ModuleLocation.Motion.ordinal()] = motionSensor;
    }

    public void requestQuietModeStatus() {
        sendString("$QM?$");
    }

    /**
     * Sends the set command and a quiet-mode query in one write, so the device's reply updates
     * getQuietMode through processStatusQuietMode.
     */
    public void requestQuietMode(@NotNull NodeEnums.QuietModeSetting mode) {
        String str = "$QM," + mode.toInteger() + "$";
        sendString(str + "$QM?$");
    }

    /**
     * Sends the four LED values with the last two fields fixed at 0.
     */
    public void requestLedABlue(short irBlue1, short irBlue2, short irRed1, short irRed2) {
        sendString("$SLED," + irBlue1 + "," + irBlue2 + "," + irRed1 + "," + irRed2 + ",0,0" + "$");
    }

    /**
     * Same SLED command, with pulseTimeLimit in the fifth field and 0 in the sixth.
     */
    public void requestLedsOn(byte irBlue1, byte irBlue2, byte irRed1, byte irRed2, short pulseTimeLimit) {
        sendString("$SLED," + irBlue1 + "," + irBlue2 + "," + irRed1 + "," + irRed2 + "," + pulseTimeLimit + ",0" + "$");
    }

    /**
     * Fills the fifth and sixth SLED fields with the on and off times.
     */
    public void ledsPulse(byte irBlue1, byte irBlue2, byte irRed1, byte irRed2, short on, short off) {
        sendString("$SLED," + irBlue1 + "," + irBlue2 + "," + irRed1 + "," + irRed2 + "," + on + "," + off + "$");
    }

    /**
     * Sends "$SLED,0,0,0,0,0,0$", with every field of the LED command set to zero.
     */
    public void ledsOff() {
        sendString("$SLED," + 0 + ","
                + 0 + ","
                + 0 + ","
                + 0 + ","
                + 0 + ","
                + 0 + "$");
    }

    public void ledRestoreDefaultBehavior() {
        sendString("$CLED$");
    }


    /**
     * Updates the local name right away, without waiting for the device to confirm the rename.
     */
    public void renameDevice(@NotNull String name) {
        mDeviceName = name;
        sendString("$ATSN" + "," + name + "$");
    }

    public void reboot() {
        sendString("$RST$");
    }

    /**
     * The flag maps in reverse: true sends "$SLDSB,0$" and false sends "$SLDSB,1$".
     */
    public void requestSleepBehavior(boolean enableSleepOnBoot) {
        sendString("$SLDSB," + (enableSleepOnBoot ? "0$" : "1$"));
    }

    /**
     * Connection lifecycle callbacks; the ones used here are fired through DefaultNotifier.
     */
    public interface ConnectionListener extends EventListener {
        void onConnecting(NodeDevice device);

        void onNodeDiscovered(NodeDevice device);

        void onConnected(NodeDevice device);

        void onConnectionFailed(NodeDevice device, Exception e);

        void nodeDeviceFailedToInit(NodeDevice device);

        void onCommunicationInitCompleted(@NotNull NodeDevice device);

        void onDisconnect(NodeDevice bluetoothNODE);

        void onPairingFailure(NodeDevice device);

        void onInitializationUpdate(@NotNull String message);
    }

    /**
     * Status callbacks fired when the matching reply is parsed, for example onModulesUpdate from
     * processStatusModuleReading.
     */
    public interface StatusListener extends EventListener {
        void onSubModulesUpdate(NodeDevice device);

        void onBatteryLevelUpdate(NodeDevice device);

        void onFirmwareVersionReceived(NodeDevice device);

        void onModelReceived(NodeDevice device);

        void onModulesUpdate(NodeDevice device);

        void onModuleVersionsUpdated(NodeDevice device);

        void onQuietModeUpdated(NodeDevice device);

        void onSerialsReceived(NodeDevice device, NodeEnums.ModuleLocation serialType);

        void onFirmwareUpdateRequired(NodeDevice device);
    }

    /**
     * Crypto callbacks: the update callback fires once per received chunk, and the transmit
     * callback fires once with a copy of the full 512 bytes.
     */
    public interface CryptoDataListener extends EventListener {
        void nodeDeviceDidTransmitCryptoData(NodeDevice device, ByteBuffer data);

        void nodeDeviceDidUpdateCryptoData(NodeDevice device, int block, int part);
    }

    /**
     * Button callbacks, fired from the STATUS button push and release frames.
     */
    public interface ButtonListener extends EventListener {
        void onReleased(NodeDevice bluetoothNODE);

        void onPushed(NodeDevice bluetoothNODE);
    }

    /**
     * Fired when processStatusAllModulesReading or processMotionSerial attaches or replaces a
     * sensor.
     */
    public interface SensorDetector extends EventListener {
        void onSensorConnected(NodeDevice device, BaseSensor sensor);

        void onSensorDisconnected(NodeDevice device, BaseSensor sensor);
    }

    /**
     * Logs every command to standard output, then sends the whole string.
     */
    public boolean sendString(@NotNull String str) {
        System.out.println("SEND: " + str);
        // Encodes with the platform default charset; the commands built here are plain ASCII.
        byte[] bytes = str.getBytes();
        return sendBytes(bytes, 0, bytes.length);
    }

    /**
     * Subclasses provide the transport; the returned value from this method is also what
     * sendString returns.
     */
    public abstract boolean sendBytes(byte[] buffer, int offset, int length);

    public abstract void connect();

    public abstract void disconnect();

    /**
     * Every incoming byte goes through parseByte, so bytes must arrive in order and from one
     * stream.
     */
    @Override
    public void processByte(byte data) {
        parseByte(data);
    }

    @Override
    public void processBytes(@NotNull byte[] data) {
        for (byte b : data) {
            parseByte(b);
        }
    }

    /**
     * Two devices are equal when both address and connection handle match, so the same address
     * with handles 1 and 2 gives two unequal objects.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj == this) {
            result = true;
        }
        else if (obj instanceof NodeDevice) {
            result = (
                    ((NodeDevice) obj).getAddress().equals(this.getAddress()) &&
                            ((NodeDevice) obj).getConnectionHandle().equals(this.getConnectionHandle())
            );
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals uses; for example, an address hash h and handle
        // -1 give (155 + h) * 5 - 1.
        int result = 155;
        result += this.getAddress().hashCode();
        result *= 5;
        result += this.getConnectionHandle().hashCode();
        return result;
    }

    // Dynamic Buffer used to process all information coming in.
    public void reset(boolean hardreset) {
        // A soft reset (false) only rewinds the parser and keeps the payload bytes, which is why
        // several handlers read mPayloadBuffer after calling reset.
        if (hardreset) {
            isInitialized.set(false);
        }
        mByteIndex.set(0);
    }

    /**
     * Stores one byte at the current index and, once enough payload bytes have arrived for the
     * frame type named by the prefix, hands the frame to its handler and rewinds the index.
     * Handlers that are given a length return true when they have consumed a full frame.
     */
    private void parseByte(byte data) {
        // Takes the index and advances it in one step, so a branch that rejects the byte must move
        // the index back or reset it.
        int byteIndex = mByteIndex.getAndIncrement();

        // The first prefix byte is checked against the known codes; any other byte is skipped,
        // which lets the parser find the next frame start after noise.
        if (byteIndex == 0) {
            if (PrefixByteCodes.isValidPrefixCode(data)) {
                mPrefixBuffer[byteIndex] = data;
            } else {
                Log.w("Node.Android.Framework", "Invalid Prefix (" + data + ")");
                // Moves the index back to 0 so the next byte is again tested as a prefix.
                mByteIndex.decrementAndGet();
            }
        } else if (byteIndex == 1) //second prefix byte;
        {
            // The second prefix byte is stored without a check; the routing below decides whether
            // it is known.
            mPrefixBuffer[byteIndex] = data;
        } else {
            // With the 40-byte buffer the 41st payload byte (byteIndex 42) trips this check, and
            // the frame is dropped.
            if (byteIndex - PREFIX_SIZE >= mPayloadBuffer.length) {
                Log.w("Node.Android.Framework", "Payload exceeds buffer length (" + mPayloadBuffer.length + ")");
                reset(false);
                return;
            }
            // After the increment below, byteIndex is the total number of bytes received and
            // byteIndex minus PREFIX_SIZE is the payload length so far.
            mPayloadBuffer[byteIndex - PREFIX_SIZE] = data;
            //increment payload so it is the new length.
            byteIndex++;

            // High-speed accelerometer frames; they need a motion sensor in slot 0.
            if (mPrefixBuffer[0] == PrefixByteCodes.HSA) {
                if (mPrefixBuffer[1] == PrefixByteCodes.HSA_EVENT) {
                    // An event frame is complete after 2 payload bytes.
                    if (byteIndex - PREFIX_SIZE == 2) {
                        getMotionSensor().processHSAEvent(mPayloadBuffer, 0);
                        reset(false);
                    }
                } else if (mPrefixBuffer[1] == PrefixByteCodes.HSA_TRANSMISSION) {
                    //Set config for acceleration stream.
                    if (byteIndex - PREFIX_SIZE == 10 && !getMotionSensor().isFetchingAccelStreaming()) {
                        //get config
                        int accelerationReadingCount = ByteUtilities.byteArrayToIntBE(mPayloadBuffer, 0);
                        Log.d("Node.Android.Framework", "HSA Length=" + accelerationReadingCount);

                        // The header is 10 payload bytes: a big-endian reading count, a
                        // little-endian float sampling frequency, a wave index and a wave count. A
                        // count of zero or less, or one large enough to overflow the buffer size
                        // product, ends the transfer at once.
                        if (accelerationReadingCount <= 0 || accelerationReadingCount > Integer.MAX_VALUE / PrefixByteCodes.LENGTH_OF_MOTION_SENSOR_READING) {
                            reset(false);
                            mPayloadBuffer = new byte[PAYLOAD_SIZE];
                            getMotionSensor().hsaProgressListener = null;
                            getMotionSensor().processHSATXComplete();
                            return;
                        }

                        // Header bytes 4 to 7 hold the sampling frequency.
                        float sampling_frequency = ByteUtilities.byteArrayToFloatLE(mPayloadBuffer, 4);
                        Log.d("Node.Android.Framework", "SamplingFreq=" + sampling_frequency);

                        // Header bytes 8 and 9 are stored as signed values.
                        int waveIndex = mPayloadBuffer[8];
                        int waveCount = mPayloadBuffer[9];

                        getMotionSensor().setHighSpeedAccelerometerCollectionConfig(accelerationReadingCount, sampling_frequency, waveIndex, waveCount);

                        // Makes the payload buffer exactly count times the reading length, for
                        // example 100 readings of length L give 100*L bytes, so the length check
                        // above allows the whole transfer.
                        mPayloadBuffer = new byte[PrefixByteCodes.LENGTH_OF_MOTION_SENSOR_READING * accelerationReadingCount];
                        // Sets the index to PREFIX_SIZE and leaves the prefix in place, so the
                        // next byte lands at payload offset 0 and is still routed to this
                        // transmission branch.
                        mByteIndex.set(PREFIX_SIZE);
                    } else if (getMotionSensor().isFetchingAccelStreaming()) {
                        // Acts only at each reading boundary, once a whole reading has been
                        // stored.
                        if ((byteIndex - PREFIX_SIZE) % PrefixByteCodes.LENGTH_OF_MOTION_SENSOR_READING == 0 && (byteIndex - PREFIX_SIZE) > 0) {
                            if (getMotionSensor().hsaProgressListener != null) {
                                // Fraction of the enlarged buffer filled so far; for example, 60
                                // bytes of 600 gives 10.0.
                                final float percentComplete = ((byteIndex - PREFIX_SIZE) / (float) mPayloadBuffer.length) * 100;
                                // Progress is sent only every 60 bytes and is posted to the
                                // notifier's handler, so the listener runs on that handler's
                                // thread and not on the parsing thread.
                                if (getMotionSensor().hsaProgressListener != null && ((byteIndex - PREFIX_SIZE) % 60) == 0) {
                                    ((DefaultNotifier) DefaultNotifier.instance()).getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getMotionSensor().hsaProgressListener != null) {
                                                getMotionSensor().hsaProgressListener.onProgressUpdate(getMotionSensor(), percentComplete);
                                            }
                                        }
                                    });
                                }
                            }
                            // Passes the offset of the reading just finished, the current length
                            // minus one reading length.
                            getMotionSensor().processAccelReading(mPayloadBuffer, byteIndex - PREFIX_SIZE - PrefixByteCodes.LENGTH_OF_MOTION_SENSOR_READING);

                            // When the buffer is full the transfer ends: the fetch flag is cleared
                            // and the 40-byte buffer is restored before the parser rewinds.
                            if (byteIndex - PREFIX_SIZE == mPayloadBuffer.length) {
                                getMotionSensor().isFetchingAccelStream.set(false);
                                mPayloadBuffer = new byte[PAYLOAD_SIZE];
                                reset(false);
                            }
                        }
                    }
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.KORE) {
                // Motion data goes to slot 0 with the second prefix byte as the key and the
                // payload length so far.
                if (sensorDevices[0].processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE)) {
                    reset(false);
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.ORI) {
                // The key becomes (second byte + 1) * 15, cast to byte; for example, 0 gives 15
                // and 1 gives 30.
                byte prefix_offset = (byte) ((mPrefixBuffer[1] + 1) * 15);

                // Unlike the other branches, the length passed here is byteIndex, which still
                // counts the two prefix bytes.
                if (sensorDevices[0].processData(prefix_offset, mPayloadBuffer, 0, byteIndex)) {
                    reset(false);
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.IRTHRM) {
                // Routed to the first Therma module found, port A first.
                BaseSensor thermaSensor = findSensor(NodeEnums.ModuleType.THERMA);

                if (thermaSensor.processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE)) {
                    reset(false);
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.CLIMA) {
                // The timestamp from the last DATA_LOG_DATA frame is set before every byte is
                // parsed, and is null when no timestamp frame came before.
                BaseSensor climaSensor = findSensor(NodeEnums.ModuleType.CLIMA);
                ((SensorAttributes.Loggable) climaSensor).setDatalogDate(dlog_time);
                if (climaSensor.processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE)) {
                    reset(false);
                    // The timestamp is cleared only after a full Clima record, so it applies to
                    // exactly one record.
                    dlog_time = null;
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.PFX_IO) {
                BaseSensor ioSensor = findSensor(NodeEnums.ModuleType.IO);
                if (ioSensor.processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE)) {
                    reset(false);
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.STATUS) {
                // Status replies have fixed payload lengths, checked against byteIndex, which is 2
                // plus the payload length.
                switch (mPrefixBuffer[1]) {
                    case PrefixByteCodes.STATUS_B:
                        // byteIndex 6 means a 4-byte payload, read as a little-endian float
                        // voltage.
                        if (byteIndex == 6) {
                            reset(false);
                            processStatusBattReading(mPayloadBuffer, 0);
                        }
                        break;
                    // Button frames are handled on their first payload byte, whose value is not
                    // used.
                    case PrefixByteCodes.STATUS_BUTTON_PUSH:
                        reset(false);

                        DefaultNotifier.instance().dispatchButtonDidPressed(this, true);
                        break;
                    case PrefixByteCodes.STATUS_BUTTON_RLS:
                        reset(false);

                        DefaultNotifier.instance().dispatchButtonDidPressed(this, false);
                        break;
                    // byteIndex 4 means a 2-byte payload, which the handler does not read.
                    case PrefixByteCodes.STATUS_MODULES:
                        if (byteIndex == 4) {
                            reset(false);
                            processStatusModuleReading(mPayloadBuffer, 0);
                        }
                        break;
                    case PrefixByteCodes.STATUS_MOD_SUBTYPES:
                        if (byteIndex == 4) {
                            reset(false);
                            processStatusSubModuleReading(mPayloadBuffer, 0);
                        }
                        break;
                    // byteIndex 9 means a 7-byte payload; only its first byte, the location, is
                    // read.
                    case PrefixByteCodes.STATUS_SERIAL:
                        if (byteIndex == 9) {
                            reset(false);
                            processStatusSerialReading(mPayloadBuffer, 0);
                        }
                        break;
                    case PrefixByteCodes.STATUS_MOD_VER:
                        if (byteIndex == 4) {
                            processStatusModuleVersionReading(mPayloadBuffer, 0);
                            reset(false);
                        }
                        break;
                    // byteIndex 26 means a 24-byte payload: two types, two subtypes, two versions
                    // and three 6-byte serials.
                    case PrefixByteCodes.STATUS_ALL_MODULES:
                        if (byteIndex == 26) {
                            processStatusAllModulesReading(mPayloadBuffer, 0);
                            reset(false);
                        }
                        break;
                    // byteIndex 20 means an 18-byte payload: a block number, a part number and 16
                    // data bytes.
                    case PrefixByteCodes.STATUS_CRYPTO_DATA:
                        if (byteIndex == 20) {
                            reset(false);
                            processStatusCryptoDataReading(mPayloadBuffer, 0);
                        }
                        break;
                    // byteIndex 3 means a single quiet-mode byte.
                    case PrefixByteCodes.STATUS_QUIETMODE:
                        if (byteIndex == 3) {
                            reset(false);
                            processStatusQuietMode(mPayloadBuffer, 0);
                        }
                        break;
                    // byteIndex 4 means two bytes, major and minor.
                    case PrefixByteCodes.STATUS_VERSION:
                        if (byteIndex == 4) {
                            reset(false);
                            processStatusVersion(mPayloadBuffer, 0);
                        }
                        break;
                    // The configuration frame is given to the motion sensor when one exists.
                    case PrefixByteCodes.STATUS_KORE_CONF:
                        MotionSensor motionSensor = (MotionSensor) sensorDevices[0];

                        // Without a motion sensor the 10-byte payload has nowhere to go.
                        if (motionSensor == null) {
                            // The 10-byte configuration reply is dropped whole, then the serials
                            // are asked for once.
                            if (byteIndex == 12) {
                                System.out.println("MotionSensor is null, requesting Serials to instantiate motion sensor.");
                                requestSerial();
                                reset(false);
                            }
                        } else {
                            // The sensor is given the sum of both prefix bytes, cast to byte, as
                            // its key.
                            if (motionSensor.processData((byte) (mPrefixBuffer[0] + mPrefixBuffer[1]), mPayloadBuffer, 0, byteIndex - PREFIX_SIZE)) {
                                reset(false);
                            }
                        }
                        break;
                    // byteIndex 6 means four model bytes.
                    case PrefixByteCodes.STATUS_MODEL:
                        if (byteIndex == 6) {
                            processStatusModel(mPayloadBuffer, 0);
                            reset(false);
                        }
                        break;
                    // An unknown status code drops the frame after its first payload byte.
                    default:
                        reset(false);
                        break;
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.CHROMA) {
                // Routed to the first Chroma module found, port A first.
                boolean bytesProcessed = findSensor(NodeEnums.ModuleType.CHROMA).processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);
                if (bytesProcessed) {
                    reset(false);
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.OXA) {
                boolean bytesProcessed;
                // The port-specific codes go to slot 1 or 2 directly; any other OXA code goes to
                // the first OXA sensor found.
                if (mPrefixBuffer[1] == PrefixByteCodes.OXA_BASELINE_PORT_A) {
                    bytesProcessed = sensorDevices[1].processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);
                } else if (mPrefixBuffer[1] == PrefixByteCodes.OXA_BASELINE_PORT_B) {
                    bytesProcessed = sensorDevices[2].processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);
                } else if (mPrefixBuffer[1] == PrefixByteCodes.OXA_READING_PORT_A) {
                    bytesProcessed = sensorDevices[1].processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);
                } else if (mPrefixBuffer[1] == PrefixByteCodes.OXA_READING_PORT_B) {
                    bytesProcessed = sensorDevices[2].processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);
                } else {
                    bytesProcessed = findSensor(NodeEnums.ModuleType.OXA).processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE);
                }

                if (bytesProcessed) {
                    reset(false);
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.GPS) {
                // Routed to the first GPS module found, port A first.
                if (findSensor(NodeEnums.ModuleType.GPS).processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE)) {
                    this.reset(false);
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.DATA_LOG) {
                if (mPrefixBuffer[1] == PrefixByteCodes.DATA_LOG_DATA) {
                    // A timestamp frame has 4 payload bytes: little-endian seconds, which are
                    // scaled to milliseconds for Date; for example, 1000 becomes 1,000,000 ms.
                    if (byteIndex == 6) {
                        long rawTimeStamp = ByteUtilities.byteArrayToIntLE(mPayloadBuffer);
                        long unixTimeStamp = rawTimeStamp * 1000L;
                        dlog_time = new Date(unixTimeStamp);
                        reset(false);
                    }
                } else {
                    // Every other data-log code is handed to DataLogSetting together with this
                    // device.
                    if (mDatalogSettings.processData(this, mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE)) {
                        reset(false);
                    }
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.PFX_THERMOCOUPLE) {
                // The generic findSensor result is assigned straight to ThermocoupleSensor without
                // an explicit cast.
                ThermocoupleSensor thermocoupleSensor = findSensor(NodeEnums.ModuleType.THERMOCOUPLE);

                if (thermocoupleSensor.processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex - PREFIX_SIZE)) {
                    reset(false);
                }
            } else if (mPrefixBuffer[0] == PrefixByteCodes.PFX_BARCODE && mPrefixBuffer[1] == 12) {
                // Only the barcode code with second byte 12 reaches the scanner; other barcode
                // codes fall to the final branch and are dropped.
                BaseSensor scanner = findSensor(NodeEnums.ModuleType.BARCODE);

                // As in the ORI branch, the length passed includes the two prefix bytes.
                if (scanner.processData(mPrefixBuffer[1], mPayloadBuffer, 0, byteIndex)) {
                    this.reset(false);
                }
            } else {
                // A prefix with no handler drops the frame as soon as its first payload byte
                // arrives.
                reset(false);
            }
        }
    }

    /**
     * Ignores the payload; it notifies listeners and then asks for a full module report.
     */
    protected void processStatusModuleVersionReading(byte[] buffer, int offset) {
        DefaultNotifier.instance().dispatchModuleVersions(this);
        requestSensorUpdate();
    }

    /**
     * Same pattern: notify, then ask for the all-modules reply that actually updates the sensors.
     */
    protected void processStatusSubModuleReading(byte[] buffer, int offset) {
        DefaultNotifier.instance().dispatchSubModuleUpdate(this);
        requestSensorUpdate();
    }

    /**
     * Joins the two numbers with a dot, for example 2 and 5 give "2.5", or "-1.0" before any
     * version reply.
     */
    @NotNull
    public String getFirmwareVersion() {
        return majorVersion + "." + minorVersion;
    }

    /**
     * Reads two signed bytes, so values above 127 are stored as negative numbers.
     */
    protected void processStatusVersion(byte[] buffer, int offset) {
        byte major = buffer[offset];
        offset++;
        byte minor = buffer[offset];
        majorVersion = major;
        minorVersion = minor;

        // The firmware check through NodeWeb runs as a task submitted to the notifier, while the
        // version event below is dispatched at once, so listeners get the version before any
        // update-required event.
        final NodeDevice node = this;
        ((DefaultNotifier) DefaultNotifier.instance()).submit(new Runnable() {
            @Override
            public void run() {
                if (NodeWeb.needsFirmwareUpdate(node)) {
                    DefaultNotifier.instance().dispatchFirmwareVersionUpdate(node);
                }
            }
        });

        DefaultNotifier.instance().dispatchFirmwareVersion(this);
    }

    /**
     * Rebuilds both port sensors from the 24-byte module report, fills the motion slot, and
     * completes initialization the first time it runs while connected.
     */
    protected void processStatusAllModulesReading(byte[] buffer, int offset) {
        // Asks for the battery level first; that reply is parsed later, after this method returns.
        requestBatteryLevel();

        // The bytes are read in this order: type A, type B, subtype A, subtype B, version A,
        // version B, then the motion, A and B serials.
        NodeEnums.ModuleType typeA = NodeEnums.ModuleType.fromInteger(buffer[offset++]);
        NodeEnums.ModuleType typeB = NodeEnums.ModuleType.fromInteger(buffer[offset++]);
        NodeEnums.ModuleSubType subTypeA = NodeEnums.ModuleSubType.fromInteger(typeA, (int) buffer[offset++]);
        NodeEnums.ModuleSubType subTypeB = NodeEnums.ModuleSubType.fromInteger(typeB, (int) buffer[offset++]);
        byte versionA = buffer[offset++];
        byte versionB = buffer[offset++];
        // Each serial takes 6 bytes, so the motion serial starts at offset 6, serial A at 12 and
        // serial B at 18.
        String motionSensorSerial = translateSerialFromBytes(buffer, offset);
        offset += 6;
        //set motion sensor
        processMotionSerial(motionSensorSerial);
        // processMotionSerial may send commands but does not move the offset, so serial A starts
        // at offset 12.
        String serialNumberA = translateSerialFromBytes(buffer, offset);
        offset += 6;
        String serialNumberB = translateSerialFromBytes(buffer, offset);
        offset += 6;

        // For Chroma the version comes from the subtype instead of the reported version byte.
        BaseSensor sensor = instantiateSensorFromConnectionInfo(
                typeA,
                subTypeA,
                (typeA == NodeEnums.ModuleType.CHROMA ? ChromaDevice.GetVersionFromSubType(subTypeA) : versionA),
                serialNumberA,
                NodeEnums.ModuleLocation.PortA
        );

        // A port is replaced only if its slot is empty or isOutdated reports a change; otherwise
        // the cached sensor and its state are kept and no event fires. Connect and remove events
        // are skipped for NONE sensors.
        if (getSensorOnPortA() == null) {
            // Default sensor is being set. It's a NONE or probably just a new connection.
            setSensor(NodeEnums.ModuleLocation.PortA, sensor);
            if (sensor.getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorConnected(this, sensor);
            }
        } else if (getSensorOnPortA().isOutdated(typeA, subTypeA, versionA, serialNumberA)) {
            // The sensor has had a change from the cached sensor. Issue a notification of removal and then notify that the connection has changed.
            if (getSensorOnPortA().getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorRemoved(this, getSensorOnPortA());
            }
            setSensor(NodeEnums.ModuleLocation.PortA, sensor);

            if (sensor.getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorConnected(this, sensor);
            }
        }

        // Port B follows the same rules as port A.
        BaseSensor sensorB = instantiateSensorFromConnectionInfo(
                typeB,
                subTypeB,
                (typeB == NodeEnums.ModuleType.CHROMA ? ChromaDevice.GetVersionFromSubType(subTypeB) : versionB),
                serialNumberB,
                NodeEnums.ModuleLocation.PortB
        );

        if (getSensorOnPortB() == null) {
            // Default sensor is being set. It's a NONE or probably just a new connection.
            setSensor(NodeEnums.ModuleLocation.PortB, sensorB);
            if (sensorB.getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorConnected(this, sensorB);
            }
        } else if (getSensorOnPortB().isOutdated(typeB, subTypeB, versionB, serialNumberB)) {
            // The sensor has had a change from the cached sensor. Issue a notification of removal and then notify that the connection has changed.
            if (getSensorOnPortB().getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorRemoved(this, getSensorOnPortB());
            }
            setSensor(NodeEnums.ModuleLocation.PortB, sensorB);

            if (sensorB.getModuleType() != NodeEnums.ModuleType.NONE) {
                DefaultNotifier.instance().dispatchSensorConnected(this, sensorB);
            }
        }

        // Slot 0 is read directly, so an empty slot does not trigger the extra module request that
        // getMotionSensor would send.
        MotionSensor motionSensor = (MotionSensor) sensorDevices[NodeEnums.ModuleLocation.Motion.ordinal()];
        if (motionSensor != null) {
            // Uses the newly built sensors even when the cached ones were kept, so this flag
            // follows the latest report.
            motionSensor.setHasCustomAccelerometer((
                    sensor.getModuleType() == NodeEnums.ModuleType.ACCELEROMETER ||
                    sensorB.getModuleType() == NodeEnums.ModuleType.ACCELEROMETER
            ));
        }

        // The flag is set before the Chroma step, so later reports never run initialization again.
        if (!isInitialized.get() && isConnected()) {
            // When a Chroma request is in flight this method returns early, and completion is
            // reported by the crypto listener or by the Chroma service response.
            isInitialized.set(true);

            if (getSensorOnPortA().getModuleType() == NodeEnums.ModuleType.CHROMA) {
                if (sendChromaInitRequest(getSensorOnPortA())) return;
            } else if (getSensorOnPortB().getModuleType() == NodeEnums.ModuleType.CHROMA) {
                if (sendChromaInitRequest(getSensorOnPortB())) return;
            }

            // Reached when no Chroma module is attached or when the Chroma request could not be
            // sent.
            mConnectionStatus = 2;
            DefaultNotifier.instance().dispatchOnInitCommunicationCompleted(this);
        }
    }

    /**
     * Returns true when completion will be signalled later, and false when the caller should
     * complete initialization itself.
     */
    private boolean sendChromaInitRequest(@NotNull final BaseSensor sensor) {
        // Chroma10 modules load their calibration from the device's crypto data, while other
        // subtypes are set up through the Chroma service.
        if (sensor.getSubtype() == NodeEnums.ModuleSubType.Chroma10) {
            // Each listener removes itself on the first full crypto transfer.
            DefaultNotifier.instance().addCryptoListener(new CryptoDataListener() {
                @Override
                public void nodeDeviceDidTransmitCryptoData(NodeDevice device, @NotNull ByteBuffer calibrationData) {
                    DefaultNotifier.instance().removeCryptoListener(this);
                    // The ByteBuffer comes from getCryptoData, so array() returns that fresh
                    // 512-byte copy.
                    ChromaDevice chromaDevice = new ChromaDevice(NodeDevice.this, new ChromaModuleInfo(0, calibrationData.array(), sensor.getSerialNumber(), "1.0"));
                    setSensor(sensor.getConnectedPort(), chromaDevice);
                    DefaultNotifier.instance().dispatchOnInitCommunicationCompleted(NodeDevice.this);
                }

                @Override
                public void nodeDeviceDidUpdateCryptoData(NodeDevice device, int block, int part) {
                    // Scales block/part progress to half of 100; for example, block 7 part 1 gives
                    // (14 + 1) / 31 * 100 = 48, then 24, and the last chunk gives 50.
                    int progress = (int) (((2f * block + part) / 31f) * 100f) / 2;
                    DefaultNotifier.instance().dispatchOnNodeSetupUpdate(progress + "% complete");
                }
            });
            // The listener is registered before the request, so the first reply cannot arrive
            // before it exists.
            requestCryptoData();
            return true;
        } else {
            // When the service messenger is missing, the code rebinds the service and returns
            // false, so initialization completes without the Chroma step.
            final Messenger m = NodeApplication.getChromaServiceClient().getChromaServiceMessenger();

            if (m != null) {
                ((DefaultNotifier) DefaultNotifier.instance()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The message carries the device address and the Chroma serial;
                            // replies go to a new InternalChromaResponseHandler.
                            Message msg = Message.obtain(null, 0);
                            Bundle b = new Bundle();

                            b.putString(ChromaServiceHandler.RequestCodes.NODE_DEVICE_ADDRESS_KEY, NodeDevice.this.getAddress());
                            b.putString(ChromaServiceHandler.RequestCodes.CHROMA_SERIAL_KEY, sensor.getSerialNumber());
                            msg.setData(b);

                            // A send failure is reported as an init failure, since no Chroma
                            // response will arrive.
                            msg.replyTo = new Messenger(new InternalChromaResponseHandler());
                            m.send(msg);
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                            DefaultNotifier.instance().dispatchNodeInitFailed(NodeDevice.this);
                        }
                    }
                });
                // Returns true once the send is posted, before it has run.
                return true;
            } else {
                Log.e("Node.Android.Framework", "Lost connection to chroma service");
                NodeApplication.bindService();
            }
        }
        return false;
    }

    /**
     * Like the other short status handlers, it ignores the payload and asks for the full module
     * report.
     */
    protected void processStatusModuleReading(byte[] buffer, int offset) {
        DefaultNotifier.instance().dispatchModulesUpdate(this);
        requestSensorUpdate();
    }

    /**
     * The single signed byte is mapped through QuietModeSetting.fromInteger, then the change is
     * stored and broadcast.
     */
    protected void processStatusQuietMode(byte[] buffer, int offset) {
        int qMode = buffer[offset];
        NodeEnums.QuietModeSetting mode = NodeEnums.QuietModeSetting.fromInteger(qMode);
        setQuietMode(mode);
        DefaultNotifier.instance().dispatchQuietMode(this);
    }

    /**
     * Reads four little-endian bytes as the battery voltage.
     */
    protected void processStatusBattReading(byte[] buffer, int offset) {
        float battVoltage = ByteUtilities.byteArrayToFloatLE(buffer, offset);
        mBatteryLevel.set(battVoltage);
        DefaultNotifier.instance().dispatchBatteryUpdate(this);
    }

    /**
     * Does nothing when slot 0 is already filled, so the motion sensor is built only once per
     * device object.
     */
    private void processMotionSerial(String motionSensorSerial) {
        if (sensorDevices[0] == null) {
            // Without a known version it sends the version and module requests again, so a later
            // all-modules reply can retry.
            if (majorVersion == -1) {
                Log.w("Node.Framework", "Unable to SetMotionSensor- Requesting Version and Retrying");
                requestVersion();
                requestSensorUpdate();
            } else {
                // Builds the float from its text form; for example, major 2 and minor 13 give
                // "2.13", which parses to 2.13.
                float result = Float.parseFloat(majorVersion + "." + minorVersion);
                MotionSensor motionSensor = new MotionSensor(motionSensorSerial, getCommunicationController(), result);
                setSensor(NodeEnums.ModuleLocation.Motion, motionSensor);
                DefaultNotifier.instance().dispatchSensorConnected(this, motionSensor);
            }
        }
    }

    /**
     * Turns 6 bytes into 12 uppercase hex digits; the byte form of %02X turns negative bytes into
     * their unsigned value, so {0x0A, -1, 0, 0, 0, 1} gives "0AFF00000001".
     */
    @NotNull
    private String translateSerialFromBytes(byte[] buffer, int offset) {
        StringBuilder serial = new StringBuilder();
        serial.append(String.format("%02X", buffer[offset++]));
        serial.append(String.format("%02X", buffer[offset++]));
        serial.append(String.format("%02X", buffer[offset++]));
        serial.append(String.format("%02X", buffer[offset++]));
        serial.append(String.format("%02X", buffer[offset++]));
        serial.append(String.format("%02X", buffer[offset++]));

        return serial.toString();
    }

    /**
     * The first payload byte is a ModuleLocation ordinal; values outside the enum are logged and
     * ignored without sending any request.
     */
    protected void processStatusSerialReading(byte[] buffer, int index) {
        byte serial = buffer[index];
        index++;

        NodeEnums.ModuleLocation[] locations = NodeEnums.ModuleLocation.values();
        if (serial < 0 || serial >= locations.length) {
            Log.w("Node.Android.Framework", "Invalid serial location (" + serial + ")");
            return;
        }
        NodeEnums.ModuleLocation location = locations[serial];

        // Notifies listeners with the location, then asks for the module report that carries the
        // serial strings.
        DefaultNotifier.instance().dispatchSerial(this, location);
        requestSensorUpdate();
    }

    /**
     * Maps a reported type and subtype to a sensor object; every branch builds a new object, so
     * the result is never null.
     */
    @Nullable
    private BaseSensor instantiateSensorFromConnectionInfo(NodeEnums.ModuleType moduleType, NodeEnums.ModuleSubType subtype, byte version, String serialNumberStr, NodeEnums.ModuleLocation port) {
        BaseSensor baseSensor = null;

        // The OXA check comes first because it looks at the type and subtype together.
        if (OxaSensor.containsOxaSubModule(moduleType, subtype)) {
            baseSensor = new OxaSensor(getCommunicationController(), port, subtype, serialNumberStr);
        } else if (moduleType == NodeEnums.ModuleType.THERMA) {
            baseSensor = new ThermaSensor(getCommunicationController(), port, serialNumberStr, subtype, version);
        } else if (moduleType == NodeEnums.ModuleType.NONE) {
            // An empty port is kept as a plain BaseSensor of type NONE, so the port getters can
            // still be dereferenced.
            baseSensor = new BaseSensor(port);
        } else if (moduleType == NodeEnums.ModuleType.CLIMA) {
            baseSensor = new ClimaSensor(getCommunicationController(), port, serialNumberStr, subtype, version);
        } else if (moduleType == NodeEnums.ModuleType.LUMA) {
            baseSensor = new LumaSensor(getCommunicationController(), port, serialNumberStr);
        } else if (moduleType == NodeEnums.ModuleType.CHROMA) {
            // Chroma starts as a plain BaseSensor; sendChromaInitRequest later replaces a Chroma10
            // one with a ChromaDevice.
            baseSensor = new BaseSensor(port, serialNumberStr, NodeEnums.ModuleType.CHROMA, subtype, version);
        } else if (moduleType == NodeEnums.ModuleType.GPS) {
            baseSensor = new GPSSensor(getCommunicationController(), port, serialNumberStr, version);
        } else if (moduleType == NodeEnums.ModuleType.THERMOCOUPLE) {
            baseSensor = new ThermocoupleSensor(getCommunicationController(), port, serialNumberStr, version);
        } else if (moduleType == NodeEnums.ModuleType.BARCODE) {
            baseSensor = new BarCodeScanner(getCommunicationController(), port, serialNumberStr, version);
        } else if (moduleType == NodeEnums.ModuleType.IO) {
            baseSensor = new IOSensor(getCommunicationController(), port, serialNumberStr, moduleType, subtype, version);
        } else if (moduleType == NodeEnums.ModuleType.ACCELEROMETER) {
            // Other types get a plain BaseSensor tagged UNKNOWN, which receives no special frame
            // routing.
            baseSensor = new BaseSensor(port, serialNumberStr, NodeEnums.ModuleType.ACCELEROMETER);
        } else {
            baseSensor = new BaseSensor(port, serialNumberStr, NodeEnums.ModuleType.UNKNOWN);
        }

        return baseSensor;
    }

    /**
     * Stores one 16-byte chunk of the 512-byte crypto block, given by block 0 to 15 and part 0 or
     * 1.
     */
    protected void processStatusCryptoDataReading(byte[] data, int offset) {
        final byte block = data[offset++];
        final byte part = data[offset++];

        // 15 and 1 because of 0 base arrays.
        if (block < 0 || part < 0 || block > 15 || part > 1) {
            // An out-of-range chunk is dropped with no progress event.
            return;
        }

        // The progress event fires before the chunk is copied in.
        DefaultNotifier.instance().dispatchCryptoDataReceived(this, block, part);

        // Chunk (0, 0) starts a fresh buffer, so a restarted transfer does not mix with old data.
        if (block == 0 && part == 0) {
            mCryptoData = new byte[CRYPTO_SIZE];
        }

        // Read the 16 bytes.
        for (byte aByte = 0; aByte < 16; aByte++) {
            // The target offset is block * 32 + part * 16; for example, block 3 part 1 fills bytes
            // 112 to 127, read from payload bytes 2 to 17.
            mCryptoData[(block * 32) + (part * 16) + aByte] = data[2 + aByte];
        }

        // Only the last chunk, (15, 1), triggers the full-block event; chunks that never arrive
        // leave their old bytes in place.
        if (block == 15 && part == 1) {
            DefaultNotifier.instance().dispatchCryptoDidTransmit(this, getCryptoData());
        }
    }

    /**
     * Builds the model name from four bytes as first byte, "K-", then the other three; for
     * example, bytes 'A', '1', '2', '3' give "AK-123".
     */
    protected void processStatusModel(byte[] buffer, int offset) {
        StringBuilder model = new StringBuilder();
        model.append((char) buffer[offset]);
        model.append("K");
        model.append("-");
        model.append((char) buffer[offset + 1]);
        model.append((char) buffer[offset + 2]);
        model.append((char) buffer[offset + 3]);

        mModelName.set(model.toString());
        DefaultNotifier.instance().dispatchModelReceived(this);
    }
}
