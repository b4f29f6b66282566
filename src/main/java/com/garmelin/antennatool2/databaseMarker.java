/*
 * Stores the user's markers in one SQLite table whose column order matches the indexes callers
 * read. Insert and full-row update both build their values through one shared column mapping.
 */
package com.garmelin.antennatool2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The user's markers. Callers read the columns by index: 0 ID, 1 latitude, 2 longitude,
 * 3 address (the title), 4 description, 5 colour (a marker hue), 6 show (1 shown, 0 hidden).
 */
public class databaseMarker extends DatabaseHelper {
    public databaseMarker(Context context) {
        super(context, "markers.db", "markers");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order fixes the indexes: fragment_marker passes 6 as the show column to
        // addRow, so a column inserted before SHOW would shift it.
        db.execSQL("CREATE TABLE " + table + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, LATITUDE REAL, LONGITUDE REAL, "
                + "ADDRESS TEXT, DESCRIPTION TEXT, COLOR INTEGER, SHOW INTEGER)");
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
        getWritableDatabase().insert(table, null, values(latitude, longitude, address, description, color, show));
    }

    /**
     * Writes all six value columns, show included, over the row with that ID; an ID that matches
     * no row changes nothing.
     */
    public void updateData(String ID, double latitude, double longitude, String address, String description, int color, int show) {
        getWritableDatabase().update(table, values(latitude, longitude, address, description, color, show), "ID = ?", new String[]{ID});
    }
}
