/*
 * Serves a contributed file whose file name equals the request path info minus its leading slash.
 * It searches the files ExternalFilesProvider returns and takes the first name match. An unknown
 * name, or a match no longer on disk, gets 404; a found file is streamed as text/javascript. POST
 * is answered exactly like GET.
 */
package com.cydevia.alm.ui.server;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.portal.tomcat.ExternalFilesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExternalFilesServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        String requestURL = request.getPathInfo().substring(1);

        File file = null;
        for (File contributedFile : ExternalFilesProvider.getAllContributedFiles()) {
            if (requestURL.equals(contributedFile.getName())) {
                file = new File(contributedFile.getAbsolutePath());
                break;
            }
        }
        if (file == null || !file.exists()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            response.setContentType("text/javascript");
            // Try-with-resources closes both streams even if the copy fails part way.
            try (ServletOutputStream outputStream = response.getOutputStream(); FileInputStream fis = new FileInputStream(file)) {
                StreamUtils.copy(fis, outputStream);
            }
        }
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doGet(request, response);
    }
}
