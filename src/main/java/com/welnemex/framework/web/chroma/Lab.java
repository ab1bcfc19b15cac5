/*
 * Immutable colour entry that Gson fills from the name, L, a and b keys, or that code builds
 * through the constructor.
 */
package com.welnemex.framework.web.chroma;

import com.google.gson.annotations.SerializedName;

/**
 * A named colour of a colour set, as D50 L*a*b*.
 */
public class Lab {

    @SerializedName("name")
    private final String name;
    /**
     * The values are boxed Doubles, so a key missing from the JSON leaves its field null and its
     * getter returns null.
     */
    @SerializedName("L")
    private final Double d50L;
    @SerializedName("a")
    private final Double d50a;
    @SerializedName("b")
    private final Double d50b;

    public Lab(String name, Double d50L, Double d50a, Double d50b) {
        this.name = name;
        this.d50L = d50L;
        this.d50a = d50a;
        this.d50b = d50b;
    }

    public String getName() {
        return name;
    }

    public Double getD50L() {
        return d50L;
    }

    public Double getD50a() {
        return d50a;
    }

    public Double getD50b() {
        return d50b;
    }
}
