/*
 * Holds four sense values as Number, so one type carries the int readings decoded from module
 * bytes, the doubles rebuilt from a Parcel, and the numbers Gson reads from the cloud's red,
 * green, blue and clear keys.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * The raw sense a chroma module read from one calibration patch, as the cloud stores it.
 */
public class CalibrationItem {

    @SerializedName("red")
    private final Number redSense;
    @SerializedName("green")
    private final Number greenSense;
    @SerializedName("blue")
    private final Number blueSense;
    @SerializedName("clear")
    private final Number clearSense;

    public CalibrationItem(Number redSense, Number greenSense, Number blueSense, Number clearSense) {
        this.redSense = redSense;
        this.greenSense = greenSense;
        this.blueSense = blueSense;
        this.clearSense = clearSense;
    }

    public Number getRedSense() {
        return redSense;
    }

    public Number getGreenSense() {
        return greenSense;
    }

    public Number getBlueSense() {
        return blueSense;
    }

    public Number getClearSense() {
        return clearSense;
    }

    /**
     * Red, green and blue; the clear channel is left out.
     */
    @NotNull
    public double[] toArray() {
        // The red, green, blue order sets the row layout that Matrix.toMatrix builds.
        return new double[]{redSense.doubleValue(), greenSense.doubleValue(), blueSense.doubleValue()};
    }
}
