/*
 * Lists the directory named by the "SDKDir" system property, or, when that directory is missing,
 * answers with a localized HTML note saying the SDK is not installed.
 */
package com.cydevia.alm.builder.web.server.servlets;

import com.cydevia.platform.i18n.Localization;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDKServlet extends ListingServlet {

    @Override
    protected String getBasePath() {
        return System.getProperty("SDKDir");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        final File dir = new File(getBasePath());
        // The existence check runs on every request, not once at init.
        if (dir.exists()) {
            super.doGet(request, response);
        } else {
            // No error status is set here, so the note goes out as an ordinary page.
            response.setContentType("text/html");
            response.getWriter().println(Localization.getString("core.message.sdkNotInstalled"));
            response.getWriter().flush();
        }
    }

}
