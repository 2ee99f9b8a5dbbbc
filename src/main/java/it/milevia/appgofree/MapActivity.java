/*
 * Puts a plain marker at the position taken from the intent, then one icon marker for each row
 * that MarkerDao returns, and lets the amHere views add more. MarkerDao is opened in onCreate and
 * closed in onDestroy. amHere_click writes the row first and draws its marker only if the insert
 * succeeded, so every marker added by a tap is also stored. MarkerResources maps view ids to types
 * and types to icons.
 */
package it.milevia.appgofree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.milevia.appgofree.database.MarkerDao;
import it.milevia.appgofree.database.MarkerResources;

/**
 * Map with the position passed by MainActivity and the stored "I am here" markers. A tap on one
 * of the amHere views stores a marker of its type at the position and shows it.
 */
public class MapActivity extends Activity {

    private MarkerDao markerDao;
    private GoogleMap map;
    /**
     * Fixed at creation; every marker added by a tap is placed here.
     */
    private LatLng position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // Same extra keys that MainActivity.show_mappa writes.
        Intent intent = getIntent();
        // Missing extras give latitude and longitude 0, 0.
        position = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        if (intent.getBooleanExtra("switch_on_gps", false)) {
            Toast.makeText(this, getResources().getString(R.string.disconnesso_location), Toast.LENGTH_SHORT).show();
        }

        map = ((MapView) findViewById(R.id.map)).getMap();
        map.addMarker(new MarkerOptions().position(position));

        markerDao = new MarkerDao(getApplicationContext());
        Cursor cursor = markerDao.getAllMarkers();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes are looked up by name for each row; the cursor is closed after
                // the last row is read.
                addMarker(cursor.getInt(cursor.getColumnIndex("marker_type")),
                        new LatLng(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lon"))));
            }
            cursor.close();
        }
    }

    /**
     * Types without an icon (getMarkerIcon gives -1) are not shown.
     */
    private void addMarker(int markerType, LatLng latLng) {

        int icon = MarkerResources.getMarkerIcon(markerType);
        if (icon != -1) {
            map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(icon)));
        }
    }

    public final void amHere_click(View view) {

        int markerType = MarkerResources.getMarkerType(view.getId());
        // The 0 and the empty string fill the DAO's two remaining arguments. insertMarker gives -1
        // on failure, as DatabaseTest checks after dropping the table, and then nothing is drawn.
        if (markerDao.insertMarker(markerType, 0, position.latitude, position.longitude, "") != -1) {
            addMarker(markerType, position);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Closes the DAO opened in onCreate; taps on the amHere views use it until this point.
        markerDao.close();
    }
}
