/*
 * Rewrites the request path and query into a client-side hash URL and redirects the browser there,
 * for GET and POST alike.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform()
            .lookupService(ISecurityService.class);

    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {

        String url = request.getRequestURI();
        // A blank query string is dropped rather than leaving a trailing "?".
        if (request.getQueryString() != null && request.getQueryString().trim().length() > 0) {
            url = url + "?" + request.getQueryString();
        }

        // For "/cydevia/redirect/project/x", only the first "/redirect" becomes "/#", giving
        // "/cydevia/#/project/x".
        url = url.replaceFirst("/redirect", "/#");
        // Next the first "/question_mark/" becomes "?", so "/cydevia/#/x/question_mark/a=1" ends
        // as "/cydevia/#/x?a=1". Both patterns are regexes with no special characters.
        url = url.replaceFirst("/question_mark/", "?");
        response.sendRedirect(url);
    }

    public final void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {
        // POST is answered exactly like GET.
        this.doGet(request, response);
    }
}
