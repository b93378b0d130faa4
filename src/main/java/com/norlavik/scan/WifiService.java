/*
 * Singleton that builds the WiFi scanning pipeline around one packet router and tracks
 * per-producer device state. The constructor registers a priority hub as a router listener and
 * creates its packet handlers with the router as their out-listener. Meta events update device
 * arrival, departure and scan rounds. WiFi packets join each device's current scan batch, and
 * priority packets update a device's priority or the global priority. Claims set how long the
 * reservation pool keeps packets and, when one is removed, which priority is sent out again.
 * Device states are shared across threads, and each one is locked on its own while it is read or
 * written.
 */
package com.norlavik.scan;

import com.google.common.collect.Lists;
import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketBroadcaster;
import com.norlavik.dispatch.PacketNode;
import com.norlavik.dispatch.PacketNodeListener;
import com.norlavik.dispatch.PacketRouter;
import com.norlavik.util.DeviceId;
import com.norlavik.util.Toaster;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.ProducerPacket;
import com.norlavik.wifi.packets.WifiMetaPacket;
import com.norlavik.wifi.packets.WifiPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum WifiService {
  INSTANCE;

   static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

  /**
   * Held in a weak-keyed set, so a claim no longer referenced elsewhere can vanish from it;
   * iteration must lock the set.
   */
  Set<Claim> claims;
  private volatile ServiceChangeListener changeListener;
  private final AtomicReference<PacketBroadcaster<? extends Packet, ProducerPacket>>  broadcaster       = new AtomicReference<PacketBroadcaster<? extends Packet, ProducerPacket>>(null);
  protected final PacketRouter<Packet, ProducerPacket>                                router            = new PacketRouter<Packet, ProducerPacket>(null, Packet.class);
  public ConcurrentHashMap<Long, DeviceState>                                         devices           = new ConcurrentHashMap<Long, DeviceState>();
  private final List<WifiListener>                                                    listeners         = Collections.synchronizedList(Lists.<WifiListener> newArrayList());
  public List<PriorityListener>                                                       pendingRequests   = Lists.newCopyOnWriteArrayList();
  final ReservationPool                                                               reservationPool;
  /**
   * Each thread keeps a spare DeviceState ready for deviceStateFor to insert, so a lookup of a
   * known producer allocates nothing.
   */
  private ThreadLocal<DeviceState>                                                    deviceStateLocal  = new ThreadLocal<DeviceState>() {
                                                                                                          @Override
                                                                                                          protected final DeviceState initialValue() {
                                                                                                            return new DeviceState();
                                                                                                          }
                                                                                                        };
  /**
   * Last priority received in a packet whose producer is 0.
   */
  volatile EventProtos.TaskRequest.Priority                                           globalPriority    = EventProtos.TaskRequest.Priority.PRIORITY_OFF;

  com.google.common.util.concurrent.ListeningExecutorService executor;

  private final ProducerRegistry producers;

   WifiService() {
    // Field initializers, including the router, have already run here, while INSTANCE stays null
    // until this constructor returns.
    this.claims = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
    // A cached pool of daemon threads, so executor threads do not keep the JVM running.
    this.executor = com.google.common.util.concurrent.MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(new com.google.common.util.concurrent.ThreadFactoryBuilder().setNameFormat("WifiServiceExecutor-%d").setDaemon(true).build()));
    final long deviceId = DeviceId.INSTANCE.getId();
    // The hub becomes a router listener; the handlers created below receive the router as their
    // out-listener.
    router.getListeners().add(new PriorityHub(this, deviceId));
    new ProducerEventHandler(router);
    new ReservationHandler(router);
    reservationPool = new ReservationPool(router);
    producers = new ProducerRegistry(router);
    priorityHandler = new PriorityEventHandler(router);
  }

  /**
   * Returns the state of the given producer, registering the calling thread's spare instance on first
   * sight; producer 0 has no state.
   */
  private DeviceState deviceStateFor(final Long producer) {
    DeviceState state;
    if (producer.longValue() == 0L) {
      state = null;
    } else {
      final DeviceState spare = deviceStateLocal.get();
      // putIfAbsent returns null only when the spare was inserted; this thread then gets a new
      // spare, so the inserted one is never reused for another producer.
      state = devices.putIfAbsent(producer, spare);
      if (state == null) {
        deviceStateLocal.set(new DeviceState());
        state = spare;
      }
    }
    return state;
  }

  public final PacketBroadcaster<Packet, ProducerPacket> enableBroadcast(final boolean enable) {
    // Swaps atomically, so concurrent calls each close the broadcaster they replaced; disabling
    // returns null.
    final PacketBroadcaster<Packet, ProducerPacket> broadcastNewOne = (enable) ? new PacketBroadcaster<Packet, ProducerPacket>(router, Packet.class) : null;
    final PacketBroadcaster<? extends Packet, ProducerPacket> broadcastExisting = broadcaster.getAndSet(broadcastNewOne);
    if (broadcastExisting != null) {
      broadcastExisting.close();
    }
    return broadcastNewOne;
  }

  public final Claim createClaim(final int reservedTime, final EventProtos.TaskRequest.Priority priority) {
    // A negative time throws IllegalArgumentException before any claim is stored.
    com.google.common.base.Preconditions.checkArgument(reservedTime >= 0, "WifiPool must buffer >= 0 ms.");
    final Claim claim = new Claim(reservedTime);
    this.claims.add(claim);
    // The pool's maxAge is recomputed with the new claim before that claim's priority is
    // requested.
    this.reservationPool.update();
    claim.requestPriority(priority);
    return claim;
  }

  public final ProducerRegistry getProducers() {
    return this.producers;
  }

  public final void removeClaim(final Claim removed) {
    this.claims.remove(removed);
    this.reservationPool.update();
    // Recomputes the combined claim priority on a separate thread and sends it through the
    // priority handler.
    new Thread() {
      @Override
      public final void run() {
        EventProtos.TaskRequest.Priority priority = EventProtos.TaskRequest.Priority.PRIORITY_OFF;
        synchronized (claims) {
          for (final Claim claim : claims) {
            EventProtos.TaskRequest.Priority claimPriority = claim.claimPriority;
            // Keeps the lower-numbered of the running value and each claim's priority, skipping
            // claims without one; claims at 2 and 4 yield whichever of PRIORITY_OFF and 2 has the
            // smaller number.
            if (claimPriority == null || priority.getNumber() <= claimPriority.getNumber()) {
              claimPriority = priority;
            }
            priority = claimPriority;
          }
        }
        WifiService.log.info("Claims changed priority to: {} because of claims {}.", priority, claims);
        priorityHandler.sendPriority(priority);
      }
    }.start();
  }

  public final void addListener(final WifiListener listener, final PacketNodeListener<Packet, ProducerPacket> outListener) {
    // Adds the out-listener as a router parent before recording the listener, then notifies the
    // change listener.
    this.router.addParent(outListener, Packet.class);
    this.listeners.add(listener);
    notifyChanged();
  }

  public final void removeListener(final WifiListener listener, final PacketNodeListener<Packet, ProducerPacket> outListener) {
    this.router.removeParent(outListener);
    this.listeners.remove(listener);
    notifyChanged();
  }

  public final List<? extends Packet> getDevicePackets() {
    // Builds one PRODUCER_ARRIVED packet, carrying name and producer id, for each device currently
    // marked dirty; the list is empty when no device is dirty.
    final List<Packet> packets = new ArrayList();
    for (final DeviceState state : this.devices.values()) {
      synchronized (state) {
        if (state.dirty) {
          final WifiMetaPacket packet = new WifiMetaPacket(EventProtos.TransitionEvent.State.PRODUCER_ARRIVED);
          packet.setSource(state.name);
          packet.setProducer(state.producer);
          packets.add(packet);
        }
      }
    }
    return packets;
  }

  public final void notifyChanged() {
    // Does nothing until a change listener has been set.
    if (this.changeListener != null) {
      this.changeListener.onChanged();
    }
  }

  protected final Set<Claim> getClaims() {
    return this.claims;
  }

  boolean isConfirmed(final EventProtos.TaskRequest.Priority knownPriority) {
    // Null always gives false. Otherwise the result is true only when no dirty device holds a
    // priority numbered above knownPriority; devices that left are ignored, and an empty map gives
    // true. With known 2, a dirty device at 3 makes it false.
    if (knownPriority != null) {
      for (final DeviceState state : this.devices.values()) {
        synchronized (state) {
          if (state.dirty && state.priority.getNumber() > knownPriority.getNumber()) {
            return false;
          }
        }
      }
      log.info("Globally confirmed complete switch to new Priority " + knownPriority);
      return true;
    }
    return false;
  }

  PriorityEventHandler priorityHandler;

  /**
   * Applies priority packets: a real producer's value goes into its device state, while producer 0
   * sets the global priority.
   */
  final class PriorityEventHandler extends PacketNode<ProducerPacket, ProducerPacket> {
    public PriorityEventHandler(final PacketNodeListener<? super ProducerPacket, ProducerPacket> outListener) {
      super(outListener, ProducerPacket.class);
    }

    private boolean handlePriority(final ProducerPacket packet) {
      final Long producer = packet.getProducer();
      final DeviceState state = deviceStateFor(producer);
      if (state != null) {
        synchronized (state) {
          state.priority = packet.getMetadata();
        }
        // The priority is re-sent into the router only once every connected device has reached it,
        // and this runs on its own thread so the router is not re-entered from inside this
        // handler's call.
        if (isConfirmed(packet.getMetadata())) {
          new Thread() {
            @Override
            public final void run() {
              getService().router.handle(new ProducerPacket(packet.getMetadata()));
            }
          }.start();
        }
      } else {
        globalPriority = packet.getMetadata();
        // pendingRequests is copy-on-write, so this loop walks a snapshot, and listeners added or
        // removed meanwhile do not disturb it.
        final Iterator<PriorityListener> iterator = pendingRequests.iterator();
        while (iterator.hasNext()) {
          iterator.next().onPriorityChanged();
        }
      }
      return true;
    }

    public final void sendPriority(final EventProtos.TaskRequest.Priority priority) {
      log.debug("sending internal wifiservice priority {}", priority);
      // Forwards a new priority packet to this node's out-listener, the router.
      forward(new ProducerPacket(priority));
    }

    @Override
    public final boolean handle(final ProducerPacket packet) {
      return handlePriority(packet);
    }

    final WifiService getService() {
      return WifiService.this;
    }

  }

  final class ProducerEventHandler extends PacketNode<WifiMetaPacket, ProducerPacket> {
    public ProducerEventHandler(final PacketNodeListener<? super WifiMetaPacket, ProducerPacket> outListener) {
      super(outListener, WifiMetaPacket.class);
    }

    /**
     * Returns false for producer 0 and for states other than arrival, departure and scan end.
     */
    private boolean handleEvent(final WifiMetaPacket packet) {
      final Long producer = packet.getProducer();
      final DeviceState state = deviceStateFor(producer);
      if (state != null) {
        switch (packet.wifiMetadata) {
          case PRODUCER_ARRIVED:
            Toaster.INSTANCE.toast(WifiService.this.producers.resolveName(packet.getSource()) + " connected.",
                Toaster.ToastLevel.INFO, null);
            synchronized (state) {
              state.dirty = true;
              state.name = packet.getSource();
              state.producer = packet.getProducer();
            }
            // Any arrival clears every device's present flag, this one's included, so all devices
            // must report the current scan round again.
            for (final DeviceState other : devices.values()) {
              synchronized (other) {
                other.present = false;
              }
            }
            break;
          case PRODUCER_LEFT:
            Toaster.INSTANCE.toast(WifiService.this.producers.resolveName(packet.getSource()) + " left.",
                Toaster.ToastLevel.INFO, null);
            synchronized (state) {
              state.dirty = false;
            }
            for (final DeviceState other : devices.values()) {
              synchronized (other) {
                other.present = false;
              }
            }
            break;
          case SCAN_FINISHED:
            log.debug("WifiMetaTracker finished scan");
            synchronized (state) {
              // Keeps at most five batches: with five stored, the oldest is dropped before a new
              // empty batch is opened for the packets to come.
              while (state.scanBatches.size() >= 5) {
                state.scanBatches.removeFirst();
              }
              state.scanBatches.add(new ArrayList<WifiPacket>());
              state.present = true;
            }
            boolean waiting = false;
            // The round is complete once no connected device is still missing its scan end.
            for (final DeviceState other : devices.values()) {
              synchronized (other) {
                if (!other.present && other.dirty) {
                  waiting = true;
                }
              }
            }
            if (!waiting) {
              log.debug("Finished scan for all producers");
              // A global SCAN_FINISHED packet is then sent into the router on a new thread.
              new Thread() {
                @Override
                public final void run() {
                  getService().router.handle(new WifiMetaPacket(EventProtos.TransitionEvent.State.SCAN_FINISHED));
                }
              }.start();
            }
            break;
          default:
            return false;
        }
      } else {
        return false;
      }
      return true;
    }

    @Override
    public final boolean handle(final WifiMetaPacket packet) {
      return handleEvent(packet);
    }

    final WifiService getService() {
      return WifiService.this;
    }

  }

  final class ReservationHandler extends PacketNode<WifiPacket, ProducerPacket> {
    public ReservationHandler(final PacketNodeListener<? super WifiPacket, ProducerPacket> outListener) {
      super(outListener, WifiPacket.class);
    }

    /**
     * Producer 0 is rejected; otherwise the packet joins that device's newest scan batch under the
     * state's lock.
     */
    private boolean handleReservation(final WifiPacket packet) {
      final Long producer = packet.getProducer();
      final DeviceState state = deviceStateFor(producer);
      if (state == null) {
        return false;
      }
      synchronized (state) {
        state.scanBatches.getLast().add(packet);
      }
      return true;
    }

    @Override
    public final boolean handle(final WifiPacket packet) {
      return handleReservation(packet);
    }

  }
}
