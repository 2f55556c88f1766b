/* Stand-in for the maker's application framework (com.alvator.arch): only what this client calls. */
package com.alvator.arch;

import java.awt.Image;

public interface IApplication {

  String getId();

  String getTitle();

  String getBuild();

  String getCopyright();

  Image getFrameIcon();

  Image getSplashImage();
}
