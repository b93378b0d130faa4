/*
 * Handles the server's answer to one client's licence request. onResult refuses an expired
 * licence; otherwise it keeps the features it recognises, stores them in Worker's licence store
 * and on the client, and registers a client not yet admitted. onError turns HTTP statuses 401, 404
 * and 403 into refusals. For any other failure it only reports an error to a client not yet
 * admitted. Both paths work on Worker's static client map and licence store.
 */
package com.norlavik.service;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.model.FeatureEnum;
import com.norlavik.service.rest.ResponseWrapper;
import com.norlavik.service.rest.RestClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The online half of the licence check of one client. A licence the server grants is stored and
 * admits the client; a refusal sends the client an AUTH_* error; a server that cannot be reached
 * leaves a client a stored licence admitted and refuses any other.
 */
class AuthCallback implements RestClient.Request.ResultListener<ResponseWrapper.License> {

    /**
     * The anonymous subclass's enclosing class is AuthCallback, found without naming it.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private final String licenseKey;
    private final ClientSession client;
    /**
     * True when the client was admitted before this request, so success only refreshes its licence
     * and features, and a failed request keeps it in place.
     */
    private final boolean alreadyAuthenticated;

    AuthCallback(String licenseKey, ClientSession client, boolean alreadyAuthenticated) {
        this.licenseKey = licenseKey;
        this.client = client;
        this.alreadyAuthenticated = alreadyAuthenticated;
    }

    @Override
    public void onResult(ResponseWrapper.License license) {
        // Expiry is in epoch ms; an expiry equal to the current time already counts as expired.
        if (license.expiry <= System.currentTimeMillis()) {
            logger.debug("AUTH: license expired");
            refuse(ErrorCode.AUTH_LICENSE_EXCEEDED);
            return;
        }
        Set<FeatureEnum> features = EnumSet.noneOf(FeatureEnum.class);
        // A missing feature list counts as none, so the licence is stored with an empty feature
        // set.
        for (String name : license.features != null ? license.features : new ArrayList<String>()) {
            try {
                features.add(FeatureEnum.valueOf(name));
            } catch (IllegalArgumentException e) {
                logger.debug("AUTH: unknown feature " + name);
            }
        }
        Worker.licenseStore.storeLicense(licenseKey, license.expiry, features);
        client.setFeatures(features);
        if (!alreadyAuthenticated) {
            logger.debug("AUTH: authenticated online");
            // The client enters the map before CLIENT_REGISTERED is sent, and Worker's
            // registration hook runs last.
            Worker.clients.put(client.messenger, client);
            Worker.sendToClient(client.messenger, MessageType.CLIENT_REGISTERED.ordinal(), null);
            Worker.onClientRegistered(client);
        }
    }

    @Override
    public void onError(Exception ex) {
        // Only an HTTP status error can be a refusal; other statuses and all other exceptions are
        // treated as a server that could not be reached.
        if (ex instanceof HttpResponseException) {
            int status = ((HttpResponseException) ex).getStatusCode();
            // Both statuses mean the server doesn't know the key.
            if (status == 404 || status == 401) {
                refuse(ErrorCode.AUTH_LICENSE_NOTEXISTING);
                return;
            }
            if (status == 403) {
                refuse(ErrorCode.AUTH_LICENSE_EXCEEDED);
                return;
            }
        }
        // the server could not be asked
        if (alreadyAuthenticated) {
            logger.debug("AUTH: auth request failed, stored license stays in use: " + ex);
        } else {
            logger.debug("AUTH: auth request failed: " + ex);
            Worker.sendErrorToClient(client.messenger, new IndoorsException(ErrorCode.AUTH_OBLIGATORY_IO_REQUEST));
        }
    }

    /**
     * Clears the stored licence and the client entry before sending the error, so the refused key
     * can't admit the client from storage later; removing a client not yet in the map changes
     * nothing.
     */
    private void refuse(ErrorCode code) {
        logger.debug("AUTH: license refused: " + code);
        Worker.licenseStore.removeLicense(licenseKey);
        Worker.clients.remove(client.messenger);
        Worker.sendErrorToClient(client.messenger, new IndoorsException(code));
    }
}
