/*
 * Holds four quaternion components with a timestamp and a source, and derives from them a unit
 * quaternion and yaw, pitch and roll in degrees. Throughout, q3 acts as the scalar part and q0, q1
 * and q2 act as the x, y and z parts. Each derived result is a new object, and the fields never
 * change.
 */
package com.welnemex.framework.node.reading;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A reading from the quaternion orientation sensor.  There are four values in the reading q0,q1,q2,q3 each representing
 * a unit less magnitude
 */
public class VTQuatReading implements TimeStampReading {

    private final float q0;
    private final float q1;
    private final float q2;
    private final float q3;
    private final Date mTimeStamp;
    private final int source;

    @Override
    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public float getQ0() {
        return q0;
    }

    public float getQ1() {
        return q1;
    }

    public float getQ2() {
        return q2;
    }

    public float getQ3() {
        return q3;
    }

    @NotNull
    public VTQuatReading normalize() {
        // If all four components are zero, the norm is zero and every result component becomes NaN
        // from 0/0.
        double norm = Math.sqrt(q3*q3 + q0*q0 + q1*q1 + q2*q2);

        double w = q3 / norm;
        double x = q0 / norm;
        double y = q1 / norm;
        double z = q2 / norm;

        // The constructor order is q0 to q3, so x, y, z and w go back into the same slots they
        // came from.
        return new VTQuatReading(mTimeStamp, (float)x, (float)y, (float)z, (float)w, source);
    }

    @NotNull
    public VTYPRReading convertToYPR() {
        VTQuatReading normal = normalize();

        // roll (x-axis rotation)
        double sinr_cosp = +2.0 * (normal.q3 * normal.q0 + normal.q1 * normal.q2);
        double cosr_cosp = +1.0f - 2.0f * (normal.q0 * normal.q0 + normal.q1 * normal.q1);
        // 57.29578 is 180/π and converts radians to degrees; roll lies between -180 and 180.
        float roll = (float)Math.atan2(sinr_cosp, cosr_cosp);
        roll *= 57.29578f;

        // pitch (y-axis rotation)
        double sinp = +2.0 * (normal.q3 * normal.q1 - normal.q0 * normal.q2);

        // asin keeps pitch between -90 and 90 degrees.
        float pitch = (float)Math.asin(sinp);
        pitch *= 57.29578f;

        // yaw (z-axis rotation)
        double siny_cosp = +2.0 * (normal.q3 * normal.q2 + normal.q0 * normal.q1);
        double cosy_cosp = +1.0f - 2.0f * (normal.q1 * normal.q1 + normal.q2 * normal.q2);
        // Example: with q3 and q2 both 0.7071, siny_cosp is 1.0 and cosy_cosp is 0, so yaw is
        // atan2(1, 0), which is 90°. With q3 equal to 1 and the others 0, all three angles are 0.
        float yaw = (float)Math.atan2(siny_cosp, cosy_cosp);
        yaw *= 57.29578f;

        return new VTYPRReading(mTimeStamp, yaw, pitch, roll, source);
    }

    public VTQuatReading(Date timeStamp, float q0, float q1, float q2, float q3, int source) {
        mTimeStamp = timeStamp;
        this.source = source;
        this.q0 = q0;
        this.q1 = q1;
        this.q2 = q2;
        this.q3 = q3;
    }

    @Override
    public int getTimeStampSource() {
        return source;
    }
}
