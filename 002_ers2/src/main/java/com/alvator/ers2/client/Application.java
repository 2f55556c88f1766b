package com.alvator.ers2.client;

import com.alvator.arch.IApplication;

import java.awt.Image;
import java.util.ResourceBundle;

public class Application implements IApplication {

    public static final String TITLE = "Elixir Server Client";
    private String m_Product;
    private String m_Version;
    private String m_Copyright;
    private String m_Date;
    private String m_Build;

    public Application() {
        // getBundle and each getString throw MissingResourceException when the bundle or a key is
        // absent, so construction fails instead of leaving a field null.
        ResourceBundle rb = ResourceBundle.getBundle("erc-buildinfo");
        m_Product = rb.getString("product");
        m_Version = rb.getString("version.no");
        m_Copyright = rb.getString("copyright");
        m_Date = rb.getString("build.date");
        m_Build = rb.getString("build.no");
    }

    @Override
    public String getId() {
        return "ReportServer";
    }

    @Override
    public String getTitle() {
        return TITLE + " " + m_Version;
    }

    @Override
    public String getBuild() {
        // For example, product P, version 2.1, date D and build 40 give "P 2.1 [D: build 40]".
        return m_Product + " " + m_Version + " [" + m_Date + ": build " + m_Build + "]";
    }

    @Override
    public String getCopyright() {
        return m_Copyright;
    }

    @Override
    public Image getFrameIcon() {
        return null;
    }

    @Override
    public Image getSplashImage() {
        return null;
    }
}
