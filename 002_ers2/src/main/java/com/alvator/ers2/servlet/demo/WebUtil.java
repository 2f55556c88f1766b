package com.alvator.ers2.servlet.demo;

import com.alvator.report2.runtime.IJobInfo;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Common static utility methods class.
 * 
 */
public class WebUtil {

	/**
	 * Initialize the log4j config ONLY ONCE, ensure it is in a singleton mode.
	 */
	private static boolean m_LogInitialized;

	static void init() {
		// The flag is set before configuring. BasicConfigurator.configure adds a console appender
		// on each call, so repeated calls would duplicate every log line.
		if (m_LogInitialized == false) {
			m_LogInitialized = true;
			BasicConfigurator.configure();
		}
	}

	/**
	 * Extract the request parameter as the printing properties. These
	 * properties are passed in as the pipeline parameter to the report engine.
	 * 
	 * @param request
	 *            servlet request
	 * @return parameter collection name/value.
	 */
	static Properties getProperties(HttpServletRequest request) {
		Properties props = new Properties();

		// getParameter returns only the first value of a name that appears more than once.
		for (Enumeration<?> en = request.getParameterNames(); en.hasMoreElements();) {
			String key = (String) en.nextElement();

			// The control parameters drive the stream response and are never passed to the report
			// as properties.
			if (!isReserved(key)) {
				String value = request.getParameter(key);

				props.put(key, value);
			}
		}

		return props;
	}

	/**
	 * Logging the report information such as page count, byte size, status, etc
	 * 
	 * @param ji
	 *            pipeline response resultant output
	 * @param reportname
	 *            report name
	 * @param mimetype
	 *            report mime type
	 * @param log
	 *            logger
	 * @param cxt
	 *            servlet context
	 */
	static void logResult(IJobInfo ji, String reportname, String mimetype,
			Logger log, ServletContext cxt) {
		// A null job info logs nothing.
		if (ji != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("report: ").append(reportname).append("\n\r");
			sb.append("mimetype: ").append(mimetype).append("\n\r");
			sb.append("pagecount: ").append(ji.getInteger("page-count"))
					.append("\n\r");
			sb.append("bytesize: ").append(ji.getLong("byte-size")).append(
					"\n\r");
			sb.append("status: ").append(getStatus(ji.getInteger("status-code")))
					.append("\n\r");

			log.info(sb.toString());
			// The same text goes to both log4j and the servlet container's log.
			cxt.log(sb.toString());
		}
	}

	/**
	 * Return the human readable text for the status code.
	 * 
	 * @param state
	 *            pipeline resultant state code
	 */
	static String getStatus(int state) {
		if (IJobInfo.STATUS_LOGGED_EXCEPTION == state) {
			return "Exception occurred and logged";
		} else if (IJobInfo.STATUS_NO_DATASOURCE == state) {
			return "Exception, no datasource";
		} else if (IJobInfo.STATUS_NO_DETAILS == state) {
			return "report with no details generated";
		} else if (IJobInfo.STATUS_OK == state) {
			return "report generated.";
		}
		// Any code not listed above, including a new one, falls through to this message.
		return "unknown error, check log trace.";
	}

	/**
	 * Determine if report mime type is compatible for rendering in web browser.
	 * 
	 * @param mimetype
	 *            report mime type
	 */
	static boolean isRedirect(String mimetype) {
		// Only these zipped outputs count. application/x-jpeg-zip is included even though UIEngine
		// offers no button for it.
		if ("application/x-html-zip".equals(mimetype)) {
			return true;
		}
		if ("application/x-xhtml-zip".equals(mimetype)) {
			return true;
		}
		if ("application/x-png-zip".equals(mimetype)) {
			return true;
		}
		if ("application/x-jpeg-zip".equals(mimetype)) {
			return true;
		}
		return false;
	}

	/**
	 * Determine parameter is one of the pre-defined control parameter for
	 * response stream generation.
	 * 
	 * @param name
	 *            parameter name
	 */
	static boolean isReserved(String name) {

		if ("mime-type".equals(name)) {
			return true;
		}
		if ("report".equals(name)) {
			return true;
		}
		if ("action".equals(name)) {
			return true;
		}
		// rendering options
		if ("response-type".equals(name)) {
			return true;
		}
		if ("file-name".equals(name)) {
			return true;
		}

		return false;
	}

	/**
	 * Retrieve an extension (usually a file extension) for the given mime-type.
	 * 
	 * @param mimetype
	 *            The mime-type to find an extension for.
	 * @return The desired extension for items with the supplied mime-type,
	 *         including the leading ".". If the mime-type is unknown, the
	 *         empty string will be returned.
	 * @throws NullPointerException
	 *             if <code>mimetype</code> is <code>null</code>.
	 */
	static String getExtension(String mimetype) {
		// Locale.ENGLISH keeps case folding the same under any default locale. For example,
		// "Application/PDF" gives ".pdf".
		mimetype = mimetype.toLowerCase(Locale.ENGLISH);
		if (mimetype.equals("application/pdf")) {
			return ".pdf";
		}
		if (mimetype.equals("application/postscript")) {
			return ".ps";
		}
		// Both logical RML types share one extension.
		if (mimetype.equals("application/x-rml-logical") || mimetype.equals("application/x-rml-logical-tree")) {
			return ".rml.xml";
		}
		if (mimetype.equals("text/csv")) {
			return ".csv";
		}
		if (mimetype.equals("text/xml")) {
			return ".xml";
		}
		if (mimetype.equals("application/x-html-zip")) {
			return ".html.zip";
		}
		if (mimetype.equals("application/x-xhtml-zip")) {
			return ".xhtml.zip";
		}
		if (mimetype.equals("text/html")) {
			return ".html";
		}
		if (mimetype.equals("text/xhtml")) {
			return ".xhtml";
		}
		// The extension is .txt, not .lpt, so getMimeType(".txt" without the dot) does not return
		// this type.
		if (mimetype.equals("text/x-lpt")) {
			return ".txt";
		}
		if (mimetype.equals("application/x-glint")) {
			return ".glint";
		}
		if (mimetype.equals("application/vnd.ms-excel")) {
			return ".xls";
		}
		if (mimetype.equals("application/x-jpeg-zip")
				|| mimetype.equals("application/x-png-zip")) {
			return ".zip";
		}
		if (mimetype.equals("application/rtf")) {
			return ".rtf";
		}
		// An unknown type gives an empty string, not null, so callers can append it directly.
		return "";
	}

	/**
	 * Retrieve the mime-type for the given extension (usually a file extension)
	 * 
	 * @param ext
	 *            The extension to find the mime-type for, without a leading
	 *            ".". It will be converted to lower case before a match is
	 *            attempted.
	 * @return The mime-type for items with the extension <code>ext</code>. If
	 *         the extension is unknown, "text/plain" will be returned.
	 * @throws NullPointerException
	 *             if <code>ext</code> is <code>null</code>.
	 */
	static String getMimeType(String ext) {
		// The extension is expected without its dot. For example, "pdf" matches, but ".pdf" falls
		// through to text/plain.
		ext = ext.toLowerCase(Locale.ENGLISH);

		if ("bmp".equals(ext)) {
			return "image/bmp";
		}
		if ("csv".equals(ext)) {
			return "text/csv";
		}
		if ("xls".equals(ext)) {
			return "application/vnd.ms-excel";
		}
		if ("htm".equals(ext)) {
			return "text/html";
		}
		if ("html".equals(ext)) {
			return "text/html";
		}
		if ("glint".equals(ext)) {
			return "application/x-glint";
		}
		if ("jpg".equals(ext)) {
			return "image/jpeg";
		}
		if ("jpeg".equals(ext)) {
			return "image/jpeg";
		}
		if ("lpt".equals(ext)) {
			return "text/x-lpt";
		}
		if ("pdf".equals(ext)) {
			return "application/pdf";
		}
		if ("png".equals(ext)) {
			return "image/png";
		}
		if ("rtf".equals(ext)) {
			return "application/rtf";
		}
		if ("svg".equals(ext)) {
			return "image/svg+xml";
		}
		if ("txt".equals(ext)) {
			return "text/plain";
		}
		if ("tif".equals(ext)) {
			return "image/tiff";
		}
		if ("tiff".equals(ext)) {
			return "image/tiff";
		}
		// This maps to application/xhtml+xml, while getExtension accepts text/xhtml, so the two
		// lookups are not inverses.
		if ("xhtml".equals(ext)) {
			return "application/xhtml+xml";
		}
		if ("xml".equals(ext)) {
			return "text/xml";
		}
		// An unknown extension defaults to text/plain, the same result as "txt".
		return "text/plain";
	}

}
