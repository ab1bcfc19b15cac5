/*
 * Tests the setup of a chroma module reported in a node's all-modules frame. The service fetches
 * the module record by the hex of its serial and, for a 2.1 module, its batch lookup table, then
 * reports "init completed" or "init failed". A second node connected after the cloud stops shows
 * that the module record is kept in a local store. A model 1.0 module is set up instead from
 * crypto data read from the device in 16 blocks of two 16-byte parts, after which readings and
 * matches work with it.
 */
package com.welnemex.framework.chroma.service;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.reading.ChromaCalibrationFixture;
import com.welnemex.framework.node.reading.VTRGBCReading;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChromaSetupTest extends ChromaTestCase {

    @Test
    public void setsUpAModuleFromTheCloudAndThenFromTheStore() throws Exception {
        byte[] serial = bytes(0x21, 0, 0, 0, 0, 0x01);
        ChromaCalibrationFixture fixture = new ChromaCalibrationFixture("2.1");
        cloudData("ext_api/chroma_modules/" + hex(serial), moduleJson(hex(serial), "2.1", 21, fixture.calibration()));
        cloudData("ext_api/chroma_batches/21/lookup_table", "[{\"L\": 50, \"a\": 0, \"b\": 0, \"dL\": 1, \"da\": 0, \"db\": 0}]");

        // connectChromaNode returns only after one of the init events, so the assertions below can
        // check at once.
        NodeDevice node = connectChromaNode(5, serial);

        assertTrue(connectionEvents.contains("init completed " + node.getAddress()));
        assertTrue(connectionEvents.contains("progress Chroma " + hex(serial) + " is ready"));
        ChromaDevice chroma = (ChromaDevice) node.getSensorOnPortA();
        assertEquals(hex(serial), chroma.getChromaModuleInfo().getSerialNumber());
        assertEquals(21, chroma.getChromaModuleInfo().getBatch());
        // All 26 calibration items of the 2.1 fixture are kept in the module info.
        assertEquals(26, chroma.getChromaModuleInfo().getCalibrationList().size());
        // Batch 21's lookup table was loaded during setup.
        assertTrue(VTRGBCReading.batchExists(21));

        // The cloud is gone; the module was kept in the local store. This node's bytes are
        // handled on the main thread.
        cloud.stop();
        NodeDevice again = connectNode();
        again.processBytes(versionFrame(21, 0));
        // The same serial is reported with subtype 5, as connectChromaNode reports it, but this
        // time with no cloud to fetch the module from.
        again.processBytes(allModulesFrame(4, 5, 0, -1, 0, 0, bytes(0, 0, 0, 0, 0, 1), serial, new byte[6]));
        await(() -> connectionEvents.contains("init completed " + again.getAddress()));
        assertEquals(hex(serial), ((ChromaDevice) again.getSensorOnPortA()).getChromaModuleInfo().getSerialNumber());
    }

    @Test
    public void aModuleTheCloudDoesNotKnowFailsTheInit() throws Exception {
        // No cloud record is written for this serial, so the module lookup fails.
        NodeDevice node = connectChromaNode(5, bytes(0x21, 0, 0, 0, 0, 0x02));

        assertTrue(connectionEvents.contains("init failed " + node.getAddress()));
        // After a failed init, port A does not hold a ChromaDevice.
        assertFalse(node.getSensorOnPortA() instanceof ChromaDevice);
    }

    @Test
    public void setsUpAModel10FromItsCryptoDataAndReadsWithIt() throws Exception {
        ChromaCalibrationFixture fixture = new ChromaCalibrationFixture("1.0");
        byte[] crypto = fixture.cryptoData();
        NodeDevice node = connectNode();
        send(versionFrame(21, 0), allModulesFrame(4, 0, 0, -1, 0, 0, bytes(0, 0, 0, 0, 0, 1),
                bytes(0x10, 0, 0, 0, 0, 1), new byte[6]));
        // The service asks for the crypto data with this command, and the replies are sent only
        // after it is seen.
        awaitCommand("$CRYPTORD,1$");
        // The data is 16 blocks of 2 parts of 16 bytes, 512 bytes in all. Block b, part p is taken
        // from offset b * 32 + p * 16, so block 3, part 1 starts at 112. Each frame carries the
        // block and part numbers before the data.
        for (int block = 0; block < 16; block++) {
            for (int part = 0; part < 2; part++) {
                byte[] data = new byte[16];
                System.arraycopy(crypto, block * 32 + part * 16, data, 0, 16);
                send(frame(5, 0x10, bytes(block, part), data));
            }
        }
        await(() -> connectionEvents.contains("init completed " + node.getAddress()));
        // Progress is reported part way through the crypto read.
        assertTrue(connectionEvents.contains("progress 50% complete"));

        ChromaDevice chroma = (ChromaDevice) node.getSensorOnPortA();
        assertEquals("1.0", chroma.getChromaModuleInfo().getModel());
        int count = readings.size();
        chroma.requestChromaReading();
        // A model 1.0 module is read with a different command from a 2.1 module.
        awaitCommand("$VERA,255,1,1,2$");
        sendChromaReading(fixture.sense(5));
        await(() -> readings.size() > count);
        assertTrue(deltaE(readings.get(count), fixture.labD50(5)) < 1);

        // Read without batch and matched, the module's info goes to the service as a copy.
        interiorTable(fixture, 0);
        // Three matches are requested, which gives the size asserted below.
        chroma.requestChromaReading(interior, 3);
        awaitCommand("$VERA,255,1,1,2$");
        sendChromaReading(fixture.sense(12));
        // The wait needs both the new reading and a match list as the last event.
        await(() -> readings.size() > count + 1 && events.get(events.size() - 1) instanceof List);
        assertTrue(deltaE(readings.get(count + 1), fixture.labD50(12)) < 1);
        List<ChromaMatchColor> matches = lastMatches();
        assertEquals(3, matches.size());
        assertEquals("Patch 12", matches.get(0).getName());
        assertTrue(matches.get(1).getDeltaE() > matches.get(0).getDeltaE());
    }
}
