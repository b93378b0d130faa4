/*
 * Applies the Builder's settings to the shared Indoors instance once the service reports a
 * connection, then forwards connection and error events to an optional passive callback.
 * Builder.build creates it and registers it through IndoorsFactory.createInstance.
 */
package com.norlavik.library;

import android.os.Environment;

import com.norlavik.library.callbacks.IndoorsServiceCallback;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndoorsServiceCallbackImpl implements IndoorsServiceCallback {

  private static final Logger logger = LoggerFactory.getLogger(IndoorsServiceCallbackImpl.class.getSimpleName());
  private IndoorsServiceCallback passiveCallback;
  private boolean connected;
  private IndoorsFactory.Builder builder;

  public IndoorsServiceCallbackImpl(IndoorsFactory.Builder builder) {
    this.builder = builder;
    // The passive callback is read once here; Builder rejects later changes after build anyway.
    this.passiveCallback = builder.getPassiveServiceCallback();
  }

  @Override
  public void connected() {
    this.connected = true;

    // Throws IllegalStateException if no instance exists, which cannot happen after createInstance
    // has stored one.
    Indoors ind = IndoorsFactory.getInstance();

    if (this.builder.getSurfaceListener() != null) {
      ind.registerLocationListener(this.builder.getSurfaceListener());
    }

    if (this.builder.getUserInteractionListener() != null) {
      ind.registerLocationListener(this.builder.getUserInteractionListener());
    }

    if (this.builder.getMapDirectory() != null) {
      // The path is relative to external storage; "maps" becomes the maps folder at its root.
      ind.addMapDirectory(new File(Environment.getExternalStorageDirectory(), this.builder.getMapDirectory()));
    }

    if (this.builder.getUsername() != null) {
      ind.setUsername(this.builder.getUsername());
    }

    if (this.builder.isEvaluationMode()) {
      ind.enableEvaluationMode(new EvaluationParameters());
    }

    if (this.builder.isDirectNet()) {
      ind.startDirectNet();
    }

    if (this.builder.getBuildingId() != null) {
      ind.setLocatedCloudBuilding(this.builder.getBuildingId(), this.builder.getLocalizationParameters());
    }

    // Called last, so the passive callback sees an instance already configured.
    if (this.passiveCallback != null) {
      this.passiveCallback.connected();
    }
  }

  public boolean isConnected() {
    return connected;
  }

  @Override
  public void onError(IndoorsException e) {
    // The connected flag is left unchanged on error.
    logger.error("an error occured", e);
    if (this.passiveCallback != null) {
      this.passiveCallback.onError(e);
    }
  }
}
