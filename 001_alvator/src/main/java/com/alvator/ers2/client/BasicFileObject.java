/*
 * Builds a read-only tree of file and folder nodes from a JDOM element hierarchy, with one node
 * per element, created recursively during construction. Each node's path is its parent's path plus
 * "/" and its name, so the parent is set first and the children are built last.
 */
package com.alvator.ers2.client;

import com.alvator.report2.runtime.IFileObject;
import com.alvator.report2.runtime.IFileSystem;

import java.util.List;

import org.jdom.Element;

public class BasicFileObject implements IFileObject {

	private IFileObject m_Children[];

	private IFileObject m_Parent;

	private IFileSystem m_FileSystem;

	private long m_LastModified;

	private boolean m_bFolder;

	private boolean m_bData;

	private String m_Name;

	private String m_Path;

	/**
	 * Constructor with a xml file object element
	 * 
	 * @param fo
	 *            xml file object element
	 * @param fs
	 *            file system
	 * @param parentfo
	 *            parent file object
	 */
	public BasicFileObject(Element fo, IFileSystem fs, IFileObject parentfo) {
		// setValues derives the path from m_Parent, so the parent must be assigned before it runs.
		m_Parent = parentfo;
		m_FileSystem = fs;

		setValues(fo);

		// Children are built after setValues so that each child can read this node's finished
		// path.
		List list = fo.getChildren();
		int sz = list.size();
		m_Children = new IFileObject[sz];
		for (int i = 0; i < sz; i++) {
			m_Children[i] = new BasicFileObject(
					(Element) list.get(i), fs, this);
		}
	}

	/**
	 * Constructor with root file object element
	 * 
	 * @param rootFO
	 *            xml root file object element
	 * @param fs
	 *            file system
	 */
	public BasicFileObject(Element rootFO, IFileSystem fs) {
		m_FileSystem = fs;

		// A null element yields an empty-named node and no values are read from XML.
		if (rootFO == null) {
			m_Name = "";
			return;
		}
		setValues(rootFO);

		List list = rootFO.getChildren();
		int sz = list.size();
		m_Children = new IFileObject[sz];
		for (int i = 0; i < sz; i++) {
			m_Children[i] = new BasicFileObject(
					(Element) list.get(i), fs, this);
		}
	}

	private void setValues(Element fo) {
		m_Name = fo.getAttributeValue("name");
		// Only elements named "folder" are folders; every other element name counts as data.
		m_bFolder = "folder".equals(fo.getName());
		m_bData = !m_bFolder;

		try {
			// A missing attribute also lands here, because Long.parseLong throws
			// NumberFormatException on null; -1 then stands for an unknown time.
			m_LastModified = Long.parseLong(fo.getAttributeValue("lastModified"));
		} catch (NumberFormatException e) {
			m_LastModified = -1L;
		}

		// For example, parent path "/reports" and name "q1.xml" give "/reports/q1.xml", and a root
		// named "fs" gets "/fs".
		if (m_Parent != null) {
			m_Path = m_Parent.getPath() + "/" + m_Name;
		} else {
			m_Path = "/" + m_Name;
		}
	}

	public String toString() {
		String type = "";
		if (m_bData) {
			type = "data";
		} else if (m_bFolder) {
			type = "folder";
		}
		return "FileObject:" + m_Name + ", path:" + m_Path + ", type:" + type;
	}

	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public String getExtension() {
		// Takes the text after the last dot, so "a.b.xml" gives "xml" and a name without a dot
		// gives an empty string.
		int idx = m_Name.lastIndexOf('.');
		if (idx >= 0) {
			return m_Name.substring(idx + 1);
		}
		return "";
	}

	@Override
	public String getPath() {
		return m_Path;
	}

	@Override
	public IFileSystem getFileSystem() {
		return m_FileSystem;
	}

	@Override
	public IFileObject getParent() {
		return m_Parent;
	}

	@Override
	public IFileObject getChild(String name) {
		// Returns the first child whose name matches exactly, or null if none does.
		for (int i = 0; i < m_Children.length; i++) {
			if (m_Children[i].getName().equals(name)) {
				return m_Children[i];
			}
		}
		return null;
	}

	@Override
	public boolean isFolder() {
		return m_bFolder;
	}

	@Override
	public boolean isData() {
		return m_bData;
	}

	@Override
	public long lastModified() {
		return m_LastModified;
	}

	/**
	 * This method get the children file objects
	 * 
	 * @return the children file objects
	 */
	@Override
	public IFileObject[] getChildren() {
		return m_Children;
	}
}
