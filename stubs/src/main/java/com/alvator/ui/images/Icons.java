/* Stand-in for the maker's icon set (com.alvator.ui.images): blank placeholder icons. */
package com.alvator.ui.images;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons {

  public static final Icon OPEN = blank();
  public static final Icon PRINT = blank();

  private static Icon blank() {
    return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
  }
}
