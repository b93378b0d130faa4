/*
 * Checks that DirectNet, a singleton TCP server, writes packets handed to its WifiService consumer
 * out to a connected socket peer, and that stopping and disabling it without a start leaves no
 * port bound. The stub Producer keeps the handler passed to its register method once it is added
 * to WifiService. The relay test pushes a WifiPacket through that handler until bytes reach a
 * loopback socket. It then reads length-delimited Envelope headers, skipping each non-DATA one
 * together with its TransitionEvent payload, and checks the SessionInfo that follows.
 * DirectNet.instance and WifiService.INSTANCE are shared singletons, so the relay test stops the
 * server and removes the listener in its finally block.
 */
package com.norlavik.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketHandler;
import com.norlavik.scan.WifiListener;
import com.norlavik.scan.WifiService;
import com.norlavik.service.Worker;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.ProducerPacket;
import com.norlavik.wifi.packets.WifiPacket;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirectNetTest {

  /** Registers like WifiSource and so gets the router as its consumer. */
  static class Producer implements WifiListener {
    /**
     * Written in register and unregister and read by the test thread while it loops; volatile
     * makes a store from another thread visible there.
     */
    volatile PacketHandler<Packet, ProducerPacket> consumer;

    @SuppressWarnings("unchecked")
    public void register(PacketHandler<? extends Packet, ProducerPacket> handler, Class<? extends Packet> type) {
      // The unchecked cast lets the test call handle with a WifiPacket, whatever packet type the
      // handler was declared for.
      consumer = (PacketHandler<Packet, ProducerPacket>) handler;
    }

    public void unregister(PacketHandler<? extends Packet, ProducerPacket> handler) {
      // Clears the consumer whichever handler is passed, since only one is ever kept.
      consumer = null;
    }

    /**
     * Left empty: the test drives packets through the registered consumer, not through route.
     */
    public void route(ProducerPacket packet, PacketHandler<? extends Packet, ProducerPacket> forwarder) {
    }
  }

  @Test
  public void relaysThisDevicesPacketsToAConnectedPeer() throws Exception {
    // What Worker.onCreate sets first; DeviceId reads it when WifiService is built.
    Field appContext = Worker.class.getDeclaredField("appContext");
    appContext.setAccessible(true);
    // The field is static, so it is set with a null target once setAccessible has lifted the
    // access check.
    appContext.set(null, RuntimeEnvironment.getApplication());
    Producer producer = new Producer();
    WifiService.INSTANCE.addListener(producer, producer);

    DirectNet net = DirectNet.instance;
    net.listenAddress = InetAddress.getByName("127.0.0.1");
    // Port 0 lets the system choose a free port; getLocalPort reads back the one actually bound.
    net.port = 0;
    net.start();
    net.enableScanning();
    net.enableAdvertising();
    net.enableRelay();
    Socket socket = new Socket("127.0.0.1", net.getLocalPort());
    try {
      InputStream in = socket.getInputStream();
      WifiPacket packet = new WifiPacket(5L, "peer:test", 1000L, 0xabcdefL, -55);
      // Packets sent before the server has taken the connection are not queued for it.
      for (int i = 0; i < 100 && in.available() == 0; i++) {
        // Up to 100 tries 50 ms apart, about 5 s, resending until the first bytes are readable on
        // the socket.
        producer.consumer.handle(packet);
        Thread.sleep(50);
      }
      EventProtos.PayloadType type;
      do {
        EventProtos.Envelope.EnvelopeBuilder envelope = EventProtos.Envelope.newBuilder();
        // mergeDelimitedFrom returns false at end of stream, so a socket closed before any message
        // fails here.
        assertTrue(envelope.mergeDelimitedFrom(in));
        type = envelope.build().getType();
        // Producers replayed on connect come first; their payload is skipped.
        if (type != EventProtos.PayloadType.DATA) {
          EventProtos.TransitionEvent.newBuilder().mergeDelimitedFrom(in);
        }
      } while (type != EventProtos.PayloadType.DATA);
      EventProtos.SessionInfo.SessionInfoBuilder info = EventProtos.SessionInfo.newBuilder();
      assertTrue(info.mergeDelimitedFrom(in));
      assertEquals(0xabcdefL, info.build().getBssid());
      assertEquals("peer:test", info.build().getSource());
    } finally {
      // Closing the client, stopping the server and then removing the listener leaves both
      // singletons unstarted and unregistered for the next test.
      socket.close();
      net.stop();
      WifiService.INSTANCE.removeListener(producer, producer);
    }
  }

  @Test
  public void stopsAndDisablesWithoutAStart() {
    DirectNet.instance.stop();
    DirectNet.instance.disableScanning();
    DirectNet.instance.disableAdvertising();
    DirectNet.instance.disableRelay();
    // -1 is what getLocalPort reports when no server socket is bound.
    assertEquals(-1, DirectNet.instance.getLocalPort());
  }
}
