/*
 * Opens the demo viewer frame on the Swing event thread before each test and points its connection
 * settings at an ERSServer that is started once per class on a free port. The tests then drive the
 * frame's menus, dialogs and buttons as a user would. Helpers find components by type through the
 * container tree, pick buttons by text or tooltip, and wait for a newly shown modal dialog.
 * Results are read from the TextViewerCanvas, from option-pane messages, and from the PostScript
 * file that printing writes.
 */
package com.alvator.ers2.client.demo;

import static org.junit.Assert.*;

import com.alvator.glint.viewer.TextViewerCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ers.ERSServer;

/** The Swing demo's window and its jobs, against the ERS stand-in (needs a display). */
public class ERSViewerFrameTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static ERSServer server;
  ERSViewerFrame frame;
  TextViewerCanvas canvas;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the server take any free port, which open() reads back with getPort. The null
    // SSL context means plain HTTP, and the single user/pass entry is the login every test uses.
    server = new ERSServer(0, new File("../stubs/repository"), tmp.getRoot(),
        Collections.singletonMap("user", "pass"), null, false);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void open() throws Exception {
    // invokeAndWait blocks until the frame is built and visible, so the component search below
    // sees the whole tree.
    SwingUtilities.invokeAndWait(() -> {
      frame = new ERSViewerFrame();
      frame.setVisible(true);
    });
    ServerConfigInfo info = frame.getConfigInfo();
    info.setPort(server.getPort());
    info.setUserName("user");
    info.setPassword("pass");
    // get(0) throws if the frame holds no TextViewerCanvas.
    canvas = find(frame, TextViewerCanvas.class).get(0);
  }

  @After
  public void close() {
    frame.dispose();
  }

  /**
   * Searches depth first and adds each match before its own children, so get(0) gives the first
   * match in getComponents order.
   */
  static <T> List<T> find(Container c, Class<T> type) {
    List<T> list = new ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) list.add(type.cast(child));
      if (child instanceof Container) list.addAll(find((Container) child, type));
    }
    return list;
  }

  /**
   * Also matches the tooltip, so buttons that show only a symbol or an icon can be found by name.
   */
  static AbstractButton button(Container c, String textOrTip) {
    for (AbstractButton b : find(c, AbstractButton.class)) {
      if (textOrTip.equals(b.getText()) || textOrTip.equals(b.getToolTipText())) return b;
    }
    throw new AssertionError("no button " + textOrTip);
  }

  /** Waits for the modal dialog that the action opens, over those already open. */
  static JDialog dialog(Runnable action, Window... open) throws Exception {
    // invokeLater is used because a modal dialog would keep invokeAndWait from returning until the
    // dialog closed. The loop polls 100 times, 100 ms apart, for about 10 s in all, and it skips
    // windows passed in open so that a dialog already showing is not taken for the new one.
    SwingUtilities.invokeLater(action);
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && !Arrays.asList(open).contains(w)) return (JDialog) w;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog");
  }

  static String closeMessage(JDialog d) throws Exception {
    // Disposing the dialog on the event thread lets the action that opened it return.
    String msg = String.valueOf(find(d.getContentPane(), JOptionPane.class).get(0).getMessage());
    SwingUtilities.invokeAndWait(d::dispose);
    return msg;
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /** Clicks Print and returns what the printer stand-in wrote. */
  String printed() throws Exception {
    // The file is deleted first, so readAllBytes throws if nothing printed rather than reading an
    // earlier run's output.
    File ps = new File(System.getProperty("java.io.tmpdir"), "ers-print.ps");
    ps.delete();
    onEdt(() -> button(frame, "Print").doClick());
    return new String(Files.readAllBytes(ps.toPath()));
  }

  @Test
  public void configDialogSavesFields() throws Exception {
    JDialog d = dialog(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
    List<JTextField> fields = find(d.getContentPane(), JTextField.class);
    assertEquals("localhost", fields.get(0).getText());
    onEdt(() -> fields.get(1).setText("80a"));
    // The error box opens over d, so d is passed as already open. "80a" is not a number, and d
    // must stay open afterwards.
    assertEquals("Server port must be a number", closeMessage(dialog(() -> button(d.getContentPane(), "Ok").doClick(), d)));
    assertTrue(d.isShowing());
    onEdt(() -> {
      fields.get(1).setText("8181");
      fields.get(2).setText("admin");
      fields.get(3).setText("secret");
      // doClick toggles Secure from off to on, which isSecure checks below.
      button(d.getContentPane(), "Secure").doClick();
      button(d.getContentPane(), "Ok").doClick();
    });
    ServerConfigInfo info = frame.getConfigInfo();
    assertEquals(8181, info.getPort());
    assertEquals("admin", info.getUserName());
    assertEquals("secret", info.getPassword());
    assertTrue(info.isSecure());
    assertFalse(d.isShowing());
  }

  @Test
  public void testsConnection() throws Exception {
    ServerConfigInfo info = frame.getConfigInfo();
    // With the password set in open() the connection succeeds. With "wrong" the message is
    // expected to carry the server's 401.
    assertEquals("Connection successful", closeMessage(dialog(() -> ERSViewerFrame.testConnection(frame, info))));
    info.setPassword("wrong");
    String msg = closeMessage(dialog(() -> ERSViewerFrame.testConnection(frame, info)));
    assertTrue(msg, msg.startsWith("Connection failed") && msg.contains("401"));
    // closeMessage disposed every box, so no dialog may be left showing.
    for (Window w : Window.getWindows()) assertFalse(w instanceof JDialog && w.isShowing());
  }

  @Test
  public void showsChosenReportZoomsPagesAndPrints() throws Exception {
    JDialog d = dialog(() -> frame.getJMenuBar().getMenu(0).getItem(1).doClick());
    onEdt(() -> {
      find(d.getContentPane(), JComboBox.class).get(0).setSelectedItem("/samples/Sales.rml");
      button(d.getContentPane(), "OK").doClick();
    });
    // The empty task waits for events queued behind OK's click to run before the canvas is
    // checked.
    onEdt(() -> { });
    assertEquals(3, canvas.getPageCount());
    assertTrue(canvas.getPageText().startsWith("Report: Sales Summary"));

    onEdt(() -> button(frame, "Next").doClick());
    assertEquals("Region North: 3 orders", canvas.getPageText());
    onEdt(() -> button(frame, "Last").doClick());
    assertEquals(3, canvas.getPageNo());
    assertTrue(find(frame, JLabel.class).stream().anyMatch(l -> "page 3 of 3".equals(l.getText())));

    onEdt(() -> find(frame.getContentPane(), JComboBox.class).get(0).setSelectedItem("200%"));
    // At 200% the page width is 595 * 200 / 100 = 1190.
    assertEquals(1190, canvas.getPreferredSize().width);

    assertTrue(printed().startsWith("%!PS"));
  }

  @Test
  public void opensLocalFile() throws Exception {
    File f = tmp.newFile("doc.glint");
    // The form feed splits the text into two pages, "first" and "second".
    Files.write(f.toPath(), "first\fsecond".getBytes());
    onEdt(() -> find(frame.getContentPane(), ViewerToolBar.class).get(0).open(f));
    assertEquals(2, canvas.getPageCount());
    assertEquals("first", canvas.getPageText());
    assertTrue(button(frame, "Print").isEnabled());
    // Splitting on "%%Page:" yields one more piece than there are markers, so two pages give 3
    // pieces, minus 1.
    assertEquals(2, printed().split("%%Page:").length - 1);
  }

  @Test
  public void reportsRenderFailure() throws Exception {
    // The repository has no such report, so the tests expect an error box and an empty canvas.
    String msg = closeMessage(dialog(() -> frame.showReport("/samples/Missing.rml")));
    assertTrue(msg, msg.startsWith("Can't render /samples/Missing.rml"));
    assertEquals(0, canvas.getPageCount());
  }
}
