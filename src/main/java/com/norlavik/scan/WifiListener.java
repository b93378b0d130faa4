/*
 * Marker type for packet node listeners that take any Packet and emit ProducerPacket.
 */
package com.norlavik.scan;

import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketNodeListener;
import com.norlavik.wifi.packets.ProducerPacket;

public interface WifiListener extends PacketNodeListener<Packet, ProducerPacket> {

}
