/*
 * Combines the priorities that the router's handlers request into one hub priority, and reacts to
 * a release by re-announcing a confirmed device priority. A request records the child's priority,
 * recomputes the hub value over the router's current handlers, and returns a producer-stamped
 * packet when that value changed. A release ignores its arguments and looks only at the service's
 * device states.
 */
package com.norlavik.scan;

import com.google.common.collect.ListMultimap;
import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketHandler;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.ProducerPacket;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

final class PriorityHub implements ClaimManager {
  final WifiService service;
  /**
   * Last priority each child reported, keyed by handler; nothing here removes entries.
   */
  private ConcurrentHashMap<PacketHandler<? extends Packet, ProducerPacket>, EventProtos.TaskRequest.Priority>  childPriorities;
  private EventProtos.TaskRequest.Priority                                                                       priority;
  private long hubId;

  PriorityHub(final WifiService wifiService, final long producer) {
    service = wifiService;
    this.hubId = producer;
    this.childPriorities = new ConcurrentHashMap<PacketHandler<? extends Packet, ProducerPacket>, EventProtos.TaskRequest.Priority>();
    this.priority = EventProtos.TaskRequest.Priority.PRIORITY_OFF;
  }

  private synchronized ProducerPacket updatePriority(final ProducerPacket childPriority,
      final PacketHandler<? extends Packet, ProducerPacket> handler) {
    this.childPriorities.put(handler, childPriority.getMetadata());
    EventProtos.TaskRequest.Priority newPriority = EventProtos.TaskRequest.Priority.PRIORITY_OFF;
    final ListMultimap handlers = service.router.getHandlers();
    // Holds this hub's lock and then the handler multimap's lock, in that order.
    synchronized (handlers) {
      for (final PacketHandler child : (Collection<PacketHandler>) handlers.values()) {
        EventProtos.TaskRequest.Priority childValue = this.childPriorities.get(child);
        // Keeps the lower-numbered of the running value and the child's value, skipping children
        // with nothing recorded; children at 3 and 1 yield whichever of PRIORITY_OFF and 1 has the
        // smaller number, and a tie keeps the earlier value.
        if (childValue == null || newPriority.getNumber() <= childValue.getNumber()) {
          childValue = newPriority;
        }
        newPriority = childValue;
      }
    }
    ProducerPacket result;
    if (this.priority != newPriority) {
      WifiService.log.info("Hub changing priority now from {} to: {} because of child {}.", this.priority, newPriority,
          handler);
      this.priority = newPriority;
      result = new ProducerPacket(this.priority);
      result.setProducer(this.hubId);
    } else {
      WifiService.log.debug("New priority {} from child {} had no effect on hub priority {}.", newPriority, handler,
          this.priority);
      final EventProtos.TaskRequest.Priority hubPriority = newPriority;
      // An unchanged value is echoed back to the requesting child on a separate thread, and null
      // tells the caller there is nothing new to pass on.
      new Thread() {
        @Override
        public final void run() {
          ((PacketHandler) handler).handle(new ProducerPacket(hubPriority));
        }
      }.start();
      result = null;
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Packet request(final Packet childPriority,
      @SuppressWarnings("rawtypes") final PacketHandler handler) {
    return updatePriority((ProducerPacket) childPriority, handler);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void release(final Packet childPriority,
      @SuppressWarnings("rawtypes") final PacketHandler handler) {
    final Collection<DeviceState> states = service.devices.values();
    if (!states.isEmpty()) {
      // Only the first device in the map's iteration order is checked.
      DeviceState state = states.iterator().next();
      if (state != null && service.isConfirmed(state.priority)) {
         new PriorityNotifier(this, state).start();
      }
    }
  }

}
