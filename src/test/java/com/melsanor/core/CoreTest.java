/*
 * Checks two behaviours of the core classes. The first is how ChannelResponse.getResult turns what
 * a response holds into a value or a VueRemoteException. The second is how a VueRemoteException
 * with a detail survives Java serialization. Each case is built directly and checked through the
 * public getters, and the serialization cases go through an in-memory object stream that ends with
 * a marker object.
 */
package com.melsanor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CoreTest {
  /** Has no String constructor, so it cannot be rebuilt from the stream. */
  static class NoStringConstructorException extends Exception {
    NoStringConstructorException() {
      super("lost class");
    }
  }

  /**
   * Returns the exception that getResult throws for the response; reaching the end means getResult
   * returned normally, and that fails the test.
   */
  private static VueRemoteException thrownBy(ChannelResponse response) {
    try {
      response.getResult(String.class);
    } catch (VueRemoteException e) {
      return e;
    }
    throw new AssertionError("no exception");
  }

  @Test
  public void getResultBranches() throws Exception {
    // The two-argument constructor leaves the result unset, which is not the same as an explicit
    // setResult(null): that one yields null.
    assertEquals("Result not set yet", thrownBy(new ChannelResponse(0, 1)).getMessage());
    ChannelResponse response = new ChannelResponse(0, 1);
    response.setResult(null);
    assertNull(response.getResult(String.class));
    assertEquals("text", new ChannelResponse(0, 1, "text").getResult(String.class));
    VueRemoteException remote = new VueRemoteException("remote");
    assertSame(remote, thrownBy(new ChannelResponse(0, 1, remote)));
    IllegalStateException cause = new IllegalStateException("bad");
    VueRemoteException wrapped = thrownBy(new ChannelResponse(0, 1, cause));
    // Only the text before the first semicolon is compared, since the wrapped message carries more
    // after it.
    assertEquals("Unexpected exception", wrapped.getMessage().split(";")[0]);
    assertSame(cause, wrapped.getDetail());
    // An ObjectID stored as the result but asked for as a String is reported with its number, 7
    // here, in the message.
    assertEquals("Unexpected result: 7", thrownBy(new ChannelResponse(0, 1, new ObjectID(7))).getMessage());
  }

  /**
   * Writes the exception and then a marker string into one stream and reads both back; getting the
   * marker back intact shows that reading the exception took exactly its own bytes.
   */
  private static VueRemoteException roundTrip(VueRemoteException e) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(new Object[] { e, "after" });
    Object[] read = (Object[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("after", read[1]);
    return (VueRemoteException) read[0];
  }

  @Test
  public void remoteExceptionCrossesSerialization() throws Exception {
    VueRemoteException sent = new VueRemoteException("failed", new IllegalArgumentException("bad arg"));
    VueRemoteException read = roundTrip(sent);
    assertEquals(sent.getMessage(), read.getMessage());
    assertEquals(IllegalArgumentException.class, read.getDetail().getClass());
    assertEquals(sent.getDetailStackTrace(), read.getDetailStackTrace());

    // A detail class with no String constructor comes back as a plain Exception that keeps the
    // message, and the stack trace text is still equal.
    sent = new VueRemoteException("failed", new NoStringConstructorException());
    read = roundTrip(sent);
    assertEquals(Exception.class, read.getDetail().getClass());
    assertEquals("lost class", read.getDetail().getMessage());
    assertEquals(sent.getDetailStackTrace(), read.getDetailStackTrace());

    // A VueRemoteException nested as the detail of another is itself restored, with its message
    // starting with the original text.
    read = roundTrip(new VueRemoteException("outer", sent));
    assertEquals("failed", ((VueRemoteException) read.getDetail()).getMessage().split(";")[0]);
    assertNull(roundTrip(new VueRemoteException("plain")).getDetail());
  }
}
