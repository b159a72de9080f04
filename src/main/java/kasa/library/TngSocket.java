/*
 * TCP connection to a device; bytes go in and out as chars 0-255 (no charset conversion).
 */
package kasa.library;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class TngSocket
{
  private final Socket socket;
  private final InputStream in;
  private final OutputStream out;
  private boolean errorRW;

  /**
   * Connects to host:port, failing when no connection is made within timeoutMs
   */
  public TngSocket(String host, int port, int timeoutMs) throws IOException
  {
    socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(host, port), timeoutMs);
      socket.setTcpNoDelay(true);
      in = new BufferedInputStream(socket.getInputStream());
      out = socket.getOutputStream();
    }
    catch (IOException e) {
      socket.close();
      throw e;
    }
  }

  public void sendAndFlush(TngBytes data) throws IOException
  {
    byte[] b = new byte[data.length()];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte)data.charAt(i);
    send(b);
  }

  public void sendAndFlush(char c) throws IOException
  {
    send(new byte[] {(byte)c});
  }

  private void send(byte[] b) throws IOException
  {
    try {
      out.write(b);
      out.flush();
    }
    catch (IOException e) {
      errorRW = true;
      throw e;
    }
  }

  /**
   * Reads one byte within timeoutMs, appends it to 'to' and returns it. SocketTimeoutException
   * when none comes; the peer closing the connection marks the socket as failed and throws.
   */
  public char recvChar(TngBytes to, int timeoutMs) throws IOException
  {
    int b;
    try {
      socket.setSoTimeout(Math.max(1, timeoutMs));
      b = in.read();
    }
    catch (SocketTimeoutException e) {
      throw e;
    }
    catch (IOException e) {
      errorRW = true;
      throw e;
    }
    if (b < 0) {
      errorRW = true;
      throw new EOFException(Nat.x("Spojenie bolo ukončené druhou stranou"));
    }
    char c = (char)b;
    to.add(c);
    return c;
  }

  /**
   * Appends everything that comes until no byte arrives for timeoutMs
   */
  public void recvAllToTimeout(TngBytes to, int timeoutMs) throws IOException
  {
    try {
      while (true)
        recvChar(to, timeoutMs);
    }
    catch (SocketTimeoutException e) {
      // the gap ends the data
    }
  }

  /**
   * True once a read or write failed or the peer closed the connection
   */
  public boolean isErrorRW()
  {
    return errorRW;
  }

  public void close() throws IOException
  {
    socket.close();
  }
}
