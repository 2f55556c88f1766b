package com.alvator.ers2.client.demo;

/**
 * ServerConfigInfo.
 *
 */
public class ServerConfigInfo {
	// user login information
	private String m_UserName;
	/**
	 * The password is kept as a plain String and returned as is.
	 */
	private String m_Password;

	// server information
	private String m_Host;
	/**
	 * No range check is done here; the port stays 0 until it is set.
	 */
	private int m_Port;
	
	/**
	 * This is false by default, which means secure is off unless setSecure is called.
	 */
	private boolean m_Secure;

	/**
	 * Create <code>ServerConfigInfo</code> object.
	 */
	public ServerConfigInfo() {
	}

	/**
	 * Create <code>ServerConfigInfo</code> object.
	 * @param host the ERS server name
	 * @param port the ERS server port.
	 * @param user user login name
	 * @param password user login password
	 */
	public ServerConfigInfo(String host, int port, String user, String password) {
		// The secure flag is not set here, so it starts false.
		m_Host = host;
		m_Port = port;
		m_UserName = user;
		m_Password = password;
	}

	/**
	 * Get the ERS server name
	 * @return the ERS server name
	 */
	public String getHost() {
		return m_Host;
	}

	/**
	 * Set the ERS server name
	 */
	public void setHost(String host) {
		m_Host = host;
	}

	/**
	 * Get user login password
	 * @return user password
	 */
	public String getPassword() {
		return m_Password;
	}

	/**
	 * Set user login password
	 * @param password user password
	 */
	public void setPassword(String password) {
		m_Password = password;
	}

	/**
	 * Get the ERS server port.
	 * @return the ERS server port.
	 */
	public int getPort() {
		return m_Port;
	}

	/**
	 * Set the ERS server port.
	 * @param port the ERS server port.
	 */
	public void setPort(int port) {
		m_Port = port;
	}

	/**
	 * Get the user name for the login.
	 * @return user name
	 */
	public String getUserName() {
		return m_UserName;
	}

	/**
	 * Set the user name for the login
	 * @param userName user name
	 */
	public void setUserName(String userName) {
		m_UserName = userName;
	}
	
	/**
	 * Set the secure connection option
	 * @param b secure connection option
	 */
	public void setSecure(boolean b) {
		m_Secure = b;
	}
	
	/**
	 * Get the secure connection option.
	 * @return secure connection option.
	 */
	public boolean isSecure() {
		return m_Secure;
	}
	

}
