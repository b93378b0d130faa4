package com.norlavik.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.shared.Coordinate;

import org.junit.Test;

public class ZoneTest {

    private static Zone zone(String name, int level, int... xy) {
        Floor floor = new Floor();
        floor.setId(100 + level);
        floor.setLevel(level);
        com.norlavik.model.Zone zone = new com.norlavik.model.Zone();
        zone.setName(name);
        zone.setFloor(floor);
        for (int i = 0; i < xy.length; i += 2) {
            zone.getPoints().add(new MapPoint(xy[i], xy[i + 1]));
        }
        return new Zone(zone);
    }

    /** The zone list covers all floors, so a zone only contains positions on its own floor. */
    @Test
    public void containsPositionOnlyOnItsFloor() {
        Zone ground = zone("A1", 0, 0, 0, 4000, 0, 4000, 3000, 0, 3000);
        Zone upper = zone("B1", 1, 0, 0, 4000, 0, 4000, 3000, 0, 3000);

        Coordinate onUpper = new Coordinate(2000, 1500, 1);
        assertFalse(ground.containsPosition(onUpper));
        assertTrue(upper.containsPosition(onUpper));
        assertEquals(1, upper.getZonePoints().get(0).z);
    }

    /** The polygon test follows the outline, also of a concave zone (an L shape here). */
    @Test
    public void containsPositionFollowsConcaveOutline() {
        Zone l = zone("A2", 0, 0, 0, 2000, 0, 2000, 1000, 1000, 1000, 1000, 3000, 0, 3000);

        assertTrue(l.containsPosition(new Coordinate(500, 2500, 0)));
        assertTrue(l.containsPosition(new Coordinate(1500, 500, 0)));
        assertFalse(l.containsPosition(new Coordinate(1500, 2500, 0)));
        assertFalse(l.containsPosition(new Coordinate(Integer.MAX_VALUE, Integer.MAX_VALUE, 0)));
    }
}
