/*
 * Opens the SQLite database APPGODB at schema version 1. The first time the database is created,
 * it builds four tables: Markers holds user-placed points with type, resource number, timestamp,
 * coordinates and note. Providers holds hosts, Categories links to a provider through id_provider,
 * and Items links to a category through id_cat. onUpgrade does nothing, so raising the version
 * number keeps the existing tables unchanged.
 */
package it.milevia.appgofree.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "APPGODB", null, 1);
    }

    public void onCreate(SQLiteDatabase db) {

        // istante holds the insertion time in milliseconds, as MarkerDao writes it.
        db.execSQL("CREATE TABLE Markers (id_marker INTEGER PRIMARY KEY AUTOINCREMENT," +
                " marker_type INTEGER, n_res INTEGER, istante INTEGER, lat REAL, lon REAL, nota TEXT)");

        db.execSQL("CREATE TABLE Providers (id_provider INTEGER PRIMARY KEY AUTOINCREMENT," +
                " host_name TEXT, url_service TEXT)");

        db.execSQL("CREATE TABLE Categories (id_cat INTEGER PRIMARY KEY AUTOINCREMENT," +
                " id_provider INTEGER, cat_name TEXT, icon TEXT)");

        db.execSQL("CREATE TABLE Items (id_item INTEGER PRIMARY KEY AUTOINCREMENT," +
                " id_cat INTEGER, lat REAL, lon REAL, titolo TEXT," +
                " descrizione TEXT, tel TEXT)");

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
