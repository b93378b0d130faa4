/*
 * Tests PacketRouter in both directions. Downward, router.handle gives a packet to each child
 * whose class filter it is an instance of, and returns false when no child matches. Upward, a
 * child's forward sends a ProducerPacket through the router, whose ClaimManager listeners may
 * replace it or stop it before it reaches the parent's route. Recorder serves both as a child and,
 * as a PacketNodeListener, as a parent. Its register and unregister do nothing, so as a parent it
 * only records what it is routed.
 */
package com.norlavik.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norlavik.scan.ClaimManager;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.ProducerPacket;
import com.norlavik.wifi.packets.WifiMetaPacket;
import com.norlavik.wifi.packets.WifiPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PacketRouterTest {

	/** Records what reaches it downward and what its children route upward. */
	static class Recorder<T extends Packet> extends PacketNode<T, ProducerPacket> implements PacketNodeListener<Packet, ProducerPacket> {
		final List<Packet> handled = new ArrayList<Packet>();
		final List<ProducerPacket> routed = new ArrayList<ProducerPacket>();

		/**
		 * Building a node with a parent registers it there; the first test relies on this without
		 * any explicit register call.
		 */
		Recorder(PacketNodeListener<? super T, ProducerPacket> parent, Class<T> filter) {
			super(parent, filter);
		}

		@Override
		public boolean handle(T packet) {
			handled.add(packet);
			// Returning true reports the packet as taken.
			return true;
		}

		@Override
		public void route(ProducerPacket packet, PacketHandler<? extends Packet, ProducerPacket> forwarder) {
			routed.add(packet);
		}

		@Override
		public void register(PacketHandler<? extends Packet, ProducerPacket> handler, Class<? extends Packet> predicate) {
		}

		@Override
		public void unregister(PacketHandler<? extends Packet, ProducerPacket> handler) {
		}

		void send(ProducerPacket packet) {
			forward(packet);
		}
	}

	@Test
	public void handsEachPacketToTheHandlersWhoseClassMatches() {
		// A null parent makes this router the top of the tree.
		PacketRouter<Packet, ProducerPacket> router = new PacketRouter<Packet, ProducerPacket>(null, Packet.class);
		Recorder<WifiPacket> wifi = new Recorder<WifiPacket>(router, WifiPacket.class);
		Recorder<WifiMetaPacket> meta = new Recorder<WifiMetaPacket>(router, WifiMetaPacket.class);
		// A Packet filter matches both kinds, so this recorder sees every packet.
		Recorder<Packet> all = new Recorder<Packet>(router, Packet.class);

		WifiPacket packet = new WifiPacket(1L, "dev", 1000L, 0x1234L, -60);
		assertTrue(router.handle(packet));
		WifiMetaPacket finished = new WifiMetaPacket(EventProtos.TransitionEvent.State.SCAN_FINISHED);
		assertTrue(router.handle(finished));

		assertEquals(1, wifi.handled.size());
		assertSame(packet, wifi.handled.get(0));
		assertEquals(1, meta.handled.size());
		assertSame(finished, meta.handled.get(0));
		// Two, because the catch-all recorder received both the wifi packet and the meta packet.
		assertEquals(2, all.handled.size());

		wifi.removeAll();
		all.removeAll();
		// Only the meta recorder is left, and a WifiPacket is not a WifiMetaPacket, so nothing
		// takes it and handle returns false.
		assertFalse(router.handle(packet));
		assertEquals(1, wifi.handled.size());
	}

	@Test
	public void routesUpwardThroughTheClaimManagers() {
		// The source has no parent, and its empty register means the router is never handed
		// packets from above.
		Recorder<Packet> source = new Recorder<Packet>(null, Packet.class);
		PacketRouter<Packet, ProducerPacket> router = new PacketRouter<Packet, ProducerPacket>(source, Packet.class);
		Recorder<WifiPacket> child = new Recorder<WifiPacket>(router, WifiPacket.class);
		final ProducerPacket replacement = new ProducerPacket(EventProtos.TaskRequest.Priority.PRIORITY_HIGH);
		// Added straight to the router's listener list, so every upward packet passes this claim
		// manager.
		router.getListeners().add(new ClaimManager<Packet, ProducerPacket>() {
			@Override
			public ProducerPacket request(ProducerPacket requestPacket, PacketHandler<? extends Packet, ProducerPacket> target) {
				// Stops OFF requests and replaces all others.
				return requestPacket.getMetadata() == EventProtos.TaskRequest.Priority.PRIORITY_OFF ? null : replacement;
			}

			@Override
			public void release(ProducerPacket requestPacket, PacketHandler<? extends Packet, ProducerPacket> target) {
			}
		});

		child.send(new ProducerPacket(EventProtos.TaskRequest.Priority.PRIORITY_NORMAL));
		// The NORMAL request is replaced and the OFF request is stopped, so exactly one packet,
		// the replacement, reaches the source.
		child.send(new ProducerPacket(EventProtos.TaskRequest.Priority.PRIORITY_OFF));

		assertEquals(1, source.routed.size());
		assertSame(replacement, source.routed.get(0));
	}
}
