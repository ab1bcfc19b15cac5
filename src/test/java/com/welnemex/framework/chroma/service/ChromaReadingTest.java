package com.welnemex.framework.chroma.service;

import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.reading.ChromaCalibrationFixture;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.ColorSense;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.chroma.CalibrationItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ChromaReadingTest extends ChromaTestCase {

    /**
     * The batch number is used as the fifth serial byte and in the module record, and the
     * correction is served under chroma_batches/<batch>/<correctionPath>. Model 3.0 is connected
     * with subtype 0x30 and every other model with 5.
     */
    private ChromaDevice setUpModule(String model, int batch, String correctionPath, String correction,
                                     ChromaCalibrationFixture fixture) throws Exception {
        byte[] serial = bytes(0x30, 0, 0, 0, batch, 1);
        cloudData("ext_api/chroma_modules/" + hex(serial), moduleJson(hex(serial), model, batch, fixture.calibration()));
        cloudData("ext_api/chroma_batches/" + batch + "/" + correctionPath, correction);
        return (ChromaDevice) connectChromaNode(model.equals("3.0") ? 0x30 : 5, serial).getSensorOnPortA();
    }

    @Test
    public void aModel21ReadingIsThePatchItsCalibrationDescribesAndItsBatchTableCorrectsIt() throws Exception {
        ChromaCalibrationFixture fixture = new ChromaCalibrationFixture("2.1");
        // A table row near patch 5 whose error is one unit of lightness.
        double[] lab = fixture.labD50(5);
        ColorConverter.Lab d65 = new ColorConverter.Lab(lab[0], lab[1], lab[2], ColorConverter.Illuminate.D50)
                .toLab(ColorConverter.Illuminate.D65);
        // Locale.ROOT keeps %f using a dot as the decimal separator, as JSON requires. With this
        // single row, the assertions expect the corrected D65 L to be exactly one lower than the
        // uncorrected one, with a unchanged.
        ChromaDevice chroma = setUpModule("2.1", 22, "lookup_table", String.format(Locale.ROOT,
                "[{\"L\": %f, \"a\": %f, \"b\": %f, \"dL\": 1, \"da\": 0, \"db\": 0}]", d65.getL() + 1, d65.getA(), d65.getB()),
                fixture);

        // Both readings use patch 5's sense values, so they differ only by the batch step.
        VTRGBCReading withoutBatch = read(chroma, fixture, 5, false);
        VTRGBCReading withBatch = read(chroma, fixture, 5, true);

        // Even without the batch correction, the calibration alone places the reading within one
        // deltaE2000 unit of the fixture's D50 Lab.
        assertTrue(deltaE(withoutBatch, lab) < 1);
        assertEquals(withoutBatch.getD65L() - 1, withBatch.getD65L(), 1e-9);
        assertEquals(withoutBatch.getD65a(), withBatch.getD65a(), 1e-9);
        // The batch comes from the module record served for this serial.
        assertEquals(22, withBatch.getChromaModuleInfo().getBatch());

        // Type 6, subtype 2 carries the temperature as a little-endian float, whereas subtype 0 of
        // type 6 is the reading reply.
        send(frame(6, 2, floatLE(31.5f)));
        await(() -> events.contains("temperature 31.5"));
    }

    @Test
    public void aModel11ReadingGivesTheSrgbOfItsD65Xyz() {
        // A 1.1 module's set holds 52 readings; these repeat a 2.1 calibration.
        List<CalibrationItem> calibration = new ArrayList<>(new ChromaCalibrationFixture("2.1").calibration());
        // Adding the list to itself appends a second copy of every item in the same order.
        calibration.addAll(calibration);
        // The reading is built directly from a module info, with no node or cloud involved.
        VTRGBCReading reading = VTRGBCReading.initWithClear(new Date(), 0, new ColorSense(3300, 1200, 1300, 800, "patch"),
                new ChromaModuleInfo(0, "110000000001", "1.1", calibration));

        ColorConverter.RGB rgb = reading.getXYZ(ColorConverter.Illuminate.D65).toRGB(ColorConverter.RGBSpace.sRGB);
        assertTrue(reading.getD65Y() > 0 && reading.getD65Y() < 100);
        // The stored D65 sRGB values must equal the raw sRGB derived from the reading's D65 XYZ
        // within 1e-9.
        assertEquals(rgb.getRawRed(), reading.getD65srgbR(), 1e-9);
        assertEquals(rgb.getRawGreen(), reading.getD65srgbG(), 1e-9);
        assertEquals(rgb.getRawBlue(), reading.getD65srgbB(), 1e-9);
    }

    @Test
    public void aModel30ReadingIsCorrectedByItsBatchNetwork() throws Exception {
        ChromaCalibrationFixture fixture = new ChromaCalibrationFixture("3.0");
        // One linear layer that adds two units of lightness (0.02 of the normalised L).
        ChromaDevice chroma = setUpModule("3.0", 30, "neural_network", "{\"layers\": [{\"weights\": "
                + "[[1, 0, 0], [0, 1, 0], [0, 0, 1]], \"biases\": [0.02, 0, 0]}]}", fixture);

        VTRGBCReading withoutBatch = read(chroma, fixture, 12, false);
        VTRGBCReading withBatch = read(chroma, fixture, 12, true);

        assertTrue(deltaE(withoutBatch, fixture.labD50(12)) < 1);
        assertEquals(withoutBatch.getD65L() + 2, withBatch.getD65L(), 1e-9);
        assertEquals(withoutBatch.getD65b(), withBatch.getD65b(), 1e-9);
    }

    @Test
    public void whitePointCalibrationScalesLaterReadingsUntilCleared() throws Exception {
        ChromaCalibrationFixture fixture = new ChromaCalibrationFixture("2.1");
        ChromaDevice chroma = setUpModule("2.1", 23, "lookup_table", "[]", fixture);
        int[] white = fixture.sense(18);
        int[] black = fixture.sense(23);

        // White point calibration sends the same reading command as a normal reading, so the wait
        // below is for that command.
        chroma.requestWhitePointCal();
        awaitCommand("$VERA,255,3,0,205$");
        // The white is sent at 90 percent using integer division, for example 1000 * 9 / 10 = 900.
        int[] dimWhite = {white[0] * 9 / 10, white[1] * 9 / 10, white[2] * 9 / 10};
        sendChromaReading(dimWhite);
        await(() -> events.contains("white point true"));

        VTRGBCReading scaled = read(chroma, fixture, 5, true);
        int red = fixture.sense(5)[0];
        // The expected red is the raw red scaled by white over dim white, minus the black patch's
        // red. For example, a raw 500 with white 1000 and dim 900 gives 500 * 1.111 minus black
        // red.
        assertEquals(red * (white[0] / (double) dimWhite[0]) - black[0],
                scaled.getColorSense().getSenseRed().doubleValue(), 1e-9);

        chroma.clearWhitePointCal();
        await(() -> events.contains("white point false"));
        // After clearing, the raw red comes through unchanged, with a tolerance of zero.
        assertEquals(red, read(chroma, fixture, 5, true).getColorSense().getSenseRed().doubleValue(), 0);
    }

    @Test
    public void aWhitePointOutOfRangeIsRefused() throws Exception {
        ChromaCalibrationFixture fixture = new ChromaCalibrationFixture("2.1");
        ChromaDevice chroma = setUpModule("2.1", 24, "lookup_table", "[]", fixture);
        int[] white = fixture.sense(18);

        chroma.requestWhitePointCal();
        awaitCommand("$VERA,255,3,0,205$");
        // Only red is cut to a third, and that imbalance alone makes the calibration fail.
        sendChromaReading(new int[]{white[0] / 3, white[1], white[2]});
        await(() -> events.contains("white point false"));

        // The refused white leaves later readings unscaled.
        assertEquals(fixture.sense(5)[0], read(chroma, fixture, 5, true).getColorSense().getSenseRed().doubleValue(), 0);
    }
}
