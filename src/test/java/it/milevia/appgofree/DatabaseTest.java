/*
 * Exercises the SQLite layer directly. It checks that DatabaseHelper creates the schema on the
 * first open, and what MarkerDao returns for inserts, lookups, updates and deletes. It also checks
 * the -1 and false results MarkerDao reports once its table is gone.
 */
package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.milevia.appgofree.database.DatabaseHelper;
import it.milevia.appgofree.database.MarkerDao;

import org.junit.Test;

public class DatabaseTest extends AppTestBase {

    @Test
    public void firstOpenCreatesTheSchema() {
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('Markers','Providers','Categories','Items')", null);
        assertEquals(4, tables.getCount());
        tables.close();
        db.close();
    }

    @Test
    public void markerDaoStoresFindsUpdatesAndDeletesMarkers() {
        MarkerDao dao = new MarkerDao(app);
        // -1 stands for no matching row, here because the table is empty.
        assertEquals(-1, dao.findFirstMarkerId());
        long first = dao.insertMarker(1, 5, 45.0, 7.0, "casa");
        long second = dao.insertMarker(2, 6, 45.1, 7.1, null);
        assertTrue(first > 0 && second > first);
        assertEquals(first, dao.findMarkerId(1, 5));
        assertEquals(-1, dao.findMarkerId(1, 6));
        // The second row is found, not the first. After its type changes from 2 to 3, the call
        // gives -1, so the match depends on the marker type.
        assertEquals(second, dao.findFirstMarkerId());

        assertTrue(dao.updateMarkerType(second, 3));
        assertEquals(-1, dao.findFirstMarkerId());
        assertEquals(second, dao.findMarkerId(3, 6));
        assertTrue(dao.deleteMarker(first));
        // Deleting an id that is already gone still returns true.
        assertTrue(dao.deleteMarker(first));
        Cursor all = dao.getAllMarkers();
        assertEquals(1, all.getCount());
        all.close();
        dao.close();
    }

    @Test
    public void markerDaoReportsFailuresWithoutThrowing() {
        MarkerDao dao = new MarkerDao(app);
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // With Markers dropped, every DAO statement fails inside SQLite, and the calls below must
        // turn that into -1 or false.
        db.execSQL("DROP TABLE Markers");
        db.close();
        assertEquals(-1, dao.insertMarker(1, 0, 0, 0, ""));
        assertEquals(-1, dao.findMarkerId(1, 0));
        assertEquals(-1, dao.findFirstMarkerId());
        assertFalse(dao.updateMarkerType(1, 2));
        assertFalse(dao.deleteMarker(1));
        dao.close();
    }
}
