/*
 * Forces the app's database to be created or opened once, and turns an SQLite failure into an
 * AppException. start only delegates to initialize.
 */
package it.milevia.appgofree.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

/**
 * Opens the app's database at start-up, so that DatabaseHelper creates its tables on the first
 * start. The int argument is passed as 0 by every caller and is not used.
 */
public class StartupHelper {

    /**
     * Throws AppException when the database cannot be opened.
     */
    public static void initialize(Context context, int mode) throws AppException {

        DatabaseHelper dbHelper = new DatabaseHelper(context);

        try {
            dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            throw new AppException(ex.getMessage());
        } finally {
            // Runs whether the open succeeded or failed; the database is opened only to bring the
            // schema into being and is not kept open.
            dbHelper.close();
        }
    }

    public static void start(Context context, int mode) throws AppException {
        initialize(context, mode);
    }

}
