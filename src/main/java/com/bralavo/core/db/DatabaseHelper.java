/*
 * Creates the SDK's SQLite schema and hands out one shared helper per process. getInstance stores
 * the application context, so the singleton never holds an Activity. The DAOs in this package open
 * readable or writable databases from this helper. On a version change every table is dropped and
 * recreated, so all stored tokens, ads and caches are lost.
 */
package com.bralavo.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's one database: server tokens, the splash ad cache, the ads of each slot's last load and
 * the video cache.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "bralavo.db";
    private static final int DB_VERSION = 1;
    /**
     * Must name every table onCreate makes, or a leftover table makes onCreate's plain CREATE
     * TABLE fail during an upgrade.
     */
    private static final String[] TABLES = {"token", "campaign", "campaign_count", "impression", "video_cache"};

    private static DatabaseHelper instance;

    private DatabaseHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
    }

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // slot is the primary key so TokenStore can replace a slot's token in place.
        db.execSQL("CREATE TABLE token(slot TEXT PRIMARY KEY, token TEXT)");
        db.execSQL("CREATE TABLE campaign(_id INTEGER PRIMARY KEY AUTOINCREMENT, slot TEXT, ad_id TEXT,"
                + " ad_json TEXT, installed INTEGER DEFAULT 0)");
        // One count per slot; the primary key lets setCount replace it.
        db.execSQL("CREATE TABLE campaign_count(slot TEXT PRIMARY KEY, count INTEGER)");
        db.execSQL("CREATE TABLE impression(_id INTEGER PRIMARY KEY AUTOINCREMENT, slot TEXT, ad_id TEXT,"
                + " unit_id TEXT, is_new INTEGER, status INTEGER, timestamp INTEGER)");
        // package_name as primary key allows one cached video per package.
        db.execSQL("CREATE TABLE video_cache(package_name TEXT PRIMARY KEY, file_path TEXT, timestamp INTEGER,"
                + " unit_id TEXT, ad_json TEXT, load_type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
