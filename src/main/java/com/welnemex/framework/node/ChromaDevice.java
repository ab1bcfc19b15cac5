/*
 * Drives a colour-sensing module over the node's communication controller. It picks a text reading
 * command by the module's model string and receives the 8-byte RGBC packets back through
 * processData. Each reading can be scaled by a white-point ratio with the black point subtracted,
 * then goes with the module info to a separate chroma service as an Android Message. White-point
 * calibration is a two-step exchange: requesting it sets a flag and asks for a reading, and the
 * next RGBC packet is diverted into the ratio calculation instead of going to the service. A
 * colour set and match limit stored before a reading travel with the next message only.
 */
package com.welnemex.framework.node;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.application.NodeApplication;
import com.welnemex.framework.chroma.service.InternalChromaResponseHandler;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.ColorSense;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.chroma.CalibrationItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChromaDevice extends BaseSensor {

    /**
     * Any subtype not listed returns 0x0F. BaseSensor.isOutdated compares this value in place of
     * the reported version for CHROMA modules.
     */
    static byte GetVersionFromSubType(@NotNull NodeEnums.ModuleSubType subType) {
        switch (subType) {
            case Chroma10:
                return 0x00;
            case Chroma11:
                return 0x01;
            case Chroma12:
                return 0x02;
            case Chroma13:
                return 0x03;
            case Chroma20:
                return 0x04;
            case Chroma21:
                return 0x05;
            case Chroma30:
                return 0x30;
        }
        return 0x0F;
    }

    /**
     * Any string other than the seven listed, such as "4.0", falls back to Chroma10.
     */
    @NotNull
    public static NodeEnums.ModuleSubType GetSubModuleTypeFromVersion(@NotNull String versionID) {

        if (versionID.equals("1.0")) {
            return NodeEnums.ModuleSubType.Chroma10;
        } else if (versionID.equals("1.1")) {
            return NodeEnums.ModuleSubType.Chroma11;
        } else if (versionID.equals("1.2")) {
            return NodeEnums.ModuleSubType.Chroma12;
        } else if (versionID.equals("1.3")) {
            return NodeEnums.ModuleSubType.Chroma13;
        } else if (versionID.equals("2.0")) {
            return NodeEnums.ModuleSubType.Chroma20;
        } else if (versionID.equals("2.1")) {
            return NodeEnums.ModuleSubType.Chroma21;
        } else if (versionID.equals("3.0")) {
            return NodeEnums.ModuleSubType.Chroma30;
        } else {
            return NodeEnums.ModuleSubType.Chroma10;
        }
    }

    /**
     * send checks this for null and then drops the command without notice.
     */
    private final CommunicationController controller;
    public interface ChromaCalibrationResult {
        void onWhitePointCalComplete(ChromaDevice chroma, boolean isSuccess);
    }
    public interface ChromaListener extends EventListener, ChromaCalibrationResult {
        void onChromaReadingReceived(@NotNull ChromaModuleInfo chromaModuleInfo, @NotNull VTRGBCReading reading);
        void onChromaTemperatureReading(@NotNull ChromaDevice node, @NotNull Float temp);
    }

    public interface ChromaMatchListener {
        void onVendorLookup(ChromaMatchVendor vendor, List<ColorSet> colorSet);
        void onVendorRegistrationFailed(@NotNull String app, @NotNull String reason);
        void onIncompatibleColorSet(@Nullable ChromaModuleInfo cal, @NotNull ColorSet colorSet);
        void onChromaMatchResults(@NotNull ChromaModuleInfo cal, @NotNull VTRGBCReading rgbc, @NotNull List<ChromaMatchColor> matches);
        void onLabMatch(@NotNull ColorSet set, @NotNull ColorConverter.Lab color, @NotNull List<ChromaMatchColor> matches);
    }

    /**
     * True from the moment a calibration reading is requested until that reading is evaluated.
     * While it is set, the public requestWhitePointCal refuses to start again and
     * processChromaReading routes the next RGBC packet into calibration.
     */
    protected @NotNull final AtomicBoolean requestingWhitePointCalibration;
    /**
     * When true, processChromaReading scales each channel by whitePointRatio and subtracts the
     * black point. It is set only after all three ratios pass the bounds check.
     */
    protected @NotNull final AtomicBoolean useWhitePointRatio;
    /**
     * Holds the calibration white divided by the measured reference white, per channel. It is only
     * meaningful while useWhitePointRatio is true, because a calibration that fails part-way can
     * leave it partly overwritten.
     */
    protected @NotNull double[] whitePointRatio = new double[3];
    private @NotNull    int[] refWhiteReadings = new int[3];

    private @Nullable ColorSet mChromaMatchColorSet;

    /**
     * Sent as "MaxMatches" with the next colour-set request. The requestChromaReading overloads
     * set it, defaulting to 10; matchColor leaves it as it is, which is 0 if it was never set.
     */
    private int mMaxNumberOfChromaMatches;
    private final @NotNull  ChromaModuleInfo mChromaModuleInfo;

    /**
     * Set by requestReadingWithoutBatch so that the next reading sends a module-info copy with 0
     * as its first argument. It is cleared after that reading, except for model "1.0", where it
     * stays set for every later reading.
     */
    private boolean use_no_lut_adjustment;

    /**
     * Takes the port from the node's CHROMA sensor entry, so the node must already list one. The
     * subtype comes from the model string, and the version stays 0.
     */
    public ChromaDevice(@NotNull NodeDevice node, @NotNull ChromaModuleInfo info) {
        super(node.findSensor(NodeEnums.ModuleType.CHROMA).getConnectedPort(), info.getSerialNumber(), NodeEnums.ModuleType.CHROMA, GetSubModuleTypeFromVersion(info.getModel()));
        this.controller = node.getCommunicationController();
        this.mChromaModuleInfo = info;
        this.use_no_lut_adjustment = false;
        this.requestingWhitePointCalibration = new AtomicBoolean(false);
        this.useWhitePointRatio = new AtomicBoolean(false);
    }

    @NotNull
    public ChromaModuleInfo getChromaModuleInfo() {
        return mChromaModuleInfo;
    }

    /**
     * Shared by calibration start, completion and clearing. Any zero channel ends calibration as
     * failed, which is how clearWhitePointCal resets it with 0, 0, 0.
     */
    private void requestWhitePointCal(int r, int g,int b) {

        if ((r == 0) || (g == 0) || (b == 0)) {
            this.requestingWhitePointCalibration.set(false);
            useWhitePointRatio.set(false);
            DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, false);
            return;
        }

        // first call takes a reading; the reading comes back through processChromaReading into this method
        if (!requestingWhitePointCalibration.get()) {
            this.requestingWhitePointCalibration.set(true);
            requestChromaReading();
            return;
        }

        // Reaching this point means the flag was already set, so r, g and b are the channels read
        // by processChromaReading.
        this.refWhiteReadings[0] = r;
        this.refWhiteReadings[1] = g;
        this.refWhiteReadings[2] = b;

        double[] whitePointFromCal = this.mChromaModuleInfo.getWhitePoint().toArray();
        for (int i = 0; i < 3; i++) {
            // For example, a calibration white of 1000 against a reference reading of 800 gives
            // 1.25, which passes. A reading of 100 gives 10, which fails the 0.1 to 2.0 bound.
            this.whitePointRatio[i] = whitePointFromCal[i] / (float) this.refWhiteReadings[i];

            if ((whitePointRatio[i] < 0.1) || (whitePointRatio[i] > 2.0)) {
                // The cal white and the white from ref don't match up
                Log.w("NODE.FRAMEWORK", "whitePointRatio calculation was outside of bounds - cal white and ref white measurements doesn't match up");

                this.requestingWhitePointCalibration.set(false);
                useWhitePointRatio.set(false);
                DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, false);
                return;
            }
        }

        // On success, scaling applies to every later reading until a calibration fails or is
        // cleared.
        useWhitePointRatio.set(true);

        this.requestingWhitePointCalibration.set(false);
        DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, true);
    }

    public void requestReadingWithoutBatch() {
        this.use_no_lut_adjustment = true;
        requestChromaReading();
    }

    /**
     * true sends "$VERAT,1$" and false sends "$VERAT,0$".
     */
    public void requestChromaTemp(boolean continuousMode) {
        String command = "$VERAT" + "," + (continuousMode ? "1" : "0") + "$";
        this.send(command);
    }

    private void send(String command) {
        if (controller != null) {
            controller.sendString(command);
        }
    }

    /**
     * Sends an already held sense value without taking a new reading. The module-info copy has 0
     * as its first argument, and the colour set is consumed by this one send.
     */
    public void matchColor(ColorSet set, ColorSense colorSense) {
        this.mChromaMatchColorSet = set;
        ChromaModuleInfo moduleInfo = new ChromaModuleInfo(0, this.mChromaModuleInfo.getSerialNumber(), this.mChromaModuleInfo.getModel(), this.mChromaModuleInfo.getCalibrationList());
        sendToChromaService(colorSense, moduleInfo);
    }

    /**
     * Chooses the reading parameters by model string. For example, model "1.1" sends
     * "$VERA,255,3,0,120$" and "3.0" sends "$$$TRI,2,8,0,1,1$". Any other model sends nothing.
     */
    public void requestChromaReading() {
        if (mChromaModuleInfo.getModel().equals("1.0")) {
            requestChromaReadingWithLightLevel(0xFF, 1, 1, 2);
        } else if (mChromaModuleInfo.getModel().equals("1.1")) {
            requestChromaReadingWithLightLevel(0xFF, 3, 0, 120);
        } else if (mChromaModuleInfo.getModel().equals("1.2")) {
            requestChromaReadingWithLightLevel(0xFF, 3, 0, 0);
        } else if (mChromaModuleInfo.getModel().equals("1.3")) {
            requestChromaReadingWithLightLevel(0xFF, 3, 0, 150);
        } else if (mChromaModuleInfo.getModel().equals("2.0")) {
            requestChromaReadingWithLightLevel(0xFF, 3, 0, 150);
        } else if (mChromaModuleInfo.getModel().equals("2.1")) {
            requestChromaReadingWithLightLevel(0xFF, 3, 0, 205);
        } else if (mChromaModuleInfo.getModel().equals("3.0")) {
            requestChromaReading(2, 8, 0, 1, 1);
        }
    }

    /**
     * Stores the colour set and limit so that the next reading goes to the service as a match
     * request, using the module-info copy for that reading.
     */
    public void requestChromaReading(ColorSet colorSet, int maxMatches) {
        this.mMaxNumberOfChromaMatches = maxMatches;
        this.mChromaMatchColorSet = colorSet;
        this.requestReadingWithoutBatch();
    }

    public void requestChromaReading(ColorSet colorSet) {
        this.mChromaMatchColorSet = colorSet;
        this.mMaxNumberOfChromaMatches = 10;
        this.requestReadingWithoutBatch();
    }

    private void requestChromaReading(int referenceVoltageSource, int LEDLevels, int weightingBlue, int weightingGreen, int weightingRed) {

        String command = "$$$TRI," + referenceVoltageSource + "," + LEDLevels + "," + weightingBlue + "," + weightingGreen + "," + weightingRed + "$";
        send(command);
    }

    /**
     * The level is written in decimal, so 0xFF appears as 255 in the command.
     */
    private void requestChromaReadingWithLightLevel(int _level, int gain, int prescaler, int integrationTime) {
        StringBuilder b = new StringBuilder("$VERA,");
        b.append(_level);
        b.append(",");
        b.append(gain);
        b.append(",");
        b.append(prescaler);
        b.append(",");
        b.append(integrationTime);
        b.append("$");

        String command = b.toString();
        send(command);
    }

    public void clearWhitePointCal() {
        this.requestWhitePointCal(0, 0, 0);
    }

    /**
     * Refuses while a calibration is pending. A module that cannot calibrate is cleared instead,
     * which reports failure through DefaultNotifier.
     */
    public void requestWhitePointCal() {
        if (this.requestingWhitePointCalibration.get()) {
            Log.w("NODE.FRAMEWORK", "Cannot RequestWhitePointCal- already calibrating");
            return;
        }

        if (!mChromaModuleInfo.canCalibrateWhitePoint()) {
            this.clearWhitePointCal();
        } else {
            requestWhitePointCal(this.getWhitePoint());
        }
    }

    /**
     * Passes the stored white point's red, green and blue sense values, truncated to int. On this
     * first pass they only feed the zero check; the reference itself comes from the reading
     * requested next.
     */
    private void requestWhitePointCal(@NotNull CalibrationItem whitePoint) {
        if (!mChromaModuleInfo.canCalibrateWhitePoint()) {
            this.clearWhitePointCal();
        } else {
            this.requestWhitePointCal(whitePoint.getRedSense().intValue(), whitePoint.getGreenSense().intValue(), whitePoint.getBlueSense().intValue());
        }
    }

    public CalibrationItem getWhitePoint() {
        return this.mChromaModuleInfo.getWhitePoint();
    }

    /**
     * Returns true when the packet was consumed. RGBC and CAL need 8 bytes and TEMP needs 4; a
     * wrong length for these returns false. Any command not listed counts as handled.
     */
    @Override
    boolean processData(byte command, byte[] data, int offset, int length) {
        switch (command) {
            case PrefixByteCodes.CHROMA_RGBC:
                if (length == 8) {
                    // wrap sets the position to offset, so the getChar calls in
                    // processChromaReading start at the packet's first byte. The little-endian
                    // order is applied before any value is read.
                    ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
                    processChromaReading(buffer.order(ByteOrder.LITTLE_ENDIAN));
                    return true;
                }
                break;
            case PrefixByteCodes.CHROMA_CAL:
                if (length == 8) {
                    // The packet is consumed with only a console notice; no calibration data is
                    // taken from it.
                    System.out.println("Chroma_CAL is outdated please update your firmware.");
                    return true;
                }
                break;
            case PrefixByteCodes.CHROMA_TEMP:
                if (length == 4) {
                    processChromaTempReading(data, offset);
                    return true;
                }
                break;
            case PrefixByteCodes.CHROMA_8_SENSE:
                if (length == 18) {
                    processChroma8SenseReading(data, offset);
                    return true;
                }
            default:
                return true;
        }
        return false;
    }

    protected void processChroma8SenseReading(byte[] data, int offset) {
        System.out.println("8 Sense is currently not supported....");
    }

    protected void processChromaTempReading(byte[] data, int index) {
        // Reads the four bytes at index as a little-endian float.
        float temp = ByteUtilities.byteArrayToFloatLE(data, index);
        DefaultNotifier.instance().dispatchDidChromaTempReceived(this, temp);
    }

    protected void processChromaReading(@NotNull ByteBuffer data) {

        // The packet is read as four little-endian unsigned 16-bit values. The first is skipped,
        // and the next three are passed as r, g and b.
        if (requestingWhitePointCalibration.get()) {
            // skip the first value
            data.getChar();
            this.requestWhitePointCal(data.getChar(), data.getChar(), data.getChar());
            return;
        }

        ColorSense sense;

        if (this.useWhitePointRatio.get()) {
            // For example, with a ratio of 1.25 and a black-point red sense of 20, a raw value of
            // 800 becomes 800 × 1.25 − 20 = 980, kept as a double. The first value passes through
            // unscaled.
            sense = new ColorSense((int) data.getChar(),
                    data.getChar() * whitePointRatio[0] - this.getChromaModuleInfo().getBlackPoint().getRedSense().intValue(),
                    data.getChar() * whitePointRatio[1] - this.getChromaModuleInfo().getBlackPoint().getGreenSense().intValue(),
                    data.getChar() * whitePointRatio[2] - this.getChromaModuleInfo().getBlackPoint().getBlueSense().intValue(),
                    "Raw Sense with Whitepoint");
        } else {
            sense = new ColorSense((int) data.getChar(),
                    (int) data.getChar(),
                    (int) data.getChar(),
                    (int) data.getChar(),
                    "Raw Sense");
        }

        // The module info goes out unchanged unless use_no_lut_adjustment asks for the copy with 0
        // as its first argument.
        ChromaModuleInfo info = mChromaModuleInfo;
        if (this.use_no_lut_adjustment) {
            info = new ChromaModuleInfo(0 ,this.getSerialNumber(), mChromaModuleInfo.getModel(), mChromaModuleInfo.getCalibrationList());
        }


        sendToChromaService(sense, info);

        if (this.use_no_lut_adjustment) {
            if (!this.mChromaModuleInfo.getModel().equals("1.0")) {
                this.use_no_lut_adjustment = false;
            }
        }
    }

    private void sendToChromaService(final ColorSense colorSense, final ChromaModuleInfo info) {
        // Re-posts itself through DefaultNotifier when not on the main thread, so the Message and
        // Bundle are only ever built on the main thread.
        if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            ((DefaultNotifier) DefaultNotifier.instance()).post(new Runnable() {
                @Override
                public void run() {
                    sendToChromaService(colorSense,info);
                }
            });
            return;
        }

        // The message code is 1 for a plain sense value and 2 when a colour set is pending.
        final Message message = Message.obtain(null, mChromaMatchColorSet == null ? 1 : 2);
        final Bundle b = new Bundle();
        b.putParcelable(ColorSense.class.getName(), colorSense);
        b.putParcelable(ChromaModuleInfo.class.getName(), info);
        if (mChromaMatchColorSet != null) {
            b.putInt("RealChromaBatchNumber", this.mChromaModuleInfo.getBatch());
            b.putInt("MaxMatches", this.mMaxNumberOfChromaMatches);
            b.putParcelable(ColorSet.class.getName(), mChromaMatchColorSet);
            // Clearing the set means only this one message carries it; later readings go as plain
            // sense values.
            this.mChromaMatchColorSet = null;
        }

        message.setData(b);
        // responses from the chroma service are delivered to this handler
        message.replyTo = new Messenger(new InternalChromaResponseHandler());

        try {
            // A RemoteException is only logged: the reading is dropped and nothing is dispatched.
            NodeApplication.getChromaServiceClient().getChromaServiceMessenger().send(message);
        }
        catch (RemoteException e) {
            Log.e("Node.Android.Framework", "Unable to send raw values to Chroma service", e);
        }
    }
}
