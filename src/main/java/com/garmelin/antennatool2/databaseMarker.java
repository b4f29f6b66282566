package com.garmelin.antennatool2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's markers. Callers read the columns by index: 0 ID, 1 latitude, 2 longitude,
 * 3 address (the title), 4 description, 5 colour (a marker hue), 6 show (1 shown, 0 hidden).
 */
public class databaseMarker extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "markers.db";
    public static final String TABLE_NAME = "markers";

    public databaseMarker(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, LATITUDE REAL, LONGITUDE REAL, "
                + "ADDRESS TEXT, DESCRIPTION TEXT, COLOR INTEGER, SHOW INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    ContentValues values(double latitude, double longitude, String address, String description, int color, int show) {
        ContentValues cv = new ContentValues();
        cv.put("LATITUDE", latitude);
        cv.put("LONGITUDE", longitude);
        cv.put("ADDRESS", address);
        cv.put("DESCRIPTION", description);
        cv.put("COLOR", color);
        cv.put("SHOW", show);
        return cv;
    }

    public void insertData(double latitude, double longitude, String address, String description, int color, int show) {
        getWritableDatabase().insert(TABLE_NAME, null, values(latitude, longitude, address, description, color, show));
    }

    public void updateData(String ID, double latitude, double longitude, String address, String description, int color, int show) {
        getWritableDatabase().update(TABLE_NAME, values(latitude, longitude, address, description, color, show), "ID = ?", new String[]{ID});
    }

    /** Sets only the show column of one row (1 shown, 0 hidden). */
    public void setShow(String ID, int show) {
        ContentValues cv = new ContentValues();
        cv.put("SHOW", show);
        getWritableDatabase().update(TABLE_NAME, cv, "ID = ?", new String[]{ID});
    }

    public Cursor getEntry(String ID) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE ID = ?", new String[]{ID});
    }

    public Cursor getAllData() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY ID", null);
    }

    /** The rows with show = 1, oldest first. */
    public Cursor getVisible() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE SHOW = 1 ORDER BY ID", null);
    }
}
