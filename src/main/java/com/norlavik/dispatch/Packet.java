/*
 * Anything that can turn itself into a protobuf lite message for sending.
 */
package com.norlavik.dispatch;

public interface Packet
{

	public abstract com.google.protobuf.GeneratedMessageLite toMessage();

}
