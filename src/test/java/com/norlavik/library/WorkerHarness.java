package com.norlavik.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.model.Building;
import com.norlavik.locater.LiveInfo;
import com.norlavik.model.FeatureEnum;
import com.norlavik.service.CalibrationStore;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test support: starts the Worker service in the test's process so that the library binds to it.
 * The licence server is set to 127.0.0.1, where nothing answers; the licence a previous successful
 * check stored in the service's store admits "sample-key".
 */
public final class WorkerHarness {

    public static final String KEY = "sample-key";

    private WorkerHarness() {
    }

    public static ServiceController<Worker> startWorker() throws IOException {
        pointAt(9);
        storeLicence(KEY, System.currentTimeMillis() + 86400000L);
        return bindWorker();
    }

    /** Grants the app's permissions, creates the service and has the library's binds reach it. */
    public static ServiceController<Worker> bindWorker() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<Worker> worker = Robolectric.buildService(Worker.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Worker.class),
                worker.get().onBind(new Intent(app, Worker.class)));
        return worker;
    }

    /** Writes the settings file that points the library's server requests at the port of 127.0.0.1. */
    public static void pointAt(int port) throws IOException {
        File settings = new File(Environment.getExternalStorageDirectory(), "Android/data/com.norlavik.library/settings.properties");
        settings.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(settings);
        writer.write("rest.urlprefix=http://127.0.0.1:" + port + "\n");
        writer.close();
        // DebugSettings reads the file once; the next read takes the new one.
        try {
            Field loaded = DebugSettings.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            loaded.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores a licence for the key, as a successful check of it would have. */
    public static void storeLicence(String key, long expiry) {
        new CalibrationStore(RuntimeEnvironment.getApplication().getSharedPreferences("indoors.library", Context.MODE_PRIVATE))
                .storeLicense(key, expiry, EnumSet.of(FeatureEnum.LocalMaps, FeatureEnum.Routing));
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

    /** Idles until the condition holds; fails after 30 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
        }
    }

    /** Hands a locating result to the service's locator, as its locating task does. */
    public static void locate(Coordinate position) {
        Worker.locator.liveInfoHandler.handle(new LiveInfo(position, position, new HashMap<Coordinate, Double>(),
                new ArrayList<Coordinate>(), 1500, new TreeMap<Double, Coordinate>()));
    }

    /** Records what the client side was told. */
    public static class Events implements IndoorsServiceCallback, IndoorsLocationListener {
        public volatile boolean connected;
        public volatile IndoorsException error;
        public final List<Building> buildings = new CopyOnWriteArrayList<Building>();
        public final List<Coordinate> positions = new CopyOnWriteArrayList<Coordinate>();

        public void connected() {
            connected = true;
        }

        public void onError(IndoorsException e) {
            error = e;
        }

        public void buildingLoaded(Building building) {
            buildings.add(building);
        }

        public void positionUpdated(Coordinate coordinate, int accuracy) {
            positions.add(coordinate);
        }

        public void changedFloor(int floorLevel, String floorName) {
        }

        public void leftBuilding(Building building) {
        }

        public void loadingBuilding(int progress) {
        }

        public void orientationUpdated(float angle) {
        }
    }
}
