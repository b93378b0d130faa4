/*
 * Runs a TCP listener on an executor: start opens the server socket and submits an accept loop,
 * the loop submits one task per accepted socket, and each task wraps its socket as a Connection
 * and hands it to the ConnectionHandler. The futures share one list, guarded by the server's lock,
 * so stop can cancel them with interrupts, close the listening socket and shut the executor down.
 * start must run before stop, since stop uses the socket and handler that start sets.
 */
package com.norlavik.tcp;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServer {

  private final static Logger logger = LoggerFactory.getLogger(new Object() {
  }.getClass().getEnclosingClass());
  protected ServerSocket serverSocket;
  private ConnectionHandler handler;
  // Handle tasks.
  private final ArrayList<Future<?>> tasks = new ArrayList<Future<?>>();
  /**
   * Cached pool: threads are made as needed, one for the accept loop and one per client task.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool(
      new ThreadFactoryBuilder().setNameFormat("TcpServerExecThread-%d")
          .build());

  public void start(ConnectionHandler handler, InetAddress listenAddress, int port)
      throws IOException {
    this.handler = handler;
    logger.debug("Creating the server object on port " + port);

    if (listenAddress == null) {
      serverSocket = new ServerSocket(port);
    } else {
      // Binding to a given address needs the backlog argument; 50 is the queue length for pending
      // connections.
      serverSocket = new ServerSocket(port, 50, listenAddress);
    }
    // accept gives up every 1000 ms with SocketTimeoutException, which lets the accept loop
    // recheck the interrupt flag that cancel(true) in stop sets.
    serverSocket.setSoTimeout(1000);
    // we'll start grabbing connections
    Future<?> task = executor.submit(new AcceptLoop());
    tasks.add(task);
  }

  public synchronized void stop() {
    // cancels currently active tasks (and interrupts them)
    for (Future<?> task : tasks) {
      task.cancel(true);
    }
    tasks.clear();

    try {
      serverSocket.close();
    } catch (IOException e) {
      logger.debug("close server socket", e);
    }

    handler.remove(null);
    executor.shutdown();
  }

  final class ClientHandler implements Callable {

    private final Socket socket;

    private Void handleConnection() {
      Connection connection = new Connection() {
        @Override
        public final InputStream getInputStream() throws IOException {
          return socket.getInputStream();
        }

        @Override
        public final OutputStream getStream() throws IOException {
          return socket.getOutputStream();
        }

        @Override
        public final String getName() {
          return socket.getInetAddress().getHostAddress();
        }
      };

      try {
        // On success this task ends without closing the socket.
        handler.add(connection);
      } catch (IOException e) {
        // An IOException from add closes the socket and removes the connection from the handler
        // before the task returns.
        logger.debug("connection handler (from " + socket.getInetAddress().getHostAddress() + ":"
            + socket.getLocalPort() + ") received i/o error removing handler " +
            "(maybe the remote was closed or got unavailable): {}", e.getMessage());

        try {
          // close old socket.
          socket.close();
        } catch (IOException e1) {
          logger.debug("failed closing socket client of handler: {}", e1.getMessage());
        }

        handler.remove(connection);
      }
      return null;
    }

    ClientHandler(Socket socket) {
      this.socket = socket;
    }

    @Override
    public final Object call() {
      return handleConnection();
    }
  }

  final class AcceptLoop implements Callable {

    private Void acceptConnections() {

      Socket socket = null;
      try {
        // Runs until the thread is interrupted; accept errors are logged and the loop tries again.
        while (!Thread.currentThread().isInterrupted()) {
          try {
            socket = serverSocket.accept();
            logger.debug("TcpServer established new client connection on port {} from {}",
                socket.getLocalPort(), socket.getInetAddress());
            // New connection
            Future<?> task = executor.submit(new ClientHandler(socket));
            // Locked on the server so adding a future cannot overlap stop iterating and clearing
            // the list.
            synchronized (TcpServer.this) {
              tasks.add(task);
            }
          } catch (SocketTimeoutException timeout) {
            // ignore because nothing to do
          } catch (SocketException e) {
            logger.debug(e.getMessage());	// socket failure
          } catch (Exception e) {
            logger.debug("TcpServer connection failure on port " + socket.getLocalPort()
                + " from " + socket.getInetAddress().getHostAddress(), e);
          }
        }
      } finally {
        logger.debug(Thread.currentThread().getName() + " finished");
        // Closing here also covers loop exits other than stop; a second close after stop has no
        // effect on a ServerSocket.
        if (serverSocket != null) {
          try { // close old socket.
            serverSocket.close();
          } catch (IOException e) {
            logger.error("Error while trying to close TCP connection for SmallTCPServer", e);
          }
        }
      }
      return null;
    }

    @Override
    public final Object call() {
      return acceptConnections();
    }
  }
}
