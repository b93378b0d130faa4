package com.norlavik.service.rest.batch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Switched on while batches wait to be sent; when the device is connected again it starts the
 * {@link RestBatchService} to send them.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        if (network != null && network.isConnected()) {
            context.startService(new Intent(context, RestBatchService.class));
        }
    }
}
