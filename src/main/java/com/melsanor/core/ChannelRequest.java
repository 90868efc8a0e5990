package com.melsanor.core;

/**
 * Generic data structure class passed from the remote client to the server
 * thru the bridge.
 * 
 */
public class ChannelRequest implements java.io.Serializable {
  static final long serialVersionUID = 3522859469702679645L;
  
  public static final int CID_VCET = 0;

  public static final int CID_COLLABORATION = 1;

  /** Number of defined channels */
  public static final int NUM_CHANNELS = 2;

  private int m_channelID;
  private long m_requestID;
  private ObjectID m_objectID; // May be null
  private String m_method;
  private Object[] m_parameters; // Arguments to the method
  private boolean m_syncronous;

  public ChannelRequest(int channelID, long requestID, ObjectID objectID,
      String method, Object[] parameters, boolean syncronous) {
    m_channelID = channelID;
    m_requestID = requestID;
    m_objectID = objectID;
    m_method = method;
    m_parameters = parameters;
    m_syncronous = syncronous;
  }

  public int getChannelID() {
    return m_channelID;
  }

  public long getRequestID() {
    return m_requestID;
  }

  public ObjectID getObjectID() {
    return m_objectID;
  }

  public String getMethod() {
    return m_method;
  }

  public Object[] getParameters() {
    return m_parameters;
  }

  /**
   * Call has been made synchronously, therefore results will be returned
   */
  public boolean isSynchronous() {
    return m_syncronous;
  }
}
