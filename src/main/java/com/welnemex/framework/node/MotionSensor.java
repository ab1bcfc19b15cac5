/*
 * Models the motion module of a node: it sends text commands through the CommunicationController
 * to switch accelerometer, gyroscope, magnetometer, orientation and high-speed accelerometer
 * modes, then decodes the binary packets handed to processData into scaled readings and events for
 * the DefaultNotifier singleton. The scales come from the model number when it is above 20;
 * otherwise the constructor asks the device, and a header-25 reply sets them later. sensorTimes[0]
 * is the stream clock that all raw readings share: it is set when timestamped streaming starts,
 * advanced by per-packet deltas, and zero means readings take host time. During a high-speed
 * fetch, setHighSpeedAccelerometerCollectionConfig switches accelerometer readings to timestamps
 * computed from hsaStartMillis, and processHSATXComplete switches them back.
 */
package com.welnemex.framework.node;

import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.android.bluetooth.BluetoothService;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.interfaces.PercentProgressListener;
import com.welnemex.framework.node.reading.KoreConfigurationInfo;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.PreciseMotionReading;
import com.welnemex.framework.node.reading.TimeStampReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import java.util.Date;
import java.util.EventListener;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MotionSensor extends BaseSensor implements SensorAttributes.Streamable {

    /**
     * When true, both starting and fetching a high-speed collection force accScale to 2 in place
     * of the configured scale.
     */
    private boolean hasCustomAccelerometerModule = false;

    /**
     * Set by setHighSpeedAccelerometerCollectionConfig and cleared by processHSATXComplete; while
     * it is set, processAccelReading computes each timestamp from the collection parameters
     * instead of the stream clock.
     */
    @NotNull
    AtomicBoolean isFetchingAccelStream = new AtomicBoolean(false);
    private boolean isMagStreaming;
    private boolean isGyroStreaming;
    private boolean isAccelStreaming;
    private KoreConfigurationInfo configuration;
    /**
     * Only index 0 is read or written here; it holds the stream clock in milliseconds, and 0 means
     * readings are stamped with the host time when they are decoded.
     */
    private long[] sensorTimes = new long[3];
    private final CommunicationController controller;

    /**
     * Full-scale value that a raw accelerometer reading of Short.MAX_VALUE maps to; it is 2, 4, 8
     * or 16 depending on the model, the configuration reply or high-speed mode.
     */
    private int accScale;
    // The accelerometer scale outside high-speed mode, from the model or the configuration reply.
    private int configuredAccScale;
    /**
     * Full-scale value that a raw gyroscope reading of Short.MAX_VALUE maps to: 250, 500 or 2000.
     */
    private int gyroScale;
    /**
     * Divisors, not multipliers: magnetometer X and Y raw counts are divided by magXYScale and Z
     * by magZScale.
     */
    private int magXYScale;
    private int magZScale;

    private boolean isHighSpeedOn;
    /**
     * Above 20 the scales are fixed in the constructor; 20 or below they come from the device's
     * configuration reply.
     */
    private final float model;
    /**
     * Set from the collection config and reset to 0 when the transmission completes.
     */
    private int hsaReadingLength;
    /**
     * Index of this collection's first sample, in sample periods, used as the base offset of
     * high-speed timestamps.
     */
    private int wave;
    private long hsaStartMillis;
    private float hsaSamplingFrequency;
    /**
     * Counts accelerometer readings decoded during a high-speed fetch; it is reset to 0 by each
     * new collection config.
     */
    private long currentReadingIndex = 0;
    /**
     * Step, in sample periods, between consecutive readings of one collection.
     */
    int waveCount;
    @Nullable PercentProgressListener hsaProgressListener;

    /**
     * Receives magnetometer readings already divided by the magnetometer scales.
     */
    public interface MagnetometerListener extends EventListener {
        void onMagnetometerUpdate(MotionSensor sensor, MotionReading readings);
    }

    /**
     * Receives orientation readings, which always carry host time.
     */
    public interface OrientationListener extends EventListener {
        void onYPRReading(MotionSensor sensor, VTYPRReading readings);
        void onAHRSReading(MotionSensor sensor, VTQuatReading readings);
    }

    public interface AccelerometerListener extends EventListener {
        void onAccelerometerUpdate(MotionSensor sensor, MotionReading readings);
    }

    public interface GyroscopeListener extends EventListener {
        void onGyroscopeUpdate(MotionSensor sensor, MotionReading readings);
    }

    /**
     * The first two codes come from header-16 packets, the collection codes and HSA_FAILURE from
     * processHSAEvent, and the two transmission codes from the collection config and
     * processHSATXComplete.
     */
    public enum EventCode {
        NO_MOTION_DETECTED,
        MOTION_DETECTED,
        HIGH_SPEED_COLLECTION_START,
        HIGH_SPEED_COLLECTION_END,
        HIGH_SPEED_TRANSMISSION_COMPLETE,
        HIGH_SPEED_COLLECTION_READY,
        HSA_FAILURE,
        HIGH_SPEED_TRANSMISSION_START
    }

    public interface MotionEventListener extends EventListener {
        void onMotionEventUpdate(MotionSensor sensor, EventCode eventCode);
    }

    /**
     * Also an AccelerometerListener, so one implementation gets both accelerometer readings and
     * integer event codes.
     */
    public interface HighSpeedAccelerometerListener extends EventListener, AccelerometerListener {
        void onEventCodeUpdated(MotionSensor sensor, int eventCode);
    }

//<editor-fold desc="Getters/Setters">

    public int getAccScale() {
        return accScale;
    }

    public int getGyroScale() {
        return gyroScale;
    }

    public int getMagXYScale() {
        return magXYScale;
    }

    public int getMagZScale() {
        return magZScale;
    }

    public boolean isAccelStreaming() {
        return isAccelStreaming;
    }

    public boolean isFetchingAccelStreaming() {
        return isFetchingAccelStream.get();
    }

    public boolean isGyroStreaming() {
        return isGyroStreaming;
    }

    public boolean isMagStreaming() {
        return isMagStreaming;
    }

    public boolean isHighSpeedAccelerometerOn() { return isHighSpeedOn; }

    /**
     * Counts only the three raw streams; YPR and quaternion output do not make this true.
     */
    @Override
    public boolean isStreaming() {
        return isMagStreaming || isAccelStreaming || isGyroStreaming;
    }

    void setKoreConfigurationInfo(KoreConfigurationInfo config) {
        configuration = config;
    }

    /**
     * Example: model 21.0 gives accelerometer scale 16, 20.5 gives 8, and 20.0 sends $KORECONF$,
     * leaving every scale at 0 until a header-25 reply arrives. configuredAccScale is set together
     * with accScale so that high-speed stop and completion can restore it.
     */
    MotionSensor(String serial, CommunicationController controller, float model) {
        super(NodeEnums.ModuleLocation.Motion, serial, NodeEnums.ModuleType.MOTION, NodeEnums.ModuleSubType.NONE, (byte) -1);
        this.controller = controller;
        this.model = model;

        if (this.model > 20f) {
            accScale = configuredAccScale = this.model > 20.9f ? 16 : 8;
            gyroScale = 2000;
            magXYScale = 1100;
            magZScale = 980;
        } else {
            requestKoreConfiguration();
        }

    }

    /**
     * Same scale choice as the other constructor, and this one also keeps the given module
     * version.
     */
    MotionSensor(String serial, CommunicationController controller, byte version, float model) {
        super(NodeEnums.ModuleLocation.Motion, serial, NodeEnums.ModuleType.MOTION, NodeEnums.ModuleSubType.NONE, version);
        setVersion(version);
        this.controller = controller;
        this.model = model;

        if (this.model > 20f) {
            accScale = configuredAccScale = this.model > 20.9f ? 16 : 8;
            gyroScale = 2000;
            magXYScale = 1100;
            magZScale = 980;
        } else {
            requestKoreConfiguration();
        }
    }

    public KoreConfigurationInfo getKoreConfigurationInfo() {
        return configuration;
    }

    /**
     * Uses a period and life of 0 and turns timestamps on through the five-argument overload.
     */
    public void setStreamMode(boolean aMode, boolean gMode, boolean mMode) {
        setStreamMode(aMode, gMode, mMode, 0, 0);
    }

    void setHasCustomAccelerometer(boolean isOnNode) {
        hasCustomAccelerometerModule = isOnNode;

    }

    /**
     * Example: frequency 300 with auto start on and auto stop off sends "$HSAC,1,300,1,0$". 125
     * fails the multiple-of-50 check, and 1050 fails the range check. The flag is set before the
     * command goes out, so processHSATXComplete ignores completion while the mode stays on.
     */
    public void startHighSpeedAccelerometer(int frequency, boolean autoStartEnabled, boolean autoStopEnabled) {
        if(frequency % 50 != 0)
            throw new IllegalArgumentException("Frequency must be a multiple of 50");
        if(frequency < 150 || frequency > 1000)
            throw new IllegalArgumentException("Frequency must be between 150 - 1000");
        if (hasCustomAccelerometerModule)
            accScale = 2;
        isHighSpeedOn = true;
        StringBuilder sb = new StringBuilder("$HSAC,1,");
        sb.append(frequency)
                .append(",")
                .append(autoStartEnabled ? "1,": "0,")
                .append(autoStopEnabled ? "1$" : "0$");
        controller.sendString(sb.toString());

        // Turned on for the whole high-speed session; only processHSATXComplete turns it off again
        // in this class.
        BluetoothService.enableStreamingFixCommand(true);
    }

    /**
     * processHSATXComplete only clears the fetch state once this has cleared isHighSpeedOn, so
     * stop must come before the transfer ends for that reset to happen.
     */
    public void stopHighSpeedAccelerometer() {
        isHighSpeedOn = false;
        controller.sendString("$HSAC,0,0,0,0$");

        // This restores the scale from the model or the configuration reply.
        accScale = configuredAccScale;
    }

    /**
     * Stores the listener before the fetch command is sent, then issues the same request as the
     * no-argument form.
     */
    public void fetchHighSpeedAccelerometerCollection(PercentProgressListener listener) {
        hsaProgressListener = listener;
        fetchHighSpeedAccelerometerCollection();

    }

    /**
     * The scale is forced to 2 again here because stopHighSpeedAccelerometer restores the
     * configured scale before the collection is fetched.
     */
    public void fetchHighSpeedAccelerometerCollection() {
        if (hasCustomAccelerometerModule)
            accScale = 2;
        BluetoothService.enableStreamingFixCommand(true);
        controller.sendString("$HSACF$");
    }

    /**
     * The flags are set first so isStreaming() reflects the new mode when the clock and
     * BluetoothService.enableStreamingFixCommand are updated. Example: all three streams with
     * timestamps sends "$KORE,1,1,1,0,0,1$" and starts the clock at the current time; with
     * timestamps off the clock stays 0 and readings use host time.
     */
    public void setStreamMode(boolean aMode, boolean gMode, boolean mMode, boolean timeStamp) {
        this.isAccelStreaming = aMode;
        this.isMagStreaming = mMode;
        this.isGyroStreaming = gMode;
        if (this.isStreaming()) {
            if (timeStamp)
                sensorTimes[0] = System.currentTimeMillis();
            else
                sensorTimes[0] = 0;
        } else {
            sensorTimes[0] = 0;
        }

        StringBuilder command = new StringBuilder("$KORE,");
        command.append((aMode ? "1," : "0,"))
                .append((gMode ? "1," : "0,"))
                .append((mMode ? "1," : "0,"))
                .append(timeStamp ? "0,0,1" : "0,0,0")
                .append("$");
        controller.sendString(command.toString());
        BluetoothService.enableStreamingFixCommand(isStreaming());
    }

    /**
     * p and life are capped at 0x7FFF (32767), so p = 40000 is sent as 32767; values below the cap
     * pass through unchanged. Example: accelerometer only with p = 100, life = 0 and timestamps
     * sends "$KORE,1,0,0,100,0,1$". Here the command goes out before the clock is set.
     */
    public void setStreamMode(boolean aMode, boolean gMode, boolean mMode, int p, int life, boolean timeStamp) {
        this.isAccelStreaming = aMode;
        this.isMagStreaming = mMode;
        this.isGyroStreaming = gMode;
        if (p > 0x7FFF)
            p = 0x7FFF;
        if (life > 0x7FFF)
            life = 0x7FFF;

        StringBuilder command = new StringBuilder("$KORE,");
        command.append((aMode ? "1," : "0,"))
                .append((gMode ? "1," : "0,"))
                .append((mMode ? "1," : "0,"))
                .append(p + "," + life)
                .append(timeStamp ? ",1" : ",0")
                .append("$");

        controller.sendString(command.toString());
        if (this.isStreaming()) {
            if (timeStamp)
                sensorTimes[0] = System.currentTimeMillis();
            else
                sensorTimes[0] = 0;
        } else {
            sensorTimes[0] = 0;
        }
        BluetoothService.enableStreamingFixCommand(isStreaming());
    }

    public void setStreamMode(boolean aMode, boolean gMode, boolean mMode, int p, int life) {
        setStreamMode(aMode, gMode, mMode, p, life, true);
    }

    /**
     * Turns all three raw streams on or off together through the four-argument form, which sends a
     * period and life of 0.
     */
    public void setStreamMode(boolean mode, boolean enableTimeStamp) {
        this.setStreamMode(mode, mode, mode, enableTimeStamp);
    }

    /**
     * The reply arrives as a header-25 packet and is decoded by processStatusKoreConf.
     */
    public void requestKoreConfiguration() {
        controller.sendString("$KORECONF$");
    }

    /**
     * Only the command is sent; no reply is parsed here.
     */
    public void requestMagnetometerCalibration() {
        controller.sendString("$KORECAL,3$");
    }

    public void requestGyroscopeCalibration() {
        controller.sendString("$KORECAL,2$");
    }

    public void setOrientationStreamMode(boolean yprMode, boolean qMode) {
        // Send the command
        StringBuilder command = new StringBuilder("$AHRS,");
        // The first field selects the output: 1 for YPR, 2 for the quaternion, 3 for both, and 0
        // for none. Orientation streams do not change isStreaming(), and turning them off keeps
        // the streaming fix for raw streams that stay on.
        if (!yprMode && !qMode) {
            BluetoothService.enableStreamingFixCommand(isStreaming());
            command.append("0,0,0$");
            controller.sendString(command.toString());
            return;
        }
        // At least one orientation output is on here, so enableStreamingFixCommand is turned on
        // whatever the raw streams are doing.
        BluetoothService.enableStreamingFixCommand(true);

        if (yprMode && qMode) {
            command.append("3,1,0$");
            controller.sendString(command.toString());
            return;
        }

        if (qMode) {
            // Send Command For Q
            command.append("2,1,0$");
            controller.sendString(command.toString());
            return;
        }

        if (yprMode) {
            // Send Command For YPR
            command.append("1,1,0$");
            controller.sendString(command.toString());
            return;
        }
    }
//</editor-fold>

//<editor-fold desc="Processers">

    @Override
    public void startSensor() {
        // Sends "$KORE,1,1,1,0,0,1$", so all three raw streams start with the stream clock set to
        // now.
        setStreamMode(true, true, true, true);
    }

    /**
     * Reads three big-endian signed 16-bit values at offset, offset + 2 and offset + 4, so the
     * caller must supply six bytes from offset.
     */
    protected void processGyroReading(byte[] data, int offset) {

        short x = ByteUtilities.byteArrayToShortBE(data, offset);
        short y = ByteUtilities.byteArrayToShortBE(data, offset + 2);
        short z = ByteUtilities.byteArrayToShortBE(data, offset + 4);

        // Normalises to the range -1 to about 1 and multiplies by the full scale; raw 16384 at
        // scale 2000 gives about 1000.03, and -32768 gives slightly more than -2000.
        float gfx = ((x * 1.0f) / Short.MAX_VALUE) * gyroScale;
        float gfy = ((y * 1.0f) / Short.MAX_VALUE) * gyroScale;
        float gfz = ((z * 1.0f) / Short.MAX_VALUE) * gyroScale;

        MotionReading reading;
        // With the clock at 0 the reading takes host time; otherwise every reading in the packet
        // shares the stream clock value.
        if (sensorTimes[0] == 0) {
            reading = new PreciseMotionReading(System.currentTimeMillis(), gfx, gfy, gfz, TimeStampReading.TIME_STAMP_SOURCE_HOST);
        } else {
            reading = new PreciseMotionReading(sensorTimes[0], gfx, gfy, gfz, TimeStampReading.TIME_STAMP_SOURCE_WITH_READING);
        }


        DefaultNotifier.instance().dispatchGyroscopeReading(this, reading);
    }

    /**
     * Uses the same big-endian layout and normalisation as the gyroscope, with accScale, which may
     * currently be 2 during high-speed work.
     */
    protected void processAccelReading(byte[] data, int offset) {

        short x = ByteUtilities.byteArrayToShortBE(data, offset);
        short y = ByteUtilities.byteArrayToShortBE(data, offset + 2);
        short z = ByteUtilities.byteArrayToShortBE(data, offset + 4);

        float afx = ((x * 1.0f) / Short.MAX_VALUE) * accScale;
        float afy = ((y * 1.0f) / Short.MAX_VALUE) * accScale;
        float afz = ((z * 1.0f) / Short.MAX_VALUE) * accScale;

        MotionReading reading;
        if (isFetchingAccelStream.get()) {
            // The timestamp is hsaStartMillis plus (wave + index × waveCount) sample periods, and
            // the index is incremented after use. Example: at 200 Hz the period is 5 ms; with wave
            // 1, waveCount 4 and index 2 the offset is 1×5 + 2×4×5 = 45 ms.
            double milliOffset = wave * ((1.0f / hsaSamplingFrequency) * 1000) + currentReadingIndex++ * waveCount * ((1.0f / hsaSamplingFrequency) * 1000);
            reading = new PreciseMotionReading(hsaStartMillis + milliOffset, afx, afy, afz, 3);
        } else if (sensorTimes[0] == 0) {
            reading = new PreciseMotionReading(System.currentTimeMillis(), afx, afy, afz, TimeStampReading.TIME_STAMP_SOURCE_HOST);
        } else {
            reading = new PreciseMotionReading(sensorTimes[0], afx, afy, afz, TimeStampReading.TIME_STAMP_SOURCE_WITH_READING);
        }

        DefaultNotifier.instance().dispatchAccelReading(this, reading);

    }

    /**
     * Raw counts are divided, not multiplied, by the scale; at gain 1, raw X of 1100 gives 1.0 and
     * raw Z of 980 gives 1.0.
     */
    protected void processMagReading(byte[] data, int offset) {

        short x = ByteUtilities.byteArrayToShortBE(data, offset);
        short y = ByteUtilities.byteArrayToShortBE(data, offset + 2);
        short z = ByteUtilities.byteArrayToShortBE(data, offset + 4);

        float mfx = (float) x / magXYScale;
        float mfy = (float) y / magXYScale;
        float mfz = (float) z / magZScale;

        MotionReading reading;
        if (sensorTimes[0] == 0) {
            reading = new PreciseMotionReading(System.currentTimeMillis(), mfx, mfy, mfz, TimeStampReading.TIME_STAMP_SOURCE_HOST);
        } else {
            reading = new PreciseMotionReading(sensorTimes[0], mfx, mfy, mfz, TimeStampReading.TIME_STAMP_SOURCE_WITH_READING);
        }

        DefaultNotifier.instance().dispatchMagnetometerReading(this, reading);
    }

    /**
     * Reads three little-endian floats (yaw, pitch, roll) from 12 bytes, and the reading is always
     * stamped with host time.
     */
    protected void processYPRReading(byte[] data, int offset) {
        float y = ByteUtilities.byteArrayToFloatLE(data, offset);
        float p = ByteUtilities.byteArrayToFloatLE(data, offset + 4);
        float r = ByteUtilities.byteArrayToFloatLE(data, offset + 8);

        VTYPRReading reading = new VTYPRReading(new Date(System.currentTimeMillis()), y, p, r, TimeStampReading.TIME_STAMP_SOURCE_HOST);
        DefaultNotifier.instance().dispatchYPRreading(this, reading);
    }

    /**
     * Floats arrive in w, x, y, z order but go to the reading as x, y, z, w.
     */
    protected void processQuatReading(byte[] data, int offset) {
        float qw = ByteUtilities.byteArrayToFloatLE(data, offset);
        float qx = ByteUtilities.byteArrayToFloatLE(data, offset + 4);
        float qy = ByteUtilities.byteArrayToFloatLE(data, offset + 8);
        float qz = ByteUtilities.byteArrayToFloatLE(data, offset + 12);

        VTQuatReading reading = new VTQuatReading(new Date(System.currentTimeMillis()), qx, qy, qz, qw, TimeStampReading.TIME_STAMP_SOURCE_HOST);
        DefaultNotifier.instance().dispatchORIDidUpdate(this, reading);
    }

    /**
     * Each post-increment moves the read position one byte, and Java evaluates arguments left to
     * right, so the 10 bytes split into 4 accelerometer, 4 gyroscope and 2 magnetometer bytes in
     * order.
     */
    protected void processStatusKoreConf(byte[] data, int offset) {

        KoreConfigurationInfo.Accelerometer config = new KoreConfigurationInfo.Accelerometer(data[offset++], data[offset++], data[offset++], data[offset++]);

        KoreConfigurationInfo.Gyroscope gyrconfig = new KoreConfigurationInfo.Gyroscope(data[offset++], data[offset++], data[offset++], data[offset++]);

        KoreConfigurationInfo.Magnetometer magConf = new KoreConfigurationInfo.Magnetometer(data[offset++], data[offset++]);

        // Scales are only taken from the reply for models up to 20, the ones that ask for it.
        // Gyroscope values other than 0 to 3, and magnetometer gains other than 1 to 7, leave the
        // previous scale in place.
        if (model <= 20f) {
            // Accelerometer scale values other than 0 or 1, including negatives, all map to 8.
            switch (config.Scale) {
                case 0:
                    accScale = 2;
                    break;
                case 1:
                    accScale = 4;
                    break;
                default:
                    accScale = 8;
                    break;
            }
            // Keeps the restore value for stopHighSpeedAccelerometer and processHSATXComplete in
            // step with the reply.
            configuredAccScale = accScale;

            switch (gyrconfig.Scale) {
                case 0:
                    gyroScale = 250;
                    break;
                case 1:
                    gyroScale = 500;
                    break;
                case 2:
                case 3:
                    gyroScale = 2000;
                    break;
            }

            switch (magConf.Gain) {
                case 1:
                    magXYScale = 1100;
                    magZScale = 980;
                    break;
                case 2:
                    magXYScale = 855;
                    magZScale = 760;
                    break;
                case 3:
                    magXYScale = 670;
                    magZScale = 600;
                    break;
                case 4:
                    magXYScale = 450;
                    magZScale = 400;
                    break;
                case 5:
                    magXYScale = 400;
                    magZScale = 355;
                    break;
                case 6:
                    magXYScale = 330;
                    magZScale = 295;
                    break;
                case 7:
                    magXYScale = 230;
                    magZScale = 205;
                    break;
            }

        }
        // The configuration object is stored even when the model is above 20 and its scales were
        // ignored.
        setKoreConfigurationInfo(new KoreConfigurationInfo(config, gyrconfig, magConf));
    }

    /**
     * Headers 1 to 7 are bit sets of accelerometer (1), gyroscope (2) and magnetometer (4), six
     * bytes each, in that order. Headers 9 to 15 are the same sets plus 8, with a two-byte clock
     * delta at the end. Any length other than the exact expected one returns false, and unknown
     * headers return true.
     */
    @Override
    public boolean processData(byte header, byte[] data, int offset, int length) {

        switch (header) {
            case 1:
                if (length == 6) {
                    processAccelReading(data, offset);
                    return true;
                }
                return false;
            case 2:
                if (length == 6) {
                    processGyroReading(data, offset);
                    return true;
                }
                return false;
            case 3:
                if (length == 12) {
                    processAccelReading(data, offset);
                    processGyroReading(data, offset + 6);
                    return true;
                }
                return false;
            case 4:
                if (length == 6) {
                    processMagReading(data, offset);
                    return true;
                }
                return false;
            case 5:
                if (length == 12) {
                    processAccelReading(data, offset);
                    processMagReading(data, offset + 6);
                    return true;
                }
                return false;
            case 6:
                if (length == 12) {
                    processGyroReading(data, offset);
                    processMagReading(data, offset + 6);
                    return true;
                }
                return false;
            case 7:
                if (length == 18) {
                    processAccelReading(data, offset);
                    processGyroReading(data, offset + 6);
                    processMagReading(data, offset + 12);
                    return true;
                }
                return false;
            case 9:
                if (length == 8) {
                    // The delta sits in the last two bytes (offset + 6 when length is 8) and is
                    // added before decoding, so this packet's readings carry the advanced time.
                    incrementTimeStamp(data, offset + length - 2);
                    processAccelReading(data, offset);
                    return true;
                }
                return false;
            case 10:
                if (length == 8) {
                    incrementTimeStamp(data, offset + length - 2);
                    processGyroReading(data, offset);
                    return true;
                }
                return false;
            case 11:
                if (length == 14) {
                    incrementTimeStamp(data, offset + length - 2);
                    processAccelReading(data, offset);
                    processGyroReading(data, offset + 6);
                    return true;
                }
                return false;
            case 12:
                if (length == 8) {
                    incrementTimeStamp(data, offset + length - 2);
                    processMagReading(data, offset);
                    return true;
                }
                return false;
            case 13:
                if (length == 14) {
                    incrementTimeStamp(data, offset + length - 2);
                    processAccelReading(data, offset);
                    processMagReading(data, offset + 6);
                    return true;
                }
                return false;
            case 14:
                if (length == 14) {
                    incrementTimeStamp(data, offset + length - 2);
                    processGyroReading(data, offset);
                    processMagReading(data, offset + 6);
                    return true;
                }
                return false;
            case 15:
                if (length == 20) {
                    incrementTimeStamp(data, offset + length - 2);
                    processAccelReading(data, offset);
                    processGyroReading(data, offset + 6);
                    processMagReading(data, offset + 12);
                    return true;
                }
                return false;
            // A two-byte motion event code.
            case 16:
                if (length == 2) {
                    processKoreEvent(data, offset);
                    return true;
                }
                return false;
            // Accepts 14 bytes, of which processYPRReading reads the first 12.
            case 30:
                if (length == 14) {
                    processYPRReading(data, offset);
                    return true;
                }
                return false;
            // A 10-byte configuration reply to $KORECONF$.
            case 25:
                if (length == 10) {
                    processStatusKoreConf(data, offset);
                    return true;
                }
                return false;
            case 45:
                if (length == 18) {
                    processQuatReading(data, offset);
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Flag 1 records the host time as hsaStartMillis, the base for every high-speed accelerometer
     * timestamp. Flags outside 0 to 3 are logged and not dispatched.
     */
    void processHSAEvent(byte[] data, int offset) {

        int flag = ByteUtilities.byteArrayToCharBE(data, offset);
        EventCode code = null;
        if (flag == 0) {
            code = EventCode.HIGH_SPEED_COLLECTION_END;
        } else if (flag == 1){
            hsaStartMillis = System.currentTimeMillis();
            Log.d("Node.Android.Framework", "HSA StartMillis=" + hsaStartMillis);
            code = EventCode.HIGH_SPEED_COLLECTION_START;

        } else if (flag == 2) {
            code = EventCode.HIGH_SPEED_COLLECTION_READY;
        } else if (flag == 3) {
            code = EventCode.HSA_FAILURE;
        }

        if(code == null) {
            Log.e("Node.Android.Framework", "Invalid HSA Event Code");
        } else {
            DefaultNotifier.instance().dispatchMotionEventUpdate(this, code);
        }
    }

    /**
     * This only resets when high-speed mode has already been stopped; otherwise the call does
     * nothing. The -1 values mark that no collection is being fetched. accScale goes back to the
     * scale from the model or the configuration reply.
     */
    void processHSATXComplete() {
        if(!isHighSpeedAccelerometerOn()) {
            BluetoothService.enableStreamingFixCommand(false);
            // After this, accelerometer readings go back to the stream clock or host time, and the
            // -1 and 0 values remain until the next collection config.
            isFetchingAccelStream.set(false);
            waveCount = -1;
            wave = -1;
            hsaSamplingFrequency = -1;
            hsaStartMillis = -1;
            hsaReadingLength = 0;

            DefaultNotifier.instance().dispatchMotionEventUpdate(this, EventCode.HIGH_SPEED_TRANSMISSION_COMPLETE);
            accScale = configuredAccScale;
        }
    }

    /**
     * Only flags 0 and 1 are dispatched; any other value is logged and dropped.
     */
    private void processKoreEvent(byte[] data, int offset) {
        int flag = ByteUtilities.byteArrayToCharBE(data, offset);

        EventCode code = null;

        if(flag == 0) {
            code = EventCode.NO_MOTION_DETECTED;
        } else if (flag == 1) {
            code = EventCode.MOTION_DETECTED;
        }
        if(code == null){
            Log.d("Node.Android.Framework", "Invalid Kore Motion Event Code");
        } else {
            DefaultNotifier.instance().dispatchMotionEventUpdate(this, code);
        }


    }

    /**
     * The delta is added only while a raw stream is on and the clock is nonzero, so with
     * timestamps off it is ignored. Example: clock 1000 and delta 20 give 1020.
     */
    void incrementTimeStamp(byte[] data, int offset) {
        int millis = ByteUtilities.byteArrayToShortLE(data, offset);
        if (this.isStreaming() && sensorTimes[0] != 0) {
            sensorTimes[0] += millis;
        }
    }

    @Override
    public void stopSensor() {
        // Sends "$KORE,0,0,0,0,0,0$", clears the clock and turns enableStreamingFixCommand off,
        // but leaves orientation output as it was.
        this.setStreamMode(false, false);
    }

//</editor-fold>

    void setHighSpeedAccelerometerCollectionConfig(int lengthInBytes, float sampFreq, int wave, int waveCount) {
        Log.d("Node.Android.Framework", "Setting HSA Config");
        this.wave = wave;
        this.waveCount = waveCount;
        // Resetting the index places the first reading of the new collection at wave sample
        // periods after hsaStartMillis.
        currentReadingIndex = 0;
        isFetchingAccelStream.set(true);
        hsaReadingLength = lengthInBytes;
        hsaSamplingFrequency = sampFreq;
        DefaultNotifier.instance().dispatchMotionEventUpdate(this, EventCode.HIGH_SPEED_TRANSMISSION_START);
    }
}
