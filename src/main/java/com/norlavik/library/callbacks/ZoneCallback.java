package com.norlavik.library.callbacks;

import com.norlavik.library.model.Zone;

import java.util.ArrayList;

/**
 * Receives the zones of a building; on error the list is empty.
 */
public interface ZoneCallback {

    void setZones(ArrayList<Zone> zones);
}
