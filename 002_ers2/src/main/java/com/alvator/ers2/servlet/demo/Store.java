/*
 * Serves files from a store folder under the web application's temporary directory, the same
 * folder StoreBuilder fills with unzipped render output. A GET whose URI starts with
 * StoreBuilder.CACHE_URL is mapped onto that folder. Missing paths, and paths that resolve outside
 * the folder, get 404. A directory holding index.html or index.xhtml is redirected to that page,
 * other directories get a plain link listing, and files are streamed with a MIME type chosen from
 * their extension.
 */
package com.alvator.ers2.servlet.demo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Store extends HttpServlet
{
    /**
     * Static, so all instances of this servlet share it, and m_StoreInit lets only the first init
     * create the folder.
     */
    private static File m_StoreDirectory;
    private static boolean m_StoreInit;

    public void init()
    {
        WebUtil.init();
        ServletContext cxt = getServletContext();
        if (!m_StoreInit)
        {
            File dir = (File) cxt.getAttribute("javax.servlet.context.tempdir");
            m_StoreDirectory = new File(dir, "store");
            m_StoreDirectory.mkdirs();
            m_StoreInit = true;
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String uri = request.getRequestURI();
        m_Log.debug("request uri: " + uri);

        // Nothing is written for a URI outside CACHE_URL.
        if (uri.startsWith(StoreBuilder.CACHE_URL))
        {
            // strip our servlet name
            uri = uri.substring(StoreBuilder.CACHE_URL.length());

            // Decoding happens after the prefix is stripped, so an encoded character in the report
            // path, such as %20, becomes a real file name character.
            uri = URLDecoder.decode(uri, "UTF-8");

            // See if it's pointing to a directory
            File f = new File(m_StoreDirectory, uri);

            // only what the store holds
            if (!f.exists() || !f.getCanonicalFile().toPath().startsWith(m_StoreDirectory.getCanonicalFile().toPath()))
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            if (f.isDirectory())
            {
                // index.html wins over index.xhtml when both exist, and the redirect keeps the
                // decoded uri so that the browser asks again through this servlet.
                File htmlIndex = new File(f, "index.html");
                File xhtmlIndex = new File(f, "index.xhtml");
                if (htmlIndex.exists())
                {
                    String url = StoreBuilder.CACHE_URL + uri + "/index.html";
                    url = response.encodeRedirectURL(url);
                    response.sendRedirect(url);
                    return;
                }
                else if (xhtmlIndex.exists())
                {
                    String url = StoreBuilder.CACHE_URL + uri + "/index.xhtml";
                    url = response.encodeRedirectURL(url);
                    response.sendRedirect(url);
                    return;
                }
            }

            // Reached for directories that have no index page, and for plain files.
            if (f.isDirectory())
            {
                replyDir(f, response);
            }
            else
            {
                replyFile(f, response);
            }
        }
    }

    private void replyFile(File f, HttpServletResponse response) throws ServletException, IOException
    {
        m_Log.debug("Reading from store: " + f.getAbsolutePath());
        String ext = getExtension(f.getName());
        String mimeType = WebUtil.getMimeType(ext);
        m_Log.debug("Returning mimeType " + mimeType + "(ext=" + ext + ")");
        response.setContentType(mimeType);
        ServletOutputStream os = response.getOutputStream();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(f);
            copy(fis, os);
            // Closing the servlet stream ends the response once the whole file has been copied.
            os.close();
        } finally
        {
            if (fis != null)
            {
                fis.close();
            }
        }
    }

    private void replyDir(File dir, HttpServletResponse response) throws ServletException, IOException
    {
        String dirName = dir.getName();
        PrintWriter pw = response.getWriter();
        pw.println("<html><body>");
        String[] files = dir.list();
        for (int i = 0; i < files.length; i++)
        {
            // Links are relative to the request URL: for a request to .../store/ABC, the link
            // ABC/x resolves to .../store/ABC/x.
            pw.println("<a href=\"" + dirName + "/" + files[i] + "\">" + files[i] + "</a><br>");
        }
        pw.println("</body></html>");
    }

    // /////// PRIVATE methods //////////////
    private static String getExtension(String uri)
    {
        // Uses only the part after the last dot, so report.html gives html and a.b.png gives png,
        // and a name with no dot gives an empty string.
        int idx = uri.lastIndexOf('.');
        if (idx >= 0)
        {
            return uri.substring(idx + 1);
        }
        return "";
    }

    private static void copy(InputStream is, OutputStream os) throws IOException
    {
        byte[] buff = new byte[10240];
        while (true)
        {
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so len <= 0
            // means the copy is done.
            int len = is.read(buff);
            if (len <= 0)
            {
                return;
            }
            os.write(buff, 0, len);
        }
    }

    private static final Logger m_Log = Logger.getLogger(Store.class);
}
