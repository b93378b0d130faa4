/*
 * Runs an Android bound service that takes client requests through one Messenger, whose handler
 * processes them one at a time on a dedicated HandlerThread. Each request is dispatched by its
 * MessageType ordinal to registration, building listing and download, zone, tile, routing or
 * locating work, and the answer goes back to the sender's replyTo Messenger. The pieces share
 * static state: the clients map keyed by reply Messenger, the cachedBuildings map, and the
 * locator, locatingTask, locationListeners, licenseStore and batchPusher objects created in
 * onCreate, which must exist before the messages that use them arrive. Locator holds the map being
 * located in, and its LiveInfoHandler turns locating results into floor-change, debug and
 * throttled position messages for the location listeners.
 */
package com.norlavik.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bugsense.trace.BugSenseHandler;
import com.norlavik.library.ErrorCode;
import com.norlavik.library.Indoors;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.LocalizationParameters;
import com.norlavik.library.model.DebugInfo;
import com.norlavik.library.model.TileKey;
import com.norlavik.locater.LiveInfo;
import com.norlavik.locater.LocatingTask;
import com.norlavik.calibration.CalibrationCacheImpl;
import com.norlavik.calibration.CalibrationManager;
import com.norlavik.calibration.RestCalibrationFetcher;
import com.norlavik.model.Building;
import com.norlavik.model.FeatureEnum;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.WayPoint;
import com.norlavik.model.Zone;
import com.norlavik.routing.RoutingTask;
import com.norlavik.scan.WifiSource;
import com.norlavik.service.rest.DownloadRequest;
import com.norlavik.service.rest.MapFileResult;
import com.norlavik.service.rest.OnlineBuildingsRequest;
import com.norlavik.service.rest.ResponseWrapper;
import com.norlavik.service.rest.RestClient;
import com.norlavik.service.rest.batch.BatchPushTask;
import com.norlavik.service.rest.batch.BatchPusher;
import com.norlavik.shared.Coordinate;
import com.norlavik.tcp.DirectNet;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nearly all state is static, so every instance and the handler thread share one set of clients,
 * caches and locating objects; the instance itself only ties that state to the service lifecycle.
 */
public final class Worker extends Service {

    /**
     * Shared pool for routing, the calibration fetch and the LoadedMap work passed to it; the
     * threads are daemons named WorkerExecutor, and the listening decorator is what lets
     * Futures.addCallback attach reply callbacks to submitted tasks.
     */
    public static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors
            .newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("WorkerExecutor")
                    .setDaemon(true).build()));

    /**
     * The anonymous Object's enclosing class resolves to Worker, so the logger gets this class
     * without naming it in the call.
     */
    private static final Logger logger = LoggerFactory
            .getLogger(new Object() {
            }.getClass().getEnclosingClass());

    public static final String logTag = Constants.logTag;

    /**
     * Root under external storage for map data; onlineMapsDir and the cloud-located Building
     * objects refer to it.
     */
    public static final File mapsRootDir = new File(
            Environment.getExternalStorageDirectory(),
            "/Android/data/com.norlavik.library");

    /**
     * Downloaded maps are stored here as <buildingId>.idp, for example building 42 as
     * online_maps/42.idp; GET_BUILDING, LOCATE_CLOUD_BUILDING and GET_ONLINE_BUILDINGS all build
     * this same path, and loadOnlineMapsCache scans it.
     */
    public static final File onlineMapsDir = new File(mapsRootDir,
            "online_maps/");

    /**
     * Registered sessions keyed by the client's reply Messenger; handlers find the caller either
     * by msg.replyTo or by the Messenger passed as the "mainListener" parcelable, and entries
     * leave only through unregister, a failed sendToClient or onDestroy.
     */
    public static final ConcurrentHashMap<Messenger, ClientSession> clients = new ConcurrentHashMap<Messenger, ClientSession>();

    /** all downloaded and cached buildings */
    static final HashMap<File, Building> cachedBuildings = new HashMap<File, Building>();

    /**
     * Created in onCreate; Locator.setMap starts it, while Locator.release, a failed map load in
     * setMap and onDestroy stop it.
     */
    public static LocatingTask locatingTask;

    /**
     * The shared locator used for every client whose usesOwnLocator flag is false.
     */
    public static Locator locator;

    public static LocationListeners locationListeners;

    /**
     * Every REST call is issued with the requesting ClientSession.
     */
    public static RestClient restClient = new RestClient();

    public static ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Debug output starts off; onBind switches it according to the binding intent's debug
        // extra.
        DebugLogger.setDebug(false);
    }

    /**
     * Started in the static block below, so all incoming messages are handled on this one thread,
     * one after another.
     */
    static final HandlerThread handlerThread;
    /**
     * Created at class load, before onCreate, so the same binder is returned on every bind and
     * onCreate can post to it.
     */
    static final Messenger messenger;

    /**
     * Per license key it holds an expiry in milliseconds and the feature set, and it also backs
     * the calibration cache set up in onCreate.
     */
    public static CalibrationStore licenseStore;

    /**
     * Created and started in onCreate and stopped in onDestroy; applyLocalizationParams changes
     * its push interval.
     */
    public static BatchPusher batchPusher;

    /**
     * The user name sent by a client.
     */
    public static String userName;

    /**
     * Null until the first client passes authentication, then set once to the calibration fetch
     * future and never cleared, so later registrations do not start another fetch.
     */
    public static volatile ListenableFuture<Void> assetLoadFuture;

    static {
        // The thread has to be started before getLooper is called, because the looper only exists
        // once the thread runs.
        handlerThread = new HandlerThread("IncomingHandlerThread");
        handlerThread.start();
        messenger = new Messenger(new IncomingHandler(
                handlerThread.getLooper()));
    }

    /**
     * The application context of the service, set in onCreate.
     */
    private static volatile Context appContext;

    /**
     * Started in onCreate and stopped in onDestroy.
     */
    private WifiSource wifiSource;

    /**
     * Static so it holds no reference to a Worker instance; it handles messages on the looper
     * passed in, which is the handlerThread looper.
     */
    private static class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        /**
         * A null parameter object is replaced by a default one, so a request without parameters
         * still resets all four intervals; the values go into static or shared objects and affect
         * every client, not just the sender.
         */
        private void applyLocalizationParams(LocalizationParameters params) {
            if (params == null) {
                params = new LocalizationParameters();
            }
            Locator.positionUpdateInterval = params
                    .getPositionUpdateInterval();
            Locator.trackingInterval = params.getTrackingInterval();
            batchPusher.setPushInterval(params.getBatchPushInterval());
            locatingTask.setUpdateInterval(params
                    .getPositionCalculationInterval());
        }

        @Override
        public void handleMessage(Message msg) {
            // Captured as final so the asynchronous REST and routing callbacks can still reply to
            // the sender after handleMessage has returned.
            final Messenger replyTo = msg.replyTo;
            // msg.what must be a MessageType ordinal, so client and service need the same enum
            // order; for example, a what of 0 selects the first constant.
            switch (MessageType.values()[msg.what]) {
                case SERVICE_REGISTER_CLIENT:
                    // A client already in the map is only acknowledged again, with no new
                    // authentication and no asset loading.
                    if (clients.containsKey(replyTo)) {
                        sendToClient(replyTo,
                                MessageType.CLIENT_REGISTERED.ordinal(), null);
                    } else {
                        // the client should have provided a license key
                        final String licenseKey = msg.getData().getString(
                                "licenseKey");
                        // The session exists before authentication but is only put into clients
                        // once a license is accepted, or later by AuthCallback.
                        final ClientSession client = new ClientSession(replyTo,
                                licenseKey);

                        // the calibration bridge registers with a fixed key and is not authenticated
                        if (licenseKey.equals("calibration_bridge")) {
                            // This fixed key is registered and acknowledged at once and then
                            // leaves the switch, skipping the license check, the auth request and
                            // the asset map loading.
                            clients.put(replyTo, client);
                            sendToClient(replyTo,
                                    MessageType.CLIENT_REGISTERED.ordinal(),
                                    null);
                            break;
                        }

                        // Passed to AuthCallback so that it knows whether the client was already
                        // acknowledged from the stored license.
                        boolean authenticatedSuccessfully = false;

                        // the license is still valid, we can use it offline
                        if (licenseStore.getExpiry(licenseKey) > System.currentTimeMillis()) {
                            // A stored expiry later than the current time lets the client in
                            // before any network reply, using the features stored with that
                            // license.
                            logger.debug("AUTH: authenticated with still valid license");
                            // set the new features
                            client.setFeatures(licenseStore.getFeatures(licenseKey));
                            clients.put(client.messenger, client);
                            sendToClient(client.messenger, MessageType.CLIENT_REGISTERED.ordinal(), null);
                            authenticatedSuccessfully = true;
                            // Starts the one-time calibration fetch if no earlier client has
                            // started it.
                            onClientRegistered(client);
                        }

                        // initiate a new auth request
                        AuthCallback callback = new AuthCallback(licenseKey, client, authenticatedSuccessfully);
                        // The online auth request is issued whether or not the stored license was
                        // accepted; loadAssetMaps then runs synchronously on this handler thread,
                        // copying and parsing each asset map before the next message is handled.
                        restClient.request(client, new ResponseWrapper(callback));

                        // load all assets maps
                        loadAssetMaps(client);
                    }
                    break;
                case SERVICE_UNREGISTER_CLIENT:
                    if (clients.containsKey(replyTo)) {
                        // Releasing the client's own locator stops locating before the session is
                        // removed; the log line that follows reports the count after removal.
                        ClientSession client = clients.get(replyTo);
                        if (client != null && client.locator != null) {
                            client.locator.release();
                        }
                        clients.remove(replyTo);
                        logger.debug(" client removed " + client + ", num clients: " + clients.size());
                    } else {
                        logger.warn("cant remove client, unkown: " + replyTo);
                    }
                    break;
                // These five requests are handed unchanged to LocationListeners, which reads its
                // own fields from the message.
                case SERVICE_REGISTER_LOCATION_LISTENER:
                    locationListeners.register(msg);
                    break;
                case SERVICE_UNREGISTER_LOCATION_LISTENER:
                    locationListeners.unregister(msg);
                    break;
                case SERVICE_EVALUATION_ON:
                    locationListeners.evaluationOn(msg);
                    break;
                case SERVICE_EVALUATION_OFF:
                    locationListeners.evaluationOff(msg);
                    break;
                case SERVICE_SEND_RANDOM_VALUE:
                    locationListeners.sendRandomValue(msg);
                    break;
                case SERVICE_GET_ONLINE_BUILDINGS: {
                    // The caller is identified by the Messenger sent as "mainListener"; if it is
                    // not registered, no request is made and no reply is sent.
                    ClientSession client = clients.get(msg
                            .getData().getParcelable("mainListener"));
                    if (client != null) {
                        OnlineBuildingsRequest req = new OnlineBuildingsRequest(new RestClient.Request.ResultListener<ArrayList<Building>>() {

                            @Override
                            public void onError(Exception ex) {
                                sendErrorToClient(replyTo,
                                        new IndoorsException("error getting online buildings: "
                                                + ex.getMessage()));
                            }

                            @Override
                            public void onResult(ArrayList<Building> buildings) {
                                ArrayList<com.norlavik.library.model.Building> clientBuildings = new ArrayList<com.norlavik.library.model.Building>();
                                for (Building building : buildings) {
                                    // The map file is reported only when that building's download
                                    // is already in cachedBuildings, so the client can tell cloud
                                    // buildings that are available offline from those that are
                                    // not; otherwise it is null.
                                    File mapFile = new File(onlineMapsDir, building.getId() + ".idp");
                                    if (!cachedBuildings.containsKey(mapFile)) {
                                        mapFile = null;
                                    }
                                    clientBuildings.add(new com.norlavik.library.model.Building(building, mapFile, null));
                                }
                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("buildings", clientBuildings);
                                Message responseMsg = Message.obtain(null,
                                        MessageType.CLIENT_GET_ONLINE_BUILDINGS
                                                .ordinal());
                                responseMsg.setData(bundle);
                                try {
                                    // Failures here are only printed, and unlike sendToClient the
                                    // dead client is not removed.
                                    replyTo.send(responseMsg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        restClient.request(client, req);
                    }
                    break;
                }
                case SERVICE_LOAD_OFFLINE_BUILDINGS: {
                    // Normally sent by onCreate to this handler, so the scan runs on the handler
                    // thread after onCreate returns.
                    loadOnlineMapsCache();
                    break;
                }
                case SERVICE_GET_IMPORTED_BUILDINGS: {
                    // calling client
                    ClientSession client = clients.get((Messenger) msg
                            .getData().getParcelable("mainListener"));
                    if (client != null) {
                        ArrayList<com.norlavik.library.model.Building> clientBuildings = new ArrayList<com.norlavik.library.model.Building>();
                        // check if client has feature
                        if (client.getFeatures().contains(FeatureEnum.LocalMaps)) {
                            // Asset maps are listed first, then maps from added directories;
                            // downloaded online maps are not part of this list.
                            for (File mapFile : client.assetBuildings
                                    .keySet()) {
                                Building building = client.assetBuildings
                                        .get(mapFile);
                                clientBuildings
                                        .add(new com.norlavik.library.model.Building(
                                                building, mapFile, null));
                            }
                            for (File mapFile : client.mapBuildings.keySet()) {
                                Building building = client.mapBuildings
                                        .get(mapFile);
                                clientBuildings
                                        .add(new com.norlavik.library.model.Building(
                                                building, mapFile, null));
                            }
                        } else {
                            logger.debug("AUTH: client does not have feature LocalMaps");
                        }

                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("buildings",
                                clientBuildings);
                        Message responseMsg = Message.obtain(null,
                                MessageType.CLIENT_GET_IMPORTED_BUILDINGS
                                        .ordinal());
                        responseMsg.setData(bundle);
                        try {
                            replyTo.send(responseMsg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case SERVICE_GET_BUILDING: {

                    Bundle request = msg.getData();
                    // The class loader has to be set before the Building parcelable is read, or
                    // the bundle cannot find the library model class while unparcelling.
                    request.setClassLoader(com.norlavik.library.model.Building.class.getClassLoader());

                    ClientSession client = clients.get(msg.getData().getParcelable("mainListener"));

                    if (client != null) {
                        com.norlavik.library.model.Building clientBuilding = request
                                .getParcelable("building");
                        // A map already known to the client's directory maps, the downloaded cache
                        // or the client's assets is served at once by sendCachedBuilding;
                        // otherwise it is downloaded to online_maps/<id>.idp.
                        File indoorsMapFile = clientBuilding.getIndoorsMapFile();

                        // check if map is already cached
                        if (client.mapBuildings.containsKey(indoorsMapFile)
                                || cachedBuildings.containsKey(indoorsMapFile)
                                || client.assetBuildings.containsKey(indoorsMapFile)) {
                            sendCachedBuilding(replyTo, indoorsMapFile);
                        } else {
                            // make sure dirs exist
                            if (!onlineMapsDir.exists()) {
                                onlineMapsDir.mkdirs();
                            }
                            final File file = new File(onlineMapsDir, clientBuilding.getId() + ".idp");

                            DownloadRequest req = new DownloadRequest(clientBuilding.getId(), file, new DownloadRequest.DownloadProgressListener() {
                                @Override
                                public void onProgress(int progress) {
                                    // Download progress fills 0–80 and sendCachedBuilding then
                                    // reports 81, 85, 95 and 100; for example, 50 percent
                                    // downloaded is sent as 40.
                                    sendBuildingProgress(replyTo, (int) (progress * 0.8), null);
                                }
                            }, new RestClient.Request.ResultListener<MapFileResult>() {

                                @Override
                                public void onError(Exception ex) {
                                    // The partial file is deleted so it is not left in
                                    // onlineMapsDir, which loadOnlineMapsCache scans.
                                    file.delete();
                                    sendErrorToClient(replyTo,
                                            new IndoorsException(
                                                    "Could not download map: "
                                                            + ex.getMessage()));
                                }

                                @Override
                                public void onResult(MapFileResult r) {
                                    // A null result means the downloaded file could not be read as
                                    // a building; that file is then deleted and reported as
                                    // corrupt instead of being cached.
                                    Building b = BuildingLoader
                                            .loadBuilding(r.file);
                                    if (b != null) {
                                        // Cached under the id-based target path, which is the same
                                        // key the cache checks in GET_ONLINE_BUILDINGS and
                                        // LOCATE_CLOUD_BUILDING build.
                                        cachedBuildings.put(file, b);
                                        sendCachedBuilding(replyTo, file);
                                    } else {
                                        file.delete();
                                        logger.error("corrupt map file: " + file.getAbsolutePath());
                                        sendErrorToClient(
                                                replyTo,
                                                new IndoorsException(
                                                        "Corrupt map file"));
                                    }
                                }
                            });
                            restClient.request(client, req);
                        }
                    }
                    break;
                }
                case SERVICE_GET_DEBUGINFO:
                    // Only registered callers get a reply, which carries a new DebugInfo object.
                    if (clients.get(msg.getData().getParcelable("mainListener")) != null) {
                        DebugInfo debugInfo = new DebugInfo();

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("debugInfo", debugInfo);
                        Message message = Message.obtain(null,
                                MessageType.CLIENT_GET_DEBUGINFO.ordinal());
                        message.setData(bundle);
                        try {
                            replyTo.send(message);
                        } catch (RemoteException e) {
                            logger.error("could not send debuginfo", e);
                        }
                    }
                    break;
                case SERVICE_GET_ZONES: {
                    Bundle request = msg.getData();
                    request.setClassLoader(com.norlavik.library.model.Building.class.getClassLoader());

                    ClientSession client = clients.get(msg.getData().getParcelable("mainListener"));

                    if (client != null) {
                        // The client sends the map path as a string; it must be known to one of
                        // the three caches, and the zones are then read from the map file again on
                        // every request.
                        File idmFile = new File(request.getString("idmFile"));
                        if (client.mapBuildings.containsKey(idmFile)
                                || cachedBuildings.containsKey(idmFile)
                                || client.assetBuildings.containsKey(idmFile)) {
                            List<Zone> zones = BuildingLoader.loadZones(idmFile);
                            ArrayList<com.norlavik.library.model.Zone> clientZones = new ArrayList<com.norlavik.library.model.Zone>();
                            for (Zone zone : zones) {
                                clientZones.add(new com.norlavik.library.model.Zone(zone));
                            }

                            Message responseMsg = Message
                                    .obtain(null, MessageType.CLIENT_GET_ZONES.ordinal());
                            Bundle bundle = new Bundle();
                            responseMsg.setData(bundle);
                            bundle.putParcelableArrayList("zones", clientZones);
                            try {
                                replyTo.send(responseMsg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            logger.error("ZONES " + ErrorCode.GENERAL_BUILDING_NOT_FOUND.getErrorMessage());
                            sendErrorToClient(replyTo, new IndoorsException(
                                    ErrorCode.GENERAL_BUILDING_NOT_FOUND));
                        }
                    }
                    break;
                }
                case SERVICE_GET_DEBUG_ZONES: {
                    Bundle request = msg.getData();
                    request.setClassLoader(com.norlavik.library.model.Building.class.getClassLoader());

                    ClientSession client = clients.get(msg.getData().getParcelable("mainListener"));

                    if (client != null) {
                        File idmFile = new File(request.getString("idmFile"));
                        // Only the map loaded in the shared locator is answered, and both its
                        // regular and its extra zones are sent, in that order.
                        if (locator.getLoadedMap() != null && locator.getLoadedMap().getMapFile().equals(idmFile)) {
                            ArrayList<com.norlavik.library.model.Zone> currentZones = new ArrayList<com.norlavik.library.model.Zone>();
                            for (Zone zone : locator.getLoadedMap().getZones()) {
                                currentZones.add(new com.norlavik.library.model.Zone(zone));
                            }
                            for (Zone zone : locator.getLoadedMap().getExtraZones()) {
                                currentZones.add(new com.norlavik.library.model.Zone(zone));
                            }

                            Message responseMsg = Message.obtain(null, MessageType.CLIENT_GET_DEBUG_ZONES.ordinal());
                            Bundle bundle = new Bundle();
                            responseMsg.setData(bundle);
                            bundle.putParcelableArrayList("zones", currentZones);
                            try {
                                replyTo.send(responseMsg);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            logger.warn("DEBUG_ZONES only for buildings currently located");
                            sendErrorToClient(replyTo, new IndoorsException(ErrorCode.GENERAL_BUILDING_NOT_FOUND));
                        }
                    }
                    break;
                }
                case SERVICE_ADD_MAP_DIRECTORY: {
                    // Here the caller is looked up by replyTo rather than by "mainListener"; no
                    // branch of this request sends a reply.
                    ClientSession client = clients.get(replyTo);
                    if (client != null) {
                        // check if client has feature
                        if (!client.getFeatures().contains(FeatureEnum.LocalMaps)) {
                            logger.debug("AUTH: client does not have feature LocalMaps");
                            break;
                        }

                        Bundle request = msg.getData();
                        File directory = (File) request
                                .getSerializable("directory");

                        if (directory != null && directory.exists() && directory.isDirectory()) {

                            // The default flag is applied even when the directory was added
                            // before, so a repeated request can still change defaultDirectory.
                            if (request.getBoolean("default")) {
                                client.defaultDirectory = directory;
                            }

                            // A directory is parsed only the first time it is added, so maps added
                            // to it later are not picked up by sending the same directory again.
                            if (!client.mapDirectories.contains(directory)) {
                                client.mapDirectories.add(directory);

                                // and parse the directory
                                for (File idmFile : BuildingLoader
                                        .listMaps(directory)) {
                                    Building building = BuildingLoader
                                            .loadBuilding(idmFile);
                                    if (building != null) {
                                        client.mapBuildings.put(idmFile,
                                                building);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case SERVICE_CANCEL_TILEBITMAP:
                    // the request is only unparcelled, there is nothing to cancel
                    msg.getData().setClassLoader(TileKey.class.getClassLoader());
                    break;
                case SERVICE_GET_TILEBITMAP: {
                    Bundle request = msg.getData();
                    request.setClassLoader(TileKey.class.getClassLoader());

                    TileKey tileKey = request
                            .getParcelable("tile");
                    // The tile path is
                    // <mapDir>/images/<floorLevel>/default-map/<tileSize>/<row>_<col>.png; for
                    // example, floor 2, size 256, row 3, col 5 gives
                    // images/2/default-map/256/3_5.png, and the reply carries that path rather
                    // than the image bytes.
                    File mapDir = LoadedMap.getMapDir(tileKey.getIndoorsMapFile());
                    File tileFile = new File(mapDir.getAbsolutePath()
                            + "/images/" + tileKey.getFloorLevel()
                            + "/default-map/" + tileKey.getTileSize()
                            + "/" + tileKey.getRow() + "_"
                            + tileKey.getCol() + ".png");

                    if (tileFile.exists()) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("tile", tileKey);
                        bundle.putString("bitmapLocation",
                                tileFile.getAbsolutePath());
                        Message message = Message.obtain(null,
                                MessageType.CLIENT_GET_TILEBITMAP.ordinal());
                        message.setData(bundle);
                        try {
                            replyTo.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The error carries the TileKey as well, so the client can match the
                        // failure to the tile it asked for.
                        Message message = Message
                                .obtain(null,
                                        MessageType.CLIENT_ERROR
                                                .ordinal());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(
                                "error",
                                new IndoorsException("No tile for: floorLevel: "
                                        + tileKey.getFloorLevel()
                                        + " tileSize: "
                                        + tileKey.getTileSize()
                                        + " x: " + tileKey.getRow() + " y: "
                                        + tileKey.getCol())
                        );
                        bundle.putParcelable("tile", tileKey);
                        message.setData(bundle);
                        try {
                            replyTo.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case SERVICE_SET_LOCATED_MAP: {
                    Bundle request = msg.getData();
                    request.setClassLoader(LocalizationParameters.class.getClassLoader());

                    String indoorsMapFile = request.getString("indoorsMapFile");
                    LocalizationParameters locParameters = request.getParcelable("localizationParams");
                    // The parameters are applied before indoorsMapFile is checked, so a request
                    // without a map file still changes the intervals.
                    applyLocalizationParams(locParameters);

                    if (indoorsMapFile == null || indoorsMapFile.length() < 1) {
                        logger.error("SERVICE_HINT_MAP: wrong parameters, include indoorsMapFile");
                        break;
                    }

                    File idmFile = new File(indoorsMapFile);

                    ClientSession client = clients.get(msg.replyTo);
                    // Only a map known to this client's maps or to the downloaded cache is located
                    // in; setMap stops locating, loads the map and starts locating again.
                    if (client != null && (client.mapBuildings.containsKey(idmFile) || cachedBuildings.containsKey(idmFile)
                            || client.assetBuildings.containsKey(idmFile))) {
                        // load hinted map and start locating in it
                        locator.setMap(idmFile);
                        logger.debug("SERVICE_HINT_MAP: started locating with new building");
                    } else {
                        logger.error("SERVICE_HINT_MAP: Could not find indoorsMapFile");
                    }
                    break;
                }
                case SERVICE_LOCATE_CLOUD_BUILDING: {
                    Bundle request = msg.getData();
                    request.setClassLoader(LocalizationParameters.class.getClassLoader());

                    // The client is resolved from the same bundle after its class loader is set
                    // for the LocalizationParameters parcelable.
                    ClientSession client = clients.get(request.getParcelable("mainListener"));
                    if (client != null) {
                        final long indoorsId = request.getLong("buildingId");
                        LocalizationParameters locParameters = request.getParcelable("localizationParams");
                        applyLocalizationParams(locParameters);

                        // The default target is online_maps/<id>.idp; if the building is found
                        // among the client's assets, the asset file replaces it, and the download
                        // then also targets that path.
                        File file = new File(onlineMapsDir, Long.toString(indoorsId) + ".idp");

                        // look for the building in the cached online maps first, then in the asset maps
                        com.norlavik.library.model.Building clientBuilding = null;
                        // The downloaded cache is searched first, and the client's asset maps only
                        // when no id matched there; both build the client Building with
                        // mapsRootDir.
                        for (Building building : cachedBuildings.values()) {
                            if (building.getId().longValue() == indoorsId) {
                                clientBuilding = new com.norlavik.library.model.Building(building, file, mapsRootDir);
                                break;
                            }
                        }
                        if (clientBuilding == null) {
                            for (Map.Entry<File, Building> entry : client.assetBuildings.entrySet()) {
                                if (entry.getValue().getId().longValue() == indoorsId) {
                                    file = entry.getKey();
                                    clientBuilding = new com.norlavik.library.model.Building(entry.getValue(), file,
                                            mapsRootDir);
                                    break;
                                }
                            }
                        }

                        // start locating with a locally available building
                        boolean isCallbackExecuted = false;
                        // A building available locally starts locating right away, and the
                        // download below is still requested.
                        if (clientBuilding != null) {
                            isCallbackExecuted = true;
                            locator.setMap(clientBuilding.getIndoorsMapFile());
                        }

                        // see if the cloud has a building
                        if (!onlineMapsDir.exists()) {
                            onlineMapsDir.mkdirs();
                        }

                        // A final copy is needed because the anonymous listener can only capture
                        // final locals.
                        final boolean isCallbackExecutedFinal = isCallbackExecuted;
                        // The download has no progress listener. On result, an updated file always
                        // switches the map; a file that is not updated switches it only if nothing
                        // was started locally. For example, a building found locally with no newer
                        // version on the server keeps the local map.
                        DownloadRequest req = new DownloadRequest(indoorsId, file, null,
                            new RestClient.Request.ResultListener<MapFileResult>() {

                            @Override
                            public void onResult(MapFileResult result) {
                                // check if we have a new map
                                if (result.updated) {
                                    // switch map
                                    locator.setMap(result.file);
                                } else {
                                    // check if we didn't select a building yet
                                    if (!isCallbackExecutedFinal) {
                                        // switch to new map
                                        locator.setMap(result.file);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                logger.error("couldn't download building with id " + indoorsId, e);
                            }
                        });
                        restClient.request(client, req);
                    }
                    break;
                }
                case SERVICE_ROUTING_A_TO_B: {
                    ClientSession client = clients.get((Messenger) msg.getData().getParcelable("mainListener"));

                    // check if client has feature
                    if (client == null || !client.getFeatures().contains(FeatureEnum.Routing)) {
                        logger.debug("client does not have feature Routing");
                        sendErrorToClient(replyTo, new IndoorsException("Routing: client does not have feature Routing"));
                        break;
                    }

                    Bundle request = msg.getData();
                    MapPoint start = new MapPoint(request.getInt("startX"), request.getInt("startY"));
                    MapPoint end = new MapPoint(request.getInt("endX"), request.getInt("endY"));

                    LoadedMap loadedMap = null;
                    // Clients with their own locator are routed in the map that locator holds; all
                    // others use the shared locator's map.
                    if (!client.usesOwnLocator) {
                        loadedMap = Worker.locator.getLoadedMap();
                    } else {
                        // use clients locator to get the building
                        loadedMap = client.locator.getLoadedMap();
                    }

                    if (loadedMap == null) {
                        sendErrorToClient(replyTo, new IndoorsException("Routing: no building loaded"));
                        break;
                    }

                    Building building = loadedMap.getBuilding();

                    // Floors are looked up by the startZ and endZ values, and a null result is
                    // reported as a missing floor level.
                    Floor startFloor = building.getFloors().get(request.getInt("startZ"));
                    Floor endFloor = building.getFloors().get(request.getInt("endZ"));
                    if (startFloor == null || endFloor == null) {
                        sendErrorToClient(replyTo, new IndoorsException("Routing: could not find floor level "
                                        + request.getInt("startZ") + " or " + request.getInt("endZ")));
                        break;
                    }
                    if (startFloor.getWalls() == null || endFloor.getWalls() == null) {
                        sendErrorToClient(replyTo, new IndoorsException("Routing: floor does not contain walls"));
                        break;
                    }


                    // do routing
                    final List<WayPoint> waypoints;
                    // Waypoints are loaded asynchronously by LoadedMap; get is called only when
                    // the future is done, so the handler thread never blocks, and the client is
                    // otherwise told to retry.
                    if (loadedMap.getWaypointsFuture().isDone()) {
                        try {
                            waypoints = loadedMap.getWaypointsFuture().get();
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored so the handler thread can still see
                            // that it was interrupted.
                            Thread.currentThread().interrupt();
                            break;
                        } catch (ExecutionException e) {
                            logger.debug(e.getMessage());
                            sendErrorToClient(replyTo, new IndoorsException(e.getMessage()));
                            break;
                        }
                    } else {
                        logger.debug("waypoints still loading");
                        sendErrorToClient(replyTo, new IndoorsException("Service is loading waypoints. Try again later."));
                        break;
                    }

                    // The route is computed on the executor; with directExecutor the callback runs
                    // on the thread that completes the future, so the reply is sent from there and
                    // not from the handler thread.
                    ListenableFuture<List<WayPoint>> future = executor.submit(new RoutingTask(waypoints, start, end, startFloor, endFloor));
                    Futures.addCallback(future, new FutureCallback<List<WayPoint>>() {

                        @Override
                        public void onFailure(Throwable t) {
                            logger.debug("error calculating route", t);
                            sendErrorToClient(replyTo, new IndoorsException(t.getMessage()));
                        }

                        @Override
                        public void onSuccess(List<WayPoint> solution) {
                            // A null or empty solution is reported to the client as "No route
                            // found".
                            if (solution != null && solution.size() != 0) {
                                // send the result to client
                                int xs[] = new int[solution.size()];
                                int ys[] = new int[solution.size()];
                                int zs[] = new int[solution.size()];
                                int cnt = 0;
                                for (WayPoint wayPoint : solution) {
                                    xs[cnt] = wayPoint.getMapPoint().getX();
                                    ys[cnt] = wayPoint.getMapPoint().getY();
                                    zs[cnt] = wayPoint.getFloor().getLevel();
                                    cnt++;
                                }

                                Message responseMsg = Message
                                        .obtain(null,
                                                MessageType.CLIENT_ROUTING_SOLUTION
                                                        .ordinal());
                                Bundle bundle = new Bundle();
                                responseMsg.setData(bundle);
                                bundle.putIntArray("xs", xs);
                                bundle.putIntArray("ys", ys);
                                bundle.putIntArray("zs", zs);
                                try {
                                    replyTo.send(responseMsg);
                                } catch (RemoteException e) {
                                    logger.error("could not send routing reply message", e);
                                }
                            } else {
                                logger.debug("no route found");
                                sendErrorToClient(replyTo, new IndoorsException("No route found"));
                            }
                        }
                    }, MoreExecutors.directExecutor());
                    break;
                }
                case SERVICE_USER_NAME:
                    // A single user name for the whole service; whichever client sends it last
                    // sets it for all clients.
                    Worker.userName = msg.getData().getString("username");
                    break;
                case SERVICE_START_DIRECTNET:
                    ClientSession client = clients.get(replyTo);
                    if (client != null) {
                        // The per-client flag is what STOP_DIRECTNET checks before shutting
                        // DirectNet down.
                        client.directNetEnabled = true;
                        DirectNet.instance.start();
                        DirectNet.instance.enableScanning();
                        DirectNet.instance.enableAdvertising();
                        DirectNet.instance.enableRelay();
                        logger.debug("directnet enabled");
                    }
                    break;
                case SERVICE_STOP_DIRECTNET:
                    ClientSession client2 = clients.get(replyTo);
                    if (client2 != null) {
                        client2.directNetEnabled = false;
                        // only stop when no client needs directnet anymore
                        boolean stopSDKNet = true;
                        for (ClientSession session : clients.values()) {
                            if (session.directNetEnabled) {
                                stopSDKNet = false;
                                break;
                            }
                        }
                        if (stopSDKNet) {
                            DirectNet.instance.stop();
                            DirectNet.instance.disableScanning();
                            DirectNet.instance.disableAdvertising();
                            DirectNet.instance.disableRelay();
                            logger.debug("directnet disabled");
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A null messenger is ignored and data may be null. On a RemoteException the client is taken
     * as dead and removed, which makes this the only send helper that cleans up the clients map.
     */
    public static void sendToClient(Messenger messenger, int type, Bundle data) {
        if (messenger != null) {
            try {
                Message msg = Message.obtain(null, type);
                msg.setData(data);
                messenger.send(msg);
            } catch (RemoteException e) {
                logger.warn("client dead " + messenger);
                if (clients.containsKey(messenger)) {
                    clients.remove(messenger);
                }
            }
        }
    }

    /**
     * The error travels as the serializable "error" entry of a CLIENT_ERROR message; replyTo must
     * not be null, and failed sends are only printed.
     */
    public static void sendErrorToClient(Messenger replyTo, IndoorsException e) {
        Message responseMsg = Message
                .obtain(null,
                        MessageType.CLIENT_ERROR
                                .ordinal());
        Bundle bundle = new Bundle();
        bundle.putSerializable("error", e);
        responseMsg.setData(bundle);
        try {
            replyTo.send(responseMsg);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The check and assignment of assetLoadFuture happen on the handler thread, so only the first
     * registration submits the calibration fetch and its future stays set for the life of the
     * process.
     */
    static void onClientRegistered(final ClientSession client) {
        logger.debug("AUTH: client registered " + client + ", num clients: " + clients.size());

        if (assetLoadFuture == null) {
            // trigger load calibration
            assetLoadFuture = Worker.executor.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    CalibrationManager.INSTANCE.fetchAndCache(AuthHelper.getUserName(), null);
                    return null;
                }
            });
        }
    }

    /**
     * Every progress step is a CLIENT_GET_BUILDING message; the building itself is attached only
     * to the final step, at 100.
     */
    private static void sendBuildingProgress(Messenger replyTo, int progress,
                                             com.norlavik.library.model.Building clientBuilding) {
        Message responseMsg = Message.obtain(null, MessageType.CLIENT_GET_BUILDING.ordinal());
        Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);
        if (clientBuilding != null) {
            bundle.putParcelable("building", clientBuilding);
        }
        responseMsg.setData(bundle);
        try {
            replyTo.send(responseMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is unpacked once into its map directory: an existing directory is reused without
     * copying, and if the directory cannot be created the method returns after the 85 progress
     * message without sending anything more.
     */
    private static void sendCachedBuilding(Messenger replyTo, File indoorsMapFile) {
        sendBuildingProgress(replyTo, 81, null);

        // unpack the map into its own directory if that was not done yet
        File mapDir = LoadedMap.getMapDir(indoorsMapFile);
        sendBuildingProgress(replyTo, 85, null);
        if (!mapDir.exists()) {
            if (mapDir.mkdirs()) {
                FileCopier.copy(indoorsMapFile, mapDir);
            } else {
                return;
            }
        }

        sendBuildingProgress(replyTo, 95, null);

        // but we need a db file!
        File db = new File(mapDir, "indoors.db");
        // The building sent to the client is read again from the unpacked indoors.db, opened
        // read-only, rather than taken from the in-memory caches; the database is closed in
        // finally whether or not loading succeeded.
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(
                    db.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Building building = BuildingLoader.loadFromDatabase(database);
            sendBuildingProgress(
                    replyTo,
                    100,
                    new com.norlavik.library.model.Building(building,
                            indoorsMapFile, mapDir));
        } catch (SQLException e) {
            logger.error("buildIdmCache: " + e.getMessage(), e);
            sendErrorToClient(replyTo, new IndoorsException(
                    "can't open indoors.db"));
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Copies each .idm or .idp file in assets/maps into the client's dataDir/assets folder,
     * skipping copies whose size already matches, and parses every copied map into
     * client.assetBuildings.
     */
    private static void loadAssetMaps(ClientSession client) {
        if (getAppContext() == null) {
            logger.warn("no context set to load assets maps");
        }
        long startTime = System.currentTimeMillis();
        String[] idms = null;
        try {
            // If the maps folder cannot be listed the method returns without loading any asset
            // map.
            idms = getAppContext().getAssets().list("maps");
        } catch (IOException e1) {
            logger.debug("can't open assets/maps folder");
            return;
        }
        if (idms != null) {
            // create directory to put all maps to, so we don't have to copy for every init
            File mapsDir = new File(client.dataDir, "assets/");
            if (!mapsDir.exists()) {
                mapsDir.mkdirs();
            }
            // load all the idms
            for (String idmFileName : idms) {
                // Only files ending in .idm or .idp are handled; anything else in the folder is
                // ignored.
                if (idmFileName.endsWith(".idm") || idmFileName.endsWith(".idp")) {

                    // get length of asset idm
                    long size = -1;
                    // The length comes from openFd, which fails for compressed assets; the
                    // fallback then reads the whole stream and counts the bytes, so a 25,000-byte
                    // map is read as 10240, 10240 and 4520.
                    try {
                        AssetFileDescriptor fd = getAppContext().getAssets().openFd("maps/" + idmFileName);
                        size = fd.getLength();
                    } catch (IOException e) {
                        // read size manually
                        logger.debug("ASSETS_MAPS can't get file size via fd for " + idmFileName + "(" + e.getMessage() + ")");
                        size = 0;
                        InputStream mapInputStream = null;
                        try {
                            int writeCount = 0;
                            mapInputStream = getAppContext().getAssets().open("maps/" + idmFileName);
                            byte[] buf = new byte[10240];

                            while ((writeCount = mapInputStream.read(buf, 0, buf.length)) != -1) {
                                size += writeCount;
                            }
                        } catch (IOException e1) {
                            // ignore, file can't be processed
                            logger.debug("ASSETS_MAPS can't get file size at all, skipping " + idmFileName + " " + e1.getMessage());
                            continue;
                        }
                        // A map measured at zero bytes is skipped, neither copied nor loaded.
                        if (size <= 0) {
                            logger.debug("ASSETS_MAPS read " + size + " bytes" + " from file " + idmFileName);
                            continue;
                        }
                    }

                    logger.debug("ASSETS_MAPS idm: " + idmFileName + " " + size);
                    File targetIdmFile = new File(mapsDir, idmFileName);

                    // does not exist or is broken - copy it in
                    if (!targetIdmFile.exists() || targetIdmFile.length() != size) {
                        InputStream mapInputStream = null;
                        try {
                            int writeCount;
                            mapInputStream = getAppContext().getAssets().open("maps/" + idmFileName);
                            FileOutputStream outputStream = new FileOutputStream(targetIdmFile);
                            byte[] buf = new byte[10240];

                            while ((writeCount = mapInputStream.read(buf, 0, buf.length)) != -1) {
                                outputStream.write(buf, 0, writeCount);
                            }
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            // ignore, file can't be processed
                            logger.debug("ASSETS_MAPS can't read file " + idmFileName);
                            continue;
                        }
                    } else {
                        logger.debug("ASSETS_MAPS " + idmFileName + " already existing.");
                    }

                    // load the copied map, broken maps are skipped
                    Building b = BuildingLoader.loadBuilding(targetIdmFile);
                    if (b != null) {
                        client.assetBuildings.put(targetIdmFile, b);
                    }
                }
            }
        }
        logger.debug("load asset maps took: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Scans onlineMapsDir and adds every parsable map to cachedBuildings; when the directory does
     * not exist the cache is left untouched.
     */
    private static void loadOnlineMapsCache() {
        long startTime = System.currentTimeMillis();
        if (onlineMapsDir.exists()) {
            for (File idmFile : BuildingLoader.listMaps(onlineMapsDir)) {
                Building building = BuildingLoader.loadBuilding(idmFile);
                if (building != null) {
                    cachedBuildings.put(idmFile, building);
                }
            }
        }
        logger.debug("load cached online maps took: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.debug("bound");
        // Each bind applies the debug extra of its own intent, defaulting to off, while every bind
        // gets the same messenger binder.
        DebugLogger.setDebug(intent.getBooleanExtra(Indoors.EXTRA_DEBUG, false));
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        logger.debug("create " + this);
        BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY");

        // Set first, because loadAssetMaps and the WifiSource below read the context through
        // getAppContext.
        appContext = getApplicationContext();

        // get stored / cached license info (expiry and features)
        licenseStore = new CalibrationStore(getSharedPreferences("indoors.library", Context.MODE_PRIVATE));
        // These three must exist before the handler runs any locating, listener or routing
        // request.
        locatingTask = new LocatingTask();
        locator = new Locator();
        locationListeners = new LocationListeners();

        try {
            // Posted to the service's own handler, so the online map scan runs on the handler
            // thread after onCreate; a RemoteException here becomes a RuntimeException.
            messenger.send(Message
                    .obtain(null,
                            MessageType.SERVICE_LOAD_OFFLINE_BUILDINGS
                                    .ordinal()));
        } catch (RemoteException e) {
            logger.error("something's fishy!", e);
            throw new RuntimeException(e);
        }

        // init calibration
        // set rest fetcher to fetch calibration data
        CalibrationManager.INSTANCE.setRestFetcher(new RestCalibrationFetcher());
        // set calibration cache implementation (stores via shared pref license store)
        CalibrationManager.INSTANCE.setCache(new CalibrationCacheImpl(licenseStore));
        // set method to push batch data to server
        CalibrationManager.INSTANCE.setBatchCalibrator(new BatchPushTask());

        // init batch pusher
        batchPusher = new BatchPusher(this, restClient);
        // and start it
        batchPusher.start();

        // start the wifi source
        wifiSource = new WifiSource(Worker.getAppContext());
        wifiSource.start();
    }

    @Override
    public void onDestroy() {
        // stop locating
        locatingTask.stopLocating();
        wifiSource.stop();
        DirectNet.instance.stop();
        DirectNet.instance.disableScanning();
        DirectNet.instance.disableAdvertising();
        DirectNet.instance.disableRelay();

        for (ClientSession client : clients.values()) {
            logger.warn("client not properly unregistered: " + client + " - killing");
            // Sessions without their own locator are skipped; the shared locator's map is closed
            // after the loop.
            if (client.locator == null) {
                continue;
            }
            client.locator.release();
            if (client.locator.getLoadedMap() != null) {
                client.locator.getLoadedMap().close();
            }
        }
        // All sessions are dropped, so clients still bound must register again after the service
        // is recreated.
        clients.clear();
        if (locator.getLoadedMap() != null) {
            locator.getLoadedMap().close();
        }

        batchPusher.stop();

        logger.debug("onDestroy " + this);
    }

    /**
     * The running locator: it holds the map that locating runs in and passes the located
     * positions and the orientation on to the location listeners.
     */
    public static class Locator {

        /** ms between two position updates sent to the listeners */
        public static int positionUpdateInterval = LocalizationParameters.UPDATE_NORMAL_UI;

        /** ms between two tracking records */
        public static int trackingInterval = 30000;

        /**
         * Receives the locating results for this locator's map and turns them into listener
         * messages.
         */
        public final LiveInfoHandler liveInfoHandler = new LiveInfoHandler();

        /**
         * Volatile so the getters and LiveInfoHandler see the latest map without locking, while
         * only the synchronized setMap writes it.
         */
        private volatile LoadedMap loadedMap;

        public static Locator getInstance() {
            // Returns the shared static locator, not a per-client one.
            return Worker.locator;
        }

        public LoadedMap getLoadedMap() {
            return loadedMap;
        }

        /**
         * @return the database of the loaded map, null while none is loaded
         */
        public SQLiteDatabase getDatabase() {
            // Copying the volatile field once makes the null check and the call use the same map
            // even if setMap replaces it in between.
            LoadedMap map = loadedMap;
            return map != null ? map.getDatabase() : null;
        }

        /**
         * @return the devices of the loaded map by id
         */
        public Map<Long, com.norlavik.model.Device> getDevices() {
            LoadedMap map = loadedMap;
            // With no map loaded, an empty map is returned rather than null.
            return map != null ? map.getDevices() : new HashMap<Long, com.norlavik.model.Device>();
        }

        /**
         * Loads the map and starts locating in it. The listeners learn that the previous building
         * is left and the new one entered.
         */
        public synchronized void setMap(File mapFile) {
            // Locating is stopped and loadedMap cleared before listeners hear about leaving, so
            // readers see no map while the old one is closed. If the new map fails to load, an
            // error goes to all listeners and locating stays stopped with no map loaded.
            release();
            LoadedMap previous = loadedMap;
            if (previous != null) {
                loadedMap = null;
                locationListeners.leftBuilding(buildingData(previous));
                previous.close();
            }

            Bundle progress = new Bundle();
            progress.putInt("progress", 0);
            locationListeners.sendToAll(MessageType.CLIENT_LOADING_BUILDING.ordinal(), progress);
            LoadedMap map;
            try {
                map = new LoadedMap(mapFile, executor);
            } catch (IOException | RuntimeException e) {
                logger.error("could not load map " + mapFile, e);
                Bundle error = new Bundle();
                error.putSerializable("error", new IndoorsException("Could not load map: " + e.getMessage()));
                locationListeners.sendToAll(MessageType.CLIENT_ERROR.ordinal(), error);
                return;
            }

            // make the map known to the zone requests
            boolean known = cachedBuildings.containsKey(mapFile);
            // A map known to no cache is added to cachedBuildings so that later zone and
            // set-located-map requests accept its file.
            for (ClientSession client : clients.values()) {
                known |= client.assetBuildings.containsKey(mapFile) || client.mapBuildings.containsKey(mapFile);
            }
            if (!known) {
                cachedBuildings.put(mapFile, map.getBuilding());
            }

            // The map is published only after it is fully built; resetting the handler makes the
            // first floor and position of the new building be sent at once.
            loadedMap = map;
            liveInfoHandler.reset();
            progress = new Bundle();
            progress.putInt("progress", 100);
            locationListeners.sendToAll(MessageType.CLIENT_LOADING_BUILDING.ordinal(), progress);
            locationListeners.enteredBuilding(buildingData(map));
            locatingTask.startLocating();
        }

        private static Bundle buildingData(LoadedMap map) {
            // The building data given to listeners carries the map file and its unpacked map
            // directory.
            Bundle data = new Bundle();
            data.putParcelable("building", new com.norlavik.library.model.Building(map.getBuilding(),
                    map.getMapFile(), LoadedMap.getMapDir(map.getMapFile())));
            return data;
        }

        /**
         * Stops locating.
         */
        public void release() {
            // Only stops locating; the loaded map stays loaded until setMap or onDestroy closes
            // it.
            locatingTask.stopLocating();
        }

        /**
         * @param degrees the orientation, Float.MAX_VALUE if it is not known
         */
        public void setOrientation(float degrees) {
            // Sent to every location listener as a CLIENT_ORIENTATION_UPDATE message, with no
            // throttling.
            Bundle data = new Bundle();
            data.putFloat("orientation", degrees);
            locationListeners.sendToAll(MessageType.CLIENT_ORIENTATION_UPDATE.ordinal(), data);
        }

        /**
         * Turns the locating results into position and floor updates.
         */
        public class LiveInfoHandler {

            /**
             * Integer.MAX_VALUE means no floor has been reported yet; a position whose z is
             * MAX_VALUE means its floor is unknown.
             */
            private int floorLevel;
            /**
             * Zero lets the first position after a reset through the interval check.
             */
            private long lastUpdate;

            synchronized void reset() {
                floorLevel = Integer.MAX_VALUE;
                lastUpdate = 0;
            }

            /**
             * Results are dropped when there is no position, no map, or evaluation mode is on; a
             * floor change and the debug candidates are sent before the position throttle, so only
             * position updates are limited by positionUpdateInterval.
             */
            public synchronized void handle(LiveInfo info) {
                Coordinate position = info.getPosition();
                LoadedMap map = loadedMap;
                // while evaluation mode is on, the clients' values stand in for the located ones
                if (position == null || map == null || locationListeners.isEvaluationOn()) {
                    return;
                }
                // A floor is reported only when it is known and differs from the last one; for
                // example, after a reset a z of 1 is reported, and further results on floor 1 are
                // not.
                if (position.z != Integer.MAX_VALUE && position.z != floorLevel) {
                    floorLevel = position.z;
                    Floor floor = map.getBuilding().getFloors().get(position.z);
                    Bundle data = new Bundle();
                    data.putInt("number", position.z);
                    data.putString("name", floor != null ? floor.getName() : null);
                    locationListeners.changedFloor(data);
                }
                // The candidate coordinates are sent on every result while debugging is on,
                // without throttling.
                if (DebugLogger.isEnabled()) {
                    Bundle data = new Bundle();
                    data.putSerializable("candidates", new ArrayList<Coordinate>(info.getCoordinates()));
                    locationListeners.sendToAll(MessageType.CLIENT_DEBUG.ordinal(), data);
                }
                long now = System.currentTimeMillis();
                // With an interval of 1000 ms and a last update at 10,000, a result at 10,600 is
                // dropped and one at 11,000 is sent.
                if (now - lastUpdate < positionUpdateInterval) {
                    return;
                }
                lastUpdate = now;
                Bundle data = new Bundle();
                data.putSerializable("coordinate", position);
                data.putInt("accuracy", info.getAccuracy());
                locationListeners.sendPosition(data);
            }
        }
    }
}
