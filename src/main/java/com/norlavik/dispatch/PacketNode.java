/*
 * Base for nodes in a tree of packet routers. A node registers with one or more parent listeners
 * under a packet class. Its outgoing packets of type U go back up through forward, which calls
 * route on each parent with the node itself as source. The parent list is copy-on-write, so
 * forward can iterate while parents change.
 */
package com.norlavik.dispatch;

import com.google.common.collect.Lists;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PacketNode<T extends Packet, U extends Packet> implements PacketHandler<T, U>
{

	protected CopyOnWriteArrayList<PacketNodeListener<? super T, U>> parents = Lists.newCopyOnWriteArrayList();

	public PacketNode(PacketNodeListener<? super T, U> parent, Class<T> childClass)
	{
		// A null parent leaves the node detached, whereas addParent rejects null.
		if (parent != null)
			addParent(parent, childClass);
	}

	public void removeParent(PacketNodeListener<? super T, U> parent)
	{
		parents.remove(parent);
		parent.unregister(this);
	}

	public void addParent(PacketNodeListener<? super T, U> parent, Class<T> config)
	{
		com.google.common.base.Preconditions.checkArgument(parent != null, "Argument parent must not be null");
		// Registration comes before the parent is recorded, so a failing register leaves the node
		// unlisted.
		parent.register(this, config);
		parents.add(parent);
	}

	protected void forward(final U packet)
	{
		for (PacketNodeListener<? super T, U> parent : parents)
			parent.route(packet, this);
	}

	public void removeAll()
	{
		for (PacketNodeListener<? super T, U> parent : parents)
			parent.unregister(this);
		// Each parent is unregistered before the list is cleared.
		parents.clear();
	}

}
