/*
 * Provides a client for a report server over HTTP or HTTPS, using a fresh Commons HttpClient per
 * call with preemptive credentials taken from the current host, port, user and password fields.
 * Each public operation follows the same path: connect() builds a client, getServerURL() plus an
 * encodeURL()-escaped path forms the address, and a GET or POST is executed. Query responses are
 * read fully into bytes and parsed with JDOM into names, parameters or a file tree. Report,
 * target, job and data calls build an XML or form body and turn the X-elxjob response headers into
 * an IJobInfo through buildJobInfo(). Setters take effect on the next request, because no
 * connection or client is kept between calls.
 */
package com.alvator.ers2.client;

import com.alvator.net.NetException;
import com.alvator.report2.runtime.IFileSystem;
import com.alvator.report2.runtime.IJobInfo;
import com.alvator.util.URLUtil;
import com.alvator.util.FileUtil;
import com.alvator.util.StrBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
* This class provides a simple remote interface to the Enterprise Report server via
* HTTP(S).
**/
public class ERSClient {
    /**
     * Only getConnectionMode() uses these values, and it always returns MODE_REUSE_CONNECTION. The
     * six-argument constructor accepts a mode but never stores it.
     */
    public static final short MODE_NEW_CONNECTION = 1;
    public static final short MODE_REUSE_CONNECTION = 2;
    
    public final static int PREFERRED_PORT = 8080;
    /**
     * connect() applies the timeout only when it is above zero, so -1 or 0 leaves the HttpClient
     * socket timeout at its library default.
     */
    public final static int PREFERRED_TIMEOUT = -1; // no timeout
    /**
     * The five-argument renderReport compares its target against the literal "me", which matches
     * this value.
     */
    public final static String PREFERRED_TARGET = "me";

    /**
     * connect() and getServerURL() read these fields on every request, so a change through a
     * setter affects only later calls.
     */
    private int m_Timeout = PREFERRED_TIMEOUT;
    private int m_Port = PREFERRED_PORT;
    private String m_Server = "localhost";
    private String m_UserName = "Anonymous";
    private String m_Password = "anonymous";
    /**
     * m_Protocol is assigned only by setSecure(true), and connect() reads it only while m_Secure
     * is true. Turning secure off leaves the old protocol in place but unused.
     */
    private boolean m_Secure;
    private Protocol m_Protocol;
    
    /**
     * The static initializer assigns this after the log4j default appender has been checked.
     */
    public static Logger m_Log;
    /**
    * Default constructor
    **/
    public ERSClient() {
    }
    
    /**
     * Constructor that specifies default connection settings
     * 
     * @param h ERS server host name
     * @param p ERS server TCP port
     * @param u User name to use when performing subsequent actions
     * @param a Password to use when performing subsequent actions
     */
    public ERSClient(String h, int p, String u, String a) {
    	m_Server = h;
    	m_Port = p;
    	m_UserName = u;
    	m_Password = a;
    }
    
    /**
    * Constructor that specifies all default values; mode is ignored
    * 
    * @param h ERS server host name
    * @param p ERS server TCP port
    * @param u User name to use when performing subsequent actions
    * @param a Password to use when performing subsequent actions
    */
    public ERSClient(String h, int p, String u, String a, short mode, int to) {
    	// The mode argument is dropped, while the timeout is kept and applied by connect() when
    	// positive.
    	m_Server = h;
    	m_Port = p;
    	m_UserName = u;
    	m_Password = a;
    	m_Timeout = to;
    }
    
    /**
     * Whether ERS will auto-escape client-provided URL parameters
     *
     * @param b Whether ERS will auto-escape client-provided URL parameters
     */
    public void setAutoEscape(boolean b) {
    }
    
    /**
     * Whether ERS will auto-escape client-provided URL parameters
     *
     * @return true if ERS will auto-escape client-provided URL parameters; false
     * otherwise
     */
    public boolean isAutoEscape() {
    	// setAutoEscape() stores nothing, so this value cannot change.
    	return true;	// always true
    }
    
    /**
     * Shutdown the server.
     **/
    public boolean shutdown() throws NetException {
        // Unlike the other calls, an IOException here yields false instead of a NetException. Any
        // status other than 200 also gives false.
        try {
            HttpClient client = connect();
            StringBuffer url = new StringBuffer(getServerURL());
            // getServerURL() already ends with '/', so the path is appended with no leading slash.
            url.append("tool/admin/shutdown.html?action=Shutdown&mode=api");
            PostMethod method = new PostMethod(url.toString());
            int ret = client.executeMethod(method);
            if (ret == 200) {
            	return true;
            }
            return false;
        } catch (IOException ex) {
        	return false;
        }
    }
    
    /**
    * Returns the parameters used by the specified report.
    * @param r the report
    * @return the parameters used by the specified report
    **/
    public synchronized Parameter[] getParameters(String r) throws NetException {
        try {
            HttpClient client = connect();
            StringBuffer url = new StringBuffer(getServerURL());
            url.append("query/repository");
            // No slash is inserted after "repository", so r is expected to begin with "/".
            // encodeURL escapes each segment between slashes and keeps the slashes themselves.
            url.append(encodeURL(r));
            url.append("?mode=params");
            GetMethod method = new GetMethod(url.toString());
            int ret = client.executeMethod(method);
            if (ret != 200) {
                throw new NetException("HTTP Error: " + ret);
            }
            // The body is read completely into memory and the connection released before parsing,
            // so a JDOM error cannot leave the connection held.
            byte[] bytes = method.getResponseBody();
            method.releaseConnection();
            SAXBuilder sb = createBuilder();
            try {
                Document doc = sb.build(new ByteArrayInputStream(bytes));
                return getParameters(doc);
            } catch (JDOMException ex) {
                throw new NetException("Error reading response: " + ex, ex);
            }
        } catch (IOException ex) {
            throw new NetException("getParameters error: " + ex, ex);
        }
    }

    /**
    * Returns the contents of the specified filesystem
    * @param fs filesystem to use
    * @return the filesystem contents
    **/
    public synchronized IFileSystem getFileSystem(String fs) throws NetException {
        try {
            HttpClient client = connect();
            // Here fs is joined after "repository/", so it is written without a leading slash,
            // unlike report paths.
            GetMethod method = new GetMethod(getServerURL() + "repository/" +
                encodeURL(fs) + "?mode=tree");
            int ret = client.executeMethod(method);
            if (ret != 200) {
                throw new NetException("HTTP Error: " + ret);
            }
            byte[] bytes = method.getResponseBody();
            method.releaseConnection();
            SAXBuilder sb = createBuilder();
            try {
                Document doc = sb.build(new ByteArrayInputStream(bytes));
                // The parsed tree is passed whole to BasicFileSystem, and no further processing
                // happens in this method.
                return new BasicFileSystem(doc);
            } catch (JDOMException ex) {
                throw new NetException("Error reading response: " + ex, ex);
            }
        } catch (IOException ex) {
            throw new NetException("getFileSystem error: " + ex, ex);
        }
    }

    /**
     * Returns the list of registered filesystem names
     *
     * @return the list of registered filesystem names
     **/
    public synchronized String[] getFileSystems() throws NetException {
        try {
            HttpClient client = connect();
            GetMethod method = new GetMethod(getServerURL() +
                "query/filesystems");
            int ret = client.executeMethod(method);
            // Any status other than 200 skips this block and reaches the HTTP error throw below.
            if (ret == 200) {
                byte[] bytes = method.getResponseBody();
                method.releaseConnection();
                List filesystems = new ArrayList();
                SAXBuilder sb = createBuilder();
                try {
                    Document doc = sb.build(new ByteArrayInputStream(bytes));
                    Element root = doc.getRootElement();
                    Iterator it = root.getChildren("filesystem").iterator();
                    while (it.hasNext()) {
                        Element e = (Element)it.next();
                        // JDOM returns null for a missing attribute, so an entry without
                        // display-name adds null to the result.
                        filesystems.add(e.getAttributeValue("display-name"));
                    }
                    String[] ss = new String[filesystems.size()];
                    filesystems.toArray(ss);
                    return ss;
                } catch (JDOMException ex) {
                    throw new NetException("Error reading response: " + ex, ex);
                }
            }
            throw new NetException("HTTP Error: " + ret);
        } catch (IOException ex) {
            throw new NetException("getFileSystems error: " + ex, ex);
        }
    }

    /**
     * Returns the list of files in a repository.
     *
     **/
    public synchronized String[] getFiles(String fs) throws NetException {
        try {
            HttpClient client = connect();
            GetMethod method = new GetMethod(getServerURL() + "repository/" +
                encodeURL(fs) + "?mode=tree");
            int ret = client.executeMethod(method);
            if (ret != 200) {
                throw new NetException("HTTP Error: " + ret);
            }
            byte[] bytes = method.getResponseBody();
            method.releaseConnection();
            SAXBuilder sb = createBuilder();
            try {
                Document doc = sb.build(new ByteArrayInputStream(bytes));
                List files = new ArrayList();
                // The "/" + fs prefix makes every result an absolute path that includes the
                // filesystem name.
                buildFiles("/" + fs, doc.getRootElement(), files);
                String[] fss = new String[files.size()];
                files.toArray(fss);
                return fss;
            } catch (JDOMException ex) {
                throw new NetException("Error reading response: " + ex, ex);
            }
        } catch (IOException ex) {
            throw new NetException("getFiles error: " + ex, ex);
        }
    }

    private void buildFiles(String path, Element e, List files) {
        Iterator it = e.getChildren().iterator();
        while(it.hasNext()) {
            Element child = (Element)it.next();
            if ("file".equals(child.getName())) {
                files.add(path + "/" + child.getAttributeValue("name"));
            } else {
                buildFiles(path + "/" + child.getAttributeValue("name"), child, files);
            }
        }
    }

    /**
     * Returns the list of reports in a repository.
     *
     **/
    public synchronized String[] getReports(String fs) throws NetException {
        try {
            HttpClient client = connect();
            GetMethod method = new GetMethod(getServerURL() + "repository/" +
                encodeURL(fs) + "?mode=tree");
            int ret = client.executeMethod(method);
            if (ret != 200) {
                throw new NetException("HTTP Error: " + ret);
            }
            byte[] bytes = method.getResponseBody();
            method.releaseConnection();
            SAXBuilder sb = createBuilder();
            try {
                Document doc = sb.build(new ByteArrayInputStream(bytes));
                List files = new ArrayList();
                // Starting with "" yields paths relative to the filesystem that still begin with
                // "/", such as "/a/b.rml".
                buildReports("", doc.getRootElement(), files);
                String[] fss = new String[files.size()];
                files.toArray(fss);
                return fss;
            } catch (JDOMException ex) {
                throw new NetException("Error reading response: " + ex, ex);
            }
        } catch (IOException ex) {
            throw new NetException("getReports error: " + ex, ex);
        }
    }

    private void buildReports(String path, Element e, List files) {
        Iterator it = e.getChildren().iterator();
        while(it.hasNext()) {
            Element child = (Element)it.next();
            // The name is read before the type check because folders also need it to extend the
            // path.
            String name = child.getAttributeValue("name");
            if ("file".equals(child.getName())) {
                // The suffix test is case-sensitive, so "X.RML" is skipped. Folders are still
                // descended into whatever their name.
                if (name.endsWith(".rml"))
                    files.add(path + "/" + name);
            } else {
                buildReports(path + "/" + name, child, files);
            }
        }
    }

    /**
     * Returns the list of supported MIME types
     *
     * @return the list of registered MIME type names
     **/
    public synchronized String[] getMIMETypes() throws NetException {
        try {
            HttpClient client = connect();
            GetMethod method = new GetMethod(getServerURL() +
                "query/mime-types");
            int ret = client.executeMethod(method);
            // Only a 200 response is parsed. Any other status falls through to the HTTP error
            // throw.
            if (ret == 200) {
                byte[] bytes = method.getResponseBody();
                method.releaseConnection();

                List mimeTypes = new ArrayList();
                SAXBuilder sb = createBuilder();
                try {
                    Document doc = sb.build(new ByteArrayInputStream(bytes));
                    mimeTypes.clear();
                    Element root = doc.getRootElement();
                    Iterator it = root.getChildren("mime-type").iterator();
                    while (it.hasNext()) {
                        Element e = (Element)it.next();
                        mimeTypes.add(e.getAttributeValue("name"));
                    }
                    String[] ss = new String[mimeTypes.size()];
                    mimeTypes.toArray(ss);
                    return ss;
                } catch (JDOMException ex) {
                    throw new NetException("Error reading response: " + ex, ex);
                }
            }
            throw new NetException("HTTP Error: " + ret);
        } catch (IOException ex) {
            throw new NetException("getMIMETypes error: " + ex, ex);
        }
    }

    /**
     * Renders the specified report to the specified OutputStream
     **/
    public synchronized IJobInfo renderReport(String report, String mimeType,
            OutputStream os, Properties properties) throws NetException {
        try {
            HttpClient client = connect();
            PostMethod method = new PostMethod(getServerURL() + "report" + 
                encodeURL(report));
            // The body takes the form <request mime-type="..."><parameters><param
            // name="k">v</param>...</parameters></request>. The parameters element is added only
            // when the map has at least one entry.
            Element root = new Element("request");
            root.setAttribute("mime-type", mimeType);
            if (properties != null) {
                Iterator it = properties.entrySet().iterator();
                if (it.hasNext()) {
                    Element params = new Element("parameters");
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry)it.next();
                        // Keys and values are cast to String, so a Properties object holding
                        // non-String entries raises ClassCastException, which is not caught here.
                        String key = (String)entry.getKey();
                        String value = (String)entry.getValue();
                        params.addContent(param(key, value));
                    }
                    root.addContent(params);
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            XMLOutputter out = new XMLOutputter();
            // Serialises the request tree with XMLOutputter's default format into a byte array,
            // which becomes the POST entity.
            out.output(new Document(root), baos);
            RequestEntity entity = new ByteArrayRequestEntity(baos.toByteArray());
            method.setRequestEntity(entity);
            // The status is not checked here. The body is copied whatever the status, and the
            // outcome reaches the caller through the job info's status-code.
            int ret = client.executeMethod(method);
            // A null stream is replaced so that copyStream still has a destination for the
            // response body.
            if (os == null) {
            	os = new DevNull();
            }
            FileUtil.copyStream(method.getResponseBodyAsStream(), os);
            return buildJobInfo(ret, method);
        } catch (IOException ex) {
            throw new NetException("renderReport error: " + ex, ex);
        }
    }
    
    /**
     * Renders the specified report and sends the results to the specified target
     **/
    public synchronized IJobInfo renderReport(String report, String mimeType,
            Properties properties, String target) throws NetException {
        // Delegates with no target properties, so only the mime-type target parameter is sent.
        return renderReport(report, mimeType, properties, target, null);
    }
    
    /**
     * Renders the specified report and sends the results to the specified target
     * @param target name of the target handler
     * @param targetProperties parameters to pass to the target handler
     **/
    public synchronized IJobInfo renderReport(String report, String mimeType,
            Properties properties, String target, Properties targetProperties) throws NetException {
        try {
            HttpClient client = connect();
            PostMethod method = new PostMethod(getServerURL() + "target/" + 
                encodeURL(target));
            Element root = new Element("request");
            // The report path travels as an XML attribute, not in the URL, so encodeURL is not
            // applied to it.
            root.setAttribute("report", report);
            if (properties != null) {
                Iterator it = properties.entrySet().iterator();
                if (it.hasNext()) {
                    Element params = new Element("report-parameters");
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry)it.next();
                        String key = (String)entry.getKey();
                        String value = (String)entry.getValue();
                        params.addContent(param(key, value));
                    }
                    root.addContent(params);
                }
            }
            // The target-parameters element is always sent, with mime-type as its first param. A
            // "mime-type" key in targetProperties adds a second param of that name after it.
            Element tparams = new Element("target-parameters");
            tparams.addContent(param("mime-type", mimeType));
            if (targetProperties != null) {
                Iterator it = targetProperties.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    tparams.addContent(param(key, value));
                }
            }
            root.addContent(tparams);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            XMLOutputter out = new XMLOutputter();
            out.output(new Document(root), baos);
            RequestEntity entity = new ByteArrayRequestEntity(baos.toByteArray());
            method.setRequestEntity(entity);
            int ret = client.executeMethod(method);
            // The response body is not read here. The result comes from the status and the
            // X-elxjob headers alone.
            return buildJobInfo(ret, method);
        } catch (IOException ex) {
            throw new NetException("renderReport error: " + ex, ex);
        }
    }

    /**
     * Renders the specified report to the OutputStream when the target is "me",
     * otherwise sends the results to the specified target
     **/
    public synchronized IJobInfo renderReport(String report, String mimeType,
            OutputStream os, Properties properties, String target) 
            throws NetException {
        // The stream is used only when target is exactly "me" and os is non-null. With target "me"
        // and os null, the request goes to the "target/me" route instead.
        if (os != null && "me".equals(target))
            return renderReport(report, mimeType, os, properties);
        return renderReport(report, mimeType, properties, target);
    }

    /**
     * Triggers the specified job
     * @param jobName name of the job
     * @param props parameters to pass to the job
     **/
    public synchronized IJobInfo triggerJob(String jobName, Properties props) throws NetException {
        try {
            HttpClient client = connect();
            // The job path is joined after "job", so jobName must begin with "/".
            PostMethod method = new PostMethod(getServerURL() + "job" + 
                encodeURL(jobName));
            if (props != null) {
                Iterator it = props.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    // addParameter places each entry in a form-encoded POST body rather than in
                    // the URL. Keys and values must be Strings.
                    method.addParameter((String)entry.getKey(), (String)entry.getValue());
                }
            }
            int ret = client.executeMethod(method);
            if (ret == 200) {
                // The body is read only on success and then discarded. Job details come from the
                // headers.
                method.getResponseBody();
            }
            return buildJobInfo(ret, method);
        } catch (IOException ex) {
            throw new NetException("triggerJob error: " + ex, ex);
        }
    }

    /**
     * Generates the specified data, writing it to the OutputStream unless a
     * "datastore" property is given
     * @param props parameters to pass to the data source
     **/
    public synchronized IJobInfo generateData(String dataName, OutputStream os, Properties props) throws NetException {
        try {
        	// Only the presence of the "datastore" key matters. Its value is sent like any other
        	// property but does not affect the choice of route.
        	boolean isDataStore = props != null && props.containsKey("datastore");
            HttpClient client = connect();
            if (isDataStore) {
	            // The datastore route POSTs the properties as form fields and writes nothing to
	            // os.
	            PostMethod method = new PostMethod(getServerURL() + "data" + 
		            encodeURL(dataName));
	            if (props != null) {
	                Iterator it = props.entrySet().iterator();
	                while (it.hasNext()) {
	                    Map.Entry entry = (Map.Entry)it.next();
	                    method.addParameter((String)entry.getKey(), (String)entry.getValue());
	                }
	            }
    		    int ret = client.executeMethod(method);
	            if (ret == 200) {
	                method.getResponseBody();
	            }
	            return buildJobInfo(ret, method);
            } else {
	            // The other route sends the properties as a query string. For example, {a=1} gives
	            // "data/x?a=1" for dataName "/x".
	            GetMethod method = new GetMethod(getServerURL() + "data" + 
		            encodeURL(dataName) + buildParameters(props));
			    int ret = client.executeMethod(method);
	            if (ret == 200) {
	                // os is written only on a 200 response. On any other status it is left
	                // untouched, and the failure shows in the returned status-code.
	                FileUtil.copyStream(method.getResponseBodyAsStream(), os);
	            }
	            return buildJobInfo(ret, method);
            }
        } catch (IOException ex) {
            throw new NetException("generateData error: " + ex, ex);
        }
    }
    
    /**
     * Does nothing; each request uses its own client.
     **/
    public void close() {
    }
    
    // getters and setters
    /**
    * Sets the ERS server host name
    **/
    public void setHost(String h) {
        m_Server = h;
    }
    
    /**
    * Returns the ERS server host name
    **/
    public String getHost() {
        return m_Server;
    }
    
    /**
    * Sets the ERS server TCP port
    **/
    public void setPort(int p) {
        m_Port = p;
    }
    
    /**
    * Returns the ERS server TCP port
    **/
    public int getPort() {
        return m_Port;
    }
    
    /**
    * Returns the user name being used to perform actions
    **/
    public String getUserName() {
        return m_UserName;
    }
    
    /**
    * Sets the user name being used to perform actions
    **/
    public void setUserName(String u) {
        m_UserName = u;
    }
    
    /**
    * Returns the password being used to perform actions
    **/
    public String getPassword() {
        return m_Password;
    }
    
    /**
    * Sets the password being used to perform actions
    **/
    public void setPassword(String a) {
        m_Password = a;
    }
    
    /**
     * The protocol is built only when enabling. Its port 443 is a default that applies only when a
     * URL gives no port, and getServerURL() always includes m_Port.
     */
    public void setSecure(boolean secure) {
    	m_Secure = secure;
    	if (secure) {
        	m_Protocol = new Protocol("https", new SelfSignedSSLSocketFactory(),443);
    	}
    }
    
    public boolean isSecure() {
    	return m_Secure;
    }
    
    public int getTimeout() {
        return m_Timeout;
    }
    
    /**
     * Fixed return value. setConnectionMode() stores nothing, and every call still creates a new
     * client.
     */
    public short getConnectionMode() {
        return MODE_REUSE_CONNECTION;
    }
    
    public void setConnectionMode(short mode) {
    }
    
    /**
     * Always false, because no connection outlives a single request.
     */
    public boolean isConnected() {
        return false;
    }
    
    public void setTimeout(int to) {
        m_Timeout = to;
    }
    
    /**
     * Builds a new HttpClient on every call, with credentials scoped to the current host and port
     * for any realm. Preemptive authentication sends them on the first request instead of waiting
     * for a challenge. The UTF-8 credential charset governs how non-ASCII user names and passwords
     * are encoded.
     */
    public HttpClient connect() throws IOException {
        HttpClient client = new HttpClient();
        Credentials defaultCreds = new UsernamePasswordCredentials(m_UserName, m_Password);
        client.getState().setCredentials(
                new AuthScope(m_Server, m_Port, AuthScope.ANY_REALM), 
                defaultCreds);
        HttpClientParams params = client.getParams();
        params.setCredentialCharset("UTF-8");
        params.setAuthenticationPreemptive(true);
        if (m_Timeout > 0) {
             params.setSoTimeout(m_Timeout);
        }
        // Overriding the three-argument setHost makes this client's host configuration take
        // m_Protocol in place of the protocol named by the scheme. setSecure(true) must have been
        // called first, or m_Protocol would be null.
        if (m_Secure) {
            // this client's own https: other clients keep the JDK's trust
            client.setHostConfiguration(new HostConfiguration() {
                public synchronized void setHost(String host, int port, String scheme) {
                    setHost(host, port, m_Protocol);
                }
            });
        }
        return client;
    }
    
    private Parameter[] getParameters(Document doc) {
        Element root = doc.getRootElement();
        List parameters = root.getChildren("parameter");
        Parameter[] ret = new Parameter[parameters.size()];
        int i = 0;
        for (Iterator iter = parameters.iterator(); iter.hasNext();) {
            Element paraElem = (Element) iter.next();
            Element key = paraElem.getChild("key");
            Element type = paraElem.getChild("type");
            Element value = paraElem.getChild("value");
            try {
                String k = key.getText();
                String t = type.getText();
                String v = value.getText();
                ret[i++] = new Parameter(k, t, v);
            } catch (Exception ex) {
                m_Log.error("Create parameter error, key" + key + ", value"
                    + value + ", " + ex.getMessage(), ex);
            }
        }
        return ret;
    }

    /**
     * Returns "" for null or empty input. Otherwise it returns "?k1=v1&k2=v2", with each key and
     * value passed through encodeURL and '&' placed only between pairs. Pair order follows the
     * Properties hash iteration, not insertion order.
     */
    private static String buildParameters(Properties props) {
    	if (props == null || props.size() == 0) {
    		return "";
    	}
		StrBuffer sb = new StrBuffer();
		sb.append('?');
		Iterator it = props.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			sb.append(encodeURL(key));
			sb.append('=');
			sb.append(encodeURL(value));
			if (it.hasNext()) {
				sb.append('&');
			}
		}
		return sb.toString();
	}

	public String getServerURL() {
        StrBuffer sb = new StrBuffer();
        if (m_Secure) {
            sb.append("https://");
        } else {
            sb.append("http://");
        }
        sb.append(m_Server);
        sb.append(':');
        sb.append(m_Port);
        sb.append('/');
        return sb.toString();
    }

    private static String encodeURL(String url) {
        // String.split keeps a leading empty segment but drops trailing ones, so "/a b/c/" splits
        // to ["", "a b", "c"]. It is rebuilt as "/" + encoded segments with the trailing slash
        // lost. A null url throws NullPointerException.
        String[] ss = url.split("/");
        for (int i = 0; i < ss.length; i++) {
            ss[i] = URLUtil.encodePath(ss[i]);
        }
        StrBuffer sb = new StrBuffer();
        for (int i = 0; i < ss.length; i++) {
            sb.append(ss[i]);
            if (i < ss.length - 1) sb.append('/');
        }
        return sb.toString();
    }

    /**
     * Each X-elxjob header is optional and copied only when present. Numeric values go through
     * parseLong or parseInt, so a malformed number throws NumberFormatException, which the
     * callers' IOException handlers do not catch.
     */
    private static IJobInfo buildJobInfo(int ret, HttpMethodBase method) {
        IJobInfo job = new JobInfo();

        Header h = method.getResponseHeader("X-elxjob.job-received");
        if (h != null)
            job.setLong("job-received", Long.parseLong(h.getValue()));

        h = method.getResponseHeader("X-elxjob.job-started");
        if (h != null)
            job.setLong("job-started", Long.parseLong(h.getValue()));

        h = method.getResponseHeader("X-elxjob.job-ended");
        if (h != null)
            job.setLong("job-ended", Long.parseLong(h.getValue()));

        h = method.getResponseHeader("X-elxjob.page-count");
        if (h != null)
            job.setInteger("page-count", Integer.parseInt(h.getValue()));

        h = method.getResponseHeader("X-elxjob.record-count");
        if (h != null)
            job.setInteger("record-count", Integer.parseInt(h.getValue()));

        h = method.getResponseHeader("X-elxjob.mime-type");
        if (h != null)
            job.setString("mime-type", h.getValue());

        h = method.getResponseHeader("X-elxjob.byte-size");
        if (h != null)
            job.setLong("byte-size", Long.parseLong(h.getValue()));

        // A server-sent status-code takes precedence even when the HTTP status is not 200. Without
        // it, 200 maps to STATUS_OK and anything else to STATUS_LOGGED_EXCEPTION.
        h = method.getResponseHeader("X-elxjob.status-code");
        if (h != null)
            job.setInteger("status-code", Integer.parseInt(h.getValue()));
        else {
            if (ret == 200)
                job.setInteger("status-code", JobInfo.STATUS_OK);
            else
                job.setInteger("status-code", JobInfo.STATUS_LOGGED_EXCEPTION);
        }

        h = method.getResponseHeader("X-elxjob.job-exception");
        if (h != null)
            job.setString("job-exception", h.getValue());

        return job;
    }
    
    /**
     * Configures a basic console setup at WARN level only when the root logger has no appenders,
     * so a configuration set up earlier is left unchanged.
     */
    static void setupLog4JDefaultAppender() {
        Logger root = Logger.getRootLogger();
        Enumeration en = root.getAllAppenders();
        if (!en.hasMoreElements()) {
            BasicConfigurator.configure();
            root.setLevel(Level.WARN);
        }
    }

    /**
     * Produces <param name="...">value</param>. The outputter escapes the text and attribute value
     * when the tree is written.
     */
    private static Element param(String name, String value) {
        Element e = new Element("param");
        e.setAttribute("name", name);
        e.setText(value);
        return e;
    }

    /**
     * A fresh builder is made for each parse, and its resolver answers every external entity or
     * DTD lookup with an empty reader.
     */
    private static SAXBuilder createBuilder() {
        SAXBuilder sb = new SAXBuilder();
        // external entities and DTDs resolve to empty content
        sb.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return sb;
    }

    static {
        // Runs before getLogger so that the class logger has an appender when none was configured
        // elsewhere.
        setupLog4JDefaultAppender();
        m_Log = Logger.getLogger(ERSClient.class);
    }
}
