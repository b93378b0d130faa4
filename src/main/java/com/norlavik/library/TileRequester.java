package com.norlavik.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.library.model.TileKey;
import com.norlavik.service.MessageType;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests map tiles from the service and hands the decoded bitmaps to the callbacks of all
 * instances waiting for a tile. All instances share one static bitmap loading thread.
 */
public class TileRequester {

  /**
   * Registry of every requester, used as a concurrent set. The Object values carry no meaning.
   * Weak keys keep a requester from staying alive because of this registry, and cleared keys are
   * removed whenever the map is walked.
   */
  private static final ConcurrentHashMap<WeakReference<TileRequester>, Object> requesters = new ConcurrentHashMap<WeakReference<TileRequester>, Object>();
  /**
   * RGB_565 takes 2 bytes per pixel instead of 4, e.g. a 256×256 tile needs 128 KiB rather than
   * 256 KiB.
   */
  private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
  /**
   * All service replies for every requester arrive through this messenger on the main thread.
   */
  private static final Messenger replyMessenger = new Messenger(new IncomingHandler());
  private static final Logger logger = LoggerFactory.getLogger(new Object() {

  }.getClass().getEnclosingClass());
  private static Messenger mainListener;
  private static Messenger service;
  private static BitmapLoader loader;

  static {
    decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
  }

  private final HashSet<TileKey> pendingTiles = new HashSet<TileKey>();
  private final TileRequestCallback callback;

  TileRequester(TileRequestCallback callback) {
    this.callback = callback;
    requesters.put(new WeakReference<TileRequester>(this), new Object());

    // The loader thread is shared and started by the first requester. A new one is started only
    // when none exists or the old one has stopped.
    if (loader == null || !loader.running) {
      loader = new BitmapLoader();
      loader.start();
    }

  }

  /**
   * This must be called before requestTile or cancelTile, because both send through service.
   */
  static void setServiceMessenger(Messenger _service, Messenger _mainListener) {
    service = _service;
    mainListener = _mainListener;
  }

  /**
   * Cancels a tile at the service.
   *
   * @param tileKey the key for the cancel tile request
   */
  public void cancelTile(TileKey tileKey) {
    // Every request and cancel holds the class lock before any requester's set, so two
    // requesters never wait for each other's set.
    synchronized (TileRequester.class) {
      synchronized (this.pendingTiles) {
        // The tile is removed from this requester first. The service is asked to cancel only when no
        // other live requester still has it pending.
        if (this.pendingTiles.contains(tileKey)) {
          this.pendingTiles.remove(tileKey);
          for (WeakReference<TileRequester> requesterKey : requesters.keySet()) {
            TileRequester requester = requesterKey.get();
            if (requester == null) {
              requesters.remove(requesterKey);
            } else {
              synchronized (requester.pendingTiles) {
                if (requester.pendingTiles.contains(tileKey)) {
                  return;
                }
              }
            }
          }
          Message msg = Message.obtain(null, MessageType.SERVICE_CANCEL_TILEBITMAP.ordinal());
          Bundle data = new Bundle();
          data.putParcelable("tile", tileKey);
          data.putParcelable("mainListener", mainListener);
          msg.replyTo = replyMessenger;
          msg.setData(data);
          try {
            service.send(msg);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Requests a tile from the service.
   *
   * @param tileKey the key for the requested tile
   */
  public void requestTile(TileKey tileKey) {
    synchronized (TileRequester.class) {
      synchronized (this.pendingTiles) {
        // Each tile is requested at most once at the service. If another requester already waits for
        // it, the shared reply serves both and nothing is sent.
        if (!this.pendingTiles.contains(tileKey)) {
          this.pendingTiles.add(tileKey);
          for (WeakReference<TileRequester> requesterKey : requesters.keySet()) {
            TileRequester requester = requesterKey.get();
            if (requester == null) {
              // remove null references since entries are never garbage collected
              requesters.remove(requesterKey);
            } else {
              synchronized (requester.pendingTiles) {
                // The own set is skipped because the tile was just added to it above.
                if (requester != this && requester.pendingTiles.contains(tileKey)) {
                  return;
                }
              }
            }
          }
          Message msg = Message.obtain(null, MessageType.SERVICE_GET_TILEBITMAP.ordinal());
          Bundle data = new Bundle();
          data.putParcelable("tile", tileKey);
          data.putParcelable("mainListener", mainListener);
          msg.replyTo = replyMessenger;
          msg.setData(data);
          try {
            service.send(msg);
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  public interface TileRequestCallback extends IndoorsError {

    /**
     * Tile has been loaded.
     *
     * @param key    the key for this tile
     * @param bitmap the bitmap for this tile
     */
    void tileFinished(TileKey key, Bitmap bitmap);
  }

  private static class IncomingHandler extends Handler {

    public IncomingHandler() {
      super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
      Bundle data = msg.getData();
      // The class loader must be set before a TileKey can be unparcelled.
      data.setClassLoader(TileKey.class.getClassLoader());
      if (msg.what == MessageType.CLIENT_GET_TILEBITMAP.ordinal()) {
        TileKey tileKey = data.getParcelable("tile");
        // add this tile to the loading thread
        loader.enqueue(tileKey, data.getString("bitmapLocation"));
      } else if (msg.what == MessageType.CLIENT_ERROR.ordinal()) {
        // forward error to all request handlers with involved tile
        for (WeakReference<TileRequester> requesterKey : requesters.keySet()) {
          TileRequester requester = requesterKey.get();
          if (requester == null) {
            // remove null references since entries are never garbage collected
            requesters.remove(requesterKey);
          } else {
            synchronized (requester.pendingTiles) {
              // The error goes to every requester with this tile pending. The tile leaves their
              // pending sets, so a later request asks the service again.
              if (requester.pendingTiles.remove(data.getParcelable("tile"))) {
                requester.callback.onError((IndoorsException) msg.getData()
                    .getSerializable("error"));
              }
            }
          }
        }
      }
    }
  }

  /**
   * The {@link BitmapLoader} thread is started when the first {@link TileRequester} is created.
   * <p/>
   * It loads queued bitmap paths into bitmaps and distributes them to all {@link TileRequester}s waiting for the tile.
   */
  private static class BitmapLoader extends Thread {

    /**
     * Determines the execution scope of this thread.
     */
    private volatile boolean running = true;
    /**
     * Capacity is 50. When the queue is full, add throws and the tile is dropped with a log line
     * and taken out of the requesters' pending sets, so the next request asks for it again.
     */
    private BlockingQueue<LoadRequest> queue = new LinkedBlockingQueue<LoadRequest>(50);

    BitmapLoader() {
      super("BitmapLoader");
    }

    void enqueue(TileKey tileKey, String bitmapLocation) {
      try {
        queue.add(new LoadRequest(tileKey, bitmapLocation));
      } catch (IllegalStateException e) {
        logger.debug("can't process tile " + tileKey.toString() + " queue full");
        for (WeakReference<TileRequester> requesterKey : requesters.keySet()) {
          TileRequester requester = requesterKey.get();
          if (requester != null) {
            synchronized (requester.pendingTiles) {
              requester.pendingTiles.remove(tileKey);
            }
          }
        }
      }
    }

    @Override
    public void run() {
      while (running) {
        try {
          // Blocks until the service reports a tile file.
          LoadRequest loadRequest = queue.take();
          // collect all requesters waiting for this tile
          HashSet<TileRequester> requestersForTile = new HashSet<TileRequester>();
          for (WeakReference<TileRequester> requesterKey : requesters.keySet()) {
            TileRequester requester = requesterKey.get();
            if (requester == null) {
              // remove null references since entries are never garbage collected
              requesters.remove(requesterKey);
            } else {
              synchronized (requester.pendingTiles) {
                if (requester.pendingTiles.contains(loadRequest.tileKey)) {
                  requestersForTile.add(requester);
                  // The tile is removed under the lock, so a repeated reply for the same tile
                  // finds no waiters and is not decoded again.
                  requester.pendingTiles.remove(loadRequest.tileKey);
                }
              }
            }
          }
          // A tile cancelled by everyone before its reply arrived is never decoded.
          if (requestersForTile.size() > 0) {
            // load bitmap
            Bitmap bitmap = BitmapFactory.decodeFile(loadRequest.bitmapLocation, decodeOptions);

            // distribute tile
            for (TileRequester requester : requestersForTile) {
              // Callbacks run on the loader thread, not on the main thread.
              requester.callback.tileFinished(loadRequest.tileKey, bitmap);
            }
          }
        } catch (InterruptedException e) {
          // An interrupt is only logged. The loop keeps going while running is true.
          e.printStackTrace();
        }
      }
    }

    private static class LoadRequest {

      TileKey tileKey;
      String bitmapLocation;

      LoadRequest(TileKey tileKey, String bitmapLocation) {
        this.tileKey = tileKey;
        this.bitmapLocation = bitmapLocation;
      }

    }

  }

}
