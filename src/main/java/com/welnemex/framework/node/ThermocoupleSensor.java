/*
 * Drives a thermocouple module by turning stream settings into a text command sent through the
 * CommunicationController, and by decoding incoming four-byte payloads into float readings. The
 * streaming flag is kept locally and set whenever a command is built, so isStreaming reflects the
 * last request and not any reply from the device. Each decoded reading is stamped with host time
 * and passed to the DefaultNotifier singleton for dispatch.
 */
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
 * A concrete class enabling returning readings from a thermocouple
 */
public class ThermocoupleSensor extends BaseSensor implements SensorAttributes.Streamable {

    public interface ThermaCoupleListener extends EventListener {
        /**
         * A reading from the thermocouple temperature sensor
         */
        public void onThermoCoupleReading( ThermocoupleSensor station, SensorReading<Float> tempInCelsius );
    }  
    

    private final CommunicationController controller;
    private boolean isStreaming;

    ThermocoupleSensor( CommunicationController controller, NodeEnums.ModuleLocation loc, String serial, byte firmwareRevision ) {
        super( loc, serial, NodeEnums.ModuleType.THERMOCOUPLE, NodeEnums.ModuleSubType.NONE, firmwareRevision );
        this.controller = controller;
        this.isStreaming = false;
    }

    public void setStreamModeThermocouple( boolean on ) {
        // Zero period and zero duration are sent as they are, so startSensor and stopSensor
        // produce "$TCPL,1,0,0$" and "$TCPL,0,0,0$".
        setStreamModeThermocouple( on, 0, 0 );
    }

    /**
     * Sets the streaming mode of the Thermocouple temperature sensor.
     * Period and duration are clamped to the range 0 to 32767.
     */
    public void setStreamModeThermocouple( boolean on, int streamMS, int duration ) {

        // The flag is updated before the command is sent, and the result of sendString is ignored,
        // so a failed send still leaves the new state recorded.
        this.isStreaming = on;
        // Clamping example: a streamMS of 40000 becomes 32767, and -5 becomes 0; duration is
        // clamped the same way.
        if( streamMS > 32767 )
            streamMS = 32767;
        else if( streamMS < 0 )
            streamMS = 0;

        if( duration > 32767 )
            duration = 32767;
        else if( duration < 0 )
            duration = 0;


        // For on, 500 ms and a duration of 1000, the builder produces "$TCPL,1,500,1000$".
        StringBuilder sb = new StringBuilder( "$TCPL," );
        if( on )
            sb.append( "1," );
        else
            sb.append( "0," );

        sb.append( streamMS );
        sb.append( "," );
        sb.append( duration );
        sb.append( "$" );


        controller.sendString( sb.toString() );
    }

    @Override
    public boolean isStreaming() {
        return isStreaming;
    }

    /**
     * Enables streaming on the Thermocouple sensor with default parameters.
     */
    @Override
    public void startSensor() {
        setStreamModeThermocouple( true );
    }

    /**
     * Stops streaming on the temperature sensor.
     */
    @Override
    public void stopSensor() {
        setStreamModeThermocouple( false );
    }


    @Override
     boolean processData( byte cmd, byte[] data, int offset, int nbrbytes ) {
        // The command byte is not checked: any payload of exactly four bytes is decoded, and every
        // other length returns false.
        if( nbrbytes == 4 ) {
            processThermocoupleData( data, offset );
            return true;
        } else
            return false;
    }

    @SuppressWarnings( "deprecation" )
    protected void processThermocoupleData( byte[] data, int offset ) {
        // Reads four bytes starting at offset as a little-endian float; the reading's time is host
        // time at decode, not the time the device sampled it.
        float temp = ByteUtilities.byteArrayToFloatLE( data, offset );
        SensorReading<Float> thermCoup = new SensorReading<Float>(temp, new Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST );
        DefaultNotifier.instance().dispatchThermaCoupleReading( this, thermCoup );
    }
}
