/*
 * Holds one colour set's colours for one batch, as parsed from cloud or stored JSON. It ranks them
 * against a reading or a Lab by CIEDE2000 distance. Both public findBestMatches methods pass D50
 * L, a and b to the private one, which scores every colour, sorts, and keeps the closest.
 */
package com.welnemex.framework.chroma.service.datamodel;

import com.google.gson.annotations.SerializedName;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.chroma.Lab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The colours of one colour set as modules of one batch read them, in D50 L*a*b*.
 */
public class ChromaMatchLookupTable {

    /**
     * These JSON keys are used both to parse the cloud's reply and for the JSON stored in the
     * lookup_tables table.
     */
    @SerializedName("color_set")
    private final String colorSetUid;
    @SerializedName("batch")
    private final int batch;
    @SerializedName("colors")
    private final List<Lab> colors;

    public ChromaMatchLookupTable(String colorSetUid, int batch, List<Lab> colors) {
        this.colorSetUid = colorSetUid;
        this.batch = batch;
        this.colors = colors;
    }

    public String getColorSetUid() {
        return colorSetUid;
    }

    public int getBatch() {
        return batch;
    }

    @NotNull
    public List<ChromaMatchColor> findBestMatches(@NotNull VTRGBCReading reading, int maxMatches) {
        // Uses the reading's D50 values, matching the table's colours.
        return findBestMatches(reading.getD50L(), reading.getD50a(), reading.getD50b(), maxMatches);
    }

    /**
     * The lab must be D50, as every colour of the table is.
     */
    @NotNull
    public List<ChromaMatchColor> findBestMatches(@NotNull ColorConverter.Lab lab, int maxMatches) {
        return findBestMatches(lab.getL(), lab.getA(), lab.getB(), maxMatches);
    }

    /**
     * The nearest colours by CIEDE2000, best first, at most maxMatches of them.
     */
    @NotNull
    private List<ChromaMatchColor> findBestMatches(double l, double a, double b, int maxMatches) {
        List<ChromaMatchColor> matches = new ArrayList<>();
        // Every colour is scored, so the cost grows with the table size and the sort adds n log n.
        for (Lab color : colors) {
            matches.add(new ChromaMatchColor(color,
                    VTRGBCReading.deltaE2000(l, a, b, color.getD50L(), color.getD50a(), color.getD50b())));
        }
        // The sort puts the smallest deltaE first and is stable, so colours with equal distances
        // keep their table order.
        Collections.sort(matches, new Comparator<ChromaMatchColor>() {
            @Override
            public int compare(ChromaMatchColor c1, ChromaMatchColor c2) {
                return Double.compare(c1.getDeltaE(), c2.getDeltaE());
            }
        });
        // For distances 3.2, 0.8 and 5.1 with maxMatches 2, the result is [0.8, 3.2]. A maxMatches
        // larger than the table returns all colours, and a negative maxMatches throws. The list
        // returned is a view of matches.
        return matches.subList(0, Math.min(maxMatches, matches.size()));
    }
}
