package com.norlavik.locater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketHandler;
import com.norlavik.model.Device;
import com.norlavik.model.Fingerprint;
import com.norlavik.model.FingerprintPoint;
import com.norlavik.model.Network;
import com.norlavik.model.Networktype;
import com.norlavik.model.Statistic;
import com.norlavik.scan.Claim;
import com.norlavik.scan.WifiListener;
import com.norlavik.scan.WifiService;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.batch.BatchPushTask;
import com.norlavik.shared.Coordinate;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.ProducerPacket;
import com.norlavik.wifi.packets.WifiPacket;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Wifi packets go through WifiService's router into a claim, ScanFingerprintSource turns them into
 * live fingerprints, and a PollingLocater scores them against reference points built here.
 */
@RunWith(RobolectricTestRunner.class)
public class LocatingPipelineTest {

	private static final String DEVICE = "test:device";

	/** The reference points, in the role LocatingTask gives the database. */
	static class ReferenceSource implements FingerprintSource {
		final List<Network> networks = new ArrayList<Network>();
		final List<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
		final List<FingerprintPoint> points = new ArrayList<FingerprintPoint>();

		void addPoint(int x, int y, int... means) {
			FingerprintPoint point = new FingerprintPoint();
			point.setCoordinate(new Coordinate(x, y, 0));
			for (int i = 0; i < means.length; i++) {
				Fingerprint fingerprint = new Fingerprint();
				fingerprint.setNetwork(networks.get(i));
				Statistic statistic = new Statistic();
				statistic.setFingerprint(fingerprint);
				statistic.setDevice(new Device(DEVICE));
				statistic.setMean(means[i]);
				fingerprint.getStatistics().add(statistic);
				fingerprint.getStatisticByDevice().put(statistic.getDevice(), statistic);
				point.getFingerprintsByNetwork().put(networks.get(i), fingerprint);
				fingerprints.add(fingerprint);
			}
			points.add(point);
		}

		public Collection<Network> getNetworks() { return networks; }
		public Collection<Network> removeNetworks(Collection<Network> keep) { throw new UnsupportedOperationException(); }
		public void scaleStatistics(double factor) { throw new UnsupportedOperationException(); }
		public Collection<Fingerprint> getFingerprints() { return fingerprints; }
		public Collection<FingerprintPoint> getFingerprintPoints() { return points; }
		public void close() { }
		public boolean reset() { return true; }
		public boolean load() { return true; }
	}

	/** Registers like WifiSource and so gets the router as its consumer. */
	static class Producer implements WifiListener {
		volatile PacketHandler<Packet, ProducerPacket> consumer;

		@SuppressWarnings("unchecked")
		public void register(PacketHandler<? extends Packet, ProducerPacket> handler, Class<? extends Packet> type) {
			consumer = (PacketHandler<Packet, ProducerPacket>) handler;
		}

		public void unregister(PacketHandler<? extends Packet, ProducerPacket> handler) { consumer = null; }

		public void route(ProducerPacket packet, PacketHandler<? extends Packet, ProducerPacket> forwarder) { }
	}

	static Network network(long bssid) {
		Network network = new Network();
		network.setBssid(bssid);
		network.setNetworktype(Networktype.WLAN);
		return network;
	}

	/** What Worker.onCreate sets first; DeviceId reads it when WifiService is built. */
	static void setWorkerContext() throws Exception {
		Field appContext = Worker.class.getDeclaredField("appContext");
		appContext.setAccessible(true);
		appContext.set(null, RuntimeEnvironment.getApplication());
	}

	@Test
	public void locatesThePointWhoseFingerprintsTheScanMatches() throws Exception {
		setWorkerContext();
		new BatchPushTask();
		ReferenceSource reference = new ReferenceSource();
		reference.networks.add(network(0x111111L));
		reference.networks.add(network(0x222222L));
		// Four points around (5000, 5000); the per-axis median of all five is the centre.
		reference.addPoint(5000, 5000, -45, -70);
		reference.addPoint(4000, 5000, -55, -60);
		reference.addPoint(6000, 5000, -60, -80);
		reference.addPoint(5000, 4000, -70, -50);
		reference.addPoint(5000, 6000, -80, -85);

		Producer producer = new Producer();
		WifiService.INSTANCE.addListener(producer, producer);
		ScanFingerprintSource scan = new ScanFingerprintSource(2000);

		BaseLocater.LocaterOptions options = new BaseLocater.LocaterOptions();
		options.decisionRule = new MedianFilter();
		NearestNeighborLocator scoring = new NearestNeighborLocator();
		scoring.getConfig().setLiveDevice(new Device(DEVICE));
		scoring.getConfig().setMapDevice(new Device(DEVICE));
		options.scoringStrategy = scoring;
		PollingLocater locater = new PollingLocater(options, reference, scan);
		locater.setSleepInterval(50);
		final BlockingQueue<LiveInfo> infos = new ArrayBlockingQueue<LiveInfo>(100);
		locater.addPropertyChangeListener("liveinfo", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				infos.offer((LiveInfo) event.getNewValue());
			}
		});
		locater.start();
		try {
			// Sent inside the claim's window, which the first load waits to fill.
			Thread.sleep(300);
			long now = System.currentTimeMillis();
			producer.consumer.handle(new WifiPacket(7L, DEVICE, now, 0x111111L, -46));
			producer.consumer.handle(new WifiPacket(7L, DEVICE, now, 0x222222L, -71));
			// The pool keeps one packet per network and millisecond, so the second reading is a later one.
			producer.consumer.handle(new WifiPacket(7L, DEVICE, now + 1, 0x111111L, -44));
			// A network the map does not know is left out of the scoring.
			producer.consumer.handle(new WifiPacket(7L, DEVICE, now, 0x333333L, -30));

			LiveInfo info = infos.poll(10, TimeUnit.SECONDS);
			assertEquals(new Coordinate(5000, 5000, 0), info.getPosition());
			Coordinate best = info.getCoordinates().iterator().next();
			assertEquals(new Coordinate(5000, 5000, 0), best);
			assertTrue(best.score < 1.0);
		} finally {
			locater.finished = true;
			locater.interrupt();
			locater.join();
			WifiService.INSTANCE.removeListener(producer, producer);
		}
	}

	/** A packet of producer 0 is kept in the pool like any other. */
	@Test
	public void packetOfProducerZeroReachesTheClaim() throws Exception {
		setWorkerContext();
		Producer producer = new Producer();
		WifiService.INSTANCE.addListener(producer, producer);
		Claim claim = WifiService.INSTANCE.createClaim(1000, EventProtos.TaskRequest.Priority.PRIORITY_NORMAL);
		try {
			// waits until the pool covers the claim's window, so the packet is inside it when read
			claim.fetchRecent(1000);
			WifiPacket packet = new WifiPacket(0L, DEVICE, System.currentTimeMillis(), 0x111111L, -50);
			producer.consumer.handle(packet);
			assertTrue(claim.fetchRecent(1000).contains(packet));
		} finally {
			claim.close();
			WifiService.INSTANCE.removeListener(producer, producer);
		}
	}

	/** A fingerprint without a statistic of the map's device is scored with the one it has. */
	@Test
	public void scoresFingerprintsThatLackTheMapDevice() {
		ReferenceSource reference = new ReferenceSource();
		reference.networks.add(network(0x111111L));
		reference.addPoint(5000, 5000, -45);
		reference.addPoint(4000, 5000, -60);
		ReferenceSource live = new ReferenceSource();
		live.networks.addAll(reference.networks);
		live.addPoint(0, 0, -45);

		NearestNeighborLocator scoring = new NearestNeighborLocator();
		scoring.getConfig().setLiveDevice(new Device(DEVICE));
		scoring.getConfig().setMapDevice(new Device("other:device"));
		List<Coordinate> result = scoring.calculateCoordinates(reference, live);
		assertEquals(new Coordinate(5000, 5000, 0), result.get(0));
		assertEquals(0.0, result.get(0).score, 0);
	}
}
