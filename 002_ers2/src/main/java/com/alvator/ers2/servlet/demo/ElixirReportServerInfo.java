package com.alvator.ers2.servlet.demo;

public class ElixirReportServerInfo
{
    public String m_Name;
    public String m_User;
    public String m_Password;
    public String m_Host;
    public int m_Port;

    public ElixirReportServerInfo()
    {
        this("Default Server Setting", "localhost", 8080, "user", "pass");
    }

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
