/*
 * Keeps one process-wide registry of listener sets, one set per kind of node, sensor, data-log, IO
 * and chroma event, and sends each dispatched event to every listener in the matching set.
 * Registration methods add to or remove from a set. Each dispatch method uses one of three
 * delivery paths: it posts a loop to the main-thread Handler, queues it on a single background
 * thread, or calls the listeners directly on the caller's thread. Every set is a
 * CopyOnWriteArraySet, so listeners can be added or removed from any thread, even during a
 * dispatch loop, and each loop walks the snapshot taken when it started. Most loops catch each
 * listener's exception separately, so the remaining listeners still run.
 */
package com.welnemex.framework.dispatcher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default implementation of {@link Notifier} interface.
 */
public class DefaultNotifier implements Notifier {
    /**
     * Each listener set is final and created in the private constructor. A CopyOnWriteArraySet
     * ignores a second add of an equal listener, so a listener registered twice is still called
     * only once per event from that set.
     */
    @NotNull protected final Set<NodeDevice.ButtonListener> mButtonListeners;
    @NotNull protected final Set<NodeDevice.ConnectionListener> mConnectionListeners;
    @NotNull protected final Set<NodeDevice.StatusListener> mStatusListeners;
    @NotNull protected final Set<NodeDevice.CryptoDataListener> mCryptoListeners;
    /**
     * Holds plain calibration listeners and also ChromaListeners, because addChromaListener stores
     * into this same set. The reading and temperature dispatchers pick out ChromaListeners with an
     * instanceof test, while the white-point calibration dispatch reaches every entry.
     */
    @NotNull protected final Set<ChromaDevice.ChromaCalibrationResult> mChromaListeners;
    @NotNull protected final Set<ChromaDevice.ChromaMatchListener> mChromaMatchListeners;
    @NotNull protected final Set<ClimaSensor.ClimaTemperatureListener> mClimaTempListeners;
    @NotNull protected final Set<ClimaSensor.ClimaLightListener> mClimaLightListeners;
    @NotNull protected final Set<ClimaSensor.ClimaPressureListener> mClimaPressureListeners;
    @NotNull protected final Set<ClimaSensor.ClimaHumidityListener> mClimaHumidityListeners;
    @NotNull protected final Set<GPSSensor.GPSListener> mGPSListeners;
    @NotNull protected final Set<MotionSensor.AccelerometerListener> mAccelListeners;
    @NotNull protected final Set<MotionSensor.GyroscopeListener> mGyroscopeListeners;
    /**
     * Serves both the quaternion dispatch and the yaw-pitch-roll dispatch, so each orientation
     * listener receives both kinds of reading.
     */
    @NotNull protected final Set<MotionSensor.OrientationListener> mAHRSListeners;
    @NotNull protected final Set<MotionSensor.MagnetometerListener> mMagnetometerListeners;
    @NotNull protected final Set<OxaSensor.OxaListener> mOxaListeners;
    @NotNull protected final Set<ThermaSensor.ThermaListener> mThermaListeners;
    @NotNull protected final Set<ThermocoupleSensor.ThermaCoupleListener> mThermaCoupleListeners;
    @NotNull protected final Set<DataLogSetting.DataLoggingListener> mDataLogListeners;
    @NotNull protected final Set<BarCodeScanner.BarCodeScannerListener> mBarCodeScannerListeners;

    /**
     * Told when sensors are attached to or removed from a node; both of those events are delivered
     * on the main thread.
     */
    @NotNull protected final Set<NodeDevice.SensorDetector> mSensorDetectorListeners;
    @NotNull protected final Set<IOSensor.IOEventListener> mIOListeners;
    @NotNull protected final Set<MotionSensor.MotionEventListener> mMotionEventListeners;

    /**
     * Built when the class is first initialized. Instance field initializers run before the
     * constructor body, so the executor already exists when the constructor creates the sets and
     * the Handler.
     */
    private static final Notifier INSTANCE = new DefaultNotifier();

    /**
     * The single worker thread runs queued dispatches one at a time in submission order. Motion
     * readings and events therefore reach listeners in the order they were dispatched and never
     * overlap each other.
     */
    protected final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main Looper, so every Runnable posted through it runs on the UI thread in
     * posting order. This covers both post() and the main-thread dispatchers.
     */
    @NotNull private final Handler mHandler;

    /**
     * Private, so instance() is the only way to obtain the notifier; every set starts empty.
     */
    private DefaultNotifier() {
        mBarCodeScannerListeners = new CopyOnWriteArraySet<>();

        mCryptoListeners = new CopyOnWriteArraySet<>();
        mAccelListeners = new CopyOnWriteArraySet<>();
        mAHRSListeners = new CopyOnWriteArraySet<>();
        mButtonListeners = new CopyOnWriteArraySet<>();
        mChromaListeners = new CopyOnWriteArraySet<>();
        mClimaHumidityListeners = new CopyOnWriteArraySet<>();
        mClimaLightListeners = new CopyOnWriteArraySet<>();
        mClimaPressureListeners = new CopyOnWriteArraySet<>();
        mClimaTempListeners = new CopyOnWriteArraySet<>();
        mConnectionListeners = new CopyOnWriteArraySet<>();
        mDataLogListeners = new CopyOnWriteArraySet<>();
        mGPSListeners = new CopyOnWriteArraySet<>();
        mGyroscopeListeners = new CopyOnWriteArraySet<>();
        mMagnetometerListeners = new CopyOnWriteArraySet<>();
        mOxaListeners = new CopyOnWriteArraySet<>();
        mThermaListeners = new CopyOnWriteArraySet<>();
        mThermaCoupleListeners = new CopyOnWriteArraySet<>();
        mStatusListeners = new CopyOnWriteArraySet<>();
        mIOListeners = new CopyOnWriteArraySet<>();
        mSensorDetectorListeners = new CopyOnWriteArraySet<>();
        mMotionEventListeners = new CopyOnWriteArraySet<>();
        // Passing the main Looper explicitly ties the Handler to the UI thread no matter which
        // thread first loads the class.
        mHandler = new Handler(Looper.getMainLooper());
        mChromaMatchListeners = new CopyOnWriteArraySet<>();

    }

    
    /**
     * Queues work on the same single background thread as the motion dispatchers, so it runs in
     * order with them. If the executor refuses the task, the RejectedExecutionException is logged
     * at wtf level and the Runnable is dropped instead of being thrown to the caller.
     */
    public void submit(@NotNull final Runnable r){

        try {
            mExecutorService.submit(r);
        } catch (RejectedExecutionException ex) {
            Log.wtf("Node.Android.Framework", ex);
        }
    }
    /**
     * Runs r later on the main thread through mHandler. The caller does not wait, and the boolean
     * returned by Handler.post is discarded.
     */
    public void post(Runnable r){
        mHandler.post(r);
    }

    /**
     * Returns the one instance built at class initialization. Every caller gets the same object,
     * so all registrations and dispatches share the same sets.
     */
    @NotNull
    @SuppressWarnings("unused")
    public static Notifier instance(){
        return INSTANCE;
    }

    /**
     * Exposes the main-thread Handler, so other code can post work that runs in queue order with
     * this class's main-thread dispatches.
     */
    @NotNull
    public Handler getHandler(){
        return mHandler;
    }

    /**
     * Add methods pass through the Set result: true when the listener was newly stored, false when
     * an equal one was already present. Remove methods return false when the listener was not
     * registered.
     */
    @Override
    public boolean addStatusListener(@NotNull NodeDevice.StatusListener l) {
        return mStatusListeners.add(l);
    }

    @Override
    public boolean removeStatusListener(@NotNull NodeDevice.StatusListener l) {
        return mStatusListeners.remove(l);
    }

    @Override
    public boolean addConnectionListener(@NotNull NodeDevice.ConnectionListener l) {
        return mConnectionListeners.add(l);

    }

    @Override
    public boolean removeConnectionListener(@NotNull NodeDevice.ConnectionListener l) {

        return mConnectionListeners.remove(l);
    }

    @Override
    public boolean addDataLoggingListener(@NotNull DataLogSetting.DataLoggingListener l) {
        return mDataLogListeners.add(l);
    }

    @Override
    public boolean removeDataLoggingListener(@NotNull DataLogSetting.DataLoggingListener l) {
        return mDataLogListeners.remove(l);
    }

    @Override
    public boolean addThermaCoupleListener(@NotNull ThermocoupleSensor.ThermaCoupleListener l) {
        return mThermaCoupleListeners.add(l);
    }

    @Override
    public boolean removeThermaCoupleListener(@NotNull ThermocoupleSensor.ThermaCoupleListener l) {
        return mThermaCoupleListeners.remove(l);
    }

    @Override
    public boolean addGPSListener(@NotNull GPSSensor.GPSListener l) {
        return mGPSListeners.add(l);
    }

    @Override
    public boolean removeGPSListener(@NotNull GPSSensor.GPSListener l) {
        return mGPSListeners.remove(l);
    }


    @Override
    public boolean addChromaCalibrationListener(@NotNull ChromaDevice.ChromaCalibrationResult listener) {
        return mChromaListeners.add(listener);
    }

    @Override
    public boolean removeChromaCalibrationListener(@NotNull ChromaDevice.ChromaCalibrationResult listener) {
        return mChromaListeners.remove(listener);
    }

    /**
     * Stores the ChromaListener in the same set as calibration listeners, so it also receives
     * white-point calibration results. removeChromaListener and removeChromaCalibrationListener
     * both remove from that one set.
     */
    @Override
    public boolean addChromaListener(@NotNull ChromaDevice.ChromaListener listener) {
        return mChromaListeners.add(listener);
    }

    @Override
    public boolean removeChromaListener(@NotNull ChromaDevice.ChromaListener listener) {
        return mChromaListeners.remove(listener);
    }

    @Override
    public boolean removeButtonListener(@NotNull NodeDevice.ButtonListener listener) {
        return mButtonListeners.remove(listener);
    }

    @Override
    public boolean removeCryptoListener(@NotNull NodeDevice.CryptoDataListener listener) {
        return mCryptoListeners.remove(listener);
    }

    @Override
    public boolean addCryptoListener(@NotNull NodeDevice.CryptoDataListener listener){
        return mCryptoListeners.add(listener);
    }


    @Override
    public boolean addAccelerometerListener(@NotNull MotionSensor.AccelerometerListener listener) {
        return mAccelListeners.add(listener);
    }

    @Override
    public boolean removeAccelerometerListener(@NotNull MotionSensor.AccelerometerListener listener) {
        return mAccelListeners.remove(listener);
    }

    @Override
    public boolean removeAHRSListener(@NotNull MotionSensor.OrientationListener listener) {
        return mAHRSListeners.remove(listener);
    }

    @Override
    public boolean addAHRSListener(@NotNull MotionSensor.OrientationListener listener) {
        return mAHRSListeners.add(listener);
    }

    @Override
    public boolean addButtonListener(@NotNull NodeDevice.ButtonListener listener) {
        return mButtonListeners.add(listener);
    }

    /**
     * Removes from the button set exactly as removeButtonListener does.
     */
    @Override
    public boolean removeListener(@NotNull NodeDevice.ButtonListener listener) {
        return mButtonListeners.remove(listener);
    }

    @Override
    public boolean addClimaHumidityListener(@NotNull ClimaSensor.ClimaHumidityListener listener) {
        return mClimaHumidityListeners.add(listener);
    }

    @Override
    public boolean removeClimaHumidityListener(@NotNull ClimaSensor.ClimaHumidityListener listener) {
        return mClimaHumidityListeners.remove(listener);
    }

    /**
     * A null listener is refused with false instead of being stored in the set.
     */
    @Override
    public boolean addClimaLightListener(@Nullable ClimaSensor.ClimaLightListener listener) {
        if (listener == null) return false;
        return mClimaLightListeners.add(listener);
    }

    @Override
    public boolean removeClimaLightListener(@NotNull ClimaSensor.ClimaLightListener listener) {
        return mClimaLightListeners.remove(listener);
    }

    @Override
    public boolean addClimaPressureListener(@NotNull ClimaSensor.ClimaPressureListener listener) {
        return mClimaPressureListeners.add(listener);
    }

    @Override
    public boolean removeClimaPressureListener(@NotNull ClimaSensor.ClimaPressureListener listener) {
        return mClimaPressureListeners.remove(listener);
    }

    @Override
    public boolean addClimaTemperatureListener(@NotNull ClimaSensor.ClimaTemperatureListener listener) {
        return mClimaTempListeners.add(listener);
    }

    @Override
    public boolean removeClimaTemperatureListener(@NotNull ClimaSensor.ClimaTemperatureListener listener) {
        return mClimaTempListeners.remove(listener);
    }

    @Override
    public boolean addGyroscopeListener(@NotNull MotionSensor.GyroscopeListener listener) {
        return mGyroscopeListeners.add(listener);
    }

    @Override
    public boolean removeGyroscopeListener(@NotNull MotionSensor.GyroscopeListener listener) {
        return mGyroscopeListeners.remove(listener);
    }

    @Override
    public boolean addMagnetometerListener(@NotNull MotionSensor.MagnetometerListener listener) {
        return mMagnetometerListeners.add(listener);
    }

    @Override
    public boolean removeMagnetometerListener(@NotNull MotionSensor.MagnetometerListener listener) {
        return mMagnetometerListeners.remove(listener);
    }

    @Override
    public boolean addOxaListener(@NotNull OxaSensor.OxaListener listener) {
        return mOxaListeners.add(listener);
    }

    @Override
    public boolean removeOxaListener(@NotNull OxaSensor.OxaListener listener) {
        return mOxaListeners.remove(listener);
    }

    @Override
    public boolean removeThermaListener(@NotNull ThermaSensor.ThermaListener l) {
        return mThermaListeners.remove(l);
    }

    @Override
    public boolean addThermaListener(@NotNull ThermaSensor.ThermaListener l) {
        return mThermaListeners.add(l);
    }

    /**
     * Calls each match listener directly on the calling thread, without a try/catch. A listener
     * that throws stops the loop, and its exception reaches the caller.
     */
    @Override
    public void dispatchChromaMatchResults(@NotNull ChromaModuleInfo info, @NotNull VTRGBCReading reading, @NotNull List<ChromaMatchColor> matches) {
        for (ChromaDevice.ChromaMatchListener l : mChromaMatchListeners){
            l.onChromaMatchResults(info, reading, matches);
        }
    }

    /**
     * Posts the loop to the main thread and returns at once. Each callback is wrapped, so a
     * failing listener is logged and the rest still receive the event.
     */
    @Override
    public void dispatchFirmwareVersionUpdate(final NodeDevice nodeDevice) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.StatusListener l : mStatusListeners) {
                    try {
                        l.onFirmwareUpdateRequired(nodeDevice);
                    } catch (Exception e) {
                        Log.e("Node.Android.Framework", "Application threw error during callback", e);
                    }
                }
            }
        });
    }

    /**
     * Delivered on the main thread. The loop has no per-listener try/catch, so an exception from
     * one listener ends delivery to the listeners after it.
     */
    @Override
    public void dispatchPairingFailure(final NodeDevice node) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.ConnectionListener l : mConnectionListeners){
                    l.onPairingFailure(node);
                }
            }
        });

    }

    /**
     * Reaches every entry in mChromaListeners, ChromaListeners included, since all of them are
     * ChromaCalibrationResult instances. success is captured when the method is called and passed
     * unchanged.
     */
    @Override
    public void dispatchChromaDidCompleteWithWhitePointCal(final ChromaDevice chroma, final boolean success) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChromaDevice.ChromaCalibrationResult listener : mChromaListeners){
                    try {
                        listener.onWhitePointCalComplete(chroma, success);
                    } catch (Exception e){
                        Log.e("Node.Android.Framework", "Exception in Application Code during Chroma's white point calibration callback", e);


                    }
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread. The same ByteBuffer object goes to each listener
     * in turn, so a position or limit change made by one listener is seen by the next.
     */
    @Override
    public void dispatchCryptoDidTransmit(NodeDevice nodeDevice, ByteBuffer block) {
        for (NodeDevice.CryptoDataListener l : mCryptoListeners) {
            try {
                l.nodeDeviceDidTransmitCryptoData(nodeDevice, block);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous; block and half are passed through as raw bytes, with no interpretation here.
     */
    @Override
    public void dispatchCryptoDataReceived(NodeDevice nodeDevice, byte block, byte half) {
        for (NodeDevice.CryptoDataListener l : mCryptoListeners) {
            try {
                l.nodeDeviceDidUpdateCryptoData(nodeDevice, block, half);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous and without a per-listener guard, like dispatchChromaMatchResults. The vendor
     * and the colorSets list are shared by all listeners.
     */
    @Override
    public void dispatchChromaMatchVendorInfomationFound(ChromaMatchVendor vendor, List<ColorSet> colorSets) {
        for (ChromaDevice.ChromaMatchListener l : mChromaMatchListeners){
            l.onVendorLookup(vendor, colorSets);
        }
    }

    /**
     * Synchronous; the vendor code and reason strings go unchanged to each match listener, and a
     * listener that throws ends the loop.
     */
    @Override
    public void dispatchChromaMatchVendorRegistrationFailure(@NotNull String vendorCode, @NotNull String reason) {
        for (ChromaDevice.ChromaMatchListener l : mChromaMatchListeners){
            l.onVendorRegistrationFailed(vendorCode, reason);
        }
    }

    /**
     * Posted to the main thread. Only entries that are also ChromaListeners receive the reading,
     * so calibration-only listeners in the shared set are skipped without notice.
     */
    @Override
    public void dispatchDidChromaReadingReceived(@NotNull final ChromaModuleInfo info, @NotNull final VTRGBCReading reading) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChromaDevice.ChromaCalibrationResult listener : mChromaListeners){
                    try {
                        if (listener instanceof ChromaDevice.ChromaListener) {
                            ((ChromaDevice.ChromaListener) listener).onChromaReadingReceived(info, reading);
                        }
                    } catch (Exception e){
                        Log.e("Node.Android.Framework", "Exception in Application Code during chroma reading received callback.", e);
                    }

                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread. Accelerometer, gyroscope and magnetometer
     * readings instead go through the background executor. Errors are logged per listener.
     */
    @Override
    public void dispatchORIDidUpdate(MotionSensor device, VTQuatReading reading) {
        for (MotionSensor.OrientationListener listener : mAHRSListeners){
            try {
                listener.onAHRSReading(device, reading);
            } catch (Exception e){
                Log.e("Node.Android.Framework", "Application threw Error in listener", e);
            }
        }
    }

    /**
     * Sends the yaw-pitch-roll form to the same orientation listeners that receive quaternions. A
     * failure is printed with printStackTrace rather than written to the Android log.
     */
    @Override
    public void dispatchYPRreading(MotionSensor device, VTYPRReading reading) {
        for (MotionSensor.OrientationListener listener : mAHRSListeners){
            try {
                listener.onYPRReading(device, reading);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous. A listener's exception is printed and the loop moves on to the next listener.
     */
    @Override
    public void dispatchClimaLightReading(ClimaSensor sensor, SensorReading<Float> reading) {
        for (ClimaSensor.ClimaLightListener listener : mClimaLightListeners){
            try {
                listener.onClimaLightUpdate(sensor, reading);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * One dispatcher serves both button edges: isPushed true calls onPushed and false calls
     * onReleased. A press followed by a release therefore arrives as onPushed and then onReleased,
     * because both Runnables pass through the same main-thread queue.
     */
    @Override
    public void dispatchButtonDidPressed(final NodeDevice nodeDevice,final boolean isPushed) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.ButtonListener listener : mButtonListeners){
                    try {
                        if (isPushed) listener.onPushed(nodeDevice);
                        else listener.onReleased(nodeDevice);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Synchronous on the caller's thread; each listener gets the same reading object.
     */
    @Override
    public void dispatchClimaHumidityReading(ClimaSensor sensor, SensorReading<Float> reading) {
        for (ClimaSensor.ClimaHumidityListener listener : mClimaHumidityListeners){
            try {
                listener.onClimaHumidityUpdate(sensor, reading);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Pressure carries an Integer reading, whereas the other clima channels use Float. Delivery is
     * synchronous.
     */
    @Override
    public void dispatchClimaPressureReading(ClimaSensor sensor, SensorReading<Integer> reading) {
        for (ClimaSensor.ClimaPressureListener listener : mClimaPressureListeners){
            try {
                listener.onClimaPressureUpdate(sensor, reading);
            } catch (Exception e){
                e.printStackTrace();

            }
        }
    }

    /**
     * Synchronous; each listener's failure is printed and skipped.
     */
    @Override
    public void dispatchThermaReading(ThermaSensor sensor, SensorReading<Float> reading) {
        for (ThermaSensor.ThermaListener listener : mThermaListeners){
            try {
                listener.onTemperatureReading(sensor, reading);
            } catch (Exception e){
                e.printStackTrace();

            }
        }
    }

    /**
     * Synchronous; the reading is passed as temperature to each clima temperature listener.
     */
    @Override
    public void dispatchClimaTemperatureReading(ClimaSensor sensor, SensorReading<Float> temperature) {
        for (ClimaSensor.ClimaTemperatureListener listener : mClimaTempListeners){
            try {
                listener.onClimaTemperatureUpdate(sensor, temperature);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * When no accelerometer listener is registered, nothing is queued. Otherwise the loop runs
     * later on the executor thread and reads the set at run time, so a listener added between the
     * size check and the run also gets this reading. execute is not wrapped, so a rejected task
     * throws to the caller, unlike submit.
     */
    @Override
    public void dispatchAccelReading(final MotionSensor device, final MotionReading reading) {

        if (mAccelListeners.size() > 0) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    for (MotionSensor.AccelerometerListener listener : mAccelListeners){
                        try {
                            listener.onAccelerometerUpdate(device, reading);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Follows the accelerometer pattern: queued only if a magnetometer listener exists, then
     * delivered on the single background thread.
     */
    @Override
    public void dispatchMagnetometerReading(final MotionSensor device, final MotionReading reading) {
        if (mMagnetometerListeners.size() > 0) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    for (MotionSensor.MagnetometerListener listener : mMagnetometerListeners){
                        try {
                            listener.onMagnetometerUpdate(device, reading);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Follows the accelerometer pattern for gyroscope readings. All three motion streams share the
     * single worker, so their readings stay in dispatch order relative to each other.
     */
    @Override
    public void dispatchGyroscopeReading(final MotionSensor device, final MotionReading reading) {
        if (mGyroscopeListeners.size() > 0) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    for (MotionSensor.GyroscopeListener listener : mGyroscopeListeners){
                        try {
                            listener.onGyroscopeUpdate(device, reading);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronous on the caller's thread; each failure is printed, and the remaining listeners
     * still run.
     */
    @Override
    public void dispatchThermaCoupleReading(ThermocoupleSensor sensor, SensorReading<Float> reading) {
        for (ThermocoupleSensor.ThermaCoupleListener l : mThermaCoupleListeners){
            try {
                l.onThermoCoupleReading(sensor, reading);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * count is captured in the Runnable when the method is called. Listeners see that value even
     * if newer counts are dispatched before the main thread runs this one.
     */
    @Override
    public void dispatchDataLogEntryCount(final NodeDevice device, final int count) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataLogSetting.DataLoggingListener l : mDataLogListeners) {
                    try {
                        l.onTotalEntryCountTransmitted(device, count);
                    } catch (Exception e){
                        Log.e("Node.Android.Framework", "Exception in Application Code", e);
                    }
                }
            }
        });

    }

    /**
     * The operation value is captured and delivered on the main thread; each listener's error is
     * logged under the framework tag.
     */
    @Override
    public void dispatchDataLogCompleted(final NodeDevice device, final DataLogSetting.Operation op) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataLogSetting.DataLoggingListener l : mDataLogListeners) {
                    try {
                        l.onOperationCompleted(device, op);
                    } catch (Exception e) {
                        Log.e("Node.Android.Framework", "Exception in Application Code", e);
                    }
                }
            }
        });
    }

    /**
     * Posted to the main thread; a listener failure is printed rather than logged, and the loop
     * continues.
     */
    @Override
    public void dispatchDataLogDidTransmitFreeSpace(final NodeDevice device, final int freeSpace) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataLogSetting.DataLoggingListener l : mDataLogListeners) {
                    try {
                        l.onFreeSpaceTransmitted(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });


    }

    /**
     * Listeners receive the device on the main thread; each callback is guarded separately.
     */
    @Override
    public void dispatchDataLogPeriod(final NodeDevice device, byte period) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataLogSetting.DataLoggingListener l : mDataLogListeners) {
                    try {
                        l.onPeriodUpdated(device);
                    } catch (Exception e){
                        Log.e("Node.Android.Framework", "Exception in Application Code", e);
                    }
                }
            }

        });
    }

    /**
     * Main-thread delivery; each listener reads the allowed state from the device it is given.
     */
    @Override
    public void dispatchDataLogAllowedStatus(final NodeDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataLogSetting.DataLoggingListener l : mDataLogListeners) {
                    try {
                        l.onAllowedStateUpdated(device);
                    } catch (Exception e){
                        Log.e("Node.Android.Framework", "Exception in Application Code", e);
                    }
                }
            }
        });
    }

    /**
     * Main-thread delivery with the same per-listener logging as the other data-log dispatchers.
     */
    @Override
    public void dispatchDataLogStatus(final NodeDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DataLogSetting.DataLoggingListener l : mDataLogListeners) {
                    try {
                        l.onStatusUpdated(device);
                    } catch (Exception e) {
                        Log.e("Node.Android.Framework", "Exception in Application Code", e);
                    }
                }
            }
        });
    }

    /**
     * Synchronous. This overload carries position, speed and heading. dispatchGpsDidUpdate below
     * differs only in letter case and carries the fix values. Both call overloads of
     * onCoordinatesUpdate on the same listeners.
     */
    @Override
    public void dispatchGPSDidUpdate(GPSSensor sensor, double latitude, double longitude, float speed, float heading) {
        for (GPSSensor.GPSListener l : mGPSListeners){
            try {
                l.onCoordinatesUpdate(sensor, latitude, longitude, speed, heading);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the five fix values unchanged to the second onCoordinatesUpdate overload, on the
     * caller's thread.
     */
    @Override
    public void dispatchGpsDidUpdate(GPSSensor sensor,
                                     byte numberSatellites,
                                     float hdop,
                                     float altitude,
                                     float wgs84_minus_altitude,
                                     byte fixtype) {
        for (GPSSensor.GPSListener l : mGPSListeners) {
            try {
                l.onCoordinatesUpdate(
                        sensor,
                        numberSatellites,
                        hdop,
                        altitude,
                        wgs84_minus_altitude,
                        fixtype);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous; listeners receive only the sensor.
     */
    @Override
    public void dispatchGpsNoFix(GPSSensor sensor) {
        for (GPSSensor.GPSListener l : mGPSListeners) {
            try {
                l.onNoFix(sensor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Synchronous; the baseline reading goes to onOxaBaselineUpdate, while
     * dispatchOxaReadingDidUpdate feeds the same listeners through onOxaUpdate.
     */
    @Override
    public void dispatchOxaBaseline(OxaSensor sensor, SensorReading<Float> baseline_reading) {
        for (OxaSensor.OxaListener l :  mOxaListeners){
            try {
                l.onOxaBaselineUpdate(sensor, baseline_reading);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Main-thread delivery. Because this goes through the same queue as the other connection
     * events, a disconnect posted after a connect reaches listeners after it.
     */
    @Override
    public void dispatchOnDisconnect(final NodeDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.ConnectionListener l : mConnectionListeners) {
                    try {
                        l.onDisconnect(device);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The connection check runs on the calling thread before posting. A node that is already
     * disconnected produces only a debug log and no callback, while a node that disconnects after
     * the check still has its completion delivered.
     */
    @Override
    public void dispatchOnInitCommunicationCompleted(@NotNull final NodeDevice node) {
        if (!node.isConnected()) {
            Log.d("Node.Android.Framework", "Ignoring OnInitCompleted (NODE is not connected)");
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.ConnectionListener l : mConnectionListeners) {
                    try {
                        l.onCommunicationInitCompleted(node);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Main-thread delivery of a discovered node to every connection listener.
     */
    @Override
    public void dispatchOnDiscovery(final NodeDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.ConnectionListener l : mConnectionListeners) {
                    try {
                        l.onNodeDiscovered(device);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A failure report is dropped when the device still reports itself connected. For example, a
     * late failure for a node that has since connected logs one debug line, and listeners see
     * nothing. Every listener gets the same captured Exception object.
     */
    @Override
    public void dispatchOnConnectFailed(@NotNull final NodeDevice device,final Exception e) {
        if (device.isConnected()){
           Log.d("Node.Android.Framework", "Ignoring Connection Failed ( False Negative )");
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.ConnectionListener l : mConnectionListeners) {
                    try {
                        l.onConnectionFailed(device, e);
                    } catch (Exception ex){
                        Log.e("NodeFramework", "Exception during dispatching onConnectionFailed event.", ex);
                    }

                }
            }
        });
    }

    /**
     * Delivered on the main thread in snapshot order; each listener's failure is logged, and the
     * rest still run.
     */
    @Override
    public void dispatchOnConnected(final NodeDevice node) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                for (NodeDevice.ConnectionListener listener : mConnectionListeners){
                    try {
                        listener.onConnected(node);
                    } catch(Exception e){
                        Log.e("NODE.FRAMEWORK", "Exception during OnConnect Dispatch", e);
                    }
                }
            }


        });

    }

    /**
     * As with readings, only ChromaListener entries get the temperature. Listener errors here are
     * logged at debug level, not error level.
     */
    @Override
    public void dispatchDidChromaTempReceived(@NotNull final ChromaDevice device, final float temperature) {
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                for (ChromaDevice.ChromaCalibrationResult listener : mChromaListeners){
                    try {
                        if (listener instanceof ChromaDevice.ChromaListener) {
                            ((ChromaDevice.ChromaListener) listener).onChromaTemperatureReading(device, temperature);
                        }
                    } catch (Exception e){
                        Log.d("Node.Android.Framework", "Exception during Chroma Temperature Callback", e);
                    }
                }
            }
        });
    }

    /**
     * Main-thread delivery; it is queued ahead of any connect or failure event posted later for
     * the same device.
     */
    @Override
    public void dispatchOnConnecting(final NodeDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.ConnectionListener l : mConnectionListeners) {
                    try {
                        l.onConnecting(device);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Marked deprecated but still delivered to status listeners on the main thread.
     */
    @Override
    @Deprecated
    public void dispatchModulesUpdate(final NodeDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.StatusListener l : mStatusListeners) {
                    try {
                        l.onModulesUpdate(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Deprecated like dispatchModulesUpdate and delivered the same way, but to onSubModulesUpdate.
     */
    @Override
    @Deprecated
    public void dispatchSubModuleUpdate(final NodeDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.StatusListener l : mStatusListeners) {
                    try {
                        l.onSubModulesUpdate(device);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Main-thread delivery; each listener reads the battery level from the node it is given.
     */
    @Override
    public void dispatchBatteryUpdate(final NodeDevice node) {
        mHandler.post(new Runnable() {
            @Override
            public void run() { for (NodeDevice.StatusListener l : mStatusListeners) {
                try {
                    l.onBatteryLevelUpdate(node);
                } catch (Exception e){
                    Log.e("Node.Framework", "Exception in Application Code during Battery Update Callback", e);
                }
            }
            }
        });


    }

    /**
     * Deprecated; serialType is captured and passed unchanged with the node on the main thread.
     */
    @Override
    @Deprecated
    public void dispatchSerial(final NodeDevice node, final NodeEnums.ModuleLocation serialType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() { for (NodeDevice.StatusListener l : mStatusListeners) {

                try {
                    l.onSerialsReceived(node, serialType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            }
        });


    }

    /**
     * Main-thread delivery of the quiet-mode change to every status listener.
     */
    @Override
    public void dispatchQuietMode(final NodeDevice node) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.StatusListener l : mStatusListeners) {
                    try {
                        l.onQuietModeUpdated(node);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Main-thread delivery; listener errors are logged under a different tag from most other
     * dispatchers.
     */
    @Override
    public void dispatchFirmwareVersion(final NodeDevice node) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.StatusListener l : mStatusListeners) {
                    try {
                        l.onFirmwareVersionReceived(node);
                    } catch (Exception e){
                        Log.e("Node.Framework", "Exception in Application Code during Firmware Callback",e);
                    }
                }
            }
        });


    }

    /**
     * Listeners receive only the update string, with no device, on the main thread.
     */
    @Override
    public void dispatchOnNodeSetupUpdate(final String update) {
        mHandler.post(new Runnable() {
            @Override
            public void run() { for (NodeDevice.ConnectionListener l : mConnectionListeners) {
                try {
                    l.onInitializationUpdate(update);
                } catch (Exception e) {
                    Log.e("Node.Android.Framework", "Error in Application Code", e);
                }


            }
            }
        });

    }

    /**
     * node is captured by the Runnable and delivered on the main thread; each failure is printed
     * and skipped.
     */
    @Override
    public void dispatchModuleVersions(NodeDevice node) {
        mHandler.post(new Runnable() {
            @Override
            public void run() { for (NodeDevice.StatusListener l : mStatusListeners) {
                try {
                    l.onModuleVersionsUpdated(node);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            }
        });

    }

    /**
     * Returns nothing, so callers cannot tell a new registration from a duplicate. A null listener
     * is ignored.
     */
    @Override
    public void addMotionEventCodeListener(@Nullable MotionSensor.MotionEventListener listener) {
        if (listener==null) return;
        mMotionEventListeners.add(listener);
    }

    /**
     * A null listener is ignored, and removing an unregistered listener has no effect.
     */
    @Override
    public void removeMotionEventCodeListener(@Nullable MotionSensor.MotionEventListener listener) {
        if (listener==null) return;
        mMotionEventListeners.remove(listener);
    }

    /**
     * Queued on the background executor only when a listener exists. The loop has no per-listener
     * try/catch, so a listener that throws ends delivery of this event to the listeners after it.
     */
    @Override
    public void dispatchMotionEventUpdate(final MotionSensor motionSensor, final MotionSensor.EventCode eventCode) {
        if (mMotionEventListeners.size()>0) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    for (MotionSensor.MotionEventListener l : mMotionEventListeners) {
                        l.onMotionEventUpdate(motionSensor, eventCode);
                    }
                }
            });
        }
    }

    /**
     * Main-thread delivery; each listener's failure is printed, and the loop continues.
     */
    @Override
    public void dispatchModelReceived(final NodeDevice node) {
        mHandler.post(new Runnable() {
            @Override
            public void run() { for (NodeDevice.StatusListener l : mStatusListeners) {
                    try {
                        l.onModelReceived(node);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A null listener gives false and is not stored.
     */
    @Override
    public boolean addChromaMatchListener(@Nullable ChromaDevice.ChromaMatchListener l) {
        if (l == null) return false;
        return mChromaMatchListeners.add(l);
    }

    /**
     * A null listener gives false without touching the set.
     */
    @Override
    public boolean removeChromaMatchListener(@Nullable ChromaDevice.ChromaMatchListener l) {
        if (l == null) return false;
        return mChromaMatchListeners.remove(l);
    }

    /**
     * Synchronous on the caller's thread; every listener shares the same reading object.
     */
    @Override
    public void dispatchBarCodeScanned(BarCodeScanner barCoder, SensorReading<String> barCode) {
        for (BarCodeScanner.BarCodeScannerListener l : mBarCodeScannerListeners) {
            try {
                l.onBarCodeTransmitted(barCoder, barCode);
            } catch (Exception e){
                e.printStackTrace();
            }            
        }
        
    }

    /**
     * Posted to the main thread. The loop is unguarded, so one throwing listener stops the rest.
     */
    @Override
    public void dispatchChromaMatchFailure(final ChromaModuleInfo info, @NotNull final ColorSet colorSet) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChromaDevice.ChromaMatchListener l : mChromaMatchListeners){
                    l.onIncompatibleColorSet(info, colorSet);
                }
            }
        });
    }

    /**
     * No null check here; the listener goes straight into the set.
     */
    @Override
    public boolean addBarCodeScannerListener(BarCodeScanner.BarCodeScannerListener listener) {
        return mBarCodeScannerListeners.add(listener);
    }

    @Override
    public boolean removeBarCodeScannerListener(BarCodeScanner.BarCodeScannerListener listener) {
        return mBarCodeScannerListeners.remove(listener);
    }

    /**
     * Synchronous; goes to the same Oxa listeners as the baseline dispatch, but through
     * onOxaUpdate.
     */
    @Override
    public void dispatchOxaReadingDidUpdate(OxaSensor sensor, SensorReading<Float> reading) {
        for (OxaSensor.OxaListener l : mOxaListeners) {
            try {
                l.onOxaUpdate(sensor, reading);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds without a null check; duplicates return false.
     */
    @Override
    public boolean addSensorDetectorListener(NodeDevice.SensorDetector l) {
        return mSensorDetectorListeners.add(l);
    }

    @Override
    public boolean removeSensorDetectorListener(NodeDevice.SensorDetector l) {
        return mSensorDetectorListeners.remove(l);
    }

    /**
     * Attachment and removal use one listener set and both run on the main thread. A connect
     * followed by a remove for the same sensor therefore reaches detectors in that order.
     */
    @Override
    public void dispatchSensorConnected(final NodeDevice node, final BaseSensor sensor) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.SensorDetector detector : mSensorDetectorListeners){
                    try {
                        detector.onSensorConnected(node, sensor);
                    } catch (Exception e) {
                        Log.e("Node.Framework", "Exception in Application Code", e);
                    }
                }
            }
        });
    }

    /**
     * Mirrors dispatchSensorConnected but calls onSensorDisconnected.
     */
    @Override
    public void dispatchSensorRemoved(final NodeDevice node, final BaseSensor sensor) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.SensorDetector detector : mSensorDetectorListeners){
                    try {
                        detector.onSensorDisconnected(node, sensor);
                    } catch (Exception e) {
                        Log.e("Node.Framework", "Exception in Application Code", e);
                    }
                }
            }
        });
    }

    /**
     * Main-thread delivery without a per-listener guard, so a throwing listener ends the loop.
     */
    @Override
    public void dispatchNodeInitFailed(final NodeDevice device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NodeDevice.ConnectionListener l : mConnectionListeners) {
                    l.nodeDeviceFailedToInit(device);
                }
            }
        });
    }


    /**
     * The IO dispatchers run synchronously on the caller's thread; irq is passed as a raw byte.
     */
    @Override
    public void dispatchIRQTransmitted(IOSensor sensor, byte irq) {
        for (IOSensor.IOEventListener l : mIOListeners){
            try {
                l.transmittedIrq(sensor, irq);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * a0_or_a1 and value are passed unchanged together to each IO listener.
     */
    @Override
    public void dispatchA2DTransmitted(IOSensor sensor, byte a0_or_a1, float value) {
        for (IOSensor.IOEventListener l : mIOListeners){
            try {
                l.transmittedA2DState(sensor, a0_or_a1, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same array reference goes to every listener, so changes one listener makes to its
     * contents are visible to the listeners after it.
     */
    @Override
    public void dispatchByteThresholdReceived(IOSensor sensor, byte[] data) {
        for (IOSensor.IOEventListener l : mIOListeners){
            try {
                l.transmittedUartBuffer(sensor, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * d7_to_d0 is passed as a single byte, with no unpacking here.
     */
    @Override
    public void dispatchPinStatus(IOSensor sensor, byte d7_to_d0) {
        for (IOSensor.IOEventListener l : mIOListeners){
            try {
                l.transmittedPinStatus(sensor, d7_to_d0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A null listener gives false and is not stored.
     */
    @Override
    public boolean addIOListener(@Nullable IOSensor.IOEventListener l) {
        if (l == null) return false;
        return mIOListeners.add(l);
    }

    @Override
    public boolean removeIOListener(@Nullable IOSensor.IOEventListener l) {
        if ( l == null) return false;
        return mIOListeners.remove(l);
    }

    /**
     * Posted to the main thread with each callback guarded. The colorSet, lab and matches objects
     * are shared by all listeners rather than handed out separately.
     */
    @Override
    public void dispatchLabMatchComplete(@NotNull final ColorSet colorSet, @NotNull final ColorConverter.Lab lab, @NotNull final ArrayList<ChromaMatchColor> matches) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ChromaDevice.ChromaMatchListener l : mChromaMatchListeners){
                    try {
                        l.onLabMatch(colorSet, lab, matches);
                    } catch (Exception e){
                        Log.e("Node.Android.Framework", "Application threw error", e);
                    }
                }
            }
        });
    }
}
