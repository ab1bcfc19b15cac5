package com.welnemex.framework.node.reading;

import android.os.Parcelable;

/**
 * Interface representing the x,y,z axis of a reading with millisecond time resolution
 */
public interface MotionReading<T extends Number> extends TimeStampReading, Parcelable{

    public T getX();
    public T getY();
    public T getZ();

    /**
     * Milliseconds as a double, so fractions of a millisecond are kept.
     */
    public double getMillis();

}
