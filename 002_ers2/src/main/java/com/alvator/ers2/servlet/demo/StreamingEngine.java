/*
 * Renders a named report straight into the HTTP response. When WebUtil.isRedirect approves the
 * MIME type, it hands the request to the StoreBuilder servlet for the unzip-and-redirect path
 * instead. With no mime-type parameter it uses application/x-html-zip. Render failures are wrapped
 * in ServletException, then caught by the outer handler and answered with status 500 and the
 * exception text.
 */
package com.alvator.ers2.servlet.demo;

import com.alvator.report2.runtime.IJobInfo;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StreamingEngine extends HttpServlet {
  private ERSClientWrapper m_EREngine;

  public void init() throws ServletException {
    WebUtil.init();
    m_EREngine = new ERSClientWrapper(m_Log);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    ServletContext cxt = getServletContext();
    String mimeType = request.getParameter("mime-type");
    if (mimeType == null) {
      mimeType = "application/x-html-zip";
    }

    if (WebUtil.isRedirect(mimeType)) {
      // Forward to the StoreBuilder servlet.
      request.setAttribute("mime-type", mimeType);
      RequestDispatcher disp = cxt.getNamedDispatcher("StoreBuilder");
      disp.forward(request, response);
      return;
    }

    String reportName = request.getParameter("report");
    m_Log.debug("report :" + reportName + ", mime type:" + mimeType);
    if (reportName == null) {
      throw new ServletException("No report specified");
    }
    reportName = URLDecoder.decode(reportName, "UTF-8");
    cxt.log("StreamingEngine: mime-type=" + mimeType + " report=" + reportName);

    IJobInfo ji = null;
    try {
      String contentType = mimeType;
      // Any text type is sent as text/plain, while the renderer still receives the original
      // mimeType.
      if (contentType.startsWith("text")) {
        contentType = "text/plain";
      } else if (mimeType.startsWith("application")) {
        // Names the download after the report: /sales/Q1.rml gives Q1, and a last segment not
        // ending in .rml gives streamedReport. The extension that WebUtil maps from the content
        // type follows the name.
        String[] segments = reportName.split("/");
        String rptName = "streamedReport";
        int last = segments.length - 1;
        if (segments[last].endsWith(".rml")) {
          rptName = segments[last].substring(0, segments[last].length() - 4);
        }
        String fileExt = WebUtil.getExtension(contentType);
        response.setHeader("Content-Disposition", "Inline;filename=" + rptName
            + fileExt);

      }
      response.setContentType(contentType);

      Properties properties = WebUtil.getProperties(request);

      try {
        ji = m_EREngine.renderReport(reportName, mimeType,
            response.getOutputStream(), properties);
        WebUtil.logResult(ji, reportName, mimeType, m_Log, cxt);
      } catch (Exception e) {
        m_Log.error("General Render", e);
        throw new ServletException("General Render", e);
      }
    }
    catch (Exception ex) {
      cxt.log("StreamingEngine queue exception", ex);
      // This also catches the ServletException thrown just above, so render errors end as a 500
      // response rather than propagating.
      response.sendError(500, ex.toString());
    }
  }

  private static Logger m_Log = Logger
      .getLogger(StreamingEngine.class);

}
