/*
 * Delivers location events from service messages on the main thread. LocationHandler, bound to the
 * main looper, picks the event by treating msg.what as a MessageType ordinal and reads its values
 * from the message Bundle. It then calls the wrapped listener when one was given, or else this
 * adapter's own overridable methods. The handler holds the adapter only weakly, so messages that
 * arrive after the adapter is collected are just logged. Debug candidate messages always go to
 * candidateSpread on the adapter, even when a listener is wrapped.
 */
package com.norlavik.library;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlavik.library.model.Building;
import com.norlavik.service.MessageType;
import com.norlavik.shared.Coordinate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class allowing you to selectively override methods of {@link IndoorsLocationListener}.
 */
public class IndoorsLocationAdapter implements IndoorsLocationListener {

  private static final Logger logger = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
  /**
   * Each adapter owns one handler. Messages sent to it are decoded in
   * LocationHandler.handleMessage.
   */
  final LocationHandler handler;
  /**
   * Null when the public constructor was used; the adapter's own methods, as a subclass overrides
   * them, then receive the events.
   */
  private IndoorsLocationListener listener;
  /**
   * How often the wrapped plain listener was registered beyond the first time; Indoors keeps this
   * adapter until it has been removed as often.
   */
  int repeatedRegistrations;

  /**
   * Returns the wrapped listener, or null for an adapter made with the public constructor.
   */
  IndoorsLocationListener getListener() {
    return listener;
  }

  /**
   * Creates a new adapter.
   */
  public IndoorsLocationAdapter() {
    this.handler = new LocationHandler(this);
  }

  /**
   * Creates a new adapter which delegates all calls to a listener.
   * @param listener the delegated listener
   */
  IndoorsLocationAdapter(IndoorsLocationListener listener) {
    // Runs the public constructor first, so the handler exists before the listener is set.
    this();
    this.listener = listener;
  }

  /**
   * These no-op defaults let a subclass override only the events it needs; the handler skips them
   * whenever a listener is wrapped.
   */
  @Override
  public void buildingLoaded(Building building) { }

  @Override
  public void changedFloor(int floorLevel, String floorName) { }

  @Override
  public void leftBuilding(Building building) { }

  @Override
  public void loadingBuilding(int progress) { }

  @Override
  public void onError(IndoorsException error) { }

  @Override
  public void orientationUpdated(float angle) { }

  @Override
  public void positionUpdated(Coordinate coordinate, int accuracy) { }

  /**
   * Receives the position candidates sent with debug messages.
   */
  public void candidateSpread(ArrayList<Coordinate> candidates) { }

  private static class LocationHandler extends Handler {

    private final WeakReference<IndoorsLocationAdapter> adapterRef;

    private LocationHandler(IndoorsLocationAdapter adapter) {
      // Binding to the main looper makes every listener call run on the UI thread, whichever
      // thread built the adapter.
      super(Looper.getMainLooper());
      // The weak reference keeps queued messages from holding the adapter in memory after its
      // owner drops it.
      this.adapterRef = new WeakReference<IndoorsLocationAdapter>(adapter);
    }

    @Override
    public void handleMessage(Message msg) {

      Bundle b = msg.getData();

      IndoorsLocationAdapter adapter = adapterRef.get();
      if (adapter == null) {
        // msg.what must be a valid MessageType ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException here and in the switch below.
        logger.warn("location adapter has been cleared " + MessageType.values()[msg.what]);
      } else {
        switch (MessageType.values()[msg.what]) {
          case CLIENT_POSITION_UPDATE:
            // Bundle keys used per event: coordinate and accuracy here, orientation, number and
            // name, progress, building, error and candidates below.
            Coordinate coordinate = (Coordinate) b.getSerializable("coordinate");
            int accuracy = b.getInt("accuracy");
            if (adapter.listener != null) {
              adapter.listener.positionUpdated(coordinate, accuracy);
            } else {
              adapter.positionUpdated(coordinate, accuracy);
            }
            break;
          case CLIENT_ORIENTATION_UPDATE:
            float degree = b.getFloat("orientation");
            if (adapter.listener != null) {
              adapter.listener.orientationUpdated(degree);
            } else {
              adapter.orientationUpdated(degree);
            }
            break;
          case CLIENT_CHANGED_FLOOR:
            int floor = b.getInt("number");
            String floorName = b.getString("name");
            if (adapter.listener != null) {
              adapter.listener.changedFloor(floor, floorName);
            } else {
              adapter.changedFloor(floor, floorName);
            }
            break;
          case CLIENT_LOADING_BUILDING:
            int progress = b.getInt("progress");
            if (adapter.listener != null) {
              adapter.listener.loadingBuilding(progress);
            } else {
              adapter.loadingBuilding(progress);
            }
            break;
          case CLIENT_ENTERED_BUILDING:
            // The Bundle needs the library's class loader to unmarshal the Building parcelable;
            // without it the lookup can fail to find the class.
            b.setClassLoader(Building.class.getClassLoader());
            Building enteredBuilding = b.getParcelable("building");
            if (adapter.listener != null) {
              adapter.listener.buildingLoaded(enteredBuilding);
            } else {
              adapter.buildingLoaded(enteredBuilding);
            }
            break;
          case CLIENT_LEFT_BUILDING:
            b.setClassLoader(Building.class.getClassLoader());
            Building leftBuilding = b.getParcelable("building");
            if (adapter.listener != null) {
              adapter.listener.leftBuilding(leftBuilding);
            } else {
              adapter.leftBuilding(leftBuilding);
            }
            break;
          case CLIENT_ERROR:
            if (adapter.listener != null) {
              adapter.listener.onError((IndoorsException) msg.getData().getSerializable("error"));
            } else {
              adapter.onError((IndoorsException) msg.getData().getSerializable("error"));
            }
            break;
          case CLIENT_DEBUG:
            // Unchecked cast of the serialized list. This branch calls the adapter itself even
            // when a listener is wrapped, so a wrapped plain listener never sees candidates.
            adapter.candidateSpread((ArrayList<Coordinate>) b.getSerializable("candidates"));
            break;
          default:
            // Handler's default handleMessage does nothing, so event types not listed above are
            // dropped.
            super.handleMessage(msg);
        }
      }
    }
  }
}
