/*
 * STAND-IN, not the real back-end server: a plain replacement for the server
 * that VueServlet tunnels to, which cannot be had here. It speaks the framing of
 * SocketRemoteExecutable (4-byte big-endian length, then a serialized
 * ChannelRequest[] one way and ChannelResponse[] the other) and answers
 * "init" and "serverGetStateDescription" only.
 *
 * Usage: java -cp target/classes:target/test-classes com.melsanor.stubs.BackEndServer [port] [ssl]
 */
package com.melsanor.stubs;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class BackEndServer {
  private final ServerSocket m_serverSocket;
  private final AtomicLong m_sessions = new AtomicLong();
  private final AtomicLong m_requests = new AtomicLong();

  /**
   * Listens on the loopback address (port 0 takes a free one) and serves each
   * connection in a thread of its own. With ssl, the keystore comes from the
   * javax.net.ssl.keyStore properties.
   */
  public BackEndServer(int port, boolean ssl) throws IOException {
    ServerSocketFactory factory = ssl ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
    m_serverSocket = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::accept, "BackEndServer-" + getPort());
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public int getPort() {
    return m_serverSocket.getLocalPort();
  }

  public void close() throws IOException {
    m_serverSocket.close();
  }

  private void accept() {
    while (!m_serverSocket.isClosed()) {
      try {
        Socket socket = m_serverSocket.accept();
        Thread worker = new Thread(() -> serve(socket));
        worker.setDaemon(true);
        worker.start();
      } catch (IOException e) {
        // closed
      }
    }
  }

  private void serve(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      while (true) {
        byte[] request = new byte[in.readInt()];
        in.readFully(request);
        ChannelRequest[] requests = (ChannelRequest[]) new ObjectInputStream(new ByteArrayInputStream(request)).readObject();
        ChannelResponse[] responses = new ChannelResponse[requests.length];
        for (int i = 0; i < requests.length; i++) {
          m_requests.incrementAndGet();
          responses[i] = new ChannelResponse(requests[i].getChannelID(), requests[i].getRequestID());
          responses[i].setResult(answer(requests[i].getMethod()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(responses);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.flush();
      }
    } catch (EOFException e) {
      // the caller closed the connection
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private Object answer(String method) {
    if ("init".equals(method)) {
      return new ObjectID(m_sessions.incrementAndGet());
    }
    if ("serverGetStateDescription".equals(method)) {
      return "Stand-in server on port " + getPort() + ": " + m_sessions.get() + " sessions opened, "
          + m_requests.get() + " requests served";
    }
    return new VueRemoteException("Unknown method: " + method);
  }

  public static void main(String[] args) throws Exception {
    int port = 5099;
    boolean ssl = false;
    for (String arg : args) {
      if ("ssl".equalsIgnoreCase(arg)) {
        ssl = true;
      } else {
        port = Integer.parseInt(arg);
      }
    }
    BackEndServer server = new BackEndServer(port, ssl);
    System.out.println("Stand-in back-end server listening on " + server.getPort() + (ssl ? " (SSL)" : ""));
    Thread.currentThread().join();
  }
}
