package com.cydevia.alm.server;

import com.cydevia.alm.ui.server.GWTServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The portal's page at /cydevia/ (and /cydevia), the address of the client's links: to a request with a user principal, the page
 * that loads the workbench (com.cydevia.UI's nocache.js, named with GWTServlet's token, which GWTServlet strips); to
 * any other, the portal's log-in page (the servlet named {@link #LOGIN}).
 */
final class StartPage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The name of the log-in page's servlet. */
    static final String LOGIN = "login";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Without a user principal the request has not logged in. A forward, unlike a redirect,
        // keeps /cydevia/ in the address bar. The return is needed because the forward has
        // committed the response.
        if (request.getUserPrincipal() == null) {
            getServletContext().getNamedDispatcher(LOGIN).forward(request, response);
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
        // baseUrl points GWT at the module's folder, since this page is served from /cydevia/. The
        // full heights let the workbench fill the window.
        out.println("<meta name=\"gwt:property\" content=\"baseUrl=/cydevia/gwt/com.cydevia.UI/\"><style>html, body, #container_div { height: 100%; margin: 0 }</style>");
        out.println("<script type=\"text/javascript\" src=\"/cydevia/gwt/com.cydevia.UI/com.cydevia.UI." + GWTServlet.getJsTimestamp()
                + ".nocache.js\"></script>");
        out.println("</head><body><div id=\"container_div\"></div></body></html>");
    }
}
