/*
 * Static string helpers: a test for null-or-empty and a split on a single character.
 */
package com.alvator.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * Splits the string at each occurrence of the separator, keeping empty items.
   */
  public static String[] arrayOfSubstrings(String s, char separator) {

    List list = new ArrayList();
    int start = 0;
    int idx;
    // Each separator ends one item. For "a,,b" the result is "a", "", "b". For "" or "a," the
    // final add yields "" as the last item, so the result is never empty.
    while ((idx = s.indexOf(separator, start)) >= 0) {
      list.add(s.substring(start, idx));
      start = idx + 1;
    }
    list.add(s.substring(start));

    String[] ret = new String[list.size()];
    list.toArray(ret);
    return ret;
  }
}
