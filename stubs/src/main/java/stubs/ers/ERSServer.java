/*
 * Stand-in for the Elixir Repertoire Server (ERS), a report server and renderer that
 * can't be had here. It serves a repository folder (each subfolder a filesystem) over
 * HTTP or HTTPS with basic authentication, and answers in the forms the ERSClient
 * classes parse. Renders are plain: text pages computed from the report file and the
 * request's parameters, in the MIME type asked.
 *
 * java -cp stubs/target/classes stubs.ers.ERSServer [--port 8080] [--repository stubs/repository]
 *      [--output DIR] --user NAME:PASSWORD ... [--keystore F --storepass P [--truststore F --trustpass P]]
 */
package stubs.ers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ERSServer {

  static final String[] MIME_TYPES = {"application/pdf", "text/csv", "text/xml", "text/html",
      "text/plain", "text/x-lpt", "application/rtf", "application/vnd.ms-excel",
      "application/x-html-zip", "application/x-xhtml-zip", "application/x-png-zip",
      "application/x-jpeg-zip", "application/x-glint",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};

  private final HttpServer m_Server;
  private final File m_Repository;
  private final File m_Output;
  private final Map<String, String> m_Users;
  private final Map<String, String> m_Sessions = new ConcurrentHashMap<String, String>();
  private final CountDownLatch m_Stopped = new CountDownLatch(1);

  /**
   * @param ssl null for HTTP; else HTTPS with this context
   * @param needClientAuth with HTTPS, whether clients must present a trusted certificate
   */
  public ERSServer(int port, File repository, File output, Map<String, String> users,
      SSLContext ssl, final boolean needClientAuth) throws IOException {
    m_Repository = repository;
    m_Output = output;
    m_Users = users;
    InetSocketAddress addr = new InetSocketAddress("localhost", port);
    if (ssl == null) {
      m_Server = HttpServer.create(addr, 0);
    } else {
      HttpsServer https = HttpsServer.create(addr, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
        public void configure(HttpsParameters params) {
          SSLParameters sp = getSSLContext().getDefaultSSLParameters();
          sp.setNeedClientAuth(needClientAuth);
          params.setSSLParameters(sp);
        }
      });
      m_Server = https;
    }
    m_Server.createContext("/", this::handle);
    m_Server.start();
  }

  public int getPort() {
    return m_Server.getAddress().getPort();
  }

  public void stop() {
    m_Server.stop(0);
    m_Stopped.countDown();
  }

  public void await() throws InterruptedException {
    m_Stopped.await();
  }

  /** An SSL context with the server key of the keystore, trusting the truststore's certificates if one is given. */
  public static SSLContext sslContext(File keystore, String storepass, File truststore, String trustpass)
      throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(loadStore(keystore, storepass), storepass.toCharArray());
    TrustManagerFactory tmf = null;
    if (truststore != null) {
      tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(loadStore(truststore, trustpass));
    }
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
    return ctx;
  }

  private static KeyStore loadStore(File f, String pass) throws Exception {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream is = new FileInputStream(f)) {
      ks.load(is, pass.toCharArray());
    }
    return ks;
  }

  public static void main(String[] args) throws Exception {
    int port = 8080;
    File repository = new File("stubs/repository");
    File output = new File(System.getProperty("java.io.tmpdir"), "ers-output");
    Map<String, String> users = new LinkedHashMap<String, String>();
    File keystore = null, truststore = null;
    String storepass = null, trustpass = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      String v = args[i + 1];
      switch (args[i]) {
        case "--port": port = Integer.parseInt(v); break;
        case "--repository": repository = new File(v); break;
        case "--output": output = new File(v); break;
        case "--user": users.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1)); break;
        case "--keystore": keystore = new File(v); break;
        case "--storepass": storepass = v; break;
        case "--truststore": truststore = new File(v); break;
        case "--trustpass": trustpass = v; break;
        default: throw new IllegalArgumentException("Unknown option " + args[i]);
      }
    }
    SSLContext ssl = keystore == null ? null : sslContext(keystore, storepass, truststore, trustpass);
    ERSServer server = new ERSServer(port, repository, output, users, ssl, truststore != null);
    System.out.println("ERS stand-in on " + (ssl == null ? "http" : "https") + "://localhost:"
        + server.getPort() + "/ serving " + repository.getAbsolutePath());
    server.await();
  }

  // ------------------------------------------------------------------ requests

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      Map<String, String> params = parameters(ex);
      if (path.equals("/login.html")) {
        login(ex, params);
      } else if (path.equals("/authenticate-session.html")) {
        String user = m_Sessions.get(String.valueOf(params.get("session")));
        if (user == null) {
          reply(ex, 403, "text/html", page("Unknown session"));
        } else {
          reply(ex, 200, "text/html", page("Session authenticated for user " + user));
        }
      } else if (!authenticated(ex)) {
        ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ERS\"");
        reply(ex, 401, "text/plain", "Unauthorized".getBytes());
      } else if (path.equals("/tool/admin/shutdown.html")) {
        reply(ex, 200, "text/plain", "Shutdown".getBytes());
        new Thread(this::stop).start();
      } else if (path.equals("/query/filesystems")) {
        StringBuilder sb = new StringBuilder("<filesystems>");
        for (File fs : children(m_Repository)) {
          if (fs.isDirectory()) sb.append("<filesystem display-name=\"").append(xml(fs.getName())).append("\"/>");
        }
        reply(ex, 200, "text/xml", sb.append("</filesystems>").toString().getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/query/mime-types")) {
        StringBuilder sb = new StringBuilder("<mime-types>");
        for (String m : MIME_TYPES) sb.append("<mime-type name=\"").append(m).append("\"/>");
        reply(ex, 200, "text/xml", sb.append("</mime-types>").toString().getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/query/repository/") && "params".equals(params.get("mode"))) {
        Report r = new Report(file(path.substring(17)));
        StringBuilder sb = new StringBuilder("<parameters>");
        for (String[] p : r.m_Parameters) {
          sb.append("<parameter><key>").append(xml(p[0])).append("</key><type>").append(xml(p[1]))
              .append("</type><value>").append(xml(p[2])).append("</value></parameter>");
        }
        reply(ex, 200, "text/xml", sb.append("</parameters>").toString().getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/repository/")) {
        File f = file(path.substring(11));
        if ("tree".equals(params.get("mode")) && f.isDirectory()) {
          String name = xml(f.getName());
          StringBuilder sb = new StringBuilder("<folder name=\"" + name + "\" display-name=\"" + name
              + "\" configuration=\"" + name + "\" read-only=\"true\">");
          tree(f, sb);
          reply(ex, 200, "text/xml", sb.append("</folder>").toString().getBytes(StandardCharsets.UTF_8));
        } else {
          reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        }
      } else if (path.startsWith("/report/")) {
        Element req = parse(ex.getRequestBody());
        String format = params.get("format");
        String mimeType = format != null ? mimeTypeOf(format) : req.getAttribute("mime-type");
        Report r = new Report(file(path.substring(7)));
        Map<String, String> given = xmlParams(req, "parameters");
        byte[] out = r.render(mimeType, given);
        jobHeaders(ex, r.m_Name, mimeType, r.pageCount(), out.length);
        reply(ex, 200, mimeType, out);
      } else if (path.startsWith("/target/")) {
        Element req = parse(ex.getRequestBody());
        Map<String, String> tparams = xmlParams(req, "target-parameters");
        toTarget(ex, path.substring(8), req.getAttribute("report"), tparams.get("mime-type"),
            xmlParams(req, "report-parameters"), tparams.get("file-name"));
      } else if (path.startsWith("/job/")) {
        Element job = parse(new FileInputStream(file(path.substring(4))));
        Map<String, String> given = xmlParams(job, "parameters");
        given.putAll(params);
        toTarget(ex, job.getAttribute("target"), job.getAttribute("report"),
            job.getAttribute("mime-type"), given, null);
      } else if (path.startsWith("/data/")) {
        File f = file(path.substring(5));
        byte[] data = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().add("X-elxjob.record-count",
            String.valueOf(Math.max(0, new String(data, StandardCharsets.UTF_8).split("\n").length - 1)));
        String store = params.get("datastore");
        if (store != null) {
          File out = new File(new File(m_Output, "datastore"), store);
          out.getParentFile().mkdirs();
          Files.write(out.toPath(), data);
          reply(ex, 200, "text/plain", ("Stored " + out.getName()).getBytes());
        } else {
          reply(ex, 200, "text/csv", data);
        }
      } else {
        reply(ex, 404, "text/plain", "Not found".getBytes());
      }
    } catch (NotFound nf) {
      reply(ex, 404, "text/plain", ("Not found: " + nf.getMessage()).getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private void login(HttpExchange ex, Map<String, String> params) throws IOException {
    String user = params.get("username");
    if (user != null && user.length() > 0 && String.valueOf(params.get("password")).equals(m_Users.get(user))) {
      String id = UUID.randomUUID().toString().replace("-", "");
      m_Sessions.put(id, user);
      ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
      reply(ex, 200, "text/html", page("Logged in as " + user));
    } else {
      reply(ex, 401, "text/html", page("Login failed"));
    }
  }

  private boolean authenticated(HttpExchange ex) {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (auth == null || !auth.startsWith("Basic ")) return false;
    String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
    int idx = s.indexOf(':');
    return idx > 0 && s.substring(idx + 1).equals(m_Users.get(s.substring(0, idx)));
  }

  private void toTarget(HttpExchange ex, String target, String report, String mimeType,
      Map<String, String> given, String fileName) throws Exception {
    Report r = new Report(file(report));
    byte[] out = r.render(mimeType, given);
    if (fileName == null) fileName = r.m_File.getName().replaceAll("\\.rml$", "") + extensionOf(mimeType);
    File f = new File(new File(m_Output, target), new File(fileName).getName());
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), out);
    jobHeaders(ex, r.m_Name, mimeType, r.pageCount(), out.length);
    reply(ex, 200, "text/plain", ("Written to " + f.getName()).getBytes(StandardCharsets.UTF_8));
  }

  private static void jobHeaders(HttpExchange ex, String name, String mimeType, int pages, long size) {
    String now = String.valueOf(System.currentTimeMillis());
    String[][] headers = {{"name", name}, {"received", now}, {"started", now}, {"ended", now},
        {"job-received", now}, {"job-started", now}, {"job-ended", now}, {"page-count", String.valueOf(pages)},
        {"mime-type", mimeType}, {"byte-size", String.valueOf(size)}, {"status-code", "1"}};
    for (String[] h : headers) ex.getResponseHeaders().add("X-elxjob." + h[0], h[1]);
  }

  private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().add("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(body);
    }
  }

  private static Map<String, String> parameters(HttpExchange ex) throws IOException {
    Map<String, String> map = new LinkedHashMap<String, String>();
    decodeForm(ex.getRequestURI().getRawQuery(), map);
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
      decodeForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), map);
    }
    return map;
  }

  private static void decodeForm(String s, Map<String, String> map) throws IOException {
    if (s == null || s.isEmpty()) return;
    for (String pair : s.split("&")) {
      int idx = pair.indexOf('=');
      String k = idx < 0 ? pair : pair.substring(0, idx);
      map.put(URLDecoder.decode(k, "UTF-8"), idx < 0 ? "" : URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
    }
  }

  // ------------------------------------------------------------------ repository

  private File file(String path) throws NotFound {
    if (path == null || path.contains("..")) throw new NotFound(path);
    File f = new File(m_Repository, path);
    if (!f.exists()) throw new NotFound(path);
    return f;
  }

  private static File[] children(File dir) {
    File[] files = dir.listFiles();
    if (files == null) return new File[0];
    Arrays.sort(files);
    return files;
  }

  private static void tree(File dir, StringBuilder sb) {
    for (File f : children(dir)) {
      String tag = f.isDirectory() ? "folder" : "file";
      sb.append('<').append(tag).append(" name=\"").append(xml(f.getName()))
          .append("\" lastModified=\"").append(f.lastModified()).append("\">");
      if (f.isDirectory()) tree(f, sb);
      sb.append("</").append(tag).append('>');
    }
  }

  static Element parse(InputStream is) throws Exception {
    try (InputStream in = is) {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = dbf.newDocumentBuilder().parse(in);
      return doc.getDocumentElement();
    }
  }

  /** The param children of the named child of e, by their name attributes. */
  private static Map<String, String> xmlParams(Element e, String child) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    NodeList list = e.getElementsByTagName(child);
    if (list.getLength() > 0) {
      NodeList ps = ((Element) list.item(0)).getElementsByTagName("param");
      for (int i = 0; i < ps.getLength(); i++) {
        Element p = (Element) ps.item(i);
        map.put(p.getAttribute("name"), p.getTextContent());
      }
    }
    return map;
  }

  static byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    int n;
    while ((n = is.read(b)) > 0) baos.write(b, 0, n);
    return baos.toByteArray();
  }

  static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static byte[] page(String text) {
    return ("<html><body><p>" + xml(text) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
  }

  static String mimeTypeOf(String format) {
    for (String m : MIME_TYPES) {
      if (extensionOf(m).equals("." + format)) return m;
    }
    return "text/plain";
  }

  static String extensionOf(String mimeType) {
    switch (mimeType) {
      case "application/pdf": return ".pdf";
      case "text/csv": return ".csv";
      case "text/xml": return ".xml";
      case "text/html": return ".html";
      case "application/rtf": return ".rtf";
      case "application/vnd.ms-excel": return ".xls";
      case "application/x-glint": return ".glint";
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return ".docx";
      default: return mimeType.endsWith("-zip") ? ".zip" : ".txt";
    }
  }

  private static class NotFound extends Exception {
    NotFound(String path) {
      super(path);
    }
  }

  // ------------------------------------------------------------------ reports

  /**
   * A report file: &lt;report name=".."&gt; with &lt;parameter key type value/&gt; and
   * &lt;page&gt; text in which ${key} stands for a parameter's value.
   */
  static class Report {
    final File m_File;
    final String m_Name;
    final List<String[]> m_Parameters = new ArrayList<String[]>();
    final List<String> m_Pages = new ArrayList<String>();

    Report(File f) throws Exception {
      m_File = f;
      Element root = parse(new FileInputStream(f));
      m_Name = root.getAttribute("name");
      NodeList ps = root.getElementsByTagName("parameter");
      for (int i = 0; i < ps.getLength(); i++) {
        Element p = (Element) ps.item(i);
        m_Parameters.add(new String[] {p.getAttribute("key"), p.getAttribute("type"), p.getAttribute("value")});
      }
      NodeList pages = root.getElementsByTagName("page");
      for (int i = 0; i < pages.getLength(); i++) m_Pages.add(pages.item(i).getTextContent().trim());
    }

    int pageCount() {
      return Math.max(1, m_Pages.size());
    }

    /** The text pages, the first headed by the report's name and every parameter's value. */
    List<String> pages(Map<String, String> given) {
      Map<String, String> values = new LinkedHashMap<String, String>();
      for (String[] p : m_Parameters) values.put(p[0], p[2]);
      values.putAll(given);
      StringBuilder head = new StringBuilder("Report: " + m_Name + "\n");
      for (Map.Entry<String, String> e : values.entrySet()) {
        head.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
      }
      List<String> out = new ArrayList<String>();
      for (String page : m_Pages) {
        for (Map.Entry<String, String> e : values.entrySet()) page = page.replace("${" + e.getKey() + "}", e.getValue());
        out.add(out.isEmpty() ? head + "\n" + page : page);
      }
      if (out.isEmpty()) out.add(head.toString());
      return out;
    }

    byte[] render(String mimeType, Map<String, String> given) throws IOException {
      List<String> pages = pages(given);
      if (mimeType.endsWith("-zip")) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
          zos.putNextEntry(new ZipEntry("index.html"));
          zos.write(html(pages));
          zos.closeEntry();
        }
        return baos.toByteArray();
      }
      switch (mimeType) {
        case "text/html": return html(pages);
        case "application/pdf": return Pdf.write(pages);
        case "application/x-glint": return String.join("\f", pages).getBytes(StandardCharsets.UTF_8);
        case "text/xml": {
          StringBuilder sb = new StringBuilder("<report name=\"" + xml(m_Name) + "\">");
          for (String p : pages) sb.append("<page>").append(xml(p)).append("</page>");
          return sb.append("</report>").toString().getBytes(StandardCharsets.UTF_8);
        }
        case "text/csv": {
          StringBuilder sb = new StringBuilder("page,line\n");
          for (int i = 0; i < pages.size(); i++) {
            for (String line : pages.get(i).split("\n")) {
              sb.append(i + 1).append(",\"").append(line.replace("\"", "\"\"")).append("\"\n");
            }
          }
          return sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        case "application/rtf": {
          StringBuilder sb = new StringBuilder("{\\rtf1\\ansi ");
          for (int i = 0; i < pages.size(); i++) {
            if (i > 0) sb.append("\\page ");
            sb.append(pages.get(i).replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("\n", "\\par\n"));
          }
          return sb.append('}').toString().getBytes(StandardCharsets.UTF_8);
        }
        default: return String.join("\n\f\n", pages).getBytes(StandardCharsets.UTF_8);
      }
    }

    private byte[] html(List<String> pages) {
      StringBuilder sb = new StringBuilder("<html><head><title>" + xml(m_Name) + "</title></head><body>");
      for (String p : pages) sb.append("<pre>").append(xml(p)).append("</pre><hr>");
      return sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }
  }
}
