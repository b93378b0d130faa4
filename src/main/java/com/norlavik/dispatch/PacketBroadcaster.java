package com.norlavik.dispatch;

import com.norlavik.scan.WifiService;
import com.norlavik.wifi.packets.EventProtos.Envelope;
import com.norlavik.wifi.packets.EventProtos.Envelope.EnvelopeBuilder;
import com.norlavik.wifi.packets.EventProtos.PayloadType;
import com.norlavik.wifi.packets.ProducerPacket;
import com.norlavik.wifi.packets.WifiMetaPacket;
import com.norlavik.wifi.packets.WifiPacket;
import com.norlavik.tcp.Connection;
import com.norlavik.tcp.ConnectionHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fans each packet passed to handle out to every connected client. Each connection has its own
 * bounded queue, and the thread that called add drains it.
 */
public class PacketBroadcaster<T extends Packet, U extends Packet> extends PacketNode<T, U> implements ConnectionHandler
{

	private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

	public PacketBroadcaster(PacketNodeListener<T, U> parent, Class<T> childClass)
	{
		super(parent, childClass);
	}

	private final Map<Connection, ConnectionBuffer> connections = new ConcurrentHashMap<Connection, ConnectionBuffer>();

	@Override
	public void add(Connection connection) throws IOException
	{
		if (connection != null)
		{
			// The buffer keeps the calling thread so that remove can interrupt it and end
			// the send loop below.
			ConnectionBuffer buffer = new ConnectionBuffer(Thread.currentThread());
			connections.put(connection, buffer);

			OutputStream out = connection.getStream();
			// The buffer is registered before this replay, so packets that handle queues meanwhile
			// are sent once the replay finishes.
			for (Packet p : WifiService.INSTANCE.getDevicePackets())
				send(out, p);
			while (!Thread.currentThread().isInterrupted())
				try
				{
					final Packet packet = buffer.queue.take();
					send(out, packet);
					log.debug("sending " + packet.toString() + " to " + connection.getName());
				}
				catch (InterruptedException e)
				{
					// Restores the interrupt flag before returning. The map entry is removed by
					// remove, not here.
					Thread.currentThread().interrupt();
					return;
				}
		}
	}

	private static void send(OutputStream out, Packet packet) throws IOException
	{
		EnvelopeBuilder envelopeBuilder = Envelope.newBuilder();
		if (packet instanceof WifiPacket)
		{
			envelopeBuilder.setType(PayloadType.DATA);
		}
		else if (packet instanceof WifiMetaPacket)
		{
			envelopeBuilder.setType(PayloadType.META_DATA);
		}
		else if (packet instanceof ProducerPacket)
		{
			// A producer value of 0 writes nothing at all, not even the envelope.
			if (((ProducerPacket) packet).getProducer() == 0)
				return;
			envelopeBuilder.setType(PayloadType.PRIORITY_META_DATA);
		}
		else
		{
			log.warn("Can not send packet type. " + packet);
			return;
		}

		// Envelope announcing the payload type, followed by the payload itself
		envelopeBuilder.build().writeDelimitedTo(out);
		log.error(packet.toString());
		packet.toMessage().writeDelimitedTo(out);
		out.flush();
	}

	@Override
	public boolean handle(T packet)
	{
		if (packet == null)
			return false;

		for (Map.Entry<Connection, ConnectionBuffer> entry : connections.entrySet())
			if (!entry.getValue().queue.offer(packet))
			{
				// Buffer full: drop the oldest packet to make room
				entry.getValue().queue.poll();
				entry.getValue().queue.offer(packet);
				log.warn("packet buffer for connection " + entry.getKey().getName() + " is full. Packet lost.");
			}
		// Returns true even when no connection is open; only a null packet gives false.
		return true;
	}

	static final class ConnectionBuffer
	{
		/**
		 * Capacity is 50 per connection. When a client is slow, old packets are lost, so handle
		 * never blocks.
		 */
		LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>(50);
		private final Thread thread;

		private ConnectionBuffer(Thread t)
		{
			thread = t;
		}
	}

	@Override
	public void remove(Connection connection)
	{
		if (connection != null)
		{
			ConnectionBuffer buffer = connections.get(connection);
			if (buffer != null)
			{
				// Interrupting ends that connection's add loop at its next take.
				buffer.thread.interrupt();
				connections.remove(connection);
				log.debug("removed " + connection.getName() + " from packet buffer");
			}
		}
	}

	/**
	 * Detaches from the router and ends the send loop of every connection.
	 */
	public void close()
	{
		removeAll();
		for (ConnectionBuffer buffer : connections.values())
			buffer.thread.interrupt();
		connections.clear();
	}

}
