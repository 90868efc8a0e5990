package com.melsanor.core;

/**
 * An <code>ObjectID</code> represents
 * a global identifier for an object, using a numeric ID.
 * Equality and hashCode are based only on the ID.
 * 
 */
public class ObjectID implements java.io.Serializable {
  static final long serialVersionUID = -8962171102365107155L;
  private long id = 0;
  
  public ObjectID(long id) {
    this.id = id;
  }
  
  public long getID() {
    return id;
  }

  /*
   * @see java.lang.Object#equals(Object)
   */
  public boolean equals(Object obj) {
    return (obj instanceof ObjectID)? (id == ((ObjectID)obj).id): false;
  }

  /**
   * Returns hash code
   * based on ID
   *
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    return (int)(id ^ (id >> 32));
  }
  
  public String toString() {
    return ""+id;
  }
}
