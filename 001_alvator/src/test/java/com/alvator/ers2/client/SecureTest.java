/*
 * Tests ERSClient over HTTPS against an ERSServer that uses a self-signed key made by the
 * repository's key script. The keys and the server are created once and kept in static fields.
 * ERS2SecureTest reuses them and adds its own tests.
 */
package com.alvator.ers2.client;

import static org.junit.Assert.*;

import com.alvator.net.NetException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ers.ERSServer;

/** ERSClient over HTTPS to the stand-in with a self-signed certificate. */
public class SecureTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Directory of the generated stores, shared with subclasses, which read the client stores from
   * it.
   */
  static File keys;
  static ERSServer server;

  @BeforeClass
  public static void start() throws Exception {
    keys = makeKeys(tmp.getRoot());
    // Only a server keystore is given, with no trust store, so this server does not ask clients
    // for a certificate.
    server = new ERSServer(0, new File("../stubs/repository"), tmp.getRoot(), Collections.singletonMap("user", "pass"),
        ERSServer.sslContext(new File(keys, "server.p12"), "changeit", null, null), false);
  }

  @AfterClass
  public static void stop() {
    server.stop();
  }

  /** Makes the keys with stubs/make-keys.sh, as a user does. */
  public static File makeKeys(File dir) throws Exception {
    File keys = new File(dir, "keys");
    // Runs the script relative to the working directory, so tests must run from the module
    // directory; inheritIO shows its output, and a non-zero exit fails setup.
    Process p = new ProcessBuilder("bash", "../stubs/make-keys.sh", keys.getPath()).inheritIO().start();
    assertEquals(0, p.waitFor());
    return keys;
  }

  @Test
  public void talksToSelfSignedServer() throws Exception {
    // The client starts with plain HTTP, which must fail against the TLS port. After
    // setSecure(true), the same client must list filesystems and render.
    ERSClient client = new ERSClient("localhost", server.getPort(), "user", "pass");
    try {
      client.getFileSystems();
      fail("plain HTTP to an HTTPS server");
    } catch (NetException expected) {
    }
    client.setSecure(true);
    assertArrayEquals(new String[] {"samples"}, client.getFileSystems());
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    assertEquals(1, client.renderReport("/samples/Sales.rml", "text/plain", os, null).getInteger("status-code"));
    assertTrue(os.toString().contains("Sales Summary"));
    try {
      // A default HttpClient must reject the self-signed certificate with an IOException; the
      // server URL ends in '/', so the query path is appended directly.
      new HttpClient().executeMethod(new GetMethod(client.getServerURL() + "query/filesystems"));
      fail("another https client trusts the self-signed server");
    } catch (IOException expected) {
    }
  }
}
