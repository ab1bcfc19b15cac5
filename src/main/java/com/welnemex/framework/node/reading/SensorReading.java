/*
 * Immutable pairing of a value of any type with its timestamp and an int timestamp source. It is
 * exposed through TimeStampReading, so callers handle the time of every reading the same way.
 */
package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * A sensor value with the time it was taken and where that time came from (a TimeStampReading
 * source).
 */
public class SensorReading<T> implements TimeStampReading {
    private final T value;
    private final Date timeStamp;
    private final int source;

    public SensorReading(T value, Date timeStamp, int source) {
        this.value = value;
        this.timeStamp = timeStamp;
        this.source = source;
    }

    public T getValue() {
        return value;
    }

    @Override
    public Date getTimeStamp() {
        return timeStamp;
    }

    @Override
    public int getTimeStampSource() {
        return source;
    }
}
