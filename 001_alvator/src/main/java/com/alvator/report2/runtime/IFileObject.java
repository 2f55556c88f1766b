/*
 * One node of a hierarchical file system, reached from its root and navigated by parent, child
 * path or children list, with name, extension, path and modification time.
 */
package com.alvator.report2.runtime;

public interface IFileObject {
  String getName();

  String getExtension();

  String getPath();

  IFileSystem getFileSystem();

  IFileObject getParent();

  IFileObject getChild(String path);

  boolean isFolder();

  boolean isData();

  long lastModified();

  IFileObject[] getChildren();
}
