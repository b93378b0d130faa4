package com.norlavik.service;

import android.content.SharedPreferences;

import com.norlavik.model.FeatureEnum;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service's persistent store: the licence (expiry and features) per key and the calibrations
 * as one JSON text.
 */
public class CalibrationStore {

    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private static final String expiryPrefix = "license.expiry.";
    private static final String featuresPrefix = "license.features.";
    private static final String calibrationsKey = "calibrations";

    private final SharedPreferences preferences;

    public CalibrationStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * @return the expiry of the stored licence in epoch ms, 0 if none is stored for the key
     */
    public long getExpiry(String licenseKey) {
        return preferences.getLong(expiryPrefix + licenseKey, 0);
    }

    /**
     * @return the features of the stored licence, empty if none is stored for the key
     */
    public Set<FeatureEnum> getFeatures(String licenseKey) {
        Set<FeatureEnum> features = EnumSet.noneOf(FeatureEnum.class);
        Set<String> names = preferences.getStringSet(featuresPrefix + licenseKey, null);
        if (names != null) {
            for (String name : names) {
                try {
                    features.add(FeatureEnum.valueOf(name));
                } catch (IllegalArgumentException e) {
                    logger.debug("unknown feature " + name);
                }
            }
        }
        return features;
    }

    /**
     * Stores the licence a successful check returned for the key.
     */
    public void storeLicense(String licenseKey, long expiry, Collection<FeatureEnum> features) {
        Set<String> names = new HashSet<String>();
        for (FeatureEnum feature : features) {
            names.add(feature.name());
        }
        preferences.edit()
                .putLong(expiryPrefix + licenseKey, expiry)
                .putStringSet(featuresPrefix + licenseKey, names)
                .commit();
    }

    /**
     * Forgets the licence of a key the server refused.
     */
    public void removeLicense(String licenseKey) {
        preferences.edit()
                .remove(expiryPrefix + licenseKey)
                .remove(featuresPrefix + licenseKey)
                .commit();
    }

    /**
     * @return the stored calibrations as a JSON array text, null if none are stored
     */
    public String read() {
        return preferences.getString(calibrationsKey, null);
    }

    public void write(String json) {
        preferences.edit().putString(calibrationsKey, json).commit();
    }
}
