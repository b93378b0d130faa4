/*
 * Entry screen that runs a NavigatorStartupCheck and reacts to its outcome through a single
 * listener. The force update, not on site and expired outcomes each show a non-cancelable dialog
 * on the UI thread whose buttons finish the activity. The building id outcome instead starts
 * MainActivity with the building id and API key, then finishes.
 */
package com.pelnora.navigator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

public class StartupActivity extends Activity {

    /**
     * Each dialog is built inside runOnUiThread, so the listener methods can be called from any
     * thread.
     */
    private NavigatorStartupCheck.ExpiredListener expiredListener = new NavigatorStartupCheck.ExpiredListener() {
        @Override
        public void forceUpdate() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog ad = new AlertDialog.Builder(StartupActivity.this).create();
                    // Non-cancelable, so back or an outside tap does not close it; the buttons are
                    // the only way out and each finishes the activity.
                    ad.setCancelable(false);
                    ad.setTitle(R.string.alert_dialog_forceupdate_title);

                    ad.setMessage(getString(R.string.alert_dialog_forceupdate_description));
                    DialogInterface.OnClickListener updateClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tries the store app's market URI first; if no app handles it, opens
                            // the web store page for the same package name.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                            // The activity finishes after the store page is launched, so returning
                            // from the store does not show the dialog again.
                            finish();
                        }
                    };
                    DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    };
                    ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_dialog_forceupdate_button_update), updateClick);
                    ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelClick);
                    ad.show();
                }
            });
        }

        @Override
        public void notOnSite() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog ad = new AlertDialog.Builder(StartupActivity.this).create();
                    // Only a cancel button is offered, so leaving the venue dialog always ends the
                    // activity.
                    ad.setCancelable(false);
                    ad.setTitle(R.string.alert_dialog_venue_title);
                    ad.setMessage(getString(R.string.alert_dialog_venue_message));
                    DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    };
                    ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelClick);
                    ad.show();
                }
            });
        }

        @Override
        public void expired() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog ad = new AlertDialog.Builder(StartupActivity.this).create();
                    // As with the venue dialog, the single cancel button both dismisses it and
                    // finishes the activity.
                    ad.setCancelable(false);
                    ad.setTitle(R.string.alert_dialog_expired_title);
                    ad.setMessage(getString(R.string.alert_dialog_expired_description));
                    DialogInterface.OnClickListener cancelClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    };
                    ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelClick);
                    ad.show();
                }
            });
        }

        @Override
        public void buildingIdToUse(String api_key, String buildingid) {
            // The launch is skipped if the activity is already finishing, for example after a
            // dialog button was pressed.
            if (!isFinishing()) {
                Intent mainIntent = new Intent(StartupActivity.this, MainActivity.class);
                // Long.parseLong throws NumberFormatException on a null or non-numeric id.
                mainIntent.putExtra(MainActivity.EXTRA_KEY_BUILDING_ID, Long.parseLong(buildingid));
                mainIntent.putExtra(MainActivity.EXTRA_KEY_API_KEY, api_key);
                // Building id and API key travel as extras under MainActivity's keys; finish()
                // then removes this screen so back does not return to it.
                startActivity(mainIntent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // The check reports back only through expiredListener; the created object is not kept in a
        // field.
        new NavigatorStartupCheck(expiredListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items inflated leaves the options menu empty.
        return true;
    }
}
