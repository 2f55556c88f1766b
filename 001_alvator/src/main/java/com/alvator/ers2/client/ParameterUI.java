package com.alvator.ers2.client;

public class ParameterUI {

  public static int getParamCount(Parameter[] params) {

    int count = 0;
    for (int i = 0; i < params.length; i++) {
      if (!ignoreParam(params[i]))
        count++;
    }
    return count;
  }

  /**
   * Parameters named under "elixir.report.ds." or typed "data", in any case, are skipped. A null
   * name throws, but a null type does not.
   */
  public static boolean ignoreParam(Parameter p) {

    boolean ignore = false;
    ignore |= p.getName().startsWith("elixir.report.ds.");

    if (!ignore)
      ignore |= "data".equalsIgnoreCase(p.getType());
    return ignore;
  }

  /**
   * "choice(a,b\,c)" gives ["a", "b,c"]. A leading comma never splits, and split drops trailing
   * empty items.
   */
  public static String[] getChoices(String choice) {

    //  chop off choice(...) wrapper, leaving just the comma-separated items
    choice = choice.trim();
    if (choice.startsWith("choice(")) choice = choice.substring(7);
    if (choice.endsWith(")")) choice = choice.substring(0, choice.length() - 1);

    //  split items at comma (can use "\," to insert literal comma)
    String[] ret = choice.split("(?<=[^\\\\])[\\,]");

    //  remove escape characters from the items
    for (int i = 0; i < ret.length; i++)
      ret[i] = ret[i].replaceAll("[\\\\](.)", "$1");

    return ret;
  }

  public static String getFormat(String format) {
    format = format.trim();
    if (format.startsWith("date(")) format = format.substring(5);
    // The ")" is stripped even without the "date(" prefix, e.g. "date(dd.MM.yyyy)" gives
    // "dd.MM.yyyy".
    if (format.endsWith(")")) format = format.substring(0, format.length() - 1);
    return format;
  }
}
