/*
 * Writes HTML and inline JavaScript that build a dTree widget listing every report-server file
 * system. writeTree walks each file system's root recursively and emits one rt.add call per folder
 * and per .rml file. Node ids come from a running counter, and the parent id is tracked on the way
 * down. Each report node links to the servlet named in the constructor, with area=workspace and
 * the report's encoded path.
 */
package com.alvator.ers2.servlet.demo;

import com.alvator.report2.runtime.IFileObject;
import com.alvator.report2.runtime.IFileSystem;
import com.alvator.util.URLUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class RepositoryTree
{

    private ERSClientWrapper m_ERWrapper;
    /**
     * Hold the next free dTree node id and the id of the folder currently being written;
     * writeTree(PrintWriter) resets both, and the recursion updates them.
     */
    private int m_Index;
    private int m_ParentIndex;
    private String m_ServletUIName;

    public RepositoryTree(ERSClientWrapper wrapper, String servletUIName)
    {
        m_ERWrapper = wrapper;
        m_ServletUIName = servletUIName;
    }

    public void writeHeader(PrintWriter w) throws IOException
    {
        w.println("<link rel=\"StyleSheet\" href=\"../dtree.css\" type=\"text/css\" />");
        w.println("<script type=\"text/javascript\" src=\"../dtree.js\"></script>");
    }

    public void writeTree(PrintWriter w) throws IOException
    {
        w.println("<div class=\"repository.tree\">");
        w.println("<script type=\"text/javascript\">");
        w.println("<!--");

        w.println("rt = new dTree('rt');");

        w.println("rt.config.inOrder = true;");
        w.println("rt.config.folderLinks = false;");

        // Node 0 is the fixed root, which is why m_Index starts at 1 and m_ParentIndex at 0.
        w.println("rt.add(0,-1,'Elixir Repository');");

        m_Index = 1;
        m_ParentIndex = 0;

        String[] fss = m_ERWrapper.getFileSystems();
        for (int i = 0; i < fss.length; i++)
        {

            IFileSystem fs = m_ERWrapper.getFileSystem(fss[i]);
            if (fs != null)
            {
                writeTree(w, fs.getRoot());
            }
        }

        w.println("document.write(rt);");
        w.println("rt.openAll();");

        w.println("//-->");
        w.println("</script>");
        w.println("</div>");

    }

    protected void writeTree(PrintWriter w, IFileObject fo) throws IOException
    {
        if (fo.isFolder())
        {
            w.println("rt.add(" + m_Index + "," + m_ParentIndex + ",'" + UIEngine.escapeJs(fo.getName()) + "');");

            // The outer parent is saved so that siblings written after this folder go back under
            // it. For example, folder A gets id 1 under 0 and its report gets id 2 under 1, after
            // which the parent returns to 0.
            int parentIndex = m_ParentIndex;
            m_ParentIndex = m_Index;
            m_Index++;

            IFileObject[] fos = fo.getChildren();
            for (int i = 0; i < fos.length; i++)
            {
                writeTree(w, fos[i]);
            }

            m_ParentIndex = parentIndex;
        }
        else if (fo.getName().endsWith(".rml"))
        {

            // Only .rml files are listed; other non-folder entries are skipped and use up no id.
            w.println("rt.add(" + m_Index
                            + ","
                            + m_ParentIndex
                            + ",'"
                            + UIEngine.escapeJs(fo.getName())
                            + "',"
                            + buildLink(fo)
                            + ",'title','workspace','img/template-file.png');");
            m_Index++;
        }
    }

    protected String buildLink(IFileObject fo)
    {
        return "'" + m_ServletUIName + "?area=workspace&report=" + URLUtil.encodePath(fo.getPath()) + "'";
    }

}
