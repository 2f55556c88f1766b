/*
 * Logs in to a server on the browser's behalf and hands the resulting session over to it. On GET
 * it posts the username and password from the servlet init parameters to the login page. It then
 * redirects the browser to the authentication page with the JSESSIONID cookie the server set, or
 * it reports the failure as an HTTP error.
 */
package com.alvator.ers2.servlet.demo;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class ParamBasedRedirect extends HttpServlet
{
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        ServletConfig config = getServletConfig();
        String url = config.getInitParameter("url");
        String username = config.getInitParameter("username");
        String password = config.getInitParameter("password");

        HttpClient client = new HttpClient();
        // The url init parameter is concatenated directly, so it must end with a slash for
        // login.html to land in the right directory.
        PostMethod post = new PostMethod(url + "login.html");

        // Request only has login before!

        post.addParameter("username", username);
        post.addParameter("password", password);

        int ret = client.executeMethod(post);
        // Both 200 and 302 count as a successful login, and any other status is passed back to the
        // browser unchanged.
        if (ret != 200 && ret != 302)
        {
            response.sendError(ret);
        }
        else
        {
            for (Cookie c : client.getState().getCookies())
            {
                if ("JSESSIONID".equalsIgnoreCase(c.getName()))
                {
                    // Set the redirect now:
                    response.sendRedirect(url + "authenticate-session.html?session=" + c.getValue());
                    return;
                }
            }
            // Reached when the login succeeded but no cookie named JSESSIONID, in any letter case,
            // was set.
            response.sendError(500, "Can't get session cookie");
        }
    }
}
