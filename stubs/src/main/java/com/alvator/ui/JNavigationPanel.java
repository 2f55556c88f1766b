/* Stand-in for the maker's UI library (com.alvator.ui): first/previous/next/last buttons and a page status. */
package com.alvator.ui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JNavigationPanel extends JPanel implements ActionListener {

  private INavigation m_Navigation;
  private JButton m_First = button("|<", "First");
  private JButton m_Previous = button("<", "Previous");
  private JButton m_Next = button(">", "Next");
  private JButton m_Last = button(">|", "Last");
  private JLabel m_Status = new JLabel();

  public JNavigationPanel(INavigation nav) {
    super(new FlowLayout(FlowLayout.LEFT, 2, 0));
    m_Navigation = nav;
    add(m_First);
    add(m_Previous);
    add(m_Next);
    add(m_Last);
    add(m_Status);
    refresh();
    setStatus();
  }

  private JButton button(String text, String command) {
    JButton b = new JButton(text);
    b.setActionCommand(command);
    b.setToolTipText(command);
    b.addActionListener(this);
    return b;
  }

  public INavigation getNavigation() {
    return m_Navigation;
  }

  public void actionPerformed(ActionEvent ev) {
    String cmd = ev.getActionCommand();
    if ("First".equals(cmd)) m_Navigation.first();
    else if ("Previous".equals(cmd)) m_Navigation.previous();
    else if ("Next".equals(cmd)) m_Navigation.next();
    else if ("Last".equals(cmd)) m_Navigation.last();
    refresh();
    setStatus();
  }

  /** Enables the buttons that lead somewhere from the current page. */
  public void refresh() {
    int no = m_Navigation.getPageNo();
    int count = m_Navigation.getPageCount();
    m_First.setEnabled(no > 1);
    m_Previous.setEnabled(no > 1);
    m_Next.setEnabled(no < count);
    m_Last.setEnabled(no < count);
  }

  public void setStatus() {
    int count = m_Navigation.getPageCount();
    m_Status.setText(count > 0 ? "page " + m_Navigation.getPageNo() + " of " + count : "");
  }
}
