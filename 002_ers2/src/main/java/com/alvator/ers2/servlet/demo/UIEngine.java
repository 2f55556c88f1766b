/*
 * Serves the HTML front end of a report demo. doGet reads the "area" parameter and sends it to
 * either the repository tree page or the workspace. The workspace shows a splash page when no
 * report is named. Otherwise it builds a form with one input per report parameter, plus a
 * JavaScript render(mimeType) function that sends the browser to the streaming servlet with the
 * form values in the query string. The servlet names and the ERSClientWrapper set in init are
 * shared by every request, and escapeHtml and escapeJs encode each report or parameter value
 * written into markup or script.
 */
package com.alvator.ers2.servlet.demo;

import com.alvator.ers2.client.Parameter;
import com.alvator.ers2.client.ParameterUI;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The UIEngine servlet generate an UI for HTML and FORM browser web application.
 * 
 */
public class UIEngine extends HttpServlet {

	/**
	 * Names the same charset as CONTENT_TYPE, so the header and the writer encoding agree.
	 */
	public static final String CHARACTER_ENCODING = "UTF-8";
	public static final String CONTENT_TYPE = "text/html; charset=UTF-8";

	/**
	 * Relative servlet name handed to RepositoryTree so its links can point back to this UI
	 * servlet.
	 */
	private String m_UIServletName;

	/**
	 * Inserted into the generated script, so render() sends the browser to
	 * "../streaming?mime-type=...".
	 */
	private String m_StreamServletName;

	/**
	 * Created once in init and shared by all requests, because the container normally keeps one
	 * servlet instance.
	 */
	private ERSClientWrapper m_ERWrapper;

	public UIEngine() {
	}

	public void init() throws ServletException {
		// WebUtil.init configures log4j only on its first call, guarded by a static flag, so
		// repeated servlet inits do not add appenders twice.
		WebUtil.init();
		// m_Log is a static field, so it is already set when init runs, even though it is declared
		// at the end of the class.
		m_ERWrapper = new ERSClientWrapper(m_Log);
		m_StreamServletName = "streaming";
		m_UIServletName = "web-ui";
	}

	/**
	 * 
	 * Dispatches to the repository tree or the workspace view, selected by
	 * the "area" request parameter.
	 * 
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// The content type is set before any getWriter call, because the writer's encoding is
		// fixed when the writer is first obtained.
		response.setContentType(CONTENT_TYPE);

		// older Servlet APIs lack setCharacterEncoding
		try {
			// On a container whose Servlet API lacks this method, the call fails at run time with
			// NoSuchMethodError. The catch only logs a warning and keeps the charset already given
			// in the content type.
			response.setCharacterEncoding(CHARACTER_ENCODING);
		} catch (NoSuchMethodError me) {
			m_Log.warn("Servlet API does not support character encoding method,"
					+ me.getMessage());
		}
		String area = request.getParameter("area");
		m_Log.debug("doGet area: " + area);
		// The two checks are independent. A missing or unknown area matches neither, and the
		// response carries only its headers.
		if ("tree".equals(area)) {
			doTree(request, response);
		}
		if ("workspace".equals(area)) {
			doWorkspace(request, response);
		}
	}

	/**
	 * Render the RML file repository as a hierarchy Directory and RML file
	 * structure.
	 * 
	 * @param request
	 *            web request
	 * @param response
	 *            web response
	 * @exception ServletException
	 *                thrown by OutputStream.
	 * @exception IOException
	 *                thrown by OutputStream.
	 */
	public void doTree(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		m_Log.debug("doTree");

		// A fresh tree is built on each request from the shared wrapper.
		RepositoryTree rt = new RepositoryTree(m_ERWrapper, m_UIServletName);
		PrintWriter pw = response.getWriter();

		pw.println("<html>");
		pw.println("<head>");
		pw.println("<title>Web Elixir Report Web Application</title>");
		rt.writeHeader(pw);
		pw.println("</head>");

		pw.println("<body>");
		rt.writeHeader(pw);
		rt.writeTree(pw);
		pw.println("</body>");
		pw.println("</html>");
		pw.flush();
	}

	/**
	 * Render the workspace, either show blank splash windows or a generated
	 * report UI.
	 * 
	 * @param request
	 *            web request
	 * @param response
	 *            web response
	 * @exception ServletException
	 *                thrown by OutputStream.
	 * @exception IOException
	 *                thrown by OutputStream.
	 */
	public void doWorkspace(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		String report = request.getParameter("report");
		m_Log.debug("doWorkspace report: " + report);

		// A missing parameter and an empty string both lead to the splash page.
		if (report == null || report.length() == 0) {
			doBlankWorkspace(request, response);
		} else {
			doWorkspace(request, response, report);
		}
	}

	private void doBlankWorkspace(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		m_Log.debug("doBlankWorkspace");

		PrintWriter pw = response.getWriter();
		pw.println("<html><head>");
		pw.println("<link rel=\"StyleSheet\" href=\"../styles.css\" type=\"text/css\" />");
		pw.println("<title>Right</title>");
		pw
				.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
		pw.println("</head><body>");
		pw.println("<center>");
		pw
				.println("<img src=\"img/web-uiSplash.png\" alt=\"Elixir Report Web Application\"></img>");
		pw.println("</center>");
		pw.println("<p>Elixir Repertoire Demo Servlet<br>");
		pw.println("Copyright 2006, Elixir Technology Pte Ltd</p>");
		pw.println("</body>");
		pw.println("</html>");
	}

	/**
	 * 
	 * Prepare the UI page for report rendering: one form row per report
	 * parameter, followed by a button for each output format.
	 * 
	 * @param request
	 *            web request
	 * @param response
	 *            web response
	 * @param reportName
	 *            report name
	 * @exception ServletException
	 *                thrown by OutputStream.
	 * @exception IOException
	 *                thrown by OutputStream.
	 */
	protected void doWorkspace(HttpServletRequest request,
			HttpServletResponse response, String reportName)
			throws ServletException, IOException {
		m_Log.debug("doWorkspace");

		// A null result means the wrapper found no report by that name. The branch below writes an
		// error page and returns before any parameters are read.
		ERSClientWrapper.ReportImpl report = m_ERWrapper.getReport(reportName);
		PrintWriter pw = response.getWriter();
		if (report == null) {
			m_Log.error("Unable to locate report: " + reportName);
			pw.println("<html><head>");
			pw
					.println("<link rel=\"StyleSheet\" href=\"../styles.css\" type=\"text/css\" />");
			pw.println("<title>Right</title>");
			pw
					.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
			pw.println("</head><body>");
			pw.println("<p>Unable to locate report-template: " + escapeHtml(reportName)
					+ "</p>");
			pw.println("</body>");
			pw.println("</html>");
			return;
		}

		// This array drives both the render() script and the form rows below. Both loops walk it
		// in the same order, so each script lookup finds its input by name.
		Parameter[] params = report.getParameters();

		pw.println("<html><head>");
		pw
				.println("<link rel=\"StyleSheet\" href=\"../styles.css\" type=\"text/css\" />");
		pw.println("<title>Right</title>");
		pw
				.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
		pw
				.println("<script language=\"JavaScript\" SRC=\"CalendarPopup.js\"></SCRIPT>");
		pw
				.println("<script language=\"JavaScript\">var cal = new CalendarPopup();cal.showYearNavigation();</script>");
		pw.println("<script type='text/javascript'>");
		pw.println("function render(mimeType)");
		pw.println("{");
		// For report path "a/b" and a parameter "from", render("application/pdf") builds params as
		// "report=a/b&from=<encoded value>". It then navigates to
		// "../streaming?mime-type=application/pdf&report=a/b&from=...".
		pw.println(" var params='report=" + escapeJs(report.getPath()) + "';");
		for (int i = 0; i < params.length; i++) {
			pw.println("params = params + '&" + escapeJs(params[i].getName())
					+ "='+encodeURIComponent(document.forms[0]['" + escapeJs(params[i].getName())
					+ "'].value);");
		}
		pw.println("location='../" + m_StreamServletName
				+ "?mime-type='+mimeType+'&'+params;");
		pw.println("}");
		pw.println("</script>");
		pw.println("<h3><img src='img/template-file.png'>" + escapeHtml(report.getPath())
				+ "</h3>");
		pw.println("<hr>");
		pw.println("<form name=\"ui\">");
		pw
				.println("<table style=\"width: 80%; text-align: left;\" border=\"0\" cellpadding=\"2\" cellspacing=\"2\">");
		pw.println("<tbody>");
		// Each row holds a label cell and an input cell, both written by buildForm.
		for (int i = 0; i < params.length; i++) {
			pw.println("<tr>");
			buildForm(pw, params[i]);
			pw.println("</tr>");
		}
		pw.println("</tbody>");
		pw.println("</table>");
		pw.println("</form>");
		pw.println("<hr>");
		// Each icon calls render with a fixed mime type, and the streaming servlet receives it as
		// the mime-type parameter.
		pw
				.println("<a href='#'><img src='img/render/html.png' onClick='render(\"application/x-html-zip\")'></a>");
		pw
				.println("<a href='#'><img src='img/render/pdf.png' onClick='render(\"application/pdf\")'></a>");
		pw
				.println("<a href='#'><img src='img/render/csv.png' onClick='render(\"text/csv\")'></a>");
		pw
				.println("<a href='#'><img src='img/render/xhtml.png' onClick='render(\"application/x-xhtml-zip\")'></a>");
		pw
				.println("<a href='#'><img src='img/render/xml.png' onClick='render(\"text/xml\")'></a>");
		pw
				.println("<a href='#'><img src='img/render/lpt.png' onClick='render(\"text/x-lpt\")'></a>");
		pw
				.println("<a href='#'><img src='img/render/rtf.png' onClick='render(\"application/rtf\")'></a>");
		pw
				.println("<a href='#'><img src='img/render/xls.png' onClick='render(\"application/vnd.ms-excel\")'></a>");
		pw
				.println("<a href='#'><img src='img/render/pngImage.png' onClick='render(\"application/x-png-zip\")'></a>");
		pw.println("</body>");
		pw.println("</html>");
	}

	/**
	 * Picks an input widget from the parameter type: "password", a type starting with "choice(", a
	 * type starting with "date(", or a plain text field. The type must be non-null unless it
	 * equals "password", since startsWith is called on it.
	 */
	protected void buildForm(PrintWriter pw, Parameter p) {
		m_Log.debug("buildForm, parameter," + p.getName() + ": " + p.getType());

		String defaultValue = p.getDefaultValue();
		if ("password".equals(p.getType())) {
			// A null default and an empty default are treated alike, and both omit the value
			// attribute.
			if (defaultValue != null && defaultValue.length() > 0) {
				pw.println(getColLabelTag(p.getName())
						+ "<td><input type='password' name='" + escapeHtml(p.getName())
						+ "' value='" + escapeHtml(defaultValue) + "'/></td>");
			} else {
				pw.println(getColLabelTag(p.getName())
						+ "<td><input type='password' name='" + escapeHtml(p.getName())
						+ "'></td>");
			}
		} else if (p.getType().startsWith("choice(")) {
			// ParameterUI parses the option list out of the type string.
			String[] choices = ParameterUI.getChoices(p.getType());
			pw.println(getColLabelTag(p.getName()) + "<td><select name='"
					+ escapeHtml(p.getName()) + "'>");
			for (int i = 0; i < choices.length; i++) {
				// An option is marked selected only when it equals the default exactly. A null
				// default therefore selects none, and the browser shows the first option.
				if (choices[i].equals(defaultValue)) {
					pw.println("<option value='" + escapeHtml(choices[i]) + "' selected>"
							+ escapeHtml(choices[i]) + "</option>");
				} else {
					pw.println("<option value='" + escapeHtml(choices[i]) + "'>"
							+ escapeHtml(choices[i]) + "</option>");
				}
			}
			pw.println("</select></td>");
		} else if (p.getType().startsWith("date(")) {
			String format = ParameterUI.getFormat(p.getType());
			String fieldName = p.getName();
			// A space at index 0 is not detected, since the check requires an index greater than
			// 0. The field is still written after the error is logged.
			if (fieldName.indexOf(' ') > 0) {
				m_Log
						.error(fieldName
								+ ", parameter name has space, may cause a javascript error!");
			}
			// The same anchor name is used as the link's name and id and is passed to cal.select,
			// so the popup can position itself at that link.
			String fieldAnchorName = fieldName + "_anchor";

			pw.println(getColLabelTag(p.getName())
					+ "<br/><td> <input type='text' name='" + escapeHtml(fieldName)
					+ "' value='" + (defaultValue != null ? escapeHtml(defaultValue) : "") + "'/>");
			// The name and anchor are JS-escaped inside the script string. The anchor name and id
			// attributes are HTML-escaped instead.
			pw
					.println("<a href=\"#\" onClick=\"cal.select(document.forms['ui']['"
							+ escapeJs(fieldName)
							+ "'],'"
							+ escapeJs(fieldAnchorName)
							+ "','"
							+ escapeJs(format)
							+ "'); return false;\" name=\""
							+ escapeHtml(fieldAnchorName)
							+ "\" id=\""
							+ escapeHtml(fieldAnchorName)
							+ "\"/>select</a>");
			pw.println("</td>");
		} else {
			if (defaultValue != null && defaultValue.length() > 0) {
				pw.println(getColLabelTag(p.getName())
						+ "<td> <input type='text' name='" + escapeHtml(p.getName())
						+ "' value='" + escapeHtml(defaultValue) + "'></td>");
			} else {
				pw.println(getColLabelTag(p.getName())
						+ "<td> <input type='text' name='" + escapeHtml(p.getName())
						+ "'></td>");
			}
		}
	}

	/**
	 * For "From" this returns <td style="width: 30%;">From:</td>, with the name HTML-escaped.
	 */
	private final String getColLabelTag(String name) {
		StringBuffer sb = new StringBuffer();
		sb.append("<td style=\"width: 30%;\">").append(escapeHtml(name)).append(":</td>");
		return sb.toString();
	}

	/**
	 * Escapes a value for use inside a JavaScript string literal.
	 */
	static String escapeJs(String s) {
		// A null value becomes the four characters null, which are written without quotes into the
		// script.
		if (s == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<'
					|| c == '>' || c == '&' || c == '/' || c == '\u2028'
					|| c == '\u2029') {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes the HTML special characters of a request-supplied value.
	 */
	private static String escapeHtml(String s) {
		// Like escapeJs, a null value is written as the text null.
		if (s == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Replaces the five characters that can end a quoted attribute or open a tag. For
			// example, "a&b'" becomes "a&amp;b&#39;".
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A single static logger shared by all instances. It is set when the class is loaded, before
	 * init or any request runs.
	 */
	private static Logger m_Log = Logger.getLogger(UIEngine.class);

}
