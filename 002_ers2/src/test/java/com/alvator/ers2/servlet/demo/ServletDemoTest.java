package com.alvator.ers2.servlet.demo;

import static org.junit.Assert.*;

import com.alvator.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ers.ERSServer;

/**
 * The servlet demo from its web.xml in Jetty, against the ERS stand-in at localhost:8080,
 * where the demo expects it.
 */
public class ServletDemoTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static ERSServer ers;
  static Server jetty;
  static String base;
  static HttpURLConnection conn;

  @BeforeClass
  public static void start() throws Exception {
    File repo = tmp.newFolder("repo");
    Files.createSymbolicLink(new File(repo, "samples").toPath(), new File("../stubs/repository/samples").getAbsoluteFile().toPath());
    new File(repo, "team's").mkdir();
    new File(repo, "team's/Bob's.rml").createNewFile();
    ers = new ERSServer(8080, repo, tmp.getRoot(),
        Collections.singletonMap("user", "pass"), null, false);
    jetty = new Server(0);
    WebAppContext web = new WebAppContext();
    web.setContextPath("/RepertoireDemoServlet");
    web.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "../stubs/web"}));
    web.setParentLoaderPriority(true);
    jetty.setHandler(web);
    jetty.start();
    base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/RepertoireDemoServlet/";
  }

  @AfterClass
  public static void stop() throws Exception {
    jetty.stop();
    ers.stop();
  }

  static String get(String path) throws Exception {
    conn = (HttpURLConnection) new URL(base + path).openConnection();
    if (conn.getResponseCode() >= 400) return "";
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    FileUtil.copyStream(conn.getInputStream(), os);
    return os.toString("UTF-8");
  }

  @Test
  public void startPageAndScriptsResolve() throws Exception {
    assertTrue(get("").contains("ui/web-ui?area=tree"));
    assertTrue(get("dtree.js").contains("dTree.prototype.openAll"));
    assertTrue(get("ui/CalendarPopup.js").contains("CalendarPopup.prototype.select"));
    get("ui/img/render/pdf.png");
    assertEquals("image/png", conn.getContentType());
  }

  @Test
  public void treeListsReports() throws Exception {
    String tree = get("ui/web-ui?area=tree");
    assertTrue(tree, tree.contains("rt.add(1,0,'samples');"));
    assertTrue(tree, tree.contains("'Letter.rml','web-ui?area=workspace&report=/samples/reports/Letter.rml','title','workspace'"));
    assertTrue(tree, tree.contains(",'team\\u0027s');")
        && tree.contains("'Bob\\u0027s.rml','web-ui?area=workspace&report=/team%27s/Bob%27s.rml'"));
  }

  @Test
  public void workspaceHasFieldPerParameter() throws Exception {
    assertTrue(get("ui/web-ui?area=workspace").contains("img/web-uiSplash.png"));
    String form = get("ui/web-ui?area=workspace&report=/samples/Sales.rml");
    assertTrue(form, form.contains("<option value='East, West'>"));
    assertTrue(form, form.contains("<input type='password' name='pin'>"));
    assertTrue(form, form.contains("'from_anchor','yyyy-MM-dd'"));
    assertTrue(form, form.contains("name='title' value='Quarterly Sales'"));
  }

  @Test
  public void streamsRender() throws Exception {
    assertTrue(get("streaming?mime-type=text/csv&report=/samples/Sales.rml&region=South").contains("Region South"));
    assertEquals("text/plain", conn.getContentType());
    assertTrue(get("streaming?mime-type=application/pdf&report=/samples/Sales.rml").startsWith("%PDF"));
    assertEquals("Inline;filename=Sales.pdf", conn.getHeaderField("Content-Disposition"));
  }

  @Test
  public void storesZipRenderAndShowsIt() throws Exception {
    String page = get("streaming?mime-type=application/x-xhtml-zip&report=/samples/Sales.rml&region=East,%20West");
    assertTrue(conn.getURL().getPath(), conn.getURL().getPath().matches("/RepertoireDemoServlet/store/.+/index.html"));
    assertTrue(page, page.contains("Region East, West: 3 orders"));
  }

  @Test
  public void redirectsToAuthenticatedSession() throws Exception {
    assertTrue(get("redirect?username=user&password=pass").contains("Session authenticated for user user"));
    assertTrue(get("param-redirect").contains("Session authenticated for user user"));
    get("redirect?username=user&password=wrong");
    assertEquals(401, conn.getResponseCode());
  }
}
