/*
 * Shows a modal dialog that edits a shared ServerConfigInfo in place. The constructor fills the
 * fields from that object through updateUI. On either button, saveData copies the fields back into
 * the same object before the button's own action runs. Callers read the edited values from the
 * object they passed in, not from the dialog.
 */
package com.alvator.ers2.client.demo;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * ServerConfigDialog.
 *
 */
public class ServerConfigDialog extends JDialog implements ActionListener {

	/**
	 * Create <code>ServerConfigDialog</code> object.
	 * @param f parent frame
	 * @param configinfo <code>ServerConfigInfo</code>
	 */
	public ServerConfigDialog(JFrame f, ServerConfigInfo configinfo) {
		super(f, "Configuration", true);
		// Held by reference: saveData writes into the caller's object, so changes are visible to
		// the caller without any return value.
		m_ConfigInfo = configinfo;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(f);
		layoutUI();
	}

	/**
	 * Layout component UI.
	 */
	private void layoutUI() {
		m_Panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		m_Panel.setLayout( new GridLayout(7, 2));
		m_Panel.add(new JLabel("Server host:"));
		m_Panel.add(m_ServerHost);
		m_Panel.add(new JLabel("Server port:"));
		m_Panel.add(m_ServerPort);
		m_Panel.add(new JLabel("User:"));
		m_Panel.add(m_User);
		m_Panel.add(new JLabel("Password:"));
		m_Panel.add(m_Password);
		// An empty panel takes the label column of this row, so the Secure checkbox lines up under
		// the input fields.
		m_Panel.add(new JPanel());
		m_Panel.add(m_Secure);

		// The content pane of a JDialog uses BorderLayout by default, so "Center" and "South" act
		// as its region constraints.
		getContentPane().add("Center", m_Panel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(m_TestConnection);
		buttonPanel.add(m_Ok);
		m_TestConnection.addActionListener(this);
		m_Ok.addActionListener(this);

		getContentPane().add("South", buttonPanel);
		// Fields must be filled before pack so their preferred sizes reflect the current values.
		updateUI();
		pack();
	}

	/**
	 * Update UI component's state.
	 */
	public void updateUI() {
		m_ServerHost.setText(m_ConfigInfo.getHost());
		// The int port becomes text here; saveData parses it back, so a user edit that is not a
		// number fails there.
		m_ServerPort.setText(Integer.toString(m_ConfigInfo.getPort()));
		m_User.setText(m_ConfigInfo.getUserName());
		m_Password.setText(m_ConfigInfo.getPassword());
		m_Secure.setSelected(m_ConfigInfo.isSecure());
	}

	/**
	 * Save UI data into <code>ServerConfigInfo</code>.
	 */
	public void saveData() {
		m_ConfigInfo.setHost(m_ServerHost.getText());
		// A non-numeric port throws NumberFormatException at this point. The host set on the line
		// above is already stored by then, while the later fields keep their old values.
		int port =  Integer.parseInt(m_ServerPort.getText());
		m_ConfigInfo.setPort(port);
		m_ConfigInfo.setUserName(m_User.getText());
		// getPassword returns a char array, which is turned into a String for storage.
		m_ConfigInfo.setPassword(new String(m_Password.getPassword()));
		m_ConfigInfo.setSecure(m_Secure.isSelected());
	}

	/**
	 * Test the connection
	 */
	public void testConnection() {
		ERSViewerFrame.testConnection(m_Panel, m_ConfigInfo);
	}

	/**
	 * JButton Actionlistener.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			// Both buttons save first, so Test Connection always runs against the values currently
			// typed in. A bad port stops both the test and closing.
			saveData();
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, "Server port must be a number",
					"Configuration", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (ae.getActionCommand().equals("Test Connection")) {
			testConnection();
		}

		if (ae.getActionCommand().equals("Ok")) {
			dispose();
		}
	}

	private JPanel m_Panel = new JPanel();
	private JTextField m_ServerHost = new JTextField();
	private JTextField m_ServerPort = new JTextField();
	private JTextField m_User = new JTextField ();
	private JPasswordField m_Password = new JPasswordField();
	private JCheckBox m_Secure = new JCheckBox("Secure");
	private JButton m_TestConnection = new JButton("Test Connection");
	private JButton m_Ok = new JButton("Ok");

	private ServerConfigInfo m_ConfigInfo;
}
