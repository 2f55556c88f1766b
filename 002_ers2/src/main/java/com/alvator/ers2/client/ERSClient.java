/*
 * Client for an HTTP report server: it lists file systems, files, reports, parameters and MIME
 * types, fetches repository files, renders reports, triggers jobs and generates data. Each request
 * method builds a fresh HttpClient through connect() from the host, port, credentials, connection
 * mode, timeout and optional https Protocol held in the fields, so a setter takes effect on the
 * next call. URLs are getServerURL() plus an endpoint path, and XML replies are parsed with a
 * builder from createBuilder(). Rendering sends an XML request body built with param(), while job
 * and data calls send form parameters. Render, job and data calls turn the X-elxjob response
 * headers into an IJobInfo through buildJobInfo. Every network method except shutdown is
 * synchronized on the instance, and each releases its connection in a finally block.
 */
package com.alvator.ers2.client;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import com.alvator.net.NetException;
import com.alvator.report2.runtime.IFileSystem;
import com.alvator.report2.runtime.IJobInfo;
import com.alvator.util.FileUtil;
import com.alvator.util.StrBuffer;
import com.alvator.util.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ERSClient  {
  /**
   * Sent as the Content-Type by triggerJob and generateData, whose parameters travel as a form
   * body added through addParameter.
   */
  public final static String DEFAULT_CONTENT_TYPE =
          "application/x-www-form-urlencoded; charset=utf-8";

  /**
   * connect() compares the mode only with MODE_NEW_CONNECTION and then installs a manager that
   * closes each connection on release; any other value, including MODE_REUSE_CONNECTION, keeps
   * HttpClient's default manager.
   */
  public final static short MODE_NEW_CONNECTION = 1;
  public final static short MODE_REUSE_CONNECTION = 2;
  
  public final static int PREFERRED_PORT = 8080;
  /**
   * The value -1 fails the m_Timeout > 0 test in connect(), so by default no socket timeout is set
   * and the library default applies.
   */
  public final static int PREFERRED_TIMEOUT = -1;
  /**
   * The five-argument renderReport compares the target with this same literal to decide whether
   * output is streamed back to the caller.
   */
  public final static String PREFERRED_TARGET = "me";
  
  /** the <code>Logger</code> of <code>ERSClient</code> */
  public final static Logger m_Log;
  
  static {
    // The appender check runs before the logger is fetched, so a log4j setup already made by the
    // host application is kept and only an unconfigured root gets the console default.
    setupLog4JDefaultAppender();
    m_Log = Logger.getLogger(ERSClient.class);
  }
  
  /**
   * Keeps the field defaults: localhost on port 8080, the default anonymous credentials, reused
   * connections and no socket timeout.
   */
  public ERSClient() {
  }
  
  /**
   * Connection mode and timeout keep their defaults. The values are only stored here; nothing is
   * contacted until a request method calls connect().
   */
  public ERSClient(String host, int port, String user, String passwd) {
    this.m_Server = host;
    this.m_Port = port;
    this.m_UserName = user;
    this.m_Password = passwd;
  }
  
  /**
   * connect() checks mode only against MODE_NEW_CONNECTION, and applies timeout as the socket
   * timeout in milliseconds only when it is positive.
   */
  public ERSClient(String host, int port, String user, String passwd,
          short mode, int timeout) {
    this.m_Server = host;
    this.m_Port = port;
    this.m_UserName = user;
    this.m_Password = passwd;
    this.m_ConnectionMode = mode;
    this.m_Timeout = timeout;
  }

  public void setAutoEscape(boolean b) {
  }

  public boolean isAutoEscape() {
    return true;
  }

  /**
   * Returns true only for status 200. An IOException from connecting or executing yields false
   * instead of a NetException, and the response body is read and dropped before the connection is
   * released.
   */
  public boolean shutdown() throws NetException {
    String url = getServerURL() + "tool/admin/shutdown.html?action=Shutdown&mode=api";
    PostMethod method = new PostMethod(url);
    try {
      HttpClient client = connect();
      int ret = client.executeMethod(method);
      method.getResponseBody();
      return (ret == 200);
    }
    catch (IOException ex) {
      return false;
    }
    finally {
      method.releaseConnection();
    }
  }

  public synchronized Parameter [] getParameters(String file) throws NetException {
    // The file path is appended directly after query/repository with no separator, so it has to
    // carry its own leading slash, as in /fs/a.rml.
    String url = getServerURL() + "query/repository" + encodeURL(file) + "?mode=params";
    GetMethod method = new GetMethod(url);
    try {
      HttpClient client = connect();
      int ret = client.executeMethod(method);
      // The body is read before the status test, so it is consumed even when a non-200 status is
      // turned into a NetException.
      byte [] bytes = method.getResponseBody();

      if (ret != 200)
        throw new NetException("HTTP Error: " +ret);

      // Parse failures and IO failures are both wrapped as NetException, with the caught exception
      // kept as the cause.
      SAXBuilder sb = createBuilder();
      try {
        Document doc = sb.build(new ByteArrayInputStream(bytes));
        return getParameters(doc);
      }
      catch (JDOMException ex) {
        throw new NetException("Error reading response: "+ex, ex);
      }
    }
    catch (IOException ex) {
      throw new NetException("getParameters error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  public synchronized IFileSystem getFileSystem(String fs) throws NetException {
    // Unlike getParameters, fs follows repository/ and so takes no leading slash; the whole
    // mode=tree reply is handed to BasicFileSystem.
    GetMethod method = new GetMethod(getServerURL() + "repository/" + encodeURL(fs)
            + "?mode=tree");
    try {
      HttpClient client = connect();
      int ret = client.executeMethod(method);
      byte [] bytes = method.getResponseBody();

      if (ret != 200)
        throw new NetException("HTTP Error: " +ret);

      SAXBuilder sb = createBuilder();
      try {
        Document doc = sb.build(new ByteArrayInputStream(bytes));
        return new BasicFileSystem(doc);
      }
      catch (JDOMException ex) {
        throw new NetException("Error reading response: "+ex, ex);
      }
    }
    catch (IOException ex) {
      throw new NetException("getFileSystem error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  /**
   * Returns the display-name attribute of each filesystem child of the reply root, in document
   * order. An element without the attribute contributes null, and a reply with no such children
   * gives an empty array.
   */
  public synchronized String [] getFileSystems() throws NetException {
    GetMethod method = new GetMethod(getServerURL() + "query/filesystems");
    try {
      HttpClient client = connect();
      int ret = client.executeMethod(method);
      byte [] bytes = method.getResponseBody();

      if (ret != 200)
        throw new NetException("HTTP Error: " +ret);

      List<String> filesystems = new ArrayList<String>();
      SAXBuilder sb = createBuilder();
      try {
        Document doc = sb.build(new ByteArrayInputStream(bytes));
        Element root = doc.getRootElement();
        for (Element e : (List<Element>) root.getChildren("filesystem"))
          filesystems.add(e.getAttributeValue("display-name"));

        String [] array = new String[filesystems.size()];
        filesystems.toArray(array);
        return array;
      }
      catch (JDOMException ex) {
        throw new NetException("Error reading response: "+ex, ex);
      }
    }
    catch (IOException ex) {
      throw new NetException("getFileSystems error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  /**
   * Paths are rooted at the file system name: for fs main and a tree whose root holds folder a
   * containing x.rml, the result is /main/a/x.rml.
   */
  public synchronized String [] getFiles(String fs) throws NetException {
    GetMethod method = new GetMethod(getServerURL() + "repository/" + encodeURL(fs)
            + "?mode=tree");
    try {
      HttpClient client = connect();
      int ret = client.executeMethod(method);
      byte [] bytes = method.getResponseBody();

      if (ret != 200)
        throw new NetException("HTTP Error: " +ret);

      SAXBuilder sb = createBuilder();
      try {
        Document doc = sb.build(new ByteArrayInputStream(bytes));
        List<String> files = new ArrayList<String>();
        buildFiles("/"+fs, doc.getRootElement(), files);

        String [] array = new String[files.size()];
        files.toArray(array);
        return array;
      }
      catch (JDOMException ex) {
        throw new NetException("Error reading response: "+ex, ex);
      }
    }
    catch (IOException ex) {
      throw new NetException("getFiles error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  /**
   * Depth-first walk. File elements end a branch; every other element is treated as a folder whose
   * name attribute extends the path before recursing, so folders of any depth are flattened into
   * one list.
   */
  private void buildFiles(String path, Element e, List<String> files) {
    for (Element child : (List<Element>) e.getChildren()) {
      if ("file".equals(child.getName()))
        files.add(path + "/" + child.getAttributeValue("name"));
      else
        buildFiles(path + "/" + child.getAttributeValue("name"), child, files);
    }
  }

  /**
   * Only a 2xx status passes: for example 201 / 100 = 2 is accepted, while 404 / 100 = 4 is not.
   * This is wider than the exact 200 test used elsewhere. The body is read fully into memory
   * before the finally block releases the connection, so the returned stream stays readable
   * afterwards.
   */
  public synchronized InputStream getInputStream(String filename) throws NetException {
    GetMethod method = new GetMethod(getServerURL() + "repository/" + encodeURL(filename));
    try {
      HttpClient client = connect();
      int ret = client.executeMethod(method);

      if ((ret / 100) != 2)
        throw new NetException("getInputStream returned status code: " + ret);

      byte [] bytes = method.getResponseBody();
      return new ByteArrayInputStream(bytes);
    }
    catch (IOException ex) {
      throw new NetException("getInputStream error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  /**
   * Unlike getFiles, paths start at the tree root without the file system name, and only names
   * ending in .rml are kept. For a folder a holding a.rml and b.txt, the result is just /a/a.rml.
   */
  public synchronized String [] getReports(String fs) throws NetException {
    GetMethod method = new GetMethod(getServerURL() + "repository/" + encodeURL(fs)
            + "?mode=tree");
    try {
      HttpClient client = connect();
      int ret = client.executeMethod(method);
      byte [] bytes = method.getResponseBody();

      if (ret != 200)
        throw new NetException("HTTP Error: " +ret);

      SAXBuilder sb = createBuilder();
      try {
        Document doc = sb.build(new ByteArrayInputStream(bytes));
        List<String> files = new ArrayList<String>();
        buildReports("", doc.getRootElement(), files);

        String [] array = new String[files.size()];
        files.toArray(array);
        return array;
      }
      catch (JDOMException ex) {
        throw new NetException("Error reading response: "+ex, ex);
      }
    }
    catch (IOException ex) {
      throw new NetException("getFileSystems error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  /**
   * Same walk as buildFiles, but the name attribute is read before the element type is checked,
   * and folders are descended into even when they hold no report.
   */
  private void buildReports(String path, Element e, List<String> files) {
    for (Element child : (List<Element>) e.getChildren()) {
      String name = child.getAttributeValue("name");
      if ("file".equals(child.getName())) {
        if (name.endsWith(".rml"))
          files.add(path + "/" + name);
      }
      else {
        buildReports(path + "/" + name, child, files);
      }
    }
  }
  
  public synchronized String [] getMIMETypes() throws NetException {
    GetMethod method = new GetMethod(getServerURL() + "query/mime-types");
    try {
      HttpClient client = connect();
      int ret = client.executeMethod(method);
      byte [] bytes = method.getResponseBody();

      if (ret != 200)
        throw new NetException("HTTP Error: " +ret);

      List<String> mimeTypes = new ArrayList<String>();
      SAXBuilder sb = createBuilder();
      try {
        Document doc = sb.build(new ByteArrayInputStream(bytes));
        mimeTypes.clear();
        Element root = doc.getRootElement();
        for (Element e : (List<Element>) root.getChildren("mime-type"))
          mimeTypes.add(e.getAttributeValue("name"));

        String [] array = new String[mimeTypes.size()];
        mimeTypes.toArray(array);
        return array;
      }
      catch (JDOMException ex) {
        throw new NetException("Error reading response: "+ex, ex);
      }
    }
    catch (IOException ex) {
      throw new NetException("getMIMETypes error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }
  
  /**
   * This method renders a DocX format report. The caller should supply the 
   * report name, the output stream, and any properties required. Any exceptions
   * during processing are returned in a <code>NetException.</code>
   * 
   * @param report the name of the DocX report to be rendered.
   * @param format the format of the output document.
   * @param outStream the output stream where the document is streamed to.
   * @param properties report parameters.
   * @return Job info about the rendered document. 
   * @throws NetException in case of processing errors.
   */
  public synchronized IJobInfo renderDocX(String report, String format, 
          OutputStream outStream, Properties properties) throws NetException {
    // A null stream is replaced with DevNull, so the copy below still drains the response and the
    // output is discarded.
    if (outStream == null)
      outStream = new DevNull();
    
    // format is appended to the query string as given, without passing through encodeURL. report
    // is appended straight after report, so it needs its own leading slash.
    PostMethod method = new PostMethod(getServerURL() + "report" + encodeURL(report)
            + "?format=" + format);
    try {
      HttpClient client = connect();
      Element root = new Element("request");
      // The parameters element is added only when there is at least one property, so null or empty
      // Properties send a bare request element.
      if (properties != null) {
        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        if (it.hasNext()) {
          Element params = new Element("parameters");
          while(it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            // Keys and values are cast to String. A Properties object holding other object types
            // fails here with a ClassCastException, which the IOException handler below does not
            // catch.
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            params.addContent(param(key, value));
          }
          root.addContent(params);
        }
      }
      // The XML is serialised into memory first so that it can be sent as a byte-array entity of
      // known length.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      XMLOutputter out = new XMLOutputter();
      out.output(new Document(root), baos);
      RequestEntity entity = new ByteArrayRequestEntity(baos.toByteArray());
      method.setRequestEntity(entity);
      int ret = client.executeMethod(method);
      // The body is copied whatever the status code. A server error page therefore lands in
      // outStream, and the failure shows only in the status of the returned job info.
      FileUtil.copyStream(method.getResponseBodyAsStream(), outStream);
      return buildJobInfo(ret, method);
    }
    catch (IOException ex) {
      throw new NetException("renderReport error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }
  
  /**
   * This method renders a standard report. The caller should supply the report
   * name, the MIME type of the output document and any properties. The output 
   * document is saved to the provided output stream. In case the output stream
   * is null, the output is discarded. Any exceptions during processing are
   * returned in a <code>NetException.</code>
   * 
   * @param report the name of the standard report to be rendered.
   * @param mimeType the MIME type of the output document.
   * @param outStream the output stream where the document is streamed to.
   * @param properties report parameters.
   * @return Job info about the rendered document. 
   * @throws NetException in case of processing errors.
   */
  public synchronized IJobInfo renderReport(String report, String mimeType, 
          OutputStream outStream, Properties properties) throws NetException {
    if (outStream == null)
      outStream = new DevNull();
    
    PostMethod method = new PostMethod(getServerURL() + "report" + encodeURL(report));
    try {
      HttpClient client = connect();
      Element root = new Element("request");
      // Unlike renderDocX, the output format travels as a mime-type attribute on the root element,
      // giving for example <request mime-type="application/pdf"><parameters><param
      // name="k">v</param></parameters></request>.
      root.setAttribute("mime-type", mimeType);
      if (properties != null) {
        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        if (it.hasNext()) {
          Element params = new Element("parameters");
          while(it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            params.addContent(param(key, value));
          }
          root.addContent(params);
        }
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      XMLOutputter out = new XMLOutputter();
      out.output(new Document(root), baos);
      RequestEntity entity = new ByteArrayRequestEntity(baos.toByteArray());
      method.setRequestEntity(entity);
      int ret = client.executeMethod(method);
      FileUtil.copyStream(method.getResponseBodyAsStream(), outStream);
      return buildJobInfo(ret, method);
    }
    catch (IOException ex) {
      throw new NetException("renderReport error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  public synchronized IJobInfo renderReport(String report, String mimeType, 
          Properties properties, String target) throws NetException {
    // Delegates with no target properties, so mime-type is the only entry that reaches
    // target-parameters.
    return renderReport(report, mimeType, properties, target, null);
  }
  
  public synchronized IJobInfo renderReport(String report, String mimeType, 
          Properties properties, String target, 
          Properties targetProperties) throws NetException {
    // The job is posted to a named target rather than streamed back; target follows target/ and so
    // takes no leading slash.
    PostMethod method = new PostMethod(getServerURL() + "target/" + encodeURL(target));
    try {
      HttpClient client = connect();
      Element root = new Element("request");
      root.setAttribute("report", report);
      if (properties != null) {
        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        if (it.hasNext()) {
          // Report properties go under report-parameters here, not under parameters as in the
          // streaming variants.
          Element params = new Element("report-parameters");
          while(it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            params.addContent(param(key, value));
          }
          root.addContent(params);
        }
      }
      // target-parameters is always sent and always begins with the mime-type param. Target
      // properties follow it, so a target key also named mime-type appears as a second param
      // rather than replacing the first.
      Element tparams = new Element("target-parameters");
      tparams.addContent(param("mime-type", mimeType));
      if (targetProperties != null) {
        Iterator<Map.Entry<Object, Object>> it = targetProperties.entrySet().iterator();
        while(it.hasNext()) {
          Map.Entry<Object, Object> entry = it.next();
          String key = (String) entry.getKey();
          String value = (String) entry.getValue();
          tparams.addContent(param(key, value));
        }
      }
      root.addContent(tparams);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      XMLOutputter out = new XMLOutputter();
      out.output(new Document(root), baos);
      RequestEntity entity = new ByteArrayRequestEntity(baos.toByteArray());
      method.setRequestEntity(entity);
      // No response body is copied anywhere; the outcome is read only from the status code and the
      // X-elxjob headers through buildJobInfo.
      int ret = client.executeMethod(method);
      return buildJobInfo(ret, method);
    }
    catch (IOException ex) {
      throw new NetException("renderReport error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  public synchronized IJobInfo renderReport(String report, String mimeType, 
          OutputStream os, Properties properties, String target) throws NetException {
    // Output is streamed back only when os is non-null and the target equals "me". Otherwise the
    // request goes to the target endpoint and os is ignored, so target "me" with a null os posts
    // to target/me.
    if (os != null && "me".equals(target)) {
      return renderReport(report, mimeType, os, properties);
    }
    else {
      return renderReport(report, mimeType, properties, target);
    }
  }
  
  public synchronized IJobInfo triggerJob(String jobName, Properties props)
  throws NetException {
    // Properties become form parameters rather than XML, and the job outcome is taken from the
    // response headers alone.
    PostMethod method = new PostMethod(getServerURL() + "job" + encodeURL(jobName));
    try {
      HttpClient client = connect();
      method.setRequestHeader("Content-Type", DEFAULT_CONTENT_TYPE);
      if(props != null) {
        Iterator it = props.entrySet().iterator();
        while(it.hasNext()) {
          Map.Entry entry = (Map.Entry)it.next();
          method.addParameter((String)entry.getKey(), (String)entry.getValue());
        }
      }
      int ret = client.executeMethod(method);
      method.getResponseBodyAsStream();
      return buildJobInfo(ret, method);
    }
    catch (IOException ex) {
      throw new NetException("triggerJob error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }

  public synchronized IJobInfo generateData(String dataName, OutputStream os,
          Properties props) throws NetException {
    // either datastore is defined or the encoded OutputStream
    boolean isDataStore = ((props != null) && props.containsKey("datastore"));

    // Both checks run before any connection is made. Their IllegalArgumentException propagates as
    // is and is not wrapped in a NetException.
    if (dataName == null) {
       throw new IllegalArgumentException("dataName is null");
    }
    // Only the presence of the datastore key matters, not its value. With the key present the
    // response body is discarded; without it, os must receive the encoded data.
    if (!isDataStore && (os == null)) {
      throw new IllegalArgumentException("os is null and no datastore defined");
    }
    
    PostMethod method = new PostMethod(getServerURL() + "data" + encodeURL(dataName));
    try {
      HttpClient client = connect();
      method.setRequestHeader("Content-Type", DEFAULT_CONTENT_TYPE);
      if(props != null) {
        Iterator it = props.entrySet().iterator();
        while(it.hasNext()) {
          Map.Entry entry = (Map.Entry)it.next();
          method.addParameter((String)entry.getKey(), (String)entry.getValue());
        }
      }
      int ret = client.executeMethod(method);
      // The body reaches os only on exactly 200 with no datastore. Any other status reads and
      // drops the body, so os is never written to.
      if (ret == 200) {
        if (isDataStore) {
          // ignore
          method.getResponseBody();
        } else {
          // else read encoded response
          FileUtil.copyStream(method.getResponseBodyAsStream(), os);
        }
      } else {
        // ignore
        method.getResponseBody();
      }
      return buildJobInfo(ret, method);
    }
    catch (IOException ex) {
      throw new NetException("generateData error: " + ex, ex);
    }
    finally {
      method.releaseConnection();
    }
  }
  
  /**
   * The instance keeps no client between calls, because each request builds its own in connect(),
   * so nothing is released here.
   */
  public void close() {
  }

  public void setHost(String host) {
    m_Server = host;
  }

  public String getHost() {
    return m_Server;
  }

  /**
   * The new port is used by the next getServerURL and connect. A Protocol built earlier by
   * setSecure keeps the port it was given.
   */
  public void setPort(int port) {
    m_Port = port;
  }

  public int getPort() {
    return m_Port;
  }

  public String getUserName() {
    return m_UserName;
  }

  public void setUserName(String userName) {
    m_UserName = userName;
  }

  public String getPassword() {
    return m_Password;
  }

  public void setPassword(String password) {
    m_Password = password;
  }

  /**
   * Passing true builds an https Protocol over a SelfSignedSSLSocketFactory using the current
   * m_Port. Passing false switches URLs back to http and leaves m_Protocol in place, where
   * connect() no longer reads it.
   */
  public void setSecure(boolean secure) {
    this.m_Secure = secure;
    if(secure){
      ProtocolSocketFactory sf = new SelfSignedSSLSocketFactory();
      m_Protocol = new Protocol("https", sf, m_Port);
    }
  }
  
  public void setSecure(File keystore, String keystorePassword,
          File truststore, String truststorePassword) throws IOException {
    m_Secure = true;
    // Both store files are turned into file URLs for AuthSSLProtocolSocketFactory, so neither may
    // be null.
    URL ks = keystore.toURI().toURL();
    URL ts = truststore.toURI().toURL();
    ProtocolSocketFactory sf = new AuthSSLProtocolSocketFactory(ks,
            keystorePassword, ts, truststorePassword);
    m_Protocol = new Protocol("https", sf, m_Port);
  }

  public boolean isSecure() {
    return m_Secure;
  }

  public int getTimeout() {
    return m_Timeout;
  }

  public short getConnectionMode() {
    return m_ConnectionMode;
  }

  public void setConnectionMode(short mode) {
    m_ConnectionMode = mode;
  }

  public boolean isConnected() {
    return false;
  }

  public void setTimeout(int timeout) {
    this.m_Timeout = timeout;
  }

  public HttpClient connect() throws IOException {
    // A new HttpClient is built on every call from the current field values, so settings changed
    // between requests apply to the next one.
    HttpClient client = new HttpClient();
    if(m_ConnectionMode == MODE_NEW_CONNECTION) {
      m_Log.debug("Use new connection mode.");
      client.setHttpConnectionManager(new SimpleHttpConnectionManager(true));
    } else {
      m_Log.debug("Use default connection mode. Connection are reused.");
    }
    Credentials defaultCreds = new UsernamePasswordCredentials(m_UserName, m_Password);
    // Credentials are scoped to the configured host and port for any realm. Preemptive mode sends
    // them with the first request instead of waiting for a 401 challenge.
    client.getState().setCredentials(new AuthScope(m_Server, m_Port, AuthScope.ANY_REALM), defaultCreds);
    HttpClientParams params = client.getParams();
    // UTF-8 is used to encode the user name and password for the authentication header, so
    // non-ASCII credentials are sent intact.
    params.setCredentialCharset("UTF-8");
    params.setAuthenticationPreemptive(true);
    if(m_Timeout > 0){
      params.setSoTimeout(m_Timeout);
    }
    if(m_Secure){
      // this client's own https: other clients keep the JDK's trust
      client.setHostConfiguration(new HostConfiguration() {
        public synchronized void setHost(String host, int port, String scheme) {
          setHost(host, port, m_Protocol);
        }
      });
    }
    return client;
  }

  /**
   * Expects parameter children that each hold key, type and value elements. The array is sized to
   * all parameter elements but filled in order only for complete ones. When a child is missing,
   * the exception is logged and that element skipped, leaving null slots at the end: three
   * parameters with the second lacking type give [p1, p3, null].
   */
  private Parameter [] getParameters(Document doc) {
    Element root = doc.getRootElement();
    List<Element> parameters = root.getChildren("parameter");
    Parameter[] ret = new Parameter[parameters.size()];
    int i = 0;
    for (Iterator<Element> iter = parameters.iterator(); iter.hasNext();) {
      Element paraElem = iter.next();
      Element key = paraElem.getChild("key");
      Element type = paraElem.getChild("type");
      Element value = paraElem.getChild("value");
      try{
        String k = key.getText();
        String t = type.getText();
        String v = value.getText();
        ret[i++] = new Parameter(k, t, v);
      }catch(Exception ex){
        m_Log.error("Create parameter error, key" + key + ", value" + value + ", " + ex.getMessage(),ex);
      }
    }
    return ret;
  }

  public String getServerURL(){
    StrBuffer sb = new StrBuffer();
    if(m_Secure)
      sb.append("https://");
    else
      sb.append("http://");
    sb.append(m_Server);
    sb.append(':');
    sb.append(m_Port);
    sb.append('/');
    return sb.toString();
  }

  /**
   * Applied to each repository, report, job, data and target name before it goes into a URL.
   */
  private static String encodeURL(String url) {
    return URLUtil.encodePath(url);
  }

  // builds a parser for server responses that does not resolve external entities
  private static SAXBuilder createBuilder() {
    SAXBuilder sb = new SAXBuilder();
    sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
    sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return sb;
  }

  /**
   * Each X-elxjob header that is present is copied into the job under a fixed key; absent headers
   * leave the field unset. Numeric headers are parsed directly, so a non-numeric value throws a
   * NumberFormatException out of the calling method.
   */
  private static IJobInfo buildJobInfo(int ret, HttpMethodBase method) {
    IJobInfo job = new JobInfo();
    Header h = method.getResponseHeader(ElxJob.NAME);
    if(h != null)
      job.setString("name", h.getValue());
    h = method.getResponseHeader(ElxJob.JOB_RECEIVED);
    if(h != null)
      job.setLong("received", Long.parseLong(h.getValue()));
    h = method.getResponseHeader(ElxJob.JOB_STARTED);
    if(h != null)
      job.setLong("started", Long.parseLong(h.getValue()));
    h = method.getResponseHeader(ElxJob.JOB_ENDED);
    if(h != null)
      job.setLong("ended", Long.parseLong(h.getValue()));
    h = method.getResponseHeader(ElxJob.PAGE_COUNT);
    if(h != null)
      job.setInteger("page-count", Integer.parseInt(h.getValue()));
    h = method.getResponseHeader(ElxJob.RECORD_COUNT);
    if (h != null)
      job.setInteger("record-count", Integer.parseInt(h.getValue()));
    h = method.getResponseHeader(ElxJob.MIME_TYPE);
    if(h != null)
      job.setString("mime-type", h.getValue());
    h = method.getResponseHeader(ElxJob.BYTE_SIZE);
    if (h != null)
      job.setLong("byte-size", Long.parseLong(h.getValue()));
    // A status-code header from the server takes precedence. Without it the HTTP status decides:
    // 200 gives STATUS_OK, and any other status, such as 500, gives STATUS_LOGGED_EXCEPTION.
    h = method.getResponseHeader(ElxJob.STATUS_CODE);
    if (h != null)
      job.setInteger("status-code", Integer.parseInt(h.getValue()));
    else {
      if (ret == 200)
        job.setInteger("status-code", JobInfo.STATUS_OK);
      else
        job.setInteger("status-code", JobInfo.STATUS_LOGGED_EXCEPTION);
    }
    h = method.getResponseHeader(ElxJob.JOB_EXCEPTION);
    if(h != null)
      job.setString("exception", h.getValue());
    return job;
  }

  /**
   * Leaves log4j untouched when the root logger already has an appender. Otherwise it adds the
   * console default and sets the root level to WARN.
   */
  static void setupLog4JDefaultAppender() {
    Logger root = Logger.getRootLogger();
    if (!root.getAllAppenders().hasMoreElements()) {
      BasicConfigurator.configure();
      root.setLevel(Level.WARN); // default severity level
    }
  }

  /**
   * Builds <param name="...">value</param>. The value becomes element text, so the outputter
   * escapes characters such as < and &.
   */
  private static Element param(String name, String value) {
    Element e = new Element("param");
    e.setAttribute("name", name);
    e.setText(value);
    return e;
  }

  /**
   * Response header names read by buildJobInfo, each formed from the X-elxjob. prefix plus a field
   * name, such as X-elxjob.page-count.
   */
  static class ElxJob {
    public static String ELX_JOB = "X-elxjob.";
    public static String JOB_RECEIVED = ELX_JOB + "received";
    public static String JOB_STARTED = ELX_JOB + "started";
    public static String JOB_ENDED = ELX_JOB + "ended";
    public static String PAGE_COUNT = ELX_JOB + "page-count";
    public static String RECORD_COUNT = ELX_JOB + "record-count";
    public static String NAME = ELX_JOB + "name";
    public static String MIME_TYPE = ELX_JOB + "mime-type";
    public static String BYTE_SIZE = ELX_JOB + "byte-size";
    public static String STATUS_CODE = ELX_JOB + "status-code";
    public static String JOB_EXCEPTION = ELX_JOB + "exception";
  }

  /**
   * These are the defaults for any setting not supplied through a constructor or setter.
   * getServerURL and connect read them afresh on every request.
   */
  protected short m_ConnectionMode = MODE_REUSE_CONNECTION;
  protected int m_Timeout = PREFERRED_TIMEOUT;
  protected int m_Port = PREFERRED_PORT;
  protected String m_Server = "localhost";
  protected String m_UserName = "Anonymous";
  protected String m_Password = "anonymous";
  /**
   * m_Secure selects https in getServerURL and the host override in connect. m_Protocol is set
   * only by the setSecure methods.
   */
  protected boolean m_Secure;
  protected Protocol m_Protocol;
}
