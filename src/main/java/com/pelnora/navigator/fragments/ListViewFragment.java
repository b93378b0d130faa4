/*
 * Lists the zones from zones.json, one row per zone, with each row built by
 * ZoneInformation.getZoneView. A click asks MainActivity to complete the clicked zone's
 * information, then reads "preferredCam" from the settings asset. It then opens a
 * MyAlertDialogFragment carrying the zone, that choice, and the API key and building id given to
 * the constructor.
 */
package com.pelnora.navigator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnora.navigator.MainActivity;
import com.pelnora.navigator.R;
import com.pelnora.navigator.ZoneInformation;

import java.util.Scanner;

import org.json.JSONObject;

public class ListViewFragment extends ListFragment {

    private ZoneInformation[] stands;
    private static final String SETTINGS_FILENAME = "pelnora-settings.json";
    private String API_KEY;
    private long BUILDING_ID;

    /**
     * Leaves the API key null and the building id -1; both are passed on unchanged to the dialog.
     */
    @Deprecated
    public ListViewFragment() {
        API_KEY = null;
        BUILDING_ID = -1;
    }

    public ListViewFragment(String apiKey, long buildingId) {
        this.API_KEY = apiKey;
        this.BUILDING_ID = buildingId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {

            // If loading fails, only a toast is shown, and the adapter is still created with
            // whatever stands holds.
            stands = ZoneInformation.getAllZonesAsArray(getActivity());

        } catch (Exception e) {
            e.printStackTrace(); 
            Toast.makeText(getActivity(), "Should not occur, JSON corrupt? " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        setListAdapter(new StandListAdaper(getActivity(), R.layout.listview_row, stands));
    }
    
    void showDialog(ZoneInformation clickedStand) {
        // Falls back to the map choice when the settings asset cannot be read or parsed, or when
        // "preferredCam" is missing or not a boolean or the strings "true"/"false".
        boolean useCam = false;
        try {
            JSONObject settings = loadSettings();
            useCam = settings.getBoolean("preferredCam");
        } catch (Exception e) {
            e.printStackTrace();
        }
        DialogFragment newFragment = MyAlertDialogFragment.newInstance(clickedStand, useCam, API_KEY, BUILDING_ID);
        newFragment.show(getFragmentManager(), "dialog");
    }

    private JSONObject loadSettings() throws Exception {
        String settingsJSONString = null;
        // The whole asset is read as one token; an empty asset yields "", which makes the
        // JSONObject constructor throw, and showDialog catches that.
        Scanner scanner = new Scanner(getActivity().getAssets().open(SETTINGS_FILENAME)).useDelimiter("\\A");
        settingsJSONString = (scanner.hasNext() ? scanner.next() : "");
        scanner.close();

        return settingsJSONString != null ? new JSONObject(settingsJSONString) : null;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // completeZoneInformation runs before showDialog on the same object, so anything it writes
        // into the zone's JSON is included when the dialog copies it through getJsonString.
        ZoneInformation clickedStand = (ZoneInformation) getListAdapter().getItem(position);
        ((MainActivity)getActivity()).completeZoneInformation(clickedStand);
        showDialog(clickedStand);
    }

    /**
     * Keeps its own reference to the array so getView can index it directly by position.
     */
    private static class StandListAdaper extends ArrayAdapter<ZoneInformation> {

        private final ZoneInformation[] values;

        public StandListAdaper(Context context, int layoutId, ZoneInformation[] objects) {
            super(context, layoutId, objects);
            this.values = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {           
            return ZoneInformation.getZoneView(getContext(), parent, values[position], convertView); 

        }
    }
}
