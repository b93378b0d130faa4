/*
 * Buffers incoming WiFi packets in a sorted set and drops those older than the longest age any
 * claim reserves. update recomputes that age from the service's claims and reschedules a periodic
 * expiry pass on a daemon timer.
 */
package com.norlavik.scan;

import com.google.common.collect.Ordering;
import com.norlavik.dispatch.PacketNode;
import com.norlavik.dispatch.PacketNodeListener;
import com.norlavik.wifi.packets.ProducerPacket;
import com.norlavik.wifi.packets.WifiPacket;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReservationPool extends PacketNode<WifiPacket, ProducerPacket> {
  private static final Logger log = LoggerFactory.getLogger(new Object() {
  }.getClass().getEnclosingClass());
  /**
   * Largest reservedAge over current claims, used as milliseconds; 0 when there are no claims.
   */
  volatile int                                maxAge;
  private final SortedSet<WifiPacket>         reservations = Collections.synchronizedSortedSet(new TreeSet<WifiPacket>());
  private final Timer                         timer        = new Timer(true);
  private volatile TimerTask                  expiryTask;
  volatile long                               expiryTime   = 0L;

  public ReservationPool(final PacketNodeListener<? super WifiPacket, ProducerPacket> outListener) {
    super(outListener, WifiPacket.class);
    // WifiService.INSTANCE is still null while the service is being constructed, so this call only
    // sets maxAge to 0 and schedules nothing.
    update();
  }

  final Set<WifiPacket> reservationsSince(final long time) {
    // Probe carrying only time; tailSet keeps every stored packet that does not order below it in
    // WifiPacket's ordering.
    final WifiPacket probe = new WifiPacket(0L, null, time, 0L, 0, 0);
    synchronized (reservations) {
      // The tailSet view is copied while the set is locked; callers get an unmodifiable copy.
      return Collections.unmodifiableSet(new HashSet<WifiPacket>(reservations.tailSet(probe)));
    }
  }

  final void update() {
    final long previousMaxAge = this.maxAge;
    if (WifiService.INSTANCE != null && WifiService.INSTANCE.getClaims() != null) {
      synchronized (WifiService.INSTANCE.getClaims()) {
        if (!WifiService.INSTANCE.getClaims().isEmpty()) {
          this.maxAge = new Ordering<Claim>() {
            @Override
            public final int compare(final Claim first, final Claim second) {
              return com.google.common.primitives.Ints.compare(first.reservedAge, second.reservedAge);
            }
          }.max(WifiService.INSTANCE.getClaims()).reservedAge;
        } else {
          this.maxAge = 0;
        }
      }
      if (expiryTask != null) {
        expiryTask.cancel();
        timer.purge();
      }
      synchronized (WifiService.INSTANCE.getClaims()) {
        log.debug("Reservations: {}", WifiService.INSTANCE.getClaims());
        expiryTask = new ExpiryTask();
        // After scheduling, one pass runs at once on this thread, then that task is cancelled and
        // a fresh one is scheduled with delay and period maxAge + 1000 ms.
        timer.scheduleAtFixedRate(expiryTask, maxAge + 1000, maxAge + 1000);
        expiryTask.run();
        expiryTask.cancel();
        expiryTask = new ExpiryTask();
        timer.scheduleAtFixedRate(expiryTask, maxAge + 1000, maxAge + 1000);
      }
      final long now = System.currentTimeMillis();
      // Moves the deadline by the change in maxAge: going from 2000 to 5000 pushes a future
      // deadline 3000 later.
      if (expiryTime > now) {
        expiryTime = expiryTime + maxAge - previousMaxAge;
      } else {
        expiryTime = now + maxAge - previousMaxAge;
      }
    } else {
      maxAge = 0;
    }
  }

  final class ExpiryTask extends TimerTask {
    @Override
    public final void run() {
      final long now = System.currentTimeMillis();
      synchronized (reservations) {
        // Keeps packets that do not order below a probe at now minus maxAge, e.g. 7000 when maxAge
        // is 3000 at time 10000; the nested lock on reservations is reentrant.
        reservations.retainAll(reservationsSince(now - maxAge));
      }
    }
  }

  @Override
  public final boolean handle(final WifiPacket packet) {
    // A packet that compares equal to a stored one is not added; true is returned anyway.
    reservations.add(packet);
    return true;
  }
}
