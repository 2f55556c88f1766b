/*
 * Reuses SecureTest's keys, server and test by inheritance. It adds a server that demands a client
 * certificate, and checks that a keystore with a wrong password fails when setSecure is called.
 */
package com.alvator.ers2.client;

import static org.junit.Assert.*;

import com.alvator.net.NetException;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import stubs.ers.ERSServer;

/**
 * 002's ERSClient over HTTPS: the tests of 001's SecureTest, and a stand-in that
 * requires a client certificate.
 */
public class ERS2SecureTest extends SecureTest {

  @Test
  public void presentsClientKeyFromKeystore() throws Exception {
    // Given a trust store and true, this server requires a client certificate signed by a trusted
    // key, so setSecure(true) alone must fail.
    ERSServer strict = new ERSServer(0, new File("../stubs/repository"), tmp.getRoot(),
        Collections.singletonMap("user", "pass"), ERSServer.sslContext(new File(keys, "server.p12"), "changeit",
            new File(keys, "server-trust.p12"), "changeit"), true);
    try {
      ERSClient client = new ERSClient("localhost", strict.getPort(), "user", "pass");
      client.setSecure(true);
      try {
        client.getFileSystems();
        fail("no client certificate");
      } catch (NetException expected) {
      }
      // Presents the key from client.p12 and trusts the server through client-trust.p12; the same
      // client object then succeeds.
      client.setSecure(new File(keys, "client.p12"), "changeit", new File(keys, "client-trust.p12"), "changeit");
      assertArrayEquals(new String[] {"samples"}, client.getFileSystems());
    } finally {
      strict.stop();
    }
  }

  @Test(expected = AuthSSLInitializationError.class)
  public void rejectsWrongKeystorePassword() throws Exception {
    // The error comes from setSecure itself, before any connection is made.
    new ERSClient().setSecure(new File(keys, "client.p12"), "wrong", new File(keys, "client-trust.p12"), "changeit");
  }
}
