package com.alvator.ers2.client;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it.
 */
public class DevNull extends OutputStream {

  public void write(int b) {
  }

  public void write(byte[] b, int off, int len) {
  }
}
