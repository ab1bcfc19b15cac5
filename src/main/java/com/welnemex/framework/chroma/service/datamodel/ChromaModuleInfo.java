/*
 * Holds one chroma module's identity and calibration, built from the cloud's JSON through Gson,
 * from raw model 1.0 bytes, or from a Parcel. For model 1.0 it keeps the list and byte forms in
 * step: the byte constructor decodes the readings into the list, and the list constructor rebuilds
 * the bytes, but for model 1.0 only. The getters never return a null list or array. writeToParcel
 * and the Parcel constructor must read and write the same fields in the same order.
 */
package com.welnemex.framework.chroma.service.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.welnemex.framework.web.chroma.CalibrationItem;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What the colour math needs to know about one chroma module: its serial, model ("1.0" to "3.0"),
 * production batch (0 for no batch correction) and calibration. Model 1.0 carries its
 * calibration as the raw crypto data read from the module, also read into the list; the others as
 * the cloud's list of calibration readings.
 */
public class ChromaModuleInfo implements Parcelable {

    /**
     * Rows of the calibration set: the white reference, and the black patch, the darkest of the
     * neutral rows 18 to 23.
     */
    private static final int WHITE_POINT_ROW = 18;
    private static final int BLACK_POINT_ROW = 23;
    /**
     * Model 1.0's crypto data holds its 52 calibration readings from this byte on, as big-endian
     * unsigned 16-bit red, green and blue triplets.
     */
    private static final int CHROMA10_CALIBRATION_OFFSET = 36;
    private static final int CHROMA10_CALIBRATION_SIZE = 52;

    @SerializedName("batch")
    private final int batch;
    @SerializedName("serial")
    private final String serial;
    @SerializedName("model")
    private final String model;
    @SerializedName("calibration")
    private final List<CalibrationItem> calibration;
    /**
     * Null for a module that is not model 1.0 and was built from a list; getCalibrationData turns
     * that null into an empty array.
     */
    private final byte[] calibrationData;

    public ChromaModuleInfo(int batch, String serial, String model, List<CalibrationItem> calibration) {
        this.batch = batch;
        this.serial = serial;
        this.model = model;
        this.calibration = calibration;
        // A copy of a 1.0 module's info keeps its calibration where Chroma10Reading reads it.
        this.calibrationData = "1.0".equals(model) && calibration != null ? toCalibrationData(calibration) : null;
    }

    /**
     * Decodes the list from the bytes, so calibrationData must be non-null and at least 36 bytes
     * long, since positioning the buffer past its end throws. The array is kept as given, header
     * included.
     */
    public ChromaModuleInfo(int batch, byte[] calibrationData, String serial, String model) {
        this.batch = batch;
        this.serial = serial;
        this.model = model;
        this.calibration = toCalibrationList(calibrationData);
        this.calibrationData = calibrationData;
    }

    @NotNull
    private static List<CalibrationItem> toCalibrationList(byte[] calibrationData) {
        List<CalibrationItem> list = new ArrayList<>();
        ByteBuffer data = ByteBuffer.wrap(calibrationData);
        // Reading starts after the header. The loop below stops at 52 readings or when fewer than
        // 6 bytes remain, so a 100-byte array gives (100 - 36) / 6 = 10 readings and ignores its
        // last 4 bytes.
        data.position(CHROMA10_CALIBRATION_OFFSET);
        // The crypto data holds no clear sense.
        while (list.size() < CHROMA10_CALIBRATION_SIZE && data.remaining() >= 6) {
            // Java evaluates arguments left to right, so the three getChar calls take red, green
            // and blue in that order; the clear sense is always 0 here.
            list.add(new CalibrationItem((int) data.getChar(), (int) data.getChar(), (int) data.getChar(), 0));
        }
        return list;
    }

    @NotNull
    private static byte[] toCalibrationData(@NotNull List<CalibrationItem> calibration) {
        // Room for the header, left zero, and 6 bytes per reading: 52 readings need 36 + 312 = 348
        // bytes.
        ByteBuffer data = ByteBuffer.allocate(CHROMA10_CALIBRATION_OFFSET + 6 * calibration.size());
        data.position(CHROMA10_CALIBRATION_OFFSET);
        for (CalibrationItem item : calibration) {
            // The char cast keeps only the low 16 bits of each sense, so only values 0..65535 come
            // back unchanged when these bytes are decoded again.
            data.putChar((char) item.getRedSense().intValue()).putChar((char) item.getGreenSense().intValue())
                    .putChar((char) item.getBlueSense().intValue());
        }
        return data.array();
    }

    public int getBatch() {
        return batch;
    }

    public String getSerialNumber() {
        return serial;
    }

    public String getModel() {
        return model;
    }

    /**
     * When calibration is null, each call makes a new empty list, so changes made to that list are
     * not kept.
     */
    @NotNull
    public List<CalibrationItem> getCalibrationList() {
        return calibration == null ? new ArrayList<CalibrationItem>() : calibration;
    }

    @NotNull
    public byte[] getCalibrationData() {
        return calibrationData == null ? new byte[0] : calibrationData;
    }

    /**
     * True only when both row 18 and row 23 exist, that is with at least 24 readings;
     * getWhitePoint and getBlackPoint throw IndexOutOfBoundsException otherwise.
     */
    public boolean canCalibrateWhitePoint() {
        return getCalibrationList().size() > BLACK_POINT_ROW;
    }

    public CalibrationItem getWhitePoint() {
        return getCalibrationList().get(WHITE_POINT_ROW);
    }

    public CalibrationItem getBlackPoint() {
        return getCalibrationList().get(BLACK_POINT_ROW);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each reading comes back as four doubles, so
     * every sense becomes a Double, whatever Number type it had before.
     */
    private ChromaModuleInfo(@NotNull Parcel in) {
        batch = in.readInt();
        serial = in.readString();
        model = in.readString();
        int size = in.readInt();
        calibration = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            double[] sense = new double[4];
            in.readDoubleArray(sense);
            calibration.add(new CalibrationItem(sense[0], sense[1], sense[2], sense[3]));
        }
        calibrationData = in.createByteArray();
    }

    /**
     * A null calibration is written as zero readings, so it comes back as an empty list, not null.
     */
    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        dest.writeInt(batch);
        dest.writeString(serial);
        dest.writeString(model);
        dest.writeInt(getCalibrationList().size());
        for (CalibrationItem item : getCalibrationList()) {
            dest.writeDoubleArray(new double[]{item.getRedSense().doubleValue(), item.getGreenSense().doubleValue(),
                    item.getBlueSense().doubleValue(), item.getClearSense().doubleValue()});
        }
        // Written last, to match createByteArray as the last read.
        dest.writeByteArray(calibrationData);
    }

    /**
     * No file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<ChromaModuleInfo> CREATOR = new Creator<ChromaModuleInfo>() {
        @NotNull
        @Override
        public ChromaModuleInfo createFromParcel(@NotNull Parcel in) {
            return new ChromaModuleInfo(in);
        }

        @NotNull
        @Override
        public ChromaModuleInfo[] newArray(int size) {
            return new ChromaModuleInfo[size];
        }
    };
}
