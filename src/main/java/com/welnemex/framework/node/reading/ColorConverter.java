/*
 * Converts colors between CIE XYZ, L*a*b*, L*c*h and gamma-encoded sRGB, and builds Bradford-style
 * chromatic adaptation matrices between D50, D65 and other white points. The static helpers work
 * on raw doubles, with XYZ on a 0–100 scale. The nested immutable types XYZ, Lab, LCH and RGB wrap
 * those helpers, and each carries the illuminate its numbers are relative to. A chain such as
 * Lab.toXYZ().toXYZ(D65).toLab() therefore picks the matching white point at each step. All four
 * types are Parcelable and write their doubles first and their enum ordinals last, while
 * calculateDeltaECMC compares two L*a*b* arrays with the CMC (l:c) formula.
 */
package com.welnemex.framework.node.reading;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.welnemex.framework.util.Matrix;

import org.jetbrains.annotations.NotNull;

/**
 * ColorConverter
 * <p>
 * Provide utilities for converting CIE color spaces (L*a*b*, L*c*h)
 * to other CIE color spaces and/or RGB.
 */
public abstract class ColorConverter {
    /**
     * XYZ reference white values for illuminants d50/d65
     */
    static final double[] d50xyz = {0.96422, 1.0, 0.82521};
    static final double[] d65xyz = {0.95047, 1.0, 1.08883};

    /**
     * private construct
     */
    private ColorConverter() {

    }

    /**
     * Written to parcels by ordinal(), so adding or reordering constants changes how previously
     * written parcel data decodes; the Lab and XYZ helpers branch only on D50 versus D65.
     */
    public enum Illuminate {
        D50, D65
    }

    /**
     * Recorded on RGB and parcelled by ordinal, while xyz2sRGB always applies sRGB coefficients
     * and companding whatever value is passed.
     */
    public enum RGBSpace {
        sRGB
    }

    /**
     * Convert D50 L*a*b* color to integer Android discrete RGB color.
     *
     * @param item Instance of {@link com.welnemex.framework.web.chroma.Lab}.
     * @return color_values Printed color, ready for use in a
     * color view.
     */
    public static int d50LabToColor(@NotNull com.welnemex.framework.web.chroma.Lab item) {
        // Lab goes to XYZ on the 0–100 scale relative to D50 white, then straight to sRGB with the
        // D50 coefficients. Worked: L=50, a=b=0 gives XYZ about (17.76, 18.42, 15.20) and linear
        // RGB about 0.184 per channel. Companding turns that into about 0.466, and normalize
        // yields 119, a mid grey.
        double[] xyz = d50lab2xyz(item.getD50L(), item.getD50a(), item.getD50b());
        double[] rgb = xyz2sRGB(xyz[0], xyz[1], xyz[2], Illuminate.D50);
        // Color.rgb sets alpha to 255, and out-of-gamut channels are clamped by normalize rather
        // than rejected.
        return Color.rgb(normalize(rgb[0]), normalize(rgb[1]), normalize(rgb[2]));
    }

    /**
     * Normalize RGB type {@link Double} value to the range 0...1 and map to [0-255] using integer
     * floor rules.
     *
     * @param f RGB float
     * @return returns input range normalized to the range 0...1 with an output of 0
     * ...255 with floor rounding.
     */
    private static int normalize(double f) {
        // Clamping maps negatives to 0 and anything above 1 to 255. Scaling by 256 rather than 255
        // gives each of the 256 output codes an equal-width slice of 0…1, so 0.5 becomes 128 and
        // 0.999 becomes 255. Exactly 1.0 would give 256, so it is special-cased to 255.
        double clamped;

        // normalize value between 0 and 1
        clamped = Math.max(0, Math.min(1, f));

        // widen range from discrete four space integer sRGB value.
        return (int) Math.floor((clamped == 1) ? (255.0) : (clamped * 256.0));
    }

    /**
     * Converts XYZ on the 0–100 scale to L*a*b* relative to the value's own white (D65: 95.047,
     * 100, 108.883; D50: 96.422, 100, 82.521). Each ratio goes through the CIE f function: a cube
     * root above eps (216/24389, about 0.008856) and the linear segment (k·t + 16)/116 below it,
     * with k = 24389/27, about 903.3. Worked: D65 white gives ratios of 1, so f = 1, L=100 and
     * a=b=0. The result keeps the input's illuminate.
     */
    @NotNull
    static Lab xyz2Lab(@NotNull XYZ item) {
        double xr = 0, yr = 0, zr = 0;

        double eps = 216.0 / 24389.0;
        double k = 24389.0 / 27.0;
        double fx = 0, fy = 0, fz = 0;

        if (item.mIlluminate == Illuminate.D65) {
            xr = item.X / 95.047;
            yr = item.Y / 100.0;
            zr = item.Z / 108.883;
        } else if (item.mIlluminate == Illuminate.D50) {
            xr = item.X / 96.422;
            yr = item.Y / 100.0;
            zr = item.Z / 82.521;
        }

        if (xr > eps) {
            fx = Math.pow(xr, 0.333333333333);
        } else {
            fx = (k * xr + 16.0) / 116.0;
        }
        if (yr > eps) {
            fy = Math.pow(yr, 0.333333333333);
        } else {
            fy = (k * yr + 16.0) / 116.0;
        }
        if (zr > eps) {
            fz = Math.pow(zr, 0.333333333333);
        } else {
            fz = (k * zr + 16.0) / 116.0;
        }

        return new Lab(116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz), item.mIlluminate);
    }

    /**
     * Chroma is the length of (a, b), and hue is the atan2 angle in degrees wrapped into [0, 360).
     * Example: a=0, b=10 gives c=10, h=90, and a=0, b=-10 gives atan2 of -90, which the wrap turns
     * into 270.
     */
    @NotNull
    static LCH lab2LCH(double l, double a, double b, Illuminate source) {
        double c = Math.sqrt(a * a + b * b);
        double h = Math.atan2(b, a); //radians
        if (c > 0.0) {
            h = h / Math.PI * 180.0;
        } else {
            // For a = b = +0.0, atan2 returns 0, so h becomes 360 and the wrap below turns it into
            // 0.
            h = 360.0 - (Math.abs(h) / Math.PI * 180.0);
        }
        // atan2 spans −180…180 degrees, so a single correction is enough to land in [0, 360).
        if (h < 0.0) {
            h += 360.0;
        } else if (h >= 360.0) {
            h -= 360.0;
        }
        return new LCH(l, c, h, source);
    }

    /**
     * Array form of xyz2Lab(XYZ) with the same white points and piecewise f. The boolean picks D65
     * when true and D50 otherwise, and the result is {L, a, b}.
     */
    @NotNull
    static double[] xyz2Lab(double X, double Y, double Z, boolean d65) {
        double xr, yr, zr;

        double eps = 216.0 / 24389.0;
        double k = 24389.0 / 27.0;
        double fx = 0, fy = 0, fz = 0;

        if (d65) {
            xr = X / 95.047;
            yr = Y / 100.0;
            zr = Z / 108.883;
        } else {
            xr = X / 96.422;
            yr = Y / 100.0;
            zr = Z / 82.521;
        }

        if (xr > eps) {
            fx = Math.pow(xr, 0.333333333333);
        } else {
            fx = (k * xr + 16.0) / 116.0;
        }
        if (yr > eps) {
            fy = Math.pow(yr, 0.333333333333);
        } else {
            fy = (k * yr + 16.0) / 116.0;
        }
        if (zr > eps) {
            fz = Math.pow(zr, 0.333333333333);
        } else {
            fz = (k * zr + 16.0) / 116.0;
        }

        return new double[]{116.0 * fy - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz)};
    }

    /**
     * Adapts an XYZ triple from D50 to D65 white by the Bradford method. Both whites are mapped
     * into cone-response space with bradford, the per-channel ratios destination/source form a
     * diagonal, and M = bradford_inverse · diagonal · bradford is applied to the input. The matrix
     * is rebuilt on every call. Because it is linear, it works on either a 0–1 or a 0–100 XYZ
     * scale, and the D50 white maps to about the D65 white.
     */
    @NotNull
    static double[] d50Tod65(double sX, double sY, double sZ) {
        double[] srcRefWhite = {0.96422, 1.0, 0.82521};
        double[] destRefWhite = {0.950469970703125, 1, 1.0888299942016602};
        double[][] bradford = {{0.8950999975204468, 0.266400009393692, -0.16140000522136688}, {-0.7501999735832214, 1.7135000228881836, 0.03669999912381172}, {0.03889999911189079, -0.06849999725818634, 1.0296000242233276}};
        double[][] bradford_inverse = {{0.9869928956031799, -0.1470542997121811, 0.1599626988172531}, {0.43230530619621277, 0.5183603167533875, 0.04929120093584061}, {-0.008528700098395348, 0.04004279896616936, 0.9684867262840271}};
        double[] rogammabetaSrc = Matrix.multiply(bradford, srcRefWhite);
        double[] rogammabetaDest = Matrix.multiply(bradford, destRefWhite);

        //chromatic_adaptation_middle_matrix
        double[][] chromatic_adaptation_middle_matrix = {{rogammabetaDest[0] / rogammabetaSrc[0], 0, 0}, {0, rogammabetaDest[1] / rogammabetaSrc[1], 0}, {0, 0, rogammabetaDest[2] / rogammabetaSrc[2]}};

        double[][] leftM = Matrix.multiply(bradford_inverse, chromatic_adaptation_middle_matrix);

        //bradford_inverse(chromatic_adaptation_middle_matrix(bradford_matrix))
        double[][] M = Matrix.multiply(leftM, bradford);

        // Row-by-vector product written out in full, returning {X, Y, Z} on the input's scale.
        return new double[]{M[0][0] * sX + M[0][1] * sY + M[0][2] * sZ, M[1][0] * sX + M[1][1] * sY + M[1][2] * sZ, M[2][0] * sX + M[2][1] * sY + M[2][2] * sZ};
    }

    /**
     * Mirror of d50Tod65 with source and destination whites swapped, so the diagonal holds D50/D65
     * cone ratios and the D65 white maps to about the D50 white.
     */
    @NotNull
    static double[] d65Tod50(double sX, double sY, double sZ) {
        double[] destRefWhite = {0.96422, 1.0, 0.82521};
        double[] srcRefWhite = {0.950469970703125, 1, 1.0888299942016602};
        double[][] bradford = {{0.8950999975204468, 0.266400009393692, -0.16140000522136688}, {-0.7501999735832214, 1.7135000228881836, 0.03669999912381172}, {0.03889999911189079, -0.06849999725818634, 1.0296000242233276}};
        double[][] bradford_inverse = {{0.9869928956031799, -0.1470542997121811, 0.1599626988172531}, {0.43230530619621277, 0.5183603167533875, 0.04929120093584061}, {-0.008528700098395348, 0.04004279896616936, 0.9684867262840271}};
        double[] rogammabetaSrc = Matrix.multiply(bradford, srcRefWhite);
        double[] rogammabetaDest = Matrix.multiply(bradford, destRefWhite);

        //chromatic_adaptation_middle_matrix
        double[][] chromatic_adaptation_middle_matrix = {{rogammabetaDest[0] / rogammabetaSrc[0], 0, 0}, {0, rogammabetaDest[1] / rogammabetaSrc[1], 0}, {0, 0, rogammabetaDest[2] / rogammabetaSrc[2]}};

        double[][] leftM = Matrix.multiply(bradford_inverse, chromatic_adaptation_middle_matrix);

        //bradford_inverse(chromatic_adaptation_middle_matrix(bradford_matrix))
        double[][] M = Matrix.multiply(leftM, bradford);

        return new double[]{M[0][0] * sX + M[0][1] * sY + M[0][2] * sZ, M[1][0] * sX + M[1][1] * sY + M[1][2] * sZ, M[2][0] * sX + M[2][1] * sY + M[2][2] * sZ};
    }

    /**
     * Reverses the L*a*b* formulas for the D50 white and returns XYZ on the 0–100 scale. fx and fz
     * are cubed when the cube exceeds eps and otherwise go through (116·f − 16)/k. Y instead tests
     * L against k·eps, which equals 8. Worked: L=50, a=b=0 gives fy about 0.569 and a cube of
     * about 0.1842, so XYZ is about (17.76, 18.42, 15.20).
     */
    @NotNull
    static double[] d50lab2xyz(double L, double a, double b) {
        double xr, yr, zr;

        double eps = 216.0 / 24389.0;
        double k = 24389.0 / 27.0;
        double fx = 0, fy = 0, fz = 0;
        fy = (L + 16.0) / 116.0;
        fx = (a / 500.0) + fy;
        fz = fy - (b / 200.0);

        double Xr = 96.422, Yr = 100.0, Zr = 82.521;

        if ((Math.pow(fx, 3.0)) > eps) {
            xr = Math.pow(fx, 3.0);
        } else {
            xr = (116 * fx - 16) / k;
        }
        // At L=8 both branches give yr about 0.008856, equal to eps, so switching between the cube
        // and the linear segment is continuous.
        if (L > (k * eps)) {
            yr = Math.pow(((L + 16) / 116), 3);
        } else {
            yr = L / k;
        }
        if (Math.pow(fz, 3) > eps) {
            zr = Math.pow(fz, 3);
        } else {
            zr = (116 * fz - 16) / k;
        }

        return new double[]{xr * Xr, yr * Yr, zr * Zr};
    }

    /**
     * Convert to sRGB. This is dependent on the source illuminate used on the input
     * values.
     *
     * @param X            X coordinate value.
     * @param Y            Y coordinate value.
     * @param Z            Z coordinate value.
     * @param illuminate rgb value illuminate of X, Y and Z.
     * @return Gamma-companded sRGB values, nominally in the range 0...1 (not clamped).
     */
    @NotNull
    static double[] xyz2sRGB(double X, double Y, double Z, Illuminate illuminate) {

        // Input XYZ is on the 0–100 scale, and dividing by 100 brings it to 0–1. Negative
        // components are set to 0 before the matrix is applied.
        double r = 0.0, g = 0.0, b = 0.0;

        X /= 100.0;
        Y /= 100.0;
        Z /= 100.0;
        if (X < 0.0) X = 0.0;
        if (Y < 0.0) Y = 0.0;
        if (Z < 0.0) Z = 0.0;

        // The illuminate picks the XYZ-to-linear-RGB coefficients, so D50 XYZ is converted with
        // its own row set rather than first adapted through d50Tod65.
        if (illuminate == Illuminate.D65) {
            r = (3.2406 * X - 1.5372 * Y - 0.4986 * Z);
            g = (-0.9689 * X + 1.8758 * Y + 0.0415 * Z);
            b = (0.0557 * X - 0.2040 * Y + 1.0570 * Z);
        } else if (illuminate == Illuminate.D50) {
            r = (3.1338561 * X - 1.6168667 * Y - 0.4906146 * Z);
            g = (-0.9787684 * X + 1.9161415 * Y + 0.0334540 * Z);
            b = (0.0719453 * X - 0.2289914 * Y + 1.4052427 * Z);
        }

        double[] rgb = new double[3];
        // sRGB companding: linear values at or below 0.0031308, negatives included, are scaled by
        // 12.92, and the rest use 1.055·v^(1/2.4) − 0.055. Example: 0.184 gives about 0.466.
        // Results stay unclamped, and normalize handles that later.
        if (r <= 0.0031308) {
            rgb[0] = 12.92 * r;
        } else {
            rgb[0] = 1.055 * Math.pow(r, 1.0 / 2.4) - 0.055;
        }

        if (g <= 0.0031308) {
            rgb[1] = 12.92 * g;
        } else {
            rgb[1] = 1.055 * Math.pow(g, 1.0 / 2.4) - 0.055;
        }

        if (b <= 0.0031308) {
            rgb[2] = 12.92 * b;
        } else {
            rgb[2] = 1.055 * Math.pow(b, 1.0 / 2.4) - 0.055;
        }

        return rgb;
    }

    /**
     * Builds an adaptation matrix from D50 to a white chosen by chromaModel, then applies it to
     * each row of d50_xyz_matrix_transpose, treating every row as one XYZ vector. chromaModel is
     * compared by exact float equality with 1, 1.1F, 1.2F, 1.3F and 2, so it must equal one of
     * those float literals to select a white. macBeth holds the bradford coefficients of d50Tod65
     * rounded to four decimals, and macBeth_inverse holds their inverse.
     */
    @NotNull
    static double[][] updateTristimulus2ChromaLight(float chromaModel, @NotNull double[][] d50_xyz_matrix_transpose) {
        double[] srcRefWhite = {0.96422, 1.0, 0.82521};//D50
        double[] destRefWhite = null;

        if (chromaModel == 1) {
            destRefWhite = new double[]{1.0123352, 1.0, 1.0089157819747925};
        } else if (chromaModel == 1.1F || chromaModel == 1.2F) {
            destRefWhite = new double[]{0.988754, 1.0, 0.7768643664821};
        } else if (chromaModel == 1.3F || chromaModel == 2) {
            destRefWhite = new double[]{0.96, 1.0, 0.9200000166893005};
        }

        double[][] macBeth = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
        double[][] macBeth_inverse = {{0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

        double[] rogammabetaSrc = Matrix.multiply(macBeth, srcRefWhite);
        double[] rogammabetaDest = Matrix.multiply(macBeth, destRefWhite);

        // Java zero-fills the new matrix, so only the diagonal is set, each entry being the
        // destination/source response ratio for that channel.
        double[][] chromatic_adaptation_middle_matrix = new double[rogammabetaDest.length][rogammabetaDest.length];

        for (int i = 0; i < chromatic_adaptation_middle_matrix.length; i++) {
            chromatic_adaptation_middle_matrix[i][i] = rogammabetaDest[i] / rogammabetaSrc[i];
        }

        // Same composition as d50Tod65: inverse · diagonal · forward.
        double[][] M = Matrix.multiply(Matrix.multiply(macBeth_inverse, chromatic_adaptation_middle_matrix), macBeth);

        // refT always has three rows, so input rows beyond three index past it, and with fewer
        // input rows the remaining ones stay zero.
        double[][] refT = new double[3][3];

        for (int i = 0; i < d50_xyz_matrix_transpose.length; i++) {
            refT[i] = Matrix.multiply(M, d50_xyz_matrix_transpose[i]);
        }

        return refT;
    }

    /**
     * D65 counterpart of d50lab2xyz; the white is always D65. Lab.toXYZ sends only non-D50 values
     * here, and the result carries the Lab's illuminate tag.
     */
    @NotNull
    static XYZ d65lab2xyz(@NotNull Lab lab) {
        double xr, yr, zr;

        double eps = 216.0 / 24389.0;
        double k = 24389.0 / 27.0;
        double fx = 0, fy = 0, fz = 0;
        fy = (lab.L + 16.0) / 116.0;
        fx = (lab.a / 500.0) + fy;
        fz = fy - (lab.b / 200.0);

        double Xr = 95.047, Yr = 100.0, Zr = 108.883;

        if ((Math.pow(fx, 3.0)) > eps) {
            xr = Math.pow(fx, 3.0);
        } else {
            xr = ((116.0 * fx) - 16.0) / k;
        }
        if (lab.L > (k * eps)) {
            yr = Math.pow(((lab.L + 16.0) / 116.0), 3);
        } else {
            yr = lab.L / k;
        }
        if (Math.pow(fz, 3) > eps) {
            zr = Math.pow(fz, 3);
        } else {
            zr = ((116.0 * fz) - 16.0) / k;
        }

        return new XYZ(xr * Xr, yr * Yr, zr * Zr, lab.mIlluminate);
    }

    /**
     * Array form of the D65 L*a*b*-to-XYZ step, where d65LAB holds {L, a, b}. Example: {100, 0, 0}
     * gives fy = 1 and yields (95.047, 100, 108.883).
     */
    @NotNull
    static double[] d65lab2xyz(double[] d65LAB) {
        double xr, yr, zr;

        double eps = 216.0 / 24389.0;
        double k = 24389.0 / 27.0;
        double fx = 0, fy = 0, fz = 0;
        fy = (d65LAB[0] + 16.0) / 116.0;
        fx = (d65LAB[1] / 500.0) + fy;
        fz = fy - (d65LAB[2] / 200.0);

        double Xr = 95.047, Yr = 100.0, Zr = 108.883;

        if ((Math.pow(fx, 3.0)) > eps) {
            xr = Math.pow(fx, 3.0);
        } else {
            xr = ((116.0 * fx) - 16.0) / k;
        }
        if (d65LAB[0] > (k * eps)) {
            yr = Math.pow(((d65LAB[0] + 16.0) / 116.0), 3);
        } else {
            yr = d65LAB[0] / k;
        }
        if (Math.pow(fz, 3) > eps) {
            zr = Math.pow(fz, 3);
        } else {
            zr = ((116.0 * fz) - 16.0) / k;
        }

        return new double[]{xr * Xr, yr * Yr, zr * Zr};
    }

    /**
     * Adapts reference XYZ rows from D50 to newIlluminate with the matrix from d50toNewIlluminate.
     * Only the first linearFitSize rows are converted, and later rows stay zero-filled arrays of
     * width referenceXYZ[0].length. referenceXYZ needs at least one row to set that width, and a
     * linearFitSize larger than its length throws ArrayIndexOutOfBoundsException.
     */
    @NotNull
    static double[][] d50XYZ2CustomIlluminate(@NotNull double[][] referenceXYZ, int linearFitSize, @NotNull double[] newIlluminate) {
        double[][] M = d50toNewIlluminate(newIlluminate);

        //xyz matrix transpose for processing
        double[][] output = new double[referenceXYZ.length][referenceXYZ[0].length];

        for (int i = 0; i < linearFitSize; i++) {
            //assumes d50 illuminate
            //output = M x ref
            output[i] = Matrix.multiply(M, referenceXYZ[i]);
        }
        return output;
    }

    /**
     * Builds the Bradford-style matrix from the d50xyz white to newIllumXYZ, using only
     * per-channel ratios of the two whites. A white given on a 0–100 scale instead of Y = 1 would
     * therefore scale every output by about 100. Example: passing d50xyz itself makes each
     * diagonal ratio 1, so M is about the identity.
     */
    @NotNull
    static double[][] d50toNewIlluminate(@NotNull double[] newIllumXYZ) {
        //[field_data_size] Assume 3x3
        double[][] Ma = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};
        // The copy matters because Ma is needed unchanged in the final product while MaI is
        // overwritten.
        double[][] MaI = Matrix.copy(Ma);
        Matrix.invert(MaI);//invert the copy in place

        double[] roGamBetaS = Matrix.multiply(Ma, d50xyz);
        double[] roGamBetaD = Matrix.multiply(Ma, newIllumXYZ);

        //[field_data_size] Assume 3x3 diagonal matrix
        double[][] RoGamBetaIdentity = {{0.0, 0.0, 0.0}, {0.0, 0.0, 0.0}, {0.0, 0.0, 0.0}};
        for (int i = 0; i < 3; i++) {
            RoGamBetaIdentity[i][i] = roGamBetaD[i] / roGamBetaS[i];
        }

        //Mo = MaI * RoGamBetaIdentity * Ma
        double[][] leftM = Matrix.multiply(MaI, RoGamBetaIdentity);
        double[][] M = Matrix.multiply(leftM, Ma);
        return M;
    }

    /**
     * Compare two CIE L*a*b* colors using the CMC (l:c) color-difference equation.
     *
     * @param l                l
     * @param c                c
     * @param referenceLAB     referenceLAB
     * @param additionalLAB additionalLAB
     * @return deltaE, distance between two cie l*a*b colors within a given condition or CMC
     * (l:c) factor settings.
     */
    static double calculateDeltaECMC(float l, float c, double[] referenceLAB, double[] additionalLAB) {

        // Differences are sample minus reference, though each is squared in the end. S_L, S_C and
        // the hue terms all use the reference's lightness, chroma and hue, so swapping the two
        // arrays can change the result. Identical inputs give 0.
        double L1 = referenceLAB[0];
        double L2 = additionalLAB[0];
        double a1 = referenceLAB[1];
        double a2 = additionalLAB[1];
        double b1 = referenceLAB[2];
        double b2 = additionalLAB[2];
        double c1 = Math.sqrt(Math.pow(a1, 2) + Math.pow(b1, 2));
        double c2 = Math.sqrt(Math.pow(a2, 2) + Math.pow(b2, 2));

        double deltaL = -L1 + L2;
        double deltaA = -a1 + a2;
        double deltaB = -b1 + b2;
        double deltaC = -c1 + c2;
        // Rounding can leave the squared hue difference a hair below zero for a pure chroma step.
        double deltaH = Math.sqrt(Math.max(0.0, Math.pow(deltaA, 2) + Math.pow(deltaB, 2) - Math.pow(deltaC, 2)));

        // Reference hue in degrees, wrapped into [0, 360) so the 164–345 test below sees one form
        // of each angle.
        double h1 = Math.toDegrees(Math.atan2(b1, a1));//degrees

        //make H positive
        if (h1 < 0.0) {
            h1 += 360.0;
        } else if (h1 >= 360.0) {
            h1 -= 360.0;
        }

        double S_L, S_C, S_H, T,
                //CMC l:c weighting factor
                eL = l, eC = c;

        //use the reference lightness L1
        if (L1 < 16.0) {
            S_L = 0.511;
        } else {
            S_L = (0.040975 * L1) / (1 + (0.01765 * L1));
        }

        //use the reference chroma C1
        S_C = (0.0638 * c1) / (1 + 0.0131 * c1) + 0.638;
        // The inclusive 164–345 degree range of the reference hue takes the first T formula, and
        // every other hue takes the second.
        if ((h1 >= 164.0) && (h1 <= 345.0)) {
            T = 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(h1 + 168.0)));
        } else {
            T = 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(h1 + 35.0)));
        }
        // F rises from 0 at zero chroma toward 1 at high chroma, so S_H moves from S_C (F = 0)
        // toward S_C·T (F = 1).
        double F = Math.sqrt(Math.pow(c1, 4.0) / (Math.pow(c1, 4.0) + 1900.0));
        S_H = S_C * (F * T + 1.0 - F);

        // l and c weight only the lightness and chroma terms, and the hue term has no factor. A
        // zero l or c makes these divisions produce Infinity or NaN.
        double deltaECMC_1 = Math.pow((deltaL / (eL * S_L)), 2);
        double deltaECMC_2 = Math.pow((deltaC / (eC * S_C)), 2);
        double deltaECMC_3 = Math.pow((deltaH / S_H), 2);

        double deltaECMC = Math.sqrt(deltaECMC_1 + deltaECMC_2 + deltaECMC_3);
        return deltaECMC;
    }

    //copyable implementation
    public static class XYZ implements Parcelable {

        /**
         * Final components on the 0–100 scale the Lab and sRGB helpers expect; mIlluminate names
         * the white they are relative to.
         */
        private final double X;
        private final double Y;
        private final double Z;
        private final Illuminate mIlluminate;

        public XYZ(double x, double y, double z, @NotNull Illuminate space) {
            X = x;
            Y = y;
            Z = z;
            this.mIlluminate = space;
        }

        /**
         * Reads in exactly the order writeToParcel writes: three doubles, then the illuminate
         * ordinal used as an index into values().
         */
        private XYZ(@NotNull Parcel in) {
            this.X = in.readDouble();
            this.Y = in.readDouble();
            this.Z = in.readDouble();
            this.mIlluminate = Illuminate.values()[in.readInt()];
        }

        public double getX() {
            return X;
        }

        public double getY() {
            return Y;
        }

        public double getZ() {
            return Z;
        }

        public Illuminate getIlluminate() {
            return mIlluminate;
        }

        /**
         * Convert to sRGB. This is dependent on the source illuminate used on the input
         * values.
         *
         * @param space The source origin RGB color space.
         * @return Gamma-companded sRGB values, nominally in the range 0...1 (not clamped).
         */
        @NotNull
        public RGB toRGB(@NotNull RGBSpace space) {
            // The space argument is only stored on the result, and the coefficients come from this
            // value's illuminate.
            double[] rgb = xyz2sRGB(X, Y, Z, mIlluminate);
            return new RGB(rgb, mIlluminate, space);
        }

        @NotNull
        public LCH toLCH() {
            // Goes through L*a*b* on this value's own white, so chroma and hue refer to that
            // white.
            return toLab().toLCH();
        }

        /**
         * Convert to a new XYZ color value with the specified converted {@link Illuminate}.
         *
         * @param illuminate The desired {@link Illuminate} for the newly converted xyz value
         * @return The converted {@link XYZ} instance.
         */
        @NotNull
        public XYZ toXYZ(@NotNull Illuminate illuminate) {
            // Returning the same instance works because every field is final.
            if (illuminate == mIlluminate)
                return this;

            // With equal illuminates already returned above and two constants in the enum, the
            // only remaining case after D50 to D65 is D65 to D50.
            if (mIlluminate == Illuminate.D50 && illuminate == Illuminate.D65) {
                double[] xyz = d50Tod65(X, Y, Z);
                return new XYZ(xyz[0], xyz[1], xyz[2], illuminate);
            }
            double[] xyz = d65Tod50(X, Y, Z);
            return new XYZ(xyz[0], xyz[1], xyz[2], illuminate);
        }

        /**
         * Convert to an L*a*b* color space.
         * <p>
         * The params to the {@link Lab} constructor includes the illuminate type.
         *
         * @return L*a*b* color space
         */
        @NotNull
        public Lab toLab() {
            // The result carries this value's illuminate, which also selects the white used for
            // the ratios.
            return xyz2Lab(this);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NotNull Parcel dest, int flags) {
            // Order must match the Parcel constructor: X, Y, Z, then the illuminate ordinal.
            dest.writeDouble(this.X);
            dest.writeDouble(this.Y);
            dest.writeDouble(this.Z);
            dest.writeInt(this.mIlluminate.ordinal());
        }

        /**
         * Parcelable factory used to rebuild XYZ values and arrays from a Parcel.
         */
        public static final Creator<XYZ> CREATOR = new Creator<XYZ>() {

            @NotNull
            @Override
            public XYZ createFromParcel(@NotNull Parcel source) {
                return new XYZ(source);
            }

            @NotNull
            @Override
            public XYZ[] newArray(int size) {
                return new XYZ[size];
            }
        };

    }

    /**
     * Immutable L*a*b* value tagged with the illuminate whose white it is relative to; conversions
     * pick D50 or D65 formulas from that tag.
     */
    public static class Lab implements Parcelable {
        private final double L;
        private final double a;
        private final double b;
        private final Illuminate mIlluminate;

        /**
         * Extract {@link Lab} numeric values (L, a, b) using the specified illumination.
         *
         * @param l_value CIE L*
         * @param a_value CIE a*
         * @param b_value CIE b*
         */
        public Lab(double l_value, double a_value, double b_value, Illuminate illuminate) {
            L = l_value;
            a = a_value;
            b = b_value;
            this.mIlluminate = illuminate;
        }

        /**
         * Same read order as writeToParcel: L, a, b, then the illuminate ordinal.
         */
        private Lab(@NotNull Parcel in) {
            this.L = in.readDouble();
            this.a = in.readDouble();
            this.b = in.readDouble();
            this.mIlluminate = Illuminate.values()[in.readInt()];
        }

        public double getL() {
            return L;
        }

        public double getA() {
            return a;
        }

        public double getB() {
            return b;
        }

        public Illuminate getIlluminate() {
            return mIlluminate;
        }

        /**
         * Convert to an XYZ color space.
         * <p>
         * Conversions from (L*a*b*) to other spaces are also possible with non-destructive
         * conversions using {@link ColorConverter}.
         *
         * @return XYZ color space
         */
        @NotNull
        public XYZ toXYZ() {
            // D50 values go through the array helper and are wrapped here, while any other tag
            // goes to the D65 helper.
            if (mIlluminate == Illuminate.D50) {
                double[] xyz = d50lab2xyz(L, a, b);
                return new XYZ(xyz[0], xyz[1], xyz[2], mIlluminate);
            } else {
                return d65lab2xyz(this);
            }
        }

        @NotNull
        public Lab toLab(@NotNull Illuminate illuminate) {
            // Round trip: to XYZ on this white, Bradford adaptation if the target differs, then
            // back to Lab on the target white. With the same illuminate the XYZ step returns
            // itself, and the Lab is recomputed, equal up to rounding.
            return this.toXYZ().toXYZ(illuminate).toLab();
        }

        /**
         * Convert to an L*c*h color space.
         * <p>
         * Conversions from (L*a*b*) to other spaces are also possible with non-destructive
         * conversions using {@link ColorConverter}.
         *
         * @return L*c*h color space
         */
        @NotNull
        public LCH toLCH() {
            return lab2LCH(L, a, b, mIlluminate);
        }

        /**
         * Output L*a*b* using #{@link String#format(String, Object...)}
         *
         * @return L*a*b* formatted string
         */
        @Override
        public String toString() {
            // String.format uses the default locale, so the decimal separator can be a comma;
            // example output: "L:50.00 a:0.00 b:0.00 (D50)".
            return String.format("L:%.2f a:%.2f b:%.2f (%s)", L, a, b, mIlluminate.toString());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NotNull Parcel dest, int flags) {
            dest.writeDouble(L);
            dest.writeDouble(a);
            dest.writeDouble(b);
            dest.writeInt(mIlluminate.ordinal());
        }

        public static final Creator<Lab> CREATOR = new Creator<Lab>() {

            @NotNull
            @Override
            public Lab createFromParcel(@NotNull Parcel source) {
                return new Lab(source);
            }

            @NotNull
            @Override
            public Lab[] newArray(int size) {
                return new Lab[size];
            }
        };

        public double performCIE2000(@NotNull Lab another) {
            // Passes both raw L, a, b triples without converting another to this illuminate, so
            // callers compare values on the same white.
            return VTRGBCReading.deltaE2000(L, a, b, another.L, another.a, another.b);
        }
    }

    /**
     * Immutable L*c*h value with hue in degrees; lab2LCH wraps that hue into [0, 360).
     */
    public static class LCH implements Parcelable {
        private final double L;
        private final double c;
        private final double h;
        private final Illuminate referenceIlluminate;

        public LCH(double L, double c, double h, Illuminate referenceIlluminate) {
            this.L = L;
            this.c = c;
            this.h = h;
            this.referenceIlluminate = referenceIlluminate;
        }

        /**
         * Reads L, c, h, then the illuminate ordinal, matching writeToParcel.
         */
        private LCH(@NotNull Parcel in) {
            this.L = in.readDouble();
            this.c = in.readDouble();
            this.h = in.readDouble();
            this.referenceIlluminate = Illuminate.values()[in.readInt()];
        }

        public double getLightness() {
            return L;
        }

        public double getChroma() {
            return c;
        }

        public double getHue() {
            return h;
        }

        @Override
        public String toString() {
            // Unlike Lab.toString, the illuminate is not printed.
            return String.format("L: %.2f, c:%.2f, h:%.2f", L, c, h);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NotNull Parcel dest, int flags) {
            // Order must match the Parcel constructor.
            dest.writeDouble(this.L);
            dest.writeDouble(this.c);
            dest.writeDouble(this.h);
            dest.writeInt(this.referenceIlluminate.ordinal());
        }

        public static final Creator<LCH> CREATOR = new Creator<LCH>() {

            @NotNull
            @Override
            public LCH createFromParcel(@NotNull Parcel source) {
                return new LCH(source);
            }

            @NotNull
            @Override
            public LCH[] newArray(int size) {
                return new LCH[size];
            }
        };
    }

    /**
     * Holds companded sRGB channels as produced by xyz2sRGB, unclamped, so out-of-gamut colors can
     * sit below 0 or above 1; the int getters clamp through normalize.
     */
    public static class RGB implements Parcelable {
        private final double r;
        private final double g;
        private final double b;
        private final Illuminate mSpace;
        private final RGBSpace mRGBProfile;

        /**
         * Only the first three entries of rgb are read, so it needs at least three.
         */
        public RGB(double[] rgb, Illuminate ill, RGBSpace rgbProfile) {
            this(rgb[0], rgb[1], rgb[2], ill, rgbProfile);
        }

        public RGB(double r, double g, double b, Illuminate mSpace, RGBSpace rgbSpace) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.mSpace = mSpace;
            this.mRGBProfile = rgbSpace;
        }

        private RGB(@NotNull Parcel in) {
            this.r = in.readDouble();
            this.g = in.readDouble();
            this.b = in.readDouble();
            // Two ordinals follow the doubles, the illuminate first and then the profile, matching
            // writeToParcel.
            this.mSpace = Illuminate.values()[in.readInt()];
            this.mRGBProfile = RGBSpace.values()[in.readInt()];
        }

        public Illuminate getSourceIlluminate() {
            return mSpace;
        }

        public RGBSpace getRGBProfile() {
            return mRGBProfile;
        }

        /**
         * Alpha is always 255, and each channel is clamped and quantized by normalize.
         */
        public int getColor() {
            return Color.rgb(normalize(r), normalize(g), normalize(b));
        }

        /**
         * raw RGB value from {@link Illuminate} conversion
         *
         * @return Unnormalized Red value
         */
        public double getRawRed() {
            return r;
        }

        public double getRawGreen() {
            return g;
        }

        public double getRawBlue() {
            return b;
        }

        /**
         * 0–255 channel after clamping; the raw getters keep the unclamped double.
         */
        public int getRed() {
            return normalize(r);
        }

        public int getGreen() {
            return normalize(g);
        }

        public int getBlue() {
            return normalize(b);
        }

        @NotNull
        @Override
        public String toString() {
            // Color.rgb sets alpha to 0xFF, so toHexString always yields eight digits, and
            // dropping the first two leaves six with leading zeros kept; a grey of 119 prints
            // "#777777".
            return "#" + Integer.toHexString(getColor()).substring(2);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NotNull Parcel dest, int flags) {
            dest.writeDouble(this.r);
            dest.writeDouble(this.g);
            dest.writeDouble(this.b);
            // Doubles first, then the illuminate ordinal and the profile ordinal, the order the
            // Parcel constructor reads.
            dest.writeInt(this.mSpace.ordinal());
            dest.writeInt(this.mRGBProfile.ordinal());
        }

        public static final Creator<RGB> CREATOR = new Creator<RGB>() {

            @NotNull
            @Override
            public RGB createFromParcel(@NotNull Parcel source) {
                return new RGB(source);
            }

            @NotNull
            @Override
            public RGB[] newArray(int size) {
                return new RGB[size];
            }
        };
    }
}
