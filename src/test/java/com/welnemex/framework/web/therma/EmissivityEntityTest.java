/*
 * Checks how emissivity materials order. They sort by title first, then by emissivity compared as
 * a float, whether it was given as a double, a float or an integer. Anything that is not an entity
 * compares as equal. The same test requires the library version to read 1.8.0.
 */
package com.welnemex.framework.web.therma;

import com.welnemex.APIVersion;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EmissivityEntityTest {

    @Test
    public void materialsSortByTitleThenByEmissivityAsFloat() {
        EmissivityEntity water = new EmissivityEntity("Water", 0.96);
        EmissivityEntity steelOxidised = new EmissivityEntity("Steel", 0.79f);
        EmissivityEntity steelPolished = new EmissivityEntity("Steel", 0.07);
        EmissivityEntity brick = new EmissivityEntity("Brick", 0.93);
        EmissivityEntity steelInteger = new EmissivityEntity("Steel", 1);
        List<EmissivityEntity> materials = new ArrayList<>(List.of(water, steelOxidised, steelInteger, brick, steelPolished));

        Collections.sort(materials);

        // Brick comes first by title. The three Steel entries then order 0.07, 0.79 and 1, and
        // Water comes last.
        assertEquals(List.of(brick, steelPolished, steelOxidised, steelInteger, water), materials);
        // The same value as Double and as Float ties; so do doubles that round to one float.
        assertEquals(0, new EmissivityEntity("Ice", 0.97).compareTo(new EmissivityEntity("Ice", 0.97f)));
        // 0.5 + 1e-12 rounds to the float 0.5, so the two tie.
        assertEquals(0, new EmissivityEntity("Ice", 0.5).compareTo(new EmissivityEntity("Ice", 0.5 + 1e-12)));
        assertTrue(new EmissivityEntity("Ice", 0.98).compareTo(new EmissivityEntity("Ice", 0.97)) > 0);
        // Anything that is not an entity compares as equal.
        assertEquals(0, water.compareTo("Water"));
        assertEquals(0, water.compare(water, null));

        // The library's major, minor and build numbers, joined by dots, must read 1.8.0.
        assertEquals("1.8.0", APIVersion.getMajorversion() + "." + APIVersion.getMinorversion() + "." + APIVersion.getBuild());
    }
}
