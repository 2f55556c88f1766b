/*
 * A named file system exposing its root node, a display name and whether it is read-only.
 */
package com.alvator.report2.runtime;

public interface IFileSystem {
  String getFileSystemName();

  String getDisplayName();

  IFileObject getRoot();

  boolean isReadOnly();
}
