package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.TimeStampReading;

import java.util.Date;
import java.util.EventListener;

/**
 * <p>Represents an OXA sensor module.</p>
 */
public class OxaSensor
        extends BaseSensor
        implements SensorAttributes.Streamable {

    /**
     * Set by setStreamModeOxa as soon as a start or stop is requested, before the command is sent.
     * No reply from the sensor changes it.
     */
    private boolean isStreaming;

    public interface OxaListener extends EventListener {
        void onOxaUpdate(OxaSensor sender, SensorReading<Float> reading);

        void onOxaBaselineUpdate(OxaSensor sender, SensorReading<Float> reading);
    }

    /**
     * Set once in the constructor. Every command string this sensor sends goes through it.
     */
    private final CommunicationController controller;

    // Enums
    public enum TiaGainSetting {
        /**
         * Each constant's ordinal is sent as the gain field, shifted left by 2 in the first
         * settings byte, so reordering or inserting constants changes what the sensor receives.
         */
        VTOxaTiaGainSettingExt,
        VTOxaTiaGainSetting2p75,
        VTOxaTiaGainSetting3p5,
        VTOxaTiaGainSetting7,
        VTOxaTiaGainSetting14,
        VTOxaTiaGainSetting35,
        VTOxaTiaGainSetting120,
        VTOxaTiaGainSetting350,
        VTOxaTiaGainSettingC02;

        public float toConversionUnit() {
            switch (this) {
                // Setting350 and SettingC02 have no case of their own, so they reach the default
                // and return 1.
                case VTOxaTiaGainSettingExt:
                    return 120000;
                case VTOxaTiaGainSetting2p75:
                    return 2750;
                case VTOxaTiaGainSetting3p5:
                    return 3500;
                case VTOxaTiaGainSetting7:
                    return 7000;
                case VTOxaTiaGainSetting14:
                    return 14000;
                case VTOxaTiaGainSetting35:
                    return 35000;
                case VTOxaTiaGainSetting120:
                    return 120000;
                default:
                    return 1;

            }
        }
    }

    /**
     * The ordinal fills the two low bits of the first settings byte, so at most four constants
     * fit.
     */
    public enum RLoadSetting {VTOxaRLoadSetting10, VTOxaRLoadSetting33, VTOxaRLoadSetting50, VTOxaRLoadSetting100}

    /**
     * The ordinal becomes bit 7 of the second settings byte.
     */
    public enum REfSourceSetting {VTOxaRefSourceSettingInternal, VTOxaRefSourceSettingExternal}

    /**
     * The ordinal becomes bits 5 and 6 of the second settings byte.
     */
    public enum IntZSetting {VTOxaIntZSetting20, VTOxaIntZSetting50, VTOxaIntZSetting67, VTOxaIntZSettingBypass}

    /**
     * The ordinal becomes bit 4 of the second settings byte.
     */
    public enum BiasSignSetting {VTOxaBiasSignSettingNegative, VTOxaBiasSignSettingPositive}

    /**
     * The ordinal becomes bit 7 of the third settings byte.
     */
    public enum ShortingEftSetting {VTOxaShortingEFTSettingDisabled, VTOxaShortingEFTSettingEnabled}

    public enum BiasValueSetting {
        /**
         * The ordinal (0 to 13), not the number in the name, fills the low four bits of the second
         * settings byte. More than 16 constants would run into the bias sign bit.
         */
        VTOxaBiasValueSetting0,
        VTOxaBiasValueSetting1,
        VTOxaBiasValueSetting2,
        VTOxaBiasValueSetting4,
        VTOxaBiasValueSetting6,
        VTOxaBiasValueSetting8,
        VTOxaBiasValueSetting10,
        VTOxaBiasValueSetting12,
        VTOxaBiasValueSetting14,
        VTOxaBiasValueSetting16,
        VTOxaBiasValueSetting18,
        VTOxaBiasValueSetting20,
        VTOxaBiasValueSetting22,
        VTOxaBiasValueSetting24
    }

    public enum OpModeSetting {
        /**
         * These are not sent by ordinal. setStreamMode maps them to the codes 1, 3, 6 and 7.
         */
        VTOxaOpModeSetting2LeadGalvanic,
        VTOxaOpModeSetting3LeadAmperometric,
        VTOxaOpModeSettingTempMeasureTiaOff,
        VTOxaOpModeSettingTempMeasureTiaOn
    }

    /**
     * Tests whether a Module Type and Sub-Type combination represent
     * an OXA sensor module.
     *
     * @param modType The Module Type.
     * @param type    The Module Sub-Type.
     * @return Whether the combination represents an OXA module.
     */
    public static boolean containsOxaSubModule(NodeEnums.ModuleType modType, NodeEnums.ModuleSubType type) {
        // A matching sub-type is not enough on its own; the same sub-type under any other module
        // type is rejected.
        if (modType == NodeEnums.ModuleType.OXA) {
            return containsOxaSubModule(type);
        } else {
            return false;
        }
    }

    /**
     * Tests whether the supplied sub-type represents a known OXA module.
     *
     * @param type The Module sub-type.
     * @return Whether the sub-type represents an OXA Sensor.
     */
    private static boolean containsOxaSubModule(NodeEnums.ModuleSubType type) {
        return (
                (type == NodeEnums.ModuleSubType.CO) || (type == NodeEnums.ModuleSubType.CL2) ||
                        (type == NodeEnums.ModuleSubType.SO2) || (type == NodeEnums.ModuleSubType.NO2) ||
                        (type == NodeEnums.ModuleSubType.H2S) || (type == NodeEnums.ModuleSubType.NO) ||
                        (type == NodeEnums.ModuleSubType.CO2)
        );
    }

    /*
     * This constructor is package private and available
     * only to the framework classes.
     */
    OxaSensor(CommunicationController communication, NodeEnums.ModuleLocation port,
              NodeEnums.ModuleSubType type, String serial) {
        super(port, serial, NodeEnums.ModuleType.OXA, type);
        // This is assigned before loadDefaults, because loadDefaults sends a baseline request
        // through the controller.
        this.controller = communication;
        // The check can only come after super(), so an invalid sub-type fails after the base state
        // is built but before any command is sent.
        if (!containsOxaSubModule(type)) {
            throw new IllegalArgumentException("Module Sub Type is not an OXA Sub Type.");
        }
        // For every sub-type except CO2, this sends a baseline request during construction.
        loadDefaults();
    }

    // Sensor-specific attributes.
    private TiaGainSetting tiaGainSetting;
    private IntZSetting intZSetting;
    private REfSourceSetting refSourceSettings;
    private BiasSignSetting biasSignSetting;
    private BiasValueSetting biasValueSetting;
    private RLoadSetting rloadSetting;
    private OpModeSetting opModeSetting;
    private ShortingEftSetting shortingEftSetting;
    private float oxaResponse;
    private float oxaBaseline;

    /**
     * Gets the Transimpedance Amplifier gain setting
     */
    public TiaGainSetting getTiaGainSetting() {
        return tiaGainSetting;
    }

    /**
     * Gets the Internal Zero setting
     */
    public IntZSetting getIntZSetting() {
        return intZSetting;
    }

    /**
     * Gets the Reference Source setting
     */
    public REfSourceSetting getRefSourceSetting() {
        return refSourceSettings;
    }

    /**
     * Gets the Bias Sign Setting
     */
    public BiasSignSetting getBiasSignSetting() {
        return biasSignSetting;
    }

    /**
     * Gets the Bias Value setting
     */
    public BiasValueSetting getBiasValueSetting() {
        return biasValueSetting;
    }

    /**
     * Gets the Reference Load setting.
     */
    public RLoadSetting getRloadSetting() {
        return rloadSetting;
    }

    /**
     * Gets the Operational Mode.
     */
    public OpModeSetting getOpModeSetting() {
        return opModeSetting;
    }

    /**
     * Gets the Shorting-EFT setting.
     */
    public ShortingEftSetting getShortingEftSetting() {
        return shortingEftSetting;
    }

    /**
     * <p>Gets the correction factor which will
     * be used to normalize the incoming signal into PPM units.</p>
     *
     * @return The correction factor.
     */
    public float getResponse() {
        return oxaResponse;
    }

    /**
     * <p>Set the correction factor to convert incoming additional sensor units
     * into PPM units.</p>
     *
     * @param oxaResponse The conversion amount.
     */
    void setResponse(float oxaResponse) {
        this.oxaResponse = oxaResponse;
    }

    /**
     * Gets the additional sensor Baseline.
     */
    public float getBaseline() {
        return oxaBaseline;
    }

    /**
     * <p>Set the baseline correction for incoming sensor reading.</p>
     *
     * @param oxaBaseline The correction amount.
     */
    void setBaseline(float oxaBaseline) {
        this.oxaBaseline = oxaBaseline;
    }

    /**
     * Sets the streaming mode using the current sensor settings.
     *
     * @param oxaMode start or stop streaming.
     * @param period  The period Rate to render stream results.
     * @param life    The life Rate to render stream results.
     */
    public void setStreamMode(boolean oxaMode, int period, int life) {
        // The value stays 0 if no case matches. A null mode throws NullPointerException at the
        // switch.
        short op_mode = 0;
        switch (getOpModeSetting()) {
            case VTOxaOpModeSetting2LeadGalvanic:
                op_mode = 0x01;
                break;
            case VTOxaOpModeSetting3LeadAmperometric:
                op_mode = 0x03;
                break;
            case VTOxaOpModeSettingTempMeasureTiaOff:
                op_mode = 0x06;
                break;
            case VTOxaOpModeSettingTempMeasureTiaOn:
                op_mode = 0x07;
                break;
            default:
                break;
        }
        // The baseline request is sent before the start command, so the controller receives both
        // in that order.
        if (oxaMode) requestBaseline();
        // Only the internal zero setting may be null, since the CO2 defaults leave it unset; it is
        // then sent as -1. Any other null setting throws NullPointerException here.
        setStreamModeOxa(oxaMode, (short) getTiaGainSetting().ordinal(), (short) getRloadSetting().ordinal(),
                (short) getRefSourceSetting().ordinal(), (getIntZSetting() == null) ? -1 : (short) getIntZSetting().ordinal(),
                (short) getBiasSignSetting().ordinal(), (short) getBiasValueSetting().ordinal(),
                (short) getShortingEftSetting().ordinal(), op_mode, period, life);
    }

    /**
     * Sets the streaming mode at a rate defined by the period param.
     *
     * @param oxaMode         start or stop streaming.
     * @param tia_gain        Transimpedance amp gain Settings.
     * @param rload           Reference resistor load setting.
     * @param ref_source      Reference Source Setting.
     * @param int_z           Internal Zero Setting.
     * @param bias_sign       Bias Sign Setting.
     * @param bias            Bias Value Setting.
     * @param fet_short       Shorting EFT Setting.
     * @param op_mode         Operational Mode.
     * @param period    The period Rate to render stream results.
     * @param life      The life Rate to render stream results.
     */
    public void setStreamModeOxa(boolean oxaMode, short tia_gain, short rload, short ref_source, short int_z, short bias_sign,
                                 short bias, short fet_short, short op_mode, int period, int life) {
        isStreaming = oxaMode;
        // Both rates are clamped to 0..32767 (Short.MAX_VALUE) and written as decimal text. For
        // example, a period of 40000 is sent as 32767.
        if (period < 0) {
            period = 0;
        } else if (period > Short.MAX_VALUE) {
            period = Short.MAX_VALUE;
        }

        if (life < 0) {
            life = 0;
        } else if (life > Short.MAX_VALUE) {
            life = Short.MAX_VALUE;
        }

        if (oxaMode) {
            StringBuilder command = new StringBuilder("$OXA,");
            // PortA and PortB already have ordinals 1 and 2 (Motion is 0), the 1-based port OXA wants.
            command.append(getConnectedPort().ordinal() + ",");
            // Byte 1; tia gain and rload
            command.append((tia_gain << 2) | rload);
            command.append(",");
            // Byte 2; internal zero and bias voltage. The internal zero keeps to its two bits, so an
            // unset one (-1) fills them without turning the byte negative.
            command.append((ref_source << 7) | ((int_z & 0x03) << 5) | (bias_sign << 4) | bias);
            command.append(",");
            // Byte 3; Shorting FET setting and operational mode.
            command.append((fet_short << 7) | op_mode);
            command.append(",");
            command.append(period + "," + life + "$");
            controller.sendString(command.toString());

        } else {
            // The stop command carries no port and no settings.
            controller.sendString("$OXA,0$");
        }
    }

    //region CO2 Module CALIBRATION.
    /**
     * <p>Receives status updates of a CO2 calibration.</p>
     */
    public interface C02CalibrationListener extends EventListener {
        void onStatusUpdate(OxaSensor sender, CO2CalibrationStatusCode code);

        enum CO2CalibrationStatusCode {Unknown, Success, Fail, InProgress}
    }

    /**
     * Only one listener is held. Setting a new one replaces the old one, and null turns status
     * callbacks off.
     */
    private C02CalibrationListener oxaCalibrationListener;

    public void setOxaCalibrationListener(C02CalibrationListener listener) {
        oxaCalibrationListener = listener;
    }

    /**
     * requests CO2 background calibration.
     */
    public void requestCO2BackgroundCalibration() {
        controller.sendString("$OXACO2BGCAL$");
    }

    /**
     * requests CO2 Nitrogen calibration
     */
    public void requestC02NitroCalibration() {
        controller.sendString("$OXACO2NCAL$");
    }

    /**
     * Cancel C02 calibratrion
     */
    public void cancelC02Calibration() {
        controller.sendString("$OXACO2BGCALCANCEL$");
    }
    //endregion

    /**
     * Requests the Baseline for the OXA Sensor from the Hardware.
     * A listener must be registered to receive the response.
     */
    public void requestBaseline() {
        // The port is sent 0-based here (PortA 0, PortB 1), unlike the 1-based port in the $OXA
        // stream command. The reply is handled by processOxaBaseline.
        controller.sendString("$OXABP?," + (getConnectedPort().ordinal() - 1) + "$");
    }

    /**
     * Based on the module sub-type, this method loads the default AFE settings and response factor.
     */
    public void loadDefaults() {
        // This fills the settings for each sub-type the constructor accepts. Calling it again
        // overwrites any earlier values and sends another baseline request.
        switch (getSubtype()) {
            case CO: {
                tiaGainSetting = TiaGainSetting.VTOxaTiaGainSetting35;
                intZSetting = IntZSetting.VTOxaIntZSetting20;
                refSourceSettings = REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                setResponse(39);
                requestBaseline();
            }
            break;
            case CL2: {
                tiaGainSetting = TiaGainSetting.VTOxaTiaGainSetting120;
                intZSetting = IntZSetting.VTOxaIntZSetting67;
                refSourceSettings = REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                setResponse(-200);
                requestBaseline();
            }
            break;
            case SO2: {
                tiaGainSetting = TiaGainSetting.VTOxaTiaGainSetting350;
                intZSetting = IntZSetting.VTOxaIntZSetting20;
                refSourceSettings = REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                setResponse(265);
                requestBaseline();
            }
            break;
            case NO2: {
                tiaGainSetting = TiaGainSetting.VTOxaTiaGainSetting120;
                intZSetting = IntZSetting.VTOxaIntZSetting20;
                refSourceSettings = REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                setResponse(-350);
                requestBaseline();
            }
            break;
            case H2S: {
                tiaGainSetting = TiaGainSetting.VTOxaTiaGainSetting350;
                intZSetting = IntZSetting.VTOxaIntZSetting67;
                refSourceSettings = REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                // H2S sets no response factor, so it keeps its previous value, which is 0 on a new
                // sensor.
                requestBaseline();
            }
            break;
            case NO: {
                tiaGainSetting = TiaGainSetting.VTOxaTiaGainSetting35;
                intZSetting = IntZSetting.VTOxaIntZSetting20;
                refSourceSettings = REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                setResponse(625);
                requestBaseline();
            }
            break;
            case CO2: {
                // CO2 leaves intZSetting unset and sends no baseline request. On a new sensor
                // setStreamMode therefore sends int_z as -1.
                tiaGainSetting = TiaGainSetting.VTOxaTiaGainSettingC02;
                refSourceSettings = REfSourceSetting.VTOxaRefSourceSettingExternal;
                biasSignSetting = BiasSignSetting.VTOxaBiasSignSettingPositive;
                biasValueSetting = BiasValueSetting.VTOxaBiasValueSetting0;
                rloadSetting = RLoadSetting.VTOxaRLoadSetting10;
                opModeSetting = OpModeSetting.VTOxaOpModeSetting3LeadAmperometric;
                shortingEftSetting = ShortingEftSetting.VTOxaShortingEFTSettingDisabled;
                setResponse(2.6499894E09F);
            }
            break;
        }
    }

    /*
     * Sets the baseline reading for the Additional Sensor on Port A / B to 'newBaseline', then reads the value from the Hardware.
     *
     * @param newBaseline float
     */
    public void requestsetBaseline(float newBaseline) {
        // The port is 0-based, as in requestBaseline. The float is written in Java's default
        // float-to-string form.
        controller.sendString("$OXABP," + (getConnectedPort().ordinal() - 1) + "," + newBaseline + "$");
        requestBaseline(); // Sends a request to the firmware, the 'onOxaBaselineUpdate' callback should be fired with the response.
    }

    @Override
    public boolean isStreaming() {
        return isStreaming;
    }

    @Override
    public void startSensor() {
        // A period and life of 0 pass through the clamping unchanged.
        setStreamMode(true, 0, 0);
    }

    @Override
    public void stopSensor() {
        setStreamMode(false, 0, 0);
    }

    @Override
    boolean processData(byte header, byte[] data, int offset, int length) {
        // Only a reading or baseline packet of the wrong length returns false. Unknown headers and
        // status packets of any length return true.
        boolean wasLoaded = true;
        switch (header) {
            case PrefixByteCodes.OXA_READING_LEGACY:
            case PrefixByteCodes.OXA_READING_PORT_A:
            case PrefixByteCodes.OXA_READING_PORT_B:
                // Readings and baselines are each one 4-byte little-endian float.
                if (length == 4) {
                    processOxaReading(data, offset);
                } else {
                    wasLoaded = false;
                }
                break;
            case PrefixByteCodes.OXA_BASELINE_LEGACY:
            case PrefixByteCodes.OXA_BASELINE_PORT_A:
            case PrefixByteCodes.OXA_BASELINE_PORT_B:
                if (length == 4) {
                    processOxaBaseline(data, offset);
                } else {
                    wasLoaded = false;
                }
                break;
            case PrefixByteCodes.OXA_STATUS:
                if (length == 1) {
                    processStatus(data, offset);
                }
                break;
        }
        return wasLoaded;
    }

    private void processStatus(byte[] data, int offset) {
        byte statusCode = data[offset];

        // The status byte is used directly as an ordinal: 0 Unknown, 1 Success, 2 Fail, 3
        // InProgress. Any other value throws ArrayIndexOutOfBoundsException before the listener is
        // called.
        C02CalibrationListener.CO2CalibrationStatusCode code = C02CalibrationListener.CO2CalibrationStatusCode.values()[statusCode];
        if (oxaCalibrationListener != null) {
            oxaCalibrationListener.onStatusUpdate(OxaSensor.this, code);
        }

    }

    protected void processOxaBaseline(byte[] data, int offset) {
        // The baseline is stored before dispatch, so a listener that calls getBaseline sees the
        // new value.
        oxaBaseline = ByteUtilities.byteArrayToFloatLE(data, offset);
        SensorReading<Float> baseline_reading =
                new SensorReading<>(oxaBaseline, new Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST);
        DefaultNotifier.instance().dispatchOxaBaseline(this, baseline_reading);
    }

    protected void processOxaReading(byte[] data, int offset) {
        // The raw value is dispatched as received; the response and baseline are not applied here.
        float reading = ByteUtilities.byteArrayToFloatLE(data, offset);
        SensorReading<Float> oxa_reading =
                new SensorReading<>(reading, new Date(), TimeStampReading.TIME_STAMP_SOURCE_HOST);
        DefaultNotifier.instance().dispatchOxaReadingDidUpdate(this, oxa_reading);
    }
}
