/*
 * Runs every ERSClientTest test against this module's ERSClient by inheritance. It shares the
 * static server and client started in the parent's setup, and adds tests for the calls this client
 * has on top.
 */
package com.alvator.ers2.client;

import static org.junit.Assert.*;

import com.alvator.report2.runtime.IJobInfo;
import com.alvator.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

/**
 * 002's ERSClient against the ERS stand-in: every test of 001's ERSClientTest
 * (002's own classes come first on this classpath), and the jobs only 002 has.
 */
public class ERS2ClientTest extends ERSClientTest {

  @Test
  public void runsThisPartsCopy() {
    // Checks that ERSClient was loaded from this module's location, proving that the inherited
    // tests exercise this copy.
    assertTrue(ERSClient.class.getProtectionDomain().getCodeSource().getLocation().getPath()
        .contains("002_ers2"));
  }

  @Test
  public void readsRepositoryFile() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // getInputStream returns the repository file's raw content, here the CSV header of the data
    // source.
    FileUtil.copyStream(client.getInputStream("/samples/data/Sales.ds"), os);
    assertTrue(os.toString().startsWith("region,product,amount"));
  }

  @Test
  public void rendersDocX() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // renderDocX with format "pdf" yields MIME type application/pdf, the report's base name as job
    // name, and bytes starting with the PDF signature.
    IJobInfo job = client.renderDocX("/samples/reports/Letter.rml", "pdf", os, props("name", "Bo"));
    assertEquals("application/pdf", job.getString(IJobInfo.MIME_TYPE));
    assertEquals("Letter", job.getString(IJobInfo.NAME));
    assertTrue(os.toString().startsWith("%PDF"));
  }

  @Test
  public void connectsAnewEachTime() throws Exception {
    ERSClient c = new ERSClient("localhost", server.getPort(), "user", "pass");
    // With a new connection per request, two calls in a row must both succeed and return the same
    // two reports.
    c.setConnectionMode(ERSClient.MODE_NEW_CONNECTION);
    assertEquals(2, c.getReports("samples").length);
    assertEquals(2, c.getReports("samples").length);
  }
}
