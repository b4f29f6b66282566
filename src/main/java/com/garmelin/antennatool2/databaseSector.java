package com.garmelin.antennatool2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Towers with their sectors. Callers read the columns by index: 0 ID, 1 latitude, 2 longitude,
 * 3 address (the name), 4 description, 5 data (the text typed in fragment_addSector), 6 sectors
 * (the "azimuth;width;stop;range#..." string), 7 line colour, 8 interior colour, 9 show.
 */
public class databaseSector extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "sectors.db";
    public static final String TABLE_NAME = "sectors";

    public databaseSector(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, LATITUDE REAL, LONGITUDE REAL, "
                + "ADDRESS TEXT, DESCRIPTION TEXT, DATA TEXT, SECTORS TEXT, COLOR INTEGER, INTERIOR_COLOR INTEGER, SHOW INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    ContentValues values(double latitude, double longitude, String address, String description, String data, String sectors,
                         int color, int interiorColor, int show) {
        ContentValues cv = new ContentValues();
        cv.put("LATITUDE", latitude);
        cv.put("LONGITUDE", longitude);
        cv.put("ADDRESS", address);
        cv.put("DESCRIPTION", description);
        cv.put("DATA", data);
        cv.put("SECTORS", sectors);
        cv.put("COLOR", color);
        cv.put("INTERIOR_COLOR", interiorColor);
        cv.put("SHOW", show);
        return cv;
    }

    public void insertData(double latitude, double longitude, String address, String description, String data, String sectors,
                           int color, int interiorColor, int show) {
        getWritableDatabase().insert(TABLE_NAME, null, values(latitude, longitude, address, description, data, sectors, color, interiorColor, show));
    }

    public void updateData(String ID, double latitude, double longitude, String address, String description, String data, String sectors,
                           int color, int interiorColor, int show) {
        getWritableDatabase().update(TABLE_NAME, values(latitude, longitude, address, description, data, sectors, color, interiorColor, show),
                "ID = ?", new String[]{ID});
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
