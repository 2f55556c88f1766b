/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package com.alvator.net;

public class NetException extends Exception {

  private static final long serialVersionUID = 1L;

  public NetException(String msg) {
    super(msg);
  }

  public NetException(String msg, Exception cause) {
    super(msg, cause);
  }
}
