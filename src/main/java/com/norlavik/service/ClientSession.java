package com.norlavik.service;

import android.content.Context;
import android.os.Messenger;

import com.norlavik.model.Building;
import com.norlavik.model.FeatureEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One client of the service, known by the messenger of its main listener. Its licence key is the
 * credential of its server requests.
 */
public class ClientSession {

    public final Messenger messenger;

    public final String licenseKey;

    /** maps copied from the client's assets (asked with a null file too: a building without a map) */
    public final Map<File, Building> assetBuildings = Collections.synchronizedMap(new HashMap<File, Building>());

    /** maps found in the directories the client added */
    public final Map<File, Building> mapBuildings = Collections.synchronizedMap(new HashMap<File, Building>());

    public final Collection<File> mapDirectories = Collections.synchronizedList(new ArrayList<File>());

    public volatile File defaultDirectory;

    /** where the client's asset maps are copied to */
    public final File dataDir;

    /** a locator of the client's own, used when usesOwnLocator is set */
    public volatile Worker.Locator locator;

    public volatile boolean usesOwnLocator;

    public volatile boolean directNetEnabled;

    private volatile Set<FeatureEnum> features = Collections.unmodifiableSet(EnumSet.noneOf(FeatureEnum.class));

    public ClientSession(Messenger messenger, String licenseKey) {
        this.messenger = messenger;
        this.licenseKey = licenseKey;
        Context context = Worker.getAppContext();
        this.dataDir = context != null ? context.getFilesDir() : null;
    }

    /**
     * @return the licensed features, empty until a licence admitted the client
     */
    public Set<FeatureEnum> getFeatures() {
        return features;
    }

    public void setFeatures(Set<FeatureEnum> features) {
        Set<FeatureEnum> copy = EnumSet.noneOf(FeatureEnum.class);
        copy.addAll(features);
        this.features = Collections.unmodifiableSet(copy);
    }

    @Override
    public String toString() {
        return "ClientSession[" + messenger + ", features " + features + "]";
    }
}
