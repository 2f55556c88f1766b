/*
 * Runs the packaged command-line tools in separate JVMs, as users run them. A fresh ERSServer stub
 * with one admin user starts on a free port before each test and stops after it. run captures a
 * process's combined output and exit code into fields, and the assertions read those fields. The
 * relative paths assume the module directory is the working directory and that packaging has
 * filled target/classes and target/lib.
 */
package com.alvator.ers2.client;

import static org.junit.Assert.*;

import com.alvator.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ers.ERSServer;

/** The command-line tools run as their users run them, after the build's package phase. */
public class CommandsIT {

  /**
   * Uses the same Java installation as the test JVM.
   */
  static final String JAVA = System.getProperty("java.home") + "/bin/java";
  /**
   * The java launcher expands the trailing "*" to every jar in target/lib.
   */
  static final String CP = "target/classes" + File.pathSeparator + "target/lib/*";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  ERSServer server;
  String port;
  String output;
  int exit;

  @Before
  public void start() throws Exception {
    server = new ERSServer(0, new File("../stubs/repository"), tmp.getRoot(),
        Collections.singletonMap("admin", "secret"), null, false);
    port = String.valueOf(server.getPort());
  }

  @After
  public void stop() {
    server.stop();
  }

  /**
   * Merges stderr into stdout so error messages show up in output, and drains the pipe fully
   * before waitFor so a talkative process can't block on a full pipe.
   */
  void run(String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    FileUtil.copyStream(p.getInputStream(), baos);
    output = baos.toString("UTF-8");
    exit = p.waitFor();
  }

  void runTool(String tool, String... args) throws Exception {
    // Tool names are class names under the client package, so runTool("Shutdown") runs its main
    // method.
    List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-cp", CP, "com.alvator.ers2.client." + tool));
    cmd.addAll(Arrays.asList(args));
    run(cmd.toArray(new String[0]));
  }

  @Test
  public void rendersReportToFile() throws Exception {
    File out = new File(tmp.getRoot(), "new/dir/sales.txt");
    // The output's parent folders don't exist yet, so the tool must create them. One --param holds
    // comma-separated pairs, and repeated --param flags add to it. The report path works without
    // its leading slash.
    runTool("ERSClientCommand", "--port", port, "--user", "admin", "--password", "secret", "--mimetype",
        "text/plain", "--report", "samples/Sales.rml", "--output", out.getPath(), "--param", "region=South,title=Yearly",
        "--param", "from=2020-02-02");
    String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.contains("Yearly for South since 2020-02-02") && exit == 0);
  }

  @Test
  public void commandFailsWhenRenderFails() throws Exception {
    String out = new File(tmp.getRoot(), "x.txt").getPath();
    runTool("ERSClientCommand", "--port", port, "--user", "admin", "--password", "secret", "--mimetype",
        "text/plain", "--report", "/samples/Missing.rml", "--output", out);
    // A report the server can't render must print "Render failed" and exit non-zero; after the
    // server stops, the connection error is printed by its exception name.
    assertTrue(output, output.contains("Render failed") && exit != 0);
    server.stop();
    runTool("ERSClientCommand", "--port", port, "--user", "admin", "--password", "secret", "--mimetype",
        "text/plain", "--report", "/samples/Sales.rml", "--output", out);
    assertTrue(output, output.contains("NetException") && exit != 0);
  }

  @Test
  public void commandNamesWhatIsMissing() throws Exception {
    // With no arguments the tool prints usage naming --report. With only user, password and MIME
    // type, every missing required option is reported, but not the ones given.
    runTool("ERSClientCommand");
    assertTrue(output, output.contains("--report"));
    runTool("ERSClientCommand", "--user", "admin", "--password", "secret", "--mimetype", "text/plain");
    assertTrue(output, output.contains("Report required") && output.contains("Output required")
        && !output.contains("User required") && output.contains("--output"));
  }

  @Test
  public void shutdownFailsOnWrongPassword() throws Exception {
    // Shutdown takes --pass, unlike ERSClientCommand's --password; a wrong one must print
    // "Shutdown failed" and exit non-zero.
    runTool("Shutdown", "--port", port, "--user", "admin", "--pass", "wrong");
    assertTrue(output, output.contains("Shutdown failed"));
    assertTrue(exit != 0);
    // A value after the {enc} prefix that the tool can't decrypt must be reported, not sent as a
    // password.
    runTool("Shutdown", "--port", port, "--user", "admin", "--pass", "{enc}c2VjcmV0");
    assertTrue(output, output.contains("Unable to decrpyt password") && exit != 0);
  }

  @Test(timeout = 30000)
  public void shutdownTakesEncryptedPassword() throws Exception {
    // Encrypts the password with openssl, using AES-256-CBC with a PBKDF2 key derived over 10000
    // iterations and SHA-256, and base64-encodes the result on one line. The trimmed output,
    // prefixed with {enc}, is what Shutdown must accept.
    run("sh", "-c", "printf secret | openssl enc -aes-256-cbc -pbkdf2 -iter 10000 -md sha256 -salt"
        + " -pass pass:ElixirSafe | base64 -w0");
    runTool("Shutdown", "--port", port, "--user", "admin", "--pass", "{enc}" + output.trim());
    assertTrue(output, output.contains("Shutdown successful"));
    // Waits until the server has really stopped after the successful shutdown.
    server.await();
  }

  @Test(timeout = 30000)
  public void launcherLoadsJarsOfHome() throws Exception {
    File launcher = new File("target/ers2-client-1.0-launcher.jar");
    // The home property points at target, from which the launcher loads its jars before running
    // the shutdown tool; a home that doesn't exist must fail with "does not exist".
    run(JAVA, "-Delixir.home=target", "-jar", launcher.getPath(), "--port", port, "--user", "admin", "--pass", "secret");
    assertTrue(output, output.contains("Shutdown successful") && exit == 0);
    server.await();
    run(JAVA, "-Delixir.home=" + new File(tmp.getRoot(), "none"), "-jar", launcher.getPath(), "--user", "admin");
    assertTrue(output, output.contains("does not exist") && exit != 0);
  }

  @Test(timeout = 60000)
  public void toolsTalkHttps() throws Exception {
    // Keys come from the same script as in SecureTest; this server is stopped by the Shutdown tool
    // and awaited, not by the @After method.
    File keys = SecureTest.makeKeys(tmp.getRoot());
    ERSServer https = new ERSServer(0, new File("../stubs/repository"), tmp.getRoot(),
        Collections.singletonMap("admin", "secret"),
        ERSServer.sslContext(new File(keys, "server.p12"), "changeit", null, null), false);
    String httpsPort = String.valueOf(https.getPort());
    File out = new File(tmp.getRoot(), "letter.txt");
    // --secure makes both tools use HTTPS; the letter's text proves the render went through.
    runTool("ERSClientCommand", "--secure", "--port", httpsPort, "--user", "admin", "--password", "secret",
        "--mimetype", "text/plain", "--report", "/samples/reports/Letter.rml", "--output", out.getPath());
    assertTrue(output, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("Dear"));
    runTool("Shutdown", "--secure", "--port", httpsPort, "--user", "admin", "--pass", "secret");
    assertTrue(output, output.contains("Shutdown successful"));
    https.await();
  }
}
