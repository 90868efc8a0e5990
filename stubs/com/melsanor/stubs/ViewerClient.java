/*
 * STAND-IN, not the real viewer client: it posts one framed request to a
 * VueServlet address, as the viewer does when it tunnels through HTTP, and
 * prints the result or the VueRemoteException that came back.
 *
 * Usage: java -cp target/classes:target/test-classes com.melsanor.stubs.ViewerClient
 *          URL method [host:port] [--base64]
 * "init" expects an ObjectID, any other method a String.
 */
package com.melsanor.stubs;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

public class ViewerClient {
  /**
   * Posts the request and returns the typed result, or throws the
   * VueRemoteException of the server or of the servlet.
   */
  public static Object call(String url, String method, String host, boolean base64) throws Exception {
    ByteArrayOutputStream serialized = new ByteArrayOutputStream();
    new ObjectOutputStream(serialized).writeObject(new ChannelRequest[] {
        new ChannelRequest(ChannelRequest.CID_VCET, 1, null, method, null, true) });
    ByteArrayOutputStream framed = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(framed);
    data.writeInt(serialized.size());
    serialized.writeTo(data);
    byte[] body = framed.toByteArray();

    HttpURLConnection connection = (HttpURLConnection) new URL(host == null ? url : url + "?" + host).openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    if (base64) {
      connection.setRequestProperty("Content-Type", "multipart/form-data");
      body = Base64.getMimeEncoder().encode(body);
    } else {
      connection.setRequestProperty("Content-Type", "application/octet-stream");
    }
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body);
    }
    Object reply;
    try (InputStream in = connection.getInputStream()) {
      reply = new ObjectInputStream(in).readObject();
    }
    if (reply instanceof VueRemoteException) {
      throw (VueRemoteException) reply;
    }
    Class type = "init".equals(method) ? ObjectID.class : String.class;
    return ((ChannelResponse[]) reply)[0].getResult(type);
  }

  public static void main(String[] args) throws Exception {
    String host = null;
    boolean base64 = false;
    for (int i = 2; i < args.length; i++) {
      if ("--base64".equals(args[i])) {
        base64 = true;
      } else {
        host = args[i];
      }
    }
    try {
      Object result = call(args[0], args[1], host, base64);
      System.out.println("Result (" + (result == null ? "null" : result.getClass().getName()) + "): " + result);
    } catch (VueRemoteException e) {
      System.out.println("VueRemoteException: " + e.getMessage());
      if (e.getDetailStackTrace() != null) {
        System.out.println(e.getDetailStackTrace());
      }
      System.exit(1);
    }
  }
}
