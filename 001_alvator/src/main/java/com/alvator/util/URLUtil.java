/*
 * Builds a URL path from a raw path by encoding each '/'-separated segment on its own, so the
 * slashes survive as separators.
 */
package com.alvator.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtil {

  /**
   * Percent-encodes (UTF-8) each segment of a path, keeping the '/' separators.
   */
  public static String encodePath(String path) {

    StrBuffer sb = new StrBuffer();
    int start = 0;
    while (true) {
      int idx = path.indexOf('/', start);
      // When no '/' remains, the rest of the path is the last segment; a trailing '/' therefore
      // yields a final empty segment and keeps the slash.
      String segment = idx < 0 ? path.substring(start) : path.substring(start, idx);
      try {
        // URLEncoder does form encoding, turning spaces into '+'. A literal '+' was already
        // encoded to %2B, so replacing '+' only touches spaces: "a b/c+d" becomes "a%20b/c%2Bd".
        sb.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
      } catch (UnsupportedEncodingException ex) {
        throw new IllegalStateException(ex);
      }
      if (idx < 0) break;
      sb.append('/');
      start = idx + 1;
    }
    return sb.toString();
  }
}
