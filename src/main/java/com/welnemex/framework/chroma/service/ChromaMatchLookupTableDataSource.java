/*
 * Caches per-batch colour lookup tables for colour sets. download fetches a colour set's tables
 * for a batch from the cloud, createOrUpdate stores each one as JSON under its (colour set, batch)
 * key, and select reads one back by the same key. A table is found by select only if the colour
 * set's web ID equals the colour-set uid the cloud put in the table.
 */
package com.welnemex.framework.chroma.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welnemex.framework.chroma.service.datamodel.ChromaMatchLookupTable;
import com.welnemex.framework.chroma.service.datamodel.ColorSet;
import com.welnemex.framework.web.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The colours of each colour set as modules of each batch read them, stored as the cloud serves
 * them.
 */
public class ChromaMatchLookupTableDataSource {

    private final ChromaDatabase mDatabase;
    private final Gson mGson = new Gson();

    public ChromaMatchLookupTableDataSource(@NotNull Context context) {
        mDatabase = ChromaDatabase.instance(context);
    }

    @Nullable
    public ChromaMatchLookupTable select(@NotNull ColorSet colorSet, int batch) {
        // The batch is bound as a string, and SQLite matches it against the INTEGER column. The
        // try-with-resources closes the cursor on both return paths.
        try (Cursor cursor = mDatabase.getReadableDatabase().query(ChromaDatabase.LOOKUP_TABLES, new String[]{"json"},
                "color_set = ? AND batch = ?", new String[]{colorSet.getWebID(), String.valueOf(batch)},
                null, null, null)) {
            // The primary key allows at most one row per pair. No row gives null.
            return cursor.moveToFirst() ? mGson.fromJson(cursor.getString(0), ChromaMatchLookupTable.class) : null;
        }
    }

    /**
     * Empty when the cloud has none or cannot be reached.
     */
    @NotNull
    public List<ChromaMatchLookupTable> download(@NotNull ColorSet colorSet, int batch) {
        // Uri.encode escapes the web ID for use as a path segment. For example, colour set "ab/c"
        // with batch 7 requests /ext_api/color_sets/ab%2Fc/lookup_tables/7.
        String json = HttpUtil.sendGet(HttpUtil.cloudUrl("/ext_api/color_sets/" + Uri.encode(colorSet.getWebID())
                + "/lookup_tables/" + batch));
        if (json == null) {
            return new ArrayList<>();
        }
        // The TypeToken keeps the element type, so the list holds ChromaMatchLookupTable objects
        // rather than generic maps.
        return mGson.fromJson(json, new TypeToken<List<ChromaMatchLookupTable>>() {
        }.getType());
    }

    /**
     * Each table is inserted on its own, with no transaction. If one insert fails, the tables
     * already inserted stay stored.
     */
    public void createOrUpdate(@NotNull List<ChromaMatchLookupTable> lookupTables) {
        for (ChromaMatchLookupTable lookupTable : lookupTables) {
            ContentValues values = new ContentValues();
            values.put("color_set", lookupTable.getColorSetUid());
            values.put("batch", lookupTable.getBatch());
            // The whole table is stored as Gson JSON, which select turns back into an object with
            // the same Gson mapping.
            values.put("json", mGson.toJson(lookupTable));
            mDatabase.getWritableDatabase().insertWithOnConflict(ChromaDatabase.LOOKUP_TABLES, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
