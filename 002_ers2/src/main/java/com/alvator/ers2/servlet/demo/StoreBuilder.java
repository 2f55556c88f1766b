/*
 * Renders a report into a zip file under the shared store folder, unpacks it beside the zip,
 * deletes the zip and redirects the browser to the unpacked folder, which the Store servlet then
 * serves. doGet accepts only MIME types that WebUtil.isRedirect approves, read from the mime-type
 * attribute that StreamingEngine sets before forwarding here. Output names combine the session id,
 * the current time in milliseconds and the thread id. getFileDir, unzip and getCacheURL each
 * rebuild part of that name, so they must stay in step.
 */
package com.alvator.ers2.servlet.demo;

import com.alvator.report2.runtime.IJobInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class StoreBuilder extends HttpServlet
{
    /**
     * A servlet path prefix shared with Store, which strips it to find files under the store
     * folder.
     */
    public static final String CACHE_URL = "/RepertoireDemoServlet/store";

    protected ERSClientWrapper m_EREngine;

    /**
     * The same store folder that Store reads; only the first init creates it.
     */
    protected static File m_CacheRootStoreDirectory;
    private static boolean m_CacheEngineInit;

    public void init() throws ServletException
    {
        WebUtil.init();
        m_EREngine = new ERSClientWrapper(m_Log);
        ServletContext cxt = getServletContext();
        try
        {
            if (!m_CacheEngineInit)
            {
                File dir = (File) cxt.getAttribute("javax.servlet.context.tempdir");
                m_CacheRootStoreDirectory = new File(dir, "store");
                m_CacheRootStoreDirectory.mkdirs();
                m_CacheEngineInit = true;
            }
        } catch (Exception e)
        {
            cxt.log("Cache unable to init()", e);
            m_Log.error("Cache unable to init()", e);
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Read as an attribute rather than a parameter, because StreamingEngine sets it before
        // forwarding; a direct request carries no value here.
        String mimeType = (String) request.getAttribute("mime-type");

        if (!WebUtil.isRedirect(mimeType))
        {
            throw new ServletException("RedirectCacheEngine does not support this mime type" + mimeType);
        }

        String reportName = request.getParameter("report");

        reportName = URLDecoder.decode(reportName, "UTF-8");

        HttpSession hs = request.getSession();

        String id = hs.getId();
        // Gives one folder per session and one timestamp per render; for example, session ABC at
        // 1000 ms gives ABC/1000.
        String cacheReportName = id + "/" + System.currentTimeMillis();
        IJobInfo ji = null;
        OutputStream os = null;
        try
        {
            File file = getFileDir(cacheReportName);
            os = new BufferedOutputStream(new FileOutputStream(file));
            Properties properties = WebUtil.getProperties(request);

            ji = m_EREngine.renderReport(reportName, mimeType, os, properties);
            os.close(); // the zip must be complete on disk before it is unzipped

            // getFileDir always appends .zip, so this test holds for every file it returns.
            if (file.getAbsolutePath().endsWith(".zip"))
            {
                unzip(file);
            }
            // The zip is removed after unpacking, so only the extracted folder stays in the store.
            file.delete();
            // Appending the same thread id rebuilds the unzip folder name: with thread 7, the file
            // ABC/10007.zip unpacks to ABC/10007, and the redirect goes to CACHE_URL/ABC/10007.
            String url = getCacheURL(cacheReportName + Thread.currentThread().getId());
            url = response.encodeRedirectURL(url);

            response.sendRedirect(url);

            WebUtil.logResult(ji, reportName, mimeType, m_Log, getServletContext());

        } catch (Exception e)
        {
            m_Log.error("Render", e);
            throw new ServletException("Render", e);
        } finally
        {
            if (os != null)
            {
                os.close();
            }
        }
    }

    protected String getCacheURL(String cacheReportName)
    {
        m_Log.debug("getCacheURL URL:" + cacheReportName);
        // Adds the separator that CACHE_URL lacks, so ABC/10007 becomes CACHE_URL followed by
        // /ABC/10007.
        if (!cacheReportName.startsWith("/"))
        {
            cacheReportName = "/" + cacheReportName;
        }
        return CACHE_URL + cacheReportName;
    }

    protected File getFileDir(String name)
    {
        long id = Thread.currentThread().getId();
        // The thread id keeps two renders in the same session and millisecond from sharing a file
        // name, as long as they run on different threads.
        File file = new File(m_CacheRootStoreDirectory, name + id + ".zip");

        File parent = file.getParentFile();
        if (!parent.exists())
        {
            m_Log.debug("Cache is created: " + parent.mkdirs());
        }
        m_Log.debug("location of the file: " + file.getAbsolutePath());
        return file;
    }

    protected void unzip(File file) throws IOException
    {
        ZipInputStream zin = null;
        try
        {
            String name = file.getName();
            if (name.endsWith(".zip"))
            {
                // Stripping .zip puts the output folder beside the zip with the same base name,
                // while a name without .zip gets an _output suffix instead.
                name = name.substring(0, name.length() - 4);
            }
            else
            {
                name = name + "_output";
            }
            File parent = new File(file.getParentFile(), name);

            if (!parent.exists())
            {
                parent.mkdirs();
            }
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            zin = new ZipInputStream(in);
            ZipEntry e;
            // Directory entries only create folders; file entries are copied by the three-argument
            // unzip, which also creates any parent folder the entry needs.
            while ((e = zin.getNextEntry()) != null)
            {
                if (e.isDirectory())
                {
                    // entry names are relative to the output root
                    File dir = new File(parent, e.getName());
                    if (!dir.exists())
                    {
                        dir.mkdirs();
                    }
                }
                else
                {
                    unzip(zin, parent, e.getName());
                }
            }
        } finally
        {
            if (zin != null)
            {
                zin.close();
            }
        }
    }

    protected void unzip(ZipInputStream zin, File rootdir, String s) throws IOException
    {
        File f = new File(rootdir, s);
        File parent = f.getParentFile();
        if (!parent.exists())
        {
            parent.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(f);
        byte[] b = new byte[10240];
        int len = 0;
        try
        {
            // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
            // archive, so this copies exactly one entry.
            while ((len = zin.read(b)) != -1)
            {
                out.write(b, 0, len);
            }
        } finally
        {
            out.close();
        }
    }

    private static final Logger m_Log = Logger.getLogger(StoreBuilder.class);
}
