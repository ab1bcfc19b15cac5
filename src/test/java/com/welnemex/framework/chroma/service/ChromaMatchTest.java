package com.welnemex.framework.chroma.service;

import com.welnemex.application.NodeApplication;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.reading.ChromaCalibrationFixture;
import com.welnemex.framework.node.reading.ColorConverter;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChromaMatchTest extends ChromaTestCase {

    /**
     * The model 2.1 fixture supplies the calibration items, each patch's raw sense values and each
     * patch's D50 Lab.
     */
    private final ChromaCalibrationFixture fixture = new ChromaCalibrationFixture("2.1");

    @Test
    public void aReadingMatchesTheNearestColoursOfTheSetBestFirst() throws Exception {
        // The hex form of these six bytes names the module record the cloud serves and is the
        // module's serial number.
        byte[] serial = bytes(0x21, 0, 0, 0, 0x40, 1);
        cloudData("ext_api/chroma_modules/" + hex(serial), moduleJson(hex(serial), "2.1", 0, fixture.calibration()));
        // The table is for batch 0, the same batch the module record declares, so the reading
        // finds a table to match against.
        interiorTable(fixture, 0);
        ChromaDevice chroma = (ChromaDevice) connectChromaNode(5, serial).getSensorOnPortA();
        // The event count is taken before the request, so the wait accepts only a match list
        // posted after it.
        int count = events.size();

        // The second argument is the number of matches wanted, which gives the size of 2 asserted
        // below.
        chroma.requestChromaReading(interior, 2);
        // The reply is sent only after the reading command has been written, so it answers this
        // request.
        awaitCommand("$VERA,255,3,0,205$");
        sendChromaReading(fixture.sense(12));
        await(() -> events.size() > count && events.get(events.size() - 1) instanceof List);

        List<ChromaMatchColor> matches = lastMatches();
        assertEquals(2, matches.size());
        // Matches come best first: patch 12 itself within one deltaE unit, then the next patch at
        // a larger distance.
        assertEquals("Patch 12", matches.get(0).getName());
        assertTrue(matches.get(0).getDeltaE() < 1);
        assertTrue(matches.get(1).getDeltaE() > matches.get(0).getDeltaE());

        // A colour set the cloud has no table for cannot be matched.
        chroma.requestChromaReading(new ColorSet("cs-none", "ACME", "Exterior", 1700000000L));
        awaitCommand("$VERA,255,3,0,205$");
        sendChromaReading(fixture.sense(12));
        await(() -> events.contains("incompatible Exterior"));
    }

    @Test
    public void aLabIsMatchedAgainWithTheSetOfABatch() throws Exception {
        // The table is written for batch 41, the batch passed to matchColor below, and holds four
        // patches, giving the four matches asserted.
        interiorTable(fixture, 41);
        double[] lab = fixture.labD50(5);
        // A D65 Lab is matched as its D50 equivalent.
        ColorConverter.Lab d65 = new ColorConverter.Lab(lab[0], lab[1], lab[2], ColorConverter.Illuminate.D50)
                .toLab(ColorConverter.Illuminate.D65);

        NodeApplication.getChromaServiceClient().matchColor(interior, d65, 41);
        await(() -> !events.isEmpty() && events.get(events.size() - 1) instanceof List);

        List<ChromaMatchColor> matches = lastMatches();
        assertEquals(4, matches.size());
        assertEquals("Patch 5", matches.get(0).getName());
        // Patch 5's D50 Lab, converted to D65 and matched, comes back as patch 5 within 0.1, so
        // the D65 to D50 conversion round-trips closely.
        assertTrue(matches.get(0).getDeltaE() < 0.1);
    }

    @Test
    public void aVendorIsRegisteredOnceThenServedFromTheStore() throws Exception {
        cloudData("ext_api/vendors/ACME", "{\"code\": \"ACME\", \"name\": \"Acme Paints\"}");
        cloudData("ext_api/vendors/ACME/color_sets", "[{\"uid\": \"cs-interior\", \"code\": \"ACME\", \"name\": "
                + "\"Interior\", \"updated_at_timestamp\": 1700000000}]");

        NodeApplication.getChromaServiceClient().lookupVendor("ACME");
        // One lookup posts two events, the vendor and then its colour sets, so two events mean the
        // first lookup is done.
        await(() -> events.size() == 2);
        assertEquals("Acme Paints", ((ChromaMatchVendor) events.get(0)).getName());
        assertEquals(List.of(interior), events.get(1));

        // With the cloud stopped, the second lookup can only be answered from what the first
        // lookup stored.
        cloud.stop();
        NodeApplication.getChromaServiceClient().lookupVendor("ACME");
        await(() -> events.size() == 4);
        assertEquals("ACME", ((ChromaMatchVendor) events.get(2)).getCode());
        // The raw events list is cast to a list of ColorSet, the type the Recorder received for
        // the second event of a lookup.
        assertEquals("cs-interior", ((List<ColorSet>) events.get(3)).get(0).getWebID());
    }

    @Test
    public void aVendorRegisteredWithoutColourSetsGetsThemWhenTheCloudGainsSome() throws Exception {
        cloudData("ext_api/vendors/BETA", "{\"code\": \"BETA\", \"name\": \"Beta Paints\"}");
        cloudData("ext_api/vendors/BETA/color_sets", "[]");
        NodeApplication.getChromaServiceClient().lookupVendor("BETA");
        await(() -> events.size() == 2);
        // An empty colour set array from the cloud reaches the listener as null, not as an empty
        // list.
        assertNull(events.get(1));

        // The file is overwritten, and the next lookup returns the new set, so a vendor stored
        // without sets is looked up in the cloud again.
        cloudData("ext_api/vendors/BETA/color_sets", "[{\"uid\": \"cs-beta\", \"code\": \"BETA\", \"name\": "
                + "\"Interior\", \"updated_at_timestamp\": 1700000000}]");
        NodeApplication.getChromaServiceClient().lookupVendor("BETA");
        await(() -> events.size() == 4);
        assertEquals(List.of(new ColorSet("cs-beta", "BETA", "Interior", 1700000000L)), events.get(3));
    }

    @Test
    public void aVendorTheCloudDoesNotKnowFailsToRegister() throws Exception {
        NodeApplication.getChromaServiceClient().lookupVendor("NOPE");

        // The reason text comes from the service and names the unknown code.
        await(() -> events.contains("registration failed NOPE: Vendor code NOPE is not registered with the cloud"));
    }
}
