/*
 * Stores one three-axis motion sample with its time in milliseconds, kept as a double so a
 * fractional part survives, plus an integer naming the timestamp source. A reading can be built
 * from a double, a long or a Date, copied from another reading, or rebuilt from a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order: x, y, z, millis,
 * source.
 */
package com.welnemex.framework.node.reading;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PreciseMotionReading  implements MotionReading<Double>{

    protected double x, y, z, millis;
    protected int source;


    public double getMillis() {
        return millis;

    }

    @Override
    public @NotNull Date getTimeStamp() {
        // The cast truncates toward zero, so millis of 1500.7 gives a Date at 1500 ms.
        return new Date((long)millis);
    }

    public PreciseMotionReading(double millis, double x, double y, double z, int source) {
        this.millis = millis;
        this.x = x;
        this.y = y;
        this.z = z;
        this.source = source;
    }

    public PreciseMotionReading(@NotNull Date dateStamp, double x, double y, double z, int source) {
        this.millis = dateStamp.getTime();
        this.x = x;
        this.y = y;
        this.z = z;
        this.source = source;
    }

    /**
     * A long argument selects this overload over the double one, and the value is widened to
     * double when stored.
     */
    public PreciseMotionReading(long dateInMillis, double x, double y, double z, int source) {
        this.millis = dateInMillis;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public PreciseMotionReading(@NotNull PreciseMotionReading that) {
        // getMillis returns a double, so this calls the double constructor and keeps any
        // fractional part.
        this(that.getMillis(), that.getX(), that.getY(), that.getZ(), that.getTimeStampSource());
    }

    protected PreciseMotionReading(@NotNull Parcel in) {
        this.x = in.readDouble();
        this.y = in.readDouble();
        this.z = in.readDouble();
        this.millis = in.readDouble();
        this.source = in.readInt();
    }

    @Override
    public Double getX() {
        return x;
    }

    @Override
    public Double getY() {
        return y;
    }

    @Override
    public Double getZ() {
        return z;
    }


    @Override
    public int getTimeStampSource() {
        return source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel parcel, int i) {
        // This order must match the Parcel constructor, which reads x, y, z, millis and then
        // source.
        parcel.writeDouble( getX() );
        parcel.writeDouble( getY() );
        parcel.writeDouble( getZ() );
        parcel.writeDouble( millis);
        parcel.writeInt( getTimeStampSource() );
    }

    public static final Creator<PreciseMotionReading> CREATOR = new Creator<PreciseMotionReading>() {
        @NotNull
        @Override
        public PreciseMotionReading createFromParcel(@NotNull Parcel in) {
            return new PreciseMotionReading(in);
        }

        @NotNull
        @Override
        public PreciseMotionReading[] newArray(int size) {
            return new PreciseMotionReading[size];
        }
    };
}
