/*
 * A thread that, once started, pushes a packet carrying the device state's priority into the
 * service router.
 */
package com.norlavik.scan;

import com.norlavik.wifi.packets.ProducerPacket;

final class PriorityNotifier extends Thread {
  private PriorityHub    hub;
  private DeviceState state;

  PriorityNotifier(final PriorityHub hub, final DeviceState initialState) {
    this.hub = hub;
    this.state = initialState;
  }

  @Override
  public final void run() {
    this.hub.service.router.handle(new ProducerPacket(this.state.priority));
  }
}
