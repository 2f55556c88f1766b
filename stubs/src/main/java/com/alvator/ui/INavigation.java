/* Stand-in for the maker's UI library (com.alvator.ui): page navigation, pages numbered from 1. */
package com.alvator.ui;

public interface INavigation {

  void first();

  boolean previous();

  boolean next();

  void last();

  boolean gotoPage(int pageNo);

  int getPageCount();

  int getPageNo();
}
