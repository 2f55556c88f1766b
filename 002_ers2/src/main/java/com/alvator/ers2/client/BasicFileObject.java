/*
 * Builds a tree of file objects from a JDOM element tree, one node per element, entirely inside
 * the constructors. Each constructor reads the element's attributes through setValues and then
 * recursively creates one child per child element, passing itself as parent. Because setValues
 * runs before the children are built, a parent's path already exists when each child appends "/"
 * and its own name to it. Lookup by name is a linear scan of the child array.
 */
package com.alvator.ers2.client;

import org.jdom.Element;
import com.alvator.report2.runtime.IFileObject;
import com.alvator.report2.runtime.IFileSystem;

import java.util.List;

public class BasicFileObject implements IFileObject {

    private IFileObject[] m_Children;
    private IFileObject m_Parent;
    private IFileSystem m_FileSystem;
    private long m_LastModified;
    private boolean m_bFolder;
    private boolean m_bData;
    private String m_Name;
    private String m_Path;

    /**
     * Creates a BasicFileObject from an Element.
     *
     * @param fo an Element representing the object
     * @param fs the file system that owns this object
     * @param parentfo the parent of this object
     */
    public BasicFileObject(Element fo, IFileSystem fs, IFileObject parentfo) {
        // m_Parent must be assigned before setValues, because setValues derives the path from the
        // parent's path.
        m_Parent = parentfo;
        m_FileSystem = fs;
        setValues(fo);

        List<Element> list = fo.getChildren();
        int sz = list.size();

        m_Children = new IFileObject[sz];

        for (int i = 0; i < sz; i++) { // build children
            m_Children[i] = new BasicFileObject(list.get(i), fs, this);
        }
    }

    /**
     * Creates a BasicFileObject from an XML document
     *
     * @param rootFO the xml tree representing the object
     * @param fs the file system that this object is rooted at
     */
    public BasicFileObject(Element rootFO, IFileSystem fs) {
        m_FileSystem = fs;
        // A null root gives an object with an empty name whose path and children stay null, so
        // getChildren on it returns null.
        if (rootFO == null) {
            m_Name = "";
            return;
        }
        setValues(rootFO);

        List<Element> list = rootFO.getChildren();
        int sz = list.size();

        m_Children = new IFileObject[sz];

        for (int i = 0; i < sz; i++) { // build children
            m_Children[i] = new BasicFileObject(list.get(i), fs, this);
        }
    }

    private void setValues(Element fo) {
        m_Name = fo.getAttributeValue("name");
        // Only the element's tag decides the kind: a folder tag makes a folder and any other tag
        // makes data, so exactly one of the two flags is true.
        m_bFolder = "folder".equals(fo.getName());
        m_bData = !m_bFolder;

        try {
            // A missing attribute is also caught here, since Long.parseLong(null) throws
            // NumberFormatException; either case stores -1.
            m_LastModified = Long.parseLong(fo.getAttributeValue("lastModified"));
        } catch (NumberFormatException e) {
            m_LastModified = -1;
        }

        if (m_Parent != null) {
            // Example: a parent at /reports and a child named q1.rml give /reports/q1.rml; a root
            // named top gets /top.
            m_Path = m_Parent.getPath() + "/" + m_Name;
        } else {
            m_Path = "/" + m_Name;
        }
    }

    @Override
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

    public String getExtension() {
        // Uses the text after the last dot: archive.tar.gz gives gz, while a name with no dot or
        // ending in a dot gives an empty string.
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

    public IFileSystem getFileSystem() {
        return m_FileSystem;
    }

    public IFileObject getParent() {
        return m_Parent;
    }

    public IFileObject getChild(String name) {
        // Matching is exact and case-sensitive; the first child with that name wins, and null
        // means no match.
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

    public boolean isData() {
        return m_bData;
    }

    public long lastModified() {
        return m_LastModified;
    }

    @Override
    public IFileObject[] getChildren() {
        // Returns the internal array itself, so changes a caller makes to it alter this tree.
        return m_Children;
    }
}
