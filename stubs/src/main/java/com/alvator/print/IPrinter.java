/* Stand-in for the maker's print library (com.alvator.print). */
package com.alvator.print;

import java.awt.Frame;
import java.util.Properties;

public interface IPrinter {

  void print(Printable p, Properties props, Frame frame);
}
