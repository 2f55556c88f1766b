/*
 * Performs the same login and session hand-over as ParamBasedRedirect. The difference is that the
 * server base URL is the fixed REP7_URL, and the username and password come from the incoming
 * request's parameters rather than from init parameters.
 */
package com.alvator.ers2.servlet.demo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class Redirect extends HttpServlet
{
    private static final String REP7_URL = "http://localhost:8080/";
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        HttpClient client = new HttpClient();
        PostMethod post = new PostMethod(REP7_URL + "login.html");

        // Request only has login before!
        String username = request.getParameter("username");
        String password = request.getParameter("password");

        post.addParameter("username", username);
        post.addParameter("password", password);

        int ret = client.executeMethod(post);
        // Any status other than 200 or 302 is relayed to the browser with sendError.
        if (ret != 200 && ret != 302)
        {
            response.sendError(ret);
        }
        else
        {
            // The cookie name match ignores case, and the first JSESSIONID found is the one passed
            // to the authentication page.
            for (Cookie c : client.getState().getCookies())
            {
                if ("JSESSIONID".equalsIgnoreCase(c.getName()))
                {
                    // Set the redirect now:
                    response.sendRedirect(REP7_URL + "authenticate-session.html?session=" + c.getValue());
                    return;
                }
            }
            // The login succeeded but the server set no session cookie, so there is nothing to
            // hand over.
            response.sendError(500, "Can't get session cookie");
        }
    }
}
