package com.melsanor.core;

/**
 * Generic data structure class passed back from the vcet server to the
 * remote client.
 */
public class ChannelResponse implements java.io.Serializable {
  static final long serialVersionUID = 3675963539116703748L;
  private int m_channelID;
  private long m_requestID;
  // The result of the operation, if not an error
  // Possibly an Exception if an error occured.
  private Object m_result;
  private boolean m_set;

  public ChannelResponse(int channelID, long requestID) {
    this(channelID, requestID, null);
  }

  public ChannelResponse(int channelID, long requestID, Object result) {
    m_channelID = channelID;
    m_requestID = requestID;
    if (result != null) {
      setResult(result);
    }
  }

  public int getChannelID() {
    return m_channelID;
  }

  public long getRequestID() {
    return m_requestID;
  }

  public Object getResult() {
    return m_result;
  }

  /**
   * Get the server result.  If the result is unexpectedly an exception then
   * throw the exception
   */
  public Object getResult(Class type) throws VueRemoteException {
    if (!isResultSet()) {
      throw new VueRemoteException("Result not set yet");
    }
    Object result = getResult();
    if (result == null) {
      return null;
    }
    if (type.isInstance(result)) {
      return result; // Expected result
    }
    //
    // Check for unexpected exception result
    //
    if (result instanceof VueRemoteException) {
      throw (VueRemoteException)result;
    } else if (result instanceof Throwable) {
      throw new VueRemoteException("Unexpected exception",(Throwable)result);
    } else {
      throw new VueRemoteException("Unexpected result: "+ result);
    }
  }

  /**
   * A result is a set object or throwable
   */
  public boolean isResultSet() {
    return m_set;
  }

  /**
   * Allow for null results to be set
   */
  public void setResult(Object result) {
    setResult(result,true);
  }

  /**
   * Sets the result and whether it counts as set
   */
  public void setResult(Object result, boolean set) {
    m_result = result;
    m_set = set;
  }

  public String toString() {
    return "ChannelResponse channel: "+m_channelID+", request: "+m_requestID+", result: "+m_result+", set: "+m_set;
  }

}
