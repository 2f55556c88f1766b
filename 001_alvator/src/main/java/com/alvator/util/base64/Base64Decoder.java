package com.alvator.util.base64;

import java.util.Base64;

public class Base64Decoder {

  /**
   * Decodes base64 text; line breaks in it are ignored.
   */
  public static byte[] decode(String s) {
    return Base64.getMimeDecoder().decode(s);
  }
}
