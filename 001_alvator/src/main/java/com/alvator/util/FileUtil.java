/*
 * Static helpers for files and streams: resolving a path string to a File, building file: URLs,
 * splitting and replacing extensions, copying streams and loading whole files as text or bytes.
 * getFile applies fixPath before fixSlashes, so a home-relative path gets its separators
 * normalised in the same pass. The stream copiers neither close nor flush-close the streams they
 * are given; callers own them, while the file-based methods open and close their own streams.
 */
package com.alvator.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class FileUtil {

  private final static int BUFFSZ = 8192;

  /**
   * With elixir.home "/opt/e" on a Unix system, "./x/y" becomes "/opt/e/x/y"; paths not starting
   * with a dot only have their slashes adjusted.
   */
  public static File getFile(String s) {
    s = fixPath(s);
    s = fixSlashes(s);
    return new File(s);
  }

  /**
   * On Windows, directory "C:\a\b" becomes "file:/C:/a/b/"; files get no trailing slash.
   */
  public static String asURL(File f) {
    return "file:" + slashify(f.getAbsolutePath(), f.isDirectory());
  }

  /**
   * Strips only the last extension, so "a.b.txt" gives "a.b" and a name with no dot comes back
   * whole.
   */
  public static String getName(String f) {
    int idx = f.lastIndexOf('.');
    if (idx < 0) return f;
    return f.substring(0, idx);
  }

  /**
   * Builds the path only; nothing is created on disk.
   */
  public static File getTempFile(String name) {
    File f = new File(System.getProperty("java.io.tmpdir"));
    return new File(f, name);
  }

  public static long copy(String fileFrom, String fileTo) throws IOException {

    FileInputStream fis = null;
    FileOutputStream fos = null;

    try {
      fis = new FileInputStream(fileFrom);
      fos = new FileOutputStream(fileTo);
      return copyStream(fis, fos);
    } finally {
      if (fis != null) fis.close();
      if (fos != null) fos.close();
    }
  }

  public static long copy(InputStream from, String fileTo) throws IOException {

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(fileTo);
      return copyStream(from, fos);
    } finally {
      if (fos != null) fos.close();
    }
  }

  /**
   * "a.b.txt" gives "txt"; a name with no dot gives "" and a trailing dot also gives "".
   */
  public static String getExtension(String filename) {

    int idx = filename.lastIndexOf('.');
    if (idx >= 0)
      return filename.substring(idx + 1);
    else
      return "";
  }

  /**
   * Replaces the last extension: ("r.xml", "pdf") and ("r.xml", ".pdf") both give "r.pdf", while
   * an empty ext gives "r".
   */
  public static String setExtension(String filename, String ext) {

    int idx = filename.lastIndexOf('.');
    if (idx >= 0) filename = filename.substring(0, idx);

    if (ext.startsWith("."))
      return filename + ext;
    else if (ext.length() > 0)
      return filename + '.' + ext;
    else
      return filename;
  }

  /**
   * Reads until read reports end of stream and returns the number of bytes copied, e.g. 20000
   * bytes take three reads of up to 8192.
   */
  public static long copyStream(InputStream is, OutputStream os) throws IOException {

    long total = 0;
    byte[] b = new byte[BUFFSZ];

    while (true) {
      int count = is.read(b);
      if (count <= 0) break;

      os.write(b, 0, count);
      total += count;
    }
    return total;
  }

  /**
   * Each line is rewritten with println, so line endings become the platform separator and the
   * last line always ends with one; the writer is flushed but not closed.
   */
  public static void copyStream(Reader read, Writer write, boolean trim) throws IOException {

    BufferedReader br = new BufferedReader(read);
    PrintWriter pw = new PrintWriter(new BufferedWriter(write));

    String line;
    while ((line = br.readLine()) != null) {
      if (trim) {
        line = line.trim();
      }

      pw.println(line);
    }
    pw.flush();
  }

  /**
   * Decodes with the platform default charset and rebuilds lines with the platform separator, so
   * the result can differ from the file's bytes.
   */
  public static String load(File file) throws IOException {

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    InputStream is = null;
    try {
      is = new FileInputStream(file);
      BufferedReader br = new BufferedReader(new InputStreamReader(is));

      String line;
      while ((line = br.readLine()) != null) {
        pw.println(line);
      }
    } finally {
      if (is != null) is.close();
    }

    return sw.toString();
  }

  /**
   * Loads the whole file into memory via copyStream; an empty file gives a zero-length array.
   */
  public static byte[] loadBytes(File file) throws IOException {

    FileInputStream fis = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try {
      fis = new FileInputStream(file);
      copyStream(fis, baos);
    } finally {
      if (fis != null) fis.close();
    }
    return baos.toByteArray();
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static String fixSlashes(String s) {

    // Converts every slash to the platform separator, so mixed "a/b\c" becomes uniform on either
    // system.
    if (s == null)
      return null;
    else if (File.separatorChar == '\\')
      return s.replace('/', '\\');
    else if (File.separatorChar == '/')
      return s.replace('\\', '/');
    else
      return s;
  }

  private static String fixPath(String s) {

    // With home "/opt/e", "." maps to "/opt/e" itself and "../x" to "/opt/e/../x".
    if (s != null && s.startsWith(".")) {
      //  relative path, assume relative to the "elixir.home" system property (if set).

      String elixirHome = System.getProperty("elixir.home");

      if (elixirHome != null) {
        //  "./x" drops the dot; "../x" and ".x" stay whole below the home
        String rest = s.substring(1);
        if (rest.length() > 0 && rest.charAt(0) != '/' && rest.charAt(0) != '\\') {
          rest = "/" + s;
        }
        s = elixirHome + rest;
      }
    }
    return s;
  }

  private static String slashify(String path, boolean isDirectory) {

    String p = path;

    //  make sure all separators are forward slashes
    if (File.separatorChar != '/') {
      // Only needed where the separator is not already a forward slash, such as Windows.
      p = p.replace(File.separatorChar, '/');
    }

    //  must begin with a single slash
    if (!p.startsWith("/")) {
      // A Windows path like "C:/a" has no leading slash and becomes "/C:/a", so "file:" is
      // followed by a slash.
      p = "/" + p;
    }

    //  if target is a directory, make sure path ends in a slash
    if (!p.endsWith("/") && isDirectory) {
      p = p + "/";
    }

    return p;
  }

}
