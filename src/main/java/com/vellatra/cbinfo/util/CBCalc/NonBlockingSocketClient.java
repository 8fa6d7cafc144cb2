/*
 * Sends a text request to a TCP server and reads one chunk of reply through a non-blocking
 * SocketChannel and a Selector, with each step limited by its own timeout in milliseconds. connect
 * must run first, because it creates the channel and the selector that send, read and close all
 * use. Each step registers interest in one operation, waits with select, handles the first ready
 * key, then sets interest back to zero so the next step starts with no stale interest. main shows
 * the order connect, send, read with a fixed test request.
 */
package com.vellatra.cbinfo.util.CBCalc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class NonBlockingSocketClient
{
  // Timeout values
  public static final long DEFAULT_CONNECT_TIMEOUT = 1000;
  public static final long DEFAULT_SEND_TIMEOUT = 2000;
  public static final long DEFAULT_RECEIVE_TIMEOUT = 20000;

  // --- Other defaults
  public static final int DEFAULT_RECEIVE_CHUNK_SIZE = 4096;

  // --- Instance variables
  private long connectTimeout = DEFAULT_CONNECT_TIMEOUT;
  private long sendTimeout = DEFAULT_SEND_TIMEOUT;
  private long receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;
  private int receiveChunkSize = DEFAULT_RECEIVE_CHUNK_SIZE;
  private String hostName = null;
  private int port = -1;
  private SocketChannel sChannel = null;
  private Selector selector = null;

  // --- Constructors
  NonBlockingSocketClient(String hostName, int port){
    this.hostName = hostName;
    this.port = port;
  }

  // --- Public methods
  public void setConnectTimeout(long connectTimeoutMsecs){
    this.connectTimeout = connectTimeoutMsecs;
  }
  public void setSendTimeout(long sendTimeoutMsecs){
    this.sendTimeout = sendTimeoutMsecs;
  }
  public void setReceiveTimeout(long receiveTimeoutMsecs){
    this.receiveTimeout = receiveTimeoutMsecs;
  }
  /**
   * Caps the number of bytes one read call can return.
   */
  public void setReceiveChunkSize(int chunkSize){
    this.receiveChunkSize = chunkSize;
  }
  public boolean connect() throws IOException {
    boolean success;

    // Create selector
    selector = Selector.open();

    // Create socket channel (non-blocking mode)
    sChannel = NonBlockingSocketClient.createSocketChannel(hostName, port);

    // Register connect operation
    sChannel.register(selector, SelectionKey.OP_CONNECT);

    // Wait for connect operation with timeout
    selector.select(connectTimeout);
    // select returns when the timeout passes even if nothing is ready, so the selected set may be
    // empty and connect then returns false.
    Iterator it = selector.selectedKeys().iterator();
    while (it.hasNext()){
      SelectionKey selKey = (SelectionKey) it.next();
      it.remove();
      if (selKey.isValid() && selKey.isConnectable()) {
        // On a non-blocking channel finishConnect returns false while the connection is still
        // pending, and throws IOException if it was refused.
        success = sChannel.finishConnect();
        if (!success) {
          selKey.cancel();
          // Cancelling alone keeps the key until the next selection; selectNow removes it so the
          // register call below creates a new key instead of throwing CancelledKeyException.
          selector.selectNow();
          continue;
        }
        // Register null interest after connect operation
        sChannel.register(selector, 0);
        return true;
      }
    }
    // Register null interest when done
    sChannel.register(selector, 0);
    return false;
  }
  /**
   * Both fields start null, so connect must have been called first.
   */
  public void close() throws IOException
  {
    selector.close();
    sChannel.close();
  }
  public boolean send(String data) throws IOException {

    // Register write operation
    sChannel.register(selector, SelectionKey.OP_WRITE);

    // Wait for write operation with timeout
    selector.select(sendTimeout);
    Iterator it = selector.selectedKeys().iterator();
    while (it.hasNext()) {
      SelectionKey selKey = (SelectionKey)it.next();
      it.remove();
      if (selKey.isValid() && selKey.isWritable()) {
        // getBytes uses the platform default charset, and the buffer is sized to exactly those
        // bytes; flip sets the limit to the data so write sends from position 0.
        byte[] dataBytes = data.getBytes();
        ByteBuffer bbuf = ByteBuffer.allocate(dataBytes.length);
        bbuf.put(dataBytes);
        bbuf.flip();
        sChannel.write(bbuf);

        // Register null interest when done
        sChannel.register(selector, 0);
        return true;
      }
    }

    // Register null interest when done
    sChannel.register(selector, 0);

    return false;
  }

  public String read () throws IOException {

    // Register read operation
    sChannel.register(selector, SelectionKey.OP_READ);

    // Wait for read operation with timeout
    selector.select(receiveTimeout);
    Iterator it = selector.selectedKeys().iterator();
    while (it.hasNext()) {
      SelectionKey selKey = (SelectionKey)it.next();
      it.remove();
      if (selKey.isValid() && selKey.isReadable()) {
        // Each read returns at most receiveChunkSize bytes, so with the default of 4096 a reply of
        // 10000 bytes takes three calls.
        ByteBuffer buf = ByteBuffer.allocateDirect(receiveChunkSize);
        buf.clear();
        int numBytesRead = sChannel.read (buf);
        // -1 means the peer ended the stream; the channel is then closed, so any later call on
        // this client fails.
        if (numBytesRead == -1) {
          sChannel.register (selector, 0);
          sChannel.close();
          return null;
        }
        buf.flip();
        // The array is sized to the bytes actually read, so a read of 0 bytes gives an empty
        // string rather than null; new String decodes with the default charset.
        byte[] bytes = new byte[numBytesRead];
        buf.get(bytes);

        // Register null interest when done
        sChannel.register(selector, 0);
        return new String(bytes);
      }
    }

    // Register null interest when done
    sChannel.register(selector, 0);

    // null means nothing became readable within receiveTimeout, or the stream ended.
    return null;
  }

  // --- Static methods
  public static SocketChannel createSocketChannel(String hostName, int port)
            throws IOException
  {
    // Create a non-blocking socket channel
    SocketChannel sChannel = SocketChannel.open();
    sChannel.configureBlocking(false);

    // Send a connection request to the server
    sChannel.connect (new InetSocketAddress(hostName, port));
    return sChannel;
  }

  public static void main (String[] args) {
    String req = "";
    req += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
    req += "<calcrequest>\n";
    req += "  <message id=\"test\"/>\n";
    req += "</calcrequest>\n";

    NonBlockingSocketClient nbsc = new NonBlockingSocketClient ("calcserver.example", 2002);

    try {
      if (nbsc.connect ()) {
        if (! nbsc.send(req)){
          System.out.println("Cannot send");
        }
        else {
          String ans = nbsc.read ();
          System.out.println("Read: "+ans);
        }
      }
      else {
        System.out.println("Cannot connect");
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      // The finally block closes through the fields directly, and the null checks cover a connect
      // that failed before the selector or the channel was created.
      try {
        if (nbsc.selector != null) nbsc.selector.close();
        if (nbsc.sChannel != null) nbsc.sChannel.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
