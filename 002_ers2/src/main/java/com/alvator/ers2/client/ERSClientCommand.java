/*
 * Command-line tool that renders one report on a server into a local file. main parses the options
 * with jopt-simple and prints help on a parse error, on no arguments, on help, or when any
 * required option is missing. render then sets the root log level, configures an ERSClient with
 * defaults overridden by the options, turns the param options into a Properties map, and streams
 * the rendered output into the file. A job whose status code counts as failure, or any exception
 * during rendering, ends the JVM with exit code -1.
 */
package com.alvator.ers2.client;

import com.alvator.report2.runtime.IJobInfo;
import com.alvator.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.commons.httpclient.HttpParser;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ERSClientCommand {

    public static final Logger m_Log = Logger.getLogger(ERSClientCommand.class);

    public static void main(String args[]) throws IOException {
        // BasicConfigurator adds a console appender to the root logger; the HTTP parser and wire
        // loggers are then capped at WARN so request traffic is not printed at lower levels.
        BasicConfigurator.configure();
        Logger.getLogger(HttpParser.class).setLevel(Level.WARN);
        Logger.getLogger("httpclient.wire").setLevel(Level.WARN);

        OptionParser parser = new OptionParser();
        parser.accepts("host", "host name or IP, default localhost").withRequiredArg().ofType(String.class);
        parser.accepts("port", "port number, default 8080").withRequiredArg().ofType(Integer.class);
        parser.accepts("user", "user name (required)").withRequiredArg().ofType(String.class);
        parser.accepts("password", "user password (required)").withRequiredArg().ofType(String.class);
        parser.accepts("secure", "use if the server is running in secure mode");
        parser.accepts("mimetype", "mimetype (required)").withRequiredArg().ofType(String.class);
        parser.accepts("report", "full report path (required)").withRequiredArg().ofType(String.class);
        parser.accepts("param", "name=value parameter (multiple param options allowed)").withRequiredArg().ofType(String.class);
        parser.accepts("output", "output file (required)").withRequiredArg().ofType(String.class);
        parser.accepts("loglevel", "debug|info|warn|error - log level (default=warn)").withRequiredArg().ofType(String.class);
        parser.accepts("help", "this help text");

        System.out.println("Elixir Repertoire Client Report Rendering Utility");

        OptionSet options = null;
        try {
            // Parsing fails on unknown options or an option missing its argument; the raw
            // arguments are echoed in quotes before the error and the help text.
            options = parser.parse(args);
        } catch (Throwable t) {
            for (String arg : args) {
                System.out.print("\"" + arg + "\" ");
            }
            System.out.println();
            System.out.println("Error: " + t);
            parser.printHelpOn(System.out);
            return;
        }
        // Every missing required option is reported before help is printed, so the user sees all
        // of them in one run.
        if (args.length == 0 || options.wasDetected("help")) {
            parser.printHelpOn(System.out);
        } else {
            boolean failed = false;
            if (!options.wasDetected("user")) {
                System.out.println("User required");
                failed = true;
            }
            if (!options.wasDetected("password")) {
                System.out.println("Password required");
                failed = true;
            }
            if (!options.wasDetected("mimetype")) {
                System.out.println("Mimetype required");
                failed = true;
            }
            if (!options.wasDetected("report")) {
                System.out.println("Report required");
                failed = true;
            }
            if (!options.wasDetected("output")) {
                System.out.println("Output required");
                failed = true;
            }
            if (failed) {
                parser.printHelpOn(System.out);
            } else {
                render(options);
            }
        }
    }

    private static void render(OptionSet options) throws IOException {
        // do this before creating the ERSClient, to ensure logging happens
        Logger root = Logger.getRootLogger();
        // A loglevel value other than the four listed leaves the root logger's level as it was.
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
        ERSClient ersClient = new ERSClient();
        // Defaults go in first, localhost and ERSClient.PREFERRED_PORT, and are then replaced by
        // any host or port option.
        ersClient.setHost("localhost");
        ersClient.setPort(ERSClient.PREFERRED_PORT);
        if (options.wasDetected("host")) {
            ersClient.setHost(options.argumentOf("host"));
        }
        if (options.wasDetected("port")) {
            // The cast holds because the port option is declared with type Integer.
            ersClient.setPort((Integer) options.valueOf("port"));
        }
        if (options.wasDetected("secure")) {
            ersClient.setSecure(true);
        }
        ersClient.setUserName(options.argumentOf("user"));
        ersClient.setPassword(options.argumentOf("password"));
        // Making the path absolute ensures getParentFile is not null for a bare name such as
        // out.pdf; missing parent folders are created before the stream opens.
        File f = new File(options.argumentOf("output")).getAbsoluteFile();
        File parentFile = f.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(f);
        try {
            String mimeType = options.argumentOf("mimetype");
            String report = options.argumentOf("report");
            // A report path without a leading slash gets one, so sales/q1.rml becomes
            // /sales/q1.rml.
            if (!report.startsWith("/")) {
                report = "/" + report;
            }
            Properties props = new Properties();
            // Each param option may carry several pairs: its text is split with
            // StringUtil.arrayOfSubstrings on ',' and each piece on '=', the first part becoming
            // the name and the second part, or an empty string if there is none, the value. A name
            // repeated later overwrites the earlier value in the Properties map.
            for (Object option : options.argumentsOf("param")) {
                String properties = (String) option;
                if (!StringUtil.isEmpty(properties)) {
                    String[] parameters = StringUtil.arrayOfSubstrings(properties, ',');
                    for (String param : parameters) {
                        String[] valuepair = StringUtil.arrayOfSubstrings(param, '=');
                        props.put(valuepair[0], valuepair.length > 1 ? valuepair[1] : "");
                    }
                }
            }
            IJobInfo job = ersClient.renderReport(report, mimeType, fos, props);
            // The stream is closed before the status check, so the file is complete even when the
            // process exits right after.
            fos.close();
            m_Log.info(job.toString());
            // Status codes at or above IJobInfo.STATUS_NO_DATASOURCE count as failure; lower codes
            // return normally and keep the output file.
            if (job.getInteger(IJobInfo.STATUS_CODE) >= IJobInfo.STATUS_NO_DATASOURCE) {
                System.out.println("Render failed: " + job);
                System.exit(-1);
            }
        } catch (Exception ex) {
            // On any exception the stream is closed and the process exits with -1, leaving
            // whatever was written in the output file.
            fos.close();
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
