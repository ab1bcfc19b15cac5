/*
 * Runs one chroma module's setup as a Runnable. First it gets the module's info, taken from the
 * stored module or downloaded by serial. Then, unless the batch is 0 or already loaded, it
 * downloads that batch's correction and registers it with VTRGBCReading. Progress text and the
 * result go to the listener on whatever thread runs the task. A failed download at either step
 * ends the task with (null, false).
 */
package com.welnemex.framework.chroma.service;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;
import com.welnemex.framework.node.interfaces.ProgressUpdateListener;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.HttpUtil;
import com.welnemex.framework.web.chroma.LookupTableItem;
import com.welnemex.framework.web.chroma.NeuralNetworkData;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Readies a chroma module for readings: its model, batch and calibration come from the cloud, or
 * from the local store when it was set up before, and its batch's correction is loaded for the
 * readings. Ends with onTaskFinished(info, true), or (null, false) when the cloud has no such
 * module or cannot be reached.
 */
public class ChromaSetupTask implements Runnable {

    private final String mSerial;
    /**
     * Null when the task is built from a serial alone, which makes run download the module first.
     */
    private final ChromaModuleInfo mStoredModule;
    private final ProgressUpdateListener mListener;
    private final Gson mGson = new Gson();

    public ChromaSetupTask(@NotNull Context context, @NotNull String serial, @NotNull ProgressUpdateListener listener) {
        mSerial = serial;
        mStoredModule = null;
        mListener = listener;
    }

    public ChromaSetupTask(@NotNull Context context, @NotNull ChromaModuleInfo storedModule,
                           @NotNull ProgressUpdateListener listener) {
        mSerial = storedModule.getSerialNumber();
        mStoredModule = storedModule;
        mListener = listener;
    }

    @Override
    public void run() {
        // A stored module skips the first download, but its batch correction can still need one.
        ChromaModuleInfo info = mStoredModule;
        if (info == null) {
            mListener.onProgressUpdated("Downloading the calibration of chroma " + mSerial);
            String json = HttpUtil.sendGet(HttpUtil.cloudUrl("/ext_api/chroma_modules/" + Uri.encode(mSerial)));
            if (json == null) {
                mListener.onTaskFinished(null, false);
                return;
            }
            // The cloud's JSON is parsed into the module info that is passed to onTaskFinished.
            info = mGson.fromJson(json, ChromaModuleInfo.class);
        }

        int batch = info.getBatch();
        // Batch 0 gets no correction. A batch already loaded is not fetched again, so modules that
        // share a batch download it only once per process.
        if (batch != 0 && !VTRGBCReading.batchExists(batch)) {
            mListener.onProgressUpdated("Downloading the correction of batch " + batch);
            // Model 3.0 is corrected by a neural network, the others by a lookup table.
            boolean neuralNetwork = "3.0".equals(info.getModel());
            // For batch 12 and model "3.0" the URL ends /ext_api/chroma_batches/12/neural_network.
            // Any other model ends /ext_api/chroma_batches/12/lookup_table.
            String json = HttpUtil.sendGet(HttpUtil.cloudUrl("/ext_api/chroma_batches/" + batch
                    + (neuralNetwork ? "/neural_network" : "/lookup_table")));
            // A failed correction download fails the whole setup, even for a module that was
            // already stored.
            if (json == null) {
                mListener.onTaskFinished(null, false);
                return;
            }
            if (neuralNetwork) {
                VTRGBCReading.putBatch(batch, mGson.fromJson(json, NeuralNetworkData.class));
            } else {
                // The TypeToken lets Gson build a list of LookupTableItem rather than a list of
                // maps.
                ArrayList<LookupTableItem> lookupTable = mGson.fromJson(json, new TypeToken<ArrayList<LookupTableItem>>() {
                }.getType());
                VTRGBCReading.putBatch(batch, lookupTable);
            }
        }

        mListener.onProgressUpdated("Chroma " + mSerial + " is ready");
        // Sent only after the batch correction is in place, so readings taken after this can use
        // it.
        mListener.onTaskFinished(info, true);
    }
}
