/*
 * Stores each vendor's colour sets and reads them back. createOrUpdate swaps the vendor's whole
 * set list inside one transaction, and selectByVendor returns that list sorted by name.
 */
package com.welnemex.framework.chroma.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnemex.framework.chroma.service.datamodel.ColorSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The colour sets of each vendor, as last fetched from the cloud.
 */
public class ColorSetDataSource {

    private final ChromaDatabase mDatabase;

    public ColorSetDataSource(@NotNull Context context) {
        mDatabase = ChromaDatabase.instance(context);
    }

    /**
     * Null when none is stored for the vendor.
     */
    @Nullable
    public ArrayList<ColorSet> selectByVendor(String vendorCode) {
        ArrayList<ColorSet> colorSets = new ArrayList<>();
        try (Cursor cursor = mDatabase.getReadableDatabase().query(ChromaDatabase.COLOR_SETS,
                new String[]{"uid", "code", "name", "updated_at"}, "code = ?", new String[]{vendorCode},
                null, null, "name")) {
            while (cursor.moveToNext()) {
                colorSets.add(new ColorSet(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3)));
            }
        }
        // An empty result becomes null. A vendor with zero stored sets therefore looks the same as
        // one never fetched.
        return colorSets.isEmpty() ? null : colorSets;
    }

    /**
     * Replaces every colour set stored for the vendor.
     */
    public void createOrUpdate(String vendorCode, @NotNull List<ColorSet> colorSets) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // The delete and inserts commit together. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old sets remain.
        db.beginTransaction();
        try {
            // The vendor's rows are deleted first, so sets the cloud no longer lists are gone.
            db.delete(ChromaDatabase.COLOR_SETS, "code = ?", new String[]{vendorCode});
            for (ColorSet colorSet : colorSets) {
                ContentValues values = new ContentValues();
                values.put("uid", colorSet.getWebID());
                values.put("code", colorSet.getCode());
                values.put("name", colorSet.getName());
                values.put("updated_at", colorSet.getUpdateAtTimeStamp());
                // uid is the primary key. A uid repeated in the list keeps its last entry, and a
                // uid stored under another vendor is replaced and moves to this vendor.
                db.insertWithOnConflict(ChromaDatabase.COLOR_SETS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
