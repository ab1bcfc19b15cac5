/*
 * Stores each chroma module's setup as JSON under its serial and reads it back. createOrUpdate
 * keeps one row per serial, and select returns that row's object or null.
 */
package com.welnemex.framework.chroma.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.welnemex.framework.chroma.service.datamodel.ChromaModuleInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The chroma modules whose setup the cloud has served, by serial.
 */
public class ChromaModuleDataSource {

    private final ChromaDatabase mDatabase;
    private final Gson mGson = new Gson();

    public ChromaModuleDataSource(@NotNull Context context) {
        mDatabase = ChromaDatabase.instance(context);
    }

    @Nullable
    public ChromaModuleInfo select(String serial) {
        try (Cursor cursor = mDatabase.getReadableDatabase().query(ChromaDatabase.MODULES, new String[]{"json"},
                "serial = ?", new String[]{serial}, null, null, null)) {
            // Only the first row is read. The serial key allows at most one, and no row gives
            // null.
            return cursor.moveToFirst() ? mGson.fromJson(cursor.getString(0), ChromaModuleInfo.class) : null;
        }
    }

    public void createOrUpdate(@NotNull ChromaModuleInfo info) {
        ContentValues values = new ContentValues();
        values.put("serial", info.getSerialNumber());
        values.put("json", mGson.toJson(info));
        // A second call with the same serial replaces the stored JSON.
        mDatabase.getWritableDatabase().insertWithOnConflict(ChromaDatabase.MODULES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
