/*
 * Runs the shutdown utility in a new class loader built from the installation home. It uses the
 * first existing folder among home/clients/lib, home/lib and the current directory, adding that
 * folder and the URLs ArchLauncher.buildURLs collects from it. It then loads Shutdown through the
 * new loader and calls its setArgs with the command-line arguments by reflection. A missing home
 * prints a message and exits with -1; a loading or invocation error also prints its stack trace
 * before exiting with -1.
 */
package com.alvator.ers2.client;

import com.alvator.arch.ArchLauncher;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class ShutdownLauncher {

    public static void main(String[] args) {
        File home = ArchLauncher.getHome();

        if (!home.exists()) {
            System.out.println("Elixir Home: " + home.getAbsolutePath() + " does not exist");
            System.exit(-1);
        }
        System.out.println("Home: " + home.getAbsolutePath());

        try {
            List<URL> list = new ArrayList<URL>();
            File clients = new File(home, "clients");
            File clientsLib = new File(clients, "lib");
            if (clientsLib.exists()) {
                list.add(clientsLib.getCanonicalFile().toURI().toURL());
                ArchLauncher.buildURLs(clientsLib, list);
            } else {
                File lib = new File(home, "lib");
                if (lib.exists()) {
                    list.add(lib.getCanonicalFile().toURI().toURL());
                    ArchLauncher.buildURLs(lib, list);
                } else {
                    // fall back to the current directory
                    File current = new File(".").getAbsoluteFile();
                    if (current.exists()) {
                        list.add(current.getCanonicalFile().toURI().toURL());
                        ArchLauncher.buildURLs(current, list);
                    }
                }
            }
            URL[] urls = new URL[list.size()];
            list.toArray(urls);
            URLClassLoader cl = new URLClassLoader(urls);
            // Setting the context class loader lets code that loads classes or resources through
            // the thread's context loader find them in the chosen folder.
            Thread.currentThread().setContextClassLoader(cl);

            // Loading by name through cl lets Shutdown and its dependencies resolve from the
            // chosen folder; because URLClassLoader asks its parent first, classes already on the
            // launcher's own classpath still come from there.
            Class<?> cls = Class.forName("com.alvator.ers2.client.Shutdown", true, cl);
            Object obj = cls.newInstance();
            try {
                Method mth = cls.getMethod("setArgs", String[].class);
                // The argument array is wrapped in an Object[] so invoke passes it as the single
                // String[] parameter instead of spreading it as varargs.
                mth.invoke(obj, new Object[]{args});
            } catch (Throwable t) {
                System.err.println("Unknown error calling setArgs");
                t.printStackTrace();
                System.exit(-1);
            }
        } catch (Exception ex) {
            System.err.println("Unknown error loading from lib directory");
            ex.printStackTrace();
            System.exit(-1);
        }
    }
}
