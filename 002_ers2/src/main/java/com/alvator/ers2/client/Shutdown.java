/*
 * Command-line utility that asks a running server to shut down. The constructor sets up console
 * logging, setArgs parses and checks the options, and the first shutdown overload sets the log
 * level and fills a ServerInfo, decoding the password when it carries the encoded prefix. The
 * second overload then drives an ERSClient and reports the outcome. A refused shutdown, a network
 * error or a password that cannot be decoded ends the JVM with exit code -1. ShutdownLauncher
 * creates this class through its no-argument constructor and calls setArgs by reflection, so both
 * must stay public with these signatures.
 */
package com.alvator.ers2.client;

import com.alvator.arch.safe.Safe;
import com.alvator.net.NetException;
import com.alvator.util.base64.Base64Decoder;

import java.io.IOException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.commons.httpclient.HttpParser;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Shutdown {

    public static Logger m_Log = Logger.getLogger(Shutdown.class);
    /**
     * Prefix that marks an encoded password; the text after it is Base64 of the encrypted bytes.
     */
    final static String ENC = "{enc}";

    public static void main(String args[]) throws IOException {
        Shutdown s = new Shutdown();
        s.setArgs(args);
    }

    public Shutdown() {
        BasicConfigurator.configure();
        Logger.getLogger(HttpParser.class).setLevel(Level.WARN);
        Logger.getLogger("httpclient.wire").setLevel(Level.WARN);
    }

    public void setArgs(String args[]) throws IOException {
        OptionParser parser = new OptionParser();
        parser.accepts("host", "host name or IP, default localhost").withRequiredArg().ofType(String.class);
        parser.accepts("port", "port number, default 8080").withRequiredArg().ofType(Integer.class);
        parser.accepts("user", "user name (required)").withRequiredArg().ofType(String.class);
        parser.accepts("pass", "password (required)").withRequiredArg().ofType(String.class);
        parser.accepts("secure", "use if the server is running in secure mode");
        parser.accepts("help", "this help text");
        parser.accepts("loglevel", "debug|info|warn|error - log level (default=warn)").withRequiredArg().ofType(String.class);

        System.out.println("Elixir Repertoire Server Shutdown Utility");
        System.out.println("This will terminate the server immediately");

        // A parse error is not caught here and propagates out of setArgs as a jopt-simple
        // exception; through ShutdownLauncher it ends with that launcher's setArgs error message.
        OptionSet options = parser.parse(args);
        if (args.length == 0 || options.wasDetected("help")) {
            parser.printHelpOn(System.out);
        } else {
            boolean failed = false;
            if (!options.wasDetected("user")) {
                System.out.println("User required");
                failed = true;
            }
            // Only user and pass are required; host, port and secure fall back to the ServerInfo
            // defaults.
            if (!options.wasDetected("pass")) {
                System.out.println("Pass required");
                failed = true;
            }

            if (failed) {
                parser.printHelpOn(System.out);
            } else {
                shutdown(options);
            }
        }
    }

    private static void shutdown(OptionSet options) {
        // do this before creating the ERSClient, to ensure logging happens
        Logger root = Logger.getRootLogger();
        // A loglevel value other than the four listed leaves the root logger's level unchanged.
        if (options.wasDetected("loglevel")) {
            String level = options.argumentOf("loglevel");
            if ("debug".equals(level)) {
                root.setLevel(Level.DEBUG);
            } else if ("info".equals(level)) {
                root.setLevel(Level.INFO);
            } else if ("warn".equals(level)) {
                root.setLevel(Level.WARN);
            } else if ("error".equals(level)) {
                root.setLevel(Level.ERROR);
            }
        } else {
            root.setLevel(Level.WARN);
        }

        ServerInfo server = new ServerInfo();

        if (options.wasDetected("host")) {
            // Each valueOf result is cast to the option's declared type: String for host, Integer
            // for port.
            server.host = (String) options.valueOf("host");
        }
        if (options.wasDetected("port")) {
            server.port = (Integer) options.valueOf("port");
        }
        server.user = (String) options.valueOf("user");

        String pass = (String) options.valueOf("pass");

        // A prefixed password is Base64-decoded after the prefix, decrypted with Safe.decrypt and
        // read as UTF-8; any failure in these steps prints a message and exits with -1 instead of
        // falling back to the raw text.
        if (pass.startsWith(ENC)) {
            try {
                String encPass = pass.substring(ENC.length());
                byte[] bytes = Base64Decoder.decode(encPass);
                byte[] passwd = Safe.decrypt(bytes, "ElixirSafe");
                server.pass = new String(passwd, "UTF-8");
            } catch (Exception ex) {
                System.out.println("Shutdown failed, Unable to decrpyt password!");
                System.err.println(ex.getMessage());
                System.exit(-1);
            }
        } else {
            // Any other password is passed on as given.
            server.pass = pass;
        }

        if (options.wasDetected("secure")) {
            server.secure = true;
        }

        shutdown(server);
    }

    private static void shutdown(ServerInfo server) {

        ERSClient client = new ERSClient();
        client.setHost(server.host);
        client.setPort(server.port);
        client.setSecure(server.secure);
        client.setUserName(server.user);
        client.setPassword(server.pass);

        try {
            // A false result and a NetException are both reported as failure with exit code -1;
            // only true prints success and returns normally.
            if (client.shutdown()) {
                System.out.println("Shutdown successful");
            } else {
                System.out.println("Shutdown failed");
                System.exit(-1);
            }
        } catch (NetException ex) {
            System.out.println("Shutdown failed");
            System.err.println(ex.getMessage());
            System.exit(-1);
        }
    }

    /**
     * Holds connection settings; the field initialisers supply the defaults localhost and
     * ERSClient.PREFERRED_PORT, and secure stays false unless the secure option is present.
     */
    private static class ServerInfo {

        public String host = "localhost";
        public int port = ERSClient.PREFERRED_PORT;
        public boolean secure;
        public String user;
        public String pass;
    }
}
