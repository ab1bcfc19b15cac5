/*
 * Keeps one process-wide application context and one shared service connection, through which
 * callers send color-matching, vendor-lookup and notification requests to the bound service as
 * Android Messenger messages. initialize must run first: it stores the application context, binds
 * the service and registers the shared Bluetooth receiver, and several entry points throw until it
 * has run. Each request is packed into a Message bundle; most set a fresh reply Messenger over
 * InternalChromaResponseHandler, so answers arrive asynchronously at that handler, not at the
 * caller. The service messenger is set and cleared by the connection callbacks, and a request sent
 * while it is unset is dropped and triggers a rebind.
 */
package com.welnemex.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.welnemex.framework.android.bluetooth.BluetoothBroadcastReceiver;
import com.welnemex.framework.chroma.service.ChromaService;
import com.welnemex.framework.chroma.service.ChromaServiceHandler;
import com.welnemex.framework.chroma.service.InternalChromaResponseHandler;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.ColorSense;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.welnemex.APIVersion.LOGGING_TAG;

/* Make sure to put this in the <service> tag of the android manifest
/*
    <service android:name="com.welnemex.framework.chroma.service.ChromaService">
        <intent-filter>
            <action android:name="com.welnemex.framework.chroma.service.ChromaService.v9"/>
        </intent-filter>
    </service>
*/


public class NodeApplication {
    /**
     * Must match the action in the manifest intent-filter shown above for the bind intent to
     * resolve.
     */
    private static final String ACTION = "com.welnemex.framework.chroma.service.ChromaService.v9";
    /**
     * One connection object is shared by every static method; its messenger field is the only
     * record of whether the service is reachable.
     */
    private static final ChromaServiceClient mServiceClient = new ChromaServiceClient();
    /**
     * Null means not initialized; it holds the application context so no Activity is kept alive.
     */
    private static Context APP_CONTEXT;

    public NodeApplication() {
        super();
    }

    public static void unbindServiceAndReceiver() {
        enforceInitialization();
        // Only valid after bindServiceAndReceiver has registered this receiver; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        APP_CONTEXT.unregisterReceiver(BluetoothBroadcastReceiver.instance());
        APP_CONTEXT.unbindService(mServiceClient);
        // Unbinding calls no onServiceDisconnected, so the released messenger is dropped here and
        // the next send binds again.
        mServiceClient.mChromaService = null;
    }

    public static void bindService() {
        // Throws only when neither bind call returns true, meaning the system could not find or
        // bind the service.
        if (!findAlternativeChromaServiceInstallation(APP_CONTEXT))
            if (!useLocalChromaServiceInstallation(APP_CONTEXT))
                throw new RuntimeException("Unable to bind to chroma service....Did you forget to put the <service> tag " +
                        "in the manifest?");
    }

    public static Context getAppContext() {
        enforceInitialization();
        return APP_CONTEXT;
    }

    public static void bindServiceAndReceiver() {
        enforceInitialization();

        // Binding is asynchronous: the messenger arrives later in onServiceConnected, so a request
        // sent straight after this can be dropped.
        bindService();

        // register our broadcast receiver for Bluetooth discovery and bonding events
        BluetoothBroadcastReceiver btReceiver = BluetoothBroadcastReceiver.instance();
        // These four actions are the ones BluetoothBroadcastReceiver.onReceive handles.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        APP_CONTEXT.registerReceiver(btReceiver, filter);
    }

    public static void initialize(@NotNull Context applicationContext) {
        // Storing the application context rather than the passed context keeps a short-lived
        // Activity from being held statically.
        APP_CONTEXT = applicationContext.getApplicationContext();

        bindServiceAndReceiver();
    }

    private static boolean findAlternativeChromaServiceInstallation(Context context) {
        Intent bindIntent = new Intent(context, ChromaService.class);
        Log.d(LOGGING_TAG, ACTION);
        bindIntent.setAction(ACTION);
        // BIND_AUTO_CREATE starts the service if it is not running; the return value only says the
        // bind was accepted, not that the connection exists yet.
        return APP_CONTEXT.bindService(bindIntent, mServiceClient, Context.BIND_AUTO_CREATE);
    }

    private static boolean useLocalChromaServiceInstallation(Context context) {
        Intent bindIntent = new Intent(context, ChromaService.class);
        Log.d(LOGGING_TAG, ACTION);
        bindIntent.setAction(ACTION);
        return APP_CONTEXT.bindService(bindIntent, mServiceClient, Context.BIND_AUTO_CREATE);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isInitialized() {
        return APP_CONTEXT != null;
    }

    private static void enforceInitialization() {
        if (!isInitialized())
            throw new RuntimeException("Framework not Initialized");
    }

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public static ChromaServiceClient getChromaServiceClient() {
        enforceInitialization();
        return mServiceClient;
    }

    /**
     * Acts as both the ServiceConnection and the request sender; every public request method ends
     * in sendMessage.
     */
    public static class ChromaServiceClient implements ServiceConnection {
        @Nullable
        private Messenger mChromaService;

        private ChromaServiceClient() {

        }

        public void lookupVendor(String vendorCode) {
            Message m = Message.obtain(null, ChromaServiceHandler.RequestCodes.REQUEST_VENDOR_LOOKUP);
            m.getData().putString(ChromaServiceHandler.RequestCodes.VENDOR_CODE_KEY, vendorCode);
            // A new reply handler per request means each reply is handled independently of the
            // caller.
            m.replyTo = new Messenger(new InternalChromaResponseHandler());
            sendMessage(m);
        }

        public void registerNotifications(String email, ChromaModuleInfo info, ColorSet colorSet) {
            registerNotifications(email, null, info, colorSet);
        }

        public void matchColor(ColorSet colorSet, ColorConverter.Lab lab, int batch) {
            // Uses a default cap of 10 matches.
            matchColor(colorSet, lab, batch, 10);
        }

        public void matchColor(ColorSet colorSet, ColorConverter.Lab lab, int batch, int maxMatches) {
            enforceInitialization();

            Bundle b = new Bundle();

            // Parcelables are keyed by their class name and ints by fixed string keys.
            b.putParcelable(ColorConverter.Lab.class.getName(), lab);
            b.putInt("RealChromaBatchNumber", batch);
            b.putParcelable(ColorSet.class.getName(), colorSet);
            b.putInt("MaxMatches", maxMatches);

            Message m = Message.obtain(null, 3);
            m.setData(b);
            m.replyTo = new Messenger(new InternalChromaResponseHandler());

            sendMessage(m);
        }

        public void matchColor(ColorSet colorset, @NotNull ChromaDevice chromaDevice, ColorSense colorSense) {
            enforceInitialization();

            ChromaModuleInfo info = chromaDevice.getChromaModuleInfo();

            Bundle b = new Bundle();

            b.putParcelable(ColorSense.class.getName(), colorSense);

            // Sends a new ChromaModuleInfo built from the device's serial number, model and
            // calibration list instead of the device's own instance.
            b.putParcelable(ChromaModuleInfo.class.getName(), new ChromaModuleInfo(0, info.getSerialNumber(),
                    info.getModel(),
                    info.getCalibrationList()));

            // Batch comes from the device's module info, and this overload always asks for at most
            // 10 matches.
            b.putInt("RealChromaBatchNumber", info.getBatch());
            b.putInt("MaxMatches", 10);
            b.putParcelable(ColorSet.class.getName(), colorset);

            Message m = Message.obtain(null, 2);
            m.setData(b);
            m.replyTo = new Messenger(new InternalChromaResponseHandler());
            sendMessage(m);
        }

        public void registerNotifications(@Nullable String email, @Nullable String message, ChromaModuleInfo info,
                                          ColorSet colorSet) {
            // No replyTo is set here, so the service has no messenger to answer this request on.
            Message m = Message.obtain(null, ChromaServiceHandler.RequestCodes.REGISTER_FOR_NOTIFICATION_OF_INCOMPATIBLE_COLOR_SET);
            m.getData().putParcelable(ChromaModuleInfo.class.getName(), info);
            m.getData().putParcelable(ColorSet.class.getName(), colorSet);

            // Optional values are added only when non-null, so a missing email or subject shows up
            // as an absent key.
            if (email != null)
                m.getData().putString("Email", email);

            if (message != null)
                m.getData().putString("Subject", message);

            sendMessage(m);
        }

        private void sendMessage(Message m) {
            // When not bound the message is discarded, not queued, and the caller is not told.
            if (enforceServiceConnection()) {
                try {
                    mChromaService.send(m);
                } catch (RemoteException e) {
                    // A RemoteException, such as when the service process has died, loses the
                    // message after only printing the trace.
                    e.printStackTrace();
                }
            }


        }

        private boolean enforceServiceConnection() {
            if (mChromaService == null) {
                Log.e(LOGGING_TAG, "Chroma Service is not bound...Loosing Message...attempting to rebind");
                // The rebind completes later, so only subsequent messages can benefit from it.
                bindService();
                return false;
            }

            return true;
        }

        @Nullable
        public Messenger getChromaServiceMessenger() {
            return mChromaService;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wrapping the binder gives a Messenger that delivers Message objects to the service's
            // handler.
            mChromaService = new Messenger(service);

        }

        /**
         * The system calls this when the service process is lost unexpectedly, not on a normal
         * unbind.
         */
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOGGING_TAG, "onServiceDisconnected");
            mChromaService = null;
        }
    }
}
