/*
 * Stand-in for the maker's Glint viewer, which is a renderer: this canvas shows a
 * document as text pages separated by form feeds, scaled by the zoom, and prints them.
 */
package com.alvator.glint.viewer;

import com.alvator.print.Printable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;

public class TextViewerCanvas extends JComponent implements IViewerCanvas, Zoomable, Printable {

  private static final int PAGE_WIDTH = 595;
  private static final int PAGE_HEIGHT = 842;

  private String[] m_Pages = new String[0];
  private int m_PageNo;
  private int m_Zoom = 100;

  public void read(File f) throws IOException {
    try (InputStream is = new FileInputStream(f)) {
      read(is);
    }
  }

  public void read(InputStream is) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    int n;
    while ((n = is.read(b)) > 0) {
      baos.write(b, 0, n);
    }
    setObject(baos.toString("UTF-8"));
  }

  public void setObject(Object data) {
    m_Pages = data == null ? new String[0] : String.valueOf(data).split("\f");
    m_PageNo = m_Pages.length > 0 ? 1 : 0;
  }

  public void update() {
    revalidate();
    repaint();
  }

  public void setZoomPercent(int percent) {
    m_Zoom = percent;
  }

  public String getPageText() {
    return m_PageNo > 0 ? m_Pages[m_PageNo - 1] : "";
  }

  public void first() {
    gotoPage(1);
  }

  public boolean previous() {
    return gotoPage(m_PageNo - 1);
  }

  public boolean next() {
    return gotoPage(m_PageNo + 1);
  }

  public void last() {
    gotoPage(m_Pages.length);
  }

  public boolean gotoPage(int pageNo) {
    if (pageNo < 1 || pageNo > m_Pages.length) return false;
    m_PageNo = pageNo;
    repaint();
    return true;
  }

  public int getPageCount() {
    return m_Pages.length;
  }

  public int getPageNo() {
    return m_PageNo;
  }

  public Dimension getPreferredSize() {
    return new Dimension(PAGE_WIDTH * m_Zoom / 100, PAGE_HEIGHT * m_Zoom / 100);
  }

  protected void paintComponent(Graphics g) {
    Dimension d = getPreferredSize();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, d.width, d.height);
    Graphics2D g2 = (Graphics2D) g.create();
    g2.scale(m_Zoom / 100.0, m_Zoom / 100.0);
    drawPage(g2, getPageText());
    g2.dispose();
  }

  public int print(Graphics g, PageFormat pf, int pageIndex) {
    if (pageIndex >= m_Pages.length) return NO_SUCH_PAGE;
    Graphics2D g2 = (Graphics2D) g;
    g2.translate(pf.getImageableX(), pf.getImageableY());
    drawPage(g2, m_Pages[pageIndex]);
    return PAGE_EXISTS;
  }

  private static void drawPage(Graphics2D g, String text) {
    g.setColor(Color.BLACK);
    g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    int y = 40;
    for (String line : text.split("\r?\n")) {
      g.drawString(line, 40, y);
      y += 16;
    }
  }
}
