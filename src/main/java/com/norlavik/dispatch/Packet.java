package com.norlavik.dispatch;

public interface Packet
{

	/**
	 * The message written right after the envelope in PacketBroadcaster.send.
	 */
	public abstract com.a.b.f toMessage();

}
