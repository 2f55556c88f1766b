/* Stand-in for the maker's Glint viewer (com.alvator.glint.viewer): a canvas showing a paged document, pages numbered from 1. */
package com.alvator.glint.viewer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface IViewerCanvas {

  void read(File f) throws IOException;

  void read(InputStream is) throws IOException;

  void setObject(Object data);

  void update();

  void first();

  boolean previous();

  boolean next();

  void last();

  boolean gotoPage(int pageNo);

  int getPageCount();

  int getPageNo();
}
