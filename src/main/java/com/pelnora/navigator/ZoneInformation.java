/*
 * Wraps one zone record as a mutable JSONObject and reads its name, description, logo, id, grid
 * position and geographic position through typed getters. Those getters log any JSONException and
 * fall back to null or -1. setZoneInformation computes a zone's center from its outline and
 * converts that point to latitude, longitude and altitude through GeoCoordinateUtil. It writes
 * both sets of values back into the same JSONObject, so later getters and getJsonString reflect
 * them. Static helpers read the "zones" array from the zones.json asset into wrappers and bind a
 * wrapper to a list row view.
 */
package com.pelnora.navigator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavik.coordinates.GeoCoordinate;
import com.norlavik.shared.Coordinate;
import com.norlavik.shared.geo.GeoCoordinateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for zone information loaded from the building's
 * zones.json.
 */
public class ZoneInformation {

    /**
     * The backing record is held by reference, not copied, so every setter changes the JSONObject
     * the caller passed in.
     */
    final JSONObject json;

    public ZoneInformation(JSONObject zone) {
        this.json = zone;
    }

    /**
     * Wraps the record and then fills in its center x, y, z and latitude, longitude, altitude
     * before the constructor returns.
     */
    public ZoneInformation(JSONObject zone, com.norlavik.library.model.Zone mapZone, com.norlavik.model.Building modelBuilding,
            com.norlavik.library.model.Building building) {
        this(zone);
        setZoneInformation(mapZone, modelBuilding, building);
    }

    public String getName() {
        String name = null;
        try {
            name = json.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return name;
    }

    public String getDescription() {
        String desc = null;
        try {
            desc = json.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();

        }

        return desc;
    }

    public int getX() {
        return getInt("x");
    }

    public int getY() {
        return getInt("y");
    }
    
    public int getZ() {
        return getInt("z");
    }

    /**
     * Shared by getX, getY and getZ; a missing or non-numeric key logs the exception and yields
     * -1, which callers cannot tell apart from a stored -1.
     */
    private int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The key is removed before the put, so if put throws (JSONObject rejects NaN and infinite
     * doubles) the exception is only logged and the key is left absent rather than holding the old
     * value.
     */
    private void setDouble(String key, double value) {
        json.remove(key);
        try {
            json.put(key, value); 
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same remove-then-put pattern as setDouble, for int values.
     */
    private void setInt(String key, int value) {
        json.remove(key);
        try {
            json.put(key, value); 
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void setXYZ(int x, int y, int z) {
        setInt("x", x);
        setInt("y", y);
        setInt("z", z);
    }

    private void setLatLonAlt(double lat, double lon, double alt) {
        setDouble("latitude", lat);
        setDouble("longitude", lon);
        setDouble("altitude", alt);
    }
    
    /**
     * Links the zone's outline points into a Path in order, takes its axis-aligned bounding box,
     * and uses the box center as the zone center, with z taken from the first point. For example,
     * points (0,0), (10,0) and (10,20) give bounds 0..10 by 0..20 and a center of (5,10). The
     * outline must have at least one point, because get(0) is read for z.
     */
    public void setZoneInformation(com.norlavik.library.model.Zone mapZone, com.norlavik.model.Building modelBuilding,
            com.norlavik.library.model.Building building) {
        
        // Calculate the zone center
        Path p = new Path();
        for (Coordinate c : mapZone.getZonePoints()) {
            // While the path is still empty, the point starts it with moveTo; otherwise a straight
            // segment is added.
            if (p.isEmpty()) {
                p.moveTo(c.x, c.y);
            } else {
                p.lineTo(c.x, c.y);
            }
        }

        RectF bounds = new RectF();
        // Only straight segments were added, so the bounds are simply the minimum and maximum x
        // and y of the outline points.
        p.computeBounds(bounds, false);
        // The int casts truncate the float center, so a center of 5.5 becomes 5.
        Coordinate zoneCenter = new Coordinate((int)bounds.centerX(), (int)bounds.centerY(), mapZone.getZonePoints().get(0).z);
        
        
        // The geographic center is derived from the same truncated grid point that is stored
        // below, so the two stay consistent.
        GeoCoordinate zoneCenterLatLon = GeoCoordinateUtil.toGeoCoordinate(zoneCenter, modelBuilding);

        // Both the grid center and the geographic center overwrite any values already in the
        // record.
        setXYZ(zoneCenter.x, zoneCenter.y, zoneCenter.z);
        setLatLonAlt(zoneCenterLatLon.getLatitude(), zoneCenterLatLon.getLongitude(), zoneCenterLatLon.getAltitude());

    }

    public double getLatitude() {
        return getDouble("latitude");
    }

    public double getLongitude() {
        return getDouble("longitude");
    }

    public double getAltitude() {
        return getDouble("altitude");
    }

    public void setX(int x) {
        setInt("x", x);
    }

    public void setY(int y) {
        setInt("y", y);
    }
    
    public void setZ(int z) {
        setInt("z", z);
    }    
    
    /**
     * Shared by the latitude, longitude and altitude getters; a missing key yields -1.0, for
     * example before setZoneInformation has run.
     */
    private double getDouble(String key) {
        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The thumbnail name is stored under the "logo" key.
     */
    public String getThumbnail() {
        String thumbnail = null;
        try {
            thumbnail = json.getString("logo");
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return thumbnail;
    }

    public String getId() {
        String id = null;
        try {
            id = json.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();

        }        
        return id;
    }

    /**
     * The serialized record includes anything written by the setters; MyAlertDialogFragment passes
     * the zone on in this form.
     */
    public String getJsonString() {
        return json.toString();
    }

    /**
     * @param context the context for inflating the view.
     * @param parent the layout to inflate default listview_row into if convertview == null
     * @param zoneInfo the information shown in the view.
     * @param convertView see {@link android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup) }
     * @return a view with all zone information.
     */
    public static View getZoneView(Context context, ViewGroup parent, ZoneInformation zoneInfo, View convertView) {
        // Reuses the recycled row when one is given; otherwise it inflates listview_row without
        // attaching it, because the list view attaches the returned row itself.
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listview_row, parent, false);
        }
        TextView textView = (TextView) rowView.findViewById(R.id.name);
        textView.setText(zoneInfo.getName());

        TextView descTextView = (TextView) rowView.findViewById(
                R.id.description);
        descTextView.setText(zoneInfo.getDescription());
        ImageView imageView = (ImageView) rowView.findViewById(
                R.id.thumbnail);
        // Each getThumbnail call reads the value from the JSON again; a null, empty or blank name
        // falls through to the placeholder.
        if (zoneInfo.getThumbnail() != null && zoneInfo.getThumbnail().trim().length() > 0) {
            // The text from the last dot onward is dropped to form the drawable name, so
            // "stand_a.png" becomes "stand_a".
            String strId = zoneInfo.getThumbnail().substring(0, zoneInfo.getThumbnail().lastIndexOf('.'));

            int resID = context.getResources().getIdentifier(strId, "drawable",
                    context.getPackageName());

            // getIdentifier returns 0 when no drawable has that name.
            if (resID == 0) {
                // The placeholder is shown on a transparent background, and a found image on a
                // black one.
                imageView.setImageResource(R.drawable.image_placeholder);
                imageView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                imageView.setImageResource(resID);
                imageView.setBackgroundColor(Color.BLACK);
            }
        } else {
            imageView.setImageResource(R.drawable.image_placeholder);
            imageView.setBackgroundColor(Color.TRANSPARENT);
        }

        return rowView;

    }

    /**
     * 
     * In: context
     * Out: A parsed zones.json file 
     * @param context
     * @return Complete parsed zones.json
     * @throws org.json.JSONException
     * @throws java.io.IOException
     */
    public static ZoneInformation[] getAllZonesAsArray(Context context) throws JSONException, IOException {
        // Each array element is cast to JSONObject, so a non-object entry throws
        // ClassCastException.
        JSONArray zonesJSONArray = getAllZonesAsJSON(context);

        ZoneInformation[] zonesArray = new ZoneInformation[zonesJSONArray.length()];

        for (int i = 0; i < zonesJSONArray.length(); i++) {
            zonesArray[i] = new ZoneInformation((JSONObject) zonesJSONArray.get(i));
        }
        return zonesArray;
    }

    /**
     * 
     * @param context
     * @return Complete parsed zones.json
     * @throws org.json.JSONException
     * @throws java.io.IOException
     */
    public static JSONArray getAllZonesAsJSON(Context context) throws IOException, JSONException {

        InputStream zonesJsonStream = context.getAssets().open("zones.json");
        // The "\A" delimiter makes next() return the whole stream as one token; an empty file
        // yields "", which the JSONObject constructor rejects with a JSONException.
        Scanner scanner = new Scanner(zonesJsonStream).useDelimiter("\\A");
        String zonesJsonString = scanner.hasNext() ? scanner.next() : "";
        // Closing the Scanner also closes the asset stream it wraps.
        scanner.close();
        JSONObject zonesRootJson = new JSONObject(zonesJsonString);
        
        // Throws a JSONException if the root has no "zones" key or its value is not an array.
        JSONArray zonesJSONArray = zonesRootJson.getJSONArray("zones");
        return zonesJSONArray;
        
    }
}
