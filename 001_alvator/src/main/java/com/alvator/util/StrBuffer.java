/*
 * Wraps a StringBuilder whose append methods each return this so calls can be chained; toString
 * returns the text built so far.
 */
package com.alvator.util;

/**
 * An unsynchronised string builder.
 */
public class StrBuffer {

  public StrBuffer append(char c) {
    m_Buffer.append(c);
    return this;
  }

  public StrBuffer append(int i) {
    m_Buffer.append(i);
    return this;
  }

  public StrBuffer append(String s) {
    m_Buffer.append(s);
    return this;
  }

  public StrBuffer append(Object o) {
    m_Buffer.append(o);
    return this;
  }

  public String toString() {
    return m_Buffer.toString();
  }

  /**
   * Initialised at declaration, so every append works right after construction.
   */
  private StringBuilder m_Buffer = new StringBuilder();
}
