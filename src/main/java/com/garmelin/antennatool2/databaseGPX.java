package com.garmelin.antennatool2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * GPX files chosen on the sector screen. Callers read the columns by index: 0 ID, 1 label (a path;
 * the shown name is its last "/" part), 2 file path, 3 show (1 shown, 0 hidden).
 */
public class databaseGPX extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "gpx.db";
    public static final String TABLE_NAME = "gpx";

    public databaseGPX(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, LABEL TEXT, PATH TEXT, SHOW INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertData(String label, String path, int show) {
        ContentValues cv = new ContentValues();
        cv.put("LABEL", label);
        cv.put("PATH", path);
        cv.put("SHOW", show);
        getWritableDatabase().insert(TABLE_NAME, null, cv);
    }

    /** Sets only the show column of one row (1 shown, 0 hidden). */
    public void setShow(String ID, int show) {
        ContentValues cv = new ContentValues();
        cv.put("SHOW", show);
        getWritableDatabase().update(TABLE_NAME, cv, "ID = ?", new String[]{ID});
    }

    public Cursor getAllData() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY ID", null);
    }

    /** The rows with show = 1, oldest first. */
    public Cursor getVisible() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE SHOW = 1 ORDER BY ID", null);
    }
}
