/*
 * Defines the central event hub for node devices and their sensor modules: code that decodes
 * device traffic calls the dispatch methods, and application code registers typed listeners
 * through the add and remove methods. The interface holds no state itself; which listeners a
 * dispatch reaches and what the boolean registration results mean depend on the implementing
 * class. Most events are keyed by the sending device or sensor object, but several chroma match,
 * vendor, reading and setup events carry module info, colour sets or plain strings instead.
 */
package com.welnemex.framework.dispatcher;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.node.BarCodeScanner;
import com.welnemex.framework.node.BaseSensor;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.ClimaSensor;
import com.welnemex.framework.node.DataLogSetting;
import com.welnemex.framework.node.GPSSensor;
import com.welnemex.framework.node.IOSensor;
import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.OxaSensor;
import com.welnemex.framework.node.ThermaSensor;
import com.welnemex.framework.node.ThermocoupleSensor;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public interface Notifier {

    /**
     * The match-related dispatch methods further down identify their source by ChromaModuleInfo or
     * ColorSet rather than by a ChromaDevice.
     */
    boolean addChromaMatchListener(ChromaDevice.ChromaMatchListener listener);

    boolean removeChromaMatchListener(ChromaDevice.ChromaMatchListener listener);

    /**
     * The reading is typed SensorReading<String>, so the scanned content is passed as text rather
     * than raw bytes.
     */
    void dispatchBarCodeScanned(BarCodeScanner sender, SensorReading<String> reading);

    void dispatchChromaMatchFailure(ChromaModuleInfo info, ColorSet colorSet);

    /**
     * IO events carry raw bytes, such as an irq code, a pin byte or a threshold array, rather than
     * typed readings, so listeners must interpret the bit layout themselves.
     */
    void dispatchIRQTransmitted(IOSensor sender, byte irq);

    void dispatchA2DTransmitted(IOSensor sender, byte a0_or_a1, float value);

    void dispatchByteThresholdReceived(IOSensor sender, byte[] data);

    void dispatchPinStatus(IOSensor sender, byte d7_to_d0);

    boolean addIOListener(IOSensor.IOEventListener listener);

    boolean removeIOListener(IOSensor.IOEventListener listener);

    /**
     * Module, submodule, battery, quiet mode and firmware updates pass only the sender; no value
     * travels with the call, so receivers must obtain the new state elsewhere, for example from
     * the NodeDevice.
     */
    void dispatchModulesUpdate(NodeDevice sender);

    void dispatchSubModuleUpdate(NodeDevice sender);

    void dispatchBatteryUpdate(NodeDevice sender);

    /**
     * The ModuleLocation argument identifies which module's serial is being reported; the serial
     * itself is not passed.
     */
    void dispatchSerial(NodeDevice sender, NodeEnums.ModuleLocation location);

    void dispatchQuietMode(NodeDevice sender);

    void dispatchFirmwareVersion(NodeDevice sender);

    /**
     * Setup progress arrives as free text with no device argument, so this call alone does not
     * tell which node it came from.
     */
    void dispatchOnNodeSetupUpdate(String update);

    /**
     * Within the connection lifecycle group, only the failure case carries the Exception that
     * caused it.
     */
    void dispatchOnConnectFailed(NodeDevice nodeDevice, Exception e);

    void dispatchOnConnected(NodeDevice nodeDevice);

    void dispatchOnDisconnect(NodeDevice nodeDevice);

    void dispatchOnInitCommunicationCompleted(NodeDevice nodeDevice);

    void dispatchOnDiscovery(NodeDevice nodeDevice);

    void dispatchOnConnecting(NodeDevice nodeDevice);

    void dispatchModelReceived(NodeDevice nodeDevice);

    /**
     * The boolean is the only outcome detail passed for a white point calibration.
     */
    void dispatchChromaDidCompleteWithWhitePointCal(ChromaDevice sender, boolean success);

    /**
     * Crypto transmit hands over its payload as a ByteBuffer, while crypto receipt reports only
     * block and part bytes, not the data.
     */
    void dispatchCryptoDidTransmit(NodeDevice sender, ByteBuffer reading);

    void dispatchCryptoDataReceived(NodeDevice sender, byte block, byte part);

    /**
     * A successful vendor lookup delivers the vendor together with its colour sets; a registration
     * failure reports only the vendor code and a message string.
     */
    void dispatchChromaMatchVendorInfomationFound(ChromaMatchVendor vendor, List<ColorSet> colorSets);

    void dispatchChromaMatchVendorRegistrationFailure(String vendorCode, String resonMsg);

    /**
     * Chroma readings are keyed by module info, while temperature and calibration events are keyed
     * by the ChromaDevice.
     */
    void dispatchDidChromaReadingReceived(ChromaModuleInfo info, VTRGBCReading reading);

    void dispatchDidChromaTempReceived(ChromaDevice sender, float temprature);

    /**
     * Baseline and live oxa values share the same SensorReading<Float> type, so the method called
     * is what distinguishes them.
     */
    void dispatchOxaBaseline(OxaSensor sender, SensorReading<Float> reading);

    void dispatchOxaReadingDidUpdate(OxaSensor sender, SensorReading<Float> reading);

    /**
     * Orientation is dispatched in two forms, VTQuatReading and VTYPRReading, through separate
     * calls.
     */
    void dispatchORIDidUpdate(MotionSensor sender, VTQuatReading reading);

    void dispatchYPRreading(MotionSensor sender, VTYPRReading reading);

    /**
     * The boolean state is the only detail passed with a button event.
     */
    void dispatchButtonDidPressed(NodeDevice sender, boolean state);

    void dispatchClimaLightReading(ClimaSensor sender, SensorReading<Float> reading);

    void dispatchClimaHumidityReading(ClimaSensor sender, SensorReading<Float> reading);

    /**
     * Pressure is the one clima reading typed Integer while the other three are Float, so
     * listeners must not assume a single numeric type.
     */
    void dispatchClimaPressureReading(ClimaSensor sender, SensorReading<Integer> reading);

    void dispatchClimaTemperatureReading(ClimaSensor sender, SensorReading<Float> reading);

    void dispatchThermaReading(ThermaSensor sender, SensorReading<Float> reading);

    /**
     * Accelerometer, magnetometer and gyroscope share MotionReading, so the dispatch method chosen
     * is what tells their data apart.
     */
    void dispatchAccelReading(MotionSensor sender, MotionReading reading);

    void dispatchMagnetometerReading(MotionSensor sender, MotionReading reading);

    void dispatchGyroscopeReading(MotionSensor sender, MotionReading reading);

    void dispatchThermaCoupleReading(ThermocoupleSensor sender, SensorReading<Float> reading);

    /**
     * Entry count and free space arrive as ints, the period as a single byte, and allowed status
     * and status carry only the sender.
     */
    void dispatchDataLogEntryCount(NodeDevice sender, int reading);

    void dispatchDataLogCompleted(NodeDevice sender, DataLogSetting.Operation operation);

    void dispatchDataLogDidTransmitFreeSpace(NodeDevice sender, int reading);

    void dispatchDataLogPeriod(NodeDevice sender, byte reading);

    void dispatchDataLogAllowedStatus(NodeDevice sender);

    void dispatchDataLogStatus(NodeDevice sender);

    /**
     * There are two GPS update forms. This one takes double latitude and longitude plus speed and
     * heading. dispatchGpsDidUpdate takes floats with fix type and satellite count. The two names
     * differ only in letter case.
     */
    void dispatchGPSDidUpdate(GPSSensor sender, double latitude, double longitude, float speed, float heading);

    void dispatchGpsDidUpdate(GPSSensor sender, byte numberSatellites, float hdop, float altitude, float wgs84_minus_altitude, byte fixtype);

    void dispatchGpsNoFix(GPSSensor sender);

    /**
     * Add and remove pairs for each listener type follow; all of them return boolean except the
     * motion event pair, which returns void.
     */
    boolean addSensorDetectorListener(NodeDevice.SensorDetector listener);

    boolean removeSensorDetectorListener(NodeDevice.SensorDetector listener);

    void dispatchSensorConnected(NodeDevice sender, BaseSensor module);

    void dispatchSensorRemoved(NodeDevice sender, BaseSensor module);

    void dispatchNodeInitFailed(NodeDevice sender);

    boolean addStatusListener(NodeDevice.StatusListener listener);

    boolean removeStatusListener(NodeDevice.StatusListener listener);

    boolean addConnectionListener(NodeDevice.ConnectionListener listener);

    boolean removeConnectionListener(NodeDevice.ConnectionListener listener);

    boolean addDataLoggingListener(DataLogSetting.DataLoggingListener listener);

    boolean removeDataLoggingListener(DataLogSetting.DataLoggingListener listener);

    boolean addThermaCoupleListener(ThermocoupleSensor.ThermaCoupleListener listener);

    boolean removeThermaCoupleListener(ThermocoupleSensor.ThermaCoupleListener listener);

    boolean addGPSListener(GPSSensor.GPSListener listener);

    boolean removeGPSListener(GPSSensor.GPSListener listener);

    boolean addChromaCalibrationListener(ChromaDevice.ChromaCalibrationResult listener);

    boolean removeChromaCalibrationListener(ChromaDevice.ChromaCalibrationResult listener);

    boolean addChromaListener(ChromaDevice.ChromaListener listener);

    boolean removeChromaListener(ChromaDevice.ChromaListener listener);

    /**
     * Button listener removal exists twice, here and as removeListener below, and both take
     * NodeDevice.ButtonListener.
     */
    boolean removeButtonListener(NodeDevice.ButtonListener listener);

    boolean removeCryptoListener(NodeDevice.CryptoDataListener listener);

    boolean addCryptoListener(NodeDevice.CryptoDataListener listener);

    boolean addBarCodeScannerListener(BarCodeScanner.BarCodeScannerListener listener);

    boolean removeBarCodeScannerListener(BarCodeScanner.BarCodeScannerListener listener);

    boolean addAccelerometerListener(MotionSensor.AccelerometerListener listener);

    boolean removeAccelerometerListener(MotionSensor.AccelerometerListener listener);

    boolean removeAHRSListener(MotionSensor.OrientationListener listener);

    boolean addAHRSListener(MotionSensor.OrientationListener listener);

    boolean addButtonListener(NodeDevice.ButtonListener listener);

    boolean removeListener(NodeDevice.ButtonListener listener);

    boolean addClimaHumidityListener(ClimaSensor.ClimaHumidityListener listener);

    boolean removeClimaHumidityListener(ClimaSensor.ClimaHumidityListener listener);

    boolean addClimaLightListener(ClimaSensor.ClimaLightListener listener);

    boolean removeClimaLightListener(ClimaSensor.ClimaLightListener listener);

    boolean addClimaPressureListener(ClimaSensor.ClimaPressureListener listener);

    boolean removeClimaPressureListener(ClimaSensor.ClimaPressureListener listener);

    boolean addClimaTemperatureListener(ClimaSensor.ClimaTemperatureListener listener);

    boolean removeClimaTemperatureListener(ClimaSensor.ClimaTemperatureListener listener);

    boolean addGyroscopeListener(MotionSensor.GyroscopeListener listener);

    boolean removeGyroscopeListener(MotionSensor.GyroscopeListener listener);

    boolean addMagnetometerListener(MotionSensor.MagnetometerListener listener);

    boolean removeMagnetometerListener(MotionSensor.MagnetometerListener listener);

    boolean addOxaListener(OxaSensor.OxaListener listener);

    boolean removeOxaListener(OxaSensor.OxaListener listener);

    boolean removeThermaListener(ThermaSensor.ThermaListener listener);

    boolean addThermaListener(ThermaSensor.ThermaListener listener);

    void dispatchModuleVersions(NodeDevice sender);

    /**
     * Unlike the other registration methods, these return void, so the caller gets no result to
     * check.
     */
    void addMotionEventCodeListener(MotionSensor.MotionEventListener listener);

    void removeMotionEventCodeListener(MotionSensor.MotionEventListener listener);

    void dispatchMotionEventUpdate(MotionSensor sender, MotionSensor.EventCode eventCode);

    /**
     * Match results bundle the module info, the reading that was matched and the list of candidate
     * colours.
     */
    void dispatchChromaMatchResults(ChromaModuleInfo moduleInfo, VTRGBCReading reading, List<ChromaMatchColor> matches);

    void dispatchFirmwareVersionUpdate(NodeDevice sender);

    void dispatchPairingFailure(NodeDevice sender);

    /**
     * Takes an ArrayList rather than a List, so callers holding another List type must copy it
     * into an ArrayList first.
     */
    void dispatchLabMatchComplete(ColorSet set, ColorConverter.Lab lab,  ArrayList<ChromaMatchColor> matches);
}
