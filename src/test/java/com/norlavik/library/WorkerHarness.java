package com.norlavik.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.norlavik.locater.LiveInfo;
import com.norlavik.model.FeatureEnum;
import com.norlavik.service.CalibrationStore;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.TreeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test support: starts the Worker service in the test's process so that the library binds to it.
 * The licence server is set to 127.0.0.1, where nothing answers; the licence a previous successful
 * check stored in the service's store admits "sample-key".
 */
public final class WorkerHarness {

    private WorkerHarness() {
    }

    public static ServiceController<Worker> startWorker() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET);
        File settings = new File(Environment.getExternalStorageDirectory(), "Android/data/com.norlavik.library/settings.properties");
        settings.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(settings);
        writer.write("rest.urlprefix=http://127.0.0.1:9\n");
        writer.close();
        new CalibrationStore(app.getSharedPreferences("indoors.library", Context.MODE_PRIVATE)).storeLicense("sample-key",
                System.currentTimeMillis() + 86400000L, EnumSet.of(FeatureEnum.LocalMaps, FeatureEnum.Routing));
        ServiceController<Worker> worker = Robolectric.buildService(Worker.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Worker.class),
                worker.get().onBind(new Intent(app, Worker.class)));
        return worker;
    }

    /** Runs what is due on the main thread and gives the service's threads a moment. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a locating result to the service's locator, as its locating task does. */
    public static void locate(Coordinate position) {
        Worker.locator.liveInfoHandler.handle(new LiveInfo(position, position, new HashMap<Coordinate, Double>(),
                new ArrayList<Coordinate>(), 1500, new TreeMap<Double, Coordinate>()));
    }
}
