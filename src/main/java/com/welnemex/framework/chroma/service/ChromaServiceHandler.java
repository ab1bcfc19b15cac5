/*
 * Receives request Messages from clients, dispatches them by their what code, and answers each
 * through the request's replyTo Messenger with a new Message whose what marks the kind of reply.
 * Most work runs on one shared single-thread executor, so setup, vendor and color-set lookups,
 * match scans and notification posts run one at a time in the order they were queued; only
 * raw-sense conversion runs directly on the handler's thread. Four data sources built in the
 * constructor supply stored chroma modules, vendors, color sets and match lookup tables, falling
 * back to refreshes, downloads or registration when a local entry is missing.
 */
package com.welnemex.framework.chroma.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchLookupTable;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.node.interfaces.ProgressUpdateListener;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.ColorSense;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.util.Reachability;
import com.welnemex.framework.web.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Created without a Looper argument, so it binds to the Looper of the thread that constructs it,
 * and that thread must have one.
 */
public class ChromaServiceHandler extends Handler {

    /**
     * Values of Message.what that handleMessage accepts, plus the Bundle keys that requests and
     * replies share. Any other what value falls through the switch and is ignored.
     */
    public static final class RequestCodes {

        static final int REQUEST_CHROMA_INITIALIZATION = 0;
        static final int CONVERT_SENSE_TO_RGBC = 1;


        static final int CONVERT_SENSE_TO_MATCH = 2;

        static final int REMATCH_LAB = 3;

        public static final int REGISTER_FOR_NOTIFICATION_OF_INCOMPATIBLE_COLOR_SET = 252;

        public static final int REQUEST_VENDOR_LOOKUP = 253;

        /**
         * Key of the vendor code read by color-set lookup and by vendor registration, which also
         * echoes it back in its reply.
         */
        public static final String VENDOR_CODE_KEY = "com.welnemex.chroma.bundle.vendorcode";

        /**
         * Key of the chroma serial that initialization requires; a missing value throws before any
         * work is queued.
         */
        public static final String CHROMA_SERIAL_KEY = "com.welnemex.chroma.bundle.chromaserial";

        /**
         * Key of the node address; initialization requires it and copies it unchanged into its
         * finish reply.
         */
        public static final String NODE_DEVICE_ADDRESS_KEY = "com.welnemex.node.bundle.nodeserial";

    }


    /**
     * One worker thread shared by every background request, so tasks never overlap and run in
     * submission order; a slow network call in one delays every task queued after it.
     */
    private final Executor mExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Application context handed to reachability checks, vendor color-set refreshes and setup
     * tasks that run on the executor.
     */
    private final Context mAppContext;


    public ChromaServiceHandler(@NotNull Context context) {
        super();

        mAppContext = context.getApplicationContext();

        mChromaModuleDS = new ChromaModuleDataSource(context);

        mVendorDataSource = new VendorDataSource(context);

        mChromaMatchLookupTableDS = new ChromaMatchLookupTableDataSource(context);

        mColorSetDataSource = new ColorSetDataSource(context);


    }


    /**
     * Stored chroma modules keyed by serial; initialization reads it and writes a module only
     * after a first successful setup.
     */
    @NotNull
    private final ChromaModuleDataSource mChromaModuleDS;

    /**
     * Vendors keyed by vendor code; also registers unknown vendors and refreshes their color sets.
     */
    @NotNull
    private final VendorDataSource mVendorDataSource;

    /**
     * Lookup tables per color set and batch number, filled from downloads when a match request
     * finds none stored.
     */
    @NotNull
    private final ChromaMatchLookupTableDataSource mChromaMatchLookupTableDS;

    /**
     * Color sets cached per vendor code; a null result means none are cached and triggers a
     * refresh.
     */
    @NotNull
    private final ColorSetDataSource mColorSetDataSource;


    @Override
    public void handleMessage(@NotNull final Message msg) {
        // The base Handler implementation does nothing, so this call does not affect dispatch.
        super.handleMessage(msg);

        Log.d("Node.Android.Framework", "Rec'd Message with what=" + msg.what);

        // Requests handled on the executor get a copy from Message.obtain(msg), because the Looper
        // recycles the original once handleMessage returns and the Runnable reads it later.
        // Conversion and initialization read the original right here.
        switch (msg.what) {
            case RequestCodes.REQUEST_CHROMA_INITIALIZATION:
                handleChromaInitialization(msg);
                break;

            case RequestCodes.CONVERT_SENSE_TO_RGBC:
                handleColorScanComputationMessage(msg);
                break;

            case RequestCodes.REQUEST_VENDOR_LOOKUP:
                handleColorSetRequest(Message.obtain(msg));
                break;

            case RequestCodes.REGISTER_FOR_NOTIFICATION_OF_INCOMPATIBLE_COLOR_SET:
                handleRegisterForNotifications(Message.obtain(msg));
                break;

            case RequestCodes.CONVERT_SENSE_TO_MATCH:
                handleChromaMatchScan(Message.obtain(msg));
                break;


            case RequestCodes.REMATCH_LAB:
                handleLABMatch(Message.obtain(msg));
                break;


        }


    }

    /**
     * Posts an automated message about an incompatible color set to the cloud API; no reply is
     * ever sent back to the sender.
     */
    private void handleRegisterForNotifications(final @NotNull Message msg) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                // An unreachable cloud ends the request silently, before any bundle field is
                // checked.
                if (!Reachability.isChromaCloudReachable(mAppContext)) {
                    Log.e("Node.Android.Framework", "Unable to send notification. Server unavailable");
                    return;
                }

                // Parcelables in a Bundle that came from another process need a class loader set
                // before getParcelable can rebuild them.
                msg.getData().setClassLoader(ChromaModuleInfo.class.getClassLoader());
                final ChromaModuleInfo info = msg.getData().getParcelable(ChromaModuleInfo.class.getName());

                //fail if no chroma module info was specified...
                if (info == null)
                    throw new RuntimeException("Message did not specify the chroma module info. Make sure to put the ChromaModule info with the ChromaModuleInfo.class.getName as the key");

                msg.getData().setClassLoader(ColorSet.class.getClassLoader());
                final ColorSet set = msg.getData().getParcelable(ColorSet.class.getName());

                //fail if no colorset was specified...
                if (set == null) {
                    // These exceptions are thrown on the executor thread, so they never reach the
                    // sender.
                    throw new RuntimeException("Message did not specify the color set. ");
                }

                final String email = msg.getData().getString("Email");
                if (email == null) {
                    throw new RuntimeException("Message did not specify an email");
                }


                final List<NameValuePair> params = new ArrayList<NameValuePair>();

                // The subject is optional and falls back to a fixed text, while the email is
                // required.
                String subject = msg.getData().getString("Subject");
                if (subject == null) {
                    subject = "Chroma device doesn't work with selected color set.";
                }


                params.add(new BasicNameValuePair("automated_message[subject]", subject));

                // The body joins four lines: user email, module serial, color set web ID and
                // vendor code; a set with web ID 12 gives the line " Color set UID: 12".
                final String body = "User email: " + email + "\nChroma Serial: " + info.getSerialNumber() + "\n Color set UID: " + set.getWebID() + "\nVendor Code: " + set.getCode();
                params.add(new BasicNameValuePair("automated_message[body]", body));


                // The result of the post is not checked, so a failed send goes unreported.
                HttpUtil.sendPost(HttpUtil.cloudUrl("/ext_api/automated_messages"), params);



            }
        });
    }

    /**
     * Replies with code 5 carrying the vendor and its color sets, or hands an unknown vendor to
     * registration instead.
     */
    private void handleColorSetRequest(final @NotNull Message msg) {


        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                if (msg.replyTo == null) {
                    throw new RuntimeException("Message did not specify the replyTo. Make sure to instantiate an InternalChromaResponseHandler");
                }

                // No null check here; when the key is absent, getString gives null and that null
                // goes straight into the vendor lookup.
                String vendorCode = msg.getData().getString(RequestCodes.VENDOR_CODE_KEY);



                ChromaMatchVendor vendor = mVendorDataSource.select(vendorCode);

                // no vendor means it hasn't been registered.
                // we'll register and send the response from there..
                if (vendor == null) {
                    // Registration is queued on the same single-thread executor, so it runs only
                    // after this Runnable returns; it sends its own reply and this request sends
                    // none.
                    handleVendorRegistration(Message.obtain(msg));
                    return;
                }


                //if no color sets have been found... we'll refresh the vendor colors.
                ArrayList<ColorSet> colorSets = mColorSetDataSource.selectByVendor(vendorCode);

                // When no color sets are cached for the vendor, a refresh is tried first and the
                // reply carries the sets it stored; if it fails no reply is sent at all.
                if (colorSets == null) {
                    //couldn't refresh color sets? we'll bail. Cause we need them..

                    if (mVendorDataSource.refreshVendorColorsets(vendorCode, mAppContext) == false) {
                        return;
                    }
                    colorSets = mColorSetDataSource.selectByVendor(vendorCode);
                }

                // The reply is built fresh, so none of the request's extras are echoed back.
                Message m = Message.obtain(null, 5);

                Bundle b = new Bundle();
                b.putParcelableArrayList(ColorSet.class.getName(), colorSets);
                b.putParcelable(ChromaMatchVendor.class.getName(), vendor);

                m.setData(b);

                try {
                    // A dead remote Messenger raises RemoteException, which is only printed; the
                    // refresh below still runs either way.
                    msg.replyTo.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                //refresh the vendor's color sets after replying.

                mVendorDataSource.refreshVendorColorsets(vendorCode, mAppContext);


            }
        });
    }


    /**
     * Converts the raw sense to an RGBC reading, matches it against the lookup table for the given
     * color set and batch, and replies with code 3.
     */
    private void handleChromaMatchScan(final @NotNull Message msg) {

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("Node.Android.Framework", "Rec'd Request to Convert Raw Sense Values for Match");
                if (msg.replyTo == null)
                    throw new RuntimeException("The message must have a replyTo handler. Did you forget to set the replyTo property to reference InternalChromaResponseHandler?");

                msg.getData().setClassLoader(ChromaModuleInfo.class.getClassLoader());
                final ChromaModuleInfo info = msg.getData().getParcelable(ChromaModuleInfo.class.getName());

                if (info == null)
                    throw new RuntimeException("The message must contain a chroma module info object");

                msg.getData().setClassLoader(ColorSense.class.getClassLoader());
                final ColorSense sense = msg.getData().getParcelable(ColorSense.class.getName());

                if (sense == null)
                    throw new RuntimeException("The message must contain a color sense object");

                // The reading is computed before the color set is checked, so a request missing
                // its color set still pays for the conversion before it throws.
                VTRGBCReading reading = sense.toRGBC(info);

                // Written into the request's own bundle, which later becomes the reply data, so
                // the reply carries every request extra plus the reading and any matches.
                msg.getData().putParcelable(VTRGBCReading.class.getName(), reading);


                msg.getData().setClassLoader(ColorSet.class.getClassLoader());
                final ColorSet colorSet = msg.getData().getParcelable(ColorSet.class.getName());

                if (colorSet == null) {
                    throw new RuntimeException("The message must contain a list of color sets");
                }

                // Bundle.getInt returns 0 for a missing key, so a request without a batch number
                // looks up batch 0.
                int realBatch = msg.getData().getInt("RealChromaBatchNumber");

                // A stored table is used first; if none is stored, every downloaded table is saved
                // and the first one is used. An empty download leaves lut null, and the reply then
                // has no matches.
                ChromaMatchLookupTable lut = mChromaMatchLookupTableDS.select(colorSet, realBatch);

                if (lut == null) {
                    List<ChromaMatchLookupTable> remoteLUTS = mChromaMatchLookupTableDS.download(colorSet, realBatch);
                    if (remoteLUTS.size() > 0) {
                        mChromaMatchLookupTableDS.createOrUpdate(remoteLUTS);
                        lut = remoteLUTS.get(0);
                    }
                }


                ArrayList<ChromaMatchColor> matchedColors = new ArrayList<ChromaMatchColor>();
                if (lut != null) {

                    // A missing MaxMatches also reads as 0.
                    int maxMatches = msg.getData().getInt("MaxMatches");

                    matchedColors.addAll(lut.findBestMatches(reading, maxMatches));
                }


                Bundle b = msg.getData();

                // The match list key is added only when something matched, so receivers must treat
                // an absent key as no result.
                if (matchedColors.size() > 0) {
                    b.putParcelableArrayList(ChromaMatchColor.class.getName(), matchedColors);
                }


                Message m = Message.obtain(null, 3);

                m.setData(b);

                try {
                    msg.replyTo.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });


    }


    /**
     * Follows the same lookup-table flow as the sense match, but starts from a Lab color and
     * replies with code 6.
     */
    private void handleLABMatch(final @NotNull Message msg) {

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("Node.Android.Framework", "Rec'd Request to Match using LAB");
                if (msg.replyTo == null)
                    throw new RuntimeException("The message must have a replyTo handler. Did you forget to set the replyTo property to reference InternalChromaResponseHandler?");

                msg.getData().setClassLoader(ColorConverter.Lab.class.getClassLoader());
                ColorConverter.Lab lab = msg.getData().getParcelable(ColorConverter.Lab.class.getName());

                if (lab == null)
                    throw new RuntimeException("The message must contain a color sense object");

                // Matching is done in D50, so a color under any other illuminant is converted
                // first; a D50 input is used unchanged.
                if (lab.getIlluminate() != ColorConverter.Illuminate.D50) {
                    lab = lab.toLab(ColorConverter.Illuminate.D50);
                }

                msg.getData().setClassLoader(ColorSet.class.getClassLoader());
                final ColorSet colorSet = msg.getData().getParcelable(ColorSet.class.getName());

                if (colorSet == null) {
                    throw new RuntimeException("The message must contain a list of color sets");
                }

                int realBatch = msg.getData().getInt("RealChromaBatchNumber");

                ChromaMatchLookupTable lut = mChromaMatchLookupTableDS.select(colorSet, realBatch);

                if (lut == null) {
                    List<ChromaMatchLookupTable> remoteLUTS = mChromaMatchLookupTableDS.download(colorSet, realBatch);
                    if (remoteLUTS.size() > 0) {
                        mChromaMatchLookupTableDS.createOrUpdate(remoteLUTS);
                        lut = remoteLUTS.get(0);
                    }
                }


                ArrayList<ChromaMatchColor> matchedColors = new ArrayList<ChromaMatchColor>();
                if (lut != null) {

                    int maxMatches = msg.getData().getInt("MaxMatches");

                    matchedColors.addAll(lut.findBestMatches(lab, maxMatches));
                }


                Bundle b = msg.getData();

                if (matchedColors.size() > 0) {
                    b.putParcelableArrayList(ChromaMatchColor.class.getName(), matchedColors);
                }


                // As with the sense match, the request bundle is reused, so the reply echoes the
                // Lab color, color set and other extras.
                Message m = Message.obtain(null, 6);

                m.setData(b);

                try {
                    msg.replyTo.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });


    }


    /**
     * Registers the vendor code and replies with code 4, whose data is the bundle returned by
     * registration plus the vendor code. It does not check replyTo itself; it is reached only from
     * the color-set request, which already has.
     */
    private void handleVendorRegistration(final @NotNull Message msg) {

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {

                final String vendorCode = msg.getData().getString(RequestCodes.VENDOR_CODE_KEY);

                Bundle responseBundle = mVendorDataSource.registerVendor(vendorCode);
                // The bundle from registerVendor becomes the reply data directly, so the code is
                // added to that same bundle.
                responseBundle.putString(RequestCodes.VENDOR_CODE_KEY, vendorCode);


                Message m = Message.obtain(null, 4);
                m.setData(responseBundle);


                try {
                    msg.replyTo.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }


            }
        });


    }

    /**
     * Runs synchronously on the handler's thread rather than the executor, so it reads the
     * original message without copying, and replies with code 0 carrying only the RGBC reading.
     */
    private void handleColorScanComputationMessage(final @NotNull Message msg) {
        Log.d("Node.Android.Framework", "Rec'd Request to Convert Raw Sense Values");
        if (msg.replyTo == null)
            throw new RuntimeException("The message must have a replyTo handler. Did you forget to set the replyTo property to reference ChromaMatchResponseHandler?");

        msg.getData().setClassLoader(ChromaModuleInfo.class.getClassLoader());
        final ChromaModuleInfo info = msg.getData().getParcelable(ChromaModuleInfo.class.getName());

        if (info == null)
            throw new RuntimeException("The message must contain a chroma module info object");


        msg.getData().setClassLoader(ColorSense.class.getClassLoader());
        final ColorSense sense = msg.getData().getParcelable(ColorSense.class.getName());

        if (sense == null)
            throw new RuntimeException("The message must contain a color sense object");

        VTRGBCReading reading = sense.toRGBC(info);


        Message response = Message.obtain(null, 0);

        Bundle b = new Bundle();

        b.putParcelable(VTRGBCReading.class.getName(), reading);
        response.setData(b);


        try {
            msg.replyTo.send(response);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Validation runs on the handler's thread, so a missing replyTo, serial or node address throws
     * there; only the setup task itself goes to the executor.
     */
    private void handleChromaInitialization(@NotNull final Message msg) {


        if (msg.replyTo == null)
            throw new RuntimeException("The message must have a replyTo handler. Did you forget to set the replyTo property to reference ChromaMatchResponseHandler?");

        String serial = msg.getData().getString(RequestCodes.CHROMA_SERIAL_KEY);

        if (serial == null)
            throw new RuntimeException("The messages' data is missing ChromaSerialKey");

        String nodeSerial = msg.getData().getString(RequestCodes.NODE_DEVICE_ADDRESS_KEY);
        if (nodeSerial == null) {
            throw new RuntimeException("The message is missing NodeSerial. ");
        }


        // With a stored module the task starts from the saved info; without one it starts from the
        // bare serial.
        ChromaModuleInfo module = mChromaModuleDS.select(serial);

        // The listener gets a copy because it replies after handleMessage has returned and the
        // original has been recycled.
        ProgressUpdateListener progressUpdateListener = buildProgressListenerForChromaInitialization(module, Message.obtain(msg));

        final ChromaSetupTask task;

        if (module == null) {
            task = new ChromaSetupTask(mAppContext, serial, progressUpdateListener);
        } else {
            task = new ChromaSetupTask(mAppContext, module, progressUpdateListener);
        }

        mExecutorService.execute(task);

    }


    /**
     * Builds the listener that forwards each setup progress text as a code 2 reply and the final
     * outcome as a code 1 reply to the request's replyTo.
     */
    @Nullable
    private ProgressUpdateListener buildProgressListenerForChromaInitialization(@Nullable final ChromaModuleInfo moduleInfo, final @NotNull Message msg) {
        return new ProgressUpdateListener() {
            @Override
            public void onProgressUpdated(String progress) {
                Message m = Message.obtain(null, 2);

                Bundle b = new Bundle();
                b.putString("ProgressText", progress);
                m.setData(b);


                try {
                    msg.replyTo.send(m);
                } catch (RemoteException ex) {
                    Log.e("Node.Android.Framework", "Exception Sending Reply Back", ex);
                }
            }

            @Override
            public void onTaskFinished(Object sender, boolean isSuccessful) {

                // Stays null on failure, so the finish reply then carries only the node address.
                ChromaModuleInfo info = null;

                if (isSuccessful) {
                    // On success the sender is cast to the resulting module info; any other sender
                    // type fails with a ClassCastException.
                    info = (ChromaModuleInfo) sender;

                    // Only a module that was not stored before setup is saved, so rerunning setup
                    // for a known serial does not write the result back.
                    if (moduleInfo == null) {
                        mChromaModuleDS.createOrUpdate(info);
                    }
                }

                Message m = Message.obtain(null, 1);

                Bundle b = new Bundle();
                if (info != null)
                    b.putParcelable(ChromaModuleInfo.class.getName(), info);

                // The node address is copied unchanged from the request copy the listener holds,
                // on both success and failure.
                b.putString(ChromaServiceHandler.RequestCodes.NODE_DEVICE_ADDRESS_KEY, msg.getData().getString(ChromaServiceHandler.RequestCodes.NODE_DEVICE_ADDRESS_KEY));

                m.setData(b);

                try {

                    msg.replyTo.send(m);


                } catch (RemoteException ex) {
                    Log.e("Node.Android.Framework", "Exception Sending Reply Back", ex);
                }

            }
        };
    }


}
