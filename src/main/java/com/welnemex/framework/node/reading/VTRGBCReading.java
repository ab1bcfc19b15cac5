/*
 * Holds one color measurement from a sensor and the math that turns raw red, green and blue sense
 * values into calibrated color values and compares colors. initWithClear chooses a concrete
 * reading type from the module's model number and calibration set size. nonLinearSenseToXYZ takes
 * the white reference from calibration patch 18 and stores it in chromasWhiteSense, which
 * senseToNLSense and sense2ChromaXYZ read later, so it must run first. chroma2newLight then adapts
 * device XYZ to a D65 or D50 white, and lookup tables or neural networks kept per batch id in a
 * static registry can correct the resulting Lab values. The file also holds CIEDE2000, CMC and
 * weighted LCH color differences, plus Parcel support for the six stored color arrays, the
 * timestamp and its source.
 */
package com.welnemex.framework.node.reading;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.util.Matrix;
import com.welnemex.framework.web.chroma.Lab;
import com.welnemex.framework.web.chroma.LookupTableItem;
import com.welnemex.framework.web.chroma.NeuralNetworkData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Getters read indexes 0 to 2 of the color arrays, so each array must hold three values before a
 * getter is called; the constructor sets none of them.
 */
public class VTRGBCReading implements TimeStampReading, Serializable, Parcelable {
    /**
     * Largest best-match CIEDE2000 distance at which applyLookupTable still corrects a color;
     * beyond it the Lab value passes through unchanged.
     */
    private static final int MINIMUM_LUT_PROXIMITY = 10;

    /**
     * Process-wide registry shared by all readings, keyed by batch id, holding either an ArrayList
     * of LookupTableItem or a NeuralNetworkData, so readers of getBatch must check the type before
     * casting.
     */
    private static final SparseArray<Object> BATCH_SPARSE_ARRAY = new SparseArray<>();

    /**
     * True once any correction object has been stored for the id, whichever of the two kinds it
     * is.
     */
    public static boolean batchExists(int batchId) {
        return BATCH_SPARSE_ARRAY.get(batchId) != null;
    }

    /**
     * Storing under an id that is already present replaces the earlier entry, even if it was a
     * neural network.
     */
    public static void putBatch(int batchId, ArrayList<LookupTableItem> lutMap) {
        BATCH_SPARSE_ARRAY.put(batchId, lutMap);
    }

    public static void putBatch(int batchId, NeuralNetworkData neuralNetworkData) {
        BATCH_SPARSE_ARRAY.put(batchId, neuralNetworkData);
    }

    /**
     * Returns null for an unknown id; otherwise the caller must test the object with instanceof
     * before casting.
     */
    protected static Object getBatch(int batchID) {
        return BATCH_SPARSE_ARRAY.get(batchID);
    }

    protected final ChromaModuleInfo mChromaInfo;
    /**
     * White reference in raw sense units, one value per channel; nonLinearSenseToXYZ writes it and
     * senseToNLSense divides by it, so it must be set before any sense conversion.
     */
    @NotNull
    protected double[] chromasWhiteSense = new double[3];
    private final ColorSense colorSense;

    // color readings.
    protected double[] d65XYZ; //The XYZ values calculated from the sense readings
    /**
     * Each array holds one color in a given space and white point; getD65L and the CMC helpers
     * read d65LAB directly, so it must be filled before they are called.
     */
    @Nullable
    protected double[] d65LAB;
    protected double[] d65sRGB;
    protected double[] d50XYZ;
    protected double[] d50LAB;
    protected double[] d50sRGB;

    //Custom Fields
    private final Date mTimeStamp;
    private final int timeSource;

    /**
     * On time stamp date.
     *
     * @return the date
     */
    @Override
    public Date getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public int getTimeStampSource() {
        return timeSource;
    }

    /**
     * Gets color sense.
     *
     * @return the color sense
     */
    public final synchronized ColorSense getColorSense() {
        return colorSense;
    }

    /**
     * Gets d 65 x.
     *
     * @return the d 65 x
     */
    public final double getD65X() {
        return d65XYZ[0];
    }

    /**
     * Gets d 65 y.
     *
     * @return the d 65 y
     */
    public final double getD65Y() {
        return d65XYZ[1];
    }

    /**
     * Gets d 65 z.
     *
     * @return the d 65 z
     */
    public final double getD65Z() {
        return d65XYZ[2];
    }

    /**
     * Gets d 65 l.
     *
     * @return the d 65 l
     */
    public final double getD65L() {
        return d65LAB[0];
    }

    /**
     * Gets d 65 a.
     *
     * @return the d 65 a
     */
    public final double getD65a() {
        return d65LAB[1];
    }

    /**
     * Gets d 65 b.
     *
     * @return the d 65 b
     */
    public final double getD65b() {
        return d65LAB[2];
    }

    /**
     * Gets d 65 srgb r.
     *
     * @return the d 65 srgb r
     */
    public final double getD65srgbR() {
        return d65sRGB[0];
    }

    /**
     * Gets d 65 srgb g.
     *
     * @return the d 65 srgb g
     */
    public final double getD65srgbG() {
        return d65sRGB[1];
    }

    /**
     * Gets d 65 srgb b.
     *
     * @return the d 65 srgb b
     */
    public final double getD65srgbB() {
        return d65sRGB[2];
    }

    /**
     * Gets d 50 x.
     *
     * @return the d 50 x
     */
    public final double getD50X() {
        return d50XYZ[0];
    }

    /**
     * Gets d 50 y.
     *
     * @return the d 50 y
     */
    public final double getD50Y() {
        return d50XYZ[1];
    }

    /**
     * Gets d 50 z.
     *
     * @return the d 50 z
     */
    public final double getD50Z() {
        return d50XYZ[2];
    }

    /**
     * Gets d 50 l.
     *
     * @return the d 50 l
     */
    public final double getD50L() {
        return d50LAB[0];
    }

    /**
     * Gets d 50 a.
     *
     * @return the d 50 a
     */
    public final double getD50a() {
        return d50LAB[1];
    }

    /**
     * Gets d 50 b.
     *
     * @return the d 50 b
     */
    public final double getD50b() {
        return d50LAB[2];
    }

    /**
     * Gets d 50 srgb r.
     *
     * @return the d 50 srgb r
     */
    public final double getD50srgbR() {
        return d50sRGB[0];
    }

    /**
     * Gets d 50 srgb g.
     *
     * @return the d 50 srgb g
     */
    public final double getD50srgbG() {
        return d50sRGB[1];
    }

    /**
     * Gets d 50 srgb b.
     *
     * @return the d 50 srgb b
     */
    public final double getD50srgbB() {
        return d50sRGB[2];
    }


    /**
     * Gets the XYZ values for the given illuminate (D65 unless D50 is requested).
     *
     * @param illuminate the illuminate
     * @return the XYZ values
     */
    @NotNull
    public ColorConverter.XYZ getXYZ(@NotNull ColorConverter.Illuminate illuminate) {
        // Picks the stored XYZ triple that matches the requested white point.
        switch (illuminate) {
            case D65:
                return new ColorConverter.XYZ(d65XYZ[0], d65XYZ[1], d65XYZ[2], ColorConverter.Illuminate.D65);
            case D50:
                return new ColorConverter.XYZ(d50XYZ[0], d50XYZ[1], d50XYZ[2], ColorConverter.Illuminate.D50);
        }
        // Any illuminate other than D65 or D50 gets the D65 values.
        return new ColorConverter.XYZ(d65XYZ[0], d65XYZ[1], d65XYZ[2], ColorConverter.Illuminate.D65);
    }


    /**
     * Creates the color reading that matches the Chroma model and calibration set size.
     *
     * @param timeStamp              the time stamp
     * @param timeSource             the time source
     * @param senseValues            the sense values
     * @param calibrationDevicesList the Chroma module info
     * @return the color reading, or null if no reading type matches
     */
    @Nullable
    public static synchronized VTRGBCReading initWithClear(Date timeStamp, int timeSource, @NotNull ColorSense senseValues, @NotNull ChromaModuleInfo calibrationDevicesList) {
        // Stays null when no branch matches, so callers must handle a null result.
        VTRGBCReading customColorReading = null;
        // Turns the model number into text such as "1.0" or "3.0" so it can be compared with the
        // string literals below.
        String chromaModel = Float.valueOf(calibrationDevicesList.getModel()).toString();
        int colorSetSize = calibrationDevicesList.getCalibrationList().size();
        // Branch order decides ties: model 1.0 wins over any set size, and sizes 52, 53 and 98 win
        // over the model. For example, model 3.0 with 98 calibration colors becomes a
        // Chroma20Reading.
        if (chromaModel.equals("1.0")) {//plain Chroma
            customColorReading =
                    new ChromaReading.Chroma10Reading(timeStamp, timeSource, senseValues, calibrationDevicesList);
        } else if (colorSetSize == 52 || colorSetSize == 53) {//Chroma 11
            customColorReading =
                    new ChromaReading.Chroma11Reading(timeStamp, timeSource, senseValues, calibrationDevicesList);
        } else if (colorSetSize == 98) {//Chroma 20
            customColorReading = new ChromaReading.Chroma20Reading(timeStamp, timeSource, senseValues, calibrationDevicesList);
        } else if (colorSetSize == 26 && chromaModel.equals("2.1")) {//Chroma 21
            customColorReading =
                    new ChromaReading.Chroma21Reading(timeStamp, timeSource, senseValues, calibrationDevicesList);
        } else if (chromaModel.equals("3.0")) {//Chroma 30
            customColorReading = new ChromaReading.Chroma30Reading(timeStamp, timeSource, senseValues, calibrationDevicesList);
        } else {
            // Unmatched combinations only print to standard output and return null, with no
            // exception.
            System.out.print("Cannot create Color Reading");
        }
        return customColorReading;
    }

    /**
     * Instantiates a new color reading.
     *
     * @param timeStamp              the timestamp
     * @param timeStampSource        the timestamp source
     * @param senseValues            The sense values
     * @param calibrationDevicesList the Chroma module info
     */
    protected VTRGBCReading(Date timeStamp, int timeStampSource, ColorSense senseValues, ChromaModuleInfo calibrationDevicesList) {
        // Only stores references; the color arrays and the white reference are left for the
        // reading type to compute.
        mTimeStamp = timeStamp;
        this.timeSource = timeStampSource;
        colorSense = senseValues;
        mChromaInfo = calibrationDevicesList;
    }

    @NotNull
    protected double[] sense2ChromaXYZ(@NotNull ColorSense sense, @NotNull double[][] chromaCoefficients) {
        // Same white balance and non-linear correction as the calibration patches get, so this
        // sample lands in the space the coefficient matrix was fitted in.
        double[] nonLinearSenseWB = senseToNLSense(sense, chromasWhiteSense);
        // The coefficient matrix times the corrected 3-vector gives one XYZ triple, so the matrix
        // must have three columns.
        return Matrix.multiply(chromaCoefficients, nonLinearSenseWB);
    }

    @NotNull
    protected double[] senseToNLSense(@NotNull ColorSense sense, double[] chromaWhiteSense) {
        // Scales each channel so that a reading equal to the white reference becomes 100; a white
        // value of zero yields infinity or NaN.
        double awb[] = {100.0 * sense.getSenseRed().floatValue() / chromaWhiteSense[0], 100.0 * sense.getSenseGreen().floatValue() / chromaWhiteSense[1], 100.0 * sense.getSenseBlue().floatValue() / chromaWhiteSense[2]};
        // Non-linear correction coefficients
        double rr = 0.0015d;
        double bb = 0.0016d;
        double rg = -0.0007d;
        double bg = -0.0012d;
        // Quadratic correction of red and blue with cross terms, leaving green unchanged. With all
        // three channels at 100, red becomes 100 - 15 + 7 = 92, green stays 100 and blue becomes
        // 100 - 16 + 12 = 96.
        double awbnl_T[] = {
                awb[0] - rr * awb[0] * awb[0] - rg * awb[0] * awb[1],
                awb[1],
                awb[2] - bb * awb[2] * awb[2] - bg * awb[1] * awb[0]
        };
        return awbnl_T;
    }

    @NotNull
    protected double[] chroma2newLight(double cX, double cY, double cZ, boolean isD65) {
        //MacBeth chromatic adaptation:
        // Transform the XYZ values of source and destination white points
        // into a sharpened, fairly spectrally sharp space
        double[] chromaRefLight = null;
        double[] destRefWhite = null;
        if (isD65) {
            // Destination white XYZ with Y normalized to 1: the D65 values when isD65 is true,
            // otherwise the D50 values.
            destRefWhite = new double[]{0.95047, 1.000, 1.08883};
        } else {
            destRefWhite = new double[]{0.96422, 1.000, 0.82521};
        }

        chromaRefLight = getChromaReferenceLight();
        // Maps XYZ into a cone-response space; the second table is its inverse, rounded to seven
        // digits.
        double[][] macBeth = new double[][]
                {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367}, {0.0389, -0.0685, 1.0296}};

        double[][] macBeth_inverse = new double[][]
                {{0.9869929, -0.1470543, 0.1599627}, {0.4323053, 0.5183603, 0.0492912}, {-0.0085287, 0.0400428, 0.9684867}};

        // Both whites are taken into cone space so that the per-channel gain is the destination
        // response over the source response; a source white of all zeros, as the base
        // getChromaReferenceLight returns, divides by zero.
        double[] rogammabetaSrc = Matrix.multiply(macBeth, chromaRefLight);
        double[] rogammabetaDest = Matrix.multiply(macBeth, destRefWhite);

        // Diagonal gains that rescale each cone channel independently.
        double[][] chromatic_adaptation_diagnol_matrix = new double[][]
                {{rogammabetaDest[0] / rogammabetaSrc[0], 0.0, 0.0,},
                        {0.0, rogammabetaDest[1] / rogammabetaSrc[1], 0.0},
                        {0.0, 0.0, rogammabetaDest[2] / rogammabetaSrc[2],}};

        // M is the inverse table times the diagonal times the forward table, applied to the XYZ
        // sample. When the source and destination whites are equal, the gains are 1 and M is
        // nearly the identity.
        double[][] leftM = Matrix.multiply(macBeth_inverse, chromatic_adaptation_diagnol_matrix);
        double[][] M = Matrix.multiply(leftM, macBeth);
        return Matrix.multiply(M, new double[]{cX, cY, cZ});


    }


    @NotNull
    protected double[][] nonLinearSenseToXYZ(double[][] calReadings, double[][] referenceXYZChromaLight) {
        //get non-linear White Balance
        double[][] sense_value_matrix_transpose = calReadings;
        // One row per calibration color; calReadings needs at least getColorSetSize() rows and at
        // least 19 rows, because row 18 is read as the white patch.
        double[][] awb = new double[getColorSetSize()][3];
        double[][] awbnl_T = new double[getColorSetSize()][3];
        // Side effect: later single-sample conversions divide by this white reference, so this
        // must run before sense2ChromaXYZ.
        chromasWhiteSense = new double[]{
                sense_value_matrix_transpose[18][0],
                sense_value_matrix_transpose[18][1],
                sense_value_matrix_transpose[18][2]
        };

        // White balance per patch, so the white patch itself becomes 100, 100, 100.
        for (int j = 0; j < getColorSetSize(); j++) {
            awb[j][0] = 100 * sense_value_matrix_transpose[j][0] / chromasWhiteSense[0];
            awb[j][1] = 100 * sense_value_matrix_transpose[j][1] / chromasWhiteSense[1];
            awb[j][2] = 100 * sense_value_matrix_transpose[j][2] / chromasWhiteSense[2];
        }

        // Non-linear correction coefficients
        double rr = 0.0015d;
        double bb = 0.0016d;
        double rg = -0.0007d;
        double bg = -0.0012d;

        // Same coefficients as senseToNLSense; the two must stay identical or live samples and
        // calibration patches will disagree.
        for (int j = 0; j < getColorSetSize(); j++) {
            awbnl_T[j][0] = awb[j][0] - rr * awb[j][0] * awb[j][0] - rg * awb[j][0] * awb[j][1];
            awbnl_T[j][1] = awb[j][1];
            awbnl_T[j][2] = awb[j][2] - bb * awb[j][2] * awb[j][2] - bg * awb[j][1] * awb[j][0];
        }

        return awbnl_T;
    }

    /**
     * Apply neural network to  a reading.
     *
     * @param neuralNetwork Neural network data.
     * @param lab           The chroma Lab.
     * @return modified lab value.
     */
    @Nullable
    public static double[] applyNeuralNetwork(@NotNull NeuralNetworkData neuralNetwork, @NotNull double[] lab) {
        // Rescales Lab into the network's input range: L from 0..100 and a and b from -128..128
        // each map to 0..1, so a = 0 becomes 0.5. This changes the caller's array in place.
        lab[0] /= 100;
        lab[1] = (lab[1] + 128) / 256;
        lab[2] = (lab[2] + 128) / 256;

        return neuralNetwork.predict(lab);
    }


    /**
     * Apply LUT to  a reading.
     *
     * @param lookupTable LookupTable data.
     * @param lab         The chroma Lab.
     * @return modified lab value.
     */
    @NotNull
    protected static double[] applyLookupTable(@NotNull ArrayList<LookupTableItem> lookupTable, double[] lab) {

        double opL;
        double opa;
        double opb;

        //There are three scenarios: an almost exact match, no match within range, or a weighted blend
        double[] bestDeltaEs = new double[5];
        // Holds the five nearest table rows, nearest first, each with its CIEDE2000 distance.
        int[] bestDeltaEsIndeces = new int[5];
        searchLUT_DeltaEs(lab, bestDeltaEs, bestDeltaEsIndeces, lookupTable);
        // A near-exact match below 0.5 subtracts only that row's offsets. This branch also catches
        // a distance of 0, so the division in the blend below never sees zero.
        if (bestDeltaEs[0] < 0.5) {
            int position = bestDeltaEsIndeces[0];
            LookupTableItem rowItem = lookupTable.get(position);

            opL = (lab[0] - rowItem.getDeltaL().floatValue());
            opa = (lab[1] - rowItem.getDeltaA().floatValue());
            opb = (lab[2] - rowItem.getDeltaB().floatValue());
        } else if (bestDeltaEs[0] > MINIMUM_LUT_PROXIMITY) {
            opL = lab[0];
            opa = lab[1];
            opb = lab[2];
        } else {
            // With fewer than five rows, the unused slots keep index 0 and distance 100, so they
            // reuse row 0 at a weight of 0.01.
            LookupTableItem bestMatch = lookupTable.get(bestDeltaEsIndeces[0]);
            LookupTableItem match2 = lookupTable.get(bestDeltaEsIndeces[1]);
            LookupTableItem match3 = lookupTable.get(bestDeltaEsIndeces[2]);
            LookupTableItem match4 = lookupTable.get(bestDeltaEsIndeces[3]);
            LookupTableItem match5 = lookupTable.get(bestDeltaEsIndeces[4]);

            // Inverse-distance weights; every distance here is at least 0.5, so each weight is at
            // most 2.
            double weight0 = 1 / bestDeltaEs[0];
            double weight1 = 1 / bestDeltaEs[1];
            double weight2 = 1 / bestDeltaEs[2];
            double weight3 = 1 / bestDeltaEs[3];
            double weight4 = 1 / bestDeltaEs[4];


            //weight = (1/DE)/(Sum(1/DE1..DE5))
            double op1L = weight0 * bestMatch.getDeltaL().floatValue();
            double op1a = weight0 * bestMatch.getDeltaA().floatValue();
            double op1b = weight0 * bestMatch.getDeltaB().floatValue();

            double op2L = weight1 * match2.getDeltaL().floatValue();
            double op2a = weight1 * match2.getDeltaA().floatValue();
            double op2b = weight1 * match2.getDeltaB().floatValue();

            double op3L = weight2 * match3.getDeltaL().floatValue();
            double op3a = weight2 * match3.getDeltaA().floatValue();
            double op3b = weight2 * match3.getDeltaB().floatValue();

            double op4L = weight3 * match4.getDeltaL().floatValue();
            double op4a = weight3 * match4.getDeltaA().floatValue();
            double op4b = weight3 * match4.getDeltaB().floatValue();

            double op5L = weight4 * match5.getDeltaL().floatValue();
            double op5a = weight4 * match5.getDeltaA().floatValue();
            double op5b = weight4 * match5.getDeltaB().floatValue();


            // The weighted mean offset is subtracted. For distances 1, 2, 2, 4 and 4 the weights
            // are 1, 0.5, 0.5, 0.25 and 0.25, which sum to 2.5; if only the nearest row has a
            // deltaL of 2, L drops by 2 / 2.5 = 0.8.
            opL = lab[0] - (op1L + op2L + op3L + op4L + op5L) / (weight0 + weight1 + weight2 + weight3 + weight4);
            opa = lab[1] - (op1a + op2a + op3a + op4a + op5a) / (weight0 + weight1 + weight2 + weight3 + weight4);
            opb = lab[2] - (op1b + op2b + op3b + op4b + op5b) / (weight0 + weight1 + weight2 + weight3 + weight4);
        }

        return new double[]{opL, opa, opb};

    }

    private static void searchLUT_DeltaEs(double[] lab, double[] dEs, int[] indeces, @NotNull ArrayList<LookupTableItem> lookupTable) {

        // Starting at 100 means that rows at a distance of 100 or more are never kept.
        double[] bestDeltaEs = {100, 100, 100, 100, 100};
        int[] bestDeltaEsIndeces = new int[5];
        int j = 0;
        for (LookupTableItem rowItem : lookupTable) {
            // The first argument is the sample and the second the table row. The strict less-than
            // tests below keep the earlier row when two rows are the same distance away.
            double deltaE = deltaE2000(
                    lab[0],
                    lab[1],
                    lab[2],
                    rowItem.getL().floatValue(),
                    rowItem.getA().floatValue(),
                    rowItem.getB().floatValue()
            );
            // Insert into the sorted list of the five best matches
            if (deltaE < bestDeltaEs[0]) {
                // Insertion into the sorted list of five: each slot below the new entry shifts
                // down one place and the old fifth entry is dropped.
                bestDeltaEs[4] = bestDeltaEs[3];
                bestDeltaEs[3] = bestDeltaEs[2];
                bestDeltaEs[2] = bestDeltaEs[1];
                bestDeltaEs[1] = bestDeltaEs[0];
                bestDeltaEs[0] = deltaE;
                bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
                bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
                bestDeltaEsIndeces[2] = bestDeltaEsIndeces[1];
                bestDeltaEsIndeces[1] = bestDeltaEsIndeces[0];
                bestDeltaEsIndeces[0] = j;
            } else if (deltaE < bestDeltaEs[1]) {
                bestDeltaEs[4] = bestDeltaEs[3];
                bestDeltaEs[3] = bestDeltaEs[2];
                bestDeltaEs[2] = bestDeltaEs[1];
                bestDeltaEs[1] = deltaE;
                bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
                bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
                bestDeltaEsIndeces[2] = bestDeltaEsIndeces[1];
                bestDeltaEsIndeces[1] = j;
            } else if (deltaE < bestDeltaEs[2]) {
                bestDeltaEs[4] = bestDeltaEs[3];
                bestDeltaEs[3] = bestDeltaEs[2];
                bestDeltaEs[2] = deltaE;
                bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
                bestDeltaEsIndeces[3] = bestDeltaEsIndeces[2];
                bestDeltaEsIndeces[2] = j;
            } else if (deltaE < bestDeltaEs[3]) {
                bestDeltaEs[4] = bestDeltaEs[3];
                bestDeltaEs[3] = deltaE;
                bestDeltaEsIndeces[4] = bestDeltaEsIndeces[3];
                bestDeltaEsIndeces[3] = j;
            } else if (deltaE < bestDeltaEs[4]) {
                bestDeltaEs[4] = deltaE;
                bestDeltaEsIndeces[4] = j;
            }
            j++;
        }
        // Copies the results into the caller's arrays, which must each hold at least five entries.
        for (int i = 0; i < 5; i++) {
            dEs[i] = bestDeltaEs[i];
            indeces[i] = bestDeltaEsIndeces[i];
        }

    }


    /**
     * CMC-style weighted differences with l = c = 1, where the weights come from the reference
     * color's L, C and hue. Returns dL/SL, dC/SC and a signed dH/SH, all from the two readings'
     * D65 Lab values.
     */
    @NotNull
    public double[] calculateDeltaLCH(@NotNull VTRGBCReading reference, @NotNull VTRGBCReading color) {
        double L1 = reference.getD65L();
        double L2 = color.getD65L();
        double a1 = reference.getD65a();
        double a2 = color.getD65a();
        double b1 = reference.getD65b();
        double b2 = color.getD65b();

        double c1 = Math.sqrt(Math.pow(a1, 2.0) + Math.pow(b1, 2.0));
        double c2 = Math.sqrt(Math.pow(a2, 2.0) + Math.pow(b2, 2.0));


        double dL = -L1 + L2;
        double da = -a1 + a2;
        double db = -b1 + b2;
        double dC = -c1 + c2;
        // The hue difference comes from what is left of the a-b distance after the chroma change;
        // the clamp at zero stops rounding from producing the square root of a negative number.
        double dH = Math.sqrt(Math.max(0.0, Math.pow(da, 2.0) + Math.pow(db, 2.0) - Math.pow(dC, 2.0)));

        double[] deltaLCH = new double[3];
        double SL, SC, SH;
        double F, T;
        double H1 = Math.toDegrees(Math.atan2(b1, a1));
        if (H1 < 0) {
            H1 += 360;
        } else if (H1 >= 360) {
            H1 -= 360;
        }

        // Below L = 16 a fixed lightness weight is used. At L = 50 the formula gives 2.04875 /
        // 1.8825, about 1.088.
        if (L1 < 16) {
            SL = 0.511;
        } else {
            SL = (0.040975 * L1) / (1 + (0.01765 * L1));
        }
        SC = ((0.0638 * c1) / (1 + 0.0131 * c1)) + 0.638;

        // The hue-dependent term T uses one cosine form for hue angles from 164 to 345 degrees and
        // another elsewhere.
        if (H1 >= 164 && H1 <= 345) {
            T = 0.56 + Math.abs(0.2 * Math.cos(Math.toRadians(H1 + 168)));
        } else {
            T = 0.36 + Math.abs(0.4 * Math.cos(Math.toRadians(H1 + 35)));
        }

        // F goes toward 1 as chroma grows, so for strongly colored references SH is driven mostly
        // by T and for near-grey ones mostly by SC.
        F = Math.sqrt(Math.pow(c1, 4.0) / (Math.pow(c1, 4.0) + 1900.0));
        SH = SC * (F * T + 1 - F);
        deltaLCH[0] = dL / (1 * SL);
        deltaLCH[1] = dC / (1 * SC);

        // The sign of the hue term compares raw atan2 angles in the range -180 to 180, so it is
        // negative when the sample's angle is smaller than the reference's.
        double lh = Math.toDegrees(Math.atan2(b1, a1));
        double rh = Math.toDegrees(Math.atan2(b2, a2));
        if (rh < lh) {
            deltaLCH[2] = -dH / SH;
        } else {
            deltaLCH[2] = dH / SH;
        }

        return deltaLCH;
    }

    /**
     * Compares the reading's D50 Lab with the Lab object's D50 values, with the reading as the
     * first color.
     */
    public static double deltaE2000(@NotNull VTRGBCReading rd, @NotNull Lab lab) {

        return deltaE2000(rd.getD50L(), rd.getD50a(), rd.getD50b(), lab.getD50L(), lab.getD50a(), lab.getD50b());


    }


    /**
     * Calculates deltaE2000 given L1 a1 b1 and L2 a2 b2 lab values of two colors.
     */

    public static double deltaE2000(double L, double a, double b, double rL, double ra, double rb) {
        // CIEDE2000 with kL, kC and kH all equal to 1; every delta is the second color minus the
        // first.
        double deltaE = 0;
        //(1)Calculate C*ab, h*ab
        double c1 = Math.sqrt(Math.pow(a, 2.0) + Math.pow(b, 2.0));
        double c2 = Math.sqrt(Math.pow(ra, 2.0) + Math.pow(rb, 2.0));

        double avg_lp = (L + rL) / 2.0;
        double avg_c = (c1 + c2) / 2.0;
        //(2) compute a',C',h'
        double g = (1.0 - Math.sqrt(Math.pow(avg_c, 7.0) / (Math.pow(avg_c, 7.0) + Math.pow(25.0, 7.0)))) / 2.0;
        // Stretches a by 1 + g, where g approaches 0.5 at low mean chroma and 0 at high mean
        // chroma, before the primed chroma and hue are taken.
        double a1p = a * (1 + g);
        double a2p = ra * (1 + g);
        double c1p = Math.sqrt(Math.pow(a1p, 2.0) + Math.pow(b, 2.0));
        double c2p = Math.sqrt(Math.pow(a2p, 2.0) + Math.pow(rb, 2.0));

        double avg_cp = (c1p + c2p) / 2.0;
        double h1p = Math.toDegrees(Math.atan2(b, a1p));
        if (h1p < 0)
            h1p += 360;
        double h2p = Math.toDegrees(Math.atan2(rb, a2p));
        if (h2p < 0)
            h2p += 360;

        // When the two hue angles are more than 180 degrees apart, 360 is added before averaging
        // so the mean falls on the short arc between them.
        double avg_hp = (Math.abs(h1p - h2p) > 180.0) ? (h1p + h2p + 360.0) / 2.0 : (h1p + h2p) / 2.0; //Mean of hue angle

        //(3) Compute T
        double t = 1.0 - 0.17 * Math.cos(Math.toRadians(avg_hp - 30.0))
                + 0.24 * Math.cos(Math.toRadians(2.0 * avg_hp))
                + 0.32 * Math.cos(Math.toRadians((3.0 * avg_hp) + 6.0))
                - 0.2 * Math.cos(Math.toRadians(4.0 * avg_hp - 63.0));

        //Compute deltaHue (4)
        double delta_hp = h2p - h1p;
        // Wraps the hue difference into -180..180; for example, h1p = 350 and h2p = 10 give -340,
        // which becomes 20.
        if (Math.abs(delta_hp) > 180.0) {
            if (h2p <= h1p)
                delta_hp += 360;
            else
                delta_hp -= 360;
        }
        double delta_lp = rL - L;
        double delta_cp = c2p - c1p;
        // Turns the hue angle difference into the hue term ΔH', which is 0 whenever either chroma
        // is 0.
        delta_hp = 2.0 * Math.sqrt(c1p * c2p) * Math.sin(Math.toRadians(delta_hp) / 2.0);

        //(5) calculate CIEDE weighting factors
        double s_l = 1.0 + ((0.015 * Math.pow(avg_lp - 50.0, 2.0)) / Math.sqrt(20.0 + Math.pow(avg_lp - 50.0, 2.0)));
        double s_c = 1.0 + 0.045 * avg_cp;
        double s_h = 1.0 + 0.015 * avg_cp * t;

        //(6) Calculate delta ro, R_C, and R_T
        double delta_ro = 30.0 * Math.exp(-Math.pow((avg_hp - 275.0) / 25.0, 2.0));
        // The rotation term only matters for blue hues near 275 degrees and for high chroma; it
        // couples the chroma and hue differences in the final sum.
        double r_c = 2.0 * Math.sqrt(Math.pow(avg_cp, 7.0) / (Math.pow(avg_cp, 7.0) + Math.pow(25, 7.0)));
        double r_t = -r_c * Math.sin(2.0 * Math.toRadians(delta_ro));

        //calculate delta E (7)
        double kl = 1;  //Under normal conditions kL, kC and kH are unity
        double kc = 1;
        double kh = 1;

        //Calculate delta E:
        deltaE = Math.sqrt(
                Math.pow(delta_lp / (s_l * kl), 2.0) +
                        Math.pow(delta_cp / (s_c * kc), 2.0) +
                        Math.pow(delta_hp / (s_h * kh), 2.0) + r_t * (delta_cp / (s_c * kc)) * (delta_hp / (s_h * kh)));

        return deltaE;
    }

    /**
     * CMC with lightness factor 2 and chroma factor 1 on raw Lab triples.
     */
    public static double calculateDeltaECMC21(double referenceL, double referenceA, double referenceB, double secondaryL, double secondaryA, double secondardB) {
        return ColorConverter.calculateDeltaECMC(2f, 1f, new double[]{referenceL, referenceA, referenceB}, new double[]{secondaryL, secondaryA, secondardB});
    }

    public static double calculateDeltaECMC11(double referenceL, double referenceA, double referenceB, double secondaryL, double secondaryA, double secondardB) {
        return ColorConverter.calculateDeltaECMC(1f, 1f, new double[]{referenceL, referenceA, referenceB}, new double[]{secondaryL, secondaryA, secondardB});
    }

    /**
     * These two overloads read each reading's d65LAB, which must already be filled in.
     */
    public static double calculateDeltaECMC21(@NotNull VTRGBCReading referenceColor, @NotNull VTRGBCReading color) {
        return ColorConverter.calculateDeltaECMC(2f, 1f, referenceColor.d65LAB, color.d65LAB);
    }

    public static double calculateDeltaECMC11(@NotNull VTRGBCReading referenceColor, @NotNull VTRGBCReading color) {
        return ColorConverter.calculateDeltaECMC(1f, 1f, referenceColor.d65LAB, color.d65LAB);
    }

    /**
     * Creates the least-squares matrix that maps sense readings to XYZ values.
     *
     * @param referenceMatrix XYZ matrix
     * @param senseMatrix     Reading matrix
     * @return sense to XYZ matrix
     */
    @NotNull
    protected double[][] createSense2XYZMatrix(@NotNull double[][] referenceMatrix, @NotNull double[][] senseMatrix) {
        // Least-squares fit X = R·Sᵀ·(S·Sᵀ)⁻¹, with one column per calibration color. A 3×n
        // reference and a k×n sense matrix give a 3×k mapping.
        double[][] senseMatrixTranspose = Matrix.transpose(senseMatrix);
        double[][] left_mult = Matrix.multiply(referenceMatrix, senseMatrixTranspose);
        double[][] right_mult = Matrix.multiply(senseMatrix, senseMatrixTranspose);

        // right_mult is passed to Matrix.invert and then used as (S·Sᵀ)⁻¹ in the product. S·Sᵀ is
        // only invertible when there are at least as many colors as sense rows and they are not
        // collinear.
        Matrix.invert(right_mult);
        return Matrix.multiply(left_mult, right_mult);
    }


    /**
     * Converts D50 reference XYZ values to the Chroma reference light.
     *
     * @param ref_xyz_matrix XYZ matrix
     * @return updated XYZ for affected Chroma scanning under light.
     */
    @NotNull
    protected double[][] updateTriStimulas2ChromaLight(@NotNull double[][] ref_xyz_matrix) {

        // Adapts the first getLinearFitScanSize() reference rows from D50 to the device's own
        // light, so they can be fitted against raw sense readings.
        double[] inputSourceIlluminate = getChromaReferenceLight();
        return ColorConverter.d50XYZ2CustomIlluminate(ref_xyz_matrix, getLinearFitScanSize(), inputSourceIlluminate);
    }

    /**
     * The base value is all zeros; chroma2newLight divides by its cone responses, so any reading
     * type that uses that path needs a nonzero white here.
     */
    @NotNull
    protected double[] getChromaReferenceLight() {
        return new double[]{0, 0, 0};

    }

    /**
     * A base size of 0 makes the per-patch loops in nonLinearSenseToXYZ run zero times.
     */
    protected int getColorSetSize() {
        return 0;
    }

    protected int getLinearFitScanSize() {
        return 0;
    }

    public ChromaModuleInfo getChromaModuleInfo() {
        return mChromaInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. chromasWhiteSense is not in the
     * parcel, so it comes back as zeros.
     */
    private VTRGBCReading(@NotNull Parcel in) {
        mChromaInfo = in.readParcelable(ChromaModuleInfo.class.getClassLoader());

        colorSense = in.readParcelable(ColorSense.class.getClassLoader());

        d65XYZ = new double[3];
        // readDoubleArray fills an array of fixed length, so each written array must be non-null
        // and hold exactly three values.
        in.readDoubleArray(d65XYZ);

        d65LAB = new double[3];
        in.readDoubleArray(d65LAB);

        d65sRGB = new double[3];
        in.readDoubleArray(d65sRGB);

        d50XYZ = new double[3];
        in.readDoubleArray(d50XYZ);

        d50LAB = new double[3];
        in.readDoubleArray(d50LAB);

        d50sRGB = new double[3];
        in.readDoubleArray(d50sRGB);

        // The timestamp is carried as epoch milliseconds, so writeToParcel needs a non-null
        // mTimeStamp.
        mTimeStamp = new Date(in.readLong());
        timeSource = in.readInt();

    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        // Writing order here defines the parcel layout that the private constructor reads back.
        dest.writeParcelable(mChromaInfo, flags);
        dest.writeParcelable(colorSense, flags);

        dest.writeDoubleArray(d65XYZ);
        dest.writeDoubleArray(d65LAB);
        dest.writeDoubleArray(d65sRGB);

        dest.writeDoubleArray(d50XYZ);
        dest.writeDoubleArray(d50LAB);
        dest.writeDoubleArray(d50sRGB);

        dest.writeLong(mTimeStamp.getTime());
        dest.writeInt(timeSource);
    }

    /**
     * Always rebuilds a plain VTRGBCReading, whichever reading type was written.
     */
    public static final Parcelable.Creator<VTRGBCReading> CREATOR
            = new Parcelable.Creator<VTRGBCReading>() {
        @Override
        @NotNull
        public VTRGBCReading createFromParcel(@NotNull Parcel in) {
            return new VTRGBCReading(in);
        }

        @Override
        @NotNull
        public VTRGBCReading[] newArray(int size) {
            return new VTRGBCReading[size];
        }
    };

}
