package com.garmelin.antennatool2;

/**
 * The type of fragment_map's field myDb, which nothing creates or calls; the markers, sectors and
 * GPX files have their own helpers (databaseMarker, databaseSector, databaseGPX).
 */
public class DatabaseHelper {
}
