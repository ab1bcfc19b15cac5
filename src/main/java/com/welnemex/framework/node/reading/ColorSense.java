/*
 * Holds one colour-sensor sample, made of red, green, blue and clear values plus a name, and
 * carries it across Android parcels. The four values are written as one double array in red,
 * green, blue, clear order and read back in the same order. After a parcel round trip every
 * channel is therefore a Double, whatever Number type went in. toRGBC passes the sample and a
 * ChromaModuleInfo to VTRGBCReading.initWithClear, and any failure becomes a logged error and a
 * null result.
 */
package com.welnemex.framework.node.reading;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColorSense implements Parcelable {

    public final String name;
    private final Number senseRed;
    private final Number senseGreen;
    private final Number senseBlue;
    private final Number senseClear;

    /**
     * The arguments start with clear and then give red, green and blue, unlike the field order and
     * the order of the array methods.
     */
    public ColorSense(Number senseClear, Number senseRed, Number senseGreen, Number senseBlue, String name) {
        this.senseRed = senseRed;
        this.senseGreen = senseGreen;
        this.senseBlue = senseBlue;
        this.senseClear = senseClear;

        this.name = name;
    }

    private ColorSense(@NotNull Parcel in) {
        // The array is sized four to match the four values that writeToParcel writes through
        // toArray.
        double[] colors = new double[4];
        in.readDoubleArray(colors);

        this.senseRed = colors[0];
        this.senseGreen = colors[1];
        this.senseBlue = colors[2];
        this.senseClear = colors[3];
        this.name = in.readString();
    }

    public final Number getSenseBlue() {
        return this.senseBlue;
    }

    public final Number getSenseGreen() {
        return this.senseGreen;
    }

    public final Number getSenseRed() {
        return this.senseRed;
    }

    public final Number getSenseClear() {
        return this.senseClear;
    }

    public boolean equals(Object other) {
        if(!(other instanceof ColorSense)) return false;
        else {
            ColorSense that = (ColorSense)other;
            // Number.equals also compares the boxed type, so an Integer 5 and a Double 5.0 are not
            // equal. The name is not compared, and a null channel can throw NullPointerException.
            return that.getSenseBlue().equals(this.senseBlue) &&
                    that.getSenseGreen().equals(this.getSenseGreen()) &&
                    that.getSenseRed().equals(this.getSenseRed()) &&
                    this.getSenseClear().equals(that.getSenseClear());
        }
    }

    public int hashCode() {
        // The result is 44 times the sum of the four channel hashes, wrapping on int overflow. The
        // name is left out, which keeps this consistent with equals.
        byte factor = 44;
        int hash = factor * this.senseBlue.hashCode();
        hash += factor * this.senseGreen.hashCode();
        hash += factor * this.senseRed.hashCode();
        hash += factor * this.senseClear.hashCode();
        return hash;
    }

    @NotNull
    public String toString() {
        return this.name + "( " + this.senseClear + " , " + this.senseRed +" , " + this.senseGreen + " , " + this.senseBlue + " ) ";
    }

    /**
     * Clear is left out here; toArray adds it as the fourth element.
     */
    @NotNull
    public double[] toRGBArray() {
        return new double[]{this.getSenseRed().doubleValue(), this.getSenseGreen().doubleValue(), this.getSenseBlue().doubleValue()};
    }

    @NotNull
    public double[] toArray() {
        return new double[]{this.getSenseRed().doubleValue(), this.getSenseGreen().doubleValue(), this.getSenseBlue().doubleValue(), this.getSenseClear().doubleValue()};
    }

    @Nullable
    public VTRGBCReading toRGBC(@NotNull ChromaModuleInfo moduleInfo) {
        try{
            // The reading is stamped with host time at conversion, not with the time the sample
            // was taken.
            return VTRGBCReading.initWithClear(new Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST, this, moduleInfo);
        } catch(Exception e) {
            // Any exception from the conversion is caught here; the log lists the module's serial
            // number, model, batch and the length of its calibration data.
            Log.e("Node.Framework", "Cannot Perform Chroma Math for chroma. Details: " + moduleInfo.getSerialNumber() + ", " + moduleInfo.getModel() + " , " + moduleInfo.getBatch() + ", " + moduleInfo.getCalibrationData().length + " size ");
        }

       return null;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(@NotNull Parcel parcel, int i) {
        parcel.writeDoubleArray(this.toArray());
        parcel.writeString(this.name);
    }

    public static final Creator<ColorSense> CREATOR = new Creator<ColorSense>() { @NotNull
    public ColorSense createFromParcel(@NotNull Parcel in) {
        return new ColorSense(in);
    }

        @NotNull
        public ColorSense[] newArray(int size) {
            return new ColorSense[size];
        }
    };
}
