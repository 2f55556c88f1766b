/*
 * Holds a server's name, host, port and login as public mutable fields, and the no-argument
 * constructor fills in local defaults with ERSClient.PREFERRED_PORT.
 */
package com.alvator.ers2.servlet.demo;

import com.alvator.ers2.client.ERSClient;

public class ElixirReportServerInfo
{
    public String m_Name;
    public String m_User;
    public String m_Password;
    public String m_Host;
    public int m_Port;

    public ElixirReportServerInfo()
    {
        this("Default Server Setting", "localhost", ERSClient.PREFERRED_PORT, "user", "pass");
    }

    /**
     * Arguments come in the order name, host, port, user, password, which differs from the field
     * order.
     */
    public ElixirReportServerInfo(String name,
                    String server,
                    int port,
                    String user,
                    String password)
    {
        m_Name = name;
        m_User = user;
        m_Password = password;
        m_Host = server;
        m_Port = port;
    }
}
