/*
 * Tests FileUtil's copying and loading of files, its extension and name helpers, and its
 * resolution of relative paths against the home directory taken from a system property.
 */
package com.alvator.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void copiesAndLoads() throws Exception {
    File from = tmp.newFile("a.txt");
    try (FileOutputStream os = new FileOutputStream(from)) {
      os.write("one\ntwo\n".getBytes());
    }
    File to = new File(tmp.getRoot(), "b.txt");
    // copy returns the number of bytes copied: "one\ntwo\n" is 8 bytes.
    assertEquals(8, FileUtil.copy(from.getPath(), to.getPath()));
    File to2 = new File(tmp.getRoot(), "c.txt");
    try (FileInputStream is = new FileInputStream(to)) {
      FileUtil.copy(is, to2.getPath());
    }
    // load joins lines with the platform line separator, so "\n" becomes System.lineSeparator();
    // loadBytes returns the bytes unchanged.
    assertEquals("one" + System.lineSeparator() + "two" + System.lineSeparator(), FileUtil.load(to2));
    assertArrayEquals("one\ntwo\n".getBytes(), FileUtil.loadBytes(to2));
  }

  @Test
  public void handlesExtensions() {
    // Dots in directory names are ignored, and a name without a dot gives an empty extension.
    assertEquals("rml", FileUtil.getExtension("/a.b/Sales.rml"));
    assertEquals("", FileUtil.getExtension("Sales"));
    // The new extension is taken with or without its leading dot; an empty one just removes the
    // old extension.
    assertEquals("Sales.pdf", FileUtil.setExtension("Sales.rml", ".pdf"));
    assertEquals("Sales.pdf", FileUtil.setExtension("Sales.rml", "pdf"));
    assertEquals("Sales", FileUtil.setExtension("Sales.rml", ""));
    assertEquals("Sales", FileUtil.getName("Sales.rml"));
  }

  @Test
  public void resolvesPathsAgainstElixirHome() throws Exception {
    System.setProperty("elixir.home", "/opt/elixir");
    try {
      // A path starting with "./" or "../" is joined under the home directory, and backslashes
      // become separators; an absolute path is returned unchanged.
      assertEquals(new File("/opt/elixir/lib/x.jar"), FileUtil.getFile("./lib\\x.jar"));
      assertEquals(new File("/abs/x.jar"), FileUtil.getFile("/abs/x.jar"));
      assertEquals(new File("/opt/elixir/../x.jar"), FileUtil.getFile("../x.jar"));
    } finally {
      // Cleared in finally so the property can't leak into other tests when an assertion fails.
      System.clearProperty("elixir.home");
    }
    // Without the property, a relative path is left as it is.
    assertEquals(new File("./x"), FileUtil.getFile("./x"));
    File dir = tmp.newFolder("d");
    // A directory's URL ends with '/'.
    assertEquals("file:" + dir.getAbsolutePath() + "/", FileUtil.asURL(dir));
  }
}
