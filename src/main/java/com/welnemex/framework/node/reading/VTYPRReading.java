/*
 * Holds one yaw, pitch and roll sample with its timestamp and timestamp source, all fixed at
 * construction; VTQuatReading.convertToYPR fills the angles in degrees. The angles are exposed
 * both as public final fields and through getters that return the same values.
 */
package com.welnemex.framework.node.reading;

import java.util.Date;

/**
 * A reading from the Yaw Pitch and Roll rotation sensor.
 */
public class VTYPRReading implements TimeStampReading {

    private final Date mTimeStamp;
    private final int source;

    public final float yaw;
    public final float pitch;
    public final float roll;

    @Override
    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }


    /**
     * The arguments go yaw, pitch, roll, and the timestamp is stored as given, with no copy and no
     * null check.
     */
    public VTYPRReading(Date timeStamp, float yaw, float pitch, float roll, int source) {
        mTimeStamp = timeStamp;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.source = source;
    }

    @Override
    public int getTimeStampSource() {
        return source;
    }
}
