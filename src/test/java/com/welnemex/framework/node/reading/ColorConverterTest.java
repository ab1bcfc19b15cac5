/*
 * Checks ColorConverter and VTRGBCReading against published colour values. It covers XYZ, L*a*b*,
 * L*C*h and RGB conversions of the sRGB primaries, and Bradford adaptation between D50 and D65. It
 * also covers Lab round trips on both sides of CIE's linear segment, hue wrapping, RGB clamping
 * and quantization, and the CIEDE2000 and CMC colour differences. Robolectric runs it because
 * d50LabToColor and RGB.getColor return android.graphics.Color ints. The helpers at the end
 * compare each component against one tolerance.
 */
package com.welnemex.framework.node.reading;

import android.graphics.Color;

import com.welnemex.framework.node.reading.ColorConverter.Illuminate;
import com.welnemex.framework.node.reading.ColorConverter.LCH;
import com.welnemex.framework.node.reading.ColorConverter.Lab;
import com.welnemex.framework.node.reading.ColorConverter.RGB;
import com.welnemex.framework.node.reading.ColorConverter.RGBSpace;
import com.welnemex.framework.node.reading.ColorConverter.XYZ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Reference colours are sRGB's primaries as colour science publishes them: red is D65 XYZ
 * (41.2456, 21.2673, 1.9334), D65 L*a*b* (53.2408, 80.0925, 67.2032), L*C*h (53.24, 104.55, 40.0),
 * and through Bradford adaptation D50 XYZ (43.6075, 22.2504, 1.3932), D50 L*a*b* (54.2917, 80.8125,
 * 69.8850); blue is D50 L*a*b* (29.5676, 68.2987, -112.0294).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorConverterTest {

    @Test
    public void labXyzAndRgbConvertTheSrgbPrimariesToTheirPublishedValues() {
        XYZ redD65 = new XYZ(41.2456, 21.2673, 1.9334, Illuminate.D65);
        // The published values have four decimals, so the tolerance is 1e-3.
        assertLab(53.2408, 80.0925, 67.2032, redD65.toLab(), 1e-3);
        LCH lch = redD65.toLCH();
        assertEquals(53.2408, lch.getLightness(), 1e-3);
        assertEquals(104.5518, lch.getChroma(), 1e-3);
        assertEquals(39.9990, lch.getHue(), 1e-3);
        // Raw channels are the values before clamping and quantizing. Red's must land within 3e-3
        // of 1, 0 and 0.
        RGB rgb = redD65.toRGB(RGBSpace.sRGB);
        assertEquals(1, rgb.getRawRed(), 3e-3);
        assertEquals(0, rgb.getRawGreen(), 3e-3);
        assertEquals(0, rgb.getRawBlue(), 3e-3);
        // toString writes the quantized channels as lower-case hex.
        assertEquals("#ff0000", rgb.toString());

        // toXYZ inverts toLab under each illuminant's own white, for both D65 and D50.
        assertXyz(41.2456, 21.2673, 1.9334, new Lab(53.2408, 80.0925, 67.2032, Illuminate.D65).toXYZ(), 1e-3);
        assertXyz(43.6075, 22.2504, 1.3932, new Lab(54.2917, 80.8125, 69.8850, Illuminate.D50).toXYZ(), 1e-3);
        // White is the illuminant's own white point.
        assertXyz(95.047, 100, 108.883, new Lab(100, 0, 0, Illuminate.D65).toXYZ(), 1e-9);
        // The D65 white point converts to full sRGB white.
        assertEquals("#ffffff", new XYZ(95.047, 100, 108.883, Illuminate.D65).toRGB(RGBSpace.sRGB).toString());

        // A colour set's D50 L*a*b* as the printed colour the app shows.
        assertEquals(Color.RED, ColorConverter.d50LabToColor(webLab(54.2917, 80.8125, 69.8850)));
        // Each conversion must land on the exact Color constant, with no step of error in any
        // channel.
        assertEquals(Color.BLUE, ColorConverter.d50LabToColor(webLab(29.5676, 68.2987, -112.0294)));
        assertEquals(Color.WHITE, ColorConverter.d50LabToColor(webLab(100.0, 0.0, 0.0)));
        assertEquals(Color.BLACK, ColorConverter.d50LabToColor(webLab(0.0, 0.0, 0.0)));
    }

    @Test
    public void bradfordAdaptationMapsD50ToD65AndBackAndLabKeepsItsLinearSegment() {
        XYZ redD50 = new XYZ(43.6075, 22.2504, 1.3932, Illuminate.D50);
        // toXYZ with another illuminant applies Bradford adaptation. The 2e-3 tolerance covers the
        // rounding of the published pair.
        XYZ redD65 = redD50.toXYZ(Illuminate.D65);
        assertXyz(41.2456, 21.2673, 1.9334, redD65, 2e-3);
        // Adapting there and back returns the starting values within 1e-5.
        assertXyz(43.6075, 22.2504, 1.3932, redD65.toXYZ(Illuminate.D50), 1e-5);
        // D50's white point must map onto D65's.
        assertXyz(95.047, 100, 108.883, new XYZ(96.422, 100, 82.521, Illuminate.D50).toXYZ(Illuminate.D65), 1e-3);
        // toLab with an illuminant adapts first and then converts.
        assertLab(53.2408, 80.0925, 67.2032, new Lab(54.2917, 80.8125, 69.8850, Illuminate.D50).toLab(Illuminate.D65), 5e-3);

        // Below L* = 8 (and ratios below 216/24389) CIE uses the linear segment: Y = L / (24389/27).
        assertEquals(0.553528, new Lab(5, 0, 0, Illuminate.D50).toXYZ().getY(), 1e-6);
        // As with L* 5 above (5 × 27 / 24389 = 0.0055353 of white, or 0.553528 on the 0 to 100
        // scale), two samples sit below L* 8 and take the linear segment, and two take the cube
        // root. Each must survive Lab to XYZ to Lab under every illuminant within 1e-6.
        for (Illuminate illuminate : Illuminate.values()) {
            for (double[] lab : new double[][]{{5, 12, -20}, {3, -4, 6}, {70, -30, 45}, {95, 2, -3}}) {
                Lab back = new Lab(lab[0], lab[1], lab[2], illuminate).toXYZ().toLab();
                assertLab(lab[0], lab[1], lab[2], back, 1e-6);
            }
        }
    }

    @Test
    public void lchHueWrapsIntoZeroTo360AndRgbChannelsAreClampedAndQuantized() {
        // Hue is atan2(b, a) in degrees, moved into 0..360. atan2(-1, -1) is -135°, giving 225;
        // (3, -4) gives -53.1301°, so the hue is 306.8699 and the chroma 5.
        assertLch(Math.sqrt(2), 225, new Lab(50, -1, -1, Illuminate.D65).toLCH());
        assertLch(5, 306.8699, new Lab(50, 3, -4, Illuminate.D50).toLCH());
        // Zero chroma gives hue 0.
        assertLch(0, 0, new Lab(50, 0, 0, Illuminate.D65).toLCH());
        assertLch(2, 90, new Lab(50, 0, 2, Illuminate.D65).toLCH());

        // Each channel is clamped to 0..1, then 0..1 is cut into 256 equal steps (1.0 is 255).
        RGB rgb = new RGB(1.2, -0.1, 0.6, Illuminate.D65, RGBSpace.sRGB);
        // 1.2 clamps to 255, -0.1 clamps to 0, and 0.6 falls in step 153.
        assertEquals(Color.rgb(255, 0, 153), rgb.getColor());
        assertEquals("#ff0099", rgb.toString());
    }

    /**
     * The CIEDE2000 test data of Sharma, Wu and Dalal (2005), pairs 1-32 and 34: L1 a1 b1 L2 a2 b2
     * ΔE00. They cover the hue-mean and hue-difference wrap round 180°, zero chroma, and the blue
     * rotation term.
     */
    private static final double[][] SHARMA = {
            {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
            {50, 3.1571, -77.2803, 50, 0, -82.7485, 2.8615},
            {50, 2.8361, -74.0200, 50, 0, -82.7485, 3.4412},
            {50, -1.3802, -84.2814, 50, 0, -82.7485, 1.0000},
            {50, -1.1848, -84.8006, 50, 0, -82.7485, 1.0000},
            {50, -0.9009, -85.5211, 50, 0, -82.7485, 1.0000},
            {50, 0, 0, 50, -1, 2, 2.3669},
            {50, -1, 2, 50, 0, 0, 2.3669},
            {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},
            {50, 2.49, -0.001, 50, -2.49, 0.0010, 7.1792},
            {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
            {50, 2.49, -0.001, 50, -2.49, 0.0012, 7.2195},
            {50, -0.001, 2.49, 50, 0.0009, -2.49, 4.8045},
            {50, -0.001, 2.49, 50, 0.0010, -2.49, 4.8045},
            {50, -0.001, 2.49, 50, 0.0011, -2.49, 4.7461},
            {50, 2.5, 0, 50, 0, -2.5, 4.3065},
            {50, 2.5, 0, 73, 25, -18, 27.1492},
            {50, 2.5, 0, 61, -5, 29, 22.8977},
            {50, 2.5, 0, 56, -27, -3, 31.9030},
            {50, 2.5, 0, 58, 24, 15, 19.4535},
            {50, 2.5, 0, 50, 3.1736, 0.5854, 1.0000},
            {50, 2.5, 0, 50, 3.2972, 0, 1.0000},
            {50, 2.5, 0, 50, 1.8634, 0.5757, 1.0000},
            {50, 2.5, 0, 50, 3.2592, 0.3350, 1.0000},
            {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
            {63.0109, -31.0961, -5.8663, 62.8187, -29.7946, -4.0864, 1.2630},
            {61.2901, 3.7196, -5.3901, 61.4292, 2.2480, -4.9620, 1.8731},
            {35.0831, -44.1164, 3.7933, 35.0232, -40.0716, 1.5901, 1.8645},
            {22.7233, 20.0904, -46.6940, 23.0331, 14.9730, -42.5619, 2.0373},
            {36.4612, 47.8580, 18.3852, 36.2715, 50.5065, 21.2231, 1.4146},
            {90.8027, -2.0831, 1.4410, 91.1528, -1.6435, 0.0447, 1.4441},
            {90.9257, -0.5406, -0.9208, 88.6381, -0.8985, -0.7239, 1.5381},
            {2.0776, 0.0795, -1.1350, 0.9033, -0.0636, -0.5514, 0.9082},
    };

    @Test
    public void ciede2000MatchesSharmasReferencePairsInBothOrders() {
        // The pair as text is the failure message, so it names the failing row.
        for (double[] p : SHARMA) {
            String pair = java.util.Arrays.toString(p);
            Lab first = new Lab(p[0], p[1], p[2], Illuminate.D50);
            Lab second = new Lab(p[3], p[4], p[5], Illuminate.D50);
            // performCIE2000 runs from the first colour while deltaE2000 gets the pair swapped.
            // Both implementations must agree with the reference whichever colour comes first.
            assertEquals(pair, p[6], first.performCIE2000(second), 1e-4);
            assertEquals(pair, p[6], VTRGBCReading.deltaE2000(p[3], p[4], p[5], p[0], p[1], p[2]), 1e-4);
        }
    }

    /**
     * CMC l:c by its definition, with the weights taken from the reference (first) colour:
     * S_L = 0.040975 L1 / (1 + 0.01765 L1), or 0.511 below L1 = 16; S_C = 0.0638 C1 / (1 + 0.0131 C1)
     * + 0.638; S_H = S_C (F T + 1 - F), F = sqrt(C1^4 / (C1^4 + 1900)), T = 0.56 + |0.2 cos(h1 + 168)|
     * for h1 in 164..345, else 0.36 + |0.4 cos(h1 + 35)|; ΔE = sqrt((ΔL/(l S_L))² + (ΔC/(c S_C))² +
     * (ΔH/S_H)²).
     */
    @Test
    public void cmcWeightsByTheReferenceColourAndDividesLightnessByL() {
        // Grey reference: S_C = S_H = 0.638, so a chroma step of 5 gives 5 / 0.638.
        assertCmc(7.8370, 7.8370, 50, 0, 0, 50, 3, 4);
        // Swapped, the reference has C1 = 5: S_C = 0.319 / 1.0655 + 0.638 = 0.93739, 5 / 0.93739.
        assertCmc(5.3340, 5.3340, 50, 3, 4, 50, 0, 0);
        // S_L(50) = 2.04875 / 1.8825 = 1.08831; l = 2 halves the lightness term.
        assertCmc(4.5943, 2.2971, 50, 0, 0, 55, 0, 0);
        // L1 = 10 is below 16, so S_L = 0.511 (the sample's L = 20 is not used).
        assertCmc(19.5695, 9.7847, 10, 0, 0, 20, 0, 0);
        // Pure hue step ΔH = sqrt(200), C1 = 10, F = 0.91670, S_C = 1.20210. h1 = 0: T = 0.36 +
        // 0.4 cos 35° = 0.68766, S_H = 0.85791. h1 = 180: T = 0.56 + 0.2 |cos 348°| = 0.75563,
        // S_H = 0.93284.
        assertCmc(16.4843, 16.4843, 50, 10, 0, 50, 0, 10);
        // This is the same hue step at h1 = 180: √200 / 0.93284 = 15.1607, against √200 / 0.85791
        // = 16.4843 at h1 = 0.
        assertCmc(15.1607, 15.1607, 50, -10, 0, 50, 0, -10);
        // All three terms: C1 = 36.0555, h1 = 303.69°, S_L = 1.19403, S_C = 2.20038.
        assertCmc(6.5625, 5.4695, 60, 20, -30, 65, 25, -25);
        // A pure chroma step along a hue line has ΔH = 0: C1 = √2, S_C = 0.72659, ΔE = √2 / 0.72659.
        assertCmc(1.9464, 1.9464, 50, 1, 1, 50, 2, 2);
    }

    /**
     * Checks one pair at l:c 1:1 and at 2:1. The first colour is the reference whose weights are
     * used, and the pair text names the case in a failure.
     */
    private static void assertCmc(double cmc11, double cmc21, double l1, double a1, double b1, double l2, double a2,
                                  double b2) {
        String pair = "(" + l1 + ", " + a1 + ", " + b1 + ") to (" + l2 + ", " + a2 + ", " + b2 + ")";
        assertEquals("CMC 1:1 " + pair, cmc11, VTRGBCReading.calculateDeltaECMC11(l1, a1, b1, l2, a2, b2), 1e-4);
        assertEquals("CMC 2:1 " + pair, cmc21, VTRGBCReading.calculateDeltaECMC21(l1, a1, b1, l2, a2, b2), 1e-4);
    }

    /**
     * Builds the web Lab type that d50LabToColor takes, with a fixed name.
     */
    private static com.welnemex.framework.web.chroma.Lab webLab(double l, double a, double b) {
        return new com.welnemex.framework.web.chroma.Lab("patch", l, a, b);
    }

    /**
     * Compares XYZ component by component with one tolerance for all three.
     */
    private static void assertXyz(double x, double y, double z, XYZ actual, double delta) {
        assertEquals(x, actual.getX(), delta);
        assertEquals(y, actual.getY(), delta);
        assertEquals(z, actual.getZ(), delta);
    }

    private static void assertLab(double l, double a, double b, Lab actual, double delta) {
        assertEquals(l, actual.getL(), delta);
        assertEquals(a, actual.getA(), delta);
        assertEquals(b, actual.getB(), delta);
    }

    /**
     * Every LCH case uses L* 50, so lightness is checked to 1e-9 and chroma and hue to 1e-4.
     */
    private static void assertLch(double c, double h, LCH actual) {
        assertEquals(50, actual.getLightness(), 1e-9);
        assertEquals(c, actual.getChroma(), 1e-4);
        assertEquals(h, actual.getHue(), 1e-4);
    }
}
