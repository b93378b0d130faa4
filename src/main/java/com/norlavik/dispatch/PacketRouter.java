/*
 * Routes packets in two directions. Downward, handle passes a packet to every registered child
 * whose filter class accepts it. Upward, route lets each ClaimManager in turn replace or drop the
 * packet, forwards what is left to this router's own parents, then calls release on every manager.
 * Handlers are kept in a synchronized multimap keyed by filter class.
 */
package com.norlavik.dispatch;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.norlavik.scan.ClaimManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

public class PacketRouter<T extends Packet, U extends Packet> extends PacketNode<T, U> implements PacketNodeListener<T, U>
{

	static
	{
		LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
	}

	private ListMultimap<Class<? extends T>, PacketHandler<? extends T, U>> handlers = Multimaps.synchronizedListMultimap(ArrayListMultimap.<Class<? extends T>, PacketHandler<? extends T, U>>create());

	private List<ClaimManager<T, U>> listeners = new CopyOnWriteArrayList<ClaimManager<T, U>>();

	public PacketRouter(PacketNodeListener<? super T, U> parent, Class<T> childClass)
	{
		super(parent, childClass);
	}

	public ListMultimap<Class<? extends T>, PacketHandler<? extends T, U>> getHandlers()
	{
		return handlers;
	}

	@Override
	public void route(U packet, PacketHandler<? extends T, U> source)
	{
		for (ClaimManager<T, U> listener : listeners)
		{
			// Each manager sees the packet returned by the one before; a null return drops it
			// without forwarding or releasing.
			packet = listener.request(packet, source);
			if (packet == null)
				return;
		}
		super.forward(packet);
		// release receives the packet as the managers left it, not the one passed in.
		for (ClaimManager<T, U> listener : listeners)
			listener.release(packet, source);
	}

	@Override
	public void unregister(PacketHandler<? extends T, U> handler)
	{
		synchronized (handlers)
		{
			// Collection.remove on the values view drops a single entry for this handler, whatever
			// its filter class.
			handlers.values().remove(handler);
		}
	}

	@Override
	public void register(PacketHandler<? extends T, U> handler, Class<? extends T> filter)
	{
		handlers.put(filter, handler);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean handle(T packet)
	{
		boolean handledPacket = false;
		// Iterating the views of a Guava synchronized multimap requires holding its lock.
		synchronized (handlers)
		{
			for (Map.Entry<Class<? extends T>, PacketHandler<? extends T, U>> handlerEntry : handlers.entries())
			{
				Class<? extends T> filter = handlerEntry.getKey();
				// A packet matching several filters reaches each match, so a handler registered
				// under two superclasses of it gets it twice.
				if (filter.isInstance(packet))
				{
					((PacketHandler) handlerEntry.getValue()).handle(filter.cast(packet));
					handledPacket = true;
				}
			}
		}
		// False when no filter matched, which includes a null packet, because isInstance(null) is
		// false.
		return handledPacket;
	}

	public List<ClaimManager<T, U>> getListeners()
	{
		return listeners;
	}

}
