/*
 * Registers vendors with the chroma cloud and caches them. registerVendor posts the code and
 * stores the returned vendor locally. It then refreshes the vendor's colour sets through
 * ColorSetDataSource and returns a Bundle, under the keys InternalChromaResponseHandler reads,
 * holding either the vendor and its sets or a reason string. select reads a stored vendor back by
 * code.
 */
package com.welnemex.framework.chroma.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchVendor;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.util.Reachability;
import com.welnemex.framework.web.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * The vendors registered through this service, and their registration with the cloud.
 */
public class VendorDataSource {

    /**
     * Bundle key of the reason a registration failed.
     */
    static final String REASON_KEY = "Reason";

    private final ChromaDatabase mDatabase;
    private final ColorSetDataSource mColorSetDataSource;
    private final Context mContext;
    private final Gson mGson = new Gson();

    public VendorDataSource(@NotNull Context context) {
        mDatabase = ChromaDatabase.instance(context);
        mColorSetDataSource = new ColorSetDataSource(context);
        // The application context is kept for the reachability check that registerVendor triggers.
        mContext = context.getApplicationContext();
    }

    @Nullable
    public ChromaMatchVendor select(String vendorCode) {
        try (Cursor cursor = mDatabase.getReadableDatabase().query(ChromaDatabase.VENDORS, new String[]{"code", "name"},
                "code = ?", new String[]{vendorCode}, null, null, null)) {
            // No stored row gives null.
            return cursor.moveToFirst() ? new ChromaMatchVendor(cursor.getString(0), cursor.getString(1)) : null;
        }
    }

    /**
     * Registers the vendor with the cloud. The bundle holds the vendor and its colour sets, or the
     * reason the cloud refused it or could not be reached.
     */
    @NotNull
    public Bundle registerVendor(String vendorCode) {
        Bundle bundle = new Bundle();
        // The POST body is a single form field, vendor_code.
        List<NameValuePair> params = Collections.<NameValuePair>singletonList(new BasicNameValuePair("vendor_code", vendorCode));
        String reply = HttpUtil.sendPost(HttpUtil.cloudUrl("/ext_api/vendor_registrations"), params);
        if (reply == null) {
            bundle.putString(REASON_KEY, "The chroma cloud cannot be reached");
            return bundle;
        }
        // The reply must be a JSON object. It counts as a refusal if it has an "error" field and
        // as the vendor otherwise.
        JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
        if (json.has("error")) {
            // A refused registration stores nothing, and the bundle holds only the cloud's error
            // text.
            bundle.putString(REASON_KEY, json.get("error").getAsString());
            return bundle;
        }
        ChromaMatchVendor vendor = mGson.fromJson(json, ChromaMatchVendor.class);
        ContentValues values = new ContentValues();
        values.put("code", vendor.getCode());
        values.put("name", vendor.getName());
        // Upserted by code, so registering the same vendor again updates its name.
        mDatabase.getWritableDatabase().insertWithOnConflict(ChromaDatabase.VENDORS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        // The refresh result is ignored. The sets in the bundle are read back from the store, so
        // if the refresh fails the bundle holds the sets stored earlier, or null when there are
        // none.
        refreshVendorColorsets(vendorCode, mContext);
        bundle.putParcelable(ChromaMatchVendor.class.getName(), vendor);
        bundle.putParcelableArrayList(ColorSet.class.getName(), mColorSetDataSource.selectByVendor(vendorCode));
        return bundle;
    }

    /**
     * Fetches the vendor's colour sets and stores them; false when the cloud cannot be reached.
     */
    public boolean refreshVendorColorsets(String vendorCode, @NotNull Context context) {
        // The reachability check comes before the request, so an unreachable cloud costs no
        // request and leaves the stored sets unchanged.
        if (!Reachability.isChromaCloudReachable(context)) {
            return false;
        }
        String json = HttpUtil.sendGet(HttpUtil.cloudUrl("/ext_api/vendors/" + Uri.encode(vendorCode) + "/color_sets"));
        if (json == null) {
            return false;
        }
        List<ColorSet> colorSets = mGson.fromJson(json, new TypeToken<List<ColorSet>>() {
        }.getType());
        // Replaces every set stored for the vendor with this list.
        mColorSetDataSource.createOrUpdate(vendorCode, colorSets);
        return true;
    }
}
