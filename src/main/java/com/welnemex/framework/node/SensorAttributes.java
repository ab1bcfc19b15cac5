package com.welnemex.framework.node;

import java.util.Date;

/**
 * Collection of interfaces that can be applied to sensor classes in order
 * to indicate the sensor's capabilities.
 */
public abstract class SensorAttributes {

    /**
     * Implementers report their streaming state and can be started or stopped. OxaSensor starts
     * with a period and life of 0.
     */
    public interface Streamable {
        /**
         * Test whether or not this sensor is currently transmitting data.
         *
         * @return Whether or not data is currently actively streaming.
         */
        boolean isStreaming();

        /**
         * Request that the sensor stop streaming data.
         */
        void stopSensor();

        /**
         * Request that the sensor start streaming data at the default rate.
         */
        void startSensor();
    }

    /**
     * This is package-private, so only framework classes can implement it, and every loggable
     * sensor is also streamable.
     */
    interface Loggable extends Streamable {
        // Signals that the current sensors data
        // is part or could become part of a logging process.
        void setDatalogDate(Date date);
    }
}
