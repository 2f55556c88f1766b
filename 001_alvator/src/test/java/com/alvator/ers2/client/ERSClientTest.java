/*
 * Tests an ERSClient against the ERSServer stub, which serves the stub repository directory and
 * writes rendered targets under a temporary folder. One server and one client are started for the
 * class and shared by every test, including those inherited by ERS2ClientTest. Tests cover
 * listing, parameters, rendering to streams and to server-side targets, jobs, data generation,
 * failures, timeouts and shutdown. Assertions depend on the sample reports, job and data source of
 * that repository.
 */
package com.alvator.ers2.client;

import static org.junit.Assert.*;

import com.alvator.net.NetException;
import com.alvator.report2.runtime.IFileObject;
import com.alvator.report2.runtime.IFileSystem;
import com.alvator.report2.runtime.IJobInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ers.ERSServer;

/** 001's ERSClient against the ERS stand-in. */
public class ERSClientTest {

  /**
   * Class-level rule so the folder lives as long as the shared server, which writes targets such
   * as file/, letters/, nightly/ and datastore/ under its root.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static ERSServer server;
  static ERSClient client;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the server pick a free port, which getPort then reports to the client. The
    // single user map fixes the only valid credentials. The null SSL context means plain HTTP.
    server = new ERSServer(0, new File("../stubs/repository"), tmp.getRoot(),
        Collections.singletonMap("user", "pass"), null, false);
    client = new ERSClient("localhost", server.getPort(), "user", "pass");
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  /**
   * Takes alternating keys and values: props("region", "South") sets one property; an odd count
   * throws at kv[i + 1].
   */
  static Properties props(String... kv) {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
    return p;
  }

  @Test
  public void listsTheRepository() throws Exception {
    assertArrayEquals(new String[] {"samples"}, client.getFileSystems());
    IFileSystem fs = client.getFileSystem("samples");
    assertEquals("samples", fs.getFileSystemName());
    IFileObject letter = fs.getRoot().getChild("reports").getChild("Letter.rml");
    assertTrue(fs.getRoot().getChild("reports").isFolder());
    assertEquals("/samples/reports/Letter.rml", letter.getPath());
    assertTrue(letter.isData() && letter.lastModified() > 0);
    assertTrue(Arrays.asList(client.getFiles("samples")).contains("/samples/reports/Letter.rml"));
    // getReports returns paths relative to the filesystem ("/Sales.rml"), while getFiles returns
    // full paths that start with the filesystem name.
    assertArrayEquals(new String[] {"/Sales.rml", "/reports/Letter.rml"}, client.getReports("samples"));
    assertTrue(Arrays.asList(client.getMIMETypes()).contains("application/x-glint"));
  }

  @Test
  public void readsParameters() throws Exception {
    Parameter[] params = client.getParameters("/samples/Sales.rml");
    assertEquals(5, params.length);
    assertEquals("region", params[1].getName());
    // The parameter type keeps the backslash that escapes the comma inside the choice list;
    // ParameterUI splits it later.
    assertEquals("choice(North,South,East\\, West)", params[1].getType());
    assertEquals("North", params[1].getDefaultValue());
  }

  @Test
  public void rendersToStream() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // A status code of 1 means success here. The job info also reports the page count, and its
    // byte size must equal the bytes actually written to the stream.
    IJobInfo job = client.renderReport("/samples/Sales.rml", "text/plain", os, props("region", "South"));
    assertTrue(os.toString("UTF-8").contains("Region South: 3 orders"));
    assertEquals(1, job.getInteger(IJobInfo.STATUS_CODE));
    assertEquals(3, job.getInteger(IJobInfo.PAGE_COUNT));
    assertEquals(os.size(), job.getLong(IJobInfo.BYTE_SIZE));
    // The cast picks the OutputStream overload, since a bare null would be ambiguous; a null
    // stream and null properties still give status 1.
    assertEquals(1, client.renderReport("/samples/Sales.rml", "text/plain", (java.io.OutputStream) null, null).getInteger("status-code"));
  }

  @Test
  public void rendersToTarget() throws Exception {
    // With a target name and no stream, the server writes the output under that target's folder,
    // naming the file after the report with the MIME type's extension (Sales.csv); the file-name
    // property overrides the name.
    assertEquals(1, client.renderReport("/samples/Sales.rml", "text/csv", props("region", "East"), "file")
        .getInteger("status-code"));
    assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "file/Sales.csv").toPath())).contains("East"));
    client.renderReport("/samples/Sales.rml", "text/xml", null, "file", props("file-name", "s.xml"));
    assertTrue(new File(tmp.getRoot(), "file/s.xml").exists());

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // With both a stream and the target "me", the rendered text arrives in the stream. With the
    // target "letters", the stream stays empty and a file appears under the output root instead.
    client.renderReport("/samples/reports/Letter.rml", "text/plain", os, props("name", "Ann"), "me");
    assertTrue(os.toString().contains("Dear Ann"));
    os.reset();
    client.renderReport("/samples/reports/Letter.rml", "text/plain", os, null, "letters");
    assertEquals(0, os.size());
    assertTrue(new File(tmp.getRoot(), "letters/Letter.txt").exists());
  }

  @Test
  public void triggersJob() throws Exception {
    // Running the job definition makes the server render into its nightly folder with the given
    // region, which the file content proves.
    IJobInfo job = client.triggerJob("/samples/Nightly.job", props("region", "West"));
    assertEquals(1, job.getInteger("status-code"));
    assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "nightly/Sales.csv").toPath())).contains("West"));
  }

  @Test
  public void generatesData() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Generated rows come back as CSV text, and RECORD_COUNT counts the data rows (3); with the
    // datastore property and no stream, they are written to a file instead.
    IJobInfo job = client.generateData("/samples/data/Sales.ds", os, props("year", "2026"));
    assertTrue(os.toString().contains("North,Widget,120"));
    assertEquals(3, job.getInteger(IJobInfo.RECORD_COUNT));
    client.generateData("/samples/data/Sales.ds", null, props("datastore", "copy.csv"));
    assertTrue(new File(tmp.getRoot(), "datastore/copy.csv").exists());
  }

  @Test
  public void failsOnWrongPasswordAndMissingReport() throws Exception {
    try {
      // Bad credentials surface as a NetException whose message contains the HTTP status 401. A
      // missing report does not throw; it comes back as STATUS_LOGGED_EXCEPTION in the job info.
      new ERSClient("localhost", server.getPort(), "user", "wrong").getFileSystems();
      fail();
    } catch (NetException ex) {
      assertTrue(ex.getMessage().contains("401"));
    }
    assertEquals(IJobInfo.STATUS_LOGGED_EXCEPTION, client.renderReport("/samples/Nope.rml", "text/plain",
        new ByteArrayOutputStream(), null).getInteger("status-code"));
  }

  @Test(timeout = 10000)
  public void timesOutOnSilentServer() throws Exception {
    // The socket accepts connections but never answers. The client's 500 ms timeout with a new
    // connection per request must end the call with a NetException. The test timeout catches a
    // hang.
    try (ServerSocket silent = new ServerSocket(0)) {
      new ERSClient("localhost", silent.getLocalPort(), "user", "pass", ERSClient.MODE_NEW_CONNECTION, 500)
          .getFileSystems();
      fail();
    } catch (NetException expected) {
    }
  }

  @Test(timeout = 10000)
  public void shutsServerDown() throws Exception {
    // Uses a second server so that shutting it down leaves the shared one running; await blocks
    // until it has stopped, after which any request must fail.
    ERSServer other = new ERSServer(0, new File("../stubs/repository"), tmp.getRoot(),
        Collections.singletonMap("admin", "secret"), null, false);
    ERSClient admin = new ERSClient("localhost", other.getPort(), "admin", "secret");
    assertTrue(admin.shutdown());
    other.await();
    try {
      admin.getFileSystems();
      fail();
    } catch (NetException expected) {
    }
  }
}
