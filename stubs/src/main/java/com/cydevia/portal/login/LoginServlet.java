// Stand-in for the host portal's log-in page: a form of user name and password that posts back to the page; the log-in runs through the login the start gives it, and a refusal's message is shown on the page.
package com.cydevia.portal.login;

import java.io.IOException;
import java.io.PrintWriter;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class LoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The session attribute that holds the subject of a log-in. */
    public static final String SUBJECT = LoginServlet.class.getName() + ".subject";

    /** Logs a user in; a refusal throws, its message telling why. */
    public interface Login {
        Subject login(String userName, String password, String source) throws Exception;
    }

    private final transient Login login;

    public LoginServlet(Login login) {
        this.login = login;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        page(response, null, null);
    }

    /** Logs in with the form's user name and password: a log-in keeps its subject in the session and goes back to the page. */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String userName = request.getParameter("username");
        Subject subject;
        try {
            subject = login.login(userName, request.getParameter("password"), "portal");
        } catch (Exception e) {
            page(response, userName, e.getMessage() == null ? e.toString() : e.getMessage());
            return;
        }
        request.getSession().setAttribute(SUBJECT, subject);
        response.sendRedirect(request.getRequestURI());
    }

    private static void page(HttpServletResponse response, String userName, String message) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><title>Log in</title></head><body>");
        if (message != null) {
            out.println("<p id=\"message\" class=\"error\">" + StringEscapeUtils.escapeHtml(message) + "</p>");
        }
        out.println("<form method=\"post\">");
        out.println("<label>User name <input name=\"username\" type=\"text\" value=\"" + StringEscapeUtils.escapeHtml(userName == null ? "" : userName) + "\"></label>");
        out.println("<label>Password <input name=\"password\" type=\"password\"></label>");
        out.println("<input id=\"submit\" type=\"submit\" value=\"Log in\"></form>");
        out.println("</body></html>");
    }
}
