/* Stand-in for the maker's Glint viewer (com.alvator.glint.viewer). */
package com.alvator.glint.viewer;

public interface Zoomable {

  void setZoomPercent(int percent);
}
