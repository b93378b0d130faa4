/*
 * Exposes a client API that drives a location service running behind a bound Android service,
 * sending each request as a Message through one shared sendCommand gate. Binding comes first, then
 * onServiceConnected sends a registration with the license key, and only after the main-thread
 * handler sees CLIENT_REGISTERED does authenticated open the gate to every other command.
 * Fire-and-forget commands get their replies on the shared client messenger. Each query method
 * instead builds its own main-looper Handler and reply Messenger, so its answer goes straight to
 * the caller's callback. Location listeners are tracked in a map from adapter to the messenger the
 * service pushes updates through.
 */
package com.norlavik.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.common.base.Preconditions;
import com.norlavik.library.callbacks.DebugInfoCallback;
import com.norlavik.library.callbacks.ImportedBuildingCallback;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.library.callbacks.LoadingBuildingCallback;
import com.norlavik.library.callbacks.OnlineBuildingCallback;
import com.norlavik.library.callbacks.RoutingCallback;
import com.norlavik.library.callbacks.ZoneCallback;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.DebugInfo;
import com.norlavik.library.model.Zone;
import com.norlavik.service.MessageType;
import com.norlavik.service.Worker;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backend for communicating with the LBS service
 */
public class Indoors {
    /**
     * Intent extra key read by the bound service to decide whether it runs in debug mode.
     */
    public static final String EXTRA_DEBUG = "debug";

    private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this object; the assertion in handleMessage expects that to be the main thread.
     */
    private final MainListenerHandler callbackHandler = new MainListenerHandler();
    /**
     * Default reply target and "mainListener" entry of every outgoing command, so registration
     * results and authentication errors land in callbackHandler.
     */
    private final Messenger clientMessenger = new Messenger(callbackHandler);
    /**
     * Keys are adapters, not the listeners callers pass in; a plain listener is found again
     * through adapterOf by identity.
     */
    private final Map<IndoorsLocationAdapter, Messenger> locationListeners = new HashMap<IndoorsLocationAdapter, Messenger>();
    private final Context context;
    private final IndoorsServiceCallback serviceCallback;
    private String licenseKey;
    private ServiceConnection serviceConnection;
    private Messenger serviceMessenger;
    private boolean bound;
    private boolean authenticated;

    /**
     * Static, so it holds no reference to an Indoors object and reaches the live instance through
     * IndoorsFactory.getInstance() for each message.
     */
    private static class MainListenerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            assert Thread.currentThread() == Looper.getMainLooper().getThread() : "service callback must be called from main thread";
            Bundle data = msg.getData();

            // A msg.what outside the MessageType ordinals throws ArrayIndexOutOfBoundsException
            // here, before any case is chosen.
            switch (MessageType.values()[msg.what]) {
                case CLIENT_REGISTERED:
                    log.debug("mainListener: CLIENT_REGISTERED");
                    // Setting this flag is what lets sendCommand pass anything other than
                    // (un)registration messages.
                    IndoorsFactory.getInstance().authenticated = true;
                    IndoorsFactory.getInstance().serviceCallback.connected();
                    break;

                // Only errors that carry an error code are treated as connection-level failures:
                // the callback hears of them and the factory instance is destroyed, so a fresh
                // instance must be bound again.
                case CLIENT_ERROR:
                    IndoorsException error = (IndoorsException) data.getSerializable("error");
                    if (error != null && error.getErrorCode() != null) {
                        log.debug("mainListener: CLIENT_ERROR " + error.getErrorCode().getErrorMessage());
                        IndoorsFactory.getInstance().serviceCallback.onError(error);
                        IndoorsFactory.destroyInstance();
                    } else {
                        if (error != null) {
                            error.printStackTrace();
                        }
                        // Requests that expect their own errors set their own replyTo, so an error
                        // without a code reaching this handler is treated as a broken rule, not
                        // reported.
                        throw new AssertionError("do not use main listener for non auth errors");
                    }
                    break;
                default:
                    // The base Handler implementation does nothing, so other message types are
                    // dropped silently.
                    super.handleMessage(msg);
            }
        }
    }
    
    /**
     * Registers this client with the service once the connection is established.
     */
    private class ServiceConnectionImpl implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder so commands can be sent. It has to be set before sendCommand below,
            // which rejects sending while serviceMessenger is null.
            serviceMessenger = new Messenger(service);
            log.debug("onServiceConnected " + className.getClassName());
            Bundle bundle = new Bundle();
            // Uses whatever key the last bindToService call stored, null if none was given.
            bundle.putString("licenseKey", licenseKey);

            Message msg = Message.obtain(null, MessageType.SERVICE_REGISTER_CLIENT.ordinal());
            msg.setData(bundle);
            // Registration is one of the two types sendCommand lets through before authentication;
            // the answer arrives as CLIENT_REGISTERED or CLIENT_ERROR on callbackHandler.
            sendCommand(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only logs; serviceMessenger, bound and authenticated keep their values.
            log.debug("onServiceDisconnected " + className.getClassName());
        }
    }

    Indoors(Context context, IndoorsServiceCallback serviceCallback) {
        this.context = context;
        this.serviceCallback = serviceCallback;
    }

    /**
     * Checks run in a fixed order: not bound, then not yet connected, then not authenticated. Each
     * throws IllegalStateException, so callers must wait for serviceCallback.connected() before
     * issuing normal requests. A RemoteException during send is only logged, and the caller gets
     * no error and no callback.
     */
    private void sendCommand(Message msg) {
        if (!bound) {
            throw new IllegalStateException("not bound to service, call doBindService first");
        }
        if (serviceMessenger == null) {
            throw new IllegalStateException("no connected to service, wait for onServiceConnected");
        }
        // only client (un)registration may be sent before authentication
        if (!authenticated && msg.what != MessageType.SERVICE_REGISTER_CLIENT.ordinal()
                && msg.what != MessageType.SERVICE_UNREGISTER_CLIENT.ordinal()) {
            throw new IllegalStateException("not authenticated" + msg.what + " "
                    + MessageType.SERVICE_REGISTER_CLIENT.ordinal());
        }
        // msg.getData() creates an empty Bundle when none was set, so commands without arguments
        // still carry the "mainListener" entry.
        msg.getData().putParcelable("mainListener", clientMessenger);
        // Query methods set their own reply messenger before calling here; only messages without
        // one fall back to the shared client messenger.
        if (msg.replyTo == null) {
            msg.replyTo = clientMessenger;
        }
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            log.error("Could not send Command " + msg.what + ". Indoors connection broken.");
        }
    }
    
    /**
     * Unregistration goes out before unbindService while bound is still true, since sendCommand
     * would throw once bound is cleared. The flags are reset last, so a later bindToService
     * performs a real bind and a new registration.
     */
    void unbindFromService() {
        if (context != null) {
            if (serviceConnection != null) {
                // With no serviceMessenger the connection never completed, so there is no
                // registration to undo and only the unbind happens.
                if (serviceMessenger != null) {
                    Message msg = Message.obtain(null, MessageType.SERVICE_UNREGISTER_CLIENT.ordinal());
                    sendCommand(msg);
                    log.debug("unregister client");
                }
                context.unbindService(serviceConnection);
            }
        }
        authenticated = false;
        bound = false;
    }

    /**
     * The license key is stored even when already bound, but it is only sent by the next
     * onServiceConnected, so a new key has no effect on a live connection.
     */
    void bindToService(String licenseKey, boolean debug) {
        this.licenseKey = licenseKey;

        if (bound) {
            log.debug("already bound to indoors service");
        } else {
            Intent serviceIntent = new Intent(context, Worker.class);
            serviceIntent.putExtra(Indoors.EXTRA_DEBUG, debug);
            serviceConnection = new ServiceConnectionImpl();
            // BIND_AUTO_CREATE starts the service if needed; bound records only whether the bind
            // request was accepted. The connection itself arrives later through
            // onServiceConnected.
            bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // A refused bind leaves bound false and serviceConnection set, then fails with a
            // message listing the manifest entries the bind depends on.
            if (!bound) {
                throw new IllegalStateException(
                        "Could not bind to Service. Please check if your AndroidManifest.xml is missing the following entries: <service" +
                        "android:name=\"com.norlavik.service.Worker\"" +
                        "android:process=\":remote\" >" +
                        "</service>" +
                        "<service" +
                        "android:name=\"com.norlavik.service.rest.batch.RestBatchService\">" +
                        "</service>" +
                        "<receiver" +
                        "android:name=\"com.norlavik.service.rest.batch.ConnectivityReceiver\"" +
                        "android:enabled=\"false\" " +
                        ">" +
                        "<intent-filter>" +
                        "<action android:name=\"android.net.conn.CONNECTIVITY_CHANGE\" />" +
                        "</intent-filter>" +
                        "</receiver>");
            }
        }
    }

    /**
     * The directory File travels as a Serializable with the "default" flag always true, and any
     * reply goes to the shared client messenger.
     */
    public void addMapDirectory(File mapDirectory) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("directory", mapDirectory);
        bundle.putBoolean("default", true);
        Message msg = Message.obtain(null, MessageType.SERVICE_ADD_MAP_DIRECTORY.ordinal());
        msg.setData(bundle);
        sendCommand(msg);
    }

    boolean isBound() {
        return bound;
    }

    /**
     * Requires authentication like every command other than (un)registration.
     */
    public void disableEvaluationMode() {
        Message msg = Message.obtain(null, MessageType.SERVICE_EVALUATION_OFF.ordinal());
        sendCommand(msg);
    }

    /**
     * Enables evaluation mode with the given parameters.
     * @param evaluationParameters must not be null
     */
    public void enableEvaluationMode(final EvaluationParameters evaluationParameters) {
        // A null argument throws NullPointerException here, before any message is built or sent.
        Preconditions.checkNotNull(evaluationParameters, "evaluationParameters must not be null");
        Bundle bundle = new Bundle();
        bundle.putParcelable("dummyParameters", evaluationParameters);
        Message msg = Message.obtain(null, MessageType.SERVICE_EVALUATION_ON.ordinal());
        msg.setData(bundle);
        sendCommand(msg);
    }

	/**
	 * Loads a building model in the background. Loading progress and the
	 * loaded building are reported to the callback.
	 * 
	 * @param building
	 * @param loadingCallback
	 */
    public void getBuilding(final Building building, final LoadingBuildingCallback loadingCallback) {

        // Created anew for each call, so replies of overlapping requests cannot reach the wrong
        // callback.
        Handler.Callback receiver = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (MessageType.values()[msg.what] == MessageType.CLIENT_GET_BUILDING) {
                    Bundle b = msg.getData();
                    // The bundle was unparcelled in this process, so the loader must be set before
                    // getParcelable can rebuild Building objects.
                    b.setClassLoader(Building.class.getClassLoader());
                    // Each reply reports progress; a missing "progress" reads as 0. The building
                    // itself is delivered only in a reply that contains it, so one request may see
                    // several progress updates and then buildingLoaded once.
                    int progress = b.getInt("progress");
                    loadingCallback.loadingBuilding(progress);
                    Building building = b.getParcelable("building");
                    if (building != null) {
                        loadingCallback.buildingLoaded(building);
                    }
                } else if (MessageType.values()[msg.what] == MessageType.CLIENT_ERROR) {
                    IndoorsException error = (IndoorsException) msg.getData().getSerializable("error");
                    loadingCallback.onError(error);
                } else {
                    // The exception is thrown on the main looper thread inside message dispatch,
                    // not back to the caller of getBuilding.
                    throw new IndoorsException("getBuilding: unknown msg code");
                }
                return true;
            }
        };
        // Bound to the main looper explicitly, so callbacks run on the main thread whatever thread
        // calls getBuilding.
        Handler handler = new Handler(Looper.getMainLooper(), receiver);
        Message inMessage = Message.obtain(null, MessageType.SERVICE_GET_BUILDING.ordinal());
        inMessage.replyTo = new Messenger(handler);

        Bundle args = new Bundle();
        args.putParcelable("building", building);
        inMessage.setData(args);
        sendCommand(inMessage);
    }
	
    /**
     * Gets the current debug information from the {@code Worker} process.
     * 
     * @param callback
     */
    public void getDebugInfo(final DebugInfoCallback callback) {

        // There is no CLIENT_ERROR branch, so any reply other than CLIENT_GET_DEBUGINFO, an error
        // included, throws on the main thread.
        final Handler.Callback receiver = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (MessageType.values()[msg.what] == MessageType.CLIENT_GET_DEBUGINFO) {
                    Bundle b = msg.getData();
                    // Needed so getParcelable can rebuild the DebugInfo class in this process.
                    b.setClassLoader(DebugInfo.class.getClassLoader());
                    DebugInfo debugInfo = b.getParcelable("debugInfo");
                    callback.setDebugInfo(debugInfo);
                } else {
                    throw new IndoorsException("getDebugInfo: unknown msg code");
                }
                return true;
            }
            
        };
        Handler handler = new Handler(Looper.getMainLooper(), receiver);
        Message inMessage = Message.obtain(null, MessageType.SERVICE_GET_DEBUGINFO.ordinal());
        inMessage.replyTo = new Messenger(handler);
        
        Bundle args = new Bundle();
        // Empty bundle; sendCommand still adds the "mainListener" entry to it.
        inMessage.setData(args);
        sendCommand(inMessage);
    }

    /**
     * Same request and reply pattern as getZones but with the debug message types; an error reply
     * gives the callback an empty list instead of an error.
     */
    public void getDebugZones(final Building building, final ZoneCallback zoneCallback) {

        final Handler.Callback receiver = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (MessageType.values()[msg.what] == MessageType.CLIENT_GET_DEBUG_ZONES) {
                    Bundle b = msg.getData();
                    b.setClassLoader(Zone.class.getClassLoader());
                    ArrayList<Zone> zones = b.getParcelableArrayList("zones");
                    zoneCallback.setZones(zones);
                } else if (MessageType.values()[msg.what] == MessageType.CLIENT_ERROR) {
                    zoneCallback.setZones(new ArrayList<Zone>());
                } else {
                    throw new IndoorsException("getZones: unknown msg code");
                }
                return true;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), receiver);
        Message inMessage = Message.obtain(null, MessageType.SERVICE_GET_DEBUG_ZONES.ordinal());
        inMessage.replyTo = new Messenger(handler);

        Bundle args = new Bundle();
        // Only the absolute path of the map file is sent, and a building without a map file throws
        // NullPointerException here.
        args.putString("idmFile", building.getIndoorsMapFile().getAbsolutePath());
        inMessage.setData(args);
        sendCommand(inMessage);

    }

    /**
     * Gets the {@code Building}s which were previously imported. These can be
     * used for localization via
     * {@link Indoors#setLocatedBuilding(Building, LocalizationParameters)}.
     */
    public void getImportedBuildings(final ImportedBuildingCallback importedBuildingCallback) {

        Handler.Callback receiver = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // There is no error branch, so an error reply throws on the main thread instead of
                // reaching the callback.
                if (MessageType.values()[msg.what] == MessageType.CLIENT_GET_IMPORTED_BUILDINGS) {
                    Bundle b = msg.getData();
                    b.setClassLoader(Building.class.getClassLoader());
                    ArrayList<Building> buildings = b.getParcelableArrayList("buildings");
                    importedBuildingCallback.setImportedBuildings(buildings);
                } else {
                    throw new IndoorsException("getImportedBuildings: unknown msg code");
                }
                return true;
            }
        };

        Handler handler = new Handler(Looper.getMainLooper(), receiver);
        Message inMessage = Message.obtain(null, MessageType.SERVICE_GET_IMPORTED_BUILDINGS.ordinal());
        inMessage.replyTo = new Messenger(handler);
        // No arguments are sent; sendCommand supplies the data bundle.
        sendCommand(inMessage);
    }

	/**
	 * Gets the {@code Building}s which are available online.
	 * On error an empty list is passed to the callback.
	 */
    public void getOnlineBuildings(final OnlineBuildingCallback onlineBuildingCallback) {

        Handler.Callback receiver = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (MessageType.values()[msg.what] == MessageType.CLIENT_GET_ONLINE_BUILDINGS) {
                    Bundle b = msg.getData();
                    b.setClassLoader(Building.class.getClassLoader());
                    ArrayList<Building> buildings = b.getParcelableArrayList("buildings");
                    onlineBuildingCallback.setOnlineBuildings(buildings);
                } else if (MessageType.values()[msg.what] == MessageType.CLIENT_ERROR) {
                    // The error object is not read; the callback cannot tell a failure apart from
                    // a real empty result.
                    onlineBuildingCallback.setOnlineBuildings(new ArrayList<Building>());
                } else {
                    throw new IndoorsException("getOnlineBuildings: unknown msg code");
                }
                return true;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), receiver);
        Message inMessage = Message.obtain(null, MessageType.SERVICE_GET_ONLINE_BUILDINGS.ordinal());
        inMessage.replyTo = new Messenger(handler);

        sendCommand(inMessage);
    }
	
    /**
     * Starts a routing computation from A to B. The resulting route is passed
     * to the callback.
     * 
     * @param from
     * @param to
     * @param routingCallback
     */
    public void getRouteAToB(Coordinate from, Coordinate to, final RoutingCallback routingCallback) {

        Handler.Callback receiver = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (MessageType.values()[msg.what] == MessageType.CLIENT_ROUTING_SOLUTION) {
                    Bundle b = msg.getData();
                    ArrayList<Coordinate> route = new ArrayList<Coordinate>();
                    // xs, ys and zs are parallel arrays and xs sets the length. For example xs
                    // {1,2}, ys {5,6}, zs {0,0} give the route (1,5,0), (2,6,0). Empty arrays give
                    // an empty route, and shorter ys or zs throw ArrayIndexOutOfBoundsException.
                    for (int i = 0; i < b.getIntArray("xs").length; i++) {
                        route.add(new Coordinate(b.getIntArray("xs")[i], b.getIntArray("ys")[i], b.getIntArray("zs")[i]));
                    }
                    routingCallback.setRoute(route);
                } else if (MessageType.values()[msg.what] == MessageType.CLIENT_ERROR) {
                    IndoorsException error = (IndoorsException) msg.getData().getSerializable("error");
                    routingCallback.onError(error);
                } else {
                    throw new IndoorsException("getRouteAToB: unknown msg code");
                }
                return true;
            }
        };

        Handler handler = new Handler(Looper.getMainLooper(), receiver);
        Message inMessage = Message.obtain(null, MessageType.SERVICE_ROUTING_A_TO_B.ordinal());
        inMessage.replyTo = new Messenger(handler);

        Bundle args = new Bundle();
        // Coordinates are split into six int extras because only the components are sent, not the
        // Coordinate object.
        args.putInt("startX", from.x);
        args.putInt("startY", from.y);
        args.putInt("startZ", from.z);
        args.putInt("endX", to.x);
        args.putInt("endY", to.y);
        args.putInt("endZ", to.z);

        inMessage.setData(args);
        sendCommand(inMessage);
    }

	/**
	 * Returns a {@code TileRequester} to request map tiles.
	 * Must only be called once connected to the service.
	 *
	 * @param tileRequestCallback
	 */
    public TileRequester getTileRequester(final TileRequester.TileRequestCallback tileRequestCallback) {
        // Checks only for a connected messenger, not bound or authenticated, so this can succeed
        // before CLIENT_REGISTERED arrives.
        if (serviceMessenger == null) {
            throw new IllegalStateException("you have to wait until connected to service");
        }
        // A static setter, so every TileRequester shares the messengers of the most recent call.
        TileRequester.setServiceMessenger(serviceMessenger, clientMessenger);
        return new TileRequester(tileRequestCallback);
    }

	/**
	 * Gets the {@code Zone}s of a {@code Building}.
	 * On error an empty list is passed to the callback.
	 * 
	 * @param building 
	 * @param zoneCallback
	 */
    public void getZones(final Building building, final ZoneCallback zoneCallback) {

        Handler.Callback receiver = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (MessageType.values()[msg.what] == MessageType.CLIENT_GET_ZONES) {
                    Bundle b = msg.getData();
                    b.setClassLoader(Zone.class.getClassLoader());
                    ArrayList<Zone> zones = b.getParcelableArrayList("zones");
                    zoneCallback.setZones(zones);
                } else if (MessageType.values()[msg.what] == MessageType.CLIENT_ERROR) {
                    zoneCallback.setZones(new ArrayList<Zone>());
                } else {
                    throw new IndoorsException("getZones: unknown msg code");
                }
                return true;
            }
        };
        Handler handler = new Handler(Looper.getMainLooper(), receiver);
        Message inMessage = Message.obtain(null, MessageType.SERVICE_GET_ZONES.ordinal());
        inMessage.replyTo = new Messenger(handler);

        Bundle args = new Bundle();
        // A building without a map file throws NullPointerException here before anything is sent.
        args.putString("idmFile", building.getIndoorsMapFile().getAbsolutePath());
        inMessage.setData(args);
        sendCommand(inMessage);

    }

	/**
	 * Adds a location listener which will be invoked upon when new values arrive.
	 * 
	 * @param cl
	 */
	public void registerLocationListener(IndoorsLocationListener cl) {

		// An adapter passed in directly is its own key; repeat registrations of it are not
		// counted, so one removal unregisters it.
		IndoorsLocationAdapter locationAdapter;
		if (cl instanceof IndoorsLocationAdapter) {
			locationAdapter = (IndoorsLocationAdapter) cl;
		} else {
			// A plain listener registered again keeps its adapter, so it is not told twice. The
			// repeat is counted, so each caller's removal takes back only its own registration.
			locationAdapter = adapterOf(cl);
			// Example: the plain listener L registered twice gives adapter A with
			// repeatedRegistrations 1 and only one service registration. The first removal drops
			// the count to 0 and the second sends the unregistration.
			if (locationAdapter == null) {
				locationAdapter = new IndoorsLocationAdapter(cl);
			} else {
				locationAdapter.repeatedRegistrations++;
			}
		}

		// Only the first registration of an adapter tells the service; later ones only log, which
		// keeps the service from getting duplicate messengers.
		if (!locationListeners.containsKey(locationAdapter)) {
			// The messenger wraps the adapter's own handler, so location updates from the service
			// skip callbackHandler and go straight to the adapter.
			final Messenger messenger = new Messenger(locationAdapter.handler);
			Bundle bundle = new Bundle();
			bundle.putParcelable("listener", messenger);
			Message msg = Message.obtain(null, MessageType.SERVICE_REGISTER_LOCATION_LISTENER.ordinal());
			msg.setData(bundle);
			sendCommand(msg);
			// Stored only after sendCommand returns. If sendCommand throws because the client is
			// not ready, nothing is recorded and a later retry registers again.
			locationListeners.put(locationAdapter, messenger);
			log.debug("location listener registered: " + locationAdapter + " num: " + locationListeners.size() + " "); 
		} else {
			log.debug("location listener already registered " + locationAdapter);
		}
	}

	/**
	 * A plain listener is matched by identity against the listener each adapter wraps.
	 *
	 * @return the adapter registered for the plain listener, null if there is none
	 */
	private IndoorsLocationAdapter adapterOf(IndoorsLocationListener cl) {
		// Linear scan over the registered adapters. It uses identity, so two distinct listeners
		// that are equal by equals() still get separate adapters.
		for (IndoorsLocationAdapter adapter : locationListeners.keySet()) {
			if (adapter.getListener() == cl) {
				return adapter;
			}
		}
		return null;
	}

	/**
	 * Removes a previously registered location listener.
	 * 
	 * @param cl
	 */
	public void removeLocationListener(IndoorsLocationListener cl) {
		
		IndoorsLocationAdapter locationAdapter;
		if (cl instanceof IndoorsLocationAdapter) {
			locationAdapter = (IndoorsLocationAdapter) cl;
		} else {
			locationAdapter = adapterOf(cl);
		}
		// If no adapter matches, locationAdapter is null and nothing is sent.
		if (locationAdapter != null && locationAdapter.repeatedRegistrations > 0) {
			locationAdapter.repeatedRegistrations--;
		} else if (locationListeners.containsKey(locationAdapter)) {
			// The same Messenger object that was registered must be sent back so the service can
			// identify which listener to drop.
			final Messenger messenger = locationListeners.get(locationAdapter);
			locationListeners.remove(locationAdapter);
			Bundle bundle = new Bundle();
			bundle.putParcelable("listener", messenger);
			Message msg = Message.obtain(null, MessageType.SERVICE_UNREGISTER_LOCATION_LISTENER.ordinal());
			msg.setData(bundle);
			sendCommand(msg);
			log.debug("location listener removed: " + cl + " num: " + locationListeners.size());
		}
	}

	/**
	 * Sends self-generated values to the SDK.
	 * 
	 * @see Indoors#enableEvaluationMode(EvaluationParameters)
	 * 
	 * @param values a bundle to be sent to the SDK
	 */
    public void sendRandomValues(Bundle values) {
        // The caller's bundle becomes the message data, and sendCommand then puts the
        // "mainListener" entry into that bundle.
        Message msg = Message.obtain(null, MessageType.SERVICE_SEND_RANDOM_VALUE.ordinal());
        msg.setData(values);
        sendCommand(msg);
    }

	/**
	 * Like
	 * {@link Indoors#setLocatedBuilding(Building, LocalizationParameters)}
	 * but identifies the {@code Building} by its cloud ID.
	 * 
	 * @param cloudId the ID of this building in the cloud
	 * @param parameters
	 */
	public void setLocatedCloudBuilding(long cloudId, LocalizationParameters parameters) {
		Message msg = Message.obtain(null, MessageType.SERVICE_LOCATE_CLOUD_BUILDING.ordinal());
		Bundle bundle = new Bundle();
		// The building is named only by its numeric ID, with no map file path, unlike
		// setLocatedBuilding.
		bundle.putLong("buildingId", cloudId);
		bundle.putParcelable("localizationParams", parameters);
		msg.setData(bundle);
		sendCommand(msg);
	}

	/**
	 * Sets the {@code Building} for which locations and routes are to be calculated.
	 * 
	 * @param building the {@code Building} which the application wants location for.
	 * @param localizationParameters
	 */
	public void setLocatedBuilding(Building building,
			LocalizationParameters localizationParameters) {

		// Both checks throw NullPointerException before anything is sent. A building needs a map
		// file, which the message text says comes from getImportedBuildings or getBuilding.
		Preconditions.checkNotNull(building, "building must not be null");
		Preconditions.checkNotNull(building.getIndoorsMapFile(), "map file must not be null, user #getImportedBuildings or #getBuilding");

		Bundle bundle = new Bundle();
		// The service receives the absolute file path as a string rather than the Building object.
		bundle.putString("indoorsMapFile", building.getIndoorsMapFile().getAbsolutePath());
		bundle.putParcelable("localizationParams", localizationParameters);
		Message msg = Message.obtain(null, MessageType.SERVICE_SET_LOCATED_MAP.ordinal());
		msg.setData(bundle);
		sendCommand(msg);
		log.debug("hint map " + building.getIndoorsMapFile().getAbsolutePath());
	}

	/**
	 * Sends a username to the service.
	 * @param userName
	 */
    public void setUsername(String userName) {
        Bundle bundle = new Bundle();
        // A null userName is put into the bundle unchanged.
        bundle.putString("username", userName);
        Message msg = Message.obtain(null, MessageType.SERVICE_USER_NAME.ordinal());
        msg.setData(bundle);
        sendCommand(msg);
    }

	/**
	 * Starts the DirectNet module.
	 */
    public void startDirectNet() {
        // Takes no arguments; like every command here it throws IllegalStateException until the
        // client is authenticated.
        Message msg = Message.obtain(null, MessageType.SERVICE_START_DIRECTNET.ordinal());
        sendCommand(msg);
    }

	/**
	 * Stops the DirectNet module.
	 */
    public void stopDirectNet() {
        // Takes no arguments; any reply goes to the shared client messenger.
        Message msg = Message.obtain(null, MessageType.SERVICE_STOP_DIRECTNET.ordinal());
        sendCommand(msg);
    }
    
}
