/*
 * Gson-filled row of six Number fields, a point and its delta for each of L, a and b, read only
 * through getters. There are no setters or constructor arguments, so values arrive only through
 * deserialisation.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.SerializedName;

/**
 * One row of a batch's lookup table: a Lab point and the error a module of that batch reads there,
 * which the correction subtracts.
 */
public class LookupTableItem {

    @SerializedName("L")
    private Number l;
    @SerializedName("a")
    private Number a;
    @SerializedName("b")
    private Number b;
    @SerializedName("dL")
    private Number deltaL;
    @SerializedName("da")
    private Number deltaA;
    @SerializedName("db")
    private Number deltaB;

    public Number getL() {
        return l;
    }

    public Number getA() {
        return a;
    }

    public Number getB() {
        return b;
    }

    public Number getDeltaL() {
        return deltaL;
    }

    public Number getDeltaA() {
        return deltaA;
    }

    public Number getDeltaB() {
        return deltaB;
    }
}
