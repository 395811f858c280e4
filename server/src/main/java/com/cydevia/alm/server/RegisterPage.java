package com.cydevia.alm.server;

import com.cydevia.portal.internal.server.register.RegisterServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Stands in for the portal's registration page at the root of /cydevia/register: the form that RegisterServlet takes
 * (while registration is enabled) with the message it forwards back (request attribute registerErrorMessage).
 */
final class RegisterPage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Every HTTP method gets this same page.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The charset is set before getWriter, so the writer encodes in UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<html><body>");
        Object message = request.getAttribute("registerErrorMessage");
        if (message != null) {
            // The message is escaped so any markup in it shows as text.
            out.println("<p class=\"error\">" + StringEscapeUtils.escapeHtml(message.toString()) + "</p>");
        }
        // The error message above is shown even while registration is disabled, and only the form
        // depends on the setting.
        if (RegisterServlet.isRegistrationEnabled()) {
            out.println("<form method=\"post\" action=\"/cydevia/register/register\">");
            // These are the field names RegisterServlet reads. The two names starting with
            // "password" become password inputs.
            for (String field : new String[] { "username", "password", "password2", "fullname", "email" }) {
                out.println("<input name=\"" + field + "\" type=\"" + (field.startsWith("password") ? "password" : "text") + "\">");
            }
            out.println("<input type=\"submit\"></form>");
        } else {
            out.println("<p>Registration is not enabled.</p>");
        }
        out.println("</body></html>");
    }
}
