/* Stand-in for the maker's application launcher (com.alvator.arch): only what this client calls. */
package com.alvator.arch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class ArchLauncher {

  /**
   * The Elixir home folder: the system property "elixir.home", else the current folder.
   */
  public static File getHome() {
    return new File(System.getProperty("elixir.home", ".")).getAbsoluteFile();
  }

  /**
   * Adds each jar of the folder to the list, in the order of their names.
   */
  public static void buildURLs(File dir, List<URL> list) throws MalformedURLException {
    File[] files = dir.listFiles();
    if (files == null) return;
    Arrays.sort(files);
    for (File f : files) {
      if (f.isFile() && f.getName().endsWith(".jar")) {
        list.add(f.toURI().toURL());
      }
    }
  }
}
