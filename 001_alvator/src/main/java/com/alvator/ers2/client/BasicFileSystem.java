/*
 * Turns a JDOM filesystem document into a file system. The root element's attributes supply the
 * name, display name and read-only flag, and the root element itself becomes the root file object,
 * whose child elements form the top-level entries.
 */
package com.alvator.ers2.client;

import com.alvator.report2.runtime.IFileObject;
import com.alvator.report2.runtime.IFileSystem;

import org.jdom.Document;
import org.jdom.Element;

class BasicFileSystem implements IFileSystem {

	private IFileObject m_Root;

	private boolean m_bReadOnly;

	private String m_FileSystemName;

	private String m_DisplayName;

	/**
	 * Constructor with the xml document of filesystem
	 * 
	 * @param filesystem
	 *            xml document of filesystem
	 */
	public BasicFileSystem(Document filesystem) {
		buildFileSystem(filesystem);
	}

	private void buildFileSystem(Document filesystem) {

		Element fs = filesystem.getRootElement();

		m_FileSystemName = fs
				.getAttributeValue("configuration");
		m_DisplayName = fs
				.getAttributeValue("display-name");
		m_bReadOnly = parseBoolean(fs
				.getAttributeValue("read-only"));

		// Passing this as the file system lets every node in the tree report its owner.
		m_Root = new BasicFileObject(fs, this);
	}

	public String toString() {
		return "Filesystem:" + m_DisplayName + " , readonly:" + m_bReadOnly;
	}

	@Override
	public String getFileSystemName() {
		return m_FileSystemName;
	}

	@Override
	public String getDisplayName() {
		return m_DisplayName;
	}

	@Override
	public IFileObject getRoot() {
		return m_Root;
	}

	@Override
	public boolean isReadOnly() {
		return m_bReadOnly;
	}

	private boolean parseBoolean(String value) {
		// Only "true" in any letter case gives true; null or any other text gives false.
		if (value != null && value.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

}
