/*
 * Holds a per-process base id and derives producer ids from it. On Android the base is ANDROID_ID,
 * read through reflection and parsed as hex. When that value is unavailable, null or not hex, and
 * on other platforms, the base is a random long. getId mixes the base with a fresh random long
 * through 128-bit Murmur3, so each call yields a new value.
 */
package com.norlavik.util;

import com.google.common.hash.Hashing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DeviceId {
    INSTANCE;

    private final Logger log = LoggerFactory.getLogger(
            new Object() {
            }.getClass().getEnclosingClass());

    /**
     * Static enum fields are assigned only after INSTANCE is constructed, so the constructor must
     * not call hashId.
     */
    private static com.google.common.hash.HashFunction hashFunction = Hashing.murmur3_128();
    public final long id;

    DeviceId() {
        long id;
        if (AndroidDetector.INSTANCE.isAndroid) {
            String androidId = readAndroidId();
            try {
                if (androidId != null) {
                    // BigInteger accepts hex strings longer than 16 digits, and longValue keeps
                    // the low 64 bits; for example "1f" gives 31.
                    id = new BigInteger(androidId, 16).longValue();
                } else {
                    log.warn("ANDROID_ID is NULL, falling back to random id.");
                    id = randomId();
                }
            } catch (NumberFormatException e) {
                log.warn("unable to parse ANDROID_ID ("+androidId+"), falling back to random id.");
                id = randomId();
            }
        } else {
            id = randomId();
        }
        this.id = id;
    }

    public final long getId() {
        return hashId(randomId());
    }

    public final long hashId(long id) {
        // Hashes the base id followed by the argument and keeps the first 64 bits of the 128-bit
        // result, so equal arguments give equal results within one process.
        return hashFunction.newHasher()
                .putLong(this.id)
                .putLong(id)
                .hash()
                .asLong();
    }

    /**
     * Matches by name only and returns the first overload found, or null if there is none. A null
     * result surfaces as an exception caught in readAndroidId.
     */
    private static Method findMethod(Method[] methods, final String methodName) {
        for (final Method method : methods) {
            if (methodName.equals(method.getName())) {
                return method;
            }
        }
        return null;
    }

    private static long randomId() {
        return new Random().nextLong();
    }

    /**
     * Every step uses reflection, so no Android or Worker type is needed to compile or load this
     * enum. Any exception along the way is logged and null is returned.
     */
    private String readAndroidId() {
        try {
            // Worker.getAppContext():
            Class<?> worker = Class.forName("com.norlavik.service.Worker");
            Method getContext = findMethod(worker.getMethods(), "getAppContext");
            Object appContext = null;
            // Calls Worker.getAppContext repeatedly without pausing until it returns a context, so
            // construction blocks until the app context exists.
            while (appContext == null) {
                appContext = getContext.invoke(null, (Object[]) null);
            }

            // appContext.getContentResolver():
            Method getContentResolver =
                    findMethod(appContext.getClass().getMethods(), "getContentResolver");
            Object contentResolver =
                    getContentResolver.invoke(appContext, (Object[]) null);

            // android.provider.Settings.Secure.getString(contentResolver, Secure.ANDROID_ID):
            Class<?> settingsClass = Class.forName("android.provider.Settings");
            Class<?> secureClass = null;
            // Settings.Secure is found by simple name among Settings' public nested classes. If it
            // is absent, secureClass stays null and the next call throws into the catch.
            for (Class<?> clazz : settingsClass.getClasses()) {
                if ("Secure".equals(clazz.getSimpleName())) {
                    secureClass = clazz;
                    break;
                }
            }
            Method getString = findMethod(secureClass.getMethods(), "getString");
            Field androidIdField = secureClass.getField("ANDROID_ID");
            System.out.println(Arrays.toString(getString.getParameterTypes()));

            return (String) getString.invoke(null, contentResolver, androidIdField.get(null));

        } catch (Exception t) {
            log.warn("Could not get ANDROID_ID with reflection.", t);
        }
        return null;
    }
}
