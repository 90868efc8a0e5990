package com.melsanor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 decoding of streams, handed to the JDK's MIME decoder so that
 * line breaks in the encoded text are skipped.
 */
public class Base64 {
  public static void decode(InputStream in, OutputStream out) throws IOException {
    InputStream decoded = java.util.Base64.getMimeDecoder().wrap(in);
    byte[] buffer = new byte[4096];
    int n;
    while ((n = decoded.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
  }
}
