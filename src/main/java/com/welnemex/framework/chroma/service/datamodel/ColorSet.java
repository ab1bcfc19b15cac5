/*
 * Holds one colour set as an immutable record of a web id, code, name and update timestamp, filled
 * either by Gson from JSON or from an Android Parcel, and written back to a Parcel in the same
 * field order. Equality, hashing and toString all use the name alone.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class ColorSet implements Parcelable {

    @Expose
    @SerializedName("uid")
    private final String webID;
    @Expose
    private final String code;
    @Expose
    private final String name;
    /**
     * Seconds rather than milliseconds; gtUpdateAtTime scales it before building a Date.
     */
    @Expose
    @SerializedName("updated_at_timestamp")
    private final long updateAtTimeStamp;


    /**
     * Reads the fields in exactly the order writeToParcel writes them, so reordering either side
     * corrupts the restored object.
     */
    private ColorSet(@NotNull Parcel in) {
        webID = in.readString();
        code = in.readString();
        name = in.readString();
        updateAtTimeStamp = in.readLong();
    }

    public ColorSet(String webID, String code, String name, long updateAtTimeStamp) {
        this.webID = webID;
        this.code = code;
        this.name = name;
        this.updateAtTimeStamp = updateAtTimeStamp;
    }

    public long getUpdateAtTimeStamp() {
        return updateAtTimeStamp;
    }

    @NotNull
    public Date gtUpdateAtTime() {
        // Multiplies by 1000 to give the millisecond value Date expects, so a timestamp of 90
        // becomes 90000.
        return new Date(updateAtTimeStamp * 1000L);
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getWebID() {
        return webID;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // Two sets with the same name are equal even when webID, code or timestamp differ, and
        // hashCode follows the same rule.
        if (o instanceof ColorSet) {
            ColorSet colorSet = (ColorSet) o;
            return colorSet.name.equals(this.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel parcel, int i) {
        parcel.writeString(webID);
        parcel.writeString(code);
        parcel.writeString(name);
        parcel.writeLong(updateAtTimeStamp);
    }

    /**
     * Android looks up this static CREATOR field to rebuild ColorSet objects and arrays from a
     * Parcel.
     */
    public static final Creator<ColorSet> CREATOR = new Creator<ColorSet>() {
        @NotNull
        @Override
        public ColorSet createFromParcel(@NotNull Parcel in) {
            return new ColorSet(in);
        }

        @NotNull
        @Override
        public ColorSet[] newArray(int size) {
            return new ColorSet[size];
        }
    };
}
