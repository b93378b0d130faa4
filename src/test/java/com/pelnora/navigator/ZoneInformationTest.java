/*
 * Tests how ZoneInformation derives a stand's position from a zone outline and how it picks the
 * stand's logo drawable. The zone helper wraps a model zone named A1, on a floor of the given
 * level, in a library Zone, reading its varargs as x, y pairs. The centre test compares x, y, z,
 * altitude and geo position against values worked out by hand and by GeoCoordinateUtil. The logo
 * test builds a zone view and reads which resource its thumbnail was created from.
 */
package com.pelnora.navigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.library.model.Zone;
import com.norlavik.model.Building;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.shared.Coordinate;
import com.norlavik.shared.geo.GeoCoordinateUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the stand views and the route target rest on. */
@RunWith(RobolectricTestRunner.class)
public class ZoneInformationTest {

    private static Zone zone(int level, int... xy) {
        Floor floor = new Floor();
        floor.setLevel(level);
        com.norlavik.model.Zone zone = new com.norlavik.model.Zone();
        zone.setName("A1");
        zone.setFloor(floor);
        // Steps two at a time, so xy must have an even length; with an odd length the last y read
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < xy.length; i += 2) {
            zone.getPoints().add(new MapPoint(xy[i], xy[i + 1]));
        }
        return new Zone(zone);
    }

    @Test
    public void zoneCentreIsTheMiddleOfThePointsBounds() throws Exception {
        Building building = new Building();
        building.setLatOrigin(50.11);
        building.setLonOrigin(8.68);
        Map<Integer, Floor> floors = new HashMap<Integer, Floor>();
        Floor floor = new Floor();
        floor.setLevel(1);
        floors.put(1, floor);
        building.setFloors(floors);

        ZoneInformation stand = new ZoneInformation(new JSONObject("{\"id\": \"A1\"}"));
        // The points span x 0 to 10000 and y 0 to 4000, so the bounding-box centre is (5000,
        // 2000). The average of the four points would instead be (5500, 1250). z and altitude come
        // from floor level 1.
        stand.setZoneInformation(zone(1, 0, 0, 10000, 0, 10000, 4000, 2000, 1000), building, null);
        assertEquals(5000, stand.getX());
        assertEquals(2000, stand.getY());
        assertEquals(1, stand.getZ());
        assertEquals(1, stand.getAltitude(), 0);
        // the geo position is that of the same centre
        GeoCoordinate centre = GeoCoordinateUtil.toGeoCoordinate(new Coordinate(5000, 2000, 1), building);
        assertEquals(centre.getLatitude(), stand.getLatitude(), 0);
        assertEquals(centre.getLongitude(), stand.getLongitude(), 0);

        // the centre is cut to whole millimetres
        stand.setZoneInformation(zone(1, 0, 0, 3, 1), building, null);
        assertEquals(1, stand.getX());
        assertEquals(0, stand.getY());
    }

    @Test
    public void logoIsTheDrawableOfTheFileNameOrThePlaceholder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // "qisc.png" maps to the drawable R.drawable.qisc. A file name with no matching drawable,
        // or a blank one, falls back to image_placeholder.
        assertEquals(R.drawable.qisc, logo(context, "qisc.png"));
        assertEquals(R.drawable.image_placeholder, logo(context, "tidewell_marine.png"));
        assertEquals(R.drawable.image_placeholder, logo(context, " "));
    }

    private static int logo(Context context, String file) throws Exception {
        ZoneInformation stand = new ZoneInformation(new JSONObject().put("name", "n").put("description", "d").put("logo", file));
        ImageView thumbnail = (ImageView) ZoneInformation.getZoneView(context, null, stand, null).findViewById(R.id.thumbnail);
        return shadowOf(thumbnail.getDrawable()).getCreatedFromResId();
    }
}
