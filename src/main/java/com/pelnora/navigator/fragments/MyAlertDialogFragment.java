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

/**
 * Asks for confirmation, then starts RouteActivity for the chosen zone, preferring the camera or
 * the map according to useCam.
 */
public  class MyAlertDialogFragment extends DialogFragment {

    private final  boolean useCam;
    private final  ZoneInformation clickedZone;
    private final long buildingId;
    private final String apiKey;

    /**
     * Only the title id goes into the arguments Bundle. The other values live in fields and are
     * not restored when the system recreates the fragment.
     */
    public static MyAlertDialogFragment newInstance(ZoneInformation clickedZone, boolean useCam, String mApiKey, long mBuildingId) {
        int titleId = useCam ? R.string.routeme_cam_action_label : R.string.routeme_map_action_label;
        MyAlertDialogFragment frag = new MyAlertDialogFragment(clickedZone, useCam, mApiKey, mBuildingId);
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        frag.setArguments(args);
        return frag;
    }    
    
    /**
     * Used on recreation. clickedZone and apiKey are then null and buildingId is -1.
     */
    public MyAlertDialogFragment(){
        useCam = false;
        clickedZone = null;
        buildingId = -1;
        apiKey = null;
        
    }
    
    protected MyAlertDialogFragment(ZoneInformation clickedZone, boolean useCam, String apiKey, long buildingid) {
        this.buildingId = buildingid;
        this.apiKey = apiKey;
        this.clickedZone = clickedZone;
        this.useCam = useCam;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments, so the title survives recreation, unlike the fields.
        int title = getArguments().getInt("title");

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.app_icon)
                .setTitle(title)
                .setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Intent intent = new Intent(getActivity(), RouteActivity.class);
                // Sends the zone as its JSON string, including any center written by
                // setZoneInformation.
                intent.putExtra(RouteActivity.EXTRAS_KEY_ROUTE_ZONE_INFO, clickedZone.getJsonString());
                intent.putExtra(RouteActivity.EXTRAS_KEY_INDOORS_ZONE_INFO, "0");
                intent.putExtra(RouteActivity.EXTRAS_KEY_PREFER_CAM_BOOL, useCam);
                intent.putExtra(RouteActivity.EXTRAS_KEY_API_KEY_STRING, apiKey);
                intent.putExtra(RouteActivity.EXTRAS_KEY_BUILDING_ID_LONG, buildingId);
                startActivity(intent);
            }
        }
                )
                .setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            // Nothing to do here; the button dismisses the dialog by itself.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }
                )
                .create();
    }
}
