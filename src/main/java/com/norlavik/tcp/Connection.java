package com.norlavik.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One accepted client of the TcpServer.
 */
public interface Connection {

  InputStream getInputStream() throws IOException;

  OutputStream getStream() throws IOException;

  /**
   * The remote address, used to name the connection in logs.
   */
  String getName();
}
