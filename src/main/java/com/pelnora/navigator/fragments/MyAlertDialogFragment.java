/*
 * Shows a confirmation dialog whose title depends on the camera or map preference. Confirming
 * starts RouteActivity with the zone JSON, a fixed "0" indoors value, the camera flag, the API key
 * and the building id. All of these are read from the arguments Bundle that newInstance fills;
 * cancelling only closes the dialog.
 */
package com.pelnora.navigator.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnora.navigator.R;
import com.pelnora.navigator.RouteActivity;
import com.pelnora.navigator.ZoneInformation;

public  class MyAlertDialogFragment extends DialogFragment {

    /**
     * Every value goes into the arguments Bundle, so it is restored when the system recreates the
     * fragment. The zone goes as its JSON string, including any center written by
     * setZoneInformation.
     */
    public static MyAlertDialogFragment newInstance(ZoneInformation clickedZone, boolean useCam, String apiKey, long buildingId) {
        // The title resource is chosen once here and stored, so onCreateDialog only reads it back.
        int titleId = useCam ? R.string.routeme_cam_action_label : R.string.routeme_map_action_label;
        MyAlertDialogFragment frag = new MyAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putString("zone", clickedZone.getJsonString());
        args.putBoolean("useCam", useCam);
        args.putString("apiKey", apiKey);
        args.putLong("buildingId", buildingId);
        frag.setArguments(args);
        return frag;
    }    
    
    /**
     * Used by newInstance and on recreation; the values come from the arguments.
     */
    public MyAlertDialogFragment(){
        
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments, so the values survive recreation.
        final Bundle args = getArguments();
        // The arguments must have been set by newInstance; onCreateDialog reads them without a
        // null check.
        int title = args.getInt("title");

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.app_icon)
                .setTitle(title)
                .setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The intent is built when the button is clicked, from the saved arguments, and
                // the zone travels as a JSON string that RouteActivity receives as text.
                Intent intent = new Intent(getActivity(), RouteActivity.class);
                intent.putExtra(RouteActivity.EXTRAS_KEY_ROUTE_ZONE_INFO, args.getString("zone"));
                // The indoors extra is always the literal string "0".
                intent.putExtra(RouteActivity.EXTRAS_KEY_INDOORS_ZONE_INFO, "0");
                intent.putExtra(RouteActivity.EXTRAS_KEY_PREFER_CAM_BOOL, args.getBoolean("useCam"));
                intent.putExtra(RouteActivity.EXTRAS_KEY_API_KEY_STRING, args.getString("apiKey"));
                intent.putExtra(RouteActivity.EXTRAS_KEY_BUILDING_ID_LONG, args.getLong("buildingId"));
                startActivity(intent);
            }
        }
                )
                .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            // Does nothing beyond the dismissal AlertDialog already performs for its buttons.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }
                )
                .create();
    }
}
