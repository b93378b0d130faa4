/*
 * Receives one packet of type T and reports whether it was taken.
 */
package com.norlavik.dispatch;

public interface PacketHandler<T extends Packet, U extends Packet>
{
	public boolean handle(T packet);
}
