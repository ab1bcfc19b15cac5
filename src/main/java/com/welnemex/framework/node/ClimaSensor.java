/*
 * Drives a climate module over a CommunicationController: setStreamMode builds a $CLIMA command
 * and records which of three streams are on, and processData decodes incoming little-endian frames
 * for temperature with pressure, humidity and light, passing each reading to DefaultNotifier's
 * dispatch methods. The sensorTimes array is shared state that picks each reading's time stamp.
 * Slot 2 holds a one-shot datalog date set by setDatalogDate. Slot 0 holds a stream base time, set
 * when streaming starts with time stamping and advanced by the offsets in time-stamped frames.
 * With neither slot set, the host clock is used. The streaming flags feed isStreaming, which also
 * decides which slot incrementTimeStamp advances.
 */
package com.welnemex.framework.node;

import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.TimeStampReading;

import java.util.Date;
import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

public class ClimaSensor extends BaseSensor implements SensorAttributes.Loggable {
    /**
     * One flag per stream, overwritten from the arguments of every setStreamMode call rather than
     * from device replies; isStreaming ORs them, and incrementTimeStamp uses that result to choose
     * which time slot to advance.
     */
    private boolean isHumidityStreaming, isTPStreaming, isLightStreaming;
    private CommunicationController controller;
    /**
     * Time bases for readings: index 0 is the streaming base and index 2 a pending datalog date.
     * Every process method checks index 2 first, then index 0, then falls back to the host clock.
     */
    @NotNull
    private Date[] sensorTimes = new Date[3];

    /**
     * Starts with every stream off and no time bases, so isStreaming is false and readings get
     * host time until setStreamMode or setDatalogDate is called.
     */
    ClimaSensor(CommunicationController controller, NodeEnums.ModuleLocation location, String serial, NodeEnums.ModuleSubType subType, byte version) {
        super(location, serial, NodeEnums.ModuleType.CLIMA, subType, version);
        this.isHumidityStreaming = false;
        this.isTPStreaming = false;
        this.isLightStreaming = false;
        this.controller = controller;
    }

    /*==============================================
    region Event Listeners
    ==============================================*/
    public interface ClimaTemperatureListener extends EventListener {
        /**
         * Receives the Float built by processTemperatureReading, the raw integer divided by 10.
         */
        void onClimaTemperatureUpdate(ClimaSensor sensor, SensorReading<Float> reading);
    }

    public interface ClimaHumidityListener extends EventListener {
        /**
         * Receives the Float built by processHumidityReading, the raw 16-bit value divided by 100.
         */
        void onClimaHumidityUpdate(ClimaSensor sensor, SensorReading<Float> reading);
    }

    public interface ClimaPressureListener extends EventListener {
        /**
         * Receives the pressure exactly as read from the frame, with no scaling.
         */
        void onClimaPressureUpdate(ClimaSensor sensor, SensorReading<Integer> reading);
    }

    public interface ClimaLightListener extends EventListener {
        /**
         * Receives the light value exactly as the 4-byte float in the frame.
         */
        void onClimaLightUpdate(ClimaSensor sensor, SensorReading<Float> reading);
    }

    //endregion

    /*==============================================
    total streaming state
    ==============================================*/
    @Override
    public boolean isStreaming() {
        // Non-short-circuit OR of the three flags; true when at least one stream was requested on
        // in the last setStreamMode call.
        return this.isHumidityStreaming | this.isTPStreaming | this.isLightStreaming;
    }

    /*==============================================
    Barometer Streaming State
    ==============================================*/
    public boolean isTPStreaming() {
        return this.isTPStreaming;
    }

    /*==============================================
    Humidity Streaming State
    ==============================================*/
    public boolean isHumidityStreaming() {
        return this.isHumidityStreaming;
    }

     /*==============================================
    Light Sensor Streaming State
    ==============================================*/
    public boolean isLightStreaming() {
        return this.isLightStreaming;
    }

    //region setStreamMode
    /*==============================================
    Configure the Clima IO Buffers
    ==============================================*/
    public void setStreamMode(boolean tempPressureMode, boolean humidityMode, boolean lpMode) {
        // Leaves period and life at 0 and time stamping on, via the five-argument overload.
        setStreamMode(tempPressureMode, humidityMode, lpMode, 0, 0);
    }

    public void setStreamMode(boolean tempPressureMode, boolean humidityMode, boolean lpMode, int p, int life, boolean enableTimeStamping) {
        // The flags are stored before the command is sent, so they reflect the request, not a
        // device reply.
        this.isHumidityStreaming = humidityMode;
        this.isTPStreaming = tempPressureMode;
        this.isLightStreaming = lpMode;
        // Clamps p and life to 0..32767 before they go into the command text, so for example 40000
        // is sent as 32767 and -5 as 0.
        if (p > Short.MAX_VALUE) p = Short.MAX_VALUE;
        if (p < 0) p = 0;
        if (life > Short.MAX_VALUE) life = Short.MAX_VALUE;
        if (life < 0) life = 0;
        // Builds $CLIMA,tp,h,light,p,life,ts$ with 1 or 0 flags; setStreamMode(true, false, true,
        // 500, -3, true) sends $CLIMA,1,0,1,500,0,1$.
        StringBuilder str = new StringBuilder("$CLIMA,");
        str.append(tempPressureMode ? "1," : "0,");
        str.append(humidityMode ? "1," : "0,");
        str.append(lpMode ? "1," : "0,");
        str.append(p + "," + life);
        str.append(enableTimeStamping ? ",1$" : ",0$");
        controller.sendString(str.toString());
        // Slot 0 holds a base time only while some stream stays on with time stamping. Stopping
        // every stream, or time stamping, clears it, so later readings take the current time.
        if (this.isStreaming() && enableTimeStamping) {
            sensorTimes[0] = new Date();
        } else {
            sensorTimes[0] = null;
        }
    }

    public void setStreamMode(boolean tempPressureMode, boolean humidityMode, boolean lpMode, int p, int life) {
        // Time stamping defaults to on here, so the shorter overloads, startSensor and stopSensor
        // all send the final flag as 1.
        setStreamMode(tempPressureMode, humidityMode, lpMode, p, life, true);
    }
    //endregion

    /*==============================================
    Start Sensor Reading Updates
    ==============================================*/
    @Override
    public void startSensor() {
        // Turns on all three streams with period and life 0, which also sets a fresh slot 0 base
        // time.
        setStreamMode(true, true, true);
    }

    /*==============================================
    turn off sensor streaming
    ==============================================*/
    @Override
    public void stopSensor() {
        // Sends every flag as 0; since nothing then streams, slot 0 is cleared and later readings
        // use a datalog date or the host clock.
        setStreamMode(false, false, false);
    }

    /**
     * Dispatches on the header byte and checks the frame length for it. Plain frames carry only
     * the readings, while headers 16, 17 and 19 carry the same readings followed by a two-byte
     * little-endian time offset. Returns false only when a listed header comes with the wrong
     * length; any unlisted header returns true without reading data.
     */
    @Override
    public boolean processData(byte header, byte[] data, int offset, int length) {
        switch (header) {
            case PrefixByteCodes.CLIMA_TP:
                // 8 bytes: a 4-byte temperature, then a 4-byte pressure.
                if (length == 8) {
                    processTemperatureReading(data, offset);
                    // Temperature runs first, so a pending datalog date is taken by the
                    // temperature reading, and pressure falls back to slot 0 or the host clock.
                    processPressureReading(data, offset + 4);
                    return true;
                }
                break;
            case PrefixByteCodes.CLIMA_H:
                if (length == 2) {
                    processHumidityReading(data, offset);
                    return true;
                }
                break;
            case PrefixByteCodes.CLIMA_LUX:
                if (length == 4) {
                    processLightReading(data, offset);
                    return true;
                }
                break;
            case 16:
                if (length == 10) {
                    // The offset is applied before the readings are built, so both readings carry
                    // the advanced time.
                    incrementTimeStamp(data, offset + 8);
                    processTemperatureReading(data, offset);
                    processPressureReading(data, offset + 4);
                    return true;
                }
                break;
            case 17:
                if (length == 4) {
                    // Two bytes of humidity, then the offset at byte 2.
                    incrementTimeStamp(data, offset + 2);
                    processHumidityReading(data, offset);
                    return true;
                }
                break;
            case 19:
                if (length == 6) {
                    // Four bytes of light, then the offset at byte 4.
                    incrementTimeStamp(data, offset + 4);
                    processLightReading(data, offset);
                    return true;
                }
                break;
            default:
                return true;
        }
        return false;
    }

    /*==============================================
    Process Pressure Reading
    ==============================================*/
    protected void processPressureReading(byte[] data, int offset) {
        // Read as a 4-byte little-endian int and passed on undivided.
        int pressure = ByteUtilities.byteArrayToIntLE(data, offset);
        SensorReading<Integer> reading;
        // Time stamp choice, shared by all four process methods: a pending datalog date wins and
        // is cleared, so only this one reading uses it; with no streaming base the host clock is
        // used; otherwise the current slot 0 base.
        if (sensorTimes[2] != null) {
            reading = new SensorReading<>(pressure, sensorTimes[2], TimeStampReading.TIME_STAMP_SOURCE_DATALOGGED);
            sensorTimes[2] = null;
        } else if (sensorTimes[0] == null) {
            reading = new SensorReading<>(pressure, new java.util.Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST);
        } else {
            reading = new SensorReading<>(pressure, sensorTimes[0], TimeStampReading.TIME_STAMP_SOURCE_WITH_READING);
        }
        DefaultNotifier.instance().dispatchClimaPressureReading(this, reading);
    }

    /*==============================================
    Process Light Reading
    ==============================================*/
    protected void processLightReading(byte[] data, int offset) {
        // 4-byte little-endian float, passed on unscaled.
        float light = ByteUtilities.byteArrayToFloatLE(data, offset);
        SensorReading<Float> reading;
        if (sensorTimes[2] != null) {
            reading = new SensorReading<>(light, sensorTimes[2], TimeStampReading.TIME_STAMP_SOURCE_DATALOGGED);
            sensorTimes[2] = null;
        } else if (sensorTimes[0] == null) {
            reading = new SensorReading<>(light, new java.util.Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST);
        } else {
            reading = new SensorReading<>(light, sensorTimes[0], TimeStampReading.TIME_STAMP_SOURCE_WITH_READING);
        }
        DefaultNotifier.instance().dispatchClimaLightReading(this, reading);
    }

    /*==============================================
    Process Humidity Reading
    ==============================================*/
    protected void processHumidityReading(byte[] data, int offset) {
        // Signed 16-bit value in hundredths; raw 4523 gives 45.23.
        short rawHumidity = ByteUtilities.byteArrayToShortLE(data, offset);
        float humidity = rawHumidity / 100f;
        SensorReading<Float> reading;
        if (sensorTimes[2] != null) {
            reading = new SensorReading<>(humidity, sensorTimes[2], TimeStampReading.TIME_STAMP_SOURCE_DATALOGGED);
            sensorTimes[2] = null;
        } else if (sensorTimes[0] == null) {
            reading = new SensorReading<>(humidity, new java.util.Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST);
        } else {
            reading = new SensorReading<>(humidity, sensorTimes[0], TimeStampReading.TIME_STAMP_SOURCE_WITH_READING);
        }
        DefaultNotifier.instance().dispatchClimaHumidityReading(this, reading);
    }

    /*==============================================
    Process Temperature Reading
    ==============================================*/
    protected void processTemperatureReading(byte[] data, int offset) {
        // Raw 32-bit value in tenths; raw 215 gives 21.5 and raw -32 gives -3.2.
        int temp = ByteUtilities.byteArrayToIntLE(data, offset);
        float finalTemp = temp / 10f;
        SensorReading<Float> reading;
        if (sensorTimes[2] != null) {
            reading = new SensorReading<>(finalTemp, sensorTimes[2], TimeStampReading.TIME_STAMP_SOURCE_DATALOGGED);
            sensorTimes[2] = null;
        } else if (sensorTimes[0] == null) {
            reading = new SensorReading<>(finalTemp, new java.util.Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST);
        } else {
            reading = new SensorReading<>(finalTemp, sensorTimes[0], TimeStampReading.TIME_STAMP_SOURCE_WITH_READING);
        }
        DefaultNotifier.instance().dispatchClimaTemperatureReading(this, reading);
    }

    /**
     * Reads a signed 16-bit little-endian millisecond offset and adds it to a base, storing a new
     * Date in the slot. While any stream is on it advances slot 0, so a base of 1000 ms with raw
     * 250 becomes 1250 ms. Otherwise it advances a pending datalog date in slot 2, and does
     * nothing if slot 2 is empty.
     */
    private void incrementTimeStamp(byte[] data, int offset) {
        short rawMillis = ByteUtilities.byteArrayToShortLE(data, offset);
        if (isStreaming()) {
            long millis = sensorTimes[0].getTime() + rawMillis;
            sensorTimes[0] = new java.util.Date(millis);
        } else {
            if (sensorTimes[2] != null) {
                long millis = sensorTimes[2].getTime() + rawMillis;
                sensorTimes[2] = new java.util.Date(millis);
                Log.d("Node.Android.Framework", "millis=" + rawMillis + " time=" + sensorTimes[2].getTime());
            }
        }
    }

    /**
     * Sets the one-shot date for the next decoded reading; if no stream is on, a time-stamped
     * frame advances it by its offset before the reading takes it.
     */
    @Override
    public void setDatalogDate(Date time) {
        sensorTimes[2] = time;
    }
}
