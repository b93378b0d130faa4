/*
 * Parent side of the node tree: routes packets coming up from children and keeps children
 * registered by packet class.
 */
package com.norlavik.dispatch;

public interface PacketNodeListener<T extends Packet, U extends Packet>
{
	public void route(U packet, PacketHandler<? extends T, U> forwarder);

	public void unregister(PacketHandler<? extends T, U> handler);

	public void register(PacketHandler<? extends T, U> handler, Class<? extends T> predicate);
}
