/*
 * Pairs a Lab colour with the CIEDE2000 distance it was matched at, and carries the pair across a
 * Parcel. writeToParcel and the private constructor use the same field order.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.framework.web.chroma.Lab;

import org.jetbrains.annotations.NotNull;

/**
 * A colour of a colour set and its CIEDE2000 distance to the colour it was matched with.
 */
public class ChromaMatchColor extends Lab implements Parcelable {

    private final double deltaE;

    public ChromaMatchColor(@NotNull Lab color, double deltaE) {
        // The name and the D50 L*a*b* values are copied from the given colour.
        super(color.getName(), color.getD50L(), color.getD50a(), color.getD50b());
        this.deltaE = deltaE;
    }

    public double getDeltaE() {
        return deltaE;
    }

    private ChromaMatchColor(@NotNull Parcel in) {
        // The parcel is read in the order writeToParcel writes it: name, L, a, b, then deltaE.
        // Changing one order without the other scrambles the fields.
        super(in.readString(), in.readDouble(), in.readDouble(), in.readDouble());
        deltaE = in.readDouble();
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        dest.writeString(getName());
        dest.writeDouble(getD50L());
        dest.writeDouble(getD50a());
        dest.writeDouble(getD50b());
        dest.writeDouble(deltaE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances through this CREATOR when a bundle is unparcelled.
     */
    public static final Creator<ChromaMatchColor> CREATOR = new Creator<ChromaMatchColor>() {
        @NotNull
        @Override
        public ChromaMatchColor createFromParcel(@NotNull Parcel in) {
            return new ChromaMatchColor(in);
        }

        @NotNull
        @Override
        public ChromaMatchColor[] newArray(int size) {
            return new ChromaMatchColor[size];
        }
    };
}
