/*
 * Pairs a title with an emissivity value read by Gson and orders pairs by title, then by value;
 * one compare method serves both the Comparator and Comparable roles, and toString yields the
 * title alone.
 */
package com.welnemex.framework.web.therma;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class EmissivityEntity implements Comparator, Comparable{

    @SerializedName("title")
    private final String title;

    @SerializedName("emissivity")
    private final Number emissivity;

    public EmissivityEntity(final String title, final Number value){
        this.title = title;
        this.emissivity = value;
    }

    public String getTitle() {
        return title;
    }

    public Number getValue() {
        return emissivity;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    @Override
    public int compare(Object o1, Object o2) {

        // Other argument types return 0 and so count as equal to anything; a null title, or a
        // single null value, throws NullPointerException.
        if (o1 instanceof EmissivityEntity && o2 instanceof EmissivityEntity) {
            final EmissivityEntity e1 = (EmissivityEntity)o1;
            final EmissivityEntity e2 = (EmissivityEntity)o2;

            int compareTitle = e1.getTitle().compareTo(e2.getTitle());

            if (compareTitle == 0) {

                Number v1 = e1.getValue();
                Number v2 = e2.getValue();

                // Values are compared as float, so ("Steel", 0.8) against ("Steel", 0.95) gives
                // -1, while doubles that differ only beyond float precision give 0.
                if (v1 == v2 || v1.floatValue() == v2.floatValue()) {
                    return 0;
                }
                else if (v1.floatValue() < v2.floatValue()) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
            else {
                return compareTitle;
            }
        }

        return 0;
    }

    @Override
    public int compareTo(Object o) {
        return compare(this, o);
    }

}
