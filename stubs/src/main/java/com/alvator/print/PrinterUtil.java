/*
 * Stand-in for the maker's print library (com.alvator.print). A printer is a device:
 * this one prints the pages as PostScript into the file ers-print.ps in java.io.tmpdir,
 * through the JDK's stream print service, and says where on standard output.
 */
package com.alvator.print;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.SimpleDoc;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

public class PrinterUtil {

  public static IPrinter getPrinter() {
    return new IPrinter() {
      public void print(Printable p, Properties props, Frame frame) {
        File file = new File(System.getProperty("java.io.tmpdir"), "ers-print.ps");
        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        try (OutputStream os = new FileOutputStream(file)) {
          StreamPrintService service = StreamPrintServiceFactory
              .lookupStreamPrintServiceFactories(flavor, "application/postscript")[0]
              .getPrintService(os);
          DocPrintJob job = service.createPrintJob();
          job.print(new SimpleDoc(p, flavor, null), null);
          System.out.println("Printed to " + file.getAbsolutePath());
        } catch (Exception ex) {
          System.out.println("Print failed: " + ex);
        }
      }
    };
  }
}
