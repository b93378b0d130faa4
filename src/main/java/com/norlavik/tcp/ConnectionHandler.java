package com.norlavik.tcp;

import java.io.IOException;

/**
 * Serves the connections of a TcpServer. add runs on the connection's own task for as long as the
 * connection is served; remove is also called with null when the server stops.
 */
public interface ConnectionHandler {

  void add(Connection connection) throws IOException;

  void remove(Connection connection);
}
