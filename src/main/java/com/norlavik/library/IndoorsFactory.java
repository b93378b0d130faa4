package com.norlavik.library;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.norlavik.library.callbacks.IndoorsServiceCallback;
import com.norlavik.service.DebugLogger;
import com.norlavik.service.rest.batch.RestBatchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * indoo.rs factory class handling setup, initialization of indoo.rs and release of established resources.
 */
public final class IndoorsFactory {

    /**
     * The anonymous subclass resolves to this class, so the logger is named after IndoorsFactory
     * without the class being written out.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    /**
     * One entry per createInstance call. The instance is destroyed only when releaseInstance has
     * removed the last entry. Iteration must hold this list's monitor, as notifyCallbacks does.
     */
    private static final List<IndoorsServiceCallback> callbacks = Collections.synchronizedList(new ArrayList<IndoorsServiceCallback>());

    /**
     * Set only by internalCallback and reset by its onError and by destroyInstance. createInstance replays this
     * state to callers that arrive late.
     */
    private static volatile boolean connected;
    private static volatile IndoorsException error;
    private static volatile Indoors instance;

    static {
        // Debug logging stays off until createInstance sets it from its debug argument.
        DebugLogger.setEnabled(false);
    }

    /**
     * This is the single callback handed to Indoors. It records the service state and fans it out
     * to every registered caller callback.
     */
    private static final IndoorsServiceCallback internalCallback = new IndoorsServiceCallback() {

        @Override
        public void connected() {
            connected = true;
            notifyCallbacks();
        }

        @Override
        public void onError(IndoorsException e) {
            logger.error("on error " + e.getMessage());
            // The error is stored before notifying, so a createInstance made later still receives
            // it at once. Clearing the list afterwards means callers registered before the error
            // get no further notifications.
            connected = false;
            error = e;
            notifyCallbacks();
            callbacks.clear();
        }
    };


    /**
     * The Indoors object is unbound but kept. The next createInstance reuses it and rebinds it
     * when isBound() is false. Resetting connected and error keeps the old state from being
     * replayed to new callers.
     */
    static synchronized void destroyInstance() {
        if (instance != null) {
            instance.unbindFromService();
            connected = false;
            error = null;
            logger.debug("destroyInstance");
        }
    }

    /**
     * Initializes indoo.rs and starts loading data. The <code>IndoorsServiceCallback</code> is notified about
     * successful initalization or errors. Only if the specified callback is called, it is possible
     * to begin using indoo.rs. Once you are done with the library or your application is being destroyed, the
     * created indoo.rs-instance has to be released by using {@link #releaseInstance(IndoorsServiceCallback)}.
     * <p/>
     * A reference to the instance can be obtained by using {@link IndoorsFactory#getInstance()}.
     *
     * @param context   the Context
     * @param licensKey the license key
     * @param callback  the mandatory service callback
     */
    public static synchronized void createInstance(Context context, String licensKey,
                                                   IndoorsServiceCallback callback) {
        createInstance(context, licensKey, callback, false);
    }

    /**
     * Initializes indoo.rs and starts loading data. The <code>IndoorsServiceCallback</code> is notified about
     * successful initalization or errors. Only if the specified callback is called, it is possible
     * to begin using indoo.rs. Once you are done with the library or your application is being destroyed, the
     * created indoo.rs-instance has to be released by using {@link #releaseInstance(IndoorsServiceCallback)}.
     * <p/>
     * A reference to the instance can be obtained by using {@link IndoorsFactory#getInstance()}.
     *
     * @param context   the Context
     * @param licensKey the license key
     * @param callback  the mandatory service callback
     * @param debug     enables debug mode
     */
    public static synchronized void createInstance(Context context, String licensKey, IndoorsServiceCallback callback,
                                                   boolean debug) {
        // This runs before argument validation, so the debug flag takes effect even when the call
        // is rejected.
        DebugLogger.setEnabled(debug);
        if (context == null) {
            throw new IllegalArgumentException("must provide context");
        }
        if (callback == null) {
            throw new IllegalArgumentException("must provide service callback");
        }
        if (licensKey == null) {
            throw new IllegalArgumentException("must provide license key");
        }

        // Both checks throw IllegalStateException before anything is bound.
        checkPermissions(context);
        checkServiceDeclaration(context);

        if (instance == null) {
            // The application context is passed so the instance does not keep the caller's
            // Context, often an Activity, alive.
            Indoors ind = new Indoors(context.getApplicationContext(), internalCallback);
            ind.bindToService(licensKey, debug);
            // The instance is assigned only after bindToService returns. If binding throws,
            // instance stays null and getInstance keeps throwing.
            instance = ind;
            logger.debug("createInstance " + instance);
        } else {
            // When the service is already bound, the licence key and debug flag of this call are
            // not used.
            if (!instance.isBound()) {
                instance.bindToService(licensKey, debug);
            }
        }

        // A caller arriving after connection or failure is told immediately. Otherwise it waits
        // for internalCallback. It is added afterwards, so it is also notified of later state
        // changes.
        if (connected) {
            callback.connected();
        } else if (error != null) {
            callback.onError(error);
        }
        callbacks.add(callback);
    }

    /**
     * This holds the same class lock as createInstance, so a caller cannot be added halfway
     * through a notification round. connected takes precedence over a stored error.
     */
    private static synchronized void notifyCallbacks() {
        // The check applies only when assertions are enabled. Otherwise nothing enforces the
        // thread.
        assert Thread.currentThread() == Looper.getMainLooper().getThread() : "service callback must be called from main thread";
        // A synchronizedList must be locked by hand while iterating it.
        synchronized (callbacks) {
            for (IndoorsServiceCallback callback : callbacks) {
                if (connected) {
                    callback.connected();
                } else if (error != null) {
                    callback.onError(error);
                }
            }
        }
    }

    /**
     * Gets the reference to indoo.rs.
     * This method is only available after {@link IndoorsFactory#createInstance(Context, String, IndoorsServiceCallback)}
     * has been called.
     *
     * @return The indoo.rs-instance
     * @see {@link IndoorsFactory#createInstance(Context, String, IndoorsServiceCallback)}, {@link #releaseInstance(IndoorsServiceCallback)}
     */
    public static synchronized Indoors getInstance() {
        if (instance == null) {
            throw new IllegalStateException("#createInstance(Context, String, IndoorsServiceCallback) not called.");
        }
        return instance;
    }

    /**
     * Frees the established instance of indoo.rs.
     *
     * @param callback is used to identify the previously provided callback and release the reference when the
     *                 provided callback is no longer used
     */
    public static synchronized void releaseInstance(IndoorsServiceCallback callback) {
        // Releasing an unknown callback does nothing. A callback added twice needs two releases,
        // because remove drops only one occurrence.
        if (callbacks.remove(callback) && callbacks.isEmpty()) {
            destroyInstance();
        }
    }

    /**
     * All denied permissions are collected, so one exception lists every missing manifest entry.
     */
    private static void checkPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<String>();
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
            missingPermissions.add(Manifest.permission.INTERNET);
        }
        if (!missingPermissions.isEmpty()) {
            throw new IllegalStateException("missing permissions in AndroidManifest: " + missingPermissions.toString());
        }
    }

    private static void checkServiceDeclaration(Context context) {
        // An explicit intent that resolves to no service means RestBatchService is not declared in
        // the manifest.
        if (context.getPackageManager().queryIntentServices(new Intent(context, RestBatchService.class), 0).size() == 0) {
            throw new IllegalStateException("Missing service in AndroidManifest: "

                + RestBatchService.class.getName()

                + ". Please check if your AndroidManifest.xml is missing the following entries: "

                // Worker
                + "<service"
                + "android:name=\"com.norlavik.service.Worker\""
                + "android:process=\":remote\" >"
                + "</service>"

                // Batch Service
                + "<service"
                + "android:name=\"com.norlavik.service.rest.batch.RestBatchService\""
                + ">"
                + "</service>"

                // Connectivity Receiver
                + "<receiver"
                + "android:name=\"com.norlavik.service.rest.batch.ConnectivityReceiver\""
                + "android:enabled=\"false\" >"
                + "<intent-filter>"
                + "<action android:name=\"android.net.conn.CONNECTIVITY_CHANGE\" />"
                + "</intent-filter>"
                + "</receiver>"

            );
        }
    }

    /**
     * Collects configuration for a single build() call. After build, setters that call
     * checkNotBuilt throw IllegalStateException.
     */
    public static class Builder {
        private Context context;
        private String apiKey;
        private LocalizationParameters localizationParameters;
        private IndoorsLocationListener surfaceListener;
        private IndoorsLocationListener userInteractionListener;

        private boolean evaluationMode;
        private boolean directNet;
        private boolean built;
        private IndoorsServiceCallbackImpl serviceCallback;
        private String mapDirectory;
        private String username;
        private Long buildingId;
        private IndoorsServiceCallback passiveServiceCallback;
        private boolean debug;

        private void checkNotBuilt() {
            if (built) {
                throw new IllegalStateException("indoo.rs has already been built! Do not attempt to change the Builder after calling build()");
            }
        }

        public void build() {
            Preconditions.checkNotNull(this.context, "no Context set");
            Preconditions.checkNotNull(this.apiKey, "no API-key set");
            Preconditions.checkArgument(!"YOUR-API-KEY".equals(apiKey));
            if (this.buildingId != null) {
                Preconditions.checkArgument(12345l != this.buildingId);
            }

            // The callback and the default LocalizationParameters are set up before
            // createInstance. An already connected service calls connected() synchronously, and
            // that reads this builder.
            this.serviceCallback = new IndoorsServiceCallbackImpl(this);

            if (this.localizationParameters == null) {
                this.localizationParameters = new LocalizationParameters();
            }

            IndoorsFactory.createInstance(this.context, this.apiKey, this.serviceCallback, this.debug);
            // built is set only after createInstance returns. If it throws, the builder stays
            // editable and build can be called again.
            built = true;
        }

        public String getApiKey() {
            return apiKey;
        }

        public Long getBuildingId() {
            return buildingId;
        }

        public Context getContext() {
            return context;
        }

        public LocalizationParameters getLocalizationParameters() {
            return localizationParameters;
        }

        public String getMapDirectory() {
            return mapDirectory;
        }

        public IndoorsServiceCallback getPassiveServiceCallback() {
            return passiveServiceCallback;
        }

        public IndoorsServiceCallbackImpl getServiceCallback() {
            return serviceCallback;
        }

        public IndoorsLocationListener getSurfaceListener() {
            return surfaceListener;
        }

        public IndoorsLocationListener getUserInteractionListener() {
            return userInteractionListener;
        }

        public String getUsername() {
            return username;
        }

        public boolean isDebug() {
            return debug;
        }

        public boolean isDirectNet() {
            return directNet;
        }

        public boolean isEvaluationMode() {
            return evaluationMode;
        }

        public Builder setApiKey(String apiKey) {
            checkNotBuilt();
            this.apiKey = apiKey;
            return this;
        }

        public Builder setBuildingId(Long buildingId) {
            checkNotBuilt();
            this.buildingId = buildingId;
            return this;
        }

        public Builder setContext(Context context) {
            checkNotBuilt();
            this.context = context;
            return this;
        }

        /**
         * Unlike the other setters, this one is allowed after build, but it affects only a later
         * build. Like setDirectNet and setEvaluationMode, it returns void and cannot be chained.
         */
        public void setDebug(boolean debug) {
            this.debug = debug;
        }

        public void setDirectNet(boolean directNet) {
            checkNotBuilt();
            this.directNet = directNet;
        }

        public void setEvaluationMode(boolean evaluationMode) {
            checkNotBuilt();
            this.evaluationMode = evaluationMode;
        }

        public Builder setLocalizationParameters(LocalizationParameters localizationParameters) {
            checkNotBuilt();
            this.localizationParameters = localizationParameters;
            return this;
        }

        public Builder setMapDirectory(String mapDirectory) {
            checkNotBuilt();
            this.mapDirectory = mapDirectory;
            return this;
        }

        public Builder setPassiveServiceCallback(IndoorsServiceCallback passiveServiceCallback) {
            checkNotBuilt();
            this.passiveServiceCallback = passiveServiceCallback;
            return this;
        }

        public Builder setSurfaceListener(IndoorsLocationListener surfaceListener) {
            checkNotBuilt();
            this.surfaceListener = surfaceListener;
            return this;
        }

        public Builder setUserInteractionListener(IndoorsLocationListener userInteractionListener) {
            checkNotBuilt();
            this.userInteractionListener = userInteractionListener;
            return this;
        }

        public Builder setUsername(String username) {
            checkNotBuilt();
            this.username = username;
            return this;
        }
    }
}
