/*
 * The demo's Swing main window. It keeps one ServerConfigInfo, seeded from a default ERSClient and
 * edited through the Server dialog. Every action builds a new client from that config, so the next
 * action after an edit uses the new settings. The Report command lists all reports of all
 * filesystems, renders the chosen one in memory in the viewer's MIME type, and passes the bytes to
 * the toolbar. The toolbar displays them in the canvas. Failures show a message dialog instead of
 * throwing.
 */
package com.alvator.ers2.client.demo;

import com.alvator.ers2.client.Application;
import com.alvator.ers2.client.ERSClient;
import com.alvator.glint.viewer.TextViewerCanvas;
import com.alvator.net.NetException;
import com.alvator.report2.runtime.IJobInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * ERSViewerFrame. The demo's main window: shows reports rendered by the server
 * in the Glint viewer.
 *
 */
public class ERSViewerFrame extends JFrame implements ActionListener {

	/**
	 * MIME type requested from the server because the viewer canvas reads that format.
	 */
	public static final String GLINT = "application/x-glint";

	/**
	 * Create <code>ERSViewerFrame</code> object.
	 */
	public ERSViewerFrame() {
		super(new Application().getTitle());
		// Created only to read the client's default host, port, user and password.
		ERSClient defaults = new ERSClient();
		m_ConfigInfo = new ServerConfigInfo(defaults.getHost(), defaults.getPort(),
				defaults.getUserName(), defaults.getPassword());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenu menu = new JMenu("File");
		menu.add(menuItem("Server..."));
		menu.add(menuItem("Report..."));
		menu.add(menuItem("Exit"));
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		setJMenuBar(bar);

		// The toolbar must know the canvas before open is called, since documents reach the canvas
		// through the toolbar.
		m_ToolBar.setViewer(m_Canvas);
		getContentPane().add(m_ToolBar, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(m_Canvas), BorderLayout.CENTER);
		setSize(760, 700);
	}

	/**
	 * The item's label doubles as its action command, which actionPerformed matches by exact text.
	 */
	private JMenuItem menuItem(String command) {
		JMenuItem item = new JMenuItem(command);
		item.addActionListener(this);
		return item;
	}

	/**
	 * JMenuItem Actionlistener.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals("Server...")) {
			// The dialog edits m_ConfigInfo, and clients created later pick up its changes.
			new ServerConfigDialog(this, m_ConfigInfo).setVisible(true);
		} else if (ae.getActionCommand().equals("Report...")) {
			chooseReport();
		} else if (ae.getActionCommand().equals("Exit")) {
			dispose();
		}
	}

	/**
	 * Let the user choose one of the server's reports, then show it.
	 */
	public void chooseReport() {
		try {
			ERSClient client = createClient(m_ConfigInfo);
			List<String> reports = new ArrayList<String>();
			// Reports come back relative to their filesystem ("/Sales.rml"), so "/" + fs + report
			// gives a full path such as "/samples/Sales.rml".
			for (String fs : client.getFileSystems()) {
				for (String report : client.getReports(fs)) {
					reports.add("/" + fs + report);
				}
			}
			// Passing an array of values makes the dialog offer a selection list; it returns null
			// when the user cancels.
			Object report = JOptionPane.showInputDialog(this, "Report:", "Open Report",
					JOptionPane.QUESTION_MESSAGE, null, reports.toArray(), null);
			if (report != null) {
				showReport((String) report);
			}
		} catch (NetException ex) {
			JOptionPane.showMessageDialog(this, "Can't list reports: " + ex.getMessage());
		}
	}

	/**
	 * Render the report on the server and show it in the viewer.
	 */
	public void showReport(String report) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Null properties render with the report's defaults; a status other than STATUS_OK is
			// shown to the user and nothing is opened.
			int status = createClient(m_ConfigInfo).renderReport(report, GLINT, os, null)
					.getInteger(IJobInfo.STATUS_CODE);
			if (status != IJobInfo.STATUS_OK) {
				JOptionPane.showMessageDialog(this, "Can't render " + report + ": status " + status);
				return;
			}
			// The whole document is buffered in memory before the toolbar reads it.
			m_ToolBar.open(new ByteArrayInputStream(os.toByteArray()));
		} catch (NetException ex) {
			JOptionPane.showMessageDialog(this, "Can't render " + report + ": " + ex.getMessage());
		}
	}

	public ServerConfigInfo getConfigInfo() {
		return m_ConfigInfo;
	}

	/**
	 * Static so testConnection can build a client from any config without a frame; the secure flag
	 * is copied because the constructor doesn't take it.
	 */
	static ERSClient createClient(ServerConfigInfo info) {
		ERSClient client = new ERSClient(info.getHost(), info.getPort(), info.getUserName(),
				info.getPassword());
		client.setSecure(info.isSecure());
		return client;
	}

	/**
	 * Test the connection to the server, showing the result in a message dialog.
	 */
	public static void testConnection(Component parent, ServerConfigInfo info) {
		try {
			// Listing filesystems serves as the connection probe: a wrong host, port, password or
			// protocol all surface as NetException.
			createClient(info).getFileSystems();
			JOptionPane.showMessageDialog(parent, "Connection successful");
		} catch (NetException ex) {
			JOptionPane.showMessageDialog(parent, "Connection failed: " + ex.getMessage(),
					"Test Connection", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void main(String[] args) {
		// The frame is built and shown on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ERSViewerFrame().setVisible(true);
			}
		});
	}

	private ServerConfigInfo m_ConfigInfo;
	private TextViewerCanvas m_Canvas = new TextViewerCanvas();
	private ViewerToolBar m_ToolBar = new ViewerToolBar();
}
