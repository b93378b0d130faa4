package com.norlavik.service.rest.batch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norlavik.service.rest.RestClient;

/**
 * Sends the batches kept from failed uploads, in the app's own process; it is started by the
 * {@link ConnectivityReceiver} when the network is back.
 */
public class RestBatchService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BatchPusher.sendKept(getApplicationContext(), new RestClient());
                stopSelf(startId);
            }
        }, "RestBatchService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
