/*
 * Wraps a report-server client so that each query opens a fresh ERSClient, gives it the host, port
 * and login held in an ElixirReportServerInfo, makes one call and closes the client in a finally
 * block. The listing calls catch NetException, log it and return an empty array or null.
 * renderReport instead lets every exception reach the caller. The inner ReportImpl uses the same
 * connection setup to fetch the parameters of one named report.
 */
package com.alvator.ers2.servlet.demo;

import com.alvator.ers2.client.ERSClient;
import com.alvator.ers2.client.Parameter;
import com.alvator.report2.runtime.IJobInfo;
import com.alvator.net.NetException;
import com.alvator.report2.runtime.IFileSystem;

import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ERSClientWrapper
{

    private Logger m_Log;
    /**
     * Built with the no-argument constructor, so every client gets the default connection
     * settings, and nothing in this class changes them.
     */
    private ElixirReportServerInfo m_Info;

    public ERSClientWrapper(Logger log)
    {
        m_Log = log;
        m_Info = new ElixirReportServerInfo();
    }

    /** Returns listing of file systems. */
    public String[] getFileSystems()
    {
        ERSClient ersClient = new ERSClient();
        try
        {
            updateServerConnectionProperties(ersClient);
            return ersClient.getFileSystems();
        } catch (NetException e)
        {
            m_Log.error("getFileSystems exception" + e.getMessage(), e);
        } finally
        {
            ersClient.close();
        }
        // Reached only after a logged NetException, so callers such as RepositoryTree can loop
        // over the result without a null check.
        return new String[0];
    }

    public IFileSystem getFileSystem(String fs)
    {
        ERSClient ersClient = new ERSClient();
        try
        {
            updateServerConnectionProperties(ersClient);
            return ersClient.getFileSystem(fs);
        } catch (NetException e)
        {
            m_Log.error("getFileSystem exception" + e.getMessage(), e);
            // Null signals failure, and RepositoryTree skips a file system when it gets null.
            return null;
        } finally
        {
            ersClient.close();
        }
    }
    
    /** Returns the name of this remote server. */
    public String getBuild()
    {
        return "Elixir Repertoire Server";
    }

    /** Returns the copyright notice. */
    public String getCopyright()
    {
        return "Sample Corp, Copyright 2007";
    }

    /** Returns an implementation of a report. */
    public ReportImpl getReport(String reportName)
    {
        return new ReportImpl(reportName, m_Log);
    }

    public IJobInfo renderReport(String reportName,
                    String mimeType,
                    OutputStream os,
                    Properties properties) throws Exception
    {
        // There is no catch here, so a failed render reaches the calling servlet, while the
        // finally still closes the client.
        ERSClient ersClient = new ERSClient();
        try
        {
            updateServerConnectionProperties(ersClient);
            return ersClient.renderReport(reportName, mimeType, os, properties);
        } finally
        {
            ersClient.close();
        }
    }

    /**
     * Must run before each client call, because every ERSClient is created fresh and gets no
     * settings from this wrapper otherwise.
     */
    private void updateServerConnectionProperties(ERSClient ersc)
    {
        ersc.setHost(m_Info.m_Host);
        ersc.setPort(m_Info.m_Port);
        ersc.setUserName(m_Info.m_User);
        ersc.setPassword(m_Info.m_Password);
    }
    
    public class ReportImpl
    {
        private String m_ReportName;

        public ReportImpl(String reportName, Logger log)
        {
            m_ReportName = reportName;
            // ReportImpl has no logger field of its own, so this assigns the enclosing wrapper's
            // m_Log.
            m_Log = log;
        }

        public Parameter[] getParameters()
        {
            ERSClient ersClient = new ERSClient();
            try
            {
                updateServerConnectionProperties(ersClient);
                return ersClient.getParameters(m_ReportName);
            } catch (NetException e)
            {
                m_Log.error(" getParameters Exception " + e.getMessage(), e);
            } finally
            {
                ersClient.close();
            }
            // An empty result after a logged NetException, so callers need not check for null.
            return Parameter.EMPTY_ARRAY;
        }

        

        public String getPath()
        {
            return m_ReportName;
        }

    }

}
