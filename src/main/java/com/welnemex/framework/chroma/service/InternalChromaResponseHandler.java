/*
 * Runs on the app side and reads the chroma service's reply messages. Each message's Bundle may
 * carry a reading, a module info, a colour set, match lists, a vendor or a Lab, each keyed by its
 * class name. handleMessage reads all of them, and the message code then chooses which
 * DefaultNotifier event to send.
 */
package com.welnemex.framework.chroma.service;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.welnemex.framework.chroma.service.datamodel.ChromaMatchColor;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.AndroidNodeDevice;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.reading.ColorConverter;
import com.welnemex.framework.node.reading.VTRGBCReading;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the chroma service's replies on the looper of the thread that built it, and turns each
 * reply code into its event: 0 a reading, 1 setup finished, 2 setup progress, 3 a reading
 * matched with a colour set, 4 a vendor registration, 5 a vendor's colour sets, 6 a Lab match.
 */
public class InternalChromaResponseHandler extends Handler {

    public InternalChromaResponseHandler() {
        // The no-argument Handler constructor binds to the looper of the building thread, which
        // must have one.
        super();
    }

    @Override
    public void handleMessage(@NotNull Message msg) {
        Bundle b = msg.getData();
        // Without this class loader, the bundle cannot rebuild this library's Parcelable classes.
        b.setClassLoader(InternalChromaResponseHandler.class.getClassLoader());
        // Every key is read for every code. A key the reply did not carry gives null.
        VTRGBCReading reading = b.getParcelable(VTRGBCReading.class.getName());
        ChromaModuleInfo info = b.getParcelable(ChromaModuleInfo.class.getName());
        ColorSet colorSet = b.getParcelable(ColorSet.class.getName());
        ArrayList<ChromaMatchColor> matches = b.getParcelableArrayList(ChromaMatchColor.class.getName());
        ChromaMatchVendor vendor = b.getParcelable(ChromaMatchVendor.class.getName());
        ArrayList<ColorSet> colorSets = b.getParcelableArrayList(ColorSet.class.getName());

        switch (msg.what) {
            case 0:
                if (reading != null) {
                    // Code 0 reports the reading with the module info stored in the reading
                    // itself.
                    DefaultNotifier.instance().dispatchDidChromaReadingReceived(reading.getChromaModuleInfo(), reading);
                }
                break;
            case 1:
                // Code 1 looks up or creates the node from the Bluetooth address in the bundle.
                NodeDevice node = AndroidNodeDevice.getOrCreateNodeFromBluetoothDevice(BluetoothAdapter.getDefaultAdapter()
                        .getRemoteDevice(b.getString(ChromaServiceHandler.RequestCodes.NODE_DEVICE_ADDRESS_KEY)));
                if (info == null) {
                    DefaultNotifier.instance().dispatchNodeInitFailed(node);
                } else {
                    // The chroma device is registered on its own connected port before init
                    // completed is dispatched.
                    ChromaDevice chromaDevice = new ChromaDevice(node, info);
                    node.setSensor(chromaDevice.getConnectedPort(), chromaDevice);
                    DefaultNotifier.instance().dispatchOnInitCommunicationCompleted(node);
                }
                break;
            case 2:
                DefaultNotifier.instance().dispatchOnNodeSetupUpdate(b.getString("ProgressText"));
                break;
            case 3:
                // Code 3 sends the reading first when there is one. It then sends match results,
                // which can carry a null reading, or a failure when no match list came.
                if (reading != null) {
                    DefaultNotifier.instance().dispatchDidChromaReadingReceived(info, reading);
                }
                if (matches == null) {
                    DefaultNotifier.instance().dispatchChromaMatchFailure(info, colorSet);
                } else {
                    DefaultNotifier.instance().dispatchChromaMatchResults(info, reading, matches);
                }
                break;
            case 4:
                if (vendor == null) {
                    // The vendor code and the failure reason are read from the keys that
                    // VendorDataSource.registerVendor fills.
                    DefaultNotifier.instance().dispatchChromaMatchVendorRegistrationFailure(
                            b.getString(ChromaServiceHandler.RequestCodes.VENDOR_CODE_KEY), b.getString(VendorDataSource.REASON_KEY));
                } else {
                    DefaultNotifier.instance().dispatchChromaMatchVendorInfomationFound(vendor, colorSets);
                }
                break;
            case 5:
                // Code 5 sends the same event as a successful registration. Vendor or colour sets
                // can be null here.
                DefaultNotifier.instance().dispatchChromaMatchVendorInfomationFound(vendor, colorSets);
                break;
            case 6:
                DefaultNotifier.instance().dispatchLabMatchComplete(colorSet,
                        b.<ColorConverter.Lab>getParcelable(ColorConverter.Lab.class.getName()),
                        matches == null ? new ArrayList<ChromaMatchColor>() : matches);
                break;
        }
    }
}
