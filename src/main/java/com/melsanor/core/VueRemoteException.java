package com.melsanor.core;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A <code>VueRemoteException</code> is the common 
 * superclass for remote exceptions. A <code>VueRemoteException</code> can contain
 * information about another exception, referred to as the
 * "detail exception" or else message, detail or
 * stack trace, containing the stack trace of
 * that exception.
 */
public class VueRemoteException extends IOException implements Externalizable {
  static final long serialVersionUID = 8985245043182229306L;
  /**
   * Constructs a <code>VueRemoteException</code> with no specified 
   * detail message.
   */
  public VueRemoteException() {
    this(null);
  }

  /**
   * Constructs a <code>VueRemoteException</code> with the specified 
   * detail message.
   */
  public VueRemoteException(String s) {
    this(s, null);
  }

  /**
   * Constructs a <code>VueRemoteException</code> with the specified
   * detail message, and with an embedded exception that
   * prompted this <code>VueRemoteException</code>.
   * The stack trace of the detail exception is saved
   * for later retrieval by the
   * {@link #getDetailStackTrace() getDetailStackTrace} method.
   */
  public VueRemoteException(String s, Throwable cause) {
    message = s;
    this.detail = cause;
    if (detail != null) {
      detailStackTrace = getDetailStackTrace(detail);
    } 
  }

  /** the detail message Throwable. */
  private Throwable detail = null;
  private String message = null;
  private String detailStackTrace = null;
  
  /**
   * Produces the message and detail stack trace, including the
   * message, of the detail exception.
   */
  private String getDetailStackTrace(Throwable detail) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    this.detail.printStackTrace(pw);
    pw.close();
    return sw.toString();
  }

  /**
   * Returns the detail exception.
   */
  public Throwable getDetail() {
    return detail;
  }

  /** 
   * Returns the detail message, including the message from
   * the detail exception (if any).
   */
  public String getMessage() {
    String s = message;
    if (detail != null) {
      s = s + "; nested exception is: \n\t" + detail.toString();
    }
    return s;
  }

  /** 
   * Returns the detail stack trace, including the message from
   * the detail exception (if any).
   */
  public String getDetailStackTrace() {
    return detailStackTrace;
  }

  /** Return true if throwable points to a VueRemoteException and the
    * detail of that exception is non-null. */
  private boolean hasDetail(Throwable throwable) {
    return (throwable instanceof VueRemoteException) ? ((VueRemoteException)throwable).detail != null : false;
  }

  /**
   * Writes the details of this exception to the stream.
   * to be used in a custom serialization (RMI Marshalling)
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    // Only send the details of the nested exception.
    out.writeObject(message);
    if (detail != null && !hasDetail(detail)) {
      out.writeObject(detail.getClass().getName());
      out.writeObject(detail.getMessage());
      out.writeObject(detailStackTrace);
    } else {
      out.writeObject(detail);
    }
  }

  /**
   * Reads the details of this exception from the stream.
   * to be used in a custom serialization (RMI Marshalling)
   */
  public void readExternal(ObjectInput in)
      throws IOException, ClassNotFoundException {
    message = (String) in.readObject();
    Object o = in.readObject();
    if (o != null && !(o instanceof Throwable)) {
      // We have a class name.  Try to rebuild this exception object
      // from the string passed in.
      String className = (String)o;
      String detailMessage = (String)in.readObject();
      detailStackTrace = (String) in.readObject();
      Throwable newDetail = null;
      try {
        Class cls = Class.forName(className);
        // Only exception classes may be instantiated from the stream.
        if (!Throwable.class.isAssignableFrom(cls)) {
          throw new ClassCastException(className + " is not a Throwable");
        }

        // Note : use this more expensive method rather than 
        // Class.newInstance, which uses the no-arg constructor that will fail.
        // also assume that there is a constructor that takes a String.
        Class[] constructorArgTypes = new Class[1];
        constructorArgTypes[0] = Class.forName("java.lang.String");
        java.lang.reflect.Constructor ctor = cls.getConstructor(constructorArgTypes);
        Object[] ctorargs = new Object[1];
        ctorargs[0] = detailMessage;
        newDetail = (Throwable)ctor.newInstance(ctorargs);
      }
      catch (Throwable e) {
        // Problem rebuilding exception.  All we can really do is print it
        // and continue if possible.
        e.printStackTrace();
      }
      if (newDetail != null) {
        detail = newDetail;
      } else {
        // Failed to find a class to rebuild the detailed exception.
        // Register a plain Exception as substitute.
        detail = new Exception(detailMessage);
      }
    } else {
      // Get the exception normally.
      detail = (Throwable) o;
    }
  }
}
