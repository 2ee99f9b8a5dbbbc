/*
 * Reads and writes rows of the Markers table through a DatabaseHelper that it owns, so callers
 * should call close when they are finished. Inserts stamp the current time and return the new row
 * id. Lookups return -1 when no row matches or SQLite fails, and update and delete return false
 * when they fail. SQLiteExceptions raised by the statements are logged or ignored rather than
 * thrown.
 */
package it.milevia.appgofree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class MarkerDao {

    private DatabaseHelper dbHelper;

    public MarkerDao(Context context) {

        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Stores one marker, with istante taken from System.currentTimeMillis at the moment of the
     * call. db.insert returns -1 when the row cannot be written, and id_marker also stays -1 if an
     * exception is caught.
     */
    public long insertMarker(int markerType, int resourceType, double lat, double lon, String note) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id_marker = -1;

        ContentValues values = new ContentValues();

        values.put("marker_type", markerType);
        values.put("n_res", resourceType);
        long istante = System.currentTimeMillis();
        values.put("istante", istante);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("nota", note);

        try {
            id_marker = db.insert("Markers", null, values);
        } catch (SQLiteException ex) {
            Log.e("DB-ERROR:", ex.getMessage());
        }

        return id_marker;
    }

    /**
     * Returns the id of the first row whose marker_type and n_res both match. For example, (2, 7)
     * builds WHERE marker_type=2 AND n_res=7. A result of -1 means no row matched or the query
     * failed.
     */
    public long findMarkerId(int markerType, long id_resource) {

        long id_marker = -1;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String dbQuery = "SELECT id_marker FROM Markers WHERE marker_type=" +
                    Integer.toString(markerType) + " AND n_res=" + Long.toString(id_resource);

            Cursor cursor = db.rawQuery(dbQuery, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                id_marker = cursor.getLong(cursor.getColumnIndex("id_marker"));
            }
            cursor.close();

        } catch (SQLiteException ex) {
        }

        return id_marker;
    }

    public void close() {
        dbHelper.close();
    }

    public boolean deleteMarker(long id_marker) {

        boolean rc = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // Deleting an id that does not exist still returns true, because execSQL reports no
            // count of affected rows.
            db.execSQL("DELETE FROM Markers WHERE id_marker=" + Long.toString(id_marker));
        } catch (SQLiteException ex) {
            Log.e("DB-ERROR:", ex.getMessage());
            rc = false;
        }

        return rc;
    }

    public boolean updateMarkerType(long id_marker, int markerType) {

        boolean rc = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.execSQL("UPDATE Markers SET marker_type=" + Integer.toString(markerType) + " WHERE id_marker=" + Long.toString(id_marker));
        } catch (SQLiteException ex) {
            Log.e("DB-ERROR:", ex.getMessage());
            rc = false;
        }

        return rc;
    }

    /**
     * Returns a cursor over every row and column of Markers, or null if the query throws; the
     * caller must close it.
     */
    public Cursor getAllMarkers() {

        Cursor cursor = null;

        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("Markers", null, null, null, null, null, null, null);

        } catch (SQLiteException ex) { }

        return cursor;
    }

    /**
     * Same lookup as findMarkerId but fixed to marker_type 2, with no resource filter; LIMIT 1
     * keeps whichever matching row SQLite returns first.
     */
    public long findFirstMarkerId() {

        long id_marker = -1;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String dbQuery = "SELECT id_marker FROM Markers WHERE marker_type=" +
                    Integer.toString(2) + " LIMIT 1";

            Cursor cursor = db.rawQuery(dbQuery, null);

            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                id_marker = cursor.getLong(cursor.getColumnIndex("id_marker"));
            }
            cursor.close();

        } catch (SQLiteException ex) {
        }

        return id_marker;
    }

}
