/*
 * Builds a made-up calibration set for a chroma module. It reads the reference patch XYZ table by
 * reflection and takes each patch to the chroma light. It then scales the patch so the white patch
 * hits a fixed target, inverts the module's non-linear correction and scales to sensor counts. The
 * resulting counts feed calibration() as CalibrationItems and cryptoData() as the bytes a model
 * 1.0 module carries. labD50 gives the colour that a reading of each patch should yield.
 */
package com.welnemex.framework.node.reading;

import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.web.chroma.CalibrationItem;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Calibration of a made-up chroma module of model 1.0, 2.1 or 3.0: its sense of each reference
 * patch is chosen so that the module's non-linear sense is an exact linear map of the patch's XYZ
 * under the chroma light. A reading of patch k then comes out as patch k's own colour.
 */
public final class ChromaCalibrationFixture {

    /**
     * The module's sense of the white patch.
     */
    private static final double[] WHITE = {1200, 1500, 1100};

    private final double[][] patchesD50;
    private final List<CalibrationItem> calibration = new ArrayList<>();
    /**
     * One red, green and blue count triple per patch row, in the table's order.
     */
    private final int[][] senses;

    public ChromaCalibrationFixture(String model) {
        boolean chroma10 = model.equals("1.0");
        // Any model string other than 1.0 uses the 24-patch table.
        patchesD50 = chroma10 ? referencePatches(ChromaReading.Chroma10Reading.class, "ref_xyz_matrix_chroma10_transpose_D50_T")
                : referencePatches(ChromaReading.class, "mb_xyz_matrix_transpose_D50");
        int rows = chroma10 ? 52 : 24;
        senses = new int[rows][];
        double[] chromaLight = chroma10 ? new double[]{1.0123352, 1.0000, 1.00891578} : new double[]{0.98, 1.0, 0.93};
        double[][] underChromaLight = ColorConverter.d50XYZ2CustomIlluminate(patchesD50, rows, chromaLight);
        // The white patch (row 18) must come out as the non-linear sense of a white at 100.
        double[] white = underChromaLight[18];
        // White scales to 92, 100 and 96, and every patch gets the same factors, so it keeps its
        // ratio to white.
        double[] scale = {92 / white[0], 100 / white[1], 96 / white[2]};
        for (int j = 0; j < rows; j++) {
            double tr = scale[0] * underChromaLight[j][0];
            double tg = scale[1] * underChromaLight[j][1];
            double tb = scale[2] * underChromaLight[j][2];
            // Undo the non-linear correction of VTRGBCReading.senseToNLSense.
            double red = ((1 + 0.0007 * tg) - Math.sqrt(Math.pow(1 + 0.0007 * tg, 2) - 4 * 0.0015 * tr)) / (2 * 0.0015);
            // Likewise takes the smaller root of 0.0016 b² − b + (tb − 0.0012 g r) = 0, using the
            // red just found. Green needs no inversion.
            double blue = (1 - Math.sqrt(1 - 4 * 0.0016 * (tb - 0.0012 * tg * red))) / (2 * 0.0016);
            // Each count is the percentage times the white sense over 100. For example, a green of
            // 100 gives 100 × 1500 / 100 = 1500.
            senses[j] = new int[]{(int) Math.round(red * WHITE[0] / 100), (int) Math.round(tg * WHITE[1] / 100),
                    (int) Math.round(blue * WHITE[2] / 100)};
            // The fourth value is the sum of the three channels.
            calibration.add(new CalibrationItem(senses[j][0], senses[j][1], senses[j][2],
                    senses[j][0] + senses[j][1] + senses[j][2]));
        }
        // The set holds 26 readings; the last two repeat the white and the black patch.
        calibration.add(calibration.get(18));
        // The two appended entries are the same objects as rows 18 and 23, not copies.
        calibration.add(calibration.get(23));
    }

    public List<CalibrationItem> calibration() {
        return calibration;
    }

    /**
     * Red, green and blue sense of the patch.
     */
    public int[] sense(int patch) {
        return senses[patch];
    }

    /**
     * The patch's D50 L*a*b*.
     */
    public double[] labD50(int patch) {
        double[] xyz = patchesD50[patch];
        return ColorConverter.xyz2Lab(xyz[0], xyz[1], xyz[2], false);
    }

    /**
     * A model 1.0 module's crypto data: its sense of the 52 patches as big-endian 16-bit
     * triplets from byte 36.
     */
    public byte[] cryptoData() {
        ByteBuffer data = ByteBuffer.allocate(NodeDevice.CRYPTO_SIZE);
        data.position(36);
        // ByteBuffer is big-endian by default, so each count is written high byte first as a
        // 16-bit char. The bytes before 36 and after the last triple stay as allocated. 52 rows
        // take 312 bytes.
        for (int[] sense : senses) {
            for (int channel : sense) {
                data.putChar((char) channel);
            }
        }
        return data.array();
    }

    private static double[][] referencePatches(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // The field is static, so no instance is passed. A missing field fails the test as an
            // AssertionError.
            return (double[][]) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
