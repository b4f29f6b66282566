package com.garmelin.antennatool2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * What the marker, sector and GPX databases share: one table with an ID key and a SHOW column
 * (1 shown, 0 hidden). fragment_map keeps an unused field of this type.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
    final String table;

    DatabaseHelper(Context context, String name, String table) {
        super(context, name, null, 1);
        this.table = table;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    /** Sets only the show column of one row. */
    public void setShow(String ID, int show) {
        ContentValues cv = new ContentValues();
        cv.put("SHOW", show);
        getWritableDatabase().update(table, cv, "ID = ?", new String[]{ID});
    }

    public Cursor getEntry(String ID) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE ID = ?", new String[]{ID});
    }

    public Cursor getAllData() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY ID", null);
    }

    /** The rows with show = 1, oldest first. */
    public Cursor getVisible() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE SHOW = 1 ORDER BY ID", null);
    }
}
