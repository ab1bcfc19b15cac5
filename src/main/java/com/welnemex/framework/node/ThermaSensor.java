package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.TimeStampReading;

import java.util.Date;
import java.util.EventListener;

/**
 * A concrete class representing a Temperature Sensor
 */
public class ThermaSensor extends BaseSensor implements SensorAttributes.Streamable {


    public interface ThermaListener extends EventListener {
        /**
         * A reading from a temperature sensor
         * @param module the temperature sensor
         * @param reading the temperature reading
         */
        public void onTemperatureReading( ThermaSensor module, SensorReading<Float> reading );
    }


    /**
     * Mirrors the irMode flag last sent; it is set before the command goes out and the result of
     * sendString is not checked.
     */
    private boolean isStreaming;
    private boolean isLedOn;
    private final CommunicationController controller;
    /**
     * Only index 0 is used. It holds the running device time for timestamped readings and is null
     * when timestamps were disabled.
     */
    private final Date[] sensorTimes;

    @SuppressWarnings( "deprecation" )
    ThermaSensor( CommunicationController controller, NodeEnums.ModuleLocation location, String serial, NodeEnums.ModuleSubType subType,
                  byte firmwareRevision ) {
        super( location, serial, NodeEnums.ModuleType.THERMA, subType, firmwareRevision );
        this.sensorTimes = new Date[3];
        this.controller = controller;
    }

    /**
     * Keeps the LED on.
     */
    public void setStreamMode( boolean irMode ) {
        setStreamMode( irMode, true );
    }

    public void setStreamMode( boolean irMode, boolean ledMode ) {
        // Uses the "$IRTHRM" form with emissivity 10, life 0 and timestamps enabled, giving
        // "$IRTHRM,1,1,10,0,1$" for IR mode with the LED on.
        setStreamModeIRTherma( irMode, ledMode, 10, 0 );
    }


    public void changeLEDMode( boolean ledMode ) {
        // Re-sends the whole command with the current IR flag, so emissivity and life fall back to
        // 10 and 0.
        setStreamMode( isStreaming(), ledMode );
    }

    /**
     * Set's the Streaming mode of the module.
     * @param irMode true for IR mode false for ambient mode
     * @param ledMode current LED mode
     * @param emmissivity emissivity value
     * @param period period betwen data packets
     * @param life amount of time the data stream should last.
     * @param enableTimeStamp will there be a returned timestamp
     */
    @SuppressWarnings( "deprecation" )
    public void setStreamMode( boolean irMode, boolean ledMode,
                               float emmissivity, int period, int life, boolean enableTimeStamp ) {

        this.isStreaming = irMode;
        this.isLedOn = ledMode;

        // The timestamp base is reset only when streaming is switched on. Switching off leaves
        // sensorTimes[0] unchanged.
        if( isStreaming() ) {
            if( enableTimeStamp )
                sensorTimes[0] = new Date();
            else
                sensorTimes[0] = null;
        }

        // For example, irMode true, ledMode false, emissivity 0.95f, period 100 and life 0 give
        // "$IRTHRME,1,0,0.95,100,0$".
        StringBuilder sb = new StringBuilder( "$IRTHRME," );

        if( irMode )
            sb.append( "1," );
        else
            sb.append( "0," );

        if( ledMode )
            sb.append( "1," );
        else
            sb.append( "0," );

        // Concatenation formats the float as Float.toString does, so 1f is sent as "1.0".
        sb.append( emmissivity + "," );
        sb.append( period + "," );
        sb.append( life + "$" );

        controller.sendString( sb.toString() );
    }


    /**
     * Set's the Streaming mode of the module with time stamps enabled.
     * @param irMode true for IR mode false for ambient mode
     * @param ledMode current LED mode
     * @param emmissivity emissivity value
     * @param period period betwen data packets
     * @param life amount of time the data stream should last.
     */
    public void setStreamMode( boolean irMode, boolean ledMode,
                               float emmissivity, int period, int life ) {
        setStreamMode( irMode, ledMode, emmissivity, period, life, true );
    }

    /**
     * Set's the Streaming mode of the module with time stamps enabled.
     * Note the timestamp can be thought of as &quot;how long after the previous message has the current message been sent &quot;, so if the timestamp delta between two messages is 60000 then the second message occured 1 minute later as per Therma time
     * @param irMode true for IR mode false for ambient mode
     * @param ledMode current LED mode
     * @param emissivity value sent as the third command field
     * @param life amount of time the data stream should last.
     */

    public void setStreamModeIRTherma( boolean irMode, boolean ledMode,
                                       int emissivity, int life ) {
        setStreamMode( irMode, ledMode, emissivity, life, true );
    }

    @SuppressWarnings( "deprecation" )
    public void setStreamMode( boolean irMode, boolean ledMode,
                               int emissivity, int life, boolean enableTimeStamp ) {

        this.isStreaming = irMode;
        this.isLedOn = ledMode;
        if( isStreaming() ) {
            if( enableTimeStamp )
                sensorTimes[0] = new Date();
            else
                sensorTimes[0] = null;
        }

        // For example, irMode true, ledMode true, emissivity 10, life 0 and timestamps on give
        // "$IRTHRM,1,1,10,0,1$".
        StringBuilder sb = new StringBuilder( "$IRTHRM," );

        if( irMode )
            sb.append( "1," );
        else
            sb.append( "0," );

        if( ledMode )
            sb.append( "1," );
        else
            sb.append( "0," );

        sb.append( emissivity + "," + life  );
        // The last field tells the device whether to send timestamps with each reading.
        if( enableTimeStamp )
            sb.append( ",1$" );
        else
            sb.append( ",0$" );

        controller.sendString( sb.toString() );
    }


    /**
     * Starts a stream on the temperature sensor.
     * To start a stream with more control use {@link com.welnemex.framework.node.ThermaSensor#setStreamMode( boolean, boolean, float, int, int)}
     */
    @Override
    public void startSensor() {
        // IR mode, LED on, emissivity 10, life 0, timestamps enabled.
        setStreamMode( true );
    }

    /**
     * Disables streaming on the temperature sensor
     */
    @Override
    public void stopSensor() {
        // Turns the LED off as well as the stream.
        setStreamMode( false, false );
    }

    @Override
    boolean processData( byte cmd, byte[] data, int offset, int nbrbytes ) {
        // The timestamp is advanced before the reading is built, so the dispatched reading carries
        // the updated time.
        if( cmd == 0x13 ) {
            if( nbrbytes == 6 ) {
                incrementTimeStamp( data, offset + 4 );
                processThermaWithTimeStamp( data, offset );
                return true;
            }
        } else if( cmd != 0x03 ) {
            // packets of other types are treated as handled
            return true;
        } else if( nbrbytes == 4 ) {
            processThermaData( data, offset );
            return true;
        }

        // Reached only for 0x13 or 0x03 packets whose length does not match.
        return false;
    }

    @SuppressWarnings( "deprecation" )
    protected void processThermaWithTimeStamp( byte[] data, int offset ) {
        float thermalReading = ByteUtilities.byteArrayToFloatLE( data, offset );
        // sensorTimes[0] is passed as is, so it is null when timestamps were disabled.
        SensorReading<Float> therma = new SensorReading<Float>(thermalReading, sensorTimes[0], TimeStampReading.TIME_STAMP_SOURCE_WITH_READING  );
        DefaultNotifier.instance().dispatchThermaReading( this, therma );
    }

    @SuppressWarnings( "deprecation" )
    protected void processThermaData( byte[] data, int offset ) {
        float thermalReading = ByteUtilities.byteArrayToFloatLE( data, offset );
        // Stamped with the host's arrival time, not device time.
        SensorReading<Float> therma = new SensorReading<Float>(thermalReading, new Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST);
        DefaultNotifier.instance().dispatchThermaReading( this, therma );
    }

    /**
     * Returns current streaming state.
     */

    @Override
    public boolean isStreaming() {
        return isStreaming;
    }

    public boolean isLEDOn() {
        return isLedOn;
    }


    @SuppressWarnings( "deprecation" )
    void incrementTimeStamp( byte[] data, int offset ) {
        // The increment is an unsigned 16-bit value, so each step is between 0 and 65535 ms.
        int increment = ByteUtilities.byteArrayToShortLE( data, offset ) & 0xFFFF;
        if( isStreaming() ) {
            // Needs sensorTimes[0] to be set, which happens only when streaming was started with
            // timestamps enabled. Example: a base of 1000 ms and an increment of 250 give 1250 ms.
            long nextTimeStamp = ( sensorTimes[0] ).getTime() + increment;
            sensorTimes[0] = new Date( nextTimeStamp );
        }
    }
}
