/*
 * Wraps a JDOM document that describes one file system. The root element's configuration,
 * display-name and read-only attributes become the name, display name and read-only flag, and the
 * same root element becomes the root of a BasicFileObject tree built at construction.
 */
package com.alvator.ers2.client;

import org.jdom.Document;
import org.jdom.Element;
import com.alvator.report2.runtime.IFileObject;
import com.alvator.report2.runtime.IFileSystem;

class BasicFileSystem implements IFileSystem {

    private IFileObject m_Root;
    private boolean m_bReadOnly;
    private String m_FileSystemName;
    private String m_DisplayName;

    public BasicFileSystem(Document filesystem) {
        buildFileSystem(filesystem);
    }

    private void buildFileSystem(Document filesystem) {
        Element fs = filesystem.getRootElement();
        m_FileSystemName = fs.getAttributeValue("configuration");
        m_DisplayName = fs.getAttributeValue("display-name");
        // Boolean.parseBoolean is true only for the text true, ignoring case, so a missing or
        // other value means the file system is writable.
        m_bReadOnly = Boolean.parseBoolean(fs.getAttributeValue("read-only"));
        m_Root = new BasicFileObject(fs, this);
    }

    @Override
    public String toString() {
        return "Filesystem:" + m_DisplayName + " , readonly:" + m_bReadOnly;
    }

    public String getFileSystemName() {
        return m_FileSystemName;
    }

    public String getDisplayName() {
        return m_DisplayName;
    }

    @Override
    public IFileObject getRoot() {
        return m_Root;
    }

    public boolean isReadOnly() {
        return m_bReadOnly;
    }
}
