/*
 * Stores towers and their sector strings in one SQLite table. insertData and updateData share
 * values, so both write the same nine columns under the same names.
 */
package com.garmelin.antennatool2;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Towers with their sectors. Callers read the columns by index: 0 ID, 1 latitude, 2 longitude,
 * 3 address (the name), 4 description, 5 data (the text typed in fragment_addSector), 6 sectors
 * (the "azimuth;width;stop;range#..." string), 7 line colour, 8 interior colour, 9 show.
 */
public class databaseSector extends DatabaseHelper {
    public databaseSector(Context context) {
        super(context, "sectors.db", "sectors");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order fixes the indexes read elsewhere: fragment_sectors passes 9 as the show
        // column to addRow, so a column added before SHOW would move that index.
        db.execSQL("CREATE TABLE " + table + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, LATITUDE REAL, LONGITUDE REAL, "
                + "ADDRESS TEXT, DESCRIPTION TEXT, DATA TEXT, SECTORS TEXT, COLOR INTEGER, INTERIOR_COLOR INTEGER, SHOW INTEGER)");
    }

    /**
     * SECTORS is stored as given; nothing here parses or checks the record string, so it reaches
     * the database unchanged.
     */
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
        getWritableDatabase().insert(table, null, values(latitude, longitude, address, description, data, sectors, color, interiorColor, show));
    }

    /**
     * Overwrites every stored column of the row, show included, so callers pass the current show
     * value to keep it; an ID that matches no row updates nothing.
     */
    public void updateData(String ID, double latitude, double longitude, String address, String description, String data, String sectors,
                           int color, int interiorColor, int show) {
        getWritableDatabase().update(table, values(latitude, longitude, address, description, data, sectors, color, interiorColor, show),
                "ID = ?", new String[]{ID});
    }
}
