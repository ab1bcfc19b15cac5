/*
 * Holds a vendor's code and name. It is parsed from the cloud's registration reply by its JSON
 * keys and carried across a Parcel, with writeToParcel and the private constructor using the same
 * field order.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

/**
 * A vendor registered with the cloud, the owner of colour sets, known by its code.
 */
public class ChromaMatchVendor implements Parcelable {

    /**
     * These keys must match the fields of the cloud's registration reply that Gson parses.
     */
    @SerializedName("code")
    private final String code;
    @SerializedName("name")
    private final String name;

    public ChromaMatchVendor(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    private ChromaMatchVendor(@NotNull Parcel in) {
        // The code is read before the name, the same order writeToParcel writes them in.
        this(in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds instances through this CREATOR when a bundle is unparcelled.
     */
    public static final Creator<ChromaMatchVendor> CREATOR = new Creator<ChromaMatchVendor>() {
        @NotNull
        @Override
        public ChromaMatchVendor createFromParcel(@NotNull Parcel in) {
            return new ChromaMatchVendor(in);
        }

        @NotNull
        @Override
        public ChromaMatchVendor[] newArray(int size) {
            return new ChromaMatchVendor[size];
        }
    };
}
