/*
 * Turns raw colour-sensor readings into XYZ, Lab and sRGB values under both the D65 and D50 light
 * sources, with one nested reading class per module variant, each extending VTRGBCReading. Every
 * constructor follows the same path. It rescales a built-in table of reference XYZ patches with
 * updateTriStimulas2ChromaLight and lines it up with the module's stored calibration values. It
 * fits a 3x3 sense-to-XYZ matrix with createSense2XYZMatrix and applies that matrix to the live
 * ColorSense. It then fills the d65/d50 XYZ, LAB and sRGB fields. Where the module names a batch,
 * a lookup table or neural network fetched through VTRGBCReading.getBatch corrects the Lab value
 * before the other outputs are derived from it, so that correction must happen before the later
 * conversions.
 */
package com.welnemex.framework.node.reading;

import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.util.Matrix;
import com.welnemex.framework.web.chroma.LookupTableItem;
import com.welnemex.framework.web.chroma.NeuralNetworkData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only shared reference data and the nested reading classes; it is never instantiated
 * itself.
 */
abstract class ChromaReading
{

    /**
     * The private constructor blocks instances of the outer type; the nested classes are static,
     * so they need no outer instance.
     */
    private ChromaReading(){}

    /**
     * Fifty-one rows of three reference values, one row per patch, laid out patch-per-row (the
     * "_T"/transposed form used across this code). Chroma21Reading and Chroma30Reading use only
     * the first 24 rows. Chroma11Reading declares its own table under the same name, which shadows
     * this one inside that class.
     */
    private static final double[][] mb_xyz_matrix_transpose_D50 = new double[][]{
            {11.51894282, 10.08020776, 5.089682462},
            {39.17800858, 34.95164406, 19.22835132},
            {16.80443378, 18.35760299, 25.71455509},
            {10.90720554, 13.25097889, 5.292996557},
            {24.1931001, 23.03852718, 33.44348671},
            {30.4231245, 41.78003657, 34.6151516},
            {40.71812502, 31.18203265, 4.994842378},
            {12.32606458, 11.26303272, 29.87982511},
            {29.67187072, 19.37579445, 10.15597368},
            {8.514332615, 6.369015654, 10.77281994},
            {35.36156339, 44.45563913, 8.952278563},
            {48.78505612, 43.57127129, 6.062736731},
            {6.860534965, 5.752016303, 21.38009498},
            {14.9843912, 23.18364776, 7.900405695},
            {21.63152367, 12.56541551, 3.84755573},
            {59.34151594, 59.80668385, 7.195189397},
            {31.07593948, 20.08661574, 23.56484396},
            {13.60876426, 19.30141639, 30.94267261},
            {87.81521398, 91.31354169, 73.97952287},
            {56.5693058, 58.93708333, 48.92754504},
            {34.80768355, 36.32301854, 30.29283658},
            {18.43938034, 19.15409112, 15.91746003},
            {8.466406047, 8.830562171, 7.593425539},
            {2.98973885, 3.105358604, 2.683413995},
            {76.83159563, 78.10983448, 7.688832277},
            {55.28669439, 36.23619274, 5.021565422},
            {53.75794873, 34.42688027, 10.62213306},
            {47.21105409, 28.23449359, 9.082568065},
            {38.58788971, 22.67885889, 16.48930664},
            {43.10896561, 25.49024816, 24.2898359},
            {33.76177463, 21.04618117, 34.09822263},
            {18.7997, 14.5417, 33.5565},
            {9.9098, 7.5373, 29.8374},
            {9.017472949, 7.713993865, 24.29946958},
            {13.96655018, 18.00320937, 41.54258389},
            {14.9457, 28.1233, 23.7431},
            {10.94888015, 11.17880099, 8.397769188},
            {82.32649181, 89.02292611, 33.99603022},
            {71.30404677, 58.74277344, 42.48090712},
            {68.12323768, 54.82437816, 56.51386112},
            {43.5954, 36.632, 55.3807},
            {42.3846, 53.212, 67.5274},
            {46.78441728, 63.89294542, 53.77883758},
            {31.35331756, 32.16618887, 24.86623641},
            {86.48090772, 90.95132827, 59.22606634},
            {86.87744372, 87.90280435, 68.73352631},
            {86.40782756, 86.36923926, 71.10450118},
            {83.49687869, 84.52951121, 70.67712162},
            {78.88768544, 84.78409476, 71.79896606},
            {80.10410579, 86.67451361, 68.40908135},
            {66.27585598, 68.28748926, 52.23268693}
    };

    /**
     * Reading for a module calibrated on 24 patches, with an optional batch lookup table applied
     * to the D65 Lab result.
     */
    public static class Chroma21Reading extends VTRGBCReading
    {

        public Chroma21Reading(Date timeStamp, int timeSource, @NotNull ColorSense sense, @NotNull ChromaModuleInfo chromaDevice) {
            super(timeStamp, timeSource, sense, chromaDevice);
            // The table is rescaled in full, then cut to getColorSetSize() rows (24) and 3
            // columns, so only the first 24 patches take part in the fit.
            double[][] ref_xyz_chromaLight_T = Matrix.copy(updateTriStimulas2ChromaLight(mb_xyz_matrix_transpose_D50),getColorSetSize(),3);
            // The stored calibration list becomes a patch-per-row matrix with 24 as its size
            // argument, matching the 24 reference rows it must pair with row by row.
            double[][]sense_value_matrix_transpose = Matrix.toMatrix(chromaDevice.getCalibrationList(),24);
            // Maps the raw calibration values through the non-linear step against the same
            // reference rows, so both sides of the fit are in patch-per-row form.
            double[][] awbnl_T = nonLinearSenseToXYZ(sense_value_matrix_transpose,ref_xyz_chromaLight_T);
            // Both matrices are transposed to 3-by-N (one column per patch) because
            // createSense2XYZMatrix is fed that layout here and in set_NL_Matrices.
            double[][] reference_xyz_matrix = Matrix.transpose(ref_xyz_chromaLight_T);
            double[][] awbnl = Matrix.transpose(awbnl_T);
            double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix,awbnl);
            // Applies the fitted 3x3 matrix to the live sensor reading; the result is still
            // relative to the module's reference light and is moved to D65 on the next line.
            double[] chromaXYZ = sense2ChromaXYZ(sense,nl_sense2xyz);

            d65XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],true);
            d65LAB = ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
            // A batch id of 0 means no correction is applied; any other id is looked up, and a
            // null or empty table also leaves d65LAB unchanged.
            if (chromaDevice.getBatch() != 0) {
                // The batch object is cast to a list of LookupTableItem; a batch of another type
                // would fail here with a ClassCastException.
                ArrayList<LookupTableItem> lookupTable = (ArrayList<LookupTableItem>) VTRGBCReading.getBatch(chromaDevice.getBatch());
                if (lookupTable != null && lookupTable.size() > 0)
                    d65LAB = applyLookupTable(lookupTable, d65LAB);
            }

            // XYZ is recomputed from the possibly corrected Lab, so the sRGB and every D50 value
            // below reflect the correction; computing them before this line would ignore it.
            d65XYZ = ColorConverter.d65lab2xyz(d65LAB);
            d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0], d65XYZ[1], d65XYZ[2], ColorConverter.Illuminate.D65);
            // D50 values come from the corrected D65 XYZ by adaptation, not from a second pass
            // over chromaXYZ.
            d50XYZ = ColorConverter.d65Tod50(d65XYZ[0], d65XYZ[1], d65XYZ[2]);
            d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
            d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],d50XYZ[1],d50XYZ[2],ColorConverter.Illuminate.D50);

        }

        @Override
        public int getLinearFitScanSize() {
            // Equals getColorSetSize(), so the earlier cut to 24 rows already matches the
            // linear-fit size.
            return 24;
        }

        @Override
        @NotNull
        protected double[] getChromaReferenceLight() {
            // A new array on each call, so a caller that changes the returned values cannot affect
            // later readings.
            return new double[]{98e-2,1.0,93e-2};
        }

        @Override
        protected int getColorSetSize() {
            // Sets how many reference rows and calibration rows the constructor pairs; it must not
            // exceed the 51 rows of the shared table.
            return 24;
        }

    }

    /**
     * Same pipeline and sizes as Chroma21Reading; the only difference is that the batch correction
     * is a NeuralNetworkData object instead of a lookup table.
     */
    public static class Chroma30Reading extends VTRGBCReading
    {

        public Chroma30Reading(Date timeStamp, int timeSource, @NotNull ColorSense sense, @NotNull ChromaModuleInfo chromaDevice) {
            super(timeStamp, timeSource, sense, chromaDevice);
            double[][] ref_xyz_chromaLight_T = Matrix.copy(updateTriStimulas2ChromaLight(mb_xyz_matrix_transpose_D50),getColorSetSize(),3);
            double[][]sense_value_matrix_transpose = Matrix.toMatrix(chromaDevice.getCalibrationList(),24);
            double[][] awbnl_T = nonLinearSenseToXYZ(sense_value_matrix_transpose,ref_xyz_chromaLight_T);
            double[][] reference_xyz_matrix = Matrix.transpose(ref_xyz_chromaLight_T);
            double[][] awbnl = Matrix.transpose(awbnl_T);
            double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix,awbnl);
            double[] chromaXYZ = sense2ChromaXYZ(sense,nl_sense2xyz);

            d65XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],true);

            d65LAB = ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
            if (chromaDevice.getBatch() != 0) {
                // Batch data is cast to NeuralNetworkData; a lookup-table batch would throw a
                // ClassCastException here. A null result skips the correction.
                NeuralNetworkData neuralNetwork = (NeuralNetworkData) VTRGBCReading.getBatch(chromaDevice.getBatch());
                if (neuralNetwork != null) {
                        d65LAB = applyNeuralNetwork(neuralNetwork, d65LAB);
                }
            }

            // As in Chroma21Reading, the later outputs are rebuilt from the corrected Lab, so
            // their order after the correction must stay.
            d65XYZ = ColorConverter.d65lab2xyz(d65LAB);
            d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0], d65XYZ[1], d65XYZ[2], ColorConverter.Illuminate.D65);
            d50XYZ = ColorConverter.d65Tod50(d65XYZ[0], d65XYZ[1], d65XYZ[2]);
            d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
            d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],d50XYZ[1],d50XYZ[2],ColorConverter.Illuminate.D50);

        }

        @Override
        public int getLinearFitScanSize() {
            return 24;
        }

        @Override
        @NotNull
        protected double[] getChromaReferenceLight() {
            return new double[]{98e-2,1.0,93e-2};
        }

        @Override
        protected int getColorSetSize() {
            return 24;
        }


    }

    /**
     * Reading for a module whose calibration is stored as raw bytes rather than a list. Besides
     * the main 24-patch fit, it prepares separate blue and green fits from chosen patches of a
     * 52-patch set. This variant applies no batch correction.
     */
    public static final class Chroma10Reading extends VTRGBCReading {

        /**
         * Fifty-two reference rows, one per calibration triplet read in the constructor. Rows 0–23
         * feed the main linear fit, and selected rows up to index 29 feed the blue and green fits
         * in set_NL_Matrices.
         */
        private final static double[][] ref_xyz_matrix_chroma10_transpose_D50_T = {
                {11.518942832946777, 10.080207824707031, 5.089682579040527},
                {39.178009033203125, 34.95164489746094, 19.228351593017578},
                {16.804433822631836, 18.357603073120117, 25.714555740356445},
                {10.907205581665039, 13.250978469848633, 5.292996406555176},
                {24.193099975585938, 23.03852653503418, 33.443485260009766},
                {30.423124313354492, 41.78003692626953, 34.615150451660156},
                {40.71812438964844, 31.18203353881836, 4.994842529296875},
                {12.326064109802246, 11.263032913208008, 29.879825592041016},
                {29.671871185302734, 19.375795364379883, 10.155973434448242},
                {8.51433277130127, 6.369015693664551, 10.772819519042969},
                {35.36156463623047, 44.45563888549805, 8.952278137207031},
                {48.785057067871094, 43.57126998901367, 6.062736511230469},
                {6.860535144805908, 5.752016067504883, 21.380094528198242},
                {14.984391212463379, 23.18364715576172, 7.9004058837890625},
                {21.63152313232422, 12.565415382385254, 3.847555637359619},
                {59.341514587402344, 59.80668258666992, 7.195189476013184},
                {31.075939178466797, 20.08661651611328, 23.564844131469727},
                {13.6087646484375, 19.301416397094727, 30.942672729492188},
                {87.81521606445312, 91.31354522705078, 73.97952270507812},
                {56.569305419921875, 58.93708419799805, 48.92754364013672},
                {34.807682037353516, 36.32301712036133, 30.292837142944336},
                {18.439380645751953, 19.154090881347656, 15.917460441589355},
                {8.466405868530273, 8.830562591552734, 7.593425750732422},
                {2.989738941192627, 3.105358600616455, 2.6834139823913574},
                {17.97361946105957, 13.838205337524414, 32.398677825927734},
                {9.90981674194336, 7.537273406982422, 29.837430953979492},
                {43.59543228149414, 36.63197326660156, 55.38071823120117},
                {42.38462829589844, 53.21200180053711, 67.52735137939453},
                {53.86464309692383, 56.68128967285156, 68.01396942138672},
                {14.945749282836914, 28.123334884643555, 23.74305534362793},
                {70.45342254638672, 66.00702667236328, 56.36806869506836},
                {57.828094482421875, 67.98710632324219, 57.06615447998047},
                {71.5433120727539, 67.98710632324219, 51.45309066772461},
                {60.0696907043457, 64.06576538085938, 33.0437126159668},
                {45.672393798828125, 36.63197326660156, 12.673158645629883},
                {38.076107025146484, 32.801673889160156, 16.491640090942383},
                {65.89452362060547, 60.298187255859375, 30.778676986694336},
                {58.8986930847168, 48.27810287475586, 25.888078689575195},
                {35.34174728393555, 32.801673889160156, 16.0721378326416},
                {38.172828674316406, 34.047176361083984, 18.572322845458984},
                {19.177833557128906, 16.794456481933594, 6.189418792724609},
                {44.70946502685547, 42.1875, 23.724456787109375},
                {25.374656677246094, 21.046180725097656, 5.890706539154053},
                {16.5606632232666, 14.541711807250977, 6.3734025955200195},
                {41.37778091430664, 34.047176361083984, 16.79993438720703},
                {39.85331726074219, 35.323814392089844, 14.252402305603027},
                {22.659509658813477, 16.019453048706055, 28.07526206970215},
                {45.63603591918945, 24.922672271728516, 38.30978012084961},
                {33.761775970458984, 21.046180725097656, 34.09822082519531},
                {30.651493072509766, 48.27810287475586, 13.690732955932617},
                {59.61971664428711, 70.00639343261719, 7.9243693351745605},
                {16.254369735717773, 30.402538299560547, 18.493471145629883},
        };

        @Override
        protected int getColorSetSize(){return 52;}

        /**
         * Start as zero 3x3 matrices. Field initializers run after super() returns and before the
         * constructor body, and set_NL_Matrices then replaces both with fitted matrices.
         */
        protected double[][] sense2XYZBlueData = new double[3][3];
        protected double[][] sense2XYZGreenData = new double[3][3];

        @Override
        public int getLinearFitScanSize() {
            // Only the first 24 of the 52 rows go into the main sense-to-XYZ fit.
            return 24;
        }

        @Override
        @NotNull
        protected double[] getChromaReferenceLight(){
            // Returns a fresh three-value array on each call, as in the other variants.
            return new double[] {1.0123352,1.0000,1.00891578};
        }

        /**
         * The byte layout is fixed. Triplets start at byte 36, and the blue/green matrices are
         * fitted before the row count is cut to the linear-fit size.
         */
        public Chroma10Reading(Date timeStamp, int timeSource, @NotNull ColorSense sense, @NotNull ChromaModuleInfo chroma) {
            super(timeStamp, timeSource,sense, chroma);
            // One row per patch, three columns, filled from the calibration bytes below.
            double[][] sense_value_matrix_transpose = new double[getColorSetSize()][3];
            // sense values are stored as unsigned 16-bit triplets starting at offset 36
            ByteBuffer data = ByteBuffer.wrap(chroma.getCalibrationData());
            // Needs at least 36 + 52*3*2 = 348 bytes. A shorter array makes position() throw
            // IllegalArgumentException if it is under 36 bytes, otherwise getChar() throws
            // BufferUnderflowException.
            data.position(36);
            for (int i = 0; i<getColorSetSize(); i++)
            {
                for (int j =0; j<3; j++)
                {
                    // ByteBuffer.wrap defaults to big-endian, and getChar yields 0..65535 with no
                    // sign extension; for example, the bytes 0xFF 0xFE give 65534, not a negative
                    // value.
                    sense_value_matrix_transpose[i][j]=data.getChar();
                }
            }

            // All 52 reference rows are rescaled here, because the blue and green fits need rows
            // beyond index 23.
            double ref_xyz_chromaLight_T[][] = updateTriStimulas2ChromaLight(ref_xyz_matrix_chroma10_transpose_D50_T);
            double awbnl_T[][] = nonLinearSenseToXYZ(sense_value_matrix_transpose,ref_xyz_chromaLight_T);
            // Must run before the two cuts below. The blue fit reads patch 28 and the green fit
            // patch 29, and both are gone once only 24 rows remain.
            set_NL_Matrices(awbnl_T,ref_xyz_chromaLight_T);
            // Keeps the first 24 rows of each side so the main fit uses the same patches as the
            // other 24-patch variants.
            awbnl_T = Matrix.copy(awbnl_T,getLinearFitScanSize(),3);
            ref_xyz_chromaLight_T = Matrix.copy(ref_xyz_chromaLight_T,getLinearFitScanSize(),3);
            double[][] xyz = createSense2XYZMatrix(Matrix.transpose(ref_xyz_chromaLight_T),Matrix.transpose(awbnl_T));
            double[] chromaXYZ = sense2ChromaXYZ(sense,xyz);
            // D65 output is taken straight from the fitted result.
            d65XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],true);
            d65LAB = ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
            d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0],d65XYZ[1],d65XYZ[2],ColorConverter.Illuminate.D65);
            // D50 is also taken straight from chromaXYZ with the light flag set to false, instead
            // of adapting from D65 as the other variants do.
            d50XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],false);
            d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
            d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],d50XYZ[1],d50XYZ[2],ColorConverter.Illuminate.D50);
        }

        /**
         * Picks or blends up to three 3x3 matrices (the main nl_sense2xyz, sense2XYZGreenData and
         * sense2XYZBlueData) by where tempa and tempb fall. Blend weights change linearly across
         * each band and always sum to 1, so the result moves smoothly between neighbouring bands.
         * tempL and the returned values from set_NL_Matrices-based fields are read but tempL does
         * not take part in the choice. Null comes back only when tempa or tempb is NaN.
         */
        @Nullable
        private double[] fineTuneMatrixNL(double tempL, double tempa, double tempb, double senseR, double senseG, double senseB, @NotNull double[][] nl_sense2xyz)
        {
            // Stays null if no band below matches, which for tempa happens only when it is NaN.
            double rawXYZ[] = null;
            double senseValues[] = new double[] {senseR,senseG,senseB};

            // Band 1: tempa <= -20. The green matrix is used for tempb >= -10, the blue matrix for
            // tempb < -20, and a blend in between.
            if (tempa <= -20e0) {
                if (tempb >= -10e0)
                {
                    rawXYZ = Matrix.multiply(sense2XYZGreenData, senseValues);
                }
                else if (tempb < -10e0 && tempb >= -20e0)
                {
                    double s_b2g[] = Matrix.multiply(sense2XYZBlueData,senseValues);
                    double s_g2g[] = Matrix.multiply(sense2XYZGreenData,senseValues);
                    // Blue weight is (-10 - tempb)/10 and green weight (20 + tempb)/10. For
                    // example, tempb = -15 gives 0.5 and 0.5; tempb = -10 gives pure green and
                    // tempb = -20 pure blue.
                    rawXYZ = new double[] {(-1e1-tempb)/1e1*s_b2g[0] + (2e1 + tempb)/1e1 * s_g2g[0],
                            (-1e1-tempb)/1e1*s_b2g[1] + (2e1 + tempb)/1e1 * s_g2g[1],
                            (-1e1-tempb)/1e1*s_b2g[2] + (2e1 + tempb)/1e1 * s_g2g[2]};
                }
                else
                {
                    if (tempb < -20e0) {
                        rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
                    }
                    else
                    {
                        // For any real tempb the branches above cover every value, so this null is
                        // reached only when tempb is NaN.
                        return null;
                    }
                }
            }
            else if (tempa > -2e1 && tempa < -1e1)
            {
                // Band 2: -20 < tempa < -10, lying between the green band and the main band; tempa
                // exactly -10 falls to band 3.
                if(tempb>= -1e1)
                {
                    double s_mb2g[] = Matrix.multiply(nl_sense2xyz,senseValues);
                    double s_g2g[] = Matrix.multiply(sense2XYZGreenData,senseValues);
                    // Green weight is (-10 - tempa)/10 and main weight (20 + tempa)/10; for
                    // example, tempa = -12 gives green 0.2 and main 0.8.
                    rawXYZ = new double[] {(-1e1-tempa)/1e1*s_g2g[0] + (2e1 + tempa)/1e1 * s_mb2g[0],
                            (-1e1-tempa)/1e1*s_g2g[1] + (2e1 + tempa)/1e1 * s_mb2g[1],
                            (-1e1-tempa)/1e1*s_g2g[2] + (2e1 + tempa)/1e1 * s_mb2g[2]};
                }
                else if(tempb < -1e1 && tempb > -1.6e1)
                {
                    double s_mb2g[] = Matrix.multiply(nl_sense2xyz,senseValues);
                    double s_g2g[] = Matrix.multiply(sense2XYZGreenData,senseValues);
                    double s_b2g[] = Matrix.multiply(sense2XYZBlueData,senseValues);
                    // Three-way blend. Each source's distance is measured from its band edge: the
                    // main matrix from the point (-10, -10), green from tempa = -20, blue from
                    // tempb = -16.
                    double mbdist = Math.sqrt((-1e1-tempa)*(-1e1-tempa)+((-1e1-tempb)*(-1e1-tempb)));
                    double gdist = tempa-(-2e1);
                    double bdist = tempb-(-1.6e1);
                    double totaldist = mbdist + gdist + bdist;
                    // Each weight is (total - dist)/(2*total), since the three numerators add to
                    // 3*total - total, so the weights sum to 1 and the nearest source weighs most.
                    // For example, tempa = -15 and tempb = -13 give distances 5.831, 5 and 3,
                    // total 13.831, and weights 0.289 main, 0.319 green and 0.392 blue.
                    double mbweight = (totaldist-mbdist)/(totaldist - mbdist+(totaldist - gdist)+(totaldist-bdist));
                    double gweight = (totaldist-gdist)/(totaldist - mbdist+(totaldist - gdist)+(totaldist-bdist));
                    double bweight = (totaldist-bdist)/(totaldist - mbdist+(totaldist - gdist)+(totaldist-bdist));
                    rawXYZ = new double[] {mbweight * s_mb2g[0] + gweight * s_g2g[0] + bweight * s_b2g[0],
                            mbweight * s_mb2g[1] + gweight * s_g2g[1] + bweight * s_b2g[1],
                            mbweight * s_mb2g[2] + gweight * s_g2g[2] + bweight * s_b2g[2]};
                }
                else
                {
                    // For real tempb this is tempb <= -16; the null branch is reached only for
                    // NaN.
                    if (tempb <= -1.6e1) {
                        rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
                    }
                    else
                    {
                        return null;
                    }
                }
            }
            else if (tempa >= -10e0 && tempa < 1.6e1)
            {
                // Band 3: -10 <= tempa < 16. The main matrix is used for tempb >= -10, blue below
                // -16, and a blend between.
                if(tempb>= -10e0)
                {
                    rawXYZ = Matrix.multiply(nl_sense2xyz,senseValues);
                }
                else if(tempb < -10e0 && tempb >= -1.6e1 )
                {
                    double s_mb2g[] = Matrix.multiply(nl_sense2xyz,senseValues);
                    double s_b2g[] = Matrix.multiply(sense2XYZBlueData,senseValues);
                    // Main weight is (16 + tempb)/6 and blue weight (-tempb - 10)/6; for example,
                    // tempb = -13 gives 0.5 each, and tempb = -10 gives pure main.
                    rawXYZ = new double[] {s_mb2g[0]*(1.6e1+tempb)/(6e0)+s_b2g[0]*(-tempb-1e1)/(6e0),
                            s_mb2g[1]*(1.6e1+tempb)/(6e0)+s_b2g[1]*(-tempb-1e1)/(6e0),
                            s_mb2g[2]*(1.6e1+tempb)/(6e0)+s_b2g[2]*(-tempb-1e1)/(6e0)};
                }
                else
                {
                    if (tempb < -1.6e1) {
                        rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
                    }
                    else
                    {
                        return null;
                    }
                }
            }
            else if (tempa >= 1.6e1)
            {
                // Band 4: tempa >= 16. Any positive tempb uses the main matrix; otherwise the
                // choice depends on how |tempb| compares with tempa.
                if(tempb > 0e0)
                {
                    rawXYZ = Matrix.multiply(nl_sense2xyz,senseValues);
                }
                else
                {
                    // The main matrix is used while |tempb| stays at least 6 below tempa.
                    if (tempa - 0.6e1 >= Math.abs(tempb)) {
                        rawXYZ = Matrix.multiply(nl_sense2xyz, senseValues);
                    }
                    else
                    {
                        if (tempa - 0.6e1 < Math.abs(tempb) && tempa > Math.abs(tempb)) {
                            double s_mb2g[] = Matrix.multiply(nl_sense2xyz, senseValues);
                            double s_b2g[] = Matrix.multiply(sense2XYZBlueData, senseValues);
                            // Main weight is (tempa - |tempb|)/6 and blue weight (|tempb| - (tempa
                            // - 6))/6. For example, tempa = 20 and tempb = -17 give 3/6 and 3/6,
                            // so 0.5 each.
                            rawXYZ = new double[]{(s_mb2g[0] * (tempa - Math.abs(tempb)) / (6e0) + s_b2g[0] * (Math.abs(tempb) - (tempa - 0.6e1)) / (6e0)),
                                    (s_mb2g[1] * (tempa - Math.abs(tempb)) / (6e0) + s_b2g[1] * (Math.abs(tempb) - (tempa - 0.6e1)) / (6e0)),
                                    (s_mb2g[2] * (tempa - Math.abs(tempb)) / (6e0) + s_b2g[2] * (Math.abs(tempb) - (tempa - 0.6e1)) / (6e0))};
                        }
                        else
                        {
                            if (tempa <= Math.abs(tempb)) {
                                rawXYZ = Matrix.multiply(sense2XYZBlueData, senseValues);
                            }
                            else
                            {
                                // For real inputs the test above always holds once the previous
                                // one has failed, so this null is reached only with NaN.
                                return null;
                            }
                        }
                    }
                }
            }
            // Null if tempa was NaN, since no outer band matches in that case.
            return rawXYZ;
        }

        /**
         * Fits sense2XYZBlueData and sense2XYZGreenData from fixed subsets of the patches. Both
         * arguments must be patch-per-row with at least 30 rows, because patch 29 is read.
         */
        protected void set_NL_Matrices(@NotNull double S[][], @NotNull double ref_xyz[][]) {
            // Both sides are turned into 3-by-N form so that column p holds patch p; the subsets
            // below are copied column by column.
            double[][]reference_xyz_matrix = Matrix.transpose(ref_xyz);
            double[][]sense_value_matrix_transpose = Matrix.copy(S);
            double[][]sense_value_matrix = Matrix.transpose(sense_value_matrix_transpose);
            // Eleven blue patches and five green patches; the second dimension must match the
            // number of columns filled below, or the fit would include zero columns.
            double blue_sense_value_matrix[][] = new double[3][11];
            double blue_ref_matrix[][] = new double[3][11];

            double green_sense_value_matrix[][] = new double[3][5];
            double green_ref_matrix[][] = new double[3][5];

            double[][] reference_macbeth = Matrix.copy(reference_xyz_matrix);
            double[][] sense_macbeth = Matrix.copy(sense_value_matrix);
            createSense2XYZMatrix(reference_macbeth,sense_macbeth);




            // Collect the blue reference patches

            blue_ref_matrix[0][0] = reference_xyz_matrix[0][2];
            // Blue column k takes reference and sensor patch columns 2, 4, 7, 9, 12, 17, 24, 25,
            // 26, 27 and 28 in that order, copying all three rows of each so that each reference
            // column stays paired with its own sensor column.
            blue_sense_value_matrix[0][0] =sense_value_matrix[0][2];

            blue_ref_matrix[1][0] = reference_xyz_matrix[1][2];
            blue_sense_value_matrix[1][0] =sense_value_matrix[1][2];

            blue_ref_matrix[2][0] = reference_xyz_matrix[2][2];
            blue_sense_value_matrix[2][0] =sense_value_matrix[2][2];

            blue_ref_matrix[0][1] = reference_xyz_matrix[0][4];
            blue_sense_value_matrix[0][1] =sense_value_matrix[0][4];

            blue_ref_matrix[1][1] = reference_xyz_matrix[1][4];
            blue_sense_value_matrix[1][1] =sense_value_matrix[1][4];

            blue_ref_matrix[2][1] = reference_xyz_matrix[2][4];
            blue_sense_value_matrix[2][1] =sense_value_matrix[2][4];

            blue_ref_matrix[0][2] = reference_xyz_matrix[0][7];
            blue_sense_value_matrix[0][2] =sense_value_matrix[0][7];

            blue_ref_matrix[1][2] = reference_xyz_matrix[1][7];
            blue_sense_value_matrix[1][2] =sense_value_matrix[1][7];

            blue_ref_matrix[2][2] = reference_xyz_matrix[2][7];
            blue_sense_value_matrix[2][2] =sense_value_matrix[2][7];

            blue_ref_matrix[0][3] = reference_xyz_matrix[0][9];
            blue_sense_value_matrix[0][3] =sense_value_matrix[0][9];

            blue_ref_matrix[1][3] = reference_xyz_matrix[1][9];
            blue_sense_value_matrix[1][3] =sense_value_matrix[1][9];

            blue_ref_matrix[2][3] = reference_xyz_matrix[2][9];
            blue_sense_value_matrix[2][3] =sense_value_matrix[2][9];


            blue_ref_matrix[0][4] = reference_xyz_matrix[0][12];
            blue_sense_value_matrix[0][4] =sense_value_matrix[0][12];

            blue_ref_matrix[1][4] = reference_xyz_matrix[1][12];
            blue_sense_value_matrix[1][4] =sense_value_matrix[1][12];

            blue_ref_matrix[2][4] = reference_xyz_matrix[2][12];
            blue_sense_value_matrix[2][4] =sense_value_matrix[2][12];


            blue_ref_matrix[0][5] = reference_xyz_matrix[0][17];
            blue_sense_value_matrix[0][5] =sense_value_matrix[0][17];

            blue_ref_matrix[1][5] = reference_xyz_matrix[1][17];
            blue_sense_value_matrix[1][5] =sense_value_matrix[1][17];

            blue_ref_matrix[2][5] = reference_xyz_matrix[2][17];
            blue_sense_value_matrix[2][5] =sense_value_matrix[2][17];


            blue_ref_matrix[0][6] = reference_xyz_matrix[0][24];
            blue_sense_value_matrix[0][6] =sense_value_matrix[0][24];

            blue_ref_matrix[1][6] = reference_xyz_matrix[1][24];
            blue_sense_value_matrix[1][6] =sense_value_matrix[1][24];

            blue_ref_matrix[2][6] = reference_xyz_matrix[2][24];
            blue_sense_value_matrix[2][6] =sense_value_matrix[2][24];


            blue_ref_matrix[0][7] = reference_xyz_matrix[0][25];
            blue_sense_value_matrix[0][7] =sense_value_matrix[0][25];

            blue_ref_matrix[1][7] = reference_xyz_matrix[1][25];
            blue_sense_value_matrix[1][7] =sense_value_matrix[1][25];

            blue_ref_matrix[2][7] = reference_xyz_matrix[2][25];
            blue_sense_value_matrix[2][7] =sense_value_matrix[2][25];


            blue_ref_matrix[0][8] = reference_xyz_matrix[0][26];
            blue_sense_value_matrix[0][8] =sense_value_matrix[0][26];

            blue_ref_matrix[1][8] = reference_xyz_matrix[1][26];
            blue_sense_value_matrix[1][8] =sense_value_matrix[1][26];

            blue_ref_matrix[2][8] = reference_xyz_matrix[2][26];
            blue_sense_value_matrix[2][8] =sense_value_matrix[2][26];


            blue_ref_matrix[0][9] = reference_xyz_matrix[0][27];
            blue_sense_value_matrix[0][9] =sense_value_matrix[0][27];

            blue_ref_matrix[1][9] = reference_xyz_matrix[1][27];
            blue_sense_value_matrix[1][9] =sense_value_matrix[1][27];

            blue_ref_matrix[2][9] = reference_xyz_matrix[2][27];
            blue_sense_value_matrix[2][9] =sense_value_matrix[2][27];


            blue_ref_matrix[0][10] = reference_xyz_matrix[0][28];
            blue_sense_value_matrix[0][10] =sense_value_matrix[0][28];

            blue_ref_matrix[1][10] = reference_xyz_matrix[1][28];
            blue_sense_value_matrix[1][10] =sense_value_matrix[1][28];

            blue_ref_matrix[2][10] = reference_xyz_matrix[2][28];
            blue_sense_value_matrix[2][10] =sense_value_matrix[2][28];


            // Fitted on the 11 blue columns only, in the same orientation as the main fit, so it
            // can stand in for the main matrix in fineTuneMatrixNL.
            sense2XYZBlueData = createSense2XYZMatrix(blue_ref_matrix, blue_sense_value_matrix);
            // Collect the green reference patches

            green_ref_matrix[0][0] = reference_xyz_matrix[0][3];
            // Green column k takes patch columns 3, 5, 10, 13 and 29 in that order, again copying
            // all three rows of each pair.
            green_sense_value_matrix[0][0] =sense_value_matrix[0][3];

            green_ref_matrix[1][0] = reference_xyz_matrix[1][3];
            green_sense_value_matrix[1][0] =sense_value_matrix[1][3];

            green_ref_matrix[2][0] = reference_xyz_matrix[2][3];
            green_sense_value_matrix[2][0] =sense_value_matrix[2][3];

            green_ref_matrix[0][1] = reference_xyz_matrix[0][5];
            green_sense_value_matrix[0][1] =sense_value_matrix[0][5];

            green_ref_matrix[1][1] = reference_xyz_matrix[1][5];
            green_sense_value_matrix[1][1] =sense_value_matrix[1][5];

            green_ref_matrix[2][1] = reference_xyz_matrix[2][5];
            green_sense_value_matrix[2][1] =sense_value_matrix[2][5];

            green_ref_matrix[0][2] = reference_xyz_matrix[0][10];
            green_sense_value_matrix[0][2] =sense_value_matrix[0][10];

            green_ref_matrix[1][2] = reference_xyz_matrix[1][10];
            green_sense_value_matrix[1][2] =sense_value_matrix[1][10];

            green_ref_matrix[2][2] = reference_xyz_matrix[2][10];
            green_sense_value_matrix[2][2] =sense_value_matrix[2][10];

            green_ref_matrix[0][3] = reference_xyz_matrix[0][13];
            green_sense_value_matrix[0][3] =sense_value_matrix[0][13];

            green_ref_matrix[1][3] = reference_xyz_matrix[1][13];
            green_sense_value_matrix[1][3] =sense_value_matrix[1][13];

            green_ref_matrix[2][3] = reference_xyz_matrix[2][13];
            green_sense_value_matrix[2][3] =sense_value_matrix[2][13];

            green_ref_matrix[0][4] = reference_xyz_matrix[0][29];
            green_sense_value_matrix[0][4] =sense_value_matrix[0][29];

            green_ref_matrix[1][4] = reference_xyz_matrix[1][29];
            green_sense_value_matrix[1][4] =sense_value_matrix[1][29];

            green_ref_matrix[2][4] = reference_xyz_matrix[2][29];
            green_sense_value_matrix[2][4] =sense_value_matrix[2][29];

            // Fitted on the 5 green columns only; this replaces the zero matrix set by the field
            // initializer.
            sense2XYZGreenData = createSense2XYZMatrix(green_ref_matrix,green_sense_value_matrix);


        }
    }

    /**
     * Reading for a module with 51 calibration patches. The non-linear step runs over all 51, but
     * the fit uses only the first 24. Unlike the 24-patch variants, correction and adaptation run
     * from D50 to D65.
     */
    public static final class Chroma11Reading extends VTRGBCReading
    {
        /**
         * Same values and row count as the outer table; declared here, it shadows the outer one
         * throughout this class.
         */
        private static final double[][] mb_xyz_matrix_transpose_D50 = new double[][]{
                {11.51894282, 10.08020776, 5.089682462},
                {39.17800858, 34.95164406, 19.22835132},
                {16.80443378, 18.35760299, 25.71455509},
                {10.90720554, 13.25097889, 5.292996557},
                {24.1931001, 23.03852718, 33.44348671},
                {30.4231245, 41.78003657, 34.6151516},
                {40.71812502, 31.18203265, 4.994842378},
                {12.32606458, 11.26303272, 29.87982511},
                {29.67187072, 19.37579445, 10.15597368},
                {8.514332615, 6.369015654, 10.77281994},
                {35.36156339, 44.45563913, 8.952278563},
                {48.78505612, 43.57127129, 6.062736731},
                {6.860534965, 5.752016303, 21.38009498},
                {14.9843912, 23.18364776, 7.900405695},
                {21.63152367, 12.56541551, 3.84755573},
                {59.34151594, 59.80668385, 7.195189397},
                {31.07593948, 20.08661574, 23.56484396},
                {13.60876426, 19.30141639, 30.94267261},
                {87.81521398, 91.31354169, 73.97952287},
                {56.5693058, 58.93708333, 48.92754504},
                {34.80768355, 36.32301854, 30.29283658},
                {18.43938034, 19.15409112, 15.91746003},
                {8.466406047, 8.830562171, 7.593425539},
                {2.98973885, 3.105358604, 2.683413995},
                {76.83159563, 78.10983448, 7.688832277},
                {55.28669439, 36.23619274, 5.021565422},
                {53.75794873, 34.42688027, 10.62213306},
                {47.21105409, 28.23449359, 9.082568065},
                {38.58788971, 22.67885889, 16.48930664},
                {43.10896561, 25.49024816, 24.2898359},
                {33.76177463, 21.04618117, 34.09822263},
                {18.7997, 14.5417, 33.5565},
                {9.9098, 7.5373, 29.8374},
                {9.017472949, 7.713993865, 24.29946958},
                {13.96655018, 18.00320937, 41.54258389},
                {14.9457, 28.1233, 23.7431},
                {10.94888015, 11.17880099, 8.397769188},
                {82.32649181, 89.02292611, 33.99603022},
                {71.30404677, 58.74277344, 42.48090712},
                {68.12323768, 54.82437816, 56.51386112},
                {43.5954, 36.632, 55.3807},
                {42.3846, 53.212, 67.5274},
                {46.78441728, 63.89294542, 53.77883758},
                {31.35331756, 32.16618887, 24.86623641},
                {86.48090772, 90.95132827, 59.22606634},
                {86.87744372, 87.90280435, 68.73352631},
                {86.40782756, 86.36923926, 71.10450118},
                {83.49687869, 84.52951121, 70.67712162},
                {78.88768544, 84.78409476, 71.79896606},
                {80.10410579, 86.67451361, 68.40908135},
                {66.27585598, 68.28748926, 52.23268693}
        };




        /**
         * The order is: rescale all 51 rows, run the non-linear step on all 51, cut both sides to
         * 24, then fit.
         */
        public Chroma11Reading(Date timeStamp, int timeSource, @NotNull ColorSense sense, @NotNull ChromaModuleInfo chromaDevice) {
            super(timeStamp, timeSource, sense, chromaDevice);
            double ref_xyz_chromaLight_T[][] = updateTriStimulas2ChromaLight(mb_xyz_matrix_transpose_D50);
            // Sized by getColorSetSize() (51) so each calibration row pairs with one reference row
            // in the non-linear step.
            double sense_value_matrix_transpose[][]  = Matrix.toMatrix(chromaDevice.getCalibrationList(),getColorSetSize());

            double[][] awbnl_T = nonLinearSenseToXYZ(sense_value_matrix_transpose,ref_xyz_chromaLight_T);

            // Keeps the first getLinearFitScanSize() rows and every column, so only 24 patches
            // enter the fit.
            ref_xyz_chromaLight_T = Matrix.copy(ref_xyz_chromaLight_T,getLinearFitScanSize(),ref_xyz_chromaLight_T[0].length);
            double[][] reference_xyz_matrix = Matrix.transpose(ref_xyz_chromaLight_T);

            awbnl_T = Matrix.copy(awbnl_T,getLinearFitScanSize(),awbnl_T[0].length);
            double[][] awbnl = Matrix.transpose(awbnl_T);

            double[][] nl_sense2xyz = createSense2XYZMatrix(reference_xyz_matrix,awbnl);

            double[] chromaXYZ = sense2ChromaXYZ(sense,nl_sense2xyz);
            // Here the first output is D50, with the light flag false, and the batch correction
            // below is applied to D50 Lab.
            d50XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],false);
            d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
            // Batch id 0 skips correction, and a null or empty table leaves d50LAB as it is.
            if (chromaDevice.getBatch() != 0) {
                ArrayList<LookupTableItem> lookupTable = (ArrayList<LookupTableItem>) VTRGBCReading.getBatch(chromaDevice.getBatch());
                if (lookupTable != null && lookupTable.size() > 0)
                    d50LAB = applyLookupTable(lookupTable, d50LAB);
            }

            // D50 XYZ is rebuilt from the corrected Lab before sRGB and all D65 values are
            // derived, so they include the correction.
            d50XYZ = ColorConverter.d50lab2xyz(d50LAB[0], d50LAB[1], d50LAB[2]);
            d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0], d50XYZ[1], d50XYZ[2], ColorConverter.Illuminate.D50);

            // D65 comes from the corrected D50 by adaptation, the reverse direction from
            // Chroma21Reading.
            d65XYZ = ColorConverter.d50Tod65(d50XYZ[0],d50XYZ[1], d50XYZ[2]);
            d65LAB = ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
            d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0],d65XYZ[1],d65XYZ[2],ColorConverter.Illuminate.D65);
        }

        @Override
        public int getLinearFitScanSize() {
            // Smaller than getColorSetSize() (51), so the constructor trims rows before fitting.
            return 24;
        }

        @Override
        @NotNull
        protected double[] getChromaReferenceLight(){
            // A fresh array on each call.
            return new double[] {0.988754,1.0,0.7768643664821};
        }

        @Override
        public int getColorSetSize() {
            // Must match the 51 rows of the class's own reference table.
            return 51;
        }

    }

    /**
     * Reading for a module with 96 calibration patches. All 96 are used in the fit, with no
     * non-linear step, and a batch lookup table can correct the D65 Lab.
     */
    public static final class Chroma20Reading extends VTRGBCReading
    {
        /**
         * Ninety-six reference rows, one per calibration patch; getColorSetSize() and
         * getLinearFitScanSize() both return this count.
         */
        static final double[][] sg_xyz_transpose_D50 = {
                {13.72463777, 7.354189901, 8.744629501},
                {4.524750466, 3.465697123, 6.017573432},
                {61.28848814, 64.4316365, 61.13700852},
                {8.80153163, 7.04538199, 2.297108294},
                {36.74966303, 32.09339641, 16.82387467},
                {14.15222713, 15.54365916, 23.72148269},
                {7.832627831, 10.18926915, 2.523638501},
                {20.90365959, 19.7558152, 30.39369792},
                {28.10005913, 39.24726562, 32.61336124},
                {68.88017011, 66.34088829, 40.04903261},
                {5.943969981, 3.473950963, 1.953707987},
                {23.28391585, 12.39683684, 7.448299991},
                {35.10855612, 28.96417646, 35.52687995},
                {14.59262861, 12.19857651, 26.20546212},
                {69.73883989, 65.51808525, 53.85170123},
                {38.89405966, 28.95285644, 2.380746389},
                {9.53410947, 8.468429068, 27.42100044},
                {26.44728641, 16.08055694, 7.094038088},
                {5.287440703, 3.327375231, 7.989799421},
                {33.07479883, 41.94067689, 6.320677922},
                {45.50115177, 40.25391584, 3.403722525},
                {65.3760716, 75.74325254, 56.35118802},
                {25.3416297, 12.93159838, 1.511296122},
                {4.757200179, 2.934587349, 3.468742757},
                {10.78516703, 5.718170442, 16.12238494},
                {2.870801889, 2.986562256, 9.810427882},
                {55.41809425, 65.75247348, 55.03072179},
                {4.105858581, 2.830051161, 17.73923758},
                {11.92057277, 20.17100073, 4.9428702},
                {18.66369757, 9.028963471, 1.385619848},
                {57.19053603, 57.69693281, 4.689041516},
                {28.08813498, 16.84173522, 20.66277201},
                {10.90210897, 16.62967795, 28.42177781},
                {65.028112, 65.12867714, 59.64000851},
                {37.68537601, 28.49127073, 21.65442117},
                {21.98573207, 10.98785054, 2.468281857},
                {14.58050791, 17.90444161, 43.21186908},
                {22.94135803, 28.30132955, 44.45085606},
                {70.04421146, 66.30155186, 48.54161751},
                {87.50733475, 91.2673, 74.5949046},
                {53.79912022, 55.6776381, 46.08830685},
                {32.88979945, 34.11026472, 28.34194768},
                {17.48945335, 18.17692578, 14.98786826},
                {8.310117318, 8.629027198, 7.178927923},
                {1.994463511, 2.08752059, 1.837728235},
                {56.03473365, 64.1042145, 61.3367766},
                {38.90005002, 29.49955225, 16.02514259},
                {36.9314905, 20.49291995, 3.549289096},
                {20.72977563, 28.82853074, 40.95758797},
                {1.983210414, 2.974132074, 5.882190188},
                {57.68910725, 64.39305853, 32.05387465},
                {0.710919023, 0.737299602, 0.624322845},
                {6.266261471, 6.512375518, 5.480970249},
                {10.90425485, 11.33556723, 9.464827749},
                {27.42713346, 28.42413594, 23.6759632},
                {46.88606717, 48.53320611, 40.20317141},
                {71.3808383, 74.20652151, 61.72425133},
                {40.36497173, 41.83932432, 34.76914848},
                {45.51433319, 30.4844645, 1.957264622},
                {67.15973376, 58.88801151, 5.306721331},
                {1.533585269, 2.815665162, 3.101689476},
                {26.34988303, 28.88499821, 46.35106749},
                {37.86428328, 30.09952494, 9.594387775},
                {56.97027983, 50.72149844, 26.39625367},
                {35.25758774, 32.31210382, 14.17272881},
                {15.88336137, 13.67967564, 4.515899611},
                {40.24808729, 37.08399558, 21.0245136},
                {18.27689156, 14.21521008, 2.891942936},
                {38.38302186, 32.10552086, 13.99255638},
                {14.42405497, 14.96775427, 12.27145627},
                {39.48602263, 44.28713276, 2.553348933},
                {60.61873183, 59.92976803, 3.991472435},
                {18.13304052, 28.29018291, 30.73225538},
                {10.42197263, 19.10514981, 20.05965367},
                {38.20538867, 33.25890429, 17.66856747},
                {53.89300763, 44.84543079, 22.0951006},
                {36.26667012, 33.25890429, 18.51001141},
                {37.05188151, 33.28373981, 18.73689394},
                {37.43330585, 33.65775763, 18.07105855},
                {10.70888594, 8.961467188, 2.584182069},
                {40.49304498, 35.00171436, 14.93440759},
                {2.958726356, 3.064403202, 2.567763328},
                {30.28238497, 30.43763137, 4.806081455},
                {36.55411543, 43.24360596, 4.344974205},
                {3.338366261, 3.356892098, 1.785159931},
                {18.9336063, 28.85110889, 14.25849229},
                {9.755748862, 18.75557013, 10.2727134},
                {2.328142545, 3.607800298, 2.265731841},
                {17.53891302, 28.13443707, 18.99061724},
                {21.08886733, 29.00948608, 7.74669967},
                {10.66354779, 19.37233077, 3.741117988},
                {17.16628402, 29.81007131, 6.630693302},
                {33.36342804, 29.78699553, 5.865914996},
                {25.72737967, 30.1576396, 5.028171817},
                {33.57270405, 43.58465009, 4.885266631},
                {3.854243407, 3.066936464, 0.99511806}
        };


        /**
         * The pipeline is shorter than in the other variants: calibration values go straight into
         * sense2XYZ, with no nonLinearSenseToXYZ step and no row trimming.
         */
        protected Chroma20Reading(Date timeStamp, int timeSource, @NotNull ColorSense sense, @NotNull ChromaModuleInfo chroma) {
            super(timeStamp, timeSource, sense, chroma);
            double[][] mbSenseTranspose = Matrix.toMatrix(chroma.getCalibrationList(),getColorSetSize());
            // The returned matrix is fitted from all 96 patches of the class's own table.
            double[][] sense2xyz = sense2XYZ(mbSenseTranspose, sg_xyz_transpose_D50);
            double[] chromaXYZ = sense2ChromaXYZ(sense,sense2xyz);
            // D65 is computed first; the optional correction and the rebuild of XYZ follow the
            // same order as in Chroma21Reading.
            d65XYZ = chroma2newLight(chromaXYZ[0],chromaXYZ[1],chromaXYZ[2],true);
            d65LAB = ColorConverter.xyz2Lab(d65XYZ[0],d65XYZ[1],d65XYZ[2],true);
            if (chroma.getBatch() != 0) {
                ArrayList<LookupTableItem> lookupTable = (ArrayList<LookupTableItem>) VTRGBCReading.getBatch(chroma.getBatch());
                if (lookupTable != null && lookupTable.size() > 0) {
                    d65LAB = applyLookupTable(lookupTable,d65LAB);
                }
            }
            // Rebuilt from the corrected Lab, so sRGB and the D50 values below include the batch
            // correction.
            d65XYZ = ColorConverter.d65lab2xyz(d65LAB);
            d65sRGB = ColorConverter.xyz2sRGB(d65XYZ[0], d65XYZ[1], d65XYZ[2], ColorConverter.Illuminate.D65);
            d50XYZ = ColorConverter.d65Tod50(d65XYZ[0],d65XYZ[1], d65XYZ[2]);
            d50LAB = ColorConverter.xyz2Lab(d50XYZ[0],d50XYZ[1],d50XYZ[2],false);
            d50sRGB = ColorConverter.xyz2sRGB(d50XYZ[0],d50XYZ[1],d50XYZ[2],ColorConverter.Illuminate.D50);
        }

        @Override
        public int getLinearFitScanSize() {
            // Equals getColorSetSize(), so no patches are dropped before the fit.
            return 96;
        }

        @Override
        @NotNull
        protected double[] getChromaReferenceLight(){
            // A fresh array on each call.
            return new double[] {96e-2,100e-2,92e-2};
        }

        @Override
        @NotNull
        protected double[] sense2ChromaXYZ(@NotNull ColorSense sense, @NotNull double[][] xyz) {
            // Overridden to multiply the fitted matrix by the sensor's RGB array directly; the
            // result is a three-element XYZ vector.
            return Matrix.multiply(xyz,sense.toRGBArray());
        }

        @Override
        public int getColorSetSize() {
            return 96;
        }

        /**
         * Rescales the given reference table, turns both it and the calibration matrix into 3-by-N
         * form, and fits the sense-to-XYZ matrix from them. Both inputs must hold the same number
         * of patch rows.
         */
        public double[][] sense2XYZ(@NotNull double[][] mbSenseTranspose, double[][] xyz) {
            double[][] mbSense = Matrix.transpose(mbSenseTranspose);
            // The transposed input is rescaled before transposing, matching the patch-per-row
            // layout the other variants pass to updateTriStimulas2ChromaLight.
            double[][] reference_xyz_chromaLightT= updateTriStimulas2ChromaLight(xyz);
            double[][] reference_xyz_chromaLight = Matrix.transpose(reference_xyz_chromaLightT);
            return createSense2XYZMatrix(reference_xyz_chromaLight, mbSense);
        }

    }


    /**
     * Prints every element on its own line, row by row, as the name followed by the row and column
     * indices and the value; a 3x3 matrix gives nine lines.
     */
    private static void PrintMatrix(String name,@NotNull double[][] m)
    {
        for (int i = 0; i < m.length ;i++) {
            for (int j = 0; j < m[i].length ;j++) {
                System.out.println(name + " ["+ i + "]" + "["+ j + "] "+ m[i][j]);
            }
        }
    }

}
