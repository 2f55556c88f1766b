/* Stand-in for the maker's print library (com.alvator.print): something that can be printed. */
package com.alvator.print;

public interface Printable extends java.awt.print.Printable {
}
