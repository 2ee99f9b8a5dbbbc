/*
 * Robolectric tests for MapActivity and MarkerResources. The first test stores markers with
 * MarkerDao, starts the map with a position in the intent, and checks the markers drawn. It then
 * taps a palette button and checks that a new marker is both drawn and stored. The second test
 * walks the palette rows around the map and checks the mapping from button ids to types, icons and
 * labels, along with the values outside the valid range.
 */
package it.milevia.appgofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import it.milevia.appgofree.database.MarkerDao;
import it.milevia.appgofree.database.MarkerResources;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapActivityTest extends AppTestBase {

    @Test
    public void mapShowsPositionAndStoredMarkersAndStoresATappedOne() throws Exception {
        // Stored before setup, so the activity finds them when it starts.
        MarkerDao dao = new MarkerDao(app);
        dao.insertMarker(3, 0, 45.1, 7.7, "");
        dao.insertMarker(0, 0, 45.2, 7.8, "");
        Intent intent = new Intent(app, MapActivity.class).putExtra("switch_on_gps", true)
                .putExtra("latitude", 45.0703).putExtra("longitude", 7.6869);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        MapActivity map = controller.get();
        assertEquals(app.getString(R.string.disconnesso_location), ShadowToast.getTextOfLatestToast());
        List<MarkerOptions> markers = ((MapView) map.findViewById(R.id.map)).getMap().getMarkers();
        // There are two markers in all: the position marker first, then a single stored marker
        // with the auto icon. So only one of the two stored rows is drawn.
        assertEquals(2, markers.size());
        assertEquals(45.0703, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(R.drawable.auto, markers.get(1).getIcon().resourceId);

        // amHere23 is a palette button. The test expects it to add a rom3 marker at the intent's
        // position and to store it as type 15. findMarkerId returning -1 is taken as no such row.
        map.findViewById(R.id.amHere23).performClick();
        // The list fetched before the click now holds three entries, so the test relies on
        // getMarkers returning the map's live list.
        assertEquals(3, markers.size());
        assertEquals(R.drawable.rom3, markers.get(2).getIcon().resourceId);
        assertEquals(7.6869, markers.get(2).getPosition().longitude, 1e-9);
        assertNotEquals(-1, dao.findMarkerId(15, 0));
        controller.destroy();
        dao.close();
    }

    @Test
    public void paletteAndIconsCoverTypesOneToThirty() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        Set<Integer> types = new HashSet<>();
        Set<Integer> icons = new HashSet<>();
        // The palette is the map's parent view. Child 0 is skipped, and each later child is a row
        // of buttons.
        ViewGroup palette = (ViewGroup) map.findViewById(R.id.map).getParent();
        for (int row = 1; row < palette.getChildCount(); row++) {
            ViewGroup views = (ViewGroup) palette.getChildAt(row);
            for (int i = 0; i < views.getChildCount(); i++) {
                int type = MarkerResources.getMarkerType(views.getChildAt(i).getId());
                // Types run six to a row, starting from 1. For example, row 3 button 2 gives (3 -
                // 1) * 6 + 2 + 1 = 15.
                assertEquals((row - 1) * 6 + i + 1, type);
                // A button's label must equal the resource entry name of its icon, which keeps the
                // layout and MarkerResources in step.
                assertEquals(app.getResources().getResourceEntryName(MarkerResources.getMarkerIcon(type)), ((TextView) views.getChildAt(i)).getText().toString());
                types.add(type);
                icons.add(MarkerResources.getMarkerIcon(type));
            }
        }
        // Thirty distinct types and thirty distinct icons: no two buttons share a type and no two
        // types share an icon.
        assertEquals(30, types.size());
        assertEquals(30, icons.size());
        // Types outside 1 to 30 give icon -1. An id that is not a palette button gives type 0.
        assertEquals(-1, MarkerResources.getMarkerIcon(0));
        assertEquals(-1, MarkerResources.getMarkerIcon(31));
        assertEquals(0, MarkerResources.getMarkerType(R.id.map));
        // Only 100 is accepted as the first argument; 101 and 99 give -1. The second argument
        // picks the variant: 99 gives c13 and 1 gives c14, for both sizes.
        assertEquals(R.drawable.c13, MarkerResources.getMapIcon(100, 99));
        assertEquals(R.drawable.c14, MarkerResources.getMapIcon(100, 1));
        assertEquals(R.drawable.c13_big, MarkerResources.getBigMapIcon(100, 99));
        assertEquals(R.drawable.c14_big, MarkerResources.getBigMapIcon(100, 1));
        assertEquals(-1, MarkerResources.getMapIcon(101, 99));
        assertEquals(-1, MarkerResources.getBigMapIcon(99, 1));
    }
}
