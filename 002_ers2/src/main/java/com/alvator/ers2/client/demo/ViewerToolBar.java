/*
 * Builds a viewer toolbar whose zoom combo, navigation panel, Open button and Print button are
 * each created only when their flag bit is set. Absent controls stay null, so every later use
 * checks for null. setViewer attaches an IViewerCanvas that the toolbar and its inner Navigator
 * share. Each open method loads content into that canvas, then refreshes navigation, reapplies the
 * selected zoom, updates the canvas and recomputes whether printing is allowed.
 */
package com.alvator.ers2.client.demo;

import com.alvator.glint.viewer.IViewerCanvas;
import com.alvator.glint.viewer.Zoomable;
import com.alvator.print.IPrinter;
import com.alvator.print.Printable;
import com.alvator.print.PrinterUtil;
import com.alvator.ui.INavigation;
import com.alvator.ui.JNavigationPanel;
import com.alvator.ui.images.Icons;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

/**
 * Viewer toolbar. Allows the user to open files and print the current content of the bean.
 *
 */
public class ViewerToolBar extends JToolBar implements Serializable, ActionListener {

	// zoom factors, in percent
	private static final String[] ZOOM_LABELS = {"50%", "75%", "100%", "150%", "200%", "300%", "400%", "800%", "1000%", "2000%"};
	/**
	 * Parallel to ZOOM_LABELS by index. The initial selection, index 2, maps "100%" to 100.
	 */
	private static final int[] ZOOM_VALUES = {50, 75, 100, 150, 200, 300, 400, 800, 1000, 2000};

	/**
	 * Each flag is a separate bit, so they combine with OR. For example, OPEN | PRINT = 0x003
	 * builds only the Open and Print buttons.
	 */
	public static final int OPEN = 0x001;
	public static final int PRINT = 0x002;
	public static final int ZOOM = 0x004;
	public static final int NAVIGATE = 0x008;
	public static final int SAVE = 0x010;

	/**
	 * Create <code>ViewerToolBar</code> object.
	 */
	public ViewerToolBar() {
		this(OPEN | PRINT | ZOOM | NAVIGATE | SAVE);
	}

	/**
	 * Create <code>ViewerToolBar</code> object.
	 */
	public ViewerToolBar(int flags) {
		setFloatable(false);
		setRollover(true);
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

		if ((flags & ZOOM) != 0) {
			m_Zoom = new JComboBox<String>(ZOOM_LABELS);
			m_Zoom.setBorder(null);
			m_Zoom.setSelectedIndex(2);
			// The combo stays disabled until setViewer receives a Zoomable canvas.
			m_Zoom.setEnabled(false);
			m_Zoom.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent ev) {
					// JComboBox fires an item event for both the deselected and the selected
					// entry, so this can run twice per change. Both times it reads the current
					// selection.
					setZoomPercent(ZOOM_VALUES[m_Zoom.getSelectedIndex()]);
				}
			});
			add(m_Zoom);
		}

		if ((flags & NAVIGATE) != 0) {
			m_NavPanel = new JNavigationPanel(new Navigator());
			m_NavPanel.setBorder(null);
			add(m_NavPanel);
		}

		if ((flags & OPEN) != 0) {
			m_Open = new JButton(Icons.OPEN);
			m_Open.setActionCommand("Open");
			m_Open.setToolTipText("Open");
			// Open stays disabled until a viewer is set, because opening needs a canvas to load
			// into.
			m_Open.setEnabled(false);
			m_Open.addActionListener(this);
			add(m_Open);
		}

		if ((flags & PRINT) != 0) {
			m_Print = new JButton(Icons.PRINT);
			m_Print.setActionCommand("Print");
			m_Print.setToolTipText("Print");
			m_Print.addActionListener(this);
			add(m_Print);
		}
	}

	public void setFileFilter(FileFilter ff) {
		m_FileFilter = ff;
	}

	/**
	 * Implement ActionListener.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		if (ev.getActionCommand().equals("Open")) {
			JFileChooser c = new JFileChooser();

			if (m_FileFilter != null) {
				c.setFileFilter(m_FileFilter);
			}

			// getFrame may return null, in which case the chooser has no owner frame.
			int retVal = c.showOpenDialog(getFrame());

			if (retVal == JFileChooser.APPROVE_OPTION) {
				open(c.getSelectedFile());
			}
		} else if (ev.getActionCommand().equals("Print")) {
			IPrinter printer = PrinterUtil.getPrinter();
			// The cast holds whenever the button is enabled, since enablePrint enables it only for
			// a Printable canvas with pages.
			printer.print((Printable) m_Bean, new Properties(), getFrame());
		}
	}

	/**
	 * Method to open the specified file.
	 */
	public void open(File f) {
		// Without a viewer, the call does nothing. Navigation is refreshed after the read so it
		// shows the new page count. The selected zoom is reapplied so new content matches the
		// combo. enablePrint runs last because it depends on the loaded page count.
		if (m_Bean != null) {
			try {
				m_Bean.read(f);

				if (m_NavPanel != null) {
					m_NavPanel.refresh();
					m_NavPanel.setStatus();
				}

				if (m_Bean instanceof Zoomable && m_Zoom != null) {
					((Zoomable) m_Bean).setZoomPercent(ZOOM_VALUES[m_Zoom.getSelectedIndex()]);
				}

				m_Bean.update();
				enablePrint();
			} catch (IOException ex) {
				// A read failure is reported to the user and the refresh steps are skipped.
				JOptionPane.showMessageDialog(getFrame(), "Can't load file: " + ex);
			}
		}
	}

	/**
	 * Method to open the object.
	 */
	public void open(Object data) {
		if (m_Bean != null) {
			m_Bean.setObject(data);

			if (m_NavPanel != null) {
				m_NavPanel.refresh();
				m_NavPanel.setStatus();
			}

			if (m_Bean instanceof Zoomable && m_Zoom != null) {
				((Zoomable) m_Bean).setZoomPercent(ZOOM_VALUES[m_Zoom.getSelectedIndex()]);
			}

			m_Bean.update();
			enablePrint();
		}
	}

	/**
	 * Method to open the specified stream.
	 */
	public void open(InputStream is) {
		if (m_Bean != null) {
			try {
				m_Bean.read(is);

				if (m_NavPanel != null) {
					m_NavPanel.refresh();
					m_NavPanel.setStatus();
				}

				if (m_Bean instanceof Zoomable && m_Zoom != null) {
					((Zoomable) m_Bean).setZoomPercent(ZOOM_VALUES[m_Zoom.getSelectedIndex()]);
				}

				m_Bean.update();
				enablePrint();
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(getFrame(), "Can't load file: " + ex);
			}
		}
	}

	/**
	 * set viewer bean.
	 */
	public void setViewer(IViewerCanvas bean) {
		m_Bean = bean;

		if (m_Zoom != null) {
			// A null or non-zoomable canvas disables the combo, because a null value is never an
			// instance of Zoomable.
			m_Zoom.setEnabled(m_Bean instanceof Zoomable);
		}

		enablePrint();

		if (m_Open != null) {
			m_Open.setEnabled(m_Bean != null);
		}

		if (m_NavPanel != null) {
			INavigation nav = m_NavPanel.getNavigation();

			// Moves to the first page only when the canvas has pages. With a null canvas,
			// Navigator reports 0 pages.
			if (nav.getPageCount() > 0) {
				nav.first();
			}

			m_NavPanel.refresh();
			m_NavPanel.setStatus();
		}

		if (m_Bean instanceof Zoomable && m_Zoom != null) {
			((Zoomable) m_Bean).setZoomPercent(ZOOM_VALUES[m_Zoom.getSelectedIndex()]);
		}
	}

	/**
	 * Get the viewer canvas.
	 */
	public IViewerCanvas getViewer() {
		return m_Bean;
	}

	private void enablePrint() {
		if (m_Print != null) {
			// Printing needs a Printable canvas with at least one page, so a null canvas or an
			// empty document leaves Print disabled.
			m_Print.setEnabled(m_Bean instanceof Printable && m_Bean.getPageCount() > 0);
		}
	}

	private void setZoomPercent(int zoom) {
		// Canvases that are not Zoomable ignore zoom changes.
		if (m_Bean instanceof Zoomable) {
			((Zoomable) m_Bean).setZoomPercent(zoom);
			m_Bean.update();
		}
	}

	private JFrame getFrame() {
		// Walks up the parent chain until it reaches a JFrame. It returns null if it runs out of
		// parents first.
		Container c = getParent();

		while (!(c instanceof JFrame)) {
			c = c.getParent();

			if (c == null) {
				return null;
			}
		}

		return (JFrame) c;
	}

	/**
	 * Forwards paging calls to the current canvas. When no canvas is set, boolean calls return
	 * false, counts return 0, and first and last do nothing.
	 */
	private class Navigator implements INavigation {
		@Override
		public void first() {
			if (m_Bean != null) {
				m_Bean.first();
			}
		}

		public boolean previous() {
			if (m_Bean != null) {
				return m_Bean.previous();
			}

			return false;
		}

		public boolean next() {
			if (m_Bean != null) {
				return m_Bean.next();
			}

			return false;
		}

		public void last() {
			if (m_Bean != null) {
				m_Bean.last();
			}
		}

		public boolean gotoPage(int index) {
			if (m_Bean != null) {
				return m_Bean.gotoPage(index);
			}

			return false;
		}

		@Override
		public int getPageCount() {
			if (m_Bean != null) {
				return m_Bean.getPageCount();
			}

			return 0;
		}

		public int getPageNo() {
			if (m_Bean != null) {
				return m_Bean.getPageNo();
			}

			return 0;
		}
	}

	/**
	 * Each control stays null when its flag was not passed to the constructor.
	 */
	private JComboBox m_Zoom;
	private JButton m_Open;
	private JButton m_Print;

	private JNavigationPanel m_NavPanel;

	private FileFilter m_FileFilter;
	
	/**
	 * Shared by the toolbar and Navigator, so replacing it through setViewer redirects navigation
	 * as well.
	 */
	private IViewerCanvas m_Bean;
}
