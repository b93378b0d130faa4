package com.norlavik.tcp;

import com.norlavik.dispatch.Packet;
import com.norlavik.dispatch.PacketBroadcaster;
import com.norlavik.scan.Claim;
import com.norlavik.scan.WifiService;
import com.norlavik.wifi.packets.EventProtos;
import com.norlavik.wifi.packets.ProducerPacket;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shares this device's wifi packets with peers over TCP. Advertising keeps a TcpServer listening,
 * relay lets WifiService broadcast its packets to the connected peers, and scanning holds a claim
 * that keeps the wifi scans going. Every stop and disable may be called without a start.
 */
public final class DirectNet {

  private static final Logger log = LoggerFactory.getLogger(new Object() {
  }.getClass().getEnclosingClass());

  public static final DirectNet instance = new DirectNet();

  /**
   * Address and port the server listens on; a null address listens on all interfaces.
   */
  public volatile InetAddress listenAddress;
  public volatile int port = 4711;

  private TcpServer server;
  private boolean advertising;
  private Claim scanClaim;
  private volatile PacketBroadcaster<Packet, ProducerPacket> broadcaster;

  /**
   * Connections are served by the current broadcaster; without relay they are refused.
   */
  private final ConnectionHandler relayHandler = new ConnectionHandler() {
    @Override
    public void add(Connection connection) throws IOException {
      final PacketBroadcaster<Packet, ProducerPacket> current = broadcaster;
      if (current == null) {
        throw new IOException("relay is disabled");
      }
      current.add(connection);
    }

    @Override
    public void remove(Connection connection) {
      final PacketBroadcaster<Packet, ProducerPacket> current = broadcaster;
      if (current != null) {
        current.remove(connection);
      }
    }
  };

  private DirectNet() {
  }

  /**
   * A stopped TcpServer cannot listen again, so each start makes a new one.
   */
  public synchronized void start() {
    if (server == null) {
      server = new TcpServer();
    }
  }

  public synchronized void stop() {
    disableScanning();
    disableAdvertising();
    disableRelay();
    server = null;
  }

  public synchronized void enableScanning() {
    if (scanClaim == null) {
      scanClaim = WifiService.INSTANCE.createClaim(0, EventProtos.TaskRequest.Priority.PRIORITY_BACKGROUND);
    }
  }

  public synchronized void disableScanning() {
    if (scanClaim != null) {
      scanClaim.close();
      scanClaim = null;
    }
  }

  public synchronized void enableAdvertising() {
    if (server == null) {
      log.warn("DirectNet is not started, not advertising.");
    } else if (!advertising) {
      try {
        server.start(relayHandler, listenAddress, port);
        advertising = true;
      } catch (IOException e) {
        log.error("Could not listen on port " + port, e);
      }
    }
  }

  public synchronized void disableAdvertising() {
    if (advertising) {
      server.stop();
      server = new TcpServer();
      advertising = false;
    }
  }

  /**
   * The port the server listens on, or -1 while not advertising.
   */
  public synchronized int getLocalPort() {
    return advertising ? server.serverSocket.getLocalPort() : -1;
  }

  public synchronized void enableRelay() {
    if (broadcaster == null) {
      broadcaster = WifiService.INSTANCE.enableBroadcast(true);
    }
  }

  public synchronized void disableRelay() {
    if (broadcaster != null) {
      broadcaster = null;
      WifiService.INSTANCE.enableBroadcast(false);
    }
  }
}
