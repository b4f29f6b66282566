package com.garmelin.antennatool2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * GPX files chosen on the sector screen. Callers read the columns by index: 0 ID, 1 label (a path;
 * the shown name is its last "/" part), 2 file path, 3 show (1 shown, 0 hidden).
 */
public class databaseGPX extends DatabaseHelper {
    public databaseGPX(Context context) {
        super(context, "gpx.db", "gpx");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + table + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, LABEL TEXT, PATH TEXT, SHOW INTEGER)");
    }

    public void insertData(String label, String path, int show) {
        ContentValues cv = new ContentValues();
        cv.put("LABEL", label);
        cv.put("PATH", path);
        cv.put("SHOW", show);
        getWritableDatabase().insert(table, null, cv);
    }
}
