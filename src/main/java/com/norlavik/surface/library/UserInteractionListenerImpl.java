/*
 * Turns location-library callbacks into user feedback: a non-cancelable progress dialog while a
 * building loads, and long toasts for errors and for positions or floors reported as
 * Integer.MAX_VALUE. The dialog made in loadingBuilding is the state shared with buildingLoaded
 * and onError, which dismiss it only when it exists and is showing.
 */
package com.norlavik.surface.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsLocationAdapter;
import com.norlavik.library.model.Building;
import com.norlavik.shared.Coordinate;

public class UserInteractionListenerImpl extends IndoorsLocationAdapter
{
    private Context context;
    private ProgressDialog progressDialog;
    
    public UserInteractionListenerImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public void onError(IndoorsException indoorsException)
    {
        ErrorCode errorCode = indoorsException.getErrorCode();
        if (errorCode != null)
        {
            Toast.makeText(context, errorCode.getErrorMessage(), Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(context, "An unknown error occured! Please check the log for more information.", Toast.LENGTH_LONG).show();
        }
        // Closes the loading dialog as well, so a failed load does not leave the non-cancelable
        // dialog on screen.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void loadingBuilding(int progress)
    {
        // A new dialog is made on every call and the field keeps only the latest; because it
        // cannot be cancelled, only buildingLoaded or onError closes it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading building ...");
        progressDialog.setCancelable(false);
        try
        {
            // Any exception from show() is ignored and loading continues with no dialog visible.
            progressDialog.show();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void buildingLoaded(Building building)
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    public void positionUpdated(Coordinate coordinate, int accuracy)
    {
        // Either axis equal to Integer.MAX_VALUE is read as no usable position; other coordinates
        // give no feedback.
        if (coordinate.x == Integer.MAX_VALUE || coordinate.y == Integer.MAX_VALUE)
        {
            Toast.makeText(context, "Weak signal! We can't reliably locate you at the moment.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void changedFloor(int floor, String floorName)
    {
        // Same rule for floors: Integer.MAX_VALUE means no reliable floor.
        if (floor == Integer.MAX_VALUE)
        {
            Toast.makeText(context, "Weak signal! We can't reliably locate you at the moment.", Toast.LENGTH_LONG).show();
        }
    }

}
