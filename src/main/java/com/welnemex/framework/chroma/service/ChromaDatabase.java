/*
 * Creates and opens the one SQLite file the chroma data sources share. Each data source gets it
 * through instance and reads or writes its own table. Every table has a primary key, so the data
 * sources' CONFLICT_REPLACE inserts overwrite a row with the same key instead of adding a second
 * one.
 */
package com.welnemex.framework.chroma.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jetbrains.annotations.NotNull;

/**
 * The chroma service's local store: one SQLite database caching what the cloud returned, shared by
 * the data sources.
 */
class ChromaDatabase extends SQLiteOpenHelper {

    /**
     * These table names are used by the data sources for queries and inserts.
     */
    static final String MODULES = "chroma_modules";
    static final String VENDORS = "vendors";
    static final String COLOR_SETS = "color_sets";
    static final String LOOKUP_TABLES = "lookup_tables";

    private static ChromaDatabase sInstance;

    @NotNull
    static synchronized ChromaDatabase instance(@NotNull Context context) {
        if (sInstance == null) {
            sInstance = new ChromaDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    private ChromaDatabase(Context context) {
        // The file name and schema version 1 fix which database the app opens. onCreate runs only
        // when that file does not exist yet.
        super(context, "chroma_service.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MODULES + " (serial TEXT PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + VENDORS + " (code TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE " + COLOR_SETS + " (uid TEXT PRIMARY KEY, code TEXT NOT NULL, name TEXT, "
                + "updated_at INTEGER NOT NULL)");
        // The primary key is the pair (color_set, batch), so each colour set holds one table per
        // batch.
        db.execSQL("CREATE TABLE " + LOOKUP_TABLES + " (color_set TEXT NOT NULL, batch INTEGER NOT NULL, "
                + "json TEXT NOT NULL, PRIMARY KEY (color_set, batch))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
